package com.zalnotec;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A SimpleAdapter that paints a colour strip per row and alternates row backgrounds by theme.
 * Every row layout must contain R.id.colorStrip.
 */
public class ColorSimpleAdapter extends SimpleAdapter {

  private int[] colors = {0xff8fbc8f, 0xff808080, Color.GREEN, 0xffffa000, Color.RED, 0xff008080, 0xffa02820, Color.MAGENTA, 0xff008000,
          0xff800000, 0xff808000, 0xff800080, 0xffc0c0c0, 0xfff080f0, Color.YELLOW, 0xff8e2323, Color.CYAN};
  /**
   * This starting value is never read, because getView replaces it before each use.
   */
  private int[] rowColors = {0x30ffffff, 0xbbfcf6cf};


  /**
   * Constructor
   * @param context The current context.
   * @param data A List of Maps. Each entry in the List corresponds to one row in the list. The
   * Maps contain the data for each row. Should include all the entries specified in
   *            "from"
   * @param resource Resource identifier of a view layout that defines the views for this list
   *            item. The layout file should include at least those named views defined in "to"
   * @param from A list of column names that will be added to the Map associated with each item.
   * @param to The views that should display column in the "from" parameter. These should all be
   * TextViews and ImageViews. The first N views in this list are given the values of the first N
   *           columns in the from parameter.
   */
  public ColorSimpleAdapter(Context context, List<Map<String, String>> data, int resource,
                            String[] from, int[] to) {
    super(context, data, resource, from, to);
  }
  /**
   * The extra mDealsItem argument is ignored. This constructor behaves exactly like the one above.
   */
  public ColorSimpleAdapter(Context context, List<Map<String, String>> data,
                            int resource, String[] from, int[] to, String mDealsItem)
  {
    super(context,data,resource,from,to);
  }

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    int colorPos =0;
    View view = super.getView(position, convertView, parent);
    try {

        // Positions 0 to 16 get a fixed colour. Later positions get a random one, so the same row
        // can change colour each time it is rebound.
        if (colors.length <= position) {

            Random generator = new Random();
            int rand = generator.nextInt(colors.length);
            colorPos = colors[rand];
        }
        else colorPos = colors[position];

    }catch (Exception e){
        // Fallback colour used if the lookup throws.
        colorPos = Color.CYAN;
        e.printStackTrace();
    }


    View colorView = view.findViewById(R.id.colorStrip);
    colorView.setBackgroundColor(colorPos);

    // Alternate row backgrounds depending on the theme
    int line_pos = position % 2;
    // This is the pair for the dark theme; any other theme uses the pair below. Example: position
    // 5 gives 5 % 2 = 1, the second colour.
    rowColors = new int[]{Color.TRANSPARENT, 0x66393939};

    if (BestDeals.theme_int != R.style.MyDarkTheme) {
        rowColors = new int[]{Color.WHITE, 0xfff0f0f0};
    }
    view.setBackgroundColor(rowColors[line_pos]);

    return view;

  }
}

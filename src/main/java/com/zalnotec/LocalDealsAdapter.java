/*
 * Binds each flattened deal map from getSearchResult to a list row showing the title, the sold
 * count with the merchant, the price with saving and percent, the expiry and a thumbnail.
 * Thumbnails are downloaded per position by GetImageTask and cached in imgMap under "pos" plus the
 * position, so a row shown again reuses them. The row index stored as the ImageView tag lets a
 * finished task tell whether a recycled view still shows its row before setting the image.
 */
package com.zalnotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class LocalDealsAdapter extends ArrayAdapter<HashMap<String, String>> {
    private List<HashMap<String, String>> items;
    private int textViewResourceId;
    private LayoutInflater mInflater;
    /**
     * Decoded thumbnails keyed "pos" plus the row index; written on the task's background thread
     * and read in getView.
     */
    private SoftHashMap imgMap;
    private Context context;

    public LocalDealsAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.textViewResourceId = textViewResourceId;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imgMap = new SoftHashMap();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            // Recycled rows are reused, and a new one is inflated only when none is passed in.
            v = mInflater.inflate(textViewResourceId, null);
        }

        HashMap<String, String> o = items.get(position);
        if (o != null) {
            ImageView ivStar = (ImageView) v.findViewById(R.id.image);
            TextView tt1 = (TextView) v.findViewById(R.id.text1);
            TextView tt2 = (TextView) v.findViewById(R.id.text2);
            TextView tt3 = (TextView) v.findViewById(R.id.text3);
            TextView tt4 = (TextView) v.findViewById(R.id.text4);

            tt1.setText(o.get("title"));
            String quan = o.get("soldQuantity");
            String name = "sold by " + o.get("name");

            // A count of "120" with merchant Acme gives "120 sold by Acme", while a count that is
            // empty, missing, "0" or "-1" gives only "sold by Acme".
            if (quan != null && !"".equals(quan) && !"0".equals(quan) && !"-1".equals(quan)) {
                quan += " " + name;
            } else {
                quan = name;
            }
            tt3.setText(quan);

            // Builds a line such as "$25.00  Save: $10.00   40% Off"; with no amount the line is
            // cleared, even if a discount exists.
            if (o.get("formattedAmount") != null && !"".equals(o.get("formattedAmount"))) {
                String amount = o.get("formattedAmount");
                if (o.get("discount") != null && !"".equals(o.get("discount"))) {
                    amount += "  Save: " + o.get("discount");
                }
                if (o.get("discountPercent") != null && !"".equals(o.get("discountPercent"))) {
                    amount += "   " + o.get("discountPercent") + "% Off";
                }
                tt2.setText(amount);
            } else {
                tt2.setText(null);
            }
            tt2.setTextColor(Color.RED);

            if (o.get("endAt") != null && !"".equals(o.get("endAt"))) {
                // T becomes a space to match the pattern passed to Util.formatTime.
                String expires = o.get("endAt").trim().replace("T", " ");
                expires = Util.formatTime(expires, "yyyy-MM-dd HH:mm:ss'Z'", "UTC");
                expires = "Expires in: " + expires;
                tt4.setText(expires);
            } else {
                tt4.setText(null);
            }

            // Null until the row's download has finished; setting null below also clears the image
            // left on a recycled row.
            Bitmap b = (Bitmap) this.imgMap.get("pos" + position);
            // The view keeps the position it shows, so a late download for another one is not set on it.
            ivStar.setTag(position);

            if (b == null) {
                // A new task starts on each getView call while the image is still uncached, so a
                // row shown again before its download finishes starts another.
                new GetImageTask(position, ivStar, o.get("mediumImageUrl")).execute(this.context);
            }
            ivStar.setImageBitmap(b);
        }
        return v;
    }

    /**
     * Decodes and caches the image in the background, then sets it on the captured view on the
     * main thread if the view still shows the same position.
     */
    protected class GetImageTask extends AsyncTask<Context, Integer, String> {
        String url;
        Bitmap img;
        int pos;
        ImageView imgView;

        GetImageTask(int pos, ImageView imgView, String url) {
            this.pos = pos;
            this.url = url;
            this.imgView = imgView;
        }

        @Override
        protected String doInBackground(Context... params) {
            try {
                InputStream ins = Util.getImageInputStream(url);
                img = BitmapFactory.decodeStream(ins);
                // The cached bitmap is the full-size decode, while onPostExecute scales only the
                // copy it displays.
                imgMap.put("pos" + pos, img);
                if (ins != null) {
                    ins.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (img != null) {
                // Scaled to 80×60 pixels with filtering.
                img = Bitmap.createScaledBitmap(img, 80, 60, true);
            }

            // The tag holds an Integer boxed in getView, so equals compares the positions by
            // value.
            if (Integer.valueOf(pos).equals(this.imgView.getTag())) {
                this.imgView.setImageBitmap(img);
            }
        }
    }
}

/*
 * Shows the user's ordered list of deal sites, lets entries be reordered or removed by dragging,
 * and opens a tapped site in LoadSiteUrl. The order is kept in the preference SITE_LIST as
 * comma-joined names. URLs come from SITE_PAIR_LIST as name;url pairs, which are seeded from
 * Constants.deals_sites on first run. The adapter wraps array, so the drop and remove listeners
 * change array through the adapter and then save it. Edit opens DealsList on the same two keys,
 * and Reset deletes both keys and restarts this screen so the defaults reload.
 */
package com.zalnotec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DealsSiteSortedItems extends AppCompatActivity {
	private ArrayAdapter<String> adapter;
	private static final int EDIT_ID = 0;
	private static final int RESET_ID = 1;
	/**
	 * ACTIVITY_ID is the request code for DealsList; onActivityResult only calls super, so nothing
	 * is reloaded on return.
	 */
	private static final int ACTIVITY_ID = 1;
	/**
	 * onCreate replaces array, and drop reassigns sortedArr, so these initial values are only
	 * starting points.
	 */
	private String[] sortedArr = Constants.deals_sites;
	private String[] nameUrlPairArr;
	private ArrayList<String> array = new ArrayList<String>(Arrays.asList(sortedArr));
	private String sorted_key = "SITE_LIST";
	private Context myApp = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setThemeActionBar(this, true);
		setContentView(R.layout.touch_list_items);
		setTitle("Top Deal Sites");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		String pair_url = settings.getString("SITE_PAIR_LIST", null);
		// On first run the entries of Constants.deals_sites are saved as the pair list, so each
		// entry serves as a name;url pair.
		if (pair_url == null) {
			SharedPreferences.Editor titleEditor = settings.edit();
			pair_url = Util.arrayToString(Constants.deals_sites, ",");
			titleEditor.putString("SITE_PAIR_LIST", pair_url);
			titleEditor.commit();
		}
		nameUrlPairArr = pair_url.split(",");

		// Without a saved order, the names are the titles taken from Constants.deals_sites.
		String[] deals_sites = Util.getTitles(Constants.deals_sites, ";");
		String listStr = settings.getString(sorted_key, null);
		if (listStr != null) {
			deals_sites = listStr.split(",");
		}
		array = new ArrayList<String>(Arrays.asList(deals_sites));
		// The adapter keeps the very list object array points to, so adapter.remove and
		// adapter.insert change array too.
		adapter = new EditListAdapter(this, R.layout.touch_list_row_text_only, array);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);

		// The cast requires the layout's android.R.id.list view to be a TouchListView.
		final TouchListView tlv = (TouchListView) lv;
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		tlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String title = array.get(position);
				// The lookup uses nameUrlPairArr as read in onCreate; a name with no pair there
				// gives a null url.
				Map<String, String> pairMap = Util.getTitleMap(nameUrlPairArr, ";");
				String url = pairMap.get(title);
				Intent nextActivityIntent = new Intent(myApp, LoadSiteUrl.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", title);
				bundle.putString("url", url);
				nextActivityIntent.putExtras(bundle);
				startActivity(nextActivityIntent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// RESULT_OK goes back to the caller, and finish closes this screen.
				setResult(RESULT_OK, new Intent());
				finish();
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(0, RESET_ID, 0, R.string.reset);
		mi.setIcon(R.drawable.ic_menu_revert);
		menu.add(0, EDIT_ID, 0, R.string.edit).setIcon(R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent nextActivityIntent;
		switch (item.getItemId()) {
			case EDIT_ID:
				nextActivityIntent = new Intent(this, DealsList.class);
				Bundle bundle = new Bundle();
				bundle.putString("ITEM_LIST_KEY", "SITE_LIST");
				bundle.putString("ITEM_PAIR_LIST_KEY", "SITE_PAIR_LIST");
				nextActivityIntent.putExtras(bundle);
				startActivityForResult(nextActivityIntent, ACTIVITY_ID);
				return true;
			case RESET_ID: {

				SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
				SharedPreferences.Editor titleEditor = settings.edit();
				titleEditor.remove("SITE_PAIR_LIST");
				titleEditor.remove("SITE_LIST");
				titleEditor.commit();

				// Relaunching this class with CLEAR_TOP recreates the screen, so onCreate runs
				// again with both keys gone and reseeds the defaults.
				Intent intent = new Intent(myApp, myApp.getClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myApp.startActivity(intent);

				return true;
			}
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			try {
				// Moving an item is a remove followed by an insert at the target: from 0 to 2 on
				// [A,B,C] gives [B,C] and then [B,C,A].
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
				SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
				SharedPreferences.Editor titleEditor = settings.edit();
				String curPort = settings.getString(sorted_key, null);
				if (curPort != null) {
					sortedArr = curPort.split(",");
				}
				// A copy of array joined by commas becomes both the saved order and sortedArr; if
				// anything throws, the error is printed and the on-screen order may already have
				// moved.
				String listToStr = Util.listToString(new ArrayList(array), ",");
				sortedArr = listToStr.split(",");
				titleEditor.putString(sorted_key, listToStr);
				titleEditor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removal changes the adapter and its backing list, which is then saved.
			adapter.remove(adapter.getItem(which));
			getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit().putString(sorted_key, Util.listToString(array, ",")).commit();
		}
	};

	class EditListAdapter extends ArrayAdapter<String> {

		private List<String> items;

		private int textViewResourceId;

		public EditListAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}

			// setTextSize with a bare float uses scaled pixels, so the rows use 18sp text.
			TextView tt = (TextView) convertView.findViewById(R.id.text1);
			float textSize = 18;
			tt.setTextSize(textSize);
			tt.setText(items.get(position));

			tt = (TextView) convertView.findViewById(R.id.number);
			// The number column is 1-based: position 0 shows "1".
			tt.setText("" + (position + 1));
			int color = Color.CYAN;
			try {
				// Rows past the end of Constants.colors get a random color, which can change each
				// time the row is redrawn. If colors is empty, nextInt(0) throws, and the row
				// keeps the default cyan.
				if (Constants.colors.length <= position) {
					Random rand = new Random();
					int ran = rand.nextInt(Constants.colors.length);
					color = Constants.colors[ran];
				} else {
					color = Constants.colors[position];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LinearLayout icon = (LinearLayout) convertView.findViewById(R.id.icon);
			// Each row's icon is an oval tinted with the chosen color through SRC_ATOP.
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			sd.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			icon.setBackgroundDrawable(sd);
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}

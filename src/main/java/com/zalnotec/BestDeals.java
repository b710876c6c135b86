package com.zalnotec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The start screen: applies the saved theme and action-bar colour, shows the value of the day when
 * it is enabled, schedules the wish-list price check and lists the sections of the app.
 */
public class BestDeals extends AppCompatActivity {

	/**
	 * The style applied from THEME_INT; ColorSimpleAdapter compares it with R.style.MyDarkTheme.
	 */
	static int theme_int = R.style.MyLightTheme;

	private static final int EDIT_ID = 1;

	private Context myApp = this;
	private ListView mListView;

	// In the order of the colour spinner in Settings; "Android Default" has no entry.
	private static final int[] actionBarColors = {Color.BLACK, Color.BLUE, Color.GREEN, 0xff6a5acd, Color.RED, Color.YELLOW};

	private static final String[] mSections = {"Local Deals", "National Deals", "Amazon Best Sellers",
			"Amazon New Releases", "Amazon Movers and Shakers", "Amazon Most Wished For", "Amazon Promo Codes",
			"Amazon Wish List", "Deal Feeds", "Product Search", "Deals@Facebook", "More"};

	@SuppressWarnings("rawtypes")
	private static final Class[] mSectionClasses = {LocalDeals.class, NationalDeals.class, AmazonDeals.class,
			AmazonDeals.class, AmazonDeals.class, AmazonDeals.class, AmazonPromo.class,
			AmazonSearch.class, PagerList.class, Search.class, WebviewList.class, SortedItems.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences mPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		theme_int = (mPrefs.getInt("THEME_INT", 0) == 0) ? R.style.MyLightTheme : R.style.MyDarkTheme;
		Util.setThemeActionBar(this, true);
		setContentView(R.layout.listview);

		int actionBarId = mPrefs.getInt("ACTIONBAR_ID", 1);
		if (actionBarId < actionBarColors.length) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColors[actionBarId]));
		}

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSections));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The value-of-the-day header, when shown, comes before the sections.
				int index = position - mListView.getHeaderViewsCount();
				if (index < 0) {
					return;
				}
				Intent i = new Intent(myApp, mSectionClasses[index]);
				// AmazonDeals loads the best sellers for any title other than its three variants.
				i.putExtra("title", "Amazon Best Sellers".equals(mSections[index]) ? "Amazon" : mSections[index]);
				if (mSectionClasses[index] == SortedItems.class) {
					i.putExtra("tabId", 3);
					i.putExtra("sorted_key", Constants.SORTED_MORE_ITEMS);
					i.putExtra("defaultItems", Constants.moreNewsItems);
				}
				startActivity(i);
			}
		});

		if (mPrefs.getBoolean("VOD", false)) {
			new ValueOfDayTask().execute(this);
		}

		// The receiver refreshes the wish-list prices and starts NotificationService to compare them.
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, EDIT_ID, 0, R.string.edit).setIcon(R.drawable.ic_menu_edit);
		return true;
	}

	// Edit opens the deal-feed names and name;url pairs that the widget offers and reads.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == EDIT_ID) {
			// The default name;url pairs are saved before the list is first edited, as the widget reads them.
			SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			if (settings.getString("ITEM_PAIR_LIST", null) == null) {
				settings.edit().putString("ITEM_PAIR_LIST", Util.arrayToString(Constants.mDefaultDealsUrl, ",")).commit();
			}
			Intent i = new Intent(this, EditList.class);
			i.putExtra("ITEM_LIST_KEY", "ITEM_LIST");
			i.putExtra("ITEM_PAIR_LIST_KEY", "ITEM_PAIR_LIST");
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected class ValueOfDayTask extends AsyncTask<Context, Integer, String> {
		List<HashMap<String, String>> vodData;

		@Override
		protected String doInBackground(Context... params) {
			vodData = Util2.getWalmartValueOfDayData(Constants.WALMART_VOD_URL);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed or empty answer shows nothing.
			if (vodData.size() == 0) {
				return;
			}
			TextView vodView = new TextView(myApp);
			vodView.setPadding(10, 10, 10, 10);
			vodView.setText("Value of the Day: " + vodData.get(0).get("name") + " $" + vodData.get(0).get("salePrice"));
			mListView.addHeaderView(vodView, null, false);
		}
	}
}

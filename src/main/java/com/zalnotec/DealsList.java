/*
 * Lets the user tick which entries of a downloaded name;url list are kept in a saved selection.
 * onCreate picks the theme, the title, the preference keys, the source URL and the fallback
 * selection from the intent. getGadgetListProgressDialog then fetches the list on a worker thread
 * and posts mUpdateResults to the main thread. That runnable fills a multiple-choice ListView,
 * checks the saved names, and on each tap rewrites two preferences: list_key holds the ticked
 * names joined by commas, and list_pair_key holds the matching name;url pairs. titles and urls are
 * filled together, so index i in one matches index i in the other.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

public class DealsList extends Activity {
	private ProgressDialog pd;
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();
	private Context myApp = this;
	/**
	 * url and defaultStr keep these values when the intent's list key is none of the three
	 * recognised ones.
	 */
	private String url = "https://lists.example/deals/all_deals.txt?attredirects=0&d=1";
	final Handler mainHandler = new Handler();
	private String list_key = "ITEM_LIST";
	private String list_pair_key = "ITEM_PAIR_LIST";
	private String defaultStr = Util.arrayToString(Constants.defaultDeals, ",");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// THEME_INT 1 selects the dark Holo theme; any other value, including a missing one,
		// selects the light theme.
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		int colorTheme = settings.getInt("THEME_INT", 0);
		if (colorTheme == 1) {
			setTheme(android.R.style.Theme_Holo_NoActionBar); // Black
		} else {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar); // White
		}
		setContentView(R.layout.listview);

		String tempTitle = getIntent().getStringExtra("title");
		if (tempTitle != null && !"".equals(tempTitle)) {
			setTitle(tempTitle);
		}
		// These overwrite the field defaults, so both become null if the intent lacks the extras.
		list_key = getIntent().getStringExtra("ITEM_LIST_KEY");
		list_pair_key = getIntent().getStringExtra("ITEM_PAIR_LIST_KEY");

		if ("SITE_LIST".equals(list_key)) {
			url = "https://lists.example/deals/deals_sites.txt?attredirects=0&d=1";
			defaultStr = Util.arrayToString(Util.getTitles(Constants.deals_sites, ";"), ",");
		}
		if ("FEATURE_LIST".equals(list_key)) {
			url = "https://lists.example/deals/featured_deal_list.txt?attredirects=0&d=1";
			defaultStr = Util.arrayToString(Util.getTitles(Constants.mFeaturedDealsUrl, ";"), ",");
		}
		if ("STORE_LIST".equals(list_key)) {
			url = "https://lists.example/deals/store_list.txt?attredirects=0&d=1";
			defaultStr = Util.arrayToString(Util.getTitles(Constants.mStoreDealsUrl, ";"), ",");
		}
		getGadgetListProgressDialog();

	}

	/**
	 * Each line that is not blank and does not start with # is split on ";", with the name going
	 * to titles and the url to urls at the same index. Any exception is printed and ends reading,
	 * and the pairs read before it are kept.
	 */
	public void getUrlStream(String urlStr) {
		try {
			// Create a URL for the desired page
			URL url = new URL(urlStr);
			// Read all the text returned by the server
			URLConnection urlConnection = url.openConnection();
			InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
			BufferedReader in = new BufferedReader(isr);
			String str;
			while ((str = in.readLine()) != null) {
				if (!"".equals(str.trim()) && !str.startsWith("#")) {
					String[] nameLink = str.split(";");
					titles.add(nameLink[0].trim());
					urls.add(nameLink[1].trim());
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread once the download finishes; titles may be empty if the download
	 * failed.
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			ListView lv = (ListView) findViewById(R.id.listview);
			lv.setAdapter(new ArrayAdapter<String>(myApp, android.R.layout.simple_list_item_multiple_choice, titles));
			lv.setItemsCanFocus(false);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			SharedPreferences titleSettings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			// The saved selection is a comma-joined list of names; defaultStr stands in when
			// nothing is saved under list_key.
			String[] curPortTitles = titleSettings.getString(list_key, defaultStr).split(",");
			final ArrayList<String> list = new ArrayList<String>(Arrays.asList(curPortTitles));
			for (int i = 0; i < curPortTitles.length; i++) {
				// Names are trimmed before lookup, so a saved "A, B" matches the titles "A" and
				// "B".
				lv.setItemChecked(titles.indexOf(curPortTitles[i].trim()), true);
			}
			// The dialog closes only after the adapter and the checks are in place.
			pd.dismiss();

			SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			final SharedPreferences.Editor titleEditor = settings.edit();

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					// The pair string is reread on every tap, so each edit starts from the last
					// committed value.
					String listPairStr = titleSettings.getString(list_pair_key, null);
					boolean checked = ((CheckedTextView) v).isChecked();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						// Before Jelly Bean the checked state read here is inverted.
						checked = !checked;
					}
					String name = titles.get(position);
					if (!checked) {
						// Unticking removes the name from both the name list and the pair string.
						list.remove(name);
						listPairStr = Util.removePairPerName(listPairStr, name);
					} else {
						// The name list gets the name only once, while the pair gains "name;url"
						// joined by a comma, or as the whole string when it was null or empty; for
						// example, "" becomes "N;U".
						if (!list.contains(name)) {
							list.add(name);
						}
						listPairStr = (listPairStr == null || "".equals(listPairStr) ? "" : listPairStr + ",") + titles.get(position) + ";" + urls.get(position);
					}
					// commit writes synchronously, so the next tap's getString sees these values.
					titleEditor.putString(list_key, Util.listToString(list, ","));
					titleEditor.putString(list_pair_key, listPairStr);
					titleEditor.commit();
				}
			});

		}
	};

	public void getGadgetListProgressDialog() {
		// The dialog is indeterminate and cancelable; cancelling it does not stop the download
		// thread.
		pd = ProgressDialog.show(this, null, "Loading...", true, true);
		new Thread() {
			public void run() {
				getUrlStream(url);
				// mainHandler was created with the activity on the main thread, so posting to it
				// moves the list update onto that thread.
				mainHandler.post(mUpdateResults);
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Back reopens EditList with the keys this screen was given.
				Intent nextActivityIntent = new Intent(myApp, EditList.class);
				// With CLEAR_TOP, an EditList already in the back stack is brought forward and the
				// activities above it are cleared.
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("ITEM_LIST_KEY", list_key);
				bundle.putString("ITEM_PAIR_LIST_KEY", list_pair_key);
				nextActivityIntent.putExtras(bundle);
				startActivity(nextActivityIntent);
				break;
			}
		}
		return false;
	}
}

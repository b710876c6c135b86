/*
 * Shows a horizontal gallery of deal source names above a list of items loaded from the selected
 * source's feed. onCreate reads the source names and name/URL pairs from shared preferences,
 * seeding the pair list on first run, then picks the selected source and calls
 * getDataProgressDialog. That method fetches the feed on a worker thread and posts mUpdateResults
 * back to the main thread to bind the list. Gallery taps, horizontal flings on the list and the
 * Refresh menu item all change or reload mDealsItem through that same method, and returning from
 * EditList rebuilds the screen by rerunning onCreate.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeaturedDeals extends Activity {

	/**
	 * Feed items of the current source, each a map with keys such as title, link and description;
	 * assigned by the worker thread and read by the list adapter, the click handler and both
	 * context-menu handlers.
	 */
	private List<HashMap<String, String>> myData;
	private ListView mListView;
	private static final int REFRESH_ID = 0;
	private static final int EDIT_ID = 1;

	private Context myApp = this;
	/**
	 * Created on the main thread, so runnables posted to it run on the UI thread.
	 */
	final Handler mainHandler = new Handler();
	private ProgressDialog pd;
	private int numberOfItem = 25;
	private int numberOfChar = 300;

	/**
	 * Name/URL pair strings split from the FEATURE_PAIR_LIST preference; getDataProgressDialog
	 * looks up the current source's URL in them.
	 */
	private String[] nameUrlPairArr;
	private Gallery gallery;
	/**
	 * Name of the source being shown; onCreate fills it from the FEATURE_ITEM extra or falls back
	 * to the first source.
	 */
	private String mDealsItem="";
	private String[] mSources = Util.getTitles(Constants.mFeaturedDealsUrl,";");
	private List<String> mSourcesList = Arrays.asList(mSources);

	/** Called when the activity is first created. */ 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_google_adview);

		// On first run no pair list is stored, so the built-in constants are joined with commas
		// and committed, and later runs and EditList read that stored copy.
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		String pairList = settings.getString("FEATURE_PAIR_LIST", null);
		if (pairList == null) {
			SharedPreferences.Editor editor = settings.edit();
			pairList = Util.arrayToString(Constants.mFeaturedDealsUrl, ",");
			editor.putString("FEATURE_PAIR_LIST", pairList);
			editor.commit();
		}
		// Splitting on commas means a single pair string must not itself contain a comma.
		nameUrlPairArr = pairList.split(",");

		//Get intent if any.
		if (getIntent().getStringExtra("FEATURE_ITEM") !=null)
			mDealsItem = getIntent().getStringExtra("FEATURE_ITEM");
		
		// A saved non-empty FEATURE_LIST replaces the default source names; an empty string is
		// treated as absent.
		String itemList = settings.getString("FEATURE_LIST", null);
		if (itemList != null && !"".equals(itemList)) {
			mSources = itemList.split(",");
		}

		// Rebuilt from the possibly replaced array so indexOf here and in onFling matches gallery
		// positions.
		mSourcesList = Arrays.asList(mSources);
		// An unknown or empty requested item falls back to the first source; get(0) throws if the
		// list has no entries.
		if (!mSourcesList.contains(mDealsItem) || "".equals(mDealsItem)) {
			mDealsItem = mSourcesList.get(0);
		}
		
		// One map per source with a single "name" key, bound to text1 of each gallery row.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < mSources.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", mSources[i]);
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this,
				list, 
				R.layout.gallery_row, 
				new String[] { "name" }, 
				new int[] { R.id.text1 });

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mDealsItem = mSources[position];
				getDataProgressDialog();
			}
		});
		// Keeps the gallery highlight on mDealsItem.
		int index = mSourcesList.indexOf(mDealsItem);
		if (index != -1)
			gallery.setSelection(index);

		mListView = (ListView) this.findViewById(R.id.listview);
		try {
			getDataProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Gesture detection
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				} else {
					return false;
				}  
			}
		};
	}

	// shows a progress dialog and loads the feed of the selected source
	public void getDataProgressDialog() {
		// Cancelable, indeterminate dialog; mUpdateResults dismisses it, and each call replaces
		// pd, so only the latest dialog is tracked.
		pd = ProgressDialog.show(this,null, "Loading...", true, true);

		//Set title
		setTitle(mDealsItem);
		// Looks up the current source name in the map built from nameUrlPairArr; rssUrl is a
		// field, and the worker thread reads it when it starts.
		rssUrl = Util.getTitleMap(nameUrlPairArr,";").get(mDealsItem);

		// fire a thread that will download the stuff that we want to show
		// and then fire the handler
		new Thread()
		{
			public void run() {
				// Network parsing runs off the UI thread; myData is assigned here and then used
				// only after the post below.
				myData = Util.parse(rssUrl, numberOfItem, numberOfChar, true);
				mainHandler.post(mUpdateResults);
			}
		}.start();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, EDIT_ID, 0, R.string.edit).setIcon(R.drawable.ic_menu_edit);

		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH_ID:
			getDataProgressDialog();
			return true;
		// EditList receives the names of the two preference keys, not their values, so it edits
		// the same stored lists that onCreate reads.
		case EDIT_ID:
			Intent intent = new Intent(this, EditList.class);
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_LIST_KEY", "FEATURE_LIST");
			bundle.putString("ITEM_PAIR_LIST_KEY", "FEATURE_PAIR_LIST");
			intent.putExtras(bundle);
			startActivityForResult(intent, EDIT_ID);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Rows with a negative id get no context menu.
		if (info.id < 0)
			return;

		// The menu position indexes myData directly, matching the FeedAdapter built over the same
		// list.
		HashMap<String, String> rssItem = myData.get(info.position);
		menu.setHeaderTitle(rssItem.get("title"));
		menu.add(0, 11, 0, "Share item with...");
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		HashMap<String, String> myrssItem = myData.get(info.position);
		String title = myrssItem.get("title");
		String link = myrssItem.get("link");
		String description = myrssItem.get("description");

		switch (item.getItemId()) {
		case 11:
			// The title becomes the subject and the link and description, joined by a newline, the
			// body; a null link or description shows up as the text "null".
			String additionalInfo = link + "\n" + description;
			Intent intentShareGoogleReaderItem = new Intent(Intent.ACTION_SEND);
			intentShareGoogleReaderItem.setType("text/plain");
			intentShareGoogleReaderItem.putExtra(Intent.EXTRA_SUBJECT, title);
			intentShareGoogleReaderItem.putExtra(Intent.EXTRA_TEXT, additionalInfo);
			startActivity(Intent.createChooser(intentShareGoogleReaderItem, "Share with"));
			break;
		}
		return super.onContextItemSelected(item);
	}

	// Need to get the new list after Edit is selected.
	protected void onActivityResult(int requestCode, int resultCode, Intent data)   
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Reruns onCreate whatever the result code, so the gallery, pair list and feed are rebuilt
		// from the edited preferences.
		onCreate(null);
	}

	/**
	 * Index of the current source during a fling, recomputed from mDealsItem at the start of each
	 * onFling.
	 */
	int counter = 0;
	/**
	 * Fling thresholds in pixels and pixels per second: horizontal travel over 150, vertical drift
	 * of at most 250, horizontal speed over 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Overwritten by getDataProgressDialog before any load reads it.
	 */
	String rssUrl = "http://www.walmart.com/servlet/FeedGenerator?feed=13";

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// Example: with sources A, B, C and B shown, a right-to-left fling moves counter
				// from 1 to 2 and loads C; another fling gives 3, which is clamped back to 2
				// without a reload.
				counter = mSourcesList.indexOf(mDealsItem);
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					counter++;
					if (counter >= mSources.length) {
						counter = mSources.length - 1;
						return false;
					}
					mDealsItem = mSources[counter];					
					getDataProgressDialog();
					if (counter != -1)
						gallery.setSelection(counter);
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					counter--;
					if (counter < 0) {
						counter = 0;
						return false;
					}
					mDealsItem = mSources[counter];					
					getDataProgressDialog();
					if (counter != -1)
						gallery.setSelection(counter);
				}
			} catch (Exception e) {
			}
			// Every path reports the fling as unhandled, so the list still sees the gesture;
			// exceptions raised above are dropped.
			return false;
		}

	}

	// shows the loaded feed in the list
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// A new adapter is built over the freshly loaded myData on each load, which also
			// starts a fresh image cache.
			FeedAdapter adapter = new FeedAdapter(FeaturedDeals.this.myApp, R.layout.rss_feed_row_image, myData);
			mListView.setAdapter(adapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					// Items without a link do nothing when tapped.
					if (myData.get(position).get("link") == null) return;
					String url = myData.get(position).get("link").trim();
					// Links containing a particular host name get their tag parameter replaced, or
					// a tag query appended when that parameter is absent.
					if (url.indexOf("amazon") != -1) {
						if (url.indexOf("tag=rssfeeds-20") != -1)
							url = url.replace("tag=rssfeeds-20", "tag=ASSOCIATE_TAG_PLACEHOLDER");
						else
							url += "?tag=ASSOCIATE_TAG_PLACEHOLDER";
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			});

			// The touch listener and context menu are attached only after data arrives, so flings
			// and long presses need one finished load.
			mListView.setOnTouchListener(gestureListener);
			FeaturedDeals.this.registerForContextMenu(mListView);

			if (pd != null) {
				pd.dismiss();
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


}

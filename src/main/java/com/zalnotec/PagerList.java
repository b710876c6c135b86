/*
 * Shows a swipeable row of deal feeds, one per page: each page position selects a feed name from
 * Constants.defaultDeals, looks up its URL, downloads and parses it on a new thread, and posts the
 * rows back to the main thread to fill that page's ListView. The ViewPager builds pages lazily as
 * the user swipes, so the adapter's shared fields refer to the page built most recently. One
 * loading dialog is shown for the first page and dismissed by whichever feed finishes first.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;

/**
 * A pager showing one RSS deal list per page.
 */
public class PagerList extends Activity {
	/**
	 * Page count; Constants.defaultDeals needs at least this many names, or the extra pages stay
	 * empty because the lookup failure is caught in instantiateItem.
	 */
	private static int NUM_AWESOME_VIEWS = 20;
	private AwesomePagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	private Context context;
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_pager);

		context = this;

		inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		awesomeAdapter = new AwesomePagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.pager);
		awesomePager.setAdapter(awesomeAdapter);
	}

	private class AwesomePagerAdapter extends PagerAdapter {
		private ProgressDialog pd;
		/** return; the number of views in this paged view */
		@Override
		public int getCount() {
			return NUM_AWESOME_VIEWS;
		}

		/** return; true if the Object returned by instantiateItem is associated with the given View */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The identity check works because instantiateItem returns the page view itself as its
			// key object.
			return view == object;
		}

		/** Create the page for the given position. */
		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View awesomeView = inflater.inflate(R.layout.fragment_pager_list, null);
			// Kept in the field for getDataProgressDialog to capture; the next page built
			// overwrites it.
			mListView = (ListView) awesomeView.findViewById(android.R.id.list);
			if(position == 0)
				pd = ProgressDialog.show(context, null, "Loading...", true, true);

			try {
				getDataProgressDialog(position);
			} catch (Exception e) {
				e.printStackTrace();
			}

			((ViewPager) collection).addView(awesomeView,0);

			return awesomeView;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {}

		///////////////////// RSS //////////////////////
		final Handler mainHandler = new Handler();
		private int numberOfItem = 25;
		private int numberOfChar = 300;
		String rssUrl = "http://rss.dealcatcher.com/rss.xml";
		private String mDealsItem = "DealCatcher";
		private ListView mListView;
		public void getDataProgressDialog(final int position) {
			mDealsItem = Constants.defaultDeals[position];
			// The feed name is looked up in the map Util.getTitleMap builds from the default URL
			// list with ";" as separator; an unknown name yields null.
			rssUrl = Util.getTitleMap(Constants.mDefaultDealsUrl, ";")
					.get(mDealsItem);
			// The fields move on to the next page, so this page keeps its own feed and list.
			final String url = rssUrl;
			final ListView listView = mListView;

			Thread thread = new Thread() {

				@Override
				public void run() {
					// Util.parse runs here on the worker thread with the item and character
					// counts; only the returned Runnable touches views, on the main thread through
					// mainHandler.
					mainHandler.post(mUpdateResults(listView, Util.parse(url, numberOfItem, numberOfChar, true)));
				}
			};

			thread.start();
		}

		/**
		 * Takes the page's own ListView and rows, so results that arrive late still land on the
		 * right page after other pages were built.
		 */
		Runnable mUpdateResults(final ListView mListView, final List<HashMap<String, String>> myData) { return new Runnable() {
			public void run() {
				try {
					FeedAdapter adapter = new FeedAdapter(context,
							R.layout.rss_feed_row_image, myData);
					mListView.setAdapter(adapter);
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
												int position, long id) {
							// Rows come from the same list given to the adapter, so the click
							// position matches the displayed row.
							HashMap<String, String> map = myData.get(position);

							String url = map.get("link");
							if (url == null)
								return;

							url = url.trim();
							Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browser);
						}
					});

					PagerList.this.registerForContextMenu(mListView);
					// pd exists once page 0 was built; later pages finishing call dismiss on it
					// again.
					if(pd != null){
						pd.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}; }
	}
}

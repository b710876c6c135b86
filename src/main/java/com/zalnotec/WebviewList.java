/*
 * Shows a Gallery of page names above a WebView and loads a mobile feed page for the chosen name.
 * onCreate picks the name array from the title extra, takes the first ';'-separated field of each
 * entry for the gallery, and loads the entry at gId. Tapping a gallery item rebuilds rssUrl and
 * titleStr and calls fillNews again. fillNews installs a WebViewClient that shows the title-bar
 * progress spinner while a page loads and toasts load errors, and the Refresh menu item reloads
 * the current rssUrl.
 */
package com.zalnotec;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebviewList extends Activity {
	private WebView mWebView;
	private Gallery gallery;
	List<HashMap<String, String>> myData;
	final Handler mainHandler = new Handler();
	private String[] currentArray;
	/**
	 * Refers to the Constants.facebook array itself, not a copy, so the loop in onCreate writes
	 * each entry's first field back into that shared array.
	 */
	private String[] currentTitles = Constants.facebook; 
	String rssUrl = "http://m.facebook.com/";
	String titleStr = "Yahoo Finance";
	private String title = null;
	/**
	 * Index of the entry loaded and selected at start; it is not reassigned in this class.
	 */
	private int gId = 0; 
	private static final int REFRESH_ID = 0;
	/**
	 * Stays true until the first selection event, so only the first selected row is highlighted.
	 */
	private boolean initialState = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Util.setThemeActionBar(this, true);        

		setContentView(R.layout.gallery_webview_adview);		
		
		// title is null on a fresh instance, so it comes from the title extra.
		if (title == null) {
			title = getIntent().getStringExtra("title");		
		}
		// currentArray is assigned only for this one title value.
		if ("Deals@Facebook".equals(title)) {
			currentArray = Constants.facebook;
		}
		
		// ====== code for init webview =============== //
		String [] items = currentArray[gId].split(";"); 
		// Entries are ';'-separated with the page name first; an entry "name;x" makes rssUrl the
		// base URL plus "name?v=feed".
		rssUrl = rssUrl + items[0] + "?v=feed";
		titleStr = this.title + " - " + items[0];
		setTitle(titleStr);
	   	if ((rssUrl == null) || ("".equals(rssUrl))) {
    		return;
    	}

			ArrayList<HashMap<String, String>> nameList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < currentArray.length; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				items = currentArray[i].split(";"); 
				map.put("name",  items[0]);
				nameList.add(map);
				currentTitles[i] = items[0];
			}

			SimpleAdapter simp = new SimpleAdapter(this, nameList, R.layout.gallery_row, new String[] { "name" }, new int[] { R.id.text1 });
			gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setAdapter(simp);

			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The URL is rebuilt from the base string rather than appended to rssUrl,
					// which already holds a name and suffix.
					String sym = nameList.get(i).get("name");

					titleStr = title + " - " + sym;
					setTitle(titleStr);
					rssUrl = "http://m.facebook.com/" + sym + "?v=feed";
					fillNews(rssUrl);
				}
			});

			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					SimpleAdapter adapter = ((SimpleAdapter) (gallery.getAdapter()));
					adapter.notifyDataSetChanged();     
					// highlight only the first selection
					if (initialState == false) {
						return;
					}
					view.setBackgroundResource(R.drawable.yellow_background);
					initialState = false;
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			if (gId != -1) {
				gallery.setSelection(gId);
			}
			mWebView = (WebView) findViewById(R.id.webview);

			WebSettings webSettings = mWebView.getSettings();
			// JavaScript and file access are enabled once here; fillNews turns JavaScript on again
			// on every call.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			registerForContextMenu(mWebView);
            
            fillNews(rssUrl);
	} // End of onCreate

	/**
	 * Installs a new WebViewClient on each call, then loads the URL and returns the same WebView.
	 */
	private WebView fillNews(String rssUrl) {
		mWebView.getSettings().setJavaScriptEnabled(true);
		/* added for turning on zoom in webview */
		mWebView.getSettings().setBuiltInZoomControls(true);
		final Activity activity = this; 
		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setProgressBarIndeterminateVisibility(true);   	
			}

			public void onPageFinished(WebView view, String url) {
				setProgressBarIndeterminateVisibility(false);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}

		});
		mWebView.loadUrl(rssUrl);
		return mWebView;
	}    

	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items are added only for a view whose id is listview; for any other view the menu stays
		// as the superclass left it.
		if (v.getId() != R.id.listview) {
			return;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(myData.get(info.position).get("title"));

		// Item 1 is offered unless titleStr starts with either excluded prefix; item 2 is always
		// added.
		if (!titleStr.startsWith("Videos")) {
			if (!titleStr.startsWith("New York Times")) {
				menu.add(0, 1, 0, "Add to offline reading list");
			}
		}
		menu.add(0, 2, 0, "Share news item with...");

	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	/* Handles item selections */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		// Refresh reloads whatever rssUrl was set by onCreate or the last gallery tap.
		case REFRESH_ID:
			fillNews(rssUrl);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}    


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}	

}

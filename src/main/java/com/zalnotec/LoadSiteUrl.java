/*
 * Shows the page from the "url" intent extra in a WebView with JavaScript and zoom controls,
 * titled with the "title" extra. fillNews builds the view and stores it in webView, which the menu
 * (reload, or open the current page in another app) and the Back key then use. onCreate must
 * therefore run before those handlers. While a page loads the title-bar progress indicator spins,
 * and load errors appear as a short toast.
 */
package com.zalnotec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class LoadSiteUrl extends Activity {
	private String title;
	private String url;
	private static final int REFRESH_ID = 0;
	private static final int BROWSER_ID = 1;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		setTitle(title);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(fillNews(url));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, BROWSER_ID, 0, R.string.open_in_browser).setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	// called when a menu item has been selected
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH_ID:
			webView.reload();
			return true;
		case BROWSER_ID:
			// Uses the WebView's current URL, so the page reached by following links is what
			// opens, not the starting one.
			openInBrowser(webView.getUrl());
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to
		// the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	private WebView fillNews(String url)
	{
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		final Activity activity = this;
		// With a WebViewClient set, links load inside this view instead of being handed to another
		// app.
		webView.setWebViewClient(
				new WebViewClient() {
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						activity.setProgressBarIndeterminateVisibility(true);
					}
					public void onPageFinished(WebView view, String url)
					{
						activity.setProgressBarIndeterminateVisibility(false);
					}

					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Shows the error description the WebView reports for the failed load.
						Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
					}   
				});
		webView.loadUrl(url);
		return webView;
	}

	private void openInBrowser(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

}

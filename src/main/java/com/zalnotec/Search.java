/*
 * Runs keyword product searches against a Google Shopping JSON endpoint and lists the results;
 * tapping a result opens ProductDetails with that product's fields. The search button normalizes
 * the keyword and resets the query URL, then getDataProgressDialog fetches on a worker thread
 * through getSearchResult, which appends parsed items to the shared myData list, and posts
 * mUpdateResults to rebuild the list on the main thread. The menu can repeat the last search or
 * rebuild the URL with a chosen sort field and order before searching again.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity {
	private static final int REFRESH_ID = 0;
	private static final int SORT_ID = 1;
	/**
	 * Base request URL; every query URL built in this class starts with it.
	 */
	private static final String GOOGLE_KEY =
			"https://www.googleapis.com/shopping/search/v1/public/products?key=YOUR_API_KEY&";

	private Context myApp = this;
	private List<HashMap<String, String>> myData; // Which is parsed
													// from the feed
	private ProgressDialog pd;
	final Handler mainHandler = new Handler();
	private String searchKeyword = "";
	/**
	 * Mutable query prefix; getSearchResult appends the keyword, so whatever the last button press
	 * or sort choice set here is what the next fetch uses.
	 */
	private String search_json_url = GOOGLE_KEY +
			"thumbnails=80:60&maxResults=60&country=US&q=";
	/**
	 * Sort field, which gains an order suffix such as ":ascending" once a sort button is pressed.
	 */
	private String rankBy = "relevancy";
	private EditText keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setThemeActionBar(this, true);

		setContentView(R.layout.search);

		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			    );

		keyword = (EditText) this.findViewById(R.id.searchKeyWord);

		ImageButton searchBtn = (ImageButton) this.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchKeyword = keyword.getText().toString();

				if (searchKeyword != null) {
					searchKeyword = searchKeyword.trim();
					// Spaces become "+" for the query string; getSearchResult encodes the rest.
					searchKeyword = searchKeyword.replaceAll(" ", "+");
				}
				// Hide soft keyboard when Search button is pressed
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyword.getApplicationWindowToken(), 0);
				// Resetting here drops any sort picked from the menu, so each new keyword search
				// uses the default order and 60 results.
				search_json_url = GOOGLE_KEY +
						"thumbnails=80:60&maxResults=60&country=US&q=";
			
				getDataProgressDialog();
			}
		});
	}


	public void getDataProgressDialog() {
		// Cancelable dialog, dismissed in mUpdateResults once the results are shown.
		pd = ProgressDialog.show(Search.this, null, "Loading...", true, true);

		Thread thread = new Thread() {
			public void run() {
				// A fresh list must be in place before the call, because getSearchResult adds to
				// this field and returns it; without it earlier results would stay in the list.
				myData = new ArrayList<HashMap<String, String>>();
				myData = getSearchResult(searchKeyword);
				mainHandler.post(mUpdateResults);
			}
		};

		thread.start();
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// The box is cleared and the searched keyword, with spaces still shown as "+", becomes
			// the hint; Refresh reruns that same keyword.
			keyword.setText("");
			keyword.setHint(searchKeyword);

			ListView lv = (ListView) findViewById(R.id.searchResultList);
			SearchResultAdapter adapter = new SearchResultAdapter(myApp,
					R.layout.json_feed_row_image, myData);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
						HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
	
						// Change to show more detail
						Intent detail = new Intent(myApp, ProductDetails.class);
						Bundle bundle =new Bundle();
						// These keys match the extras ProductDetails reads; fields missing from
						// the JSON are absent from the map and arrive there as null.
						bundle.putString("name", map.get("name"));
						bundle.putString("title", map.get("title"));
						bundle.putString("price", map.get("price"));
						bundle.putString("currency", map.get("currency"));
						bundle.putString("channel", map.get("channel"));
						bundle.putString("description", map.get("description"));
						bundle.putString("image", map.get("image"));
						bundle.putString("link", map.get("link"));
						detail.putExtras(bundle);
						startActivity(detail);
				}
			});
			pd.dismiss();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, "Fresh").setIcon(
				R.drawable.ic_menu_refresh);
	
		menu.add(0, SORT_ID, 0, "Sort").setIcon(
					R.drawable.ic_menu_sort_by_size);
	
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case REFRESH_ID:
			// Repeats the last keyword with the current URL, including any sort it holds.
			getDataProgressDialog();

			return true;
			case SORT_ID:
				CharSequence[] sortItems = {"Price", "Date", "Relevancy"};
				final String[] itemValues = {"price", "modificationTime", "relevancy"};
				// The new prefix asks for 50 results and carries modificationTime:descending as
				// marker text that a button replaces; closing the dialog without a button leaves
				// that text as the active sort for the next Refresh.
				search_json_url = GOOGLE_KEY +
						"thumbnails=80:60&maxResults=50&country=US&"
						+ "rankBy=modificationTime:descending&q=";
				// Without a new pick the last field is kept; its old order is dropped.
				rankBy = rankBy.split(":")[0];

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Pick a sort criteria");
			    // No row is preselected, so a button press without a pick reuses the previous
			    // field.
			    builder.setSingleChoiceItems(sortItems, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						rankBy =  itemValues[item];
					}
			    });
			    builder.setPositiveButton("Ascending", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
							// Relevancy is always sent descending, even from the Ascending button;
							// e.g. Price then Ascending gives rankBy=price:ascending, while
							// Relevancy then Ascending gives rankBy=relevancy:descending.
							if (!"relevancy".equalsIgnoreCase(rankBy)) {
								rankBy += ":ascending"; 
							} else {
								rankBy += ":descending";
							}
							search_json_url = search_json_url.replace("modificationTime:descending", 
									rankBy);
							getDataProgressDialog();
			           }
			    });
			    builder.setNegativeButton("Descending", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
		        		   // E.g. Date gives modificationTime:descending, which matches the marker
		        		   // text, so the URL is unchanged.
		        		   rankBy += ":descending";
						   search_json_url = search_json_url.replace("modificationTime:descending",
								   rankBy);
						   getDataProgressDialog();
			           }
			    });
	
			    builder.show();

			    return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reruns the whole setup, re-inflating the layout and attaching a fresh click listener;
		// searchKeyword, search_json_url and rankBy are not reset by it.
		onCreate(null);
	}

	public List<HashMap<String, String>> getSearchResult(String search_term) {
		// The "+" separators from the button handler stay unencoded while other reserved
		// characters are escaped, e.g. "red+shoes+&+socks" is sent as "red+shoes+%26+socks".
		String url = search_json_url + Uri.encode(search_term, "+");

		try {
			URL searchUrl = new URL(url);

			URLConnection con = searchUrl.openConnection();

			BufferedReader reader = new BufferedReader(
			    new InputStreamReader(con.getInputStream()));

			String line = null;
			StringBuilder sb = new StringBuilder();	    
			// Lines are joined without separators, which is enough for a single JSON document.
			while ((line = reader.readLine()) != null) {
			    sb.append(line);
			}
			reader.close();

			JSONObject jObject = new JSONObject(sb.toString());

			// A response without an items array throws here, so the returned list stays empty.
			JSONArray itemsArray = jObject.getJSONArray("items");
			for(int i=0; i<itemsArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();

				// product
				JSONObject item = (JSONObject) itemsArray.get(i);
				String product = item.getString("product");
				// Product, author, inventories and images are read as strings and parsed again; a
				// missing key or an empty inventories or images array throws and ends the loop,
				// keeping only the items before it.
				JSONObject productObject = new JSONObject(product);
				String authorString = productObject.getString("author");
				JSONObject authorObject = new JSONObject(authorString);

				String inventories = productObject.getString("inventories");
				JSONArray inventoryArray = new JSONArray(inventories);
				// Only the first inventory and the first image of each product are used.
				JSONObject inventoryObject = (JSONObject) inventoryArray.get(0);

				String images = productObject.getString("images");
				JSONArray imagesArray = new JSONArray(images);
				JSONObject imageObject = (JSONObject) imagesArray.get(0);
				
				// Author
				setData(map, "name", authorObject);

				// Product
				setData(map, "title", productObject);
				setData(map, "creationTime", productObject);
				setData(map, "link", productObject);
				setData(map, "description", productObject);
				setData(map, "brand", productObject);
				setData(map, "condition", productObject);
				setData(map, "gtin", productObject);
				setData(map, "country", productObject);
				setData(map, "modificationTime", productObject);
				
				// Inventory
				setData(map, "channel", inventoryObject);
				setData(map, "currency", inventoryObject);
				setData(map, "price", inventoryObject);
				
				String link = "";
				if(imageObject.has("link")) {
					link = imageObject.getString("link");
					if (link != null)
						map.put("image", link);
				}
				
				myData.add(map);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns the same list object held in myData, with whatever was parsed before any
		// failure.
		return myData;
	}

	/**
	 * Copies the key only when present, so absent fields stay out of the map instead of being
	 * stored as empty; a failure is logged and leaves the map unchanged.
	 */
	private void setData(HashMap<String, String> map, String key, JSONObject jObject) {
		String tempS;
		try{
			if(jObject.has(key)){
				tempS = jObject.getString(key);
				if (tempS != null)
					map.put(key, tempS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

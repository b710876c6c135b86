/*
 * Shows nationwide deals from a remote JSON endpoint in a list, with category filtering, keyword
 * search and sharing a deal by email. onCreate wires the buttons and calls getDataProgressDialog,
 * which runs getSearchResult on a background thread. That thread fills myData, categoryData,
 * countMap and categoryMap, then posts mUpdateResults to the main thread to bind myDisplayData to
 * the list. The sort dialog swaps myDisplayData for one category's list. The item click, context
 * menu and share action all look up rows in myDisplayData by position, so it must match the list's
 * current adapter. Search rewrites the url field and reloads through the same path.
 */
package com.zalnotec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class NationalDeals extends AppCompatActivity{
	
	/**
	 * Context for dialogs and adapters built inside anonymous listeners, where this would refer to
	 * the listener instead of the activity.
	 */
	private Context myApp = this;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the loader thread run where views may be touched.
	 */
	final Handler mainHandler = new Handler();
	/**
	 * Every non-expired deal from the last load, in response order; each map holds the raw JSON
	 * fields plus the adapter-facing copies added in getSearchResult.
	 */
	private List<HashMap<String, String>> myData;
    /**
     * Rows now in the list, either myData or one category's list from categoryData; row positions
     * from clicks and menus are looked up here.
     */
    private List<HashMap<String, String>> myDisplayData;
    String city = "";
    /**
     * Per category, the number of deals seen minus one: setData stores 0 on the first deal and
     * increments after that, so display code adds 1.
     */
    private HashMap<String, Integer> countMap = new HashMap<String, Integer>();
    /**
     * Deals grouped by their category string, holding the same map objects as myData.
     */
    private HashMap<String, List<HashMap<String, String>>> categoryData = new HashMap<String, List<HashMap<String, String>>>();
	/**
	 * Maps each category to itself and supplies the label text in the sort dialog.
	 */
	private HashMap<String, String> categoryMap = new HashMap<String, String>();
    private ProgressDialog pd;
    /**
     * Index of the checked choice in the sort dialog; -1 shows none checked and 0 is Show all.
     */
    private int selectedCat = -1;
    private ListView listView;
    private EditText mSearchWord;
    /**
     * Endpoint read by getSearchResult; searchDialog replaces it with a search query.
     */
    String url = "http://deals-api.example/api/get_deal.php?city=nationwide";
    ImageButton sortBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setThemeActionBar(this, true);
        setContentView(R.layout.national_deals);
        listView = (ListView) findViewById(R.id.searchResultList);

        // The action bar can be absent depending on the theme, so it is checked before enabling
        // the up arrow, which onOptionsItemSelected treats as back.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("National");
        // Set here as well as in the field initializer, so each new instance, including one made
        // by the refresh button's recreate, loads the nationwide list rather than a previous
        // search.
        url = "http://deals-api.example/api/get_deal.php?city=nationwide";

        sortBtn = (ImageButton) findViewById(R.id.sortBtn);

        sortBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Keys come from countMap with Show all prepended. The choice listener rebuilds
                // this list the same way, so the chosen index maps back to the same key as long as
                // countMap is unchanged between the two calls.
                List<String> ks = new ArrayList<String>(NationalDeals.this.countMap.keySet());
                ks.add(0, "Show all");
                String[] categoryItems = new String[ks.size()];
                int total = 0;
                for (int i = 0; i < ks.size(); i++) {
                    if (i != 0) {
                        // The label strips square brackets and double quotes from the category
                        // string and adds a space after each comma, then shows the true count; a
                        // category seen three times is stored as 2 and shown with (3).
                        categoryItems[i] = NationalDeals.this.categoryMap.get(ks.get(i)).replace("[", "").replace("]", "").replaceAll("\"", "").replaceAll(",", ", ") + " (" + (NationalDeals.this.countMap.get(ks.get(i)) + 1) + ")";
                        total += (NationalDeals.this.countMap.get(ks.get(i)) + 1);
                    }
                }
                // Show all carries the sum of the per-category counts: with categories seen 3 and
                // 1 times it reads Show all (4). Deals whose JSON had no category key are not
                // counted here.
                categoryItems[0] = ks.get(0) + " (" + total + ")";


                final AlertDialog.Builder builder = new AlertDialog.Builder(NationalDeals.this.myApp);
                builder.setTitle("Pick a category");
                builder.setSingleChoiceItems(categoryItems, NationalDeals.this.selectedCat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        List<String> ks = new ArrayList<String>(countMap.keySet());
                        ks.add(0, "Show all");
                        // Show all at index 0 is looked up like a category; when categoryData has
                        // no list for the chosen key, the full list is shown.
                        String category = ks.get(item);
                        myDisplayData = categoryData.get(category);
                        if (myDisplayData == null) {
                            myDisplayData = myData;
                        }

                        // A new adapter replaces the old one; the item click listener from
                        // mUpdateResults reads myDisplayData, so it follows the new selection.
                        LocalDealsAdapter localDealsAdapter = new LocalDealsAdapter(NationalDeals.this.myApp, R.layout.local_deals_row, myDisplayData);
                        listView.setAdapter(localDealsAdapter);
                        NationalDeals.this.selectedCat = item;
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        ImageButton refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);

        refreshBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Rebuilds the activity, which runs onCreate again and reloads from the nationwide
                // endpoint.
                NationalDeals.this.recreate();
            }
        });
        ImageButton searchBtn = (ImageButton) findViewById(R.id.searchBtn);

        searchBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                searchDialog();
            }
        });

        getDataProgressDialog();
    }

    /**
     * Shows a cancelable spinner, then loads on a new thread. All four data fields are replaced
     * before the fetch, so a reload starts from empty collections instead of adding to the
     * previous results.
     */
    public void getDataProgressDialog() {
        pd = ProgressDialog.show(this, null, "Loading...", true, true);
        new Thread() {
          public void run() {
            countMap = new HashMap<String, Integer>();
            categoryData = new HashMap<String, List<HashMap<String, String>>>();
            categoryMap = new HashMap<String, String>();
            myData = new ArrayList<HashMap<String, String>>();
            // getSearchResult adds into the myData field and returns that same list, so this
            // assignment keeps the list created just above.
            myData = getSearchResult(city);
            myDisplayData = myData;
            // Views may only be touched on the main thread, so binding is handed to mUpdateResults
            // through mainHandler.
            mainHandler.post(mUpdateResults);
          }
        }.start();
    }

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            listView = (ListView) findViewById(R.id.searchResultList);
            LocalDealsAdapter localDealsAdapter = new LocalDealsAdapter(myApp, R.layout.local_deals_row, myDisplayData);
            listView.setAdapter(localDealsAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> adv, View view, int position, long id) {
                    // Opens the deal's url, with surrounding whitespace trimmed, in whatever app
                    // handles ACTION_VIEW for it.
                    String dealUrl = 	myDisplayData.get(position).get("url").trim();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealUrl));
                    startActivity(intent);
                }
            });
            // Enables the long-press menu built by onCreateContextMenu.
            NationalDeals.this.registerForContextMenu(NationalDeals.this.listView);
            // Dismisses the spinner once the list is bound, including when the fetch produced no
            // rows.
            NationalDeals.this.pd.dismiss();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows with a negative adapter id get no menu.
        if (info.id < 0) {
            return;
        } 
        String dealTitle = NationalDeals.this.myDisplayData.get(info.position).get("title");
        menu.setHeaderTitle(dealTitle);

        // Id 11 is the value onContextItemSelected checks before building the share email.
        menu.add(Menu.NONE, 11, 0, "Share item with...");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        HashMap<String, String> deal = myDisplayData.get(info.position);
        String title = deal.get("title");
        String link = deal.get("url");

        String body;
        if (item.getItemId() == 11) {
            // Builds an HTML summary. %% yields a literal percent sign, and the expiry goes
            // through Util.formatTime with the same pattern and UTC zone used when filtering
            // expired deals.
            body = String.format("<b>%s</b><br>%s already sold by %s<br><font color=red><b>$%s %s%% Off</b></font><br>Expires in: %s<br><br><a href=\"%s\"><b>Click here to buy</b></a>",
                                 deal.get("title"), deal.get("total_sold"), deal.get("site").toUpperCase(), deal.get("price"), deal.get("discountPercent"), Util.formatTime(deal.get("expiry"), "yyyy-MM-dd HH:mm:ss", "UTC"), link);
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email;
            // Html.fromHtml turns the markup into styled body text.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            startActivity(Intent.createChooser(emailIntent, "Share with"));
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Reads the whole response, joining lines with no separator, and expects a JSON object whose
     * result array holds one object per deal. Any exception is printed and the list built so far
     * is returned, so a failure part-way keeps the earlier deals and an unreachable endpoint
     * yields an empty list.
     */
    public List<HashMap<String, String>> getSearchResult(String city) {
    	try {
        	URL url = new URL(this.url);
        	URLConnection conn = url.openConnection();
 			// Get the response
        	BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        	String line;
        	StringBuilder sb = new StringBuilder();
        	while ((line = rd.readLine()) != null) {
        		sb.append(line);
        	}
        	rd.close();

        	JSONArray JSON = new JSONObject(sb.toString()).getJSONArray("result");
        	for(int i =0; i<JSON.length();i++){
                HashMap<String, String> hashData = new HashMap<String, String>();
                JSONObject jo = (JSONObject) JSON.get(i);
				// Entries for which Util.formatTime returns Expired, in any letter case, are
				// dropped. A missing expiry key throws JSONException and ends the whole loop.
				String expiry = Util.formatTime(jo.getString("expiry"), "yyyy-MM-dd HH:mm:ss", "UTC");
				if (!"Expired".equalsIgnoreCase(expiry)) {
                    // Each field is copied only when the JSON object has it; the category call
                    // also updates countMap.
                    setData(hashData, "city", jo);
                    setData(hashData, "saving", jo);
                    setData(hashData, "deal_id", jo);
                    setData(hashData, "original_price", jo);
                    setData(hashData, "url", jo);
                    setData(hashData, "price", jo);
                    setData(hashData, "title", jo);
                    setData(hashData, "site", jo);
                    setData(hashData, "expiry", jo);
                    setData(hashData, "discount", jo);
                    setData(hashData, "total_sold", jo);
                    setData(hashData, "img_url", jo);
                    setData(hashData, "merchant", jo);
                    setData(hashData, "category", jo);
                    setData(hashData, "tags", jo);
                    // The rows are shown by LocalDealsAdapter, so each field also goes under the key it reads;
                    // its "discount" is a saved amount, so the percent moves to "discountPercent".
                    hashData.put("formattedAmount", "$" + hashData.get("price"));
                    hashData.put("discountPercent", hashData.remove("discount"));
                    hashData.put("soldQuantity", hashData.get("total_sold"));
                    hashData.put("name", hashData.get("site"));
                    hashData.put("endAt", hashData.get("expiry") + "Z");
                    hashData.put("mediumImageUrl", hashData.get("img_url"));
                    myData.add(hashData);
                    String category = hashData.get("category");
                    // Each deal is appended to its category's list, which is created on first use;
                    // a deal without a category is grouped under a null key.
                    List<HashMap<String, String>> myCategoryData = categoryData.get(category);
                    if (myCategoryData == null) {
                        myCategoryData = new ArrayList<HashMap<String, String>>();
                    }
                    myCategoryData.add(hashData);
                    categoryData.put(category, myCategoryData);
                    category = hashData.get("category");
                    categoryMap.put(category, category);
				}
            }
    	} catch (MalformedURLException e){
            e.printStackTrace();
    	} catch (JSONException je) {
            je.printStackTrace();
	 	} catch (Exception ex) {
	 		ex.printStackTrace();
	 	}
	 	return myData;
    }
    
    /**
     * Copies one field as a string when present; a failure on one key is printed and leaves the
     * other keys unaffected. For category, the first deal stores 0 and each later one increments,
     * so three deals in a category leave 2.
     */
    private void setData(HashMap<String, String> hashData, String key, JSONObject jo) {
        try {
            if (jo.has(key)) {
                String value = jo.getString(key);
                if (value != null) {
                    hashData.put(key, value);
                    
                    if (key.equalsIgnoreCase("category")) {
                        Integer count = countMap.get(value);
                        if (count == null) {
                            countMap.put(value, 0);
                        } else {
                            countMap.put(value, ++count);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void searchDialog() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trims the input and turns each run of spaces into a comma, so red  shoes becomes
                // red,shoes; Uri.encode then encodes that comma as %2C.
                String searchWord = mSearchWord.getText().toString().trim().replaceAll("( )+", ",");
                // Replacing url makes the next load, and therefore the sort categories, come from
                // the search results.
                NationalDeals.this.url = "http://deals-api.example/api/search_deal.php?city=nationwide&search=" + Uri.encode(searchWord) + "&";
                getDataProgressDialog();
            }
        };
        Util.createFileOpenDialog(this, getSearchInputView(), "National Deals Search", -1, null, this.getResources().getString(R.string.ok), okListener, this.getResources().getString(R.string.cancel), null).show();
    }

    private LinearLayout getSearchInputView() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(5, 5, 5, 5);

        TextView textView = new TextView(this);
        textView.setText("Enter one or two search words");
        textView.setTextSize(16);

        // Assigned each time the dialog is built, so the OK listener reads the field shown in the
        // newest dialog.
        mSearchWord = new EditText(this);
        linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.addView(mSearchWord, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return linearLayout;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.national_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation acts as back, and the menu's sort entry reuses the sort button's listener
        // so both paths share one dialog.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.search:
                searchDialog();
                return true;
            case R.id.sort:
                sortBtn.performClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

}

/*
 * Shows deals for a chosen city in a tabbed pager, with one page per category of the current
 * channel (local, goods or getaways). The static city, tab and categories are shared by the
 * activity, the pager adapter and the page fragments, and the bottom navigation swaps tab and
 * categories and then rebuilds the pager. Each page fetches its category on a background thread
 * through getSearchResult, which builds a query URL, reads the JSON reply and flattens each deal
 * into a string map. It then posts back to the main thread to fill its ListView. A long press
 * hands that page's list to the activity, whose context menu offers email sharing and, when the
 * deal has an address, geocoding it and opening a map.
 */
package com.zalnotec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDeals extends AppCompatActivity {
    private Context myApp = this;
    /**
     * Deals of the page whose row was long-pressed; ArrayListFragment.onCreateContextMenu sets it
     * just before the menu is built, and both context-menu methods index it by the row position.
     */
    private List<HashMap<String, String>> myDisplayData;
    /**
     * Request code for CityList; onActivityResult rebuilds the page for this code and restarts the
     * activity for any other code that returns RESULT_OK.
     */
    private static final int EDIT_ID = 1;
    MyAdapter mAdapter;
    ViewPager mPager;
    /**
     * Division id put into every query; static so the static fragment class can read it. Null or
     * empty means pages skip the fetch.
     */
    static String city = "";
    private EditText mSearchWord;
    /**
     * Channel id appended to every query; "getaways" also drops the division from the URL. Static
     * so the static getSearchResult can read it.
     */
    public static String tab = "local";
    // Create a handler to post messages to the main thread
    final Handler mainHandler = new Handler();

    /**
     * Category slugs; each one becomes a page title and, at the same index, that page's
     * filters=category value.
     */
    public static String[] localCategories = {
            "automotive",
            "beauty-and-spas",
            "food-and-drink",
            "health-and-fitness",
            "home-improvement",
            "personal-services",
            "retail",
            "things-to-do"
    };

    public static String[] goodsCategories = {
            "auto-and-home-improvement",
            "baby-kids-and-toys",
            "collectibles",
            "electronics",
            "entertainment-and-media",
            "for-the-home",
            "groceries-household-and-pets",
            "health-and-beauty",
            "jewelry-and-watches",
            "mens-clothing-shoes-and-accessories",
            "sports-and-outdoors",
            "womens-clothing-shoes-and-accessories"
    };

    public static String[] getawaysCategories = {
            "hotels-and-accommodations",
            "tour-travel",
            "cruise-travel"
    };

    /**
     * Array of the current channel. MyAdapter takes its page count and titles from it, and each
     * fragment reads categories[mNum], so it must be set before setupPage runs.
     */
    public static String[] categories;

    private HashMap<String, List<HashMap<String, String>>> categoryData = new HashMap<>();

    /**
     * Each branch sets tab and categories together and then rebuilds the pager with a new adapter,
     * so every page fetches again for the new channel; true marks the item as selected, and an
     * unknown id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {

                case R.id.navigation_local:
                    tab = "local";
                    categories = localCategories;
                    setupPage();
                    return true;

                case R.id.navigation_goods:
                    tab = "goods";
                    categories = goodsCategories;
                    setupPage();
                    return true;

                case R.id.navigation_travel:
                    categories = getawaysCategories;
                    tab = "getaways";
                    setupPage();
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setThemeActionBar(this, false);
        setContentView(R.layout.fragment_tabs_groupon);

        // Use the SharedPreferences object
        SharedPreferences appHistoryPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
        // A null or whitespace-only city counts as unset. In that case the city picker opens, and
        // the pager is built once it returns a city (onActivityResult).
        city = appHistoryPrefs.getString("LOCAL_CITY", null);
        // Display name for the title bar; the stored city value is only the id used in queries.
        String sname = appHistoryPrefs.getString("CITY_NAME", null);
        tab = "local";
        // Reset on every create because the statics outlive earlier instances of this activity.
        categories = localCategories;

        if (city == null || "".equals(city.trim())) {
            Intent intent = new Intent(this, CityList.class);
            startActivityForResult(intent, EDIT_ID);
        } else {
            setTitle(sname);
            setupPage();
        }
    }

    /**
     * Installs the toolbar, a fresh adapter, the tabs and the bottom navigation; called from
     * onCreate, onActivityResult and the navigation listener, always after setContentView so the
     * views exist.
     */
    private void setupPage() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs take their labels from the adapter's getPageTitle, i.e. from the current
        // categories.
        tabLayout.setupWithViewPager(mPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mPager.setAdapter(mAdapter);
        // Makes the tabs re-read the count and titles for the array just selected.
        mAdapter.notifyDataSetChanged();
        // Relies on setSupportActionBar above having made the toolbar the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A negative position adds no items, so the menu stays empty.
        if (info.position < 0) {
            return;
        }

        HashMap<String, String> data = this.myDisplayData.get(info.position);
        String name = data.get("title");

        menu.setHeaderTitle(name);
        // Item id 11 is matched in onContextItemSelected to send the share email.
        menu.add(0, 11, 0, "Share item with...");

        String address = Util.strUtil(data.get("address"));

        // The address is treated as JSON array text: quotes and brackets are stripped, so "[]" or
        // a missing value leaves an empty string and no map item is offered.
        address = address.replaceAll("\"", "").replace("[", "").replace("]", "");
        if (!"".equals(address)) {
            menu.add(0, 12, 1, "Show on map");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.position < 0) {
            return false;
        }

        HashMap<String, String> data = myDisplayData.get(info.position);
        String title = data.get("title");
        String dealurl = data.get("dealUrl");
        String preamount = "";
        String saveamount = "";
        String saveper = "";

        if (data.get("price") != null && !"".equals(data.get("price"))) {
            preamount = "$" + data.get("price");
            if (data.get("saving") != null && !"".equals(data.get("saving"))) {
                saveamount = data.get("saving");
            }
            if (data.get("discount") != null && !"".equals(data.get("discount"))) {
                saveper = data.get("discount");
            }
        }

        if (item.getItemId() == 11) {
            // %% yields a literal percent sign. The arguments fill, in order: title, sold count,
            // upper-cased merchant, amount (formatted with its currency sign), percent, expiry and link.
            String emailBody = "<b>%s</b><br>%s already sold by %s<br><font color=red><b>%s %s%% Off</b></font><br>Expires in: %s<br><br><a href=\"%s\"><b>Click here to buy</b></a>";
            // The expiry is passed raw, so its pattern expects ISO text with a literal T and Z;
            // the merchant name is upper-cased for the "sold by" line.
            emailBody = String.format(emailBody, data.get("title"), data.get("soldQuantity"),
                    (data.get("name")).toUpperCase(),
                    data.get("formattedAmount"), data.get("discountPercent"),
                    Util.formatTime(data.get("endAt"), "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"),
                    dealurl);

            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps;
            // Html.fromHtml turns the markup into styled text for the body.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
            startActivity(Intent.createChooser(emailIntent, "Share with"));
        }

        if (item.getItemId() == 12) {
            String address = data.get("address");
            address = address.replace("[", "").replace("]", "");
            // Splitting on a quote followed by a comma keeps commas inside one address. For
            // example "1 Main St, Town","2 Oak Ave" gives two entries, "1 Main St, Town and "2 Oak
            // Ave", and the quotes are removed later.
            final String addrs[] = address.split("\",");

            // A picker is shown only when there is more than one address; the address shown on the
            // map has its quotes removed.
            if (addrs.length > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.myApp);
                builder.setTitle("Pick an address");
                // The tapped index matches the addrs index, since the dialog lists that same
                // array.
                builder.setItems(addrs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String s = addrs[item].replaceAll("\"", "");
                        showMap(s);
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                showMap(addrs[0].replaceAll("\"", ""));
            }
        }
        // The superclass result is returned even after the item has been handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Stays empty when no extras come back, which makes the title empty.
        String sname = "";
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Extras are read before resultCode is checked, so any returned Intent with extras
                // replaces city, even one that is not RESULT_OK.
                city = extras.getString("uname");
                sname = extras.getString("name");
            }
        }

        if (RESULT_OK == resultCode) {
            if (requestCode == EDIT_ID) {
                setTitle(sname);
                setupPage();
            } else {
                Intent myIntent = new Intent(myApp, this.getClass());
                // CLEAR_TOP removes any activities above this one in the task before it is started
                // again.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.myApp.startActivity(myIntent);
            }
        }
    }

    /**
     * Blocking network call, so it is only run from the fragment's worker thread. On any failure
     * the exception is logged and the list holds the deals parsed before it, possibly none. For
     * example, div "abc", tab "local" and category "retail" give
     * …&division_id=abc&channel_id=local&filters=category:retail.
     */
    public static List<HashMap<String, String>> getSearchResult(String div, String category) {
        List<HashMap<String, String>> myDealData = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        String newSearchTerms = div.toLowerCase();
        String main = "https://partner-api.groupon.com/deals.json?tsToken=YOUR_TS_TOKEN&offset=0&limit=50&division_id="
                + newSearchTerms;
        // getaways deals are not tied to a division
        if ("getaways".equals(tab)) {
            main = "https://partner-api.groupon.com/deals.json?tsToken=YOUR_TS_TOKEN&offset=0&limit=50";
        }

        main += "&channel_id=" + tab;

        // A null or empty category adds no filter, so the query covers the whole channel.
        if (category != null && !"".equals(category)) {
            main += "&filters=category:" + category;
        }

        try {
            URL u = new URL(main);
            URLConnection yc = u.openConnection();
            // The lines are joined without newlines, which JSON parsing does not need.
            BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            String nextVal;
            while ((nextVal = in.readLine()) != null) {
                sb.append(nextVal);
            }
            in.close();

            JSONObject top = new JSONObject(sb.toString());
            JSONArray dealItems = top.getJSONArray("deals");

            for (int i = 0; i < dealItems.length(); i++) {
                HashMap<String, String> temp = new HashMap<>();
                // Each deal is flattened into one map, and fields absent from the JSON are left
                // out of it.
                JSONObject items = (JSONObject) dealItems.get(i);
                setData(temp, "dealUrl", items);
                setData(temp, "title", items);
                setData(temp, "mediumImageUrl", items);
                setData(temp, "soldQuantity", items);
                setData(temp, "startAt", items);
                setData(temp, "endAt", items);
                setData(temp, "status", items);
                setData(temp, "address", items);

                setData(temp, "soldQuantity", items);
                // getJSONObject throws when merchant is missing, which ends the loop; the outer
                // catch then returns the deals gathered so far.
                JSONObject merchant = items.getJSONObject("merchant");
                setData(temp, "name", merchant);

                JSONArray options = items.getJSONArray("options");
                // Only the first purchase option feeds the amounts and percent.
                JSONObject mobj = (JSONObject) options.get(0);

                setData(temp, "formattedAmount", mobj.getJSONObject("discount"));
                temp.put("discount", temp.get("formattedAmount"));

                setData(temp, "discountPercent", mobj);

                mobj = mobj.getJSONObject("price");
                setData(temp, "formattedAmount", mobj);

                myDealData.add(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myDealData;
    }

    /**
     * Copies one field as text only when the key exists. The org.json getString coerces numbers
     * and arrays to strings, so a count of 120 becomes "120". Errors are logged and the key is
     * left unset.
     */
    public static void setData(HashMap<String, String> temp, String skey, JSONObject items) {
        try {
            if (items.has(skey)) {
                String s = items.getString(skey);
                if (s != null) {
                    temp.put(skey, s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // local_menu supplies R.id.local, which reopens the city picker.
        inflater.inflate(R.menu.local_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The Up arrow acts like Back.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.local:
                Intent intent = new Intent(myApp, CityList.class);
                startActivityForResult(intent, EDIT_ID);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK to the caller and closes; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens a geo: URI centred on the geocoded point with the original text as the query, e.g.
     * geo:41.88,-87.63?q=1 Main St. Nothing opens when geocoding yields no match.
     */
    private void showMap(String location) {
        Address address = findAddress(location);
        if (address != null) {
            String latitude = "" + address.getLatitude();
            String longitude = "" + address.getLongitude();

            String uriString = "geo:" + latitude + "," + longitude + "?q=" + location;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            startActivity(intent);
        }
    }

    /**
     * Asks for one match. An empty result makes get(0) throw, and that exception, like a geocoder
     * error, is caught and returns null.
     */
    private Address findAddress(String addressValue) {
        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> addresses = geocoder.getFromLocationName(addressValue, 1);
            return addresses.get(0); // take the first result
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a vertical layout with a label and a text field, keeping the field in mSearchWord so
     * its text can be read later; the padding is in pixels.
     */
    private LinearLayout getSearchInputView() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(5, 5, 5, 5);

        TextView tv1 = new TextView(this);
        tv1.setText("Enter one or two search words");
        tv1.setTextSize(16.0f);

        mSearchWord = new EditText(this);
        ll.addView(tv1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(mSearchWord, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return ll;
    }

    /**
     * Static, so it reads the static categories; page count and titles follow whatever array is
     * current when the pager asks.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categories.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The page gets only its index and looks up its category when it fetches.
            return ArrayListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories[position];
        }
    }

    public static class ArrayListFragment extends Fragment {
        int mNum;

        static ArrayListFragment newInstance(int num) {
            ArrayListFragment f = new ArrayListFragment();

            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to index 1 when there are no arguments.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;

        }

        List<HashMap<String, String>> myData;
        private ListView listView;
        private TextView loading;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here because the pager adds the page view itself.
            View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
            this.listView = (ListView) v.findViewById(android.R.id.list);
            listView.setNestedScrollingEnabled(true);
            // The empty view serves as the loading text and is hidden once results are posted.
            loading = (TextView) v.findViewById(android.R.id.empty);
            return v;
        }

        // Create a handler to post messages to the main thread
        final Handler mainHandler = new Handler();
        String rssUrl = "http://rss.dealcatcher.com/rss.xml";

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            try {
                getDataProgressDialog();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getDataProgressDialog() {
            Thread thread = new Thread(null, new Runnable() {
                public void run() {
                    // With no city, myData stays null and the update is still posted.
                    if (city != null && !"".equals(city)) {
                        myData = getSearchResult(city, categories[mNum]);
                    }

                    // The post() method then tells your system to pass the Runnable to the main thread's message queue.
                    mainHandler.post(mUpdateResults);
                }
            });
            thread.start();
        }

        // Create runnable for posting
        final Runnable mUpdateResults = new Runnable() {
            public void run() {
                try {
                    // Any exception here, for example when the fragment is no longer attached, is
                    // logged and the list is left without an adapter.
                    LocalDealsAdapter adapter = new LocalDealsAdapter(ArrayListFragment.this.getActivity(), R.layout.local_deals_row, myData);
                    loading.setVisibility(View.GONE);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            // A tap opens the deal link in whatever app handles ACTION_VIEW for
                            // that URL.
                            String url = myData.get(position).get("dealUrl").trim();
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(myIntent);
                        }
                    });

                    // Setup the ContextMenu
                    registerForContextMenu(listView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // super hands the menu to the activity, which builds and handles it from this page's deals.
            ((LocalDeals) getActivity()).myDisplayData = myData;
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

}

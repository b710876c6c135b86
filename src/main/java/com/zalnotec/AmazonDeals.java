/*
 * Shows tabbed pages of store RSS feed items, with one page per department title taken from
 * Constants.amazonUrls split on ";". onCreate stores those titles in the static mSources and
 * NUM_ITEMS, which both the pager adapter and every page fragment read. Each page fragment looks
 * up its department's value in the title map and builds a feed address whose path is chosen by the
 * activity title from the intent. It parses the feed on a background thread and posts the rows
 * back through a Handler to fill its list. Tapping a row opens its link with a tag appended, and
 * long-pressing offers to share the row's title, link and description.
 */
package com.zalnotec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AmazonDeals extends AppCompatActivity {
    /**
     * Menu item id for the department picker; it is added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int EDIT_ID = 0;
    /**
     * Page count returned by MyAdapter.getCount; onCreate resets it to the number of department
     * titles before the adapter is attached.
     */
    static int NUM_ITEMS = 4;
    /**
     * Department titles shared by the adapter, which uses them as tab titles, and by the
     * fragments, which use them to pick the department to load; both nested classes are static, so
     * this field is static too.
     */
    private static String[] mSources = null;
    /**
     * Department title of the page whose view was created most recently; getDataProgressDialog
     * uses it as the key into the title map.
     */
    private static String mDealsItem = "Bestsellers";
    /**
     * Holds the "title" intent extra; getDataProgressDialog compares it case-insensitively to
     * choose which feed path replaces "bestsellers".
     */
    static String title = "Amazon";
    Context myApp = this;
    ViewPager mPager;
    MyAdapter mAdapter;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setThemeActionBar(this, false);
        setContentView(R.layout.fragment_tabs_new);

        final Intent intent = getIntent();
        title = intent.getStringExtra("title");
        setTitle(title);

        // The titles must be in place before the adapter is attached, because getCount and
        // getPageTitle read them.
        mSources = Util.getTitles(Constants.amazonUrls, ";");
        NUM_ITEMS = mSources.length;

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(mAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager takes the tab titles from the pager's adapter, so the adapter has to
        // be set first.
        tabLayout.setupWithViewPager(mPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // After setting the support action bar we can use
        // this as a normal action bar.
        setSupportActionBar(toolbar);

        // Force the back button to be displayed if this
        // is a toolbar in a child activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.add(1, EDIT_ID, 0, "Department");
        item.setIcon(R.drawable.ic_action_view_as_list);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Called when an item from the menu is selected.
     *
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's up arrow behaves exactly like the back button.
        if (itemId == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (itemId == EDIT_ID) {
            selectTab();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void selectTab() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
        builder.setTitle("Pick a Department")
                .setItems(Util.getTitles(Constants.amazonUrls, ";"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mPager.setCurrentItem(which);
                    }
                });
        builder.create();
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager creates page fragments on demand, and the position becomes the fragment's
            // "num" argument.
            return ArrayListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return mSources[position % mSources.length];
        }
    }

    public static class ArrayListFragment extends ListFragment {

        private ListView mListView;
        /**
         * Page index, which is also the index into mSources.
         */
        int mNum;
        /**
         * The Handler is created while the fragment is constructed, and posted runnables run on
         * that thread's looper, which is where the list is updated.
         */
        final Handler mainHandler = new Handler();
        /**
         * This default is replaced when getDataProgressDialog builds the department's feed
         * address.
         */
        String rssUrl = "http://rssfeeds.s3.amazonaws.com/goldbox";

        /**
         * Create a new instance of ArrayListFragment, providing "num"
         * as an argument.
         */
        static ArrayListFragment newInstance(int num) {
            ArrayListFragment f = new ArrayListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * @see android.app.Fragment#onCreate(Bundle)
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When no arguments are present, the page falls back to index 1.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * Inflates the list layout and selects the department shown by this page.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
            // mNum picks the department for this page, and it has to be below mSources.length.
            mDealsItem = mSources[mNum];
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The list view exists only after onCreateView, and it is kept for mUpdateResults to
            // fill later.
            mListView = getListView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mListView.setNestedScrollingEnabled(true);
            }
            // Any failure while starting the load is only logged, and the page stays empty.
            try {
                getDataProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getDataProgressDialog() {
            // The department's value is its node id; the feed address is built from it.
            rssUrl = "http://www.amazon.com/rss/bestsellers/" + Util.getTitleMap(Constants.amazonUrls, ";").get(mDealsItem);
            // For example, the title "Amazon New Releases" turns the path segment
            // "bestsellers/<value>" into "new-releases/<value>"; a title that matches none of the
            // three keeps the bestsellers path.
            if ("Amazon New Releases".equalsIgnoreCase(title))
                rssUrl = rssUrl.replace("bestsellers", "new-releases");
            if ("Amazon Movers and Shakers".equalsIgnoreCase(title))
                rssUrl = rssUrl.replace("bestsellers", "movers-and-shakers");
            if ("Amazon Most Wished For".equalsIgnoreCase(title))
                rssUrl = rssUrl.replace("bestsellers", "most-wished-for");

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Fetching and parsing run off the main thread; the result is stored in
                    // myData, and the list is filled only after the post hands control back to the
                    // Handler's thread.
                    myData = Util.parse(rssUrl, 50, 300, true);
                    mainHandler.post(mUpdateResults);
                }
            };
            thread.start();
        }

        final Runnable mUpdateResults = new Runnable() {
            @Override
            public void run() {
                try {
                    // If the fragment is no longer attached when the data arrives, the result is
                    // dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // A null or empty result is replaced by one placeholder row that has only a
                    // title, so the click handler and the share option both ignore it.
                    if (myData == null || myData.size() == 0) {
                        if (myData == null) {
                            myData = new ArrayList<HashMap<String, String>>();
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("title", "No item found.");
                        myData.add(map);
                    }
                    FeedAdapter myAdapter = new FeedAdapter(getActivity(), R.layout.rss_feed_row_image,
                            myData);
                    mListView.setAdapter(myAdapter);

                    // The click listener reads myData when a row is clicked, so it sees the list
                    // that was set here.
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Rows without a link, such as the placeholder, do nothing when
                            // clicked.
                            if (myData.get(position).get("link") == null) return;
                            String link = myData.get(position).get("link").trim();
                            // The tag is joined with '&', so it is added as a further query
                            // parameter after whatever the link already carries.
                            link = link + "&tag=YOUR_ASSOCIATE_TAG";
                            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(i);
                        }
                    });
                    // Registering the list enables the long-press menu built in
                    // onCreateContextMenu.
                    registerForContextMenu(mListView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {


        }

        /**
         * Feed rows, each a map with keys such as "title", "link" and "description"; the
         * background thread writes this field and the main thread reads it.
         */
        List<HashMap<String, String>> myData;

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, view, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row title becomes both the menu header and the condensed title, so
            // onContextItemSelected can check that a selection with id 11 belongs to this
            // fragment's row.
            String title = myData.get(info.position).get("title");
            menu.setHeaderTitle(title);
            MenuItem item = menu.add(0, 11, 0, "Email item to...");
            item.setTitleCondensed(title);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (myData == null) {
                return super.onContextItemSelected(item);
            }
            // Positions past the end of the data fall through to the default handling.
            if (myData.size() <= info.position) {
                return super.onContextItemSelected(item);
            }

            HashMap<String, String> map = myData.get(info.position);
            if (map == null) {
                return super.onContextItemSelected(item);
            }
            final String title = map.get("title");
            final String link = map.get("link");
            final String description = map.get("description");
            // Sharing needs a non-empty title and link; a missing description is passed along as
            // it is.
            if (title == null || link == null || "".equals(link) || "".equals(title)) {
                return super.onContextItemSelected(item);
            }

            // The condensed-title check skips selections that were made on another page's list,
            // since every page uses the same item id.
            if (item.getItemId() == 11 && item.getTitleCondensed().equals(title)) {
                String shareBody = link + "\n" + description;
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(emailIntent, "Share with"));
            }
            // The result of the default handling is returned whether or not the share chooser was
            // started.
            return super.onContextItemSelected(item);
        }


    }
}

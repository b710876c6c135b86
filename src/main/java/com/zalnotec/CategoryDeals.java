/*
 * Shows the deals of one subcategory, read from a category RSS feed. onCreate turns the intent's
 * subcategory extra into a lowercase slug and puts it into the feed address. getDataProgressDialog
 * then parses that feed on a worker thread and posts mUpdateResults to the main thread, which
 * installs the adapter, the tap handler and the context menu. The worker fills myData, and the
 * click and menu code later index it by list position, so that code only works once the posted
 * runnable has run. A tap opens an item's link, and a long press offers to share it.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CategoryDeals extends Activity {
    List<HashMap<String,String>> myData;
  private ListView mListView;
  private static final int REFRESH_ID = 0;
  private ProgressDialog pd;
  private Context myApp = this;
  final Handler mainHandler = new Handler();
  private int numberOfItem=20, numberOfChar=300;
  private String mDealsItem = "DealCatcher";
  private String[] mSources = Constants.defaultDeals;
  List<String> mSourcesList = Arrays.asList(mSources);
  /**
   * Template address. onCreate swaps the text desktops for the slug, so 'Drives & Storage' loads
   * .../category-rss/drives-storage.xml. Without a subcategory extra, the template is used as is.
   */
  String rssUrl = "http://www.dealcatcher.com/category-rss/desktops.xml";


  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
      Util.setThemeActionBar(this, true);
    setContentView(R.layout.listview_google_adview);

    setTitle(mDealsItem);
    if (getIntent().getStringExtra("subcategory") != null) {
      mDealsItem = getIntent().getStringExtra("subcategory");
        setTitle(mDealsItem);
      if ("Desktops & Servers".equals(mDealsItem))
        mDealsItem = "desktops";
      // ' & ' must be replaced before single spaces. In the other order, 'Drives & Storage' would
      // become 'Drives-&-Storage'.
      mDealsItem = mDealsItem.replace(" & ", "-");
      mDealsItem = mDealsItem.replace(" ", "-");
      mDealsItem = mDealsItem.toLowerCase();
      rssUrl = rssUrl.replace("desktops", mDealsItem);
    }
      mListView = (ListView) findViewById(R.id.listview);

    getDataProgressDialog();

  }


    public void getDataProgressDialog() {
        // The dialog is indeterminate and cancelable. Back closes it, but the worker still
        // finishes and posts its results.
        pd = ProgressDialog.show(this, null, "Loading...", true, true);
        new Thread() {
            public void run() {

                    myData = Util.parse(rssUrl, numberOfItem, numberOfChar, true);

                // Views may only be touched on the main thread. The Handler was created there
                // along with the activity, so the runnable runs there.
                mainHandler.post(mUpdateResults);

            }
        }.start();
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    return true;
  }

  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {


      case android.R.id.home:
        onBackPressed();
        break;
      default:
        return super.onMenuItemSelected(featureId, item);
    }

    return true;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Reruns the whole setup and reload. By then rssUrl already holds the slug, so the replace no
    // longer changes it and the same address is loaded again.
    onCreate(null);
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    // Rows with a negative id get no menu. For other rows, the position indexes myData directly.
    if (info.id < 0) {
      return;
    }
    HashMap<String, String> o = myData.get(info.position);

    menu.setHeaderTitle(o.get(Constants.TITLE));

    menu.add(0, 11, 0, "Share item with...");

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    HashMap<String, String> o = myData.get(info.position);
    String title = o.get(Constants.TITLE);
    String LINK = o.get(Constants.LINK);
    String description = o.get(Constants.DESCRIPTION);
    if (item.getItemId() == 11) {
      String shareBody = LINK+"\n"+description;
      Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
      sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
      startActivity(Intent.createChooser(sharingIntent, "Share with"));
    }

    // super still runs after a share is started, and its result is returned.
    return super.onContextItemSelected(item);
  }

@Override
public void onConfigurationChanged(Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);
}

    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            FeedAdapter adapter = new FeedAdapter(myApp, R.layout.rss_feed_row_image, myData);

            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    HashMap<String, String> o = myData.get(position);
                    String url=  o.get(Constants.LINK);

                    Intent in = new   Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(in);

                }
            });
            registerForContextMenu(mListView);
            if(pd!=null)pd.dismiss();
        }};


}

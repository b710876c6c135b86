/*
 * Loads discount deals from a published web document, shows them in a list, and lets the user
 * narrow them by discount band, by category menu item or by keyword search. SyncTask reads the
 * document off the main thread through getAmazonPromo, which fills allData with every kept deal
 * and returns the rows that seed myData. myData is the same list object the adapter draws from, so
 * each filter clears and refills it and then calls notifyDataSetChanged. Product pages are fetched
 * per row by RowSyncTask or SearchSyncTask and cached by link in htmlMap, which row views, keyword
 * search and the share dialog all read. Category menu items are added by whichever of
 * SyncTask.onPostExecute and onCreateOptionsMenu runs second.
 */
package com.zalnotec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AmazonPromo extends AppCompatActivity {

  /**
   * The activity itself, kept as a field so anonymous listeners and inner tasks can pass it where
   * a Context is needed.
   */
  Context myApp = this;
  /**
   * The visible, filtered rows; the adapter holds this same list object, so it must be cleared and
   * refilled in place, never replaced.
   */
  List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
  /**
   * Every deal kept from the document, never filtered; each filter rebuilds myData from it.
   */
  List<Map<String, String>> allData = new ArrayList<Map<String, String>>();
  ListAdapter mAdapter;
  Menu mMenu;
  /**
   * Distinct category names in sorted order; once loading ends "All" sits at index 0, and each
   * menu item id is its index plus one.
   */
  List<String> categories = new ArrayList<String>();
  ListView listView;
  /**
   * Links of deals already read, so a deal repeated in the document is added only the first time.
   */
  List<String> linkList = new ArrayList<String>();
  private SearchView searchView;
  /**
   * Cache of fetched product pages keyed by deal link; each value may hold "html", "text",
   * "imgUrl", "image" and "description" entries.
   */
  private Map<String, Map<String, Object>> htmlMap = new HashMap<String, Map<String, Object>>();

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Util.setThemeActionBar(this, true);

    setContentView(R.layout.amazon_promo_listview);

    this.setTitle("Amazon Promo Code");
    
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    TextView text10 = (TextView)findViewById(R.id.text10);
    TextView text20 = (TextView)findViewById(R.id.text20);
    TextView text30 = (TextView)findViewById(R.id.text30);
    TextView text40 = (TextView)findViewById(R.id.text40);
    TextView text50 = (TextView)findViewById(R.id.text50);
    TextView text60 = (TextView)findViewById(R.id.text60);
    TextView text70 = (TextView)findViewById(R.id.text70);
    TextView text80 = (TextView)findViewById(R.id.text80);
    
    // Shows the deals whose discount lies in [clicked value, clicked value + 10)
    View.OnClickListener textClickListener= new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view instanceof TextView) {
          // For example "30%" gives "30", so clicking it keeps deals from 30 up to but not
          // including 40 percent.
          String cheapStr= ((TextView)view).getText().toString().replace("%", "");
          double cheapVal= Util.convertStrToFloat(cheapStr);
          myData.clear();
          for (int i= 0; i < allData.size(); i++) {
            Map<String, String> row= allData.get(i);
            String title= row.get("title");
            // Titles are read as starting with the discount: "Save 25% on ..." yields "Save 25",
            // then "25", which falls in the 20 band. Rows whose title has no percent sign never
            // match any band.
            int pos= title.indexOf('%');
            if (pos != -1) {
              String numStr= title.substring(0, pos);
              numStr= numStr.replace("Save", "").trim();

              double val= Util.convertStrToFloat(numStr);
              if (val >= cheapVal && val < (cheapVal + 10)) {
                myData.add(row);
              }
            }
          }

          mAdapter.notifyDataSetChanged();
        }
      }
    };
    
    text10.setOnClickListener(textClickListener);
    text20.setOnClickListener(textClickListener);
    text30.setOnClickListener(textClickListener);
    text40.setOnClickListener(textClickListener);
    text50.setOnClickListener(textClickListener);
    text60.setOnClickListener(textClickListener);
    text70.setOnClickListener(textClickListener);
    text80.setOnClickListener(textClickListener);

    // execute runs onPreExecute at once but delivers onPostExecute later on the main thread, after
    // onCreate has returned, so mAdapter is already set when the loaded rows are added.
    new SyncTask().execute(this.myApp);

    listView= (ListView)findViewById(R.id.listview);
    // Passing myData itself lets every filter refresh the list just by mutating the field.
    mAdapter= new ListAdapter(this, this.myData, R.layout.amazon_promo_row);
    listView.setAdapter(mAdapter);
  }

  /**
   * Runs on a background thread. The parameter shadows the field of the same name, so kept deals
   * go into the caller's list, while allData, categories and linkList are the activity's fields.
   */
  public void getAmazonPromo(List<Map<String, String>> myData) {
    try {
        String url= "https://docs.google.com/document/d/e/EXAMPLE_DOCUMENT_ID/pub";
        // Any exception here or later in the loop, such as a failed connection or a page without a
        // "contents" element, ends parsing; deals added so far stay.
        Document doc= Jsoup.connect(url).get();
        Element contents= doc.getElementById("contents");
        Elements paragraphList= contents.getElementsByTag("p");
        List<String> rowList= new ArrayList<String>(); 
        String link= "";
        String section= "";
        for (Element paragraph : paragraphList) {
          if (paragraph == null) {
            continue;
          }
          Elements spanList= paragraph.getElementsByTag("span");
          String text= "";
          // After this loop text holds the last span's trimmed text even when that span was
          // skipped, while link keeps the last anchor href seen and carries over into later
          // paragraphs until replaced.
          for (Element span : spanList) {
            text= span.text().trim();
            if (text.startsWith("##") || "".equals(text)) {
              continue;
            }
          
            Elements linkList= span.getElementsByTag("a");
            if (linkList != null) {
              for (Element linkElement : linkList) {
                link= linkElement.attr("href");
              }
            }
          }
        
          if ("".equals(text)) {
            continue;
          }

          // A "##" line holds comma-separated keywords; deals whose title contains one are skipped
          if (text.startsWith("##")) {
            section= text.replace("##", ""); 
            continue;
          }
        
          // Non-empty paragraphs collect until one reads "Get Link"; that group forms one deal,
          // with its first three lines taken as category, title and end-date line.
          rowList.add(text);
        
          if ("Get Link".equalsIgnoreCase(text)) {
            Map<String, String> data= new HashMap<String, String>();
            if (rowList.size() > 0) {
              data.put("category", rowList.get(0));
            }
            if (rowList.size() > 1) {
              data.put("title", rowList.get(1));
            }
            if (rowList.size() > 2) {
              text= rowList.get(2);
              // The text after "End Date:" is parsed with the pattern below in US locale; a deal
              // whose end time has passed is dropped and its collected lines discarded.
              int pos= rowList.get(2).indexOf("End Date:") + "End Date:".length();
              String dateStr= text.substring(pos).trim();
              Date endDt= Util.covertDateStrToDate(dateStr, "MMM dd, yyyy 'at' hh:mm a z", Locale.US);
              Date currDt= new Date();
              if (currDt.after(endDt)) {
                rowList.clear();
                continue;// Ignore expired. 
              }
              else {
                data.put("date", rowList.get(2));
              }
            }
            if (link != null && !"".equals(link)) {
              // The href is a redirect wrapper: stripping its prefix and cutting at the first "&"
              // turns "...q=X&rest" into X, and the associate tag is then appended with "&" or "?"
              // depending on whether X already has a query.
              String trimLink= link.replace("https://www.google.com/url?q=", "");
              int pos= trimLink.indexOf("&");
              String trimLinkTwo= pos == -1 ? trimLink : trimLink.substring(0, pos);
              if (trimLinkTwo.indexOf("?") != -1) {
                link= trimLinkTwo + "&tag=YOUR_ASSOCIATE_TAG";
              }
              else {
                link= trimLinkTwo + "?tag=YOUR_ASSOCIATE_TAG";
              }

              data.put("link", link);
            }

            // A category is recorded even when the deal is then dropped as a duplicate or by
            // keyword.
            if (categories.contains(data.get("category")) == false) {
              categories.add(data.get("category"));
            }
            
            // The link is recorded before the keyword check, so a keyword-excluded deal also
            // blocks any later deal with the same link. Deals with no link share the null entry,
            // so only the first of them is kept.
            if (linkList.contains(data.get("link")) == false) {
              linkList.add(data.get("link"));
              if (!"".equals(section)) {
                section= section.trim();
                // Each keyword is trimmed, lowercased and matched as a substring of the lowercased
                // title; one hit is enough to drop the deal.
                String[] arr= section.split(",");
                boolean found= false;
                for (int i= 0; i < arr.length; i++) {
                  String searchTxt= arr[i].trim().toLowerCase();
                  String title= data.get("title");
                  if (title != null) {
                    title= title.toLowerCase();
                    if (title.indexOf(searchTxt) > -1) {
                      found= true;
                    }
                  }
                }
                if (found) {
                  rowList.clear();
                  continue;
                }
              }
              
              myData.add(data);
              allData.add(data);
            }
            rowList.clear();
          }
        }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // Sorting sits after the try, so it runs even when parsing stopped early.
    Collections.sort(categories);
  }

  /**
   * Fetches one product page and returns a map with "html", "text" and "imgUrl"; on any failure,
   * such as a page without a "grid" element, it returns whatever was put before the exception,
   * possibly an empty map.
   */
  private Map<String, Object> getAmazonPromoContent(String _url) {
    Map<String, Object> myMap= new HashMap<String, Object>();
    try {
      Document doc = Jsoup.connect(_url).get();
      Element grid= doc.getElementById("grid");
      String html= grid.html();
      // Root-relative links in the grid markup are made absolute so they still resolve outside the
      // page.
      html= html.replace("href=\"/", "href=\"https://www.amazon.com/");
      myMap.put("html", html);
      myMap.put("text", grid.text());
      Elements imgList= grid.getElementsByTag("img");
      if (imgList == null) {
        return myMap;
      }

      // Only the first img with a non-empty src becomes the row's picture.
      for (Element img : imgList) {
        String imgUrl= img.attr("src");
        if (imgUrl != null && !"".equals(imgUrl)) {
          myMap.put("imgUrl", imgUrl);
          break;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return myMap;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.search_menu, menu);

    // Kept so SyncTask can add the category items if it finishes after the menu is built.
    mMenu= menu;
    // The document has been read: "All" is added only after its categories.
    if (categories.contains("All")) {
      addCategoryItems();
    }

    MenuItem searchItem = menu.findItem(R.id.search);
    searchView = (SearchView) searchItem.getActionView();
    if (searchView == null) {
      // Returning false here keeps the menu from being shown.
      return false;
    }
    
    searchView.setQueryHint("Enter key word");
    searchView.setIconified(false);
    
    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
    {
      @Override
      public boolean onSuggestionClick(int position) {
        return false;
      }
      
      @Override
      public boolean onSuggestionSelect(int position) {
        return false;
      }
    });
    
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // The query is split on single spaces into lowercase words; a row is shown when any word
        // occurs in its title or in its cached page markup.
        String queryTxt= searchView.getQuery().toString();
        if (queryTxt != null && !"".equals(queryTxt)) {
          String[] arr= queryTxt.trim().toLowerCase().split(" ");
          searchView.clearFocus();
          myData.clear();
          mAdapter.notifyDataSetChanged();

          for (int i= 0; i < allData.size(); i++) {
            final Map<String, String> row= allData.get(i);
            String link= row.get("link");

            String title= row.get("title").toLowerCase();

            Map<String, Object> myMap= htmlMap.get(link);
            if (myMap != null) {
              String html= (String)myMap.get("html");
              if (html != null) {
                html= html.toLowerCase();
              }
              
              for (int j= 0; j < arr.length; j++) {
                if (title.indexOf(arr[j]) > -1) {
                  // contains compares maps by content, so a row matching several words is added
                  // once.
                  if (!myData.contains(row)) {
                    myData.add(row);
                  }
                }

                if (html != null && html.indexOf(arr[j]) > -1) {
                  if (!myData.contains(row)) {
                    myData.add(row);
                  }
                }
              }
              mAdapter.notifyDataSetChanged();
            }
            else {
              // Page not loaded yet: fetch it and match once it arrives
              new SearchSyncTask(row).execute(myApp);
            }
          }
        }
        // Returning true marks the submit as handled, so the SearchView does not run its default
        // search action.
        return true;
      }
      
      @Override
      public boolean onQueryTextChange(String s) {
        // Typing alone never filters; only a submit does.
        return true;
      }
    });

    return true;
  }

  /**
   * Ids start at 1 so that id minus one indexes categories; ids from 1 to categories.size() are
   * what onOptionsItemSelected treats as category picks.
   */
  private void addCategoryItems() {
    for (int i= 0; i < categories.size(); i++) {
      mMenu.add(0, i + 1, 0, categories.get(i)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    else if (item.getItemId() > 0 && item.getItemId() <= categories.size()) {
      String category= categories.get(item.getItemId() - 1);
      myData.clear();
      for (int i= 0; i < allData.size(); i++) {
        Map<String, String> map= allData.get(i);
        
        // Picking "All" copies every deal back into myData; any other item keeps rows whose
        // category matches it ignoring case.
        if (category.equalsIgnoreCase(map.get("category")) || category.equalsIgnoreCase("All")) {
          myData.add(map);
        }
      }

      mAdapter.notifyDataSetChanged();
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Draws rows straight from the list passed in, so its count and contents follow every change
   * made to the activity's myData.
   */
  class ListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, String>> myData;
    private int resourceId;

    public ListAdapter(Context context, List<Map<String, String>> arr, int _resourceId) {
      super();
      mInflater= LayoutInflater.from(context);
      myData= arr;
      resourceId= _resourceId;
    }

    @Override
    public int getCount() {
      return myData.size();
    }

    @Override
    public Object getItem(int i) {
      // Returns the position, not the row map; code needing the row reads myData directly.
      return i;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView= mInflater.inflate(resourceId, null);
      }
      
      TextView text1= (TextView) convertView.findViewById(R.id.text1);
      TextView text2= (TextView) convertView.findViewById(R.id.text2);
      TextView text3= (TextView) convertView.findViewById(R.id.text3);
      final Map<String, String> row= myData.get(position);
      String title= row.get("title");
      
      text1.setText(title);
      // The first up to 10 title characters are the discount label.
      String save= title.substring(0, Math.min(10, title.length()));
      text2.setText(save);
      text3.setText(row.get("category"));
      // A recycled row shows nothing of its earlier deal until this deal's page fills it.
      ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(null);
      ((TextView) convertView.findViewById(R.id.description)).setText(null);
      ((TextView) convertView.findViewById(R.id.price)).setText(null);
      ((TextView) convertView.findViewById(R.id.salePrice)).setText(null);

      LinearLayout topLayout= (LinearLayout) convertView.findViewById(R.id.topLayout);
      topLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String link= row.get("link");
            // Opens the tagged deal link in whichever app handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
      });

      topLayout.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The share text starts from the title plus the cached description, which exists only
          // after this row's RowSyncTask has finished.
          String link= row.get("link");
          Map<String, Object> myMap= htmlMap.get(link);
          String descr= myMap != null ? (String)myMap.get("description") : null;
          final String imageUrl= myMap != null ? (String)myMap.get("imgUrl") : null;
          final String title= row.get("title");
          String str= "";
          if (title != null && !"".equals(title)) {
            str= title;
          }

          if (descr != null && !"".equals(descr)) {
            str += "\n\n" + descr;
          }

          final Map<String, String> bodyTextMap= new HashMap<String, String>();

          // A tagged link is shortened in the background and appended to bodyTextMap when that
          // returns; the dialog reads the map only when share is picked, so a pick made before
          // then sends the body without a link.
          if (link != null && link.indexOf("tag=YOUR_ASSOCIATE_TAG") != -1) {
            bodyTextMap.put("body", str);
            new GetUrlShortenerTask(link, bodyTextMap).execute(myApp);
          }
          else if (link != null && !"".equals(link)) {
            str += "\n\n" + link;
            bodyTextMap.put("body", str);
          }
          else {
            bodyTextMap.put("body", str);
          }
          
          final CharSequence[] operations= {"Share item with"};
          if (imageUrl != null && !"".equals(imageUrl)) {
            new GetImageForEmailTask(imageUrl).execute(myApp);
          }

          AlertDialog.Builder builder= new AlertDialog.Builder(myApp)
                                              .setTitle(title)
                                              .setItems(operations, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          Intent sendIntent= new Intent(Intent.ACTION_SEND);
                          sendIntent.setType("text/plain");
                          sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Deal item: " + title);
                          sendIntent.putExtra(Intent.EXTRA_TEXT, bodyTextMap.get("body"));

                          if (imageUrl != null && !"".equals(imageUrl)) {
                            String uri= "image.jpg";
                            File imageCaheDir= myApp.getExternalCacheDir();
                            File file= new File(imageCaheDir, uri);
                            // The attachment points at "image.jpg" in the external cache dir,
                            // which GetImageForEmailTask is started to fill before the user picks
                            // share.
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            sendIntent.setType("image/*");
                          }
                        
                          myApp.startActivity(Intent.createChooser(sendIntent, "Share with"));
                        }
                      });
          builder.show();

          return true;
        }
      });

      // Rows whose page is already cached make no network call, because the task then only fills
      // the views. The tag names the row's current deal, so a task of a recycled row's earlier
      // deal leaves it alone.
      convertView.setTag(row.get("link"));
      new RowSyncTask(convertView, row.get("link")).execute(convertView.getContext());

      return convertView;
    }

    /**
     * Fills one row's image, description and prices from the page cached under its link, first
     * fetching and caching the page and its image if absent.
     */
    protected class RowSyncTask extends AsyncTask<Context, Integer, String> {
      View row;
      String link;
      
      RowSyncTask(View _row, String _link) {
        row= _row;
        link= _link;
      }

      @Override
      protected String doInBackground(Context... params) {
        Map<String, Object> map= htmlMap.get(link);
        
        if (map == null) {
          map= getAmazonPromoContent(link);
          // The entry is cached before the image download, so a failed download leaves a cached
          // page without "image" that is not fetched again.
          htmlMap.put(link, map);

          InputStream is = null;
          try {
            String _imgUrl = (String)map.get("imgUrl");
            // When no "imgUrl" was found, constructing the URL throws and the catch leaves the
            // entry without an image.
            URL imgUrl = new URL(_imgUrl);
            URLConnection conn= imgUrl.openConnection();
            if (conn != null) {
              is = (InputStream) conn.getContent();
            }
            Bitmap bitMap = BitmapFactory.decodeStream(is);
            map.put("image", bitMap);
          }
          catch(Exception ex) {
            ex.printStackTrace();
          }
        }

        return "";
      }

      protected void onPostExecute(String _unused) {
        try {
          if (!link.equals(row.getTag())) {
            return;
          }
          Map<String, Object> map= htmlMap.get(link);

          ImageView imgView= (ImageView) row.findViewById(R.id.image);
          Bitmap bitMap= (Bitmap)map.get("image");
            imgView.setImageBitmap(bitMap);
            
          String text= (String)map.get("text");
          // The description is the page text up to the first price
          String descr= text;
          if (text.indexOf("$") > -1) {
            descr= text.substring(0, text.indexOf("$"));
          }
          descr= descr.trim();
          map.put("description", descr);

          TextView descriptionView= (TextView)row.findViewById(R.id.description);
          descriptionView.setText(descr);
          
          // For example "Save 30% on X" gives "Save 30", then " 30" after the replacements.
          String discText= ((TextView)row.findViewById(R.id.text1)).getText().toString().split("%")[0];
          discText= discText.replace("Save", "");
          discText= discText.replace("%", "");
          
          if (text.indexOf('$') > -1) {
            int pos= text.indexOf("$");
            int nextPos= text.indexOf("$", pos + 1);
            // The list price is the text from the first dollar sign up to, not including, the
            // second, e.g. "$50.00 " from "$50.00 $35.00".
            String price= text.substring(pos, nextPos);
            TextView textView= (TextView)row.findViewById(R.id.price);
            textView.setText(price);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            float disc= Util.convertStrToFloat(discText);//discount
            // A 30 percent discount gives a factor of 0.7, so a $50.00 list price is shown with a
            // sale price of 35, formatted by Util.convertToCurrency.
            disc= 1 - disc/100;

            float priceFloat= Util.convertStrToFloat(price.replace("$", ""));
            priceFloat= priceFloat * disc;
            String newPrice= Util.convertToCurrency(priceFloat);
            textView= (TextView)row.findViewById(R.id.salePrice);
            textView.setText("$" + newPrice);
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    
  }

  /**
   * Shows a cancelable progress dialog while the deal document loads, then hands the rows to the
   * list and builds the category menu.
   */
  protected class SyncTask extends AsyncTask<Context, Integer, String> {
    ProgressDialog pd;
    // Rows are read into this list off the main thread and join the adapter's list in onPostExecute.
    List<Map<String, String>> rows= new ArrayList<Map<String, String>>();

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The last two arguments make the dialog indeterminate and cancelable; cancelling it only
      // hides the dialog and leaves the task running.
      pd = ProgressDialog.show(myApp, null, "Loading...", true, true);
    }

    @Override
    protected String doInBackground(Context... arg0) {
      if (myData == null || myData.size() == 0) {
        // myData is still empty here because rows join it only in onPostExecute, so this first
        // read happens for every run of the task.
        getAmazonPromo(rows);
      }

      if ((myData == null || myData.size() == 0) && rows.size() == 0) {
        // A second read is tried only when the first produced no rows; deals it finds are still
        // filtered through linkList.
        getAmazonPromo(rows);
      }
      
      return "";
    }

    @Override
    protected void onPostExecute(String unused) {
      try {
        myData.addAll(rows);
        mAdapter.notifyDataSetChanged();
        // "All" is inserted after the sort so it stays first and gets menu id 1.
        categories.add(0, "All");
        // Before the menu exists, onCreateOptionsMenu adds the categories.
        if (mMenu != null) {
          addCategoryItems();
        }
        
        if (pd != null && pd.isShowing()) {
          pd.dismiss();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Fetches and caches the page of one deal that had none when a search was submitted, then tests
   * that deal against the search box's text.
   */
  protected class SearchSyncTask extends AsyncTask<Context, Integer, String> {
    Map<String, String> row;
    
    SearchSyncTask(Map<String, String> _row) {
      row= _row;
    }
    
    @Override
    protected String doInBackground(Context... arg0) {
      String link= row.get("link");
      Map<String, Object> myMap= htmlMap.get(link);
      
      if (myMap == null) {
        myMap = getAmazonPromoContent(link);
        htmlMap.put(link, myMap);

        InputStream is = null;
        try {
          String _imgUrl = (String)myMap.get("imgUrl");
          URL imgUrl = new URL(_imgUrl);
          URLConnection conn= imgUrl.openConnection();
          if (conn != null) {
            is = (InputStream) conn.getContent();
          }
          Bitmap bitMap = BitmapFactory.decodeStream(is);
          myMap.put("image", bitMap);
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
      }

      return "";
    }

    @Override
    protected void onPostExecute(String unused) {
      try {
        // The query is read again when the page arrives, so the row is tested against whatever the
        // box holds now; an emptied box adds nothing.
        String queryTxt= searchView.getQuery().toString();
        if (queryTxt == null || "".equals(queryTxt)) {
          return;
        }
        String[] arr= queryTxt.trim().toLowerCase().split(" ");
        String link= this.row.get("link");
        String title= this.row.get("title").toLowerCase();

        Map<String, Object> myMap= htmlMap.get(link);
        if (myMap != null) {
          String html= (String)myMap.get("html");
          if (html != null) {
            html= html.toLowerCase();
          }
          
          for (int j= 0; j < arr.length; j++) {
            if (title.indexOf(arr[j]) > -1) {
              if (!myData.contains(this.row)) {
                myData.add(this.row);
              }
            }

            if (html != null && html.indexOf(arr[j]) > -1) {
              if (!myData.contains(this.row)) {
                myData.add(this.row);
              }
            }
          }
          mAdapter.notifyDataSetChanged();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Produces the link appended to a share body: the result of Util.urlShortener, or the full link
   * when that returns null.
   */
  protected class GetUrlShortenerTask extends AsyncTask<Context, Integer, String> {
    String urlStr;
    Map<String, String> map;
    
    GetUrlShortenerTask(String _urlStr, Map<String, String> _map) {
      urlStr= _urlStr;
      map= _map;
    }
    
    @Override
    protected String doInBackground(Context... arg0) {
      return Util.urlShortener(urlStr);
    }
    
    @Override
    protected void onPostExecute(String myUrl) {
      super.onPostExecute(myUrl);
      if (myUrl != null) {
        // Mutates the same map the share dialog reads, so the link appears only in shares picked
        // after this runs.
        map.put("body", map.get("body") + "\n\n" + myUrl);
      }
      else {
        map.put("body", map.get("body") + "\n\n" + urlStr);
      }
    }
  }
  
  /**
   * Downloads the deal image into the external cache through Util.getImageToCache so the share
   * intent can attach it.
   */
  protected class GetImageForEmailTask extends AsyncTask<Context, Integer, String> {
    String imageUrl;
    
    GetImageForEmailTask(String _imageUrl) {
      imageUrl= _imageUrl;
    }

    @Override
    protected String doInBackground(Context... params) {
      // params[0] is the activity passed to execute, whose external cache dir is also where the
      // share intent looks for the file.
      Util.getImageToCache(params[0].getExternalCacheDir(), imageUrl);
      return "";
    }
    
    @Override
    protected void onPostExecute(String data) {
      super.onPostExecute(data);
    }
  }

}

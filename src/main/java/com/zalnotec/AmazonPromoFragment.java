/*
 * Shows a list of discount deals read from a published document page and lets the user filter,
 * open and share them. A background SyncTask parses the page's paragraphs through getAmazonPromo:
 * allData gets every kept deal, and the shown rows reach myData, the same list the ListAdapter
 * draws. Each bound row starts a RowSyncTask, which fetches the deal's own page through
 * getAmazonPromoContent, caches it by link in htmlMap, and fills the row's image, description and
 * prices. The percent labels, the department menu and SearchSyncTask rebuild myData from allData
 * or the cache and then notify the adapter; long-pressing a row builds a share message with a
 * shortened link and a cached image.
 */
package com.zalnotec;

import android.app.AlertDialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AmazonPromoFragment extends Fragment {

  /**
   * Creates the fragment with no arguments; all of its data comes from the network once the view
   * is created.
   */
  static AmazonPromoFragment newInstance(){
    AmazonPromoFragment fragment = new AmazonPromoFragment();
    return fragment;
  }
  /**
   * Page whose paragraphs getAmazonPromo parses into deals.
   */
  String PROMO_CODE_URL = "https://docs.google.com/document/d/e/YOUR_DOCUMENT_ID/pub";
  /**
   * Deals currently shown. The adapter holds this same list, so filters clear and refill it in
   * place rather than replacing it.
   */
  List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
  /**
   * Every deal kept by getAmazonPromo, the source that the percent and department filters pick
   * from.
   */
  List<Map<String, String>> allData = new ArrayList<Map<String, String>>();
  /**
   * Department names met while parsing, sorted, with All placed first once loading ends. It backs
   * the department dialog, where the picked index maps back into this list.
   */
  List<String> categories = new ArrayList<String>();
  /**
   * Links already taken, so a later deal with the same final link is dropped.
   */
  List<String> linkList = new ArrayList<String>();

  ListAdapter mAdapter;
  private SearchView searchView;
  ListView listView;

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Without this, onCreateOptionsMenu is not called and the department item never appears.
    setHasOptionsMenu(true);

    View view = inflater.inflate(R.layout.amazon_promo_listview, container, false);

    TextView textView10 = (TextView) view.findViewById(R.id.text10);
    TextView textView20 = (TextView) view.findViewById(R.id.text20);
    TextView textView30 = (TextView) view.findViewById(R.id.text30);
    TextView textView40 = (TextView) view.findViewById(R.id.text40);
    TextView textView50 = (TextView) view.findViewById(R.id.text50);
    TextView textView60 = (TextView) view.findViewById(R.id.text60);
    TextView textView70 = (TextView) view.findViewById(R.id.text70);
    TextView textView80 = (TextView) view.findViewById(R.id.text80);

    // Filters the deals to those whose discount lies in [value, value + 10)
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if ( arg0 instanceof TextView ) {
          TextView textView = (TextView)arg0;
          String str = textView.getText().toString().replace("%", "");
          double val = Util.convertStrToFloat(str);
          // Rebuilding starts from empty, so one filter replaces the previous one instead of
          // stacking on it.
          myData.clear();
          for ( int i = 0; i < allData.size(); i++ ) {
            Map<String, String> map = allData.get(i);
            String title = map.get("title");
            int id_x = title.indexOf('%');
            if ( id_x != -1 ) {
              // Example: a label reading 30% gives val 30, and the title Save 35% on a lamp yields
              // 35 from the text before its first percent sign, which lies in [30, 40), so the
              // deal is kept. Titles without a percent sign never match.
              String text = title.substring(0, id_x).replace("Save", "").trim();
              double fTemp = Util.convertStrToFloat(text);
              if ( fTemp >= val && fTemp < (val + 10) ) {
                myData.add(map);
              }
            }
          }
          mAdapter.notifyDataSetChanged();
        }
      }
    };

    textView10.setOnClickListener(onClickListener);
    textView20.setOnClickListener(onClickListener);
    textView30.setOnClickListener(onClickListener);
    textView40.setOnClickListener(onClickListener);
    textView50.setOnClickListener(onClickListener);
    textView60.setOnClickListener(onClickListener);
    textView70.setOnClickListener(onClickListener);
    textView80.setOnClickListener(onClickListener);

    // Starting the load before the adapter exists works because onPostExecute runs on the main
    // thread only after onCreateView has returned and mAdapter is set.
    SyncTask mSyncTask = new SyncTask();
    mSyncTask.execute(getActivity());


    listView = (ListView) view.findViewById(R.id.listview);
    // The adapter keeps a reference to myData, not a copy.
    mAdapter = new ListAdapter(getContext(), myData, R.layout.amazon_promo_row);
    listView.setAdapter(mAdapter);
    listView.setNestedScrollingEnabled(true);

    return view;
  }

  /**
   * The parameter shadows the myData field and receives the deals to show; allData, categories and
   * linkList are fields and are written directly.
   */
  public void getAmazonPromo(List<Map<String, String>> myData) {
    try {
      Document doc = Jsoup.connect(PROMO_CODE_URL)
          .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:5.0) Gecko/20100101 Firefox/5.0")
          .timeout(24000)
          .maxBodySize(0x00A00000)
          .get();
          
      Log.v("ALEX", "doc:" + doc.html());
      Element e = doc.getElementById("contents");
      Log.v("ALEX", "divContent:" + e.html());
      Elements elems = doc.getElementsByTag("p");
      Log.v("ALEX", "p:" + elems.size());
      String link = "";
      String subTitle = "";
      List<String> list = new ArrayList<String>();
      Iterator<Element> itElems = elems.iterator();
      // Each p element is one line of the page. A line's text is its last span's text, and link
      // keeps the last href found in a span with non-blank text not starting with ##, carrying
      // over to later lines. Lines collect in list until one reads Get Link, which closes a deal:
      // list[0] is its category, list[1] its title and list[2] the line holding its end date.
      while ( itElems.hasNext() ) {
        Element elem = itElems.next();
        if ( elem == null )
          continue;
        Log.v("ALEX", "item:" + elem.html());
        String str = "";
        Elements spanElems = elem.getElementsByTag("span");
        Iterator<Element> itSpan = spanElems.iterator();
        while ( itSpan.hasNext() ) {
          Element span = itSpan.next();
          str = span.text().trim();
          Log.v("ALEX", "str:" + str);
          if ( !str.startsWith("##") && !"".equals(str) ) {
            {
              Elements aElems = span.getElementsByTag("a");
              if ( aElems != null ) {
                Iterator<Element> itA = aElems.iterator();
                while ( itA.hasNext() ) {
                  Element aElem = itA.next();
                  link = aElem.attr("href");
                }
              }
            }
          }
        }
        // An empty paragraph neither adds a line nor ends a deal.
        if ( "".equals(str) )
          continue;
        // Lines starting with "##" hold comma-separated keywords of deals to skip
        if ( str.startsWith("##") ) {
          // Only the most recent ## line counts, and it stays in force for every later deal.
          subTitle = str.replace("##", "");
          continue;
        }
        Log.v("ALEX", "str:" + str);
        list.add(str);
        if ( "Get Link".equalsIgnoreCase(str) ) {
          Map<String, String> map = new HashMap<String, String>();
          if ( list.size() > 0 )
            map.put("category", list.get(0));
          if ( list.size() > 1 )
            map.put("title", list.get(1));
          if ( list.size() > 2 ) {
            String dateStr = list.get(2);
            // Keeps the text from End Date: onward, so the date part must match the pattern below,
            // read in US English.
            dateStr = dateStr.substring(dateStr.indexOf("End Date:"));
            dateStr = dateStr.replace("End Date:", "").trim();
            Log.v("ALEX", "endDateStr:" + dateStr);
            Date endDate = Util.covertDateStrToDate(dateStr, "MMM dd, yyyy 'at' hh:mm a z", Locale.US);
            Date curDate = new Date();
            // An expired deal is discarded along with its collected lines, before it can reach
            // categories or linkList.
            if ( curDate.after(endDate) ) {
              list.clear();
              continue;
            }

            // The whole date line, not the parsed date, is stored for display.
            map.put("date", list.get(2));
          }
          if ( link != null && !"".equals(link) ) {
            // Strip the Google redirect wrapper and append the associate tag
            String newLinkData = link.replace("https://www.google.com/url?q=", "");
            if ( newLinkData.indexOf("&") != -1 )
              newLinkData = newLinkData.substring(0, newLinkData.indexOf("&"));
            if ( newLinkData.indexOf("?") != -1 ) {
              link = newLinkData + "&tag=YOUR_ASSOCIATE_TAG";
            } else { 
              link = newLinkData + "?tag=YOUR_ASSOCIATE_TAG";
            }
            map.put("link", link);
          }
          // Categories are recorded even for deals that the duplicate check or the keyword test
          // below then drops.
          if ( !categories.contains(map.get("category")) )
            categories.add(map.get("category"));
          // The link is recorded before the keyword test, so an excluded deal also blocks later
          // deals that share its link.
          if ( !linkList.contains(map.get("link")) ) {
            linkList.add(map.get("link"));
            Log.v("ALEX", "map:" + map);
            if ( !"".equals(subTitle) ) {
              subTitle = subTitle.trim();
              // Example: ## phone case, cable excludes any title containing phone case or cable,
              // ignoring case. A blank entry, such as the one after a trailing comma, matches
              // every title.
              String[] titleSplit = subTitle.split(",");
              boolean flag = false;
              for ( int i=0; i < titleSplit.length; i++ ) {
                String keyword = titleSplit[i].trim().toLowerCase();
                String title = map.get("title");
                if ( (title != null) && ( title.toLowerCase().indexOf(keyword) > -1 ) ) {
                  flag = true;
                }
              }
              if ( flag ) {
                list.clear();
                continue;
              }
            }
            myData.add(map);
            allData.add(map); 
          }
          // Clears the lines so the next deal starts from empty; the skip paths above clear before
          // their continue.
          list.clear();
        }
      }
    } catch (Exception ex) {
      // Any failure ends parsing but keeps the deals added so far.
      ex.printStackTrace();
    }
    // Runs even after a failure. SyncTask.onPostExecute then inserts All at index 0, so it stays
    // above the sorted names.
    Collections.sort(categories);
  }
  /**
   * Per-link cache of deal page content, filled by RowSyncTask and SearchSyncTask and read by row
   * binding and the long-press share. Entries are never removed.
   */
  private Map<String, Map<String,Object>> htmlMap = new HashMap<String, Map<String,Object>>();
  /**
   * Returns html, text and, when found, imgUrl taken from the element with id grid on the deal's
   * page. The first fetch only feeds the log; the page is parsed from a second request. A page
   * without that element throws, and the empty map is returned.
   */
  private Map<String,Object> getAmazonPromoContent(String urlStr) {
    Map<String,Object> map = new HashMap<String,Object>();
    try {
      Log.v("ALEX", "urlStr:" + urlStr);
      String htmlStr = Util.getJsonStringWithRedirect(urlStr);
      Log.v("ALEX", "htmlStr:" + htmlStr);
      Document doc = Jsoup.connect(urlStr)
          .userAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.5359.128 Mobile Safari/537.36").get();
          
      Log.v("ALEX", "doc:" + doc.html());
      Element divContent = doc.getElementById("grid");
      Log.v("ALEX", "divContent:" + divContent);
      // Relative links become absolute, so the stored html still works outside the site.
      String html = divContent.html().replace("href=\"/", "href=\"https://www.amazon.com/");
      map.put("html", html);
      map.put("text", divContent.text());
      Log.v("ALEX", "text:" + divContent.text());
      Elements imgElem = divContent.getElementsByTag("img");
      if ( imgElem == null )
        return map;
      // Only the first img with a non-empty src is kept.
      Iterator<Element> itImg = imgElem.iterator();
      while ( itImg.hasNext() ) {
        Element elem = itImg.next();
        String imgUrl = elem.attr("src");
        if ( imgUrl == null || "".equals(imgUrl) )
          continue;
        map.put("imgUrl", imgUrl);
        break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return map;
  }

  /**
   * Draws each deal map as a row and starts the per-row loading of that deal's page.
   */
  class ListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Shadows the fragment's myData but is given that same list, so the fragment's clears and adds
     * show here after notifyDataSetChanged.
     */
    private List<Map<String, String>> myData;
    private int resourceId;

    public ListAdapter(Context context, List<Map<String, String>> myData, int resourceLayout) {
      mInflater = LayoutInflater.from(context);
      this.myData = myData;
      this.resourceId = resourceLayout;
    }

    @Override
    public int getCount() {
      return myData.size();
    }

    @Override
    public Object getItem(int arg0) {
      // Returns the position, not the deal map.
      return arg0;
    }

    @Override
    public long getItemId(int arg0) {
      return arg0;
    }

    /**
     * Loads one deal's page and image off the main thread, then fills the row it was started for
     * if that row still shows the same link.
     */
    protected class RowSyncTask extends AsyncTask<Context, Integer, String> {
      View row;
      String link;

      RowSyncTask(View row, String link) {
        this.row = row;
        this.link = link;
      }

      protected String doInBackground(Context... args) {
        // A cached link skips both fetches. The content map is cached before the image download,
        // so a failed download still leaves the text for onPostExecute.
        if ( htmlMap.get(link) == null ) {
          Map<String, Object> map = getAmazonPromoContent(link);
          htmlMap.put(link, map);
          try {
            // With no imgUrl, new URL(null) throws, and the row gets no image.
            String imgUrl = (String)map.get("imgUrl");
            URL url = new URL(imgUrl);
            URLConnection conn = url.openConnection();
            InputStream in = conn==null? null : (InputStream)conn.getContent();
            Bitmap bm = BitmapFactory.decodeStream(in);
            map.put("image", bm);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        return "";
      }

      protected void onPostExecute(String feed) {
        try {

          // getView tags the row with its current link, so a recycled row that now shows another
          // deal is left untouched.
          if ( !link.equals(row.getTag()) )
            return;
          Map<String, Object> map = htmlMap.get(link);
          ImageView image = (ImageView)row.findViewById(R.id.image);
          image.setImageBitmap((Bitmap)map.get("image"));
          String text = (String)map.get("text");
          // The description is the page text before its first dollar sign. It is stored back into
          // the cache for the long-press share.
          String description = text;
          if ( text.indexOf("$") > -1 ) {
            description = text.substring(0, text.indexOf("$"));
          }
          description = description.trim();
          map.put("description", description);

          TextView descriptionView = (TextView)row.findViewById(R.id.description);
          descriptionView.setText(description);

          // Takes the title text before its first percent sign and drops Save: Save 35% on a lamp
          // gives 35, with a leading space.
          String saveValue = ((TextView)row.findViewById(R.id.text1)).getText().toString().split("%")[0].replace("Save", "").replace("%", "");
          if ( text.indexOf('$') > -1 ) {
            int id_x = text.indexOf("$");
            // The list price runs from the first dollar sign up to the next: Lamp $49.99 $32.49
            // gives $49.99 with its trailing space. With only one dollar sign, indexOf returns -1
            // and substring throws, so both prices stay blank.
            String listPrice = text.substring(id_x, text.indexOf("$", id_x+1));
            TextView price = (TextView)row.findViewById(R.id.price);
            price.setText(listPrice);
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            double originPrice = Util.convertStrToFloat(listPrice.replace("$", ""));
            // The sale price is computed from the title's percentage, not read from the page:
            // 49.99 × (1 − 35/100) = 32.4935 before formatting.
            double salePrice = originPrice * (1 - Util.convertStrToFloat(saveValue)/100);
            TextView salePriceView = (TextView)row.findViewById(R.id.salePrice);
            salePriceView.setText("$" + Util.convertToCurrency(salePrice));
          }

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

      View row = convertView;
      if ( row == null )
        row = mInflater.inflate(resourceId, null);
      TextView text1 = (TextView)row.findViewById(R.id.text1);
      TextView text2 = (TextView)row.findViewById(R.id.text2);
      TextView text3 = (TextView)row.findViewById(R.id.text3);
      final Map<String, String> map = myData.get(pos);
      String title = map.get("title");
      text1.setText(title);
      // Shows at most the first 10 characters: Save 35% on a lamp becomes Save 35% o.
      text2.setText(title.substring(0, Math.min(10, title.length())));
      text3.setText(map.get("category"));
      // A recycled row shows nothing of its earlier deal until this deal's page fills it.
      ((ImageView)row.findViewById(R.id.image)).setImageBitmap(null);
      ((TextView)row.findViewById(R.id.description)).setText(null);
      ((TextView)row.findViewById(R.id.price)).setText(null);
      ((TextView)row.findViewById(R.id.salePrice)).setText(null);
      // A tap opens the deal link in whichever app handles it.
      LinearLayout topLayout = (LinearLayout)row.findViewById(R.id.topLayout);
      topLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          String strLink = map.get("link");
          Intent in=new Intent(Intent.ACTION_VIEW, Uri.parse(strLink));
          startActivity(in);
        }
      });
      topLayout.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
          final String link = map.get("link");
          Map<String, Object> content = htmlMap.get(link);
          String description = content != null ? (String)content.get("description") : null;
          String imageUrl = content != null ? (String)content.get("imgUrl") : null;
          String dealTitle = map.get("title");
          // The share body is the title plus any cached description, separated by a blank line;
          // the description exists only after the row's page has loaded.
          String title;
          if ( dealTitle != null && !"".equals(dealTitle) )
            title = dealTitle;
          else
            title = "";
          if ( description != null && !"".equals(description) )
            title = title + "\n\n" + description;
          // Mutable holder: GetUrlShortenerTask appends the short link to it later, and the dialog
          // reads it only when the user picks the share item, so whatever it holds at that moment
          // is sent.
          Map<String, String> bodyTextMap = new HashMap<String, String>();
          // Tagged links go through the shortener; any other non-empty link is appended unchanged.
          if ( link != null && link.indexOf("tag=YOUR_ASSOCIATE_TAG") != -1 ) {
            bodyTextMap.put("body", title);
            GetUrlShortenerTask mGetUrlShortenerTask = new GetUrlShortenerTask(link, bodyTextMap);
            mGetUrlShortenerTask.execute(getActivity());
          } else {
            if ( link != null && !"".equals(link) )
              title = title + "\n\n" + link;
            bodyTextMap.put("body", title);
          }

          String itemList[] = {"Share item with"};
          // The image is downloaded alongside the dialog. The share later attaches the file
          // without checking that the download has finished.
          if ( imageUrl != null && !"".equals(imageUrl) ) {
            GetImageForEmailTask mGetImageForEmailTask = new GetImageForEmailTask(imageUrl);
            mGetImageForEmailTask.execute(getActivity());
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(dealTitle)
          .setItems(itemList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Intent shareIntent = new Intent(Intent.ACTION_SEND);  
              shareIntent.setType("text/plain");  
              String buffer = "Deal item: " + dealTitle; 
              shareIntent.putExtra(Intent.EXTRA_SUBJECT, buffer);  
              buffer = bodyTextMap.get("body");  
              shareIntent.putExtra(Intent.EXTRA_TEXT, buffer);
              // When an image URL exists, the share switches to an image type and attaches
              // image.jpg from the external cache dir, where GetImageForEmailTask saves it.
              if ( imageUrl != null && !"".equals(imageUrl) ) {
                File bitmapFile = getActivity().getExternalCacheDir();
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bitmapFile, "image.jpg")));
                shareIntent.setType("image/*");
              }

              getActivity().startActivity(Intent.createChooser(shareIntent, "Share with"));
            }
          })
          .show();

          // Returning true consumes the long click, so no click follows it.
          return true;
        }
      });

      // Every bind starts a task. Links already in htmlMap skip the network and only refresh the
      // row. The tag names the row's current deal, so a task of a recycled row's earlier deal
      // leaves it alone.
      row.setTag(map.get("link"));
      RowSyncTask rowSyncTask = new RowSyncTask(row, map.get("link"));
      rowSyncTask.execute(row.getContext());

      return row;
    }

  }

  /**
   * Adds the menu holding the department item; it is called because onCreateView sets
   * setHasOptionsMenu.
   */
  @Override 
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_promo, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Until loading ends, categories is empty and the dialog lists no departments.
    if ( item.getItemId() == R.id.department ) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Pick a Department")
      .setItems(categories.toArray(new String[0]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The 'which' argument contains the index position
          // of the selected item
          String category = categories.get(which);
          myData.clear();
          for ( int i = 0; i < allData.size(); i++ ) {
            Map<String, String> curMap = allData.get(i);
            // Matching ignores case, and picking All keeps every deal.
            if ( category.equalsIgnoreCase(curMap.get("category")) || category.equalsIgnoreCase("All") ) {
              myData.add(curMap);
            }
          }
          mAdapter.notifyDataSetChanged();
        }
      });
      builder.create();
      builder.show();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Loads the deal list once per fragment view and hands it to the adapter on the main thread.
   */
  protected class SyncTask extends AsyncTask<Context, Integer, String> {
    // Rows are read into this list off the main thread and join the adapter's list in onPostExecute.
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    protected void onPreExecute(){
      super.onPreExecute();
    }

    protected String doInBackground(Context... args) {
      // On first load myData is empty, so getAmazonPromo fills rows. The second call runs only
      // when the first produced no rows, which gives one retry.
      if ( myData == null || myData.size() == 0 ) {
        getAmazonPromo(rows);
      }
      if ( (myData == null || myData.size() == 0) && rows.size() == 0 ) {
        getAmazonPromo(rows);
      }
      return "";
    }

    protected void onPostExecute(String feed) {
      try {
        // allData was already filled during parsing; this adds the same maps to the shown list.
        myData.addAll(rows);
        mAdapter.notifyDataSetChanged();
        // The check keeps a second load from adding a second All.
        if ( !categories.contains("All") )
          categories.add(0, "All");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Fetches one deal's page content if it isn't cached, then adds the deal to myData when the
   * search text appears in its title or page text.
   */
  protected class SearchSyncTask extends AsyncTask<Context, Integer, String> {
    Map<String, String> map;
    SearchSyncTask(Map<String, String> map) {
      this.map = map;
    }

    protected String doInBackground(Context... args) {
      String link = map.get("link");
      Map<String, Object> imap = htmlMap.get(link); 
      if ( imap == null ) {
        imap = getAmazonPromoContent(link);
        htmlMap.put(link, imap);
        try {
          String imgUrl = (String)imap.get("imgUrl");
          URL url = new URL(imgUrl);
          URLConnection conn = url.openConnection();
          InputStream in = conn==null? null : (InputStream)conn.getContent();
          Bitmap bm = BitmapFactory.decodeStream(in);
          imap.put("image", bm);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      return "";
    }

    protected void onPostExecute(String feed) {
      try {
        // The query is trimmed and lowercased. The title is compared as stored, so its case must
        // match, while the page text is lowercased first.
        String query = searchView.getQuery().toString();
        if ( query == null || "".equals(query) )
          return;
        query = query.trim().toLowerCase();
        String link = map.get("link");
        String title = map.get("title");
        // This local map shadows the field, so the deal map itself is reached as this.map.
        Map<String, Object> map = htmlMap.get(link);
        if ( map != null ) {
          String text = (String)map.get("text");
          if ( text != null ) {
            text = text.toLowerCase();
          }
          // A deal already in myData is never added a second time.
          if ( title.indexOf(query) > -1 && !myData.contains(this.map) ) {
            myData.add(this.map);
          } else if ( text.indexOf(query) > -1 && !myData.contains(this.map) ) {
            myData.add(this.map);
          }
          mAdapter.notifyDataSetChanged();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Appends Util.urlShortener's result for the tagged link to the share body; on a null result the
   * full link is appended instead.
   */
  protected class GetUrlShortenerTask extends AsyncTask<Context, Integer, String> {
    String urlStr;
    Map<String, String> bodyTextMap;
    GetUrlShortenerTask(String urlStr, Map<String, String> bodyTextMap) {
      this.urlStr = urlStr;
      this.bodyTextMap = bodyTextMap;
    }

    protected String doInBackground(Context... args) {
      String feed = Util.urlShortener(urlStr);
      return feed;
    }

    protected void onPostExecute(String feed) {
      super.onPostExecute(feed);

      if ( feed != null ) {
        bodyTextMap.put("body", bodyTextMap.get("body") + "\n\n" + feed);
      } else {
        bodyTextMap.put("body", bodyTextMap.get("body") + "\n\n" + urlStr);
      }
    }
  }

  /**
   * Passes the image URL to Util.getImageToCache together with the external cache dir of args[0],
   * the activity given to execute.
   */
  protected class GetImageForEmailTask extends AsyncTask<Context, Integer, String> {
    String imageUrl;
    GetImageForEmailTask(String imageUrl) {
      this.imageUrl = imageUrl;
    }

    protected String doInBackground(Context... args) {
      Util.getImageToCache(args[0].getExternalCacheDir(), imageUrl);
      return "";
    }

    protected void onPostExecute(String feed) {
      super.onPostExecute(feed);
    }
  }
}

/*
 * Shows the saved wish list of Amazon product codes and fills each row with the product's title,
 * price, struck-through list price and image. The codes come from the comma-separated "wish_list"
 * string in the "MY_PORTFOLIO_TITLES" preferences. A row tap opens the product page in a browser,
 * and a search submit starts AmazonSearchWebView, whose RESULT_OK makes the list rebuild. Each
 * bound row starts two AsyncTasks: one parses the product page through getAmazonData into the
 * static myDataMap, and the other downloads the image into the static myImageMap. Parsed titles
 * and prices are saved as "title_<code>" and "price_<code>" so rows can show them before a fetch
 * finishes, and the row's delete dialog removes the code and those keys.
 */
package com.zalnotec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AmazonSearch extends AppCompatActivity {
	
	/**
	 * Request code for the search activity; onActivityResult only refreshes the list when this
	 * code comes back with RESULT_OK.
	 */
	private static final int ACTIVITY_EDIT=0;
	private SearchView searchView;
	private ListView listview;
	private ArrayList<String>  list;
	private SharedPreferences mySettings;
 	/**
 	 * The activity itself, kept as a field so the inner adapter, tasks and listeners can use it as
 	 * their Context.
 	 */
 	private Context myApp = this;
  
    /**
     * Keyed by product code. Background threads write to it, hence the synchronized wrapper, and
     * being static it outlives a recreated activity within the process. getAmazonData never
     * returns null, so every attempted code gets an entry, and an empty map here means the fetch
     * failed or the page had the bare "Amazon.com" title.
     */
    private static Map<String, Map<String, Object>> myDataMap = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>()); // maps product pages
    
    /**
     * Keyed by product code, holding decoded Bitmaps. Only successful decodes are stored, so a
     * failed download is attempted again the next time the row is bound.
     */
    private static Map<String, Object> myImageMap = Collections.synchronizedMap(new HashMap<String, Object>()); // image cache map
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {   
		
    	super.onCreate(savedInstanceState);
    	
    	Util.setThemeActionBar(this, true);
    	
        setContentView(R.layout.listview); 
        if(getSupportActionBar()!=null){
        	getSupportActionBar().setHomeButtonEnabled(true);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        this.setTitle("Wish List");
    	
    	listview = (ListView) findViewById(R.id.listview);
    
    	createList();
        
    }
    
    /**
     * Rebuilds the whole adapter from the stored string on every call: at creation, after a
     * successful search, and after a delete. This keeps the rows in step with the preferences.
     */
    private void createList(){
        
    	mySettings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);    
        
        String  wishListStr = mySettings.getString("wish_list", "");
        
        list = Util.strToList(wishListStr);
        
        IconicAdapter aa = new IconicAdapter(myApp, R.layout.rss_feed_row_image_amazon, list); 
        listview.setAdapter(aa);
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String url=AmazonSearch.amazon_product_uri + list.get(position) + "?tag=YOUR_ASSOCIATE_TAG";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);	
			} 	
        });  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
    
        MenuItem item = menu.findItem(R.id.search);   
    	searchView = (SearchView) item.getActionView();

        // Without an action view there is nothing to configure, so false is returned and the menu
        // is not shown.
        if (searchView == null) {
           return false;
        } 
        
        searchView.setQueryHint("Search Amazon Products "); // set the search box user input hint text
    	
    	// Opens the search box expanded instead of as a collapsed icon.
    	searchView.setIconified(false); 	   	
    	
    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    		   
    	    @Override
    	    public boolean onQueryTextChange(String queryText) {
    	        return true;
    	    }

    	    @Override
    	    public boolean onQueryTextSubmit(String query) { 
    	    	
    	    	// The query is trimmed and each space becomes "+", so "red shoes" is sent as
    	    	// "red+shoes" and AmazonSearchWebView can append it straight to the search URL.
    	    	searchStr = searchView.getQuery().toString();
    	
    	    	if(searchStr!= null && !"".equals(searchStr)) { 
    	    		searchStr= searchStr.trim();
    	    		searchStr= searchStr.replaceAll(" ", "+"); // replace the space with plus
			    		
    	    		Intent intent = new Intent(myApp, AmazonSearchWebView.class);
    	    		Bundle b = new Bundle();    	    	
    	    		b.putString("keywords", searchStr); 
    	    		intent.putExtras(b); 
    	    
    	    		startActivityForResult(intent, ACTIVITY_EDIT); 
    	    	}
    	    	return true;
    	    }
    	});
    	
    	return true;
     }
    
    /**
     * Holds the last submitted query in its "+"-joined form.
     */
    String searchStr;
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 	super.onActivityResult(requestCode, resultCode, intent);	 	 
        
        // Other request codes, and cancellations, leave the list untouched.
        if (android.app.Activity.RESULT_OK == resultCode && requestCode == ACTIVITY_EDIT) 
        {
        	createList();
        
        	searchView.clearFocus();
        	
        	// Scrolls to the last row, because saveProductCode appends new codes to the end of the
        	// stored string.
        	listview.setSelection(list.size() - 1);
        	
        }
        
	}
	
    
    /**
     * Product codes are appended directly after "dp/" to form a page URL.
     */
    public static final String amazon_product_uri = "https://www.amazon.com/product/dp/";
    
    public class IconicAdapter extends ArrayAdapter<String>{
		 
		/**
		 * The same list instance the activity holds, so list.remove in the delete handler also
		 * changes what this adapter reads.
		 */
		private List<String> items ;
		
		private int textViewResourceId;
		
		public IconicAdapter(Context context, int textViewResourceId, List<String> items) {
				super(context, textViewResourceId, items); 
				this.items = items;		
				this.textViewResourceId = textViewResourceId;
		}
		
		/**
		 * Fills the row from stored title and price first, so text appears at once, then starts
		 * the two tasks that refresh it from the network.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) { 
			 
			View view = convertView; 
			
			try {
				
				if (view == null) { 
					view = getLayoutInflater().inflate(textViewResourceId, parent, false); 
				} 
						
				TextView label = ((TextView) view.findViewById(R.id.text1));
			        		
				TextView text2_ = ((TextView) view.findViewById(R.id.text2));
				
				String  title = mySettings.getString( "title_" + items.get(position), "");
			        		
				if( !"".equals(title) ) // get the product title from local storage
				{
					label.setText(title);
				}
				
				String  price = mySettings.getString( "price_" + items.get(position), ""); // get the product price  from local storage
			        		
				if( !"".equals(price) )
				{
					text2_.setText(price);
			    }
			     
				// Both tasks start on every bind. Because of myDataMap, the data task downloads
				// each code's page at most once per process. The tag names the row's current code,
				// so tasks of a recycled row's earlier code leave it alone.
				view.setTag(items.get(position));
				new SyncAmazonDataTask(items.get(position), view).execute(myApp); // get the product data, Title, Price from Amazon.com and refreshging the UI
			        				        		 
				new SyncAmazonProductImageTask(items.get(position), view).execute(myApp); // get the product image from amazon.com and refreshging the UI
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			 return view;
			 
		}
		 

		 /**
		  * A new task is created for every bind, carrying the code and the row it was bound to.
		  */
		 protected class SyncAmazonDataTask extends AsyncTask<Context, Integer, String>{ // this task implements the get the product price, Amazon product page's title from amazon.com
			 
			 View view = null;
			 
			 String productCode = null;
			 
			 String imgUrl = "https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B07HS3Y5KH&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=SL250";
				
			 SyncAmazonDataTask(String productCode, View view){
				
				 this.productCode = productCode;
				 
				 this.view=view; 
				 
				 // Replaces the fixed code in the widget URL template with this row's product
				 // code.
				 imgUrl = imgUrl.replace("B07HS3Y5KH", productCode);
			 }		
			
			 /**
			  * Only a code with no cache entry is fetched. getAmazonData is called with a null
			  * image URL, so this path parses text only, and the result is cached even when it is
			  * empty.
			  */
			 protected String doInBackground(Context... contexts) {

				 String url = amazon_product_uri + productCode; 	
				 Map<String, Object> amazonDataMap = myDataMap.get(productCode);
					 
				 if(amazonDataMap==null){
						 amazonDataMap = AmazonSearch.getAmazonData(url, null); 
						 myDataMap.put(productCode, amazonDataMap);
				 } 	

				 return "";
					        			 
			 }
				
			 @Override
			 protected void onPostExecute(String result) {

				 try{
	
					 Map<String, Object> amazonDataMap = myDataMap.get(productCode);
						 
					 if(amazonDataMap==null){
							
							 return;
					 }
					 if(!productCode.equals(view.getTag())) return;
					 
					 ImageView imageview  = (ImageView) view.findViewById(R.id.image); 
					 TextView text1_ = ((TextView) view.findViewById(R.id.text1)); 
			        TextView text2_ = ((TextView) view.findViewById(R.id.text2)); 
			        TextView text3_ = ((TextView) view.findViewById(R.id.text3)); 
			         
					 // An empty map falls back to the stored values, so a failed fetch keeps
					 // showing the last known title and price.
					 String title = amazonDataMap.isEmpty() ? mySettings.getString("title_"+productCode, null) : (String)amazonDataMap.get("title"); 
					 String price = amazonDataMap.isEmpty() ? mySettings.getString("price_"+productCode, null) : (String)amazonDataMap.get("description"); 
					 // The strike price is absent from an empty map, so this is null and the
					 // list-price line is skipped.
					 String originalPrice =  (String)amazonDataMap.get("pubDate");
					 
			         text1_.setText(title); 
			         
			         text2_.setText(price); 
			         
			         if(originalPrice!=null && !"".equals(originalPrice)){
				         text3_.setText("List Price: " + originalPrice); // the original list price, shown struck through
				         text3_.setText("List Price: " + originalPrice, TextView.BufferType.SPANNABLE);
				         Spannable spannableText = (Spannable) text3_.getText();
				         // "List Price: " is 12 characters, so the span begins right after it. For
				         // "$20.00" it covers 12 to 18 and strikes through only the amount.
				         spannableText.setSpan(new StrikethroughSpan(), 12, 12 + originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			         }
			               
			         // price is null only when the fetch failed before anything was put and no price
			         // was stored.
			         if(price!=null)          {
				         text2_.setTypeface(null, Typeface.BOLD);  // set the font as bold
				         text2_.setTextColor(Color.RED); // set the font color to red
			         }
					         
			        Bitmap img = (Bitmap)amazonDataMap.get("image");
					imageview.setImageBitmap(img);
					 
		            // this section save title and price into local storage
					SharedPreferences.Editor editor = mySettings.edit();
					editor.putString("title_"+productCode, title);
					editor.putString("price_"+productCode, price);				
				 	// commit writes synchronously, so the stored values are in place before any
				 	// later bind reads them.
				 	editor.commit();
					         
					 // this sectioin implemets  the delete operation for given order
			         ImageView deleteImg  = (ImageView) view.findViewById(R.id.imageDelete);
			         deleteImg.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN); // tint the delete icon red
			         // Each completed task sets a new listener on the delete icon. The dialog uses
			         // the title and image captured in this run.
			         deleteImg.setOnClickListener(new View.OnClickListener() { // delete button clicked event handler
							@Override
							public void onClick(View v) {

								AlertDialog alertDialog = new AlertDialog.Builder(myApp).create();
								alertDialog.setTitle("Do you want to delete this item?");
								alertDialog.setMessage(title);
								alertDialog.setIcon(new BitmapDrawable(AmazonSearch.this.getResources(), img));					
								
								
								// Setting Positive "OK" Button
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											SharedPreferences.Editor editor = mySettings.edit();
											// Removes the first entry equal to the code, then
											// rewrites the stored string from what remains.
											list.remove(productCode);
											editor.putString("wish_list", Util.listToString(list, ","));
											
											editor.remove("title_"+productCode);
											editor.remove("price_"+productCode);	
											
											// The commit must complete before createList, because
											// createList reads the wish list back from
											// preferences.
											editor.commit();
											
											createList();
							        									        		 
											dialog.dismiss(); 
										}
								});

								// Setting Negative "Cancel" Button
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss(); 									     
										}
								});

								// Showing Alert Message
								alertDialog.show();	 				
							}         			
			         });	
					  
					 
				 } catch (Exception e) {
					 
					 e.printStackTrace();
				 }
					 
			 }
		 }
		 
		 
		 /**
		  * Shares the row-tag check with the data task, but keeps its own cache so a page parse
		  * and an image download do not depend on each other.
		  */
		 protected class SyncAmazonProductImageTask extends AsyncTask<Context, Integer, String>{// this task implements to get the product image from amazon.com and refresh UI interface
			 
			 View view = null;
			 
			 String productCode = null;
			 
			 String imgUrl = "https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B07HS3Y5KH&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=SL250";
				
			 SyncAmazonProductImageTask(String productCode, View view){
				
				 this.productCode = productCode;
				 
				 this.view=view; 
				 
				 imgUrl = imgUrl.replace("B07HS3Y5KH", productCode);
			 }		
			
			 protected String doInBackground(Context... contexts) {

				 try {
						Bitmap bitmap = null;
				
						 // Checks the cache before downloading, so each image is downloaded once
						 // per process once a decode succeeds.
						 if(myImageMap.get(productCode)==null) // if the picture is not cached, otherwise use previous cached image instead of invoking download operation
						 {	                         			 			
							 bitmap = BitmapFactory.decodeStream(Util.getImageInputStream(imgUrl));
							 if(bitmap!=null){							 
								 myImageMap.put(productCode, bitmap);								    		    			    		    	
							 }  
			        		        		
						 }
				 } catch (Exception e) { 
             		 e.printStackTrace();
				 }
						 	       
				 return "";
					        			 
			 }
				
			 @Override
			 protected void onPostExecute(String result) {

				 try{
					 if(!productCode.equals(view.getTag())) return;
						
					 ImageView imagView  = (ImageView) view.findViewById(R.id.image); 
					 			        		
					// If no bitmap was ever cached for this code, null is passed and the image
					// view is cleared.
					imagView.setImageBitmap((Bitmap)myImageMap.get(productCode));
    
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
					 
			 }
		 }
		 
	 }
	
    
	/**
	 * Entry point from the data task. It always allows one extra fetch when the first page comes
	 * back with the bare title.
	 */
	public static Map<String, Object> getAmazonData(String url, String imgUrl){
		return getAmazonData(url, imgUrl, true);
	}

	// retry: whether a page titled only "Amazon.com" is fetched once more
	private static Map<String, Object> getAmazonData(String url, String imgUrl, boolean retry){
		
		Map<String, Object> map= new HashMap<String, Object>();
		
		try{
		  	
			URL urlObj = new URL (url);
		  	HttpURLConnection httconn = (HttpURLConnection) urlObj.openConnection();
		  	
		  	// Sends a desktop browser User-Agent header with the request.
		  	httconn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) Gecko/20100101     Firefox/4.0");
		  	

		  	char[] buffer = new char[1024];

		    StringBuilder out = new StringBuilder();
		    
		    // The body is decoded as UTF-8 whatever charset the response declares.
		    Reader in = new InputStreamReader(httconn.getInputStream(), StandardCharsets.UTF_8);
		    
		    // Reads in 1024-character chunks and stops once read returns -1 at end of stream.
		    for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
		        out.append(buffer, 0, numRead);
		    }
		    in.close();
		    
		    Document doc = org.jsoup.Jsoup.parse ( out.toString() );
		    
		    String title = doc.title(); 
		    
		    // A page titled only "Amazon.com" is not taken as a product page, so the same URL is
		    // fetched once more, and a second such page leaves the map empty.
		    if("Amazon.com".equalsIgnoreCase(title)) // retry when the page title is only "Amazon.com"
		    {
		    	return retry ? AmazonSearch.getAmazonData(url, imgUrl, false) : map;
		    }
		         		    
		   // The price is looked up in order: the element with id price_inside_buybox, then
		   // newBuyBoxPrice, then the first span carrying all the twister price classes.
		   Element elementPrc = doc.getElementById("price_inside_buybox");
		   
		   String price=""; 

			if(elementPrc!=null){
				price = elementPrc.text().trim();
			}
			else // try another HTML page element, get Amazon.com product price
			{
			   elementPrc = doc.getElementById("newBuyBoxPrice");
			   
			   if(elementPrc!=null){
					price = elementPrc.text().trim();
				}
			}
		   	   
		   if("".equals(price))  // try the third HTML page element, get Amazon.com product price
		   {
				Elements priceEls= doc.select("span.a-size-small.a-color-price.twister-price-text.aok-inline-block.qa-twister-price");
				if(priceEls!=null && priceEls.size() > 0){
					elementPrc = priceEls.get(0);
				}
				
		    	// When both ids are missing and the selector matches nothing, elementPrc is still
		    	// null here and the price stays empty.
		    	if(elementPrc!=null){
					price = elementPrc.text().trim();
				}
		   }
		    
		    // The first element with this class gives the struck-through list price. If there is
		    // none it stays an empty string, and onPostExecute then skips the list-price line.
		    Elements priceEls = doc.getElementsByClass("priceBlockStrikePriceString");
			 String strikeOutPrice = "";
			 if(priceEls!=null && priceEls.size() > 0){
				strikeOutPrice = priceEls.get(0).text().trim();
			}	
			 
			 if("".equals(price))
			 {
				 // Ensures a parsed page always has a non-empty description.
				 price = "Not Available";
			 }
		    				
				// Keys follow feed-item names: description holds the price and pubDate holds the
				// strike price.
				map.put("title", title);
				map.put("link", url+"?tag=YOUR_ASSOCIATE_TAG");		 
				map.put("description", price);	 
				map.put("pubDate", strikeOutPrice); // the strike-through list price
				
				
				if(imgUrl!=null && !"".equals(imgUrl))
				{
					Bitmap bitmap = BitmapFactory.decodeStream(Util.getImageInputStream(imgUrl));
				
					// The image is scaled only when either side exceeds 150 pixels. For example, a
					// 250×250 image is scaled, while a 120×140 one is kept as is.
					if(bitmap!=null && (bitmap.getHeight() > 150 || bitmap.getWidth() > 150) ){ // scale image
				 		bitmap = Util.scaleImage(bitmap, 100);
				 	}
				
					map.put("image", bitmap);
				}
		    

		}catch(Exception ex) {
			 
			 // Every text key is put only after parsing succeeds, so an error before that returns
			 // an empty map, while an error in the image step keeps the text entries.
			 ex.printStackTrace();
		}
		 
	  return map;
	  
	}

}

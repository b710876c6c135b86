/*
 * Loads Amazon search results for the "keywords" extra in a JavaScript-enabled WebView and
 * intercepts every link tap with a two-choice dialog. Choosing to add parses the product code from
 * the tapped URL into the shared "wish_list" preference and finishes with RESULT_OK. Choosing to
 * open starts AmazonProductWebView, and when that returns this activity also finishes with
 * RESULT_OK, so the calling AmazonSearch rebuilds its list in both cases.
 */
package com.zalnotec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AmazonSearchWebView extends AppCompatActivity {
	
	private Context myApp = this;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {   

        super.onCreate(savedInstanceState);
        
        Util.setThemeActionBar(this, false);
            
        setContentView(R.layout.amazon_search);
        
        this.setTitle("Amazon Search");
        
        WebView amazonSearchWebView= (WebView)findViewById(R.id.webview); //view webpage  
        
        amazonSearchWebView.getSettings().setJavaScriptEnabled(true); 

        Intent intent = getIntent();
          
		String keywords= intent.getStringExtra("keywords");
		       		
		// The keywords arrive with "+" in place of spaces, so they can be appended without further
		// encoding.
		String amazonUrl = "https://www.amazon.com/s?k=" + keywords; 
		
		amazonSearchWebView.loadUrl(amazonUrl); 
		
		
		
		amazonSearchWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				CharSequence[] items={"Add to Wish List", "Open in Amazon.com"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle("Please select");
				// -1 means no item is preselected.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {         				    
								if (item==0)
								{   
									saveProductCode(myApp, url);
						        	 
									Intent mIntent = new Intent(); 
									AmazonSearchWebView.this.setResult(android.app.Activity.RESULT_OK, mIntent);
									AmazonSearchWebView.this.finish();	   				    	  	        	
								} 
								else if(item==1)
								{
							    	Intent intent = new Intent(myApp, AmazonProductWebView.class);
	    				            Bundle b = new Bundle();    	    	
	    				            b.putString("url", url); 
	    				            intent.putExtras(b);     				    	     
								    startActivityForResult(intent, ACTIVITY_EDIT);					    	   					   			
								}
							
								dialog.dismiss(); 
							}
				}); 
					    
				builder.show();								
				
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				
			}
			
			
	    });
        
    }
	
	private static final int ACTIVITY_EDIT=0;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	 	super.onActivityResult(requestCode, resultCode, intent);	 	 
     	
	 	// Finishes with RESULT_OK whatever the product view returned, so even pressing back from
	 	// it refreshes the list.
	 	setResult(android.app.Activity.RESULT_OK, new Intent());
	 	finish();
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

	
	public static void saveProductCode(Context myApp, String url){
				  
  		// For ".../Name/dp/ABC123/ref=x", the substring from "dp/" is "dp/ABC123/ref=x". Removing
  		// "dp/" and cutting at the next slash leaves "ABC123".
  		int dpIndex = url.indexOf("dp/");
  		if (dpIndex < 0) { // not a product page link
  			return;
  		}
  		String productCode = url.substring(dpIndex).replace("dp/", "");
  		
  		int slashIndex = productCode.indexOf("/");
  		// If no slash follows the code, as in ".../dp/ABC123?x", nothing is saved.
  		if (slashIndex < 0) {
  			return;
  		}
  		productCode = productCode.substring(0, slashIndex);  
  		
  		SharedPreferences preferences = myApp.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);    
  		SharedPreferences.Editor editor = preferences.edit();
					        		
  		String  wishListStr = preferences.getString("wish_list", "");
  		
  		ArrayList<String> list = Util.strToList(wishListStr);
  		
  		// Duplicate codes and an empty code, such as from "dp//", are skipped, and a new code is
  		// appended with a comma.
  		if(!list.contains(productCode) && !"".equals(productCode)){
			
  			if(!"".equals(wishListStr)) // append product code to existing wish list
  			{
  				wishListStr = wishListStr + "," + productCode;
  			}
  			else{
  				wishListStr = productCode;
  			}
				
  			editor.putString("wish_list", wishListStr);
  			   		
        	editor.commit();
  		}
  		 
  		
	}
		
}

/*
 * Shows a drag-sortable list of menu titles and launches the screen for a tapped title. Titles
 * start from the caller's "defaultItems" extra. A comma-joined order saved under the "sorted_key"
 * extra replaces them when present. The drop and remove listeners change the adapter, keep
 * sortedArr in step for click lookups and save the new order. A click maps the title to an
 * activity class through Util.getTitleMap, applies tab-3 overrides or opens a browser, and
 * otherwise falls back to WebviewList. When that activity returns RESULT_OK, the whole screen is
 * rebuilt by calling onCreate again.
 */
package com.zalnotec;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SortedItems extends ListActivity {
	
    /**
     * These initial values are replaced in onCreate by the intent extras and any saved order.
     */
    private String[] sortedArr = Constants.moreNewsItems;
    private ArrayList<String> array = new ArrayList<String>(Arrays.asList(sortedArr));
    private ArrayAdapter<String> adapter;
    private String sorted_key ="SORTED_MORE_ITEMS";
    /**
     * Request code for launched screens; onActivityResult rebuilds only for this code.
     */
    private final static int ACTIVITY_ID = 1;
    /**
     * Stays 1 when the intent carries no "tabId" extra.
     */
    private int tabId = 1;
    private Context myApp = this;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        setContentView(R.layout.touch_list_items);
    	
        tabId = getIntent().getIntExtra("tabId", tabId);
        sorted_key = getIntent().getStringExtra("sorted_key");
        sortedArr = getIntent().getStringArrayExtra("defaultItems");
        array =  new ArrayList<String>(Arrays.asList(sortedArr));
        
    	final SharedPreferences mPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
    	
    	// getting sorted list from SharedPreferences
		String sortedMoreTitles = mPrefs.getString(sorted_key, null);
		if(sortedMoreTitles != null) {
	        // The saved order is split on commas, so titles must not contain commas; "A,B,C" gives
	        // three rows.
	        sortedArr = sortedMoreTitles.split(",");
	        array =  new ArrayList<String>(Arrays.asList(sortedArr));	
		}
	    
        // ArrayAdapter keeps the given list, so adapter.remove and insert change array itself,
        // which onRemove relies on.
        this.adapter = new EditListAdapter(this, R.layout.touch_list_row_text_only, array);
        setListAdapter(this.adapter);
        
        // listview divider
        Drawable divHorizontal = getListView().getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
        getListView().setDivider(divHorizontal);
        
        // The layout's list view must be a TouchListView for this cast to succeed.
        TouchListView tlv = (TouchListView) getListView();
        tlv.setDropListener(onDrop);
        tlv.setRemoveListener(onRemove);
        
        tlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {      
               
                try {
                   
                    @SuppressWarnings("rawtypes")
                    HashMap map = Util.getTitleMap(Constants.mAppClass, ":");
                    // position indexes sortedArr, which onDrop and onRemove keep in the same order
                    // as the rows.
                    String searchStr = sortedArr[position];
                    
                    //get full class name
                    String classStr = (getClass().getPackage()+"."+map.get(searchStr)).replace("package", "").trim();							
                    
                    @SuppressWarnings("rawtypes")
                    Class myClass = WebviewList.class;
                    
                    if(map.get(sortedArr[position]) != null) { //class name found
                        myClass = Class.forName(classStr);
                    }
                    
                    // Tabs 1 and 2 add no overrides, so only the map lookup or the WebviewList
                    // fallback applies to them.
                    if(tabId == 1) {
                        
                    }
                    
                    if(tabId == 2) {
                        
                    }
                    
                    // Exact-title overrides for tab 3; the three browser titles start their page
                    // and return before any startActivityForResult.
                    if(tabId == 3) {
                        if("Categories".equals(searchStr)) myClass = DealsCategoryList.class;
                        if("Deals@Twitter".equals(searchStr)) myClass = Twitter4Stock.class;                         
                        if("Top Deal Sites".equals(searchStr)) myClass = DealsSiteSortedItems.class;
                        if("Store Deals".equals(searchStr)) myClass = FeaturedDeals.class;
                        if("Search Product".equals(searchStr)) {
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.google.com/shopping?hl=en" ) );                           
                            startActivity(launchBrowser);
                            return;
                        }
                        
                        if("Amazon Search".equals(searchStr)) {
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.amazon.com/s/ref=nb_sb_noss?field-keywords=sampleShop" ) );                           
                            startActivity(launchBrowser);
                            return;
                        }
                        
                        if("Settings".equals(searchStr)) myClass = Settings.class;
                        if("About".equals(searchStr)) myClass = About.class;      
                        
                        if("Sunday Ads".equals(searchStr)) {
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.sundaysaver.com/" ) );                           
                            startActivity(launchBrowser);
                            return;
                        }
                        
                    }
                    
                    // Every launched screen gets the title and an empty "url" extra.
                    Intent myIntent = new Intent(myApp, myClass);			      
                    Bundle myData = new Bundle();			 
                    myData.putString("title", searchStr);
                    myData.putString("url", "");			               				       
                    myIntent.putExtras(myData);
                    
                    startActivityForResult(myIntent, ACTIVITY_ID);                        
                    
                } catch(Exception ex) {
                    ex.printStackTrace();
                }           
            }
        });
    
   
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			this.setResult(RESULT_OK, i);
			finish();
		}
		return false;
	}

	/***********************************************
	 * onActivityResult: called when a started activity returns
	 ***********************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		
		// Only a RESULT_OK return for ACTIVITY_ID triggers the rebuild.
		if (RESULT_OK == resultCode) {
		    switch (requestCode) {
		    case ACTIVITY_ID:
		        // Re-running onCreate re-reads the intent extras and the saved order and rebuilds
		        // the adapter and listeners, so changes saved by the child screen show up.
		        onCreate(null); 
		        break;
		    }
		}
	}
		
	
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
	    @Override
	    public void drop(int from, int to) {
	        
	        try {
	            
	        	// Moving the item in the adapter also moves it in array, the adapter's backing
	        	// list.
	        	String item = adapter.getItem(from);
	        	
	            adapter.remove(item);
                adapter.insert(item, to);
            
	            // Save sorted items in shared prefs	            
                final SharedPreferences mPrefs = getSharedPreferences("MY_PORTFOLIO_TITLES",
                            Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = mPrefs.edit();
	        
                String sortedMoreTitles = mPrefs.getString(sorted_key, null);                
                
                // Without a saved order, sortedArr keeps its current order, which matches the rows
                // before this drop.
                if (sortedMoreTitles != null) {
                    sortedArr = sortedMoreTitles.split(",");
                }
	            
	            ArrayList<String> list = new ArrayList<String>(Arrays.asList(sortedArr));	           
	            
	            // Example: from 0 to 2 on [A,B,C]: removing A leaves [B,C], and adding at 2 gives
	            // [B,C,A], matching the adapter.
	            String tmp = list.get(from);
	            list.remove(from);
	            list.add(to, tmp);
	                        
	            // back to string separated by comma
                sortedMoreTitles = Util.listToString(list, ",");
	          
                sortedArr = sortedMoreTitles.split(",");
                
                // The remove comes first: a later remove of the same key would undo the put.
                editor.remove("SORTED_MORE_ITEMS");
                // saving sorted items
                editor.putString(sorted_key, sortedMoreTitles);
                // commit writes synchronously, so a rebuild right after reads this order.
                editor.commit();
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
	    }
	};

    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
	    @Override
	    public void remove(int which) {
	        // Removal updates the adapter, sortedArr and the saved order together, so clicks and
	        // later drops still match the rows.
	        adapter.remove(adapter.getItem(which));
	        // array already lacks the removed row because the adapter shares it, so the joined
	        // string is the new order.
	        String sortedMoreTitles = Util.listToString(array, ",");
	        sortedArr = sortedMoreTitles.split(",");
	        getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE).edit().putString(sorted_key, sortedMoreTitles).commit();
	    }
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Each row shows the title, its 1-based position and a colored square.
	 */
	class EditListAdapter extends ArrayAdapter<String> {
		
		private int textViewResourceId;
		private List<String> items;

		public EditListAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.textViewResourceId = textViewResourceId;
			
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) { 
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(textViewResourceId, parent, false);
			}
			
			TextView textView = (TextView)convertView.findViewById(R.id.text1);
			textView.setTextSize(18f);
			String url = items.get(position);
			textView.setText(url);
			
			TextView numberView = (TextView)convertView.findViewById(R.id.number);
			// Position 0 shows "1".
			numberView.setText(""+(position+1));
			
			LinearLayout bg = (LinearLayout)convertView.findViewById(R.id.icon);
			
			int newColor = Color.CYAN;			
			
			try {
				
				// Positions past the palette get a random palette color, picked anew on each
				// getView, so such a row's color can change on scroll; an empty palette makes
				// nextInt throw, and the catch leaves CYAN.
				if(Constants.colors.length <= position) {
					Random rn = new Random();
					int range = Constants.colors.length;
					int tmp = rn.nextInt(range);
					newColor = Constants.colors[tmp];
				} else {
					newColor = Constants.colors[position];
				}
				
			} catch(Exception ex) {
				ex.printStackTrace();				
			}			
				
			bg.setBackgroundColor(newColor);
			
			return convertView;
		}
	}
	
}

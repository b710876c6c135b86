/*
 * Lets the user view, open, add, reorder and delete a comma-separated list of strings saved under
 * TWITTER_LIST in the MY_PORTFOLIO_TITLES preferences, defaulting to
 * Twitter4Stock.mTwitterConstants when nothing is saved. onCreate loads that string into
 * twitterStr and twitterList, binds a TwitterEditAdapter over the list to the TouchListView, and
 * wires the tap, add, drag and swipe-remove handlers. Each edit rebuilds a list from twitterStr or
 * the saved string, joins it back with commas and commits it. The add and confirm-delete paths
 * then call onCreate(null), so the whole screen is rebuilt from preferences.
 */
package com.zalnotec;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TwitterEditList extends ListActivity {
	private TwitterEditAdapter adapter = null;
	final Handler mainHandler = new Handler();
	private ListView mListView;
	private Context myApp = this;
	/**
	 * Comma-joined copy of the saved list. The add, delete, drag and remove paths all start from
	 * this value or write it back, so it has to match TWITTER_LIST between edits.
	 */
	private String twitterStr;
	private ArrayList<String> twitterList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.setThemeActionBar(this, true);        

		setContentView(R.layout.twitter_edit_list);

		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0); // 0 - for private mode

		// Falls back to the constants joined with commas, so a first run shows the built-in list.
		twitterStr = settings.getString("TWITTER_LIST", Util.arrayToString(Twitter4Stock.mTwitterConstants,","));
		// String.split drops trailing empty fields, so a saved "a,b," gives just the two rows a
		// and b.
		String [] anArray = twitterStr.split(",");
		twitterList = new ArrayList <String> (Arrays.asList(anArray));

		mListView = getListView();
		final ImageButton addButton = (ImageButton) findViewById(R.id.addTwitter);
		final EditText twitterItem = (EditText)findViewById(R.id.twitterItem);
		adapter = new TwitterEditAdapter(myApp, R.layout.touch_list_row, twitterList);
		setListAdapter(adapter);
		mListView.setDivider(new ColorDrawable(Color.BLACK));
		mListView.setDividerHeight(1);

		// set the custom listener
		TouchListView tlv = (TouchListView) getListView();
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String sym = twitterList.get(i);
				Intent myIntent = new Intent(myApp, Twitter4Stock.class);
				Bundle bundle = new Bundle();
				bundle.putString("TWITTER_ITEM", sym);
				myIntent.putExtras(bundle);
				myApp.startActivity(myIntent);	
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String myStr = twitterItem.getText().toString();

				if ("".equals(myStr)){
					return;
				}

				// Prevents a leading comma: with twitterStr "a" and input "b" the saved value
				// becomes "a,b", while an empty twitterStr yields just "b".
				if ((twitterStr == null) || ("".equals(twitterStr))) {
					twitterStr = myStr;
				} else {
					twitterStr = twitterStr + ',' + myStr;
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("TWITTER_LIST", twitterStr);

				// commit writes synchronously, so the onCreate call below reads back the new
				// value.
				editor.commit();

				twitterItem.setHint(myStr);
				twitterItem.setText("");

				// rebuild the list from the saved preferences
				onCreate(null);
			}
		});        

	}

	// taking care of back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back ends the screen with RESULT_OK and an empty Intent; the method returns false for
		// every key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, new Intent());
			TwitterEditList.this.finish();
		}
		return false;
	}

	/**
	 * Reuses recycled rows, shows each string at 18sp in text1, and routes the row's delete icon
	 * to deleteOneItem with that row's string and position.
	 */
	class TwitterEditAdapter extends ArrayAdapter<String> {

		private List<String> items;
		private int textViewResourceId;

		public TwitterEditAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The delete listener is set again on every bind, so a recycled row always acts on the
			// position it now shows.
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}

			TextView tv = (TextView) v.findViewById(R.id.text1);
			tv.setTextSize(18.0f);
			tv.setText(items.get(position));

			ImageView iv = (ImageView) v.findViewById(R.id.delete);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String item = items.get(position);
					deleteOneItem(item, position);
				}
			}); 

			return v;
		}
	}

	/**
	 * On Yes the item is removed from a list rebuilt from twitterStr, the result is committed and
	 * the screen rebuilt; No only closes the dialog.
	 */
	private void deleteOneItem (final String item, final int position) {
		new AlertDialog.Builder(myApp)
		.setTitle("Delete confirmation?")
		.setMessage("Are you sure that you want to delete twitter: " + item + "?")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
				SharedPreferences.Editor editor = settings.edit();   							
				String[] anArray = twitterStr.split(",");
				List <String> wordList = new ArrayList (Arrays.asList(anArray));
				// remove(Object) drops only the first equal entry: deleting a from "a,b,a" saves
				// "b,a".
				wordList.remove(item);
				editor.putString("TWITTER_LIST", Util.listToString(new ArrayList<String>(wordList), ","));
				editor.commit();       
				onCreate(null);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();

	}    

	// Reorders the adapter and the saved list when an item is dragged
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() 
	{
		@Override
		public void drop(int from, int to) 
		{
			// The adapter is reordered first so the visible rows move at once; from and to are
			// positions reported by TouchListView.
			String item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);

			SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
			SharedPreferences.Editor editor = settings.edit();   							

			// This re-reads the saved string instead of the adapter; twitterStr then takes the
			// reordered value, so later adds and deletes start from it.
			twitterStr = settings.getString("TWITTER_LIST", Util.arrayToString(Twitter4Stock.mTwitterConstants,","));
			String[] anArray = twitterStr.split(",");
			twitterList = new ArrayList<String>(Arrays.asList(anArray)); 

			// The same move is applied to the saved list: with "a,b,c", from 0 and to 2 give [b,
			// c] and then [b, c, a], saved as "b,c,a".
			item = twitterList.get(from);
			twitterList.remove(from);
			twitterList.add(to, item);
			twitterStr = Util.listToString(twitterList, ",");
			editor.putString("TWITTER_LIST", twitterStr);
			editor.commit();       
		}
	};

	// Removes the item from the adapter and the saved list
	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() 
	{
		public void remove(int which) 
		{
			// Removes by position from both the adapter and a list rebuilt from twitterStr: with
			// "a,b,c" and which 1, the saved value becomes "a,c".
			adapter.remove(adapter.getItem(which));
			twitterList = new ArrayList<String>(Arrays.asList(twitterStr.split(",")));
			twitterList.remove(which);
			twitterStr = Util.listToString(twitterList, ",");
			getSharedPreferences("MY_PORTFOLIO_TITLES", 0).edit().putString("TWITTER_LIST", twitterStr).commit();
		}
	};




}

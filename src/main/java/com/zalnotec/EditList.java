package com.zalnotec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reorders and removes the chosen names saved under the ITEM_LIST_KEY preference; the name;url
 * pairs under ITEM_PAIR_LIST_KEY lose the removed names. Add opens DealsList with the same keys.
 */
public class EditList extends AppCompatActivity {
	private static final int ADD_ID = 0;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> array;
	private String list_key;
	private String list_pair_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setThemeActionBar(this, true);
		setContentView(R.layout.touch_list_items);
		setTitle("Edit List");

		list_key = getIntent().getStringExtra("ITEM_LIST_KEY");
		list_pair_key = getIntent().getStringExtra("ITEM_PAIR_LIST_KEY");

		// Nothing saved yet means the defaults the owning screen and DealsList start from.
		String defaultStr = Util.arrayToString(Constants.defaultDeals, ",");
		if ("SITE_LIST".equals(list_key)) {
			defaultStr = Util.arrayToString(Util.getTitles(Constants.deals_sites, ";"), ",");
		}
		if ("FEATURE_LIST".equals(list_key)) {
			defaultStr = Util.arrayToString(Util.getTitles(Constants.mFeaturedDealsUrl, ";"), ",");
		}
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		array = Util.strToList(settings.getString(list_key, defaultStr));
		adapter = new ArrayAdapter<String>(this, R.layout.touch_list_row_text_only, R.id.text1, array);

		TouchListView tlv = (TouchListView) findViewById(android.R.id.list);
		tlv.setAdapter(adapter);
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
	}

	// Saves the names in their shown order; pairs are looked up by name, so their order stays.
	private void saveList(String listPairStr) {
		SharedPreferences settings = getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(list_key, Util.listToString(array, ","));
		editor.putString(list_pair_key, listPairStr);
		editor.commit();
	}

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The adapter wraps array, so remove and insert reorder it.
			String item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			saveList(getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getString(list_pair_key, null));
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			String name = adapter.getItem(which);
			adapter.remove(name);
			saveList(Util.removePairPerName(getSharedPreferences("MY_PORTFOLIO_TITLES", 0).getString(list_pair_key, null), name));
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_ID, 0, "Add").setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ADD_ID) {
			Intent nextActivityIntent = new Intent(this, DealsList.class);
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_LIST_KEY", list_key);
			bundle.putString("ITEM_PAIR_LIST_KEY", list_pair_key);
			nextActivityIntent.putExtras(bundle);
			startActivity(nextActivityIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
		return false;
	}
}

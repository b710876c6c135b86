/*
 * Shows deal categories as an expandable list and opens CategoryDeals for a tapped subcategory.
 * onCreate has getCategories fill two parallel lists from Constants.category and wraps them in a
 * SimpleExpandableListAdapter. It keeps a reference to the child list so the click listener can
 * look up the tapped subcategory by group and child position. The action bar's Up button behaves
 * like Back.
 */
package com.zalnotec;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealsCategoryList extends ExpandableListActivity {
	private ExpandableListAdapter mAdapter;
	/**
	 * CATEGORY and SUBCATEGORY are map keys: the adapter's from-arrays use them to bind each group
	 * and child map to text1, and the click listener reads SUBCATEGORY back.
	 */
	private String CATEGORY = "CATEGORY";
	private String SUBCATEGORY = "SUBCATEGORY";
	private Context myApp = this;
	Menu mMenu;
	ArrayList<String> categoryList;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setThemeActionBar(this, true);

		// The same horizontal divider drawable is drawn both between groups and between children.
		final Resources res = getExpandableListView().getResources();
		final Drawable groupIndicator = res.getDrawable(android.R.drawable.divider_horizontal_bright);
		getExpandableListView().setDivider(groupIndicator);
		getExpandableListView().setChildDivider(groupIndicator);

		/* Create the Adapter with the built expandableList */
		List<Map<String, String>> expandableListGroup = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> expandableListChild = new ArrayList<List<Map<String, String>>>();
		getCategories(expandableListGroup, expandableListChild);
		// Group rows use the app's own layout while child rows use the platform layout of the same
		// name; both bind a single key to android.R.id.text1.
		mAdapter = new SimpleExpandableListAdapter(this, expandableListGroup, R.layout.simple_expandable_list_item_1,
				new String[] { CATEGORY }, new int[] { android.R.id.text1 }, expandableListChild,
				android.R.layout.simple_expandable_list_item_1, new String[] { SUBCATEGORY },
				new int[] { android.R.id.text1 });
		// This is the same list object the adapter holds, made final so the anonymous listener can
		// capture it.
		final List<List<Map<String, String>>> childData = expandableListChild;
		setListAdapter(mAdapter);

		/* OnChildClickListener is used while clicking the child elements in the
		 * list */
		getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition indexes the outer list and childPosition the inner one, in the
				// order getCategories added them.
				String subcategory = childData.get(groupPosition).get(childPosition).get(SUBCATEGORY);
				Intent nextActivityIntent = new Intent(myApp, CategoryDeals.class);
				Bundle bundle = new Bundle();
				bundle.putString("subcategory", subcategory);
				nextActivityIntent.putExtras(bundle);
				startActivity(nextActivityIntent);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
	}

	/**
	 * Fills both lists in step: group i in expandableListGroup and child list i in
	 * expandableListChild belong to the same category.
	 */
	private int getCategories(List<Map<String, String>> expandableListGroup,
			List<List<Map<String, String>>> expandableListChild) {
		// The loop bound is the raw entry count, so catArr is indexed as though getTitles yields
		// one title per entry of Constants.category.
		int count = Constants.category.length;
		String[] catArr = Util.getTitles(Constants.category, ":");

		for (int i = 0; i < count; i++) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			expandableListGroup.add(curGroupMap);
			curGroupMap.put(CATEGORY, catArr[i]); // Parent View in each
													// Expandable List
			Map<String, String> catToSubCatMap = Util.getTitleMap(Constants.category, ":");
			String subCatArr[] = catToSubCatMap.get(catArr[i]).split(",");
			List<Map<String, String>> curChildList = new ArrayList<Map<String, String>>();
			for (int j = 0; j < subCatArr.length; j++) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				curChildMap.put(SUBCATEGORY, subCatArr[j]);
				curChildList.add(curChildMap);
			}
			expandableListChild.add(curChildList);
		}
		// onCreate ignores this return value.
		return catArr.length;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the action bar's Up button; it goes back the same way as the Back
		// key.
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

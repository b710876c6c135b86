/*
 * Robolectric tests drive the list-editing screens with synthetic touches, item clicks, menu items
 * and the back key, then check both the rows shown and the comma-joined strings saved in the
 * shared preferences. touch builds a down, move and up sequence whose timing and sideways travel
 * decide between a drag that reorders and a fling that removes. next pops the next launched
 * activity and checks its class, and assertKeys checks which two preference keys were passed to
 * it. All tests read and write the same preferences file through TestSupport.prefs, and screens
 * started with seeded keys show those lists right after setup.
 */
package com.zalnotec;

import static com.zalnotec.FeedsTest.rows;
import static com.zalnotec.TestSupport.prefs;
import static com.zalnotec.TestSupport.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 13, 14, 16, 18 and 21 (TwitterEditList): the lists a user reorders and edits. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Application context the starting intents are built against.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * One back-key down event, reused wherever a test presses back through onKeyDown.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/** A finger on row from, moved to row to and lifted: slowly drops it there, quickly sideways flings it away. */
	static void touch(ListView list, int from, int to, boolean fling) {
		// Idling first lets the list lay out its rows, since getChildAt returns only attached
		// children; from and to therefore index rows currently on screen.
		shadowOf(Looper.getMainLooper()).idle();
		View a = list.getChildAt(from);
		View b = list.getChildAt(to);
		// Each finger position is the vertical centre of a row, so a row spanning 100 to 200
		// pixels is touched at 150.
		float y0 = (a.getTop() + a.getBottom()) / 2f;
		float y1 = (b.getTop() + b.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		// A drag spends 500 ms per step with x held at 10, while a fling spends 20 ms per step and
		// moves x from 10 to 150 to 300, about 7 pixels per millisecond sideways.
		int step = fling ? 20 : 500;
		// All three events share down time t, and their event times rise by one step each.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, fling ? 150 : 10, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * step, MotionEvent.ACTION_UP, fling ? 300 : 10, y1, 0));
	}

	static Intent next(Activity a, Class<?> screen) {
		// Consecutive calls check consecutive launches; if nothing was started, i is null and the
		// next line throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static void assertKeys(Intent i, String list, String pairs) {
		// Screens pass the keys of the name list and of the matching name;url pair list, not the
		// lists themselves.
		assertEquals(list, i.getStringExtra("ITEM_LIST_KEY"));
		assertEquals(pairs, i.getStringExtra("ITEM_PAIR_LIST_KEY"));
	}

	@Test
	public void editListReordersAndRemovesByTouchAddsAndReturns() {
		// Both lists are committed before the activity is built, because the rows asserted right
		// after setup come from them.
		prefs().edit().putString("FEATURE_LIST", "Walmart Electronics,Walmart Apparel,Walmart Baby")
				.putString("FEATURE_PAIR_LIST", "Walmart Electronics;http://e,Walmart Apparel;http://a,Walmart Baby;http://b").commit();
		Intent start = new Intent(ctx, EditList.class).putExtra("ITEM_LIST_KEY", "FEATURE_LIST")
				.putExtra("ITEM_PAIR_LIST_KEY", "FEATURE_PAIR_LIST");
		EditList app = Robolectric.buildActivity(EditList.class, start).setup().get();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		assertEquals(asList("Walmart Electronics", "Walmart Apparel", "Walmart Baby"), rows(list));

		// Dragging row 0 onto row 2 moves it to the end and shifts the others up one, and the new
		// order is written to FEATURE_LIST at once.
		touch(list, 0, 2, false);
		assertEquals(asList("Walmart Apparel", "Walmart Baby", "Walmart Electronics"), rows(list));
		assertEquals("Walmart Apparel,Walmart Baby,Walmart Electronics", prefs().getString("FEATURE_LIST", null));
		// Flinging row 0, now the apparel entry, removes it from both lists; the pair list keeps
		// its seeded order minus that pair, so the drag above did not reorder it.
		touch(list, 0, 0, true);
		assertEquals("Walmart Baby,Walmart Electronics", prefs().getString("FEATURE_LIST", null));
		assertEquals("Walmart Electronics;http://e,Walmart Baby;http://b", prefs().getString("FEATURE_PAIR_LIST", null));

		// Menu item 0 opens the catalogue on the same two keys, so it edits the same lists.
		app.onOptionsItemSelected(new RoboMenuItem(0));
		assertKeys(next(app, DealsList.class), "FEATURE_LIST", "FEATURE_PAIR_LIST");
		// Back ends the screen with RESULT_OK.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
		assertTrue(app.isFinishing());
	}

	@Test
	public void catalogueChecksSavedNamesAndSavesNamesAndPairs() {
		// Two sites are already saved, so their catalogue rows should start checked.
		prefs().edit().putString("SITE_LIST", "Bargainist,Buxr")
				.putString("SITE_PAIR_LIST", "Bargainist;http://bargainist.com/,Buxr;http://buxr.com/").commit();
		Intent start = new Intent(ctx, DealsList.class).putExtra("ITEM_LIST_KEY", "SITE_LIST")
				.putExtra("ITEM_PAIR_LIST_KEY", "SITE_PAIR_LIST");
		DealsList app = Robolectric.buildActivity(DealsList.class, start).setup().get();
		ListView list = (ListView) app.findViewById(R.id.listview);
		// The adapter is set only after a background load posts back; the extra idle lets the
		// check marks be applied before they are read.
		waitUntil(() -> list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		// The catalogue has 40 entries, and the checks show the two saved sites at positions 0 and
		// 3.
		assertEquals(40, list.getCount());
		assertEquals("Brickseek", list.getItemAtPosition(39));
		assertEquals(asList(true, false, false, true), asList(list.isItemChecked(0), list.isItemChecked(1),
				list.isItemChecked(2), list.isItemChecked(3)));

		// Clicking unchecked position 1 appends that site to the end of both lists, its address
		// taken from the catalogue.
		shadowOf(list).performItemClick(1);
		assertEquals("Bargainist,Buxr,Ben's Bargains", prefs().getString("SITE_LIST", null));
		assertEquals("Bargainist;http://bargainist.com/,Buxr;http://buxr.com/,Ben's Bargains;http://bensbargains.net/",
				prefs().getString("SITE_PAIR_LIST", null));
		// Clicking checked position 0 removes that site's name and pair, leaving the rest in
		// order.
		shadowOf(list).performItemClick(0);
		assertEquals("Buxr,Ben's Bargains", prefs().getString("SITE_LIST", null));
		assertEquals("Buxr;http://buxr.com/,Ben's Bargains;http://bensbargains.net/", prefs().getString("SITE_PAIR_LIST", null));
		// With the pair list gone, checking position 0 again starts a new pair list holding only
		// that site, so a missing list counts as empty.
		prefs().edit().remove("SITE_PAIR_LIST").commit();
		shadowOf(list).performItemClick(0);
		assertEquals("Bargainist;http://bargainist.com/", prefs().getString("SITE_PAIR_LIST", null));

		// Back from the catalogue opens EditList on the same keys.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertKeys(next(app, EditList.class), "SITE_LIST", "SITE_PAIR_LIST");
	}

	@Test
	public void topDealSitesKeepDraggedOrderRemoveOpenEditAndReset() {
		// No site list is seeded, so the screen shows its 38 default sites.
		DealsSiteSortedItems app = Robolectric.buildActivity(DealsSiteSortedItems.class).setup().get();
		ListView list = (ListView) app.findViewById(android.R.id.list);
		assertEquals(38, list.getCount());
		// Only prefixes are checked: dragging row 0 to row 2 puts the first default site third,
		// and the whole order is saved.
		touch(list, 0, 2, false);
		assertTrue(prefs().getString("SITE_LIST", "").startsWith("Ben's Bargains,BradsDeals,Bargainist,Buxr,"));
		// Dragging row 2 back to row 0 restores the default start.
		touch(list, 2, 0, false);
		assertTrue(prefs().getString("SITE_LIST", "").startsWith("Bargainist,Ben's Bargains,BradsDeals,Buxr,"));
		// A fling removes the first site from both the rows and the saved list.
		touch(list, 0, 0, true);
		assertEquals("Ben's Bargains", rows(list).get(0));
		assertTrue(prefs().getString("SITE_LIST", "").startsWith("Ben's Bargains,BradsDeals,Buxr,"));

		// Clicking a row opens LoadSiteUrl with that site's name and address as the title and url
		// extras.
		shadowOf(list).performItemClick(1);
		Intent site = next(app, LoadSiteUrl.class);
		assertEquals("BradsDeals", site.getStringExtra("title"));
		assertEquals("http://bradsdeals.com/", site.getStringExtra("url"));

		// The menu has to be built by onCreateOptionsMenu before its items can be found by id.
		Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		app.onOptionsItemSelected(menu.findItem(0));
		assertKeys(next(app, DealsList.class), "SITE_LIST", "SITE_PAIR_LIST");
		// Item 1 removes SITE_LIST and restarts this screen, which then falls back to its
		// defaults.
		app.onOptionsItemSelected(menu.findItem(1));
		assertNull(prefs().getString("SITE_LIST", null));
		next(app, DealsSiteSortedItems.class);
	}

	@Test
	public void moreOpensEachItemsScreenAndKeepsDraggedOrder() {
		// The extras pick the key the order is saved under and the default items shown while
		// nothing is saved.
		Intent start = new Intent(ctx, SortedItems.class).putExtra("tabId", 3).putExtra("sorted_key", "SORTED_MORE_ITEMS")
				.putExtra("defaultItems", Constants.moreNewsItems);
		SortedItems app = Robolectric.buildActivity(SortedItems.class, start).setup().get();
		ListView list = app.getListView();
		// Each item opens its own screen: position 3 goes to FeaturedDeals, 2 to DealsCategoryList
		// and 0 to a web address.
		shadowOf(list).performItemClick(3);
		assertEquals("Store Deals", next(app, FeaturedDeals.class).getStringExtra("title"));
		shadowOf(list).performItemClick(2);
		next(app, DealsCategoryList.class);
		shadowOf(list).performItemClick(0);
		assertEquals(Uri.parse("http://www.google.com/shopping?hl=en"), shadowOf(app).getNextStartedActivity().getData());

		// Dragging row 0 to row 2 saves the full nine-item order under SORTED_MORE_ITEMS.
		touch(list, 0, 2, false);
		assertEquals("Amazon Search,Categories,Search Product,Store Deals,Deals@Twitter,Sunday Ads,Top Deal Sites,Settings,About",
				prefs().getString("SORTED_MORE_ITEMS", null));
		// Position 2 now opens the web address position 0 opened before, so the target follows the
		// item, not its position.
		shadowOf(list).performItemClick(2);
		assertEquals(Uri.parse("http://www.google.com/shopping?hl=en"), shadowOf(app).getNextStartedActivity().getData());
		// A second activity built from the same intent reads the saved order, so this drag of row
		// 3 to row 0 shows up there.
		touch(list, 3, 0, false);
		SortedItems again = Robolectric.buildActivity(SortedItems.class, start).setup().get();
		assertEquals(asList("Store Deals", "Amazon Search", "Categories", "Search Product"), rows(again.getListView()).subList(0, 4));
		// Flinging row 1 removes it, so the click at row 1 reaches the item that was below it.
		touch(again.getListView(), 1, 1, true);
		shadowOf(again.getListView()).performItemClick(1);
		assertEquals("Categories", next(again, DealsCategoryList.class).getStringExtra("title"));
	}

	@Test
	public void twitterAccountsAddDeleteReorderAndOpen() {
		// No accounts are seeded before setup.
		TwitterEditList app = Robolectric.buildActivity(TwitterEditList.class).setup().get();
		EditText name = (EditText) app.findViewById(R.id.twitterItem);
		View add = app.findViewById(R.id.addTwitter);
		// Add with an empty name saves nothing, so TWITTER_LIST stays absent.
		add.performClick();
		assertNull(prefs().getString("TWITTER_LIST", null));

		name.setText("brickseek");
		// The first real add saves four built-in accounts followed by the new one.
		add.performClick();
		assertEquals("dealnews,slickdeals,woot,bradsdeals,brickseek", prefs().getString("TWITTER_LIST", null));
		ListView list = app.getListView();
		// Dragging reorders and saves the accounts as on the other lists.
		touch(list, 0, 2, false);
		assertEquals("slickdeals,woot,dealnews,bradsdeals,brickseek", prefs().getString("TWITTER_LIST", null));
		name.setText("woot2");
		// A later add appends to the end of the saved order.
		add.performClick();
		assertEquals("slickdeals,woot,dealnews,bradsdeals,brickseek,woot2", prefs().getString("TWITTER_LIST", null));

		list = app.getListView();
		// A fresh row from the adapter serves only to reach the delete button of position 1.
		list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("woot"));
		// Removal happens only through the confirmation's positive button, and idling applies the
		// posted change.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("slickdeals,dealnews,bradsdeals,brickseek,woot2", prefs().getString("TWITTER_LIST", null));

		list = app.getListView();
		// Clicking an account opens Twitter4Stock with its name in TWITTER_ITEM.
		shadowOf(list).performItemClick(1);
		assertEquals("dealnews", next(app, Twitter4Stock.class).getStringExtra("TWITTER_ITEM"));
		// The fling removes the first account, and the drag then moves dealnews behind the next
		// two, giving the saved order below.
		touch(list, 0, 0, true);
		touch(list, 0, 2, false);
		assertEquals("bradsdeals,brickseek,dealnews,woot2", prefs().getString("TWITTER_LIST", null));
		// None of these actions closes the screen.
		assertFalse(app.isFinishing());
	}
}

/*
 * Checks the screens that show one feed at a time, along with the home-screen widget and its
 * configuration. Tests build a screen, wait until its list has an adapter, and compare the text1
 * of each row, then click, share or swipe and read the started intents. Preferences name the feeds
 * and accounts. WidgetProvider's static worker and feed cache are shared by every widget. The
 * helpers simulate a long-press share, swipes and widget placement, and drawn() waits for the
 * widget's background work before reading it.
 */
package com.zalnotec;

import static com.zalnotec.TestSupport.prefs;
import static com.zalnotec.TestSupport.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11, 12, 15, 17, 21 (Twitter4Stock) and 24: the screens that show one feed at a time. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * Each test gets the Robolectric application as its context.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		// Every row view is built fresh, with a null convertView, and only its text1 is read.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(list.getAdapter().getView(i, null, list), R.id.text1));
		}
		return texts;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static ListView loaded(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// An adapter is set only once the feed has loaded, so its presence marks the end of
		// loading.
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	static Intent opened(Activity a, String link) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A link opens as an ACTION_VIEW intent whose data is the parsed URI.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(link), i.getData());
		return i;
	}

	/** The long-press menu's share item (id 11) on a row, as the list hands it over. */
	static Intent shared(Activity a, ListView list, int position) {
		// The position doubles as the row id, and the screen reads the position from the menu
		// info.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
		// A plain RoboMenuItem carries no menu info, so an anonymous subclass returns it for the
		// share item.
		a.onContextItemSelected(new RoboMenuItem(11) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Sharing goes through a chooser, and the inner share intent is returned.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		// Down, move to the midpoint and up at y = 100 over 100 ms make one horizontal fling. A
		// start below the end drags right.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void dealFeedPagesEachShowTheirOwnFeed() {
		PagerList app = Robolectric.buildActivity(PagerList.class).setup().get();
		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		ListView[] pages = new ListView[2];
		// The pager's child order is not the page order, so the page laid out at left 0 is taken
		// as page 0.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			pages[page.getLeft() == 0 ? 0 : 1] = (ListView) page.findViewById(android.R.id.list);
		}
		waitUntil(() -> pages[0].getAdapter() != null && pages[1].getAdapter() != null);
		assertEquals(asList("Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD", "27-inch 1440p IPS Monitor",
				"Nintendo Switch OLED Bundle", "Samsung T7 Portable SSD 1TB"), rows(pages[0]));
		assertEquals(asList("Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD", "MacBook Air 13-inch M2",
				"27-inch 1440p IPS Monitor"), rows(pages[1]));
		// Row 1 of the second page opens that page's own link, not the first page's.
		shadowOf(pages[1]).performItemClick(1);
		opened(app, "https://www.dealcatcher.com/deal/macbook-air-m2");
	}

	@Test
	public void storeDealsPickFlingRefreshShareEditAndReload() {
		FeaturedDeals app = Robolectric.buildActivity(FeaturedDeals.class).setup().get();
		ListView list = loaded(app);
		assertEquals("Walmart Electronics", app.getTitle());
		assertEquals(asList("Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD", "Samsung 65-inch QLED 4K TV",
				"Canon EOS R50 Mirrorless Camera Kit"), rows(list));

		Gallery gallery = (Gallery) app.findViewById(R.id.gallery);
		ListAdapter before = list.getAdapter();
		// Gallery entry 2 switches the list to another store feed. A new adapter replaces the old
		// one, and the test waits for that.
		gallery.performItemClick(null, 2, 2);
		waitUntil(() -> list.getAdapter() != before);
		assertEquals(asList("Graco 4-in-1 Convertible Car Seat", "Huggies Diapers, 168 Count"), rows(list));

		ListAdapter baby = list.getAdapter();
		// A rightward swipe from the item at index 2 goes to the previous store, index 1.
		swipe(list, 100, 300);
		waitUntil(() -> list.getAdapter() != baby);
		assertEquals("Walmart Apparel", app.getTitle());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(asList("Levi's Women's 311 Shaping Skinny Jeans", "Men's Fleece Quarter-Zip Pullover"), rows(list));
		ListAdapter apparel = list.getAdapter();
		// A leftward swipe goes forward again, back to index 2.
		swipe(list, 300, 100);
		waitUntil(() -> list.getAdapter() != apparel);
		assertEquals("Walmart Baby", app.getTitle());

		ListAdapter shown = list.getAdapter();
		// Menu item 0 reloads the same feed into a new adapter.
		app.onMenuItemSelected(0, new RoboMenuItem(0));
		waitUntil(() -> list.getAdapter() != shown);
		assertEquals(2, list.getCount());
		// The shared text starts with the item's link on its own line.
		Intent share = shared(app, list, 1);
		assertEquals("Huggies Diapers, 168 Count", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.walmart.com/ip/huggies-168\n"));

		app.onMenuItemSelected(0, new RoboMenuItem(1));
		Intent edit = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(EditList.class.getName(), edit.getComponent().getClassName());
		assertEquals("FEATURE_LIST", edit.getStringExtra("ITEM_LIST_KEY"));
		assertEquals("FEATURE_PAIR_LIST", edit.getStringExtra("ITEM_PAIR_LIST_KEY"));
		// The edited list is stored by the test itself, as if the edit screen had saved it, before
		// the OK result comes back.
		prefs().edit().putString("FEATURE_LIST", "Amazon Hot Deals,Walmart Toys").commit();
		// On an OK result the screen rebuilds from the stored list: its first name becomes the
		// title and the gallery holds two entries.
		shadowOf(app).receiveResult(edit, Activity.RESULT_OK, new Intent());
		ListView reloaded = loaded(app);
		assertEquals("Amazon Hot Deals", app.getTitle());
		assertEquals(2, ((Gallery) app.findViewById(R.id.gallery)).getCount());
		assertEquals("Kindle Paperwhite 16GB", rows(reloaded).get(0));
	}

	@Test
	public void categorySubcategoryOpensItsFeedTapAndShare() {
		DealsCategoryList categories = Robolectric.buildActivity(DealsCategoryList.class).setup().get();
		ExpandableListView groups = categories.getExpandableListView();
		groups.expandGroup(4);
		// Flat positions count group headers. With groups 0 to 4 collapsed except group 4,
		// positions 0 to 4 are those five headers and position 5 is group 4's first child.
		shadowOf(groups).performItemClick(5);
		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals("Kitchen & Appliances", next.getStringExtra("subcategory"));

		CategoryDeals app = Robolectric.buildActivity(CategoryDeals.class, next).setup().get();
		ListView list = loaded(app);
		assertEquals("Kitchen & Appliances", app.getTitle());
		assertEquals(asList("Ninja 12-Cup Coffee Maker"), rows(list));
		shadowOf(list).performItemClick(0);
		opened(app, "https://www.dealcatcher.com/deal/ninja-coffee-maker");
		Intent share = shared(app, list, 0);
		assertEquals("Ninja 12-Cup Coffee Maker", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.dealcatcher.com/deal/ninja-coffee-maker\n"));
	}

	@Test
	public void siteViewerShowsRefreshesOpensInBrowserAndGoesBack() {
		Intent start = new Intent(ctx, LoadSiteUrl.class).putExtra("title", "Woot!").putExtra("url", "http://www.woot.com/");
		LoadSiteUrl app = Robolectric.buildActivity(LoadSiteUrl.class, start).setup().get();
		// The web view is the content view's first child.
		WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Woot!", app.getTitle());
		assertEquals("http://www.woot.com/", shadowOf(web).getLastLoadedUrl());
		// Menu item 0 reloads the page.
		app.onMenuItemSelected(0, new RoboMenuItem(0));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).pushEntryToHistory("http://www.woot.com/");
		shadowOf(web).pushEntryToHistory("http://www.woot.com/offers");
		// Menu item 1 opens the current history entry, the last one pushed, in a browser.
		app.onMenuItemSelected(0, new RoboMenuItem(1));
		opened(app, "http://www.woot.com/offers");
		// Back is consumed while the web view has history, so the screen moves to the previous
		// page and stays open.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://www.woot.com/", web.getUrl());
		assertFalse(app.isFinishing());
	}

	@Test
	public void twitterShowsTheChosenAccountsPostsAndOpensEdit() {
		Intent start = new Intent(ctx, Twitter4Stock.class).putExtra("TWITTER_ITEM", "woot");
		Twitter4Stock app = Robolectric.buildActivity(Twitter4Stock.class, start).setup().get();
		ListView list = loaded(app);
		assertEquals("woot", app.getTitle());
		assertEquals(asList("Today only: refurbished Dyson vacuums from $179.",
				"Woot-off starts at midnight: a new deal every few minutes."), rows(list));
		View row = list.getAdapter().getView(0, null, list);
		// Post times keep their raw form: three-letter day and month, two-digit day, time, a +0000
		// offset and a four-digit year.
		assertTrue(text(row, R.id.text3).matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\+0000 \\d{4}"));
		ImageView picture = (ImageView) row.findViewById(R.id.image);
		// The account picture loads in the background, so the test waits for a drawable.
		waitUntil(() -> picture.getDrawable() != null);

		ListAdapter woot = list.getAdapter();
		((Gallery) app.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		// Gallery entry 0 swaps in another account's posts.
		waitUntil(() -> list.getAdapter() != woot);
		assertEquals("dealnews", app.getTitle());
		assertEquals(3, list.getCount());

		// Options item 1 opens the account list editor for a result.
		app.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(TwitterEditList.class.getName(),
				shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	static Bitmap bitmap(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.image)).getDrawable();
		// A row without a drawable gives null, not an exception.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	/** Row 0's image is no image (no bitmap, as on a device), row 1's loads; one row view goes from row to row. */
	@Test
	public void recycledRowViewsShowTheirOwnRowsImage() {
		// Undecodable image data then yields no bitmap, so row 0's non-image address fails to
		// load.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		List<HashMap<String, String>> items = new ArrayList<>();
		// Both image keys get the same address so the same items serve FeedAdapter and JsonAdapter
		// rows.
		for (String image : asList("http://rss.dealcatcher.com/rss", "https://images.example/b.jpg")) {
			HashMap<String, String> item = new HashMap<>();
			item.put("image", image);
			item.put("profile_image_url", image);
			items.add(item);
		}
		FeedAdapter feed = new FeedAdapter(ctx, R.layout.rss_feed_row_image, items);
		View row = feed.getView(0, null, null);
		// A failed image hides the view entirely.
		waitUntil(() -> row.findViewById(R.id.image).getVisibility() == View.GONE);
		// When the same view is recycled for row 1, its image becomes visible again once the
		// bitmap loads.
		feed.getView(1, row, null);
		waitUntil(() -> bitmap(row) != null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
		// back to row 1 before row 0's image has failed again; a later load ends after that
		feed.getView(0, row, null);
		feed.getView(1, row, null);
		// A fresh adapter loading row 1 marks that earlier loads have ended, and the recycled view
		// must still be visible.
		View later = new FeedAdapter(ctx, R.layout.rss_feed_row_image, items).getView(1, null, null);
		waitUntil(() -> bitmap(later) != null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());

		JsonAdapter posts = new JsonAdapter(ctx, R.layout.json_feed_row_image, items, null);
		View post = posts.getView(1, null, null);
		waitUntil(() -> bitmap(post) != null);
		// The post view visits row 0 and comes back to row 1, and the stale load for row 0 must
		// not clear row 1's bitmap.
		posts.getView(0, post, null);
		posts.getView(1, post, null);
		View last = new JsonAdapter(ctx, R.layout.json_feed_row_image, items, null).getView(1, null, null);
		waitUntil(() -> bitmap(last) != null);
		assertTrue(bitmap(post) != null);
	}

	@Test
	public void failingFeedsLeaveAnEmptyListAndNoDialog() {
		// Both the feed address and the account are unreachable.
		prefs().edit().putString("FEATURE_PAIR_LIST", "Gone;https://gone.example/rss.xml")
				.putString("FEATURE_LIST", "Gone").putString("TWITTER_LIST", "nosuchaccount").commit();
		FeaturedDeals store = Robolectric.buildActivity(FeaturedDeals.class).setup().get();
		assertEquals(0, loaded(store).getCount());
		// The progress dialog is closed even when loading fails.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		Twitter4Stock twitter = Robolectric.buildActivity(Twitter4Stock.class).setup().get();
		assertEquals(0, loaded(twitter).getCount());
		// The title still names the failed account.
		assertEquals("nosuchaccount", twitter.getTitle());
	}

	@Test
	public void feedItemWithoutLinkShowsAndOpensNothing() {
		prefs().edit().putString("FEATURE_PAIR_LIST", "No Link;http://www.dealcatcher.com/merchant-rss/nolink")
				.putString("FEATURE_LIST", "No Link").commit();
		FeaturedDeals store = Robolectric.buildActivity(FeaturedDeals.class).setup().get();
		ListView list = loaded(store);
		assertEquals(asList("Store Gift Card Bonus"), rows(list));
		// A row without a link starts nothing when clicked.
		shadowOf(list).performItemClick(0);
		assertNull(shadowOf(store).getNextStartedActivity());
	}

	/** The screen the home screen opens when widget id is placed. */
	private WidgetConfigure configure(int id) {
		// The configure action and widget id are what the home screen sends when a widget is
		// placed.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, WidgetConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
	}

	/** The item widget id shows once the widget's worker has drawn what was asked of it so far. */
	private String drawn(AppWidgetManager widgets, int id) {
		// Pending main-thread work, such as update broadcasts, runs first.
		shadowOf(Looper.getMainLooper()).idle();
		// A marker task is queued on the provider's static worker and waited for, so the widget
		// text is read only after that task has run.
		AtomicBoolean done = new AtomicBoolean();
		((Executor) ReflectionHelpers.getStaticField(WidgetProvider.class, "worker")).execute(() -> done.set(true));
		waitUntil(done::get);
		return text(shadowOf(widgets).getViewFor(id), R.id.widget_content);
	}

	@Test
	public void editedDealFeedListReachesTheWidget() {
		BestDeals start = Robolectric.buildActivity(BestDeals.class).setup().get();
		// Menu item 1 on the start screen opens the deal feed list editor.
		shadowOf(start).clickMenuItem(1);
		Intent edit = ListsTest.next(start, EditList.class);
		ListsTest.assertKeys(edit, "ITEM_LIST", "ITEM_PAIR_LIST");
		EditList list = Robolectric.buildActivity(EditList.class, edit).setup().get();
		// Options item 0 in the editor opens the catalogue of feeds.
		list.onOptionsItemSelected(new RoboMenuItem(0));
		DealsList catalogue = Robolectric.buildActivity(DealsList.class, ListsTest.next(list, DealsList.class)).setup().get();
		ListView lv = catalogue.findViewById(R.id.listview);
		waitUntil(() -> lv.getAdapter() != null);
		// DealNews is among the default names but has no feed in the built-in table: off, then on
		shadowOf(lv).performItemClick(3);
		shadowOf(lv).performItemClick(3);
		// Turning the feed back on appends its name and address to the pair list.
		assertTrue(prefs().getString("ITEM_PAIR_LIST", "").endsWith(",DealNews;https://feeds.feedburner.com/dealnews"));

		AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfigure app = configure(id);
		Spinner source = app.findViewById(R.id.sourceSpinner);
		// The feed added last is also the widget source spinner's last entry.
		source.setSelection(source.getCount() - 1);
		assertEquals("DealNews", source.getSelectedItem());
		app.findViewById(R.id.ok).performClick();
		assertEquals("Canon EOS R50 Mirrorless Camera Kit", drawn(widgets, id));
		// a built-in feed keeps its address after the edit, in a new process with no feed cached
		ReflectionHelpers.setStaticField(WidgetProvider.class, "dataMap", new HashMap<>());
		int second = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
		app = configure(second);
		source = app.findViewById(R.id.sourceSpinner);
		// Here DealCatcher is at spinner position 1. Its address must still come from the stored
		// pair list, because the feed cache was just emptied.
		source.setSelection(1);
		assertEquals("DealCatcher", source.getSelectedItem());
		app.findViewById(R.id.ok).performClick();
		assertEquals("Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD", drawn(widgets, second));
	}

	@Test
	public void widgetShowsTheConfiguredSourceStepsWrapsAndOpensTheApp() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfigure app = configure(id);
		((Spinner) app.findViewById(R.id.sourceSpinner)).setSelection(2);
		// Ok stores the source under "widget_" plus the id and returns RESULT_OK with the same id.
		app.findViewById(R.id.ok).performClick();
		assertEquals("DealCatcher", prefs().getString("widget_" + id, null));
		assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
		assertEquals(id, shadowOf(app).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The widget's view is taken once, and its buttons are clicked on that same view each
		// time.
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals("Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD", drawn(widgets, id));
		// Three feed items and three presses: the second, the third, and then back to the first.
		for (String next : asList("MacBook Air 13-inch M2", "27-inch 1440p IPS Monitor", "Dell Inspiron 15 Laptop, 16GB RAM, 512GB SSD")) {
			widget.findViewById(R.id.widget_next).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(next, drawn(widgets, id));
		}

		// The icon opens the start screen from the application context.
		widget.findViewById(R.id.widget_icon).performClick();
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BestDeals.class.getName(), main.getComponent().getClassName());
	}
}

package com.zalnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {

	private static final String EARBUDS = "Save 35% on Wireless Earbuds with Charging Case";
	private static final String COOKWARE = "Save 25% on Stainless Steel Cookware Set";
	private static final String PILLOW = "Save 50% on Memory Foam Pillow 2-Pack";
	private static final String PUZZLE = "Save 20% on Wooden Puzzle Set";

	private static ListView page(AmazonDeals a, int num) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (((AmazonDeals.ArrayListFragment) f).mNum == num) {
				return ((AmazonDeals.ArrayListFragment) f).getListView();
			}
		}
		return null;
	}

	private static List<String> feedTitles(AmazonDeals a, int num) {
		AtomicReference<ListView> lv = new AtomicReference<>();
		TestSupport.waitUntil(() -> {
			lv.set(page(a, num));
			return lv.get() != null && lv.get().getAdapter() != null;
		});
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.get().getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((Map<?, ?>) lv.get().getAdapter().getItem(i)).get("title")));
		}
		return titles;
	}

	private static AmazonDeals amazonDeals(String title) {
		return Robolectric.buildActivity(AmazonDeals.class, new Intent().putExtra("title", title)).setup().get();
	}

	@Test
	public void departmentTabsListTheirFeedsAndTapOpensTaggedLink() {
		AmazonDeals a = amazonDeals("Amazon");
		TabLayout tabs = a.findViewById(R.id.tabs);
		assertEquals(Constants.amazonUrls.length, tabs.getTabCount());
		assertEquals("Arts, Crafts & Sewing", tabs.getTabAt(1).getText().toString());
		assertEquals(Arrays.asList("Kindle Paperwhite 16GB", "Echo Dot (5th Gen) Smart Speaker", "Anker USB-C Charger 65W",
				"Atomic Habits (Hardcover)"), feedTitles(a, 0));
		assertEquals(Arrays.asList("Crayola Inspiration Art Case, 140 Pieces", "Cricut Joy Cutting Machine"), feedTitles(a, 1));

		shadowOf(page(a, 1)).performItemClick(1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.amazon.com/dp/B084N8VCK4?ref_=rss&tag=YOUR_ASSOCIATE_TAG", open.getDataString());
	}

	@Test
	public void titleVariantLoadsItsListAndEmptyDepartmentShowsPlaceholder() {
		AmazonDeals a = amazonDeals("Amazon New Releases");
		assertEquals(Arrays.asList("Anker USB-C Charger 65W", "Logitech MX Master 3S Mouse", "Cricut Joy Cutting Machine"),
				feedTitles(a, 0));

		a.onOptionsItemSelected(new RoboMenuItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("No item found."), feedTitles(a, 2));
		ListView lv = page(a, 2);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("No item found.", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		shadowOf(lv).performItemClick(0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	private static List<String> titles(List<Map<String, String>> rows) {
		List<String> titles = new ArrayList<>();
		for (Map<String, String> row : rows) {
			titles.add(row.get("title"));
		}
		return titles;
	}

	private static AmazonPromo promo() {
		// the document's load is held until the menu it fills exists, as on a device
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AmazonPromo a = Robolectric.buildActivity(AmazonPromo.class).setup().get();
		TestSupport.waitUntil(() -> a.mMenu != null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		TestSupport.waitUntil(() -> a.categories.contains("All"));
		return a;
	}

	@Test
	public void promoDocumentKeepsLiveRowsAndFiltersByBandCategoryAndSearch() {
		AmazonPromo a = promo();
		// PSP101 is listed twice, PSP106 has expired, PSP107's and PSP108's titles hold the "##" keyword
		// "renewed", PSP108 links straight to its page
		assertEquals(Arrays.asList(EARBUDS, "Save 15% on USB-C Fast Charger 65W", COOKWARE, PILLOW,
				"Save 70% on Building Blocks Starter Kit", PUZZLE), titles(a.myData));

		a.findViewById(R.id.text30).performClick();
		assertEquals(Arrays.asList(EARBUDS), titles(a.myData));

		List<String> menu = new ArrayList<>();
		MenuItem home = null;
		for (int i = 0; i < a.mMenu.size(); i++) {
			if (a.mMenu.getItem(i).getItemId() != R.id.search) {
				menu.add(a.mMenu.getItem(i).getTitle().toString());
			}
			if ("Home".equals(a.mMenu.getItem(i).getTitle().toString())) {
				home = a.mMenu.getItem(i);
			}
		}
		assertEquals(Arrays.asList("All", "Electronics", "Home", "Toys"), menu);
		a.onOptionsItemSelected(home);
		assertEquals(Arrays.asList(COOKWARE, PILLOW), titles(a.myData));

		// "induction" is only in the cookware deal's page text
		((SearchView) a.mMenu.findItem(R.id.search).getActionView()).setQuery("induction", true);
		TestSupport.waitUntil(() -> titles(a.myData).equals(Arrays.asList(COOKWARE)));
	}

	@Test
	public void promoMenuGetsCategoriesWhenDocumentComesFirst() {
		ActivityController<AmazonPromo> screen = Robolectric.buildActivity(AmazonPromo.class).create().start().resume();
		AmazonPromo a = screen.get();
		TestSupport.waitUntil(() -> a.categories.contains("All"));
		assertNull(a.mMenu);
		screen.visible();
		TestSupport.waitUntil(() -> a.mMenu != null);
		List<String> menu = new ArrayList<>();
		for (int i = 0; i < a.mMenu.size(); i++) {
			menu.add(a.mMenu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Search", "All", "Electronics", "Home", "Toys"), menu);
		a.onOptionsItemSelected(a.mMenu.findItem(4));
		assertEquals(Arrays.asList("Save 70% on Building Blocks Starter Kit", PUZZLE), titles(a.myData));
	}

	@Test
	public void promoRowShowsDealPageAndSharesTextLinkAndImage() {
		AmazonPromo a = promo();
		ListView lv = a.findViewById(R.id.listview);
		TestSupport.waitUntil(() -> lv.getChildCount() > 0);
		View row = lv.getChildAt(0);
		TextView sale = row.findViewById(R.id.salePrice);
		TestSupport.waitUntil(() -> sale.getText().length() > 0);
		assertEquals(EARBUDS, ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("Save 35% o", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertEquals("Bluetooth 5.3 earbuds with 30 hours of playback and a pocket charging case.",
				((TextView) row.findViewById(R.id.description)).getText().toString());
		TextView list = row.findViewById(R.id.price);
		assertEquals("$59.99", list.getText().toString().trim());
		assertTrue((list.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("$38.99", sale.getText().toString());

		File image = new File(a.getExternalCacheDir(), "image.jpg");
		image.delete();
		row.findViewById(R.id.topLayout).performLongClick();
		TestSupport.waitUntil(() -> image.length() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Deal item: " + EARBUDS, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(EARBUDS + "\n\nBluetooth 5.3 earbuds with 30 hours of playback and a pocket charging case."
				+ "\n\nhttps://www.amazon.com/promotion/PSP101?tag=YOUR_ASSOCIATE_TAG", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Toys: the row that showed the charger's figures now shows the puzzle, whose page is gone
		View second = lv.getChildAt(1);
		TestSupport.waitUntil(() -> ((TextView) second.findViewById(R.id.salePrice)).getText().length() > 0);
		a.onOptionsItemSelected(a.mMenu.findItem(4));
		TestSupport.waitUntil(() -> PUZZLE.equals(((TextView) lv.getChildAt(1).findViewById(R.id.text1)).getText().toString()));
		assertShowsNoPage(lv.getChildAt(1));
	}

	private static void assertShowsNoPage(View row) {
		assertEquals("", ((TextView) row.findViewById(R.id.description)).getText().toString()
				+ ((TextView) row.findViewById(R.id.price)).getText() + ((TextView) row.findViewById(R.id.salePrice)).getText());
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());
	}

	@Test
	public void promoRowLongPressedBeforeItsPageLoadsSharesTitleAndLink() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AmazonPromo a = Robolectric.buildActivity(AmazonPromo.class).setup().get();
		AsyncTask.SERIAL_EXECUTOR.execute(held.remove(0));
		ListView lv = a.findViewById(R.id.listview);
		TestSupport.waitUntil(() -> lv.getChildCount() > 0);
		lv.getChildAt(0).findViewById(R.id.topLayout).performLongClick();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(EARBUDS + "\n\nhttps://www.amazon.com/promotion/PSP101?tag=YOUR_ASSOCIATE_TAG", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void promoFragmentListsEachDealOnceWithSalePriceAndLongPressOnlyShares() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AmazonPromoFragment f = AmazonPromoFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		TestSupport.waitUntil(() -> f.listView.getChildCount() > 0
				&& ((TextView) f.listView.getChildAt(0).findViewById(R.id.salePrice)).getText().length() > 0);
		assertEquals(Arrays.asList(EARBUDS, "Save 15% on USB-C Fast Charger 65W", COOKWARE, PILLOW,
				"Save 70% on Building Blocks Starter Kit", PUZZLE), titles(f.myData));
		View row = f.listView.getChildAt(0);
		assertEquals("$38.99", ((TextView) row.findViewById(R.id.salePrice)).getText().toString());
		// a finger held on the row past the long-press time, then lifted
		View top = row.findViewById(R.id.topLayout);
		top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(host).getNextStartedActivity());

		// the Toys department, as on the promo screen
		View second = f.listView.getChildAt(1);
		TestSupport.waitUntil(() -> ((TextView) second.findViewById(R.id.salePrice)).getText().length() > 0);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.department));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 0);
		TestSupport.waitUntil(() -> PUZZLE.equals(((TextView) f.listView.getChildAt(1).findViewById(R.id.text1)).getText().toString()));
		assertShowsNoPage(f.listView.getChildAt(1));
	}

	@Test
	public void wishListRowsComeFromProductPagesAndDeleteAsks() {
		TestSupport.prefs().edit().putString("wish_list", "B07HS3Y5KH,B08N5WRWNW").commit();
		AmazonSearch a = Robolectric.buildActivity(AmazonSearch.class).setup().get();
		ListView lv = a.findViewById(R.id.listview);
		TestSupport.waitUntil(() -> lv.getChildCount() == 2
				&& "$29.99".equals(TestSupport.prefs().getString("price_B08N5WRWNW", null))
				&& "Echo Dot (3rd Gen) - Smart speaker with Alexa".equals(TestSupport.prefs().getString("title_B07HS3Y5KH", null)));
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(0);
		assertEquals("Echo Dot (3rd Gen) - Smart speaker with Alexa", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("$24.99", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		TextView list = row.findViewById(R.id.text3);
		assertEquals("List Price: $49.99", list.getText().toString());
		assertEquals(1, ((Spanned) list.getText()).getSpans(12, 18, StrikethroughSpan.class).length);

		row.findViewById(R.id.imageDelete).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B08N5WRWNW", TestSupport.prefs().getString("wish_list", null));
		assertFalse(TestSupport.prefs().contains("title_B07HS3Y5KH"));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void wishListRowKeepsStoredTitleAndPriceWhenPageIsNoProduct() {
		// B0ROBOTCHK's page is titled only "Amazon.com", as a bot check is
		TestSupport.prefs().edit().putString("wish_list", "B0ROBOTCHK").putString("title_B0ROBOTCHK", "Robot Vacuum")
				.putString("price_B0ROBOTCHK", "$199.99").commit();
		AmazonSearch a = Robolectric.buildActivity(AmazonSearch.class).setup().get();
		ListView lv = a.findViewById(R.id.listview);
		TestSupport.waitUntil(() -> lv.getChildCount() == 1 && lv.getChildAt(0).findViewById(R.id.imageDelete).hasOnClickListeners());
		assertEquals("Robot Vacuum", ((TextView) lv.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		assertEquals("$199.99", ((TextView) lv.getChildAt(0).findViewById(R.id.text2)).getText().toString());
		assertEquals("Robot Vacuum", TestSupport.prefs().getString("title_B0ROBOTCHK", null));
	}

	private static AmazonSearchWebView tapProductLink(Intent intent, String url, int choice) {
		AmazonSearchWebView a = Robolectric.buildActivity(AmazonSearchWebView.class, intent).setup().get();
		WebView web = a.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(pick.getListView()).performItemClick(choice);
		return a;
	}

	@Test
	public void searchFromEmptyWishListAddsTappedProduct() {
		AmazonSearch list = Robolectric.buildActivity(AmazonSearch.class).setup().get();
		ListView lv = list.findViewById(R.id.listview);
		assertEquals(0, lv.getAdapter().getCount());
		Menu menu = shadowOf(list).getOptionsMenu();
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery(" fire tv stick ", true);
		Intent search = shadowOf(list).getNextStartedActivity();
		assertEquals("fire+tv+stick", search.getStringExtra("keywords"));

		AmazonSearchWebView a = tapProductLink(search, "https://www.amazon.com/Fire-TV-Stick/dp/B08N5WRWNW/ref=sr_1_1", 0);
		assertEquals("https://www.amazon.com/s?k=fire+tv+stick", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(list).receiveResult(search, Activity.RESULT_OK, new Intent());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("B08N5WRWNW", lv.getAdapter().getItem(0));
	}

	@Test
	public void openInAmazonShowsProductPage() {
		String url = "https://www.amazon.com/Echo-Dot/dp/B07HS3Y5KH/ref=sr_1_2";
		AmazonSearchWebView a = tapProductLink(new Intent().putExtra("keywords", "echo"), url, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(AmazonProductWebView.class.getName(), open.getComponent().getClassName());
		AmazonProductWebView p = Robolectric.buildActivity(AmazonProductWebView.class, open).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void saveProductCodeKeepsEachCodeOnce() {
		Context c = RuntimeEnvironment.getApplication();
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/Echo/dp/B07HS3Y5KH/ref=x");
		assertEquals("B07HS3Y5KH", TestSupport.prefs().getString("wish_list", null));
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/gp/product/dp/B08N5WRWNW/ref=y?th=1");
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/dp/B07HS3Y5KH/");
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/gp/help/customer");
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/dp/B0BSHF7WHW");
		AmazonSearchWebView.saveProductCode(c, "https://www.amazon.com/dp//x");
		assertEquals("B07HS3Y5KH,B08N5WRWNW", TestSupport.prefs().getString("wish_list", null));
	}

	@Test
	public void priceDropAlertNotifiesOnlyWhenPriceFell() {
		Application app = RuntimeEnvironment.getApplication();
		// fetched: $24.99 (higher), $29.99 (equal), $189.99 (no saved price), $1,299.99 (fell)
		TestSupport.prefs().edit().putString("wish_list", "B07HS3Y5KH,B08N5WRWNW,B0BSHF7WHW,B0CHWRXH8B")
				.putString("price_B07HS3Y5KH", "$20.00").putString("price_B08N5WRWNW", "$29.99")
				.putString("price_B0CHWRXH8B", "$1,400.00").commit();
		app.sendBroadcast(new Intent(app, NotificationReceiver.class));
		AtomicReference<Intent> started = new AtomicReference<>();
		TestSupport.waitUntil(() -> {
			started.compareAndSet(null, shadowOf(app).getNextStartedService());
			return started.get() != null;
		});
		assertEquals(NotificationService.class.getName(), started.get().getComponent().getClassName());
		ServiceController<NotificationService> sc = Robolectric.buildService(NotificationService.class, started.get()).create()
				.startCommand(0, 1);
		TestSupport.waitUntil(() -> shadowOf(sc.get()).isStoppedBySelf());

		List<Notification> alerts = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (n.extras.getString(Notification.EXTRA_TITLE) != null) {
				alerts.add(n);
			}
		}
		assertEquals(1, alerts.size());
		Notification n = alerts.get(0);
		assertEquals("Kindle Scribe 64GB", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("$1,299.99 (was $1,400.00)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("$1,299.99", TestSupport.prefs().getString("price_B0CHWRXH8B", null));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.amazon.com/product/dp/B0CHWRXH8B?tag=YOUR_ASSOCIATE_TAG", open.getDataString());
	}
}

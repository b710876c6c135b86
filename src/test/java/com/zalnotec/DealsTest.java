/*
 * Drives the deal screens through Robolectric and checks what each one shows, stores and starts.
 * Preferences are written before a screen is built, and the list, dialog, menu and
 * started-activity shadows are read afterwards. Loading happens off the main thread, so tests wait
 * for it with TestSupport.waitUntil, mostly through loaded() for a dialog to close or page() for a
 * fragment's list. The static helpers at the end open dialogs and menus, pick items and flatten
 * row views into "text|" strings for comparison. The Places shadow replaces geocoding so map links
 * get fixed coordinates.
 */
package com.zalnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-4, 19, 20, 22, 23 of JOBS.md: the start, local and national deals, settings, about, Facebook pages, product search. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	@Test
	public void bestDealsAppliesSettingsShowsValueOfDayAndOpensSections() {
		// Theme 1, bar colour 4 and the value-of-the-day switch are stored before the screen is
		// built, because the screen reads them while it is created.
		TestSupport.prefs().edit().putInt("THEME_INT", 1).putInt("ACTIONBAR_ID", 4).putBoolean("VOD", true).commit();
		BestDeals a = Robolectric.buildActivity(BestDeals.class).setup().get();
		assertEquals(R.style.MyDarkTheme, BestDeals.theme_int);
		assertEquals(R.style.MyDarkTheme, (int) shadowOf(a).callGetThemeResId());
		assertEquals(Color.RED, barColor(a));
		ListView list = a.findViewById(R.id.listview);
		// The header row arrives only after loading, so the test waits for it before reading
		// position 0.
		TestSupport.waitUntil(() -> list.getHeaderViewsCount() > 0);
		assertEquals("Value of the Day: onn. 50-inch 4K UHD Roku Smart TV $198|", texts(list.getAdapter().getView(0, null, list)));
		// Building the screen also schedules an hourly repeating alarm whose pending intent
		// targets NotificationReceiver.
		ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The two arrays are parallel: entry i is the screen class and title expected after a
		// click on list position i + 1. Four entries open the same class under different titles.
		String[] screens = {"LocalDeals", "NationalDeals", "AmazonDeals", "AmazonDeals", "AmazonDeals", "AmazonDeals", "AmazonPromo",
				"AmazonSearch", "PagerList", "Search", "WebviewList", "SortedItems"};
		String[] titles = {"Local Deals", "National Deals", "Amazon", "Amazon New Releases", "Amazon Movers and Shakers",
				"Amazon Most Wished For", "Amazon Promo Codes", "Amazon Wish List", "Deal Feeds", "Product Search", "Deals@Facebook", "More"};
		Intent next = null;
		for (int i = 0; i < screens.length; i++) {
			// Position 0 is the value-of-the-day header, so the menu rows start at position 1.
			shadowOf(list).performItemClick(i + 1);
			next = shadowOf(a).getNextStartedActivity();
			assertEquals("com.zalnotec." + screens[i], next.getComponent().getClassName());
			assertEquals(titles[i], next.getStringExtra("title"));
		}
		// Only the last entry, "More", is checked for its extras: tab 3, the sorted-items key and
		// the default item list.
		assertEquals(3, next.getIntExtra("tabId", 0));
		assertEquals(Constants.SORTED_MORE_ITEMS, next.getStringExtra("sorted_key"));
		assertEquals(Constants.moreNewsItems, next.getStringArrayExtra("defaultItems"));
	}

	@Test
	public void cityListPickReachesLocalDeals() {
		LocalDeals local = Robolectric.buildActivity(LocalDeals.class).setup().get();
		// With no city chosen yet, the local deals screen asks for one by starting the city list
		// for a result, and that intent is reused to build the list.
		Intent pick = shadowOf(local).getNextStartedActivityForResult().intent;
		CityList cities = Robolectric.buildActivity(CityList.class, pick).setup().get();
		ListView list = cities.findViewById(R.id.listview);
		loaded();
		// Row 3 reads "Toronto|Canada|", so each row shows a city and its country as two visible
		// text views.
		assertEquals("Toronto|Canada|", texts(list.getAdapter().getView(3, null, list)));
		shadowOf(list).performItemClick(0);
		// Row 0 stores the lowercase key and the display name under separate preferences.
		assertEquals("chicago", TestSupport.prefs().getString("LOCAL_CITY", null));
		assertEquals("Chicago", TestSupport.prefs().getString("CITY_NAME", null));
		assertTrue(cities.isFinishing());
		// The city list's result code and intent are handed back by hand, because Robolectric does
		// not deliver results between activities it builds separately.
		shadowOf(local).receiveResult(pick, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("Chicago", local.getTitle());
		assertTrue(row(page(local, 0), 0).startsWith("Full-Synthetic Oil Change|"));
	}

	@Test
	public void localDealsShowsTheCityDealsPerTabAndOpensOne() {
		LocalDeals a = chicago().get();
		TabLayout tabs = a.findViewById(R.id.tabs);
		// Goods and travel switch to other tab sets further down, so this count of 8 holds only
		// for the local channel.
		assertEquals(8, tabs.getTabCount());
		assertEquals("automotive", tabs.getTabAt(0).getText());
		ListView list = page(a, 0);
		assertEquals(3, list.getCount());
		// The days figure depends on today's date, so only one digit is required and the rest of
		// the row is left open.
		matches("Full-Synthetic Oil Change\\|\\$29.00  Save: \\$40.00   58% Off\\|540 sold by Lube Stop\\|Expires in: \\d days.*", row(list, 0));
		shadowOf(list).performItemClick(0);
		assertEquals("https://www.groupon.com/deals/full-synthetic-oil-change", shadowOf(a).getNextStartedActivity().getDataString());
		// The location menu item reopens the city list for a result.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.local));
		assertEquals(CityList.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void localDealsAsksForEachChannelAndCategory() {
		ActivityController<LocalDeals> screen = chicago();
		LocalDeals a = screen.get();
		assertTrue(row(page(a, 1), 0).startsWith("60-Minute Swedish Massage|"));
		BottomNavigationView nav = a.findViewById(R.id.navigation);
		nav.setSelectedItemId(R.id.navigation_goods);
		// Choosing goods in the bottom bar rebuilds the tabs with 12 categories, and travel has
		// its own pages.
		assertEquals(12, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
		assertTrue(row(page(a, 0), 1).startsWith("LED Garage Ceiling Light|"));
		nav.setSelectedItemId(R.id.navigation_travel);
		assertEquals(2, page(a, 0).getCount());
		assertTrue(row(page(a, 1), 0).startsWith("Seven-Day Costa Rica Tour|"));
		// closed and opened again, the screen starts on local deals
		screen.pause().stop().destroy();
		// Rebuilding after destroy shows local deals on page 0 again, not the travel channel
		// chosen last.
		assertTrue(row(page(chicago().get(), 0), 0).startsWith("Full-Synthetic Oil Change|"));
	}

	/**
	 * The geocoder shadow gives every address the same coordinates, and the tall screen lays out
	 * enough rows as list children for rows 0 to 2 to be long-pressed.
	 */
	@Test
	@Config(shadows = DealsTest.Places.class, qualifiers = "h1000dp")
	public void localDealsLongPressSharesAndShowsMap() {
		LocalDeals a = chicago().get();
		ListView list = page(a, 0);
		longPress(list, 0, 0);
		// The share item starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Full-Synthetic Oil Change", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// The merchant name is upper-cased in the body even though the row shows it as written.
		assertTrue(body.toString().contains("540 already sold by LUBE STOP\n$29.00 "));
		assertEquals("https://www.groupon.com/deals/full-synthetic-oil-change", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
		longPress(list, 0, 1);
		assertEquals("geo:41.88,-87.65?q=1200 W Lake St, Chicago, IL 60607", shadowOf(a).getNextStartedActivity().getDataString());
		// Row 1 has more than one address, so the map item asks for one in a dialog, and item 1 is
		// the second address.
		longPress(list, 1, 1);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick an address", shadowOf(pick).getTitle());
		shadowOf(pick).clickOnItem(1);
		assertEquals("geo:41.88,-87.65?q=3100 N Clark St, Chicago, IL 60657", shadowOf(a).getNextStartedActivity().getDataString());
		// With n = -1 nothing is clicked, and row 2's menu turns out to hold a single item.
		assertEquals(1, shadowOf(longPress(list, 2, -1)).getAdapter().getCount());
	}

	@Test
	public void dealRowShowsItsOwnImageAndReadsTheEndHourInTwentyFourHourForm() {
		List<Runnable> downloads = new ArrayList<>();
		// AsyncTask work is collected in a list instead of run, so the test decides when and in
		// what order each image download finishes.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		// The end time is three days ahead at 12:30 UTC, and the expected text uses the 24-hour HH
		// pattern.
		String end = LocalDate.now(ZoneOffset.UTC).plusDays(3) + "T12:30:00Z";
		LocalDealsAdapter rows = new LocalDealsAdapter(RuntimeEnvironment.getApplication(), R.layout.local_deals_row, List.of(new HashMap<>(Map.of("title", "Tent")),
				new HashMap<>(Map.of("title", "Kayak", "endAt", end, "mediumImageUrl", "https://images.example/kayak.jpg"))));
		// The row view built for Tent is recycled for Kayak, and both downloads refer to the same
		// view.
		View row = rows.getView(0, null, null);
		String expires = "Expires in: " + Util.formatTime(end, "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
		rows.getView(1, row, null);
		// the row's first download, for the deal it showed before, arrives last
		Collections.reverse(downloads);
		downloads.forEach(Runnable::run);
		// Idling the main looper delivers the finished downloads' results to the row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expires, ((TextView) row.findViewById(R.id.text4)).getText().toString());
		assertTrue(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap() != null);
	}

	@Test
	public void nationalDealsListsSortsByCategoryAndSearches() {
		ActivityController<NationalDeals> screen = Robolectric.buildActivity(NationalDeals.class).setup();
		NationalDeals a = screen.get();
		ListView list = a.findViewById(R.id.searchResultList);
		loaded();
		assertEquals(5, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		matches("55-inch 4K Smart TV\\|\\$299.99   40% Off\\|1240 sold by Best Buy\\|Expires in: \\d days.*", texts(row));
		ImageView image = row.findViewById(R.id.image);
		TestSupport.waitUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		// Each category label carries its count in brackets, and "Show all" counts every deal.
		List<CharSequence> cats = categories(a);
		assertEquals("Show all (5)", cats.get(0));
		assertTrue(cats.containsAll(List.of("Electronics (2)", "Home, Appliances (2)", "Sports (1)")));
		// The item is found by its label, so the test does not depend on the order of the category
		// list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(cats.indexOf("Sports (1)"));
		assertEquals(1, list.getCount());
		assertTrue(row(list, 0).startsWith("Trail Running Shoes|"));
		longPress(list, 0, 0);
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text puts the title's last word, the count sold with the upper-cased
		// merchant, and the price with its discount on separate lines.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Shoes\n150 already sold by REI\n$64.50 50% Off\n"));
		// The search dialog replaces the category filter, and one deal matches "vacuum".
		search(a, "vacuum");
		assertEquals(1, list.getCount());
		assertTrue(row(list, 0).startsWith("Robot Vacuum with Self-Empty Base|"));
		// the main queue is held, so the new screen's first load cannot post its rows: its loading is cancelled and all picked
		synchronized (Looper.getMainLooper().getQueue()) {
			a.findViewById(R.id.refreshBtn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().cancel();
			categories(screen.get());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		ListView shown = screen.get().findViewById(R.id.searchResultList);
		// Once the lock is released, the delayed rows can post, and the screen ends up showing all
		// five deals.
		TestSupport.waitUntil(() -> shown.getCount() == 5);
	}

	@Test
	public void nationalDealsSearchTakesEachWordAndRecountsCategories() {
		NationalDeals a = Robolectric.buildActivity(NationalDeals.class).setup().get();
		loaded();
		// Two words give two deals, so either word is enough for a match. The category list is
		// rebuilt from those results alone, leaving only "Electronics (2)".
		search(a, "tv headphones");
		assertEquals(2, ((ListView) a.findViewById(R.id.searchResultList)).getCount());
		assertEquals(List.of("Show all (2)", "Electronics (2)"), categories(a));
	}

	@Test
	public void emptySearchWordIsHarmless() {
		NationalDeals a = Robolectric.buildActivity(NationalDeals.class).setup().get();
		loaded();
		// A blank search on national deals matches nothing, and the category list shows only "Show
		// all (0)".
		search(a, "  ");
		assertEquals(0, ((ListView) a.findViewById(R.id.searchResultList)).getCount());
		assertEquals(List.of("Show all (0)"), categories(a));
		Search s = Robolectric.buildActivity(Search.class).setup().get();
		((EditText) s.findViewById(R.id.searchKeyWord)).setText("  ");
		s.findViewById(R.id.searchBtn).performClick();
		loaded();
		// The product search screen still lists six results for the same blank words.
		assertEquals(6, ((ListView) s.findViewById(R.id.searchResultList)).getCount());
	}

	@Test
	public void settingsOkSavesAndReopensBestDealsCancelKeepsAll() {
		TestSupport.prefs().edit().putInt("THEME_INT", 1).putInt("ACTIONBAR_ID", 4).putBoolean("VOD", true).commit();
		// Cancel runs first. The next screen opening still shows the stored 1, 4 and true, which
		// shows that cancel wrote nothing.
		for (int button : new int[] {R.id.cancelBtn, R.id.okBtn}) {
			Settings s = Robolectric.buildActivity(Settings.class).setup().get();
			Spinner theme = s.findViewById(R.id.themeSpinner);
			Spinner bar = s.findViewById(R.id.actionBarColorSpinner);
			CheckBox vod = s.findViewById(R.id.enableValueOfDay);
			// The selections are read back from the stored values on every pass, before they are
			// changed to 0, 2 and false.
			assertEquals(List.of(1, 4, true), List.of(theme.getSelectedItemPosition(), bar.getSelectedItemPosition(), vod.isChecked()));
			theme.setSelection(0);
			bar.setSelection(2);
			vod.setChecked(false);
			s.findViewById(button).performClick();
			if (button == R.id.cancelBtn) {
				assertTrue(s.isFinishing());
				assertNull(shadowOf(s).getNextStartedActivity());
			}
		}
		// Only the ok pass saved, so the stored values are the new selections.
		assertEquals(List.of(0, 2, false), List.of(TestSupport.prefs().getInt("THEME_INT", -1), TestSupport.prefs().getInt("ACTIONBAR_ID", -1),
				TestSupport.prefs().getBoolean("VOD", true)));
		// Ok starts the start screen from the application context, so the intent is read from the
		// application's shadow and not from the settings activity.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BestDeals.class.getName(), start.getComponent().getClassName());
		// Theme 0 and bar colour 2 show up as the light theme and a green bar.
		BestDeals b = Robolectric.buildActivity(BestDeals.class, start).setup().get();
		assertEquals(R.style.MyLightTheme, (int) shadowOf(b).callGetThemeResId());
		assertEquals(Color.GREEN, barColor(b));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		About a = Robolectric.buildActivity(About.class).setup().get();
		// The content view flattens to the name and version lines followed by one separator, so
		// all of it sits in one visible text view.
		assertEquals("Deals\nVersion 1.0|", texts(a.findViewById(android.R.id.content)));
	}

	@Test
	public void webviewListLoadsTheChosenFacebookPage() {
		// as on a device, the gallery reports its selection once laid out, with the row's view
		String real = System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The property is cleared afterwards only when it was unset before the test.
		try {
			WebviewList a = Robolectric.buildActivity(WebviewList.class, new Intent().putExtra("title", "Deals@Facebook")).setup().get();
			WebView web = a.findViewById(R.id.webview);
			// The first page in Constants.facebook is loaded as soon as the screen opens.
			assertEquals("http://m.facebook.com/DealsPlus?v=feed", shadowOf(web).getLastLoadedUrl());
			Gallery gallery = a.findViewById(R.id.gallery);
			assertEquals(Constants.facebook.length, gallery.getCount());
			// Picking gallery entry 2 adds that page's name to the title and loads its URL.
			gallery.performItemClick(null, 2, 2);
			assertEquals("Deals@Facebook - Groupon", a.getTitle());
			assertEquals("http://m.facebook.com/Groupon?v=feed", shadowOf(web).getLastLoadedUrl());
		} finally {
			if (real == null) {
				System.clearProperty("robolectric.useRealSpinnerSelection");
			}
		}
	}

	@Test
	public void searchListsSortsAndOpensProductDetails() {
		Search s = Robolectric.buildActivity(Search.class).setup().get();
		ListView list = s.findViewById(R.id.searchResultList);
		((EditText) s.findViewById(R.id.searchKeyWord)).setText(" wireless headphones ");
		s.findViewById(R.id.searchBtn).performClick();
		loaded();
		// The spaces around the keywords do not change the four results.
		assertEquals(4, list.getCount());
		assertEquals("Sony WH-1000XM5 Wireless Headphones|Best Buy:  329.99 USD|", row(list, 0));
		// A late download for the entry a row showed before leaves the row's new image alone.
		List<HashMap<String, String>> found = ReflectionHelpers.getField(s, "myData");
		// A second adapter over the screen's own data lets the test drive row views directly.
		SearchResultAdapter adapter = new SearchResultAdapter(s, R.layout.json_feed_row_image, found);
		View r = adapter.getView(0, null, list);
		ImageView shown = r.findViewById(R.id.image);
		TestSupport.waitUntil(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
		Bitmap first = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The row view first shows entry 1 and then entry 0 again, so an earlier download for that
		// view may still be in flight.
		adapter.getView(0, adapter.getView(1, r, list), list);
		// A third adapter loading entry 2 in a fresh view marks when later downloads have
		// finished, and the recycled row must still hold the same bitmap object.
		ImageView later = new SearchResultAdapter(s, R.layout.json_feed_row_image, found).getView(2, null, list).findViewById(R.id.image);
		TestSupport.waitUntil(() -> ((BitmapDrawable) later.getDrawable()).getBitmap() != null);
		assertSame(first, ((BitmapDrawable) shown.getDrawable()).getBitmap());
		// Sort without a pick: relevancy first, then the last field in the order pressed.
		sort(s, -1, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, list.getCount());
		// Field 0 with the positive button puts the 29.95 USD entry first.
		sort(s, 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals("JBL Tune 510BT Headphones|Walmart:  29.95 USD|", row(list, 0));
		((Map<?, ?>) list.getItemAtPosition(1)).remove("link");
		shadowOf(list).performItemClick(1);
		assertEquals(ProductDetails.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(0);
		// The details screen is built from the intent started by the click on row 0.
		ProductDetails d = Robolectric.buildActivity(ProductDetails.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("JBL Tune 510BT Headphones|Walmart online|29.95 USD|On-ear wireless headphones, pure bass sound.|Buy|",
				texts(d.findViewById(android.R.id.content)));
		ImageView image = d.findViewById(R.id.productImage);
		TestSupport.waitUntil(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		d.findViewById(R.id.btnBuy).performClick();
		assertEquals("https://shop.example/jbl-tune-510bt-headphones", shadowOf(d).getNextStartedActivity().getDataString());
	}

	@Test
	public void searchSortAsksForTheChosenOrder() {
		Search s = Robolectric.buildActivity(Search.class).setup().get();
		ListView list = s.findViewById(R.id.searchResultList);
		((EditText) s.findViewById(R.id.searchKeyWord)).setText("wireless headphones");
		s.findViewById(R.id.searchBtn).performClick();
		loaded();
		// The chosen field and button each change the order, and the last call shows the order
		// with no field picked.
		sort(s, 2, AlertDialog.BUTTON_POSITIVE);
		assertTrue(row(list, 3).startsWith("Anker"));
		sort(s, 1, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(row(list, 0).startsWith("Bose"));
		assertTrue(row(list, 3).startsWith("JBL"));
		sort(s, -1, AlertDialog.BUTTON_POSITIVE);
		assertTrue(row(list, 0).startsWith("JBL"));
	}

	/** Long-presses row i and picks item n of its menu; returns the menu. */
	static AlertDialog longPress(ListView list, int i, int n) {
		// A simulated second on the main looper lets pending posts, such as the list laying out
		// its children, run. getChildAt counts laid-out children, so i matches the adapter
		// position only while the list is at the top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.showContextMenuForChild(list.getChildAt(i));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A negative n leaves the menu open and unclicked, so the caller can inspect it.
		if (n >= 0) {
			shadowOf(menu).clickOnItem(n);
		}
		return menu;
	}

	static void sort(Search s, int by, int order) {
		// Menu item 1 opens the sort dialog. A negative by presses a button without picking a
		// field.
		s.onMenuItemSelected(0, new RoboMenuItem(1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (by >= 0) {
			shadowOf(d).clickOnItem(by);
		}
		d.getButton(order).performClick();
		loaded();
	}

	static void search(NationalDeals a, String words) {
		// The search button opens a dialog whose text field is found by walking its decor view.
		a.findViewById(R.id.searchBtn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(words);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded();
	}

	static List<CharSequence> categories(NationalDeals a) {
		// The sort button opens the category picker, and its item labels are returned as they
		// appear.
		a.findViewById(R.id.sortBtn).performClick();
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	static ActivityController<LocalDeals> chicago() {
		// The city is stored first so the screen loads that city's deals without asking for one.
		TestSupport.prefs().edit().putString("LOCAL_CITY", "chicago").putString("CITY_NAME", "Chicago").commit();
		return Robolectric.buildActivity(LocalDeals.class).setup();
	}

	/** Waits until the screen's loading dialog is gone. */
	static void loaded() {
		// A dialog must already have been shown, because getLatestDialog is read without a null
		// check.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static void matches(String regex, String text) {
		// On failure the assertion message is the text that did not match.
		assertTrue(text, text.matches(regex));
	}

	static String row(ListView list, int i) {
		// A null convertView makes the adapter build a new row view every time.
		return texts(list.getAdapter().getView(i, null, list));
	}

	static View find(View v, Class<?> type) {
		// The search is depth-first over children, and a group is returned itself only when none
		// of its descendants match.
		for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
			View found = find(g.getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(v) ? v : null;
	}

	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Every name resolves to one US address at latitude 41.88 and longitude -87.65.
			Address found = new Address(Locale.US);
			found.setLatitude(41.88);
			found.setLongitude(-87.65);
			return Collections.singletonList(found);
		}
	}

	static ListView page(LocalDeals a, int n) {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		ListView[] list = new ListView[1];
		TestSupport.waitUntil(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				// The fragment is matched by its mNum and must already have a view. Waiting also
				// covers a list whose adapter is not set yet.
				if (f instanceof LocalDeals.ArrayListFragment p && p.mNum == n && p.getView() != null) {
					list[0] = p.getView().findViewById(android.R.id.list);
				}
			}
			return list[0] != null && list[0].getAdapter() != null;
		});
		return list[0];
	}

	static int barColor(Activity a) {
		// The bar colour is read from the private mBackground field of the action bar container,
		// which must hold a ColorDrawable.
		return ((ColorDrawable) ReflectionHelpers.getField(a.findViewById(R.id.action_bar_container), "mBackground")).getColor();
	}

	static String texts(View v) {
		// A text view, editable ones included, ends the descent. Hidden ones add nothing, and
		// visible ones add their text and "|".
		if (v instanceof TextView t) {
			return t.getVisibility() == View.VISIBLE ? t.getText() + "|" : "";
		}
		String s = "";
		// Any other group adds its children's texts in order, and a leaf that is not a text view
		// adds "".
		for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
			s += texts(g.getChildAt(i));
		}
		return s;
	}
}

/*
 * Robolectric tests exercise the fetching, parsing and formatting helpers in Util and Util2 and
 * the adapters that show their results. Fetchers take fixed addresses and return lists of string
 * maps keyed by Util's field names, which tests check directly or feed into NewsContentAdapter,
 * EbayAdapter and ColorSimpleAdapter to inspect the rows those build. Images load on other threads
 * and post back, so tests idle the main looper or use TestSupport.waitUntil before asserting on
 * them. Two tests change process-wide state, System.out with the default CookieHandler and
 * BestDeals.theme_int, and restore it in finally blocks.
 */
package com.zalnotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.edge.EdgeOptions;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * Base address of the deal endpoints; tests append deals.php or entries.php.
	 */
	static final String EBAY = "http://deals-api.example/api/ebay_";
	/**
	 * Base address the search and trends calls extend with their path and query.
	 */
	static final String WALMART = "http://api.walmartlabs.com/v1/";

	/**
	 * Text of the TextView with the given id inside a built row.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A row map holding only an image address, possibly null, the per-item shape
	 * getImageInputStreamList is given here.
	 */
	static HashMap<String, String> item(String image) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Util.IMAGE, image);
		return map;
	}

	@Test
	public void couponRowTapCopiesCodeAndOpensLink() {
		// The coupon list yields four rows, and row 2 has no code key at all.
		List<HashMap<String, String>> rows = Util.getShansDeal("http://lists.example/deals/coupons.txt");
		assertEquals(4, rows.size());
		assertNull(rows.get(2).get("code"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The RecyclerView needs a layout manager, attachment and a layout pass, hence
		// setContentView and the idle, before findViewHolderForAdapterPosition returns holders.
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new NewsContentAdapter(rows));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		NewsViewHolder row = (NewsViewHolder) list.findViewHolderForAdapterPosition(0);
		// text1 holds the offer, text2 the store and text3 the code.
		assertEquals("20% off home goods", row.text1.getText().toString());
		assertEquals("Macy's", row.text2.getText().toString());
		assertEquals("HOME20", row.text3.getText().toString());
		// The row without a code gets its store text in red.
		assertEquals(Color.RED, ((NewsViewHolder) list.findViewHolderForAdapterPosition(2)).text2.getCurrentTextColor());
		// The image loads on another thread, and the row shows it only once loaded.
		TestSupport.waitUntil(() -> row.image.getVisibility() == View.VISIBLE);
		// One tap both copies the code to the clipboard and opens the row's link as an ACTION_VIEW
		// intent.
		row.topLayout.performClick();
		assertEquals("HOME20", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.macys.com/shop/home", open.getDataString());
	}

	@Test
	public void ebayDealsAndEntriesShowInEbayAdapter() {
		// getEbayDeal builds the description from price, list price and discount: 35 against 50 is
		// 15 off, or 30%.
		List<HashMap<String, String>> deals = Util.getEbayDeal(EBAY + "deals.php");
		assertEquals(3, deals.size());
		assertEquals("$35.00 List: $50.00 (30% off)", deals.get(1).get(Util.DESCRIPTION));
		assertEquals("https://www.ebay.com/itm/2650002", deals.get(1).get(Util.LINK));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Util2.getEbayData gives the entries EbayAdapter binds; position 1 is the speaker.
		List<HashMap<String, String>> entries = Util2.getEbayData(EBAY + "entries.php");
		FrameLayout parent = new FrameLayout(activity);
		EbayAdapter adapter = new EbayAdapter(activity, R.layout.ebay_row, entries);
		View row = adapter.getView(1, null, parent);
		assertEquals("Bluetooth Speaker, Waterproof", text(row, R.id.text1));
		// text2 joins the quantities left and sold with two spaces, and the rating bar is hidden
		// for this entry.
		assertEquals("Quantity Left: 300  Quantity Sold: 1450", text(row, R.id.text2));
		assertEquals("$35.00", text(row, R.id.text3));
		assertEquals("List Price: $50.00", text(row, R.id.text4));
		assertEquals(View.GONE, row.findViewById(R.id.ratingbar).getVisibility());
		ImageView image = row.findViewById(R.id.image);
		// The download runs off the main thread, so the test waits until the drawable holds a
		// bitmap.
		TestSupport.waitUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		// The row, reused for an entry without list price whose image address holds no image, then for the
		// speaker again; a late download for the first entry leaves the speaker's image alone.
		Bitmap speaker = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Entry 0's image address now points at a page that is not an image.
		entries.get(0).put("Image140URL", EBAY + "entries.php");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: data that is no image decodes to null
		// A blank list price leaves text4 empty instead of showing a label.
		entries.get(0).put("ListPrice", "");
		adapter.getView(0, row, parent);
		assertEquals("", text(row, R.id.text4));
		// A failed decode hides the image view once the background load returns.
		TestSupport.waitUntil(() -> image.getVisibility() == View.GONE);
		adapter.getView(1, row, parent);
		// Rebinding the speaker makes the image visible again at once.
		assertEquals(View.VISIBLE, image.getVisibility());
		adapter.getView(0, row, parent);
		adapter.getView(1, row, parent);
		// Waiting on a separate adapter's download of entry 2 lets the background loads run before
		// the final checks.
		ImageView later = new EbayAdapter(activity, R.layout.ebay_row, entries).getView(2, null, parent).findViewById(R.id.image);
		TestSupport.waitUntil(() -> ((BitmapDrawable) later.getDrawable()).getBitmap() != null);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The same bitmap object shows no late load replaced it.
		assertSame(speaker, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void goldBoxDealsGivePriceLinesAndTaggedLinks() {
		// A deal with a low and a high price gets a range, one with a list price gets price, list
		// and discount (59.99 against 99.99 is 40% off), and otherwise just the price.
		List<HashMap<String, String>> deals = Util.getAmazonDeal("https://www.amazon.com/gp/goldbox");
		assertEquals(3, deals.size());
		assertEquals("$19.99 - $89.99", deals.get(0).get(Util.DESCRIPTION));
		assertEquals("$59.99 List: $99.99 (40% off)", deals.get(1).get(Util.DESCRIPTION));
		// Links carry a tag query parameter after the deal address.
		assertEquals("https://www.amazon.com/deal/a7c9e8d1?tag=YOUR_ASSOCIATE_TAG", deals.get(1).get(Util.LINK));
		assertEquals("$24.50", deals.get(2).get(Util.DESCRIPTION));
	}

	@Test
	public void walmartSearchTrendsValueOfDayAndTaxonomy() {
		// The search yields one item whose salePrice and msrp are kept as strings.
		List<HashMap<String, String>> found = Util2.getWalmartData(WALMART + "search?query=laptop&apiKey=k");
		assertEquals(1, found.size());
		assertEquals("299", found.get(0).get("salePrice"));
		assertEquals("429", found.get(0).get("msrp"));
		List<HashMap<String, String>> trends = Util2.getWalmartData1(WALMART + "trends?apiKey=k");
		assertEquals(4, trends.size());
		assertEquals("Hot Wheels 20-Car Gift Pack", trends.get(3).get("name"));
		// The value-of-day call returns a list, and its first entry is used.
		HashMap<String, String> vod = Util2.getWalmartValueOfDayData(Constants.WALMART_VOD_URL).get(0);
		assertEquals("onn. 50-inch 4K UHD Roku Smart TV", vod.get("name"));
		assertEquals("https://www.walmart.com/ip/5001", vod.get("productUrl"));
		// getCategory returns three top categories and saves them as name|id pairs joined by
		// semicolons.
		assertEquals(3, Util2.getCategory(RuntimeEnvironment.getApplication()).size());
		SharedPreferences prefs = TestSupport.prefs();
		assertEquals("Electronics|3944;Home|4044;Toys|4171", prefs.getString("WALMART_CATEGORY", null));
		// Subcategories are saved under their parent's id, and a parent without them, 4171 here,
		// gets no key.
		assertEquals("Kitchen & Dining|4044_623679;Bedding|4044_539095", prefs.getString("4044", null));
		assertFalse(prefs.contains("4171"));
	}

	@Test
	public void promoCodesRedirectsAndPlainFetch() {
		// getPromoCode returns the promo addresses in the order found.
		assertEquals(Arrays.asList("https://www.amazon.com/promocode/A2KITCHEN15", "https://www.amazon.com/promocode/A3OUTDOOR10",
				"https://www.amazon.com/promocode/A1PETS20"), Util.getPromoCode());
		// A redirect address with a q parameter resolves to its target, and a relative target such
		// as /search is resolved against the redirect's host.
		assertEquals("https://www.amazon.com/promocode/A1PETS20",
				Util.getFinalRedirectedUrl("https://www.google.com/url?q=https://www.amazon.com/promocode/A1PETS20&sa=D"));
		assertEquals("https://www.google.com/search", Util.getFinalRedirectedUrl("https://www.google.com/url?q=/search"));
		// an empty Location sends the request back to itself
		assertEquals("https://www.google.com/url?q=", Util.getFinalRedirectedUrl("https://www.google.com/url?q="));
		// getUrlStream returns the body as text, and an empty string for an address with no
		// content.
		assertTrue(Util.getUrlStream("http://lists.example/deals/coupons.txt").startsWith("Macy's, 20% off home goods |"));
		assertEquals("", Util.getUrlStream("http://lists.example/deals/none.txt"));
	}

	@Test
	public void imageListKeepsOneEntryPerItem() {
		// One result per input map, in order: a bitmap for a loadable address, null for an
		// unreachable host and null for a null address, so indices match the rows.
		List<Bitmap> images = Util.getImageInputStreamList(Arrays.asList(item("https://images.example/a.jpg"),
				item("http://unknown.invalid/b.jpg"), item(null)));
		assertEquals(3, images.size());
		assertNotNull(images.get(0));
		assertNull(images.get(1));
		assertNull(images.get(2));
	}

	@Test
	public void colorAdapterPaintsStripAndAlternatesRowsByTheme() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Map<String, String>> data = Arrays.asList(Map.of("name", "Laptops"), Map.of("name", "Monitors"));
		ColorSimpleAdapter adapter = new ColorSimpleAdapter(activity, data, R.layout.color_row, new String[]{"name"}, new int[]{R.id.text1});
		FrameLayout parent = new FrameLayout(activity);
		View first = adapter.getView(0, null, parent);
		assertEquals("Laptops", text(first, R.id.text1));
		// Each row's colour strip gets this fixed value.
		assertEquals(-7357297, ((ColorDrawable) first.findViewById(R.id.colorStrip).getBackground()).getColor());
		// On the light theme row backgrounds alternate by position between white and 0xfff0f0f0.
		assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(0xfff0f0f0, ((ColorDrawable) adapter.getView(1, null, parent).getBackground()).getColor());
		int theme = BestDeals.theme_int;
		// theme_int is static, so it is set here and restored in finally to keep later tests on
		// their theme.
		BestDeals.theme_int = R.style.MyDarkTheme;
		try {
			assertEquals(0x66393939, ((ColorDrawable) adapter.getView(1, null, parent).getBackground()).getColor());
		} finally {
			BestDeals.theme_int = theme;
		}
	}

	@Test
	public void mainPrintsRedirectAndCookies() throws Exception {
		// Both are saved first and restored in finally so later tests see them unchanged even if
		// main throws.
		PrintStream out = System.out;
		CookieHandler handler = CookieHandler.getDefault();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Util.main(new String[0]);
		} finally {
			System.setOut(out);
			CookieHandler.setDefault(handler);
		}
		// Output is split on any line break with \R into the final address, the response code and
		// a cookie's domain and value.
		assertEquals(Arrays.asList("https://www.amazon.com/gp/goldbox/", "Response code: 301", ".google.com", "NID=stub"),
				Arrays.asList(printed.toString().trim().split("\\R")));
	}

	@Test
	public void edgeOptionsBuildEdgeCapabilities() {
		// A new EdgeOptions already names the MicrosoftEdge browser.
		EdgeOptions options = new EdgeOptions();
		assertEquals("MicrosoftEdge", options.getBrowserName());
		options.setPageLoadStrategy("eager");
		Proxy proxy = new Proxy().setHttpProxy("localhost:8080");
		// setProxy and merge return the same object so calls can be chained, and merge copies the
		// other capabilities in.
		assertSame(options, options.setProxy(proxy));
		MutableCapabilities other = new MutableCapabilities();
		other.setCapability("acceptInsecureCerts", true);
		assertSame(options, options.merge(other));
		assertEquals("eager", String.valueOf(options.getCapability("pageLoadStrategy")));
		assertSame(proxy, options.getCapability("proxy"));
		assertEquals(true, options.getCapability("acceptInsecureCerts"));
		// A null page-load strategy is refused with a NullPointerException.
		try {
			options.setPageLoadStrategy(null);
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void parseLimitsCutsAndPicksImages() {
		String feed = "https://rss.dealcatcher.com/rss.xml";
		// The arguments are feed, item limit, description cut and a flag; a limit of 2 keeps two
		// items and a cut of -1 keeps full descriptions.
		List<HashMap<String, String>> items = Util.parse(feed, 2, -1, true);
		assertEquals(2, items.size());
		assertEquals("Intel Core i7, 15.6-inch FHD screen. Now $549.99, list $799.99.", items.get(0).get(Util.DESCRIPTION));
		assertEquals("8-core CPU, 256GB SSD.", items.get(1).get(Util.DESCRIPTION));
		assertEquals("https://images.example/macbook-air-13-inch-m2.jpg", items.get(1).get(Util.IMAGE));
		// A cut of 10 keeps the first ten characters, Intel Core, and appends a space and three
		// dots; a cut of 0 leaves an empty description.
		assertEquals("Intel Core ...", Util.parse(feed, 1, 10, true).get(0).get(Util.DESCRIPTION));
		assertEquals("", Util.parse(feed, 1, 0, true).get(0).get(Util.DESCRIPTION));
		// This feed's description is reduced to its buy-new price line, and the image is taken
		// from the item.
		HashMap<String, String> book = Util.parse("http://www.amazon.com/rss/bestsellers/books", 1, -1, true).get(0);
		assertEquals("Buy new: $13.79", book.get(Util.DESCRIPTION));
		assertEquals("https://images.example/atomic-habits-hardcover.jpg", book.get(Util.IMAGE));
		// getImageString returns the src of an img tag, or empty text when there is none.
		assertEquals("http://x.example/images/pic?id=1", Util.getImageString("<img src=\"http://x.example/images/pic?id=1\" />"));
		assertEquals("", Util.getImageString("no picture"));
		// A feed with no content gives an empty list, not null.
		assertTrue(Util.parse("http://lists.example/deals/none.xml", 5, -1, true).isEmpty());
	}

	@Test
	public void formatTimeGivesAgeAndCountdown() {
		SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
		long now = System.currentTimeMillis();
		// Past times give ages: 30 s gives 1 minute, 150 s 3 minutes, 65 min 1 hour, 185 min 3
		// hours and 49 h 2 days, and a trailing zone name is accepted.
		assertEquals("1 minute ago", Util.formatTime(rss.format(new Date(now - 30000)) + " GMT"));
		assertEquals("3 minutes ago", Util.formatTime(rss.format(new Date(now - 150000))));
		assertEquals("1 hour ago", Util.formatTime(rss.format(new Date(now - 65 * 60000))));
		assertEquals("3 hours ago", Util.formatTime(rss.format(new Date(now - 185 * 60000))));
		assertEquals("2 days ago", Util.formatTime(rss.format(new Date(now - 49 * 3600000L))));
		// Text that is no date comes back unchanged.
		assertEquals("not a date", Util.formatTime("not a date"));
		String pattern = "yyyy-MM-dd HH:mm:ss", zone = "Asia/Tokyo";
		SimpleDateFormat end = new SimpleDateFormat(pattern);
		end.setTimeZone(TimeZone.getTimeZone(zone));
		// The three-argument form counts down to an end time read in the given pattern and zone:
		// 27 h and 630 s ahead gives 1 day 3 hours 11 minutes.
		assertEquals("1 day 3 hours 11 minutes", Util.formatTime(end.format(new Date(now + (27 * 3600 + 630) * 1000L)), pattern, zone));
		// Zero hours and minutes are dropped, and without days the text starts with a space.
		assertEquals(" 5 hours", Util.formatTime(end.format(new Date(now + (5 * 3600 + 30) * 1000L)), pattern, zone));
		assertEquals("2 days", Util.formatTime(end.format(new Date(now + (48 * 3600 + 30) * 1000L)), pattern, zone));
		// An end already past gives Expired, one over a year ahead gives > 1 year, and unparsable
		// text is returned as is.
		assertEquals("Expired", Util.formatTime(end.format(new Date(now - 60000)), pattern, zone));
		assertEquals("> 1 year", Util.formatTime(end.format(new Date(now + 400 * 86400000L)), pattern, zone));
		assertEquals("soon", Util.formatTime("soon", pattern, zone));
	}

	@Test
	public void titleMapAndTitlesSplitNameUrlPairs() {
		String[] pairs = {"Woot;http://w.example", " Ben's ", "Woot;http://v.example", "Slickdeals;http://s.example;x"};
		// getTitleMap splits each entry at the separator: one without it is skipped, a repeated
		// name keeps the later address and fields after the second are ignored.
		HashMap<String, String> map = Util.getTitleMap(pairs, ";");
		assertEquals(2, map.size());
		assertEquals("http://v.example", map.get("Woot"));
		assertEquals("http://s.example", map.get("Slickdeals"));
		// getTitles keeps every entry, trims names and keeps duplicates, while an empty array
		// gives null.
		assertArrayEquals(new String[]{"Woot", "Ben's", "Woot", "Slickdeals"}, Util.getTitles(pairs, ";"));
		assertNull(Util.getTitles(new String[0], ";"));
	}

	@Test
	public void removePairPerNameDropsThatNamesPairs() {
		// The pair with the matching name is dropped and the rest keep their order; an absent name
		// leaves the text unchanged, and null stays null.
		assertEquals("Slickdeals;http://s.example,Ben's;http://b.example",
				Util.removePairPerName("Woot;http://w.example,Slickdeals;http://s.example,Ben's;http://b.example", "Woot"));
		assertEquals("Woot;http://w.example", Util.removePairPerName("Woot;http://w.example", "Slickdeals"));
		assertNull(Util.removePairPerName(null, "Woot"));
	}

	@Test
	public void priceTextToNumberAndBack() {
		// The dollar sign and thousands commas are stripped before parsing, and empty or
		// non-numeric text gives 0.
		assertEquals(1299.99f, Util.convertStrToFloat("$1,299.99"), 0f);
		assertEquals(0f, Util.convertStrToFloat(""), 0f);
		assertEquals(0f, Util.convertStrToFloat("n/a"), 0f);
		// convertToCurrency groups thousands, keeps two decimals and puts negatives in
		// parentheses, so 1234567.891 gives 1,234,567.89.
		assertEquals("1,234,567.89", Util.convertToCurrency(1234567.891));
		assertEquals("(1,234.50)", Util.convertToCurrency(-1234.5));
		// The string form reads .5 as 0.50 and gives 0.00 for unparsable or null text.
		assertEquals("0.50", Util.convertToCurrency(".5"));
		assertEquals("0.00", Util.convertToCurrency("abc"));
		assertEquals("0.00", Util.convertToCurrency((String) null));
	}
}

package com.zalnotec;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens BestDeals under Robolectric, with the stand-ins of stubs/ up and the
 * value of the day on, and prints the texts its screen shows. Not part of the test run: `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestSupport.prefs().edit().putBoolean("VOD", true).commit();
		BestDeals app = Robolectric.buildActivity(BestDeals.class).setup().get();
		ListView list = (ListView) app.findViewById(R.id.listview);
		TestSupport.waitUntil(() -> list.getHeaderViewsCount() > 0);
		System.out.println("== " + app.getSupportActionBar().getTitle() + " ==");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			print(row);
		}
	}

	private static void print(View v) {
		if (v instanceof TextView) {
			System.out.println(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

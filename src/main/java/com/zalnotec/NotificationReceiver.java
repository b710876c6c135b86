/*
 * Reads the saved comma-separated wish list of ASINs when the broadcast arrives, fetches each
 * product's data on a background task into the shared static myDataMap, and only then starts
 * NotificationService, which reads that map to decide on price-drop alerts. The broadcast is held
 * open with goAsync and closed after the service start, so the receiver's work spans the whole
 * background pass.
 */
package com.zalnotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Keyed by ASIN and read by NotificationService in the same process; an entry is overwritten
     * whenever the same ASIN is fetched again.
     */
    public static Map<String, Map<String, Object>> myDataMap = new HashMap<String, Map<String, Object>>();
    private ArrayList<String> list;
	private Context myApp;
	private PendingResult pendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
		String data = prefs.getString("wish_list", "");
        // Same preferences file and key that NotificationService later splits on commas, so both
        // sides walk the same ASINs.
        list = Util.strToList(data);
		myApp = context;

        // Lookups run off the main thread. The service starts only in onPostExecute, after every
        // ASIN has been fetched; goAsync keeps the broadcast, and so the process, alive until then.
        pendingResult = goAsync();
        new SyncAmazonDataTask().execute(context);
	}
	
	protected class SyncAmazonDataTask extends AsyncTask<Context, Integer, String> {
		Map<String, Object> map;
        String imgUrl = "https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B07HS3Y5KH" +
                "&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=SL250";


		@Override
		protected String doInBackground(Context... params) {
            for(int i=0; i<list.size(); i++) {
                String asin = list.get(i);

                imgUrl = imgUrl.replace("B07HS3Y5KH", asin);

                // Each call blocks this worker thread; the result is stored even when empty, and
                // the service skips null or empty maps.
                map = AmazonSearch.getAmazonData(
                        "https://www.amazon.com/product/dp/"+asin,
                        ("https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&MarketPlace=US&ASIN=B07HS3Y5KH" +
                                "&ServiceVersion=20070822&ID=AsinImage&WS=1&Format=SL250").replace("B07HS3Y5KH", asin));

                myDataMap.put(asin, map);
            }

            return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			Intent serviceIntent = new Intent(myApp, NotificationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                myApp.startForegroundService(serviceIntent);
            } else {
                myApp.startService(serviceIntent);
            }
            // Called only after the service start so the broadcast stays open for the whole pass;
            // a goAsync result must be finished exactly once.
            pendingResult.finish();

		}
	}
}

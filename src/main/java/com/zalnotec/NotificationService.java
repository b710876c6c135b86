/*
 * Runs one price-check pass on a worker thread each time it is started: it walks the ASINs saved
 * in preferences, looks up each one's fetched data in NotificationReceiver's shared map, and posts
 * an alert for every price below the stored one. The receiver must fill that map before starting
 * this service, since nothing here fetches data. On Android O and later the service enters the
 * foreground in onCreate, as startForegroundService requires.
 */
package com.zalnotec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.Random;

/**
 * Compares each wish-list item's fetched price with the last notified price stored in preferences.
 * It posts a notification when the price dropped, stores the new price, and stops itself after
 * one pass.
 */
public class NotificationService extends Service {
    NotificationManager mNM;
    /**
     * Used only as the lock around a pass, so overlapping starts do not check and update the
     * stored prices at the same time.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {

            return super.onTransact(code, data, reply, flags);
        }
    };

    Runnable mTask = new Runnable() {
		@Override
		public void run() {
            synchronized (mBinder) {
                SharedPreferences prefs = getSharedPreferences("MY_PORTFOLIO_TITLES", Context.MODE_PRIVATE);
                String data = prefs.getString("wish_list", "");

                // An empty wish list splits into one empty string, whose lookup normally finds no
                // map and is skipped.
                String[] asins = data.split(",");

                for (int i = 0; i < asins.length; i++) {
                    try {
                        String asin = asins[i];
                        Map<String, Object> map = NotificationReceiver.myDataMap.get(asin);
                        if (map == null || map.size() == 0) continue;

                        String currentPrice = (String) map.get("description");
                        String lastNotifiedPrice = prefs.getString("price_" + asin, "");

                        // The stored price changes only after a drop, so later passes compare
                        // against the last notified price, not the last seen one; e.g. if the
                        // strings convert to 20.0 stored and 18.5 fetched, it notifies and stores
                        // 18.5, and a later 19.0 stays silent.
                        if (Util.convertStrToFloat(currentPrice)
                                < Util.convertStrToFloat(lastNotifiedPrice)) {
                            showNotification(asin, lastNotifiedPrice);
                            prefs.edit().putString("price_" + asin, currentPrice).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Stops after one pass even though onStartCommand returns START_STICKY, so the service
            // stays down until it is started again.
            NotificationService.this.stopSelf();
        }
	};

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, including alerts from an earlier pass.
        mNM.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "channel-01";
            String channelName = "Channel Name";
            // showNotification posts on this same channel id, so on O and later its alerts carry
            // this channel's minimum importance.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_MIN);
            mNM.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            // Must follow startForegroundService promptly or the system stops the app; below O the
            // service is started normally and this block is skipped.
            startForeground(1, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start spawns its own thread to keep preference reads and commits off the main
        // thread; the mBinder lock serializes overlapping passes.
        Thread thr = new Thread(null, mTask, "StockAlertsServiceNew");
        thr.start();

        return Service.START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    private void showNotification(String asin, String lastNotifiedPrice) {
        try{
            Map<String, Object> map = NotificationReceiver.myDataMap.get(asin);

            String url = "https://www.amazon.com/product/dp/"+asin+"?tag=YOUR_ASSOCIATE_TAG";

            // Request code 0 is shared, but each ASIN gives a different URI, so alerts for
            // different products keep separate intents while a repeat for the same product updates
            // its intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    "channel-01");

            String title = (String) map.get("title");
            String currentPrice = (String) map.get("description");

            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(currentPrice + " (was "+lastNotifiedPrice + ")");

            // The prefix is stripped only for the expanded text, e.g. "Amazon.com: Desk Lamp"
            // becomes "Desk Lamp"; the collapsed title keeps it.
            title = title.replace("Amazon.com:", "").trim();
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(title+"\n"+currentPrice + " (was "+lastNotifiedPrice + ")");
            builder.setStyle(bigStyle);
            // Whatever AmazonSearch stored under "image" is cast to a Bitmap; a missing value
            // gives null and no large icon.
            builder.setLargeIcon((Bitmap)map.get("image"));

            builder.setSmallIcon(R.drawable.ic_deal);
            builder.setColor(Color.RED);
            builder.setContentIntent(contentIntent);
            Notification n = builder.build();

            Random ran = new Random();
            // A random id makes each alert its own notification instead of replacing the previous
            // one, though ids can repeat by chance.
            mNM.notify(ran.nextInt(), n);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}

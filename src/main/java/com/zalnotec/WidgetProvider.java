/*
 * Draws deal widgets. Each draw looks up the widget's saved source, fetches and caches that
 * source's feed, and shows one item's title, image and links. onUpdate and the "UPDATE_ACTION"
 * broadcast from the next button hand draws to a single-thread executor. They pass a PendingResult
 * from goAsync so the broadcast stays alive until the worker finishes. Feeds are cached in a
 * static map keyed by source name and shared by all widgets, and their URLs come from name;url
 * pairs in "ITEM_PAIR_LIST" or from the defaults. onDeleted drops each widget's stored source.
 */
package com.zalnotec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Scheme for the next button's data URI, which is made distinct per widget so their broadcast
     * PendingIntents are not merged.
     */
    private static String URI_SCHEME = "URI_SCHEME";
    /**
     * Item count and character limit passed to Util.parse for each feed fetch.
     */
    private static int numberOfItem = 25;
    private static int numberOfChar = 300;
    private static String[] nameUrlPairArr;
    /**
     * Cache keyed by source name. An entry is only refetched when it is missing or empty, so a
     * source keeps its first fetched items while the process lives.
     */
    private static HashMap<String,List<HashMap<String, String>>> dataMap=new HashMap<String, List<HashMap<String, String>>>();
    /** Draws one widget at a time, off the main thread, as a draw fetches the feed and the image. */
    private static Executor worker=Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N=appWidgetIds.length;
        // The last draw ends the broadcast, as the worker draws them in turn.
        PendingResult result=goAsync();
        for(int i=0;i<N;i++){
            int appWidgetId=appWidgetIds[i];
            try {
                Random random =new Random();
                // Picks a random start item from 0 to 9. updateAppWidget resets it to 0 if the
                // feed is shorter, so index 7 with 5 items shows item 0.
                int index=random.nextInt(10);
                // An unconfigured widget yields "", which updateAppWidget skips, yet the result
                // handed to it is still finished.
                updateAppWidgetInBackground(context, appWidgetManager, appWidgetId,WidgetConfigure.loadTitlePref(context, appWidgetId),index, i==N-1 ? result : null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result is finished after the draw returns or throws an Exception, so a failed fetch
     * still releases the broadcast.
     */
    static void updateAppWidgetInBackground(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final String titlePrefix, final int index, final PendingResult result){
        worker.execute(new Runnable() {
            public void run() {
                try {
                    updateAppWidget(context, appWidgetManager, appWidgetId, titlePrefix, index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(result!=null){
                    result.finish();
                }
            }
        });
    }

    /**
     * Runs on the worker thread because it does network fetches and image decoding, and it returns
     * early, drawing nothing, on an empty source or an empty feed.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix,int index) throws Exception{
        if(titlePrefix==null || "".equals(titlePrefix)){
            return;
        }
        List<HashMap<String, String>> dataList=dataMap.get(titlePrefix);
        if(dataList==null || dataList.size()==0){
            // Same preferences file as WidgetConfigure.PREFS_NAME, named by its literal value.
            SharedPreferences prefs = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
            String lastRecordPair = prefs.getString("ITEM_PAIR_LIST", null);
            if (null == lastRecordPair) {
                lastRecordPair=Util.arrayToString(Constants.mDefaultDealsUrl, ",");
            }
            // Entries are split on "," into pairs, and the resulting map is looked up by the
            // source name to get its feed URL.
            nameUrlPairArr =lastRecordPair.split(",");
            HashMap<String, String> nameUrlMap= Util.getTitleMap(nameUrlPairArr, ";");
            String url=nameUrlMap.get(titlePrefix);
            // The feed is fetched on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            dataList=Util.parse(url,numberOfItem, numberOfChar, true);
            // An empty result is cached too, but because empty entries trigger a refetch, the next
            // draw for that source tries again.
            dataMap.put(titlePrefix, dataList);
            if(dataList==null || dataList.size()==0){
                return;
            }
        }

        RemoteViews updatePressViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Wraps past the end, so index 25 on a 25-item feed shows item 0.
        if(index>=dataList.size()){
            index=0;
        }
        HashMap<String, String> itemMap=dataList.get(index);
        updatePressViews.setTextViewText(R.id.widget_content, itemMap.get("title"));
        InputStream inputStream=Util.getImageInputStream(itemMap.get("image"));
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        // The stream is closed after decoding. Bitmaps of 5 px or less on a side are not shown,
        // leaving the layout's own icon.
        if(inputStream!=null){
            inputStream.close();
        }
        if(bitmap!=null && bitmap.getHeight()>5 && bitmap.getWidth()>5){
            updatePressViews.setImageViewBitmap(R.id.widget_icon, bitmap);
        }

        Intent mainActivityIntent = new Intent(context,BestDeals.class);
        Bundle bundle=new Bundle();
        bundle.putString("source","");
        mainActivityIntent.putExtras(bundle);
        // Using the widget id as request code keeps each widget's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, appWidgetId, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updatePressViews.setOnClickPendingIntent(R.id.widget_icon, mainActivityPendingIntent);

        String link=itemMap.get("link");
        Intent mainActivityLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        PendingIntent mainActivityLinkPendingIntent = PendingIntent.getActivity(context, appWidgetId, mainActivityLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updatePressViews.setOnClickPendingIntent(R.id.widget_mainLayout, mainActivityLinkPendingIntent);

        Intent intentUpdate = new Intent(context, WidgetProvider.class);
        intentUpdate.setAction("UPDATE_ACTION");
        // The next button sends back the shown index, which onReceive increments.
        intentUpdate.putExtra("index", index);
        intentUpdate.putExtra("appWidgetId", appWidgetId);
        intentUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String
                .valueOf(appWidgetId)));
        // Request code 0 is shared by all widgets, so only the per-widget data URI set above keeps
        // these broadcasts apart.
        PendingIntent newsPending = PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
        updatePressViews.setOnClickPendingIntent(R.id.widget_next, newsPending);
        appWidgetManager.updateAppWidget(appWidgetId, updatePressViews);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        final int N=appWidgetIds.length;
        // Removes each deleted widget's stored source so that loadTitlePref returns "" for a
        // reused id.
        for(int i=0;i<N;i++){
            WidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the next-button action is handled here. Others go to the superclass, which
        // dispatches onUpdate and onDeleted.
        if (action != null && action.equals("UPDATE_ACTION")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int index = intent.getIntExtra("index", 0);
            // Moves to the next item, and updateAppWidget wraps it to 0 past the end of the feed.
            index++;
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            RemoteViews updatePressViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            updatePressViews.setTextViewText(R.id.widget_content, "Loading...");
            // Shown until the worker has fetched and drawn the item.
            appWidgetManager.updateAppWidget(appWidgetId, updatePressViews);
            try {
                // goAsync keeps this broadcast alive until the worker finishes the draw.
                updateAppWidgetInBackground(context, appWidgetManager, appWidgetId, WidgetConfigure.loadTitlePref(context, appWidgetId), index, goAsync());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onReceive(context, intent);
        }
    }

}

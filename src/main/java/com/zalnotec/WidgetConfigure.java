/*
 * Lets the user pick a deal source for a new home-screen widget, stores that pick in
 * SharedPreferences under a per-widget key, and asks WidgetProvider to draw the widget. onCreate
 * reads the widget id from the launching intent and builds the spinner list from a comma-separated
 * "ITEM_LIST" preference or from the built-in array. It preselects the entry passed as
 * "DEAL_ITEM". The OK listener saves the pick, queues a draw and returns RESULT_OK with the widget
 * id, and the static helpers let WidgetProvider read and remove the same keys.
 */
package com.zalnotec;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetConfigure extends Activity{

    /**
     * WidgetProvider opens this preferences file by the same literal name and also reads
     * "ITEM_PAIR_LIST" from it.
     */
    private static final String PREFS_NAME="MY_PORTFOLIO_TITLES";
    /**
     * Each widget's source is stored under this prefix plus its id, so widget 42 uses the key
     * "widget_42".
     */
    private static final String PREF_PREFIX_KEY="widget_";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and onCreate finishes
     * the activity on that value.
     */
    private int mAppWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
    private Spinner mSourceSpinner;
    /**
     * The source to preselect. The "DEAL_ITEM" extra replaces it, and if it is not in the list the
     * first entry is selected.
     */
    private String mDealsItem="Amazon Hot Deals";

    /**
     * Built-in sources, used when the "ITEM_LIST" preference is missing or empty.
     */
    private String[] mSources =
            new String[] { "Amazon Hot Deals","Dealsplus", "DealCatcher","eDealInfo","DODTracker", "Newegg.com",
                    "Buy.com", "DealNews", "Deals2buy",
                    "Hot-Deals", "SlickDeals" };
    /**
     * This is a fixed-size list view over the array, so onCreate rebuilds it after mSources may
     * have been replaced.
     */
    private List<String> mSourcesList = Arrays.asList(mSources);

    /**
     * Stores the pick before queuing the draw, so a later onUpdate that reads loadTitlePref gets
     * the same source.
     */
    View.OnClickListener mOnClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            WidgetConfigure widgetConfigureActivity = WidgetConfigure.this;
            String titleValue = (String)mSourceSpinner.getSelectedItem();
            saveTitlePref( widgetConfigureActivity, mAppWidgetId, titleValue);

            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(widgetConfigureActivity);
            try {
                // Index 0 draws the first feed item. The null PendingResult is used because this
                // runs outside a broadcast, so there is nothing to finish.
                WidgetProvider.updateAppWidgetInBackground(widgetConfigureActivity, appWidgetManager, mAppWidgetId,titleValue,0, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The host needs the widget id echoed back with RESULT_OK in order to keep the widget.
            Intent resultValue=new Intent();
            resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId );
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);

        // Set first, so pressing back or closing early reports a cancel and the host drops the
        // widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);
        findViewById(R.id.ok).setOnClickListener(mOnClickListener);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras!=null){
            mAppWidgetId=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id there is nothing to configure, so the activity closes with the
        // RESULT_CANCELED set above.
        if(mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if(getIntent().getStringExtra("DEAL_ITEM")!=null){
            mDealsItem=getIntent().getStringExtra("DEAL_ITEM");
        }
        // A value such as "A,B,C" yields three entries. A null or empty value keeps the built-in
        // array.
        String lastRecord = prefs.getString("ITEM_LIST", null);
        if (null != lastRecord && !"".equals(lastRecord)) {
            mSources =lastRecord.split(",");
        }
        mSourcesList = Arrays.asList(mSources);
        // indexOf returns -1 when the item is absent, and that is mapped to the first entry.
        int selection = mSourcesList.indexOf(mDealsItem);
        if(selection<0){
            selection=0;
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSourcesList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSourceSpinner = (Spinner) findViewById(R.id.sourceSpinner);
        mSourceSpinner.setAdapter(adapter);
        mSourceSpinner.setSelection(selection);
    }

    /**
     * commit writes synchronously, so the key is in place before the listener queues the draw that
     * reads it.
     */
    static void saveTitlePref(Context context, int appWidgetId, String text){
        SharedPreferences.Editor prefs=context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY+appWidgetId, text);
        prefs.commit();
    }

    /**
     * Returns "" when no source is stored, and updateAppWidget treats "" as nothing to draw.
     */
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, "");
        return titleValue;
    }

    /**
     * Called from WidgetProvider.onDeleted so that removed widgets leave no key behind.
     */
    static void deleteTitlePref(Context context,int appWidgetId){
        SharedPreferences.Editor prefs=context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY+appWidgetId);
        prefs.commit();
    }

    static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts){

    }

}

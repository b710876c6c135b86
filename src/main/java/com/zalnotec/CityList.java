/*
 * getDataProgressDialog runs getSearchResult on a worker thread. That method reads the whole JSON
 * reply into one string and, for each element of its divisions array, copies whichever of id,
 * country and name are present into a map. mUpdateResults then shows name and country per row on
 * the main thread. A tap saves the choice to preferences before finishing with the result. A
 * download or parse failure is only printed, so the list keeps the entries added before it and may
 * be empty.
 */
package com.zalnotec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists cities from a JSON endpoint. Tapping a city stores its id and name, then returns them to
 * LocalDeals as result extras.
 */
public class CityList extends AppCompatActivity {

    private Context myApp = this;
    final Handler mainHandler = new Handler();
    private ProgressDialog pd;
    private static final int REFRESH_ID = 0;


    private String local_deal_json_url = "https://partner-api.groupon.com/division.json";

    private List<HashMap<String, String>> myData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setThemeActionBar(this, true);
        setContentView(R.layout.listview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Select a city");
        getDataProgressDialog();

    }

    public void getDataProgressDialog() {
        pd = ProgressDialog.show(this, null, "Loading...", true, true);
        new Thread() {
            public void run() {
                // getSearchResult appends to this field rather than building its own list, so the
                // field must hold a list before that call.
                myData = new ArrayList<>();
                myData = getSearchResult();
                mainHandler.post(mUpdateResults);
            }
        }.start();
    }

    final Runnable mUpdateResults = new Runnable() {
        public void run() {

            ListView lView = (ListView) findViewById(R.id.listview);
            // Maps the name and country keys to the two text views. An entry missing one of them
            // shows that field empty.
            SimpleAdapter adapter = new SimpleAdapter(myApp, myData, R.layout.city_row, new String[]{"name", "country"}, new int[]{R.id.text1, R.id.text2});

            lView.setFastScrollEnabled(true);
            lView.setAdapter(adapter);


            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // position indexes myData because the adapter wraps the same list.
                    HashMap<String, String> o = myData.get(position);
                    String id_int=  o.get("id");
                    String city_name = o.get("name");

                    // Both keys live in the preferences file named by MY_PORTFOLIO_TITLES. commit
                    // writes them synchronously before LocalDeals gets the result.
                    SharedPreferences prefs = getSharedPreferences(Constants.MY_PORTFOLIO_TITLES, MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("LOCAL_CITY", id_int);
                    edit.putString("CITY_NAME", city_name);
                    edit.commit();

                    // Bundle object
                    Bundle bundle = new Bundle();
                    //Intent object
                    Intent in = new Intent(myApp, LocalDeals.class);

                    // The caller reads the city name under name and the id under uname.
                    bundle.putString("name", city_name);
                    bundle.putString("uname", id_int);
                    //Add the bundle to the intent object
                    in.putExtras(bundle);
                    setResult(RESULT_OK, in);
                    finish();

                }
            });
            pd.dismiss();
        }

    };

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Finishes through back navigation without setResult, so the caller gets
            // RESULT_CANCELED and no extras.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);


        }

        return true;
    }



    public List<HashMap<String, String>> getSearchResult() {

        try {
            URL url = new URL(local_deal_json_url);

            URLConnection connection = url.openConnection();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = "";
            StringBuilder builder = new StringBuilder();
            // Lines are joined with no separator. This is harmless for JSON, where line breaks
            // only occur between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(builder.toString());
            // Throws if the reply has no divisions array. The catch below then returns myData with
            // nothing added.
            JSONArray result = json.getJSONArray("divisions");


            for (int i = 0; i < result.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                // An element that is not an object throws here and ends the loop early, keeping
                // the maps already added.
                JSONObject json_result = (JSONObject) result.get(i);
                setData(map, "id", json_result);
                setData(map, "country", json_result);
                setData(map, "name", json_result);
                myData.add(map);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the same list object that the worker then assigns back to myData.
        return myData;
    }

    private void setData(HashMap<String, String> map, String key, JSONObject result) {
        String value;
        try {
            // Keys absent from an entry are skipped rather than stored. getString turns non-string
            // values into text, so an id sent as the number 42 is stored as "42".
            if (result.has(key)) {


                value = result.getString(key);
                if (value != null) {
                    map.put(key, value);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

@Override
public void onConfigurationChanged(Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);
}


}

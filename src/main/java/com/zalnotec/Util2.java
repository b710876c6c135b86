/*
 * Static helpers that fetch JSON over HTTP and flatten it into lists of string maps for list
 * adapters; getCategory also caches a category tree in the MY_PORTFOLIO_TITLES preferences. Each
 * fetcher gets a body, either by reading the stream itself or through Util.getJsonString, selects
 * one JSON array, and copies a fixed set of fields from each element through getValue, which turns
 * an absent field into an empty string. Caught exceptions are printed and swallowed, so callers
 * get the maps built so far, possibly none, and never null.
 */
package com.zalnotec;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util2{
	
	/**
	 * Reads the whole body, wraps it in brackets so a single object parses as a one-element array,
	 * and maps ten fields from each element.
	 */
	public static List<HashMap<String, String>> getWalmartValueOfDayData(String urlStr) {		
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		String attribute = null;
        try {
            final URLConnection conn = new URL(urlStr).openConnection();
            final InputStream in = conn.getInputStream();
            final BufferedInputStream bin = new BufferedInputStream(in);

            // read returns -1 only at end of stream, so every byte is copied; the 1024-byte buffer
            // grows as needed.
            int result = bin.read();
            final ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            while (result != -1) {
                final byte b = (byte) result;
                baf.append(b);
                result = bin.read();
            }
            bin.close();
            
            // Bytes are decoded with the platform default charset.
            attribute = new String(baf.toByteArray());
            // the response is a single object; wrap it so it parses as an array
            attribute = "[" + attribute + "]";
            
			JSONArray ar = new JSONArray(attribute);
			for(int i=0; i<ar.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject articleObject = (JSONObject)ar.get(i);
				map.put("name", getValue(articleObject,"name"));
				map.put("salePrice", getValue(articleObject,"salePrice"));
				map.put("brandName", getValue(articleObject,"brandName"));
				map.put("thumbnailImage", getValue(articleObject,"thumbnailImage"));
				map.put("mediumImage", getValue(articleObject,"mediumImage"));
				map.put("largeImage", getValue(articleObject,"largeImage"));
				map.put("longDescription", getValue(articleObject,"longDescription"));
				map.put("productUrl", getValue(articleObject,"productUrl"));
				map.put("productTrackingUrl", getValue(articleObject,"productTrackingUrl"));
				map.put("customerRating", getValue(articleObject,"customerRating"));
				fillMaps.add(map);
			}	
			return fillMaps;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception; any maps added before it are returned.
		return fillMaps;
	}	
	
	
	/**
	 * Parses each line of the response as a complete JSON object with an items array, and appends
	 * the maps from every line to one list.
	 */
	public static List<HashMap<String, String>>  getWalmartData1(String queryUrl) {
		URL url = null;
		URLConnection urlConn;
		JSONObject myjson = null;
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		try {
			url = new URL(queryUrl);		
			urlConn = url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			try {
				String output;
				while ((output = in.readLine()) != null) {
					myjson = new JSONObject(output);
					// getJSONArray throws JSONException when a line has no items array, which ends
					// reading at that line.
					JSONArray ar = myjson.getJSONArray("items");
					for(int i=0; i<ar.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject articleObject = (JSONObject)ar.get(i);
						map.put("name", getValue(articleObject,"name"));
						map.put("msrp", getValue(articleObject,"msrp"));
						map.put("salePrice", getValue(articleObject,"salePrice"));
						map.put("brandName", getValue(articleObject,"brandName"));
						map.put("thumbnailImage", getValue(articleObject,"thumbnailImage"));
						map.put("productTrackingUrl", getValue(articleObject,"productTrackingUrl"));
						map.put("customerRating", getValue(articleObject,"customerRating"));
						fillMaps.add(map);
					}	
				}
				// An IOException while reading is caught here and the maps gathered so far are
				// still returned; a JSONException from any line falls to the outer catch and
				// returns them too.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fillMaps;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fillMaps;
	}
	
	public static List<HashMap<String, String>>  getWalmartData(String queryUrl) {

		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		try {
			final String attribute = Util.getJsonString(queryUrl);

			JSONObject myjson = new JSONObject(attribute);
			// A body without an items array throws JSONException, and an empty list is returned.
			JSONArray ar = myjson.getJSONArray("items");
			int i= 0;
			// Maps at most 201 items because the bound i<=200 admits indexes 0 through 200: an
			// array of 300 items yields 201 maps, and one of 50 yields 50.
			for(; i<ar.length() && i<=200; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject articleObject = (JSONObject)ar.get(i);
				map.put("name", getValue(articleObject,"name"));
				map.put("msrp", getValue(articleObject,"msrp"));
				map.put("salePrice", getValue(articleObject,"salePrice"));
				map.put("brandName", getValue(articleObject,"brandName"));
				map.put("thumbnailImage", getValue(articleObject,"thumbnailImage"));
				map.put("shortDescription", getValue(articleObject,"shortDescription"));
				map.put("productTrackingUrl", getValue(articleObject,"productTrackingUrl"));
				map.put("customerRating", getValue(articleObject,"customerRating"));
				fillMaps.add(map);

			}	
			return fillMaps;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fillMaps;
	}

	/**
	 * Present fields pass through Util.strUtil; an absent field, or a getString failure, gives an
	 * empty string, so callers need no presence checks.
	 */
	public static String getValue(JSONObject articleObject, String tag) {
		try {
			if (articleObject.has(tag) == true) {
				return Util.strUtil(articleObject.getString(tag));
			} else {
				return "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";

	}
	
	/**
	 * Returns one name/id map per top-level category and stores name|id pairs joined by ';': all
	 * top-level categories go under WALMART_CATEGORY, and each category's children go under that
	 * category's id.
	 */
	public static List<Map<String, String>> getCategory(Context app) {
		SharedPreferences sp = app.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
		SharedPreferences.Editor editor = sp.edit();   
		List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
		String attribute = null;
        try {
        	String urlStr = "http://api.walmartlabs.com/v1/taxonomy?apiKey=YOUR_WALMART_API_KEY";
            final URLConnection conn = new URL(urlStr).openConnection();
            final InputStream in = conn.getInputStream();
            final BufferedInputStream bin = new BufferedInputStream(in);

            int result = bin.read();
            final ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            while (result != -1) {
                final byte b = (byte) result;
                baf.append(b);
                result = bin.read();
            }
            bin.close();
            
            attribute = new String(baf.toByteArray());
            
			JSONObject myjson = new JSONObject(attribute);
    		JSONArray catArr = myjson.getJSONArray("categories");
    		
    		String fillStr = "";
    		String subStr = "";
    		for(int i=0; i<catArr.length(); i++) {
    			Map map = new HashMap();
                JSONObject childObject = (JSONObject)catArr.get(i);
                // Null elements are skipped before anything is added for them.
                if (childObject == null) {
                	continue;
                }
                 
                map.put("name", getValue(childObject,"name"));
                map.put("id", getValue(childObject,"id"));
                fillMaps.add(map);
                
    			// Builds the top-level string without a leading separator: categories A (id 1) and
    			// B (id 2) give "A|1;B|2".
    			if ("".equals(fillStr)) {
    				fillStr = map.get("name") + "|" + map.get("id");
    			} else {
    				fillStr = fillStr + ";" + map.get("name") + "|" + map.get("id");
    			}         		
                
    			// subcategories are stored under the parent category id
    			if (childObject.has("children") == true) {
                    JSONArray subArr = childObject.getJSONArray("children");
                    // An empty children array writes no entry; skipping here is harmless because
                    // subStr is still empty from the last reset.
                    if ((subArr == null) || (subArr.length() == 0)) {
            			continue;
            		}        		
            		
            		for(int j=0; j<subArr.length(); j++) {
            			JSONObject mchild = (JSONObject)subArr.get(j);
            			
            			if ("".equals(subStr)) {
            				subStr = getValue(mchild, "name") + "|" + getValue(mchild, "id");
            			} else {
            				subStr = subStr + ";" + getValue(mchild, "name") + "|" + getValue(mchild, "id");
            			}         			
            		}
                    
            		// Committed once per parent, so children saved before a later failure stay
            		// stored even though WALMART_CATEGORY is then not written; subStr is cleared
            		// so the next parent starts fresh.
            		editor.putString(getValue(childObject, "id"), subStr);
        			editor.commit();            
            		subStr = "";
    			}	
                
			}	
    		// Written only after every category has been read.
    		editor.putString("WALMART_CATEGORY", fillStr);
			editor.commit();         	
            
			return fillMaps;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fillMaps;
		
	}


	/**
	 * Same flow as getWalmartData over the entry array, with the same 201-element cap; the DealURL
	 * key takes each element's id field.
	 */
	public static List<HashMap<String, String>> getEbayData(final String queryUrl) {
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		try {
			final String attribute = Util.getJsonString(queryUrl);
			JSONObject myjson = new JSONObject(attribute);
			JSONArray ar = myjson.getJSONArray("entry");
			int i= 0;
			for(; i<ar.length() && i<=200; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject articleObject = (JSONObject)ar.get(i);
				map.put("title", getValue(articleObject,"title"));
				map.put("DealURL", getValue(articleObject,"id"));
				map.put("ListPrice", getValue(articleObject,"ListPrice"));
				map.put("SalePrice", getValue(articleObject,"SalePrice"));
				map.put("Image140URL", getValue(articleObject,"Image140URL"));
				map.put("QuantitySold", getValue(articleObject,"QuantitySold"));
				map.put("Quantity", getValue(articleObject,"Quantity"));
				map.put("SavingsRate", getValue(articleObject,"SavingsRate"));
				fillMaps.add(map);

			}	
			return fillMaps;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fillMaps;
	}


	
	

}

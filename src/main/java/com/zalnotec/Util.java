/*
 * Static helpers for a deals and feed reader: they turn RSS-style XML, a pipe-delimited text feed
 * and two JSON sources into lists of string maps that all use the key constants below, so
 * getImageInputStreamList can decode the images for any of those lists in order. Other helpers
 * fetch page or JSON text over HTTP, follow redirects, format relative times and currency, and
 * load, scale and cache bitmaps. Most network and parsing methods catch their own exceptions and
 * return an empty string, an empty or partial list, or null. getUrlStream and getPromoCode install
 * a permit-all thread policy before doing network work on the calling thread.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;

public class Util {
	
    /**
     * Map keys shared by every list builder; parse also compares these against XML tag names,
     * ignoring case.
     */
    static final String ITEM  			= "item";
    static final String TITLE 			= "title";
    static final String DESCRIPTION 	= "description";
    static final String LINK 			= "link";
    static final String PUB_DATE 		= "pubDate";
    static final String IMAGE 			= "image";
    static final String CHANNEL 		= "channel";
    static final String URL 			= "url";

    /**
     * Returns at most itemCount item maps. barLen caps the description length, and -1 disables the
     * cap. Both branches open urlString with getImageInputStream. isLocal only decides whether the
     * bytes are first buffered into a String in the default charset, or are handed to the parser
     * with a null encoding so the parser picks one. An empty or unreachable URL gives a null
     * stream, which lands in the catch and returns an empty list.
     */
    public static List<HashMap<String, String>> parse(String urlString, int itemCount, int barLen, boolean isLocal){
    	XmlPullParser xmlPullParser;
    	HashMap<String, String> map = null;
    	List<HashMap<String, String>> itemslist = new ArrayList<HashMap<String, String>>();
    	boolean inChannel = false;
	
		xmlPullParser = Xml.newPullParser();
		
		try {
			InputStream is = getImageInputStream(urlString);
			String xmlContent = null;
			if(!isLocal){
		        BufferedInputStream bin = new BufferedInputStream(is);
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        int read = 0;
		        while ((read = bin.read()) != -1) {
		            baf.append((byte) read);
		        }

		        // Convert the Bytes read to a String.
		        xmlContent = new String(baf.toByteArray());
		      		        
		        xmlPullParser.setInput(new StringReader(xmlContent));
		        
			}else
				xmlPullParser.setInput(is, null);
		
			int eventType = xmlPullParser.getEventType();
			
			// The loop stops at end of document, at the first closing channel tag, or once
			// itemCount finished items have been collected.
			while(eventType != XmlPullParser.END_DOCUMENT && !inChannel && itemslist.size()<itemCount){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String title = xmlPullParser.getName();
						// An opening item tag starts a fresh map. Child tags seen before the first
						// item are skipped because map is still null.
						if(title.equalsIgnoreCase(ITEM))
							map = new HashMap<String, String>();
						else if(map != null){
							if(title.equalsIgnoreCase(LINK))
								map.put(LINK, strUtil(xmlPullParser.nextText()));
							else if(title.equalsIgnoreCase(DESCRIPTION)){
								String desc = xmlPullParser.nextText();
								// The image URL is taken from the raw HTML, before any tags are
								// stripped below.
								String img = getImageString(desc);
								
								if(desc.indexOf("Buy new")!=-1){
									// Keeps only the text from the marker onward. The next step
									// deletes everything from the opening strike tag up to, but
									// not including, the closing one. For example, "Buy new:
									// <strike>$20</strike> $15" becomes "Buy new: </strike> $15",
									// and fromHtml then drops the leftover tag.
									desc = desc.substring(desc.indexOf("Buy new"));
								
									if(desc.indexOf("<strike>")>0 && desc.indexOf("</strike>")>0){
										String listPrice = desc.substring(desc.indexOf("<strike>"), desc.indexOf("</strike>"));
										desc = desc.replace(listPrice, "");
									}
										
								}else
									desc = desc.replaceAll("\\<[^>]*>","");
								
								String plainDesc = Html.fromHtml(desc).toString();
								if(desc.indexOf("(Visit the")!=-1)
									plainDesc = plainDesc.substring(0, plainDesc.indexOf("(Visit the"));
								
								if(barLen!=-1 && barLen < plainDesc.length()){//-1 means no truncating
									// With barLen 10 and a 25-character description, this keeps
									// the first 10 characters and appends " ...". With barLen 0
									// the result is "" and no ellipsis is added.
									plainDesc = plainDesc.substring(0, barLen);
									if(barLen==0)
										plainDesc = "";
									
									if(!"".equals(plainDesc.trim()))
										plainDesc += " ...";
								}
								
								// Only the first description of an item is stored. The image,
								// however, is overwritten by every description, and by any image
								// tag that follows it.
								if(map.get(DESCRIPTION)==null)
									map.put(DESCRIPTION, strUtil(plainDesc));
								
								map.put(IMAGE, img);
							}
							else if(title.equalsIgnoreCase(PUB_DATE))
								map.put(PUB_DATE, strUtil(formatTime(xmlPullParser.nextText())));
							else if(title.equalsIgnoreCase(TITLE)){
								String titleText = xmlPullParser.nextText();
								titleText = Html.fromHtml(titleText).toString();
								map.put(TITLE, strUtil(titleText.replaceAll("\n", "")));//remove line breaks
							}else if(title.equalsIgnoreCase(IMAGE))
								map.put(IMAGE, xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						title = xmlPullParser.getName();
						// Items are appended only when their closing tag arrives, so an item left
						// unfinished is never returned.
						if(title.equalsIgnoreCase(ITEM)){
							if(map != null)
								itemslist.add(map);
						}
						else if(title.equalsIgnoreCase(CHANNEL))
							inChannel = true;
						break;
					case XmlPullParser.TEXT:
						break;
					}

					// nextText leaves the parser on the child's END_TAG, so this next() moves past
					// it. The switch therefore only sees END_TAG events for item and channel.
					eventType = xmlPullParser.next();
				}
			is.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	
    	return itemslist;
    }
    
    public static String getImageString(String desc){
    	String len = "src=";
    	
    	String title = "";
    	
    	// With no "src=" the index is -1, substring throws, and the method returns "".
    	int startIndex = desc.indexOf(len);
    	
    	String httpString = null;
    	
    	try{
	    	httpString = desc.substring(startIndex);
	    	
	    	String imagePath = "";
	    	// This is the fallback used when no known extension follows. It keeps text up to the
	    	// next double quote, and only when "images" appears; otherwise the result is "".
	    	if(httpString.indexOf("images")!=-1){
	    		imagePath = httpString.substring(5);
		        imagePath = imagePath.substring(0, imagePath.indexOf("\""));
	    	}
	    	
	    	// Extensions are tried in this fixed order, lowercase first. The first occurrence
	    	// anywhere after "src=" ends the returned URL.
	    	if(httpString.indexOf(".jpg")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".jpg"))+".jpg";
	    	else if(httpString.indexOf(".png")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".png"))+".png";
	    	else if(httpString.indexOf(".gif")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".gif"))+".gif";
	    	else if(httpString.indexOf(".JPG")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".JPG"))+".JPG";
	    	else if(httpString.indexOf(".PNG")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".PNG"))+".PNG";
	    	else if(httpString.indexOf(".GIF")!=-1)
	    		title = httpString.substring(5, httpString.indexOf(".GIF"))+".GIF";
	    	else
	    		title = imagePath;
    	}catch(Exception e){
    	}
    	    	
    	return title;
    }



	/**
	 * Produces exactly one entry per item, in the same order, so index i of the result matches
	 * index i of rssItems. An entry is null when the image could not be fetched or decoded.
	 */
	public static List<Bitmap> getImageInputStreamList(List<HashMap<String, String>> rssItems){

		List<Bitmap> list = new ArrayList<Bitmap>();


		for(int i=0;i<rssItems.size();i++){

			try {
				HashMap<String, String> map = rssItems.get(i);
				String image = map.get(Util.IMAGE);
				
				Bitmap bm = BitmapFactory.decodeStream(Util.getImageInputStream(image));
				list.add(bm);
				
			} catch (Exception e) {
				list.add(null);
			}
		}

		return list;
	}

	/**
	 * Returns the response body stream, or null for a null or empty URL or on any failure. The
	 * caller owns the stream and must close it.
	 */
	public static InputStream getImageInputStream(String urlString){
		InputStream is = null;
		if(urlString!=null && !"".equals(urlString)){
			try {
				
				URL aURL = new URL(urlString);
				URLConnection conn = aURL.openConnection();
				is = (InputStream)conn.getContent();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return is;
	}
	


	/**
	 * Each element is trimmed before joining. For example, {" a", "b "} joined with "," gives
	 * "a,b". A null or empty array gives "".
	 */
	public static String arrayToString(String str[], String seperate){
		String newStr = "";
		
		if(str!=null && str.length>0){
			newStr = str[0].trim();
			for(int i=1;i<str.length;i++)
				newStr += (seperate+str[i].trim());
			
		}
		
		return newStr;
	}

	/**
	 * The first element is used as is. Each later element passes through strUtil, so ["x", "0"]
	 * with ";" gives "x;".
	 */
	public static String listToString(ArrayList<String> list, String seperate){
		if(list==null || list.size()==0)
			return "";
		String newStr = list.get(0);
		
		for(int i=1;i<list.size();i++)
			newStr += (seperate+Util.strUtil(list.get(i)));
		
		return newStr;
	}

	
	
	/**
	 * null and the exact string "0" both become "", so zero values display as blank.
	 */
	public static String strUtil(String str){
		if(str==null)return "";
		
		if(("0").equals(str))
			return "";
		
		return str.trim();
	}
	
	/**
	 * Each entry is split on delima, which is treated as a regex. Entries without the delimiter
	 * are skipped, parts after the second are ignored, and a repeated key keeps its last value. A
	 * null array throws.
	 */
	public static HashMap<String, String> getTitleMap(String symbolsStr[], String delima){
		HashMap<String, String> titleMap = new HashMap<String, String>();
		
		for(int i=0;i<symbolsStr.length;i++){
			String nameArray[] = symbolsStr[i].split(delima);//split the symbol string into array
			
			if(nameArray.length!=1)
				titleMap.put(nameArray[0], nameArray[1]);
		}
		
		return titleMap;
	}
	
	/**
	 * Returns the text before the first delimiter of each trimmed entry. A null or empty input
	 * returns null, not an empty array.
	 */
	public static String[] getTitles(String symbolsStr[], String delima){
		if(symbolsStr==null || symbolsStr.length==0)
			return null;
		
		String titles[] = new String[symbolsStr.length];
		
		for(int i=0;i<symbolsStr.length;i++){
			String nameArray[] = symbolsStr[i].trim().split(delima);//split the symbol string into array
			titles[i] = nameArray[0];
		}
		
		return titles;
	}
	
	/**
	 * Returns the second field of each entry. Every entry must contain the delimiter, or an
	 * ArrayIndexOutOfBoundsException escapes.
	 */
	public static String[] getTitles1(String symbolsStr[], String delima){
		if(symbolsStr==null || symbolsStr.length==0)
			return null;
		
		String titles[] = new String[symbolsStr.length];
		
		for(int i=0;i<symbolsStr.length;i++){
			String nameArray[] = symbolsStr[i].trim().split(delima);//split the symbol string into array
			titles[i] = nameArray[1];
		}
		
		return titles;
	}

	
    public static String formatTime(String timeStr){
    	try{
	    	// Uses the default locale and time zone. parse reads only a matching prefix, so a
	    	// trailing zone such as " +0000" is ignored. Text that does not match returns the
	    	// input unchanged.
	    	DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
	    	java.util.Date time=df.parse(timeStr);
	    	
	    	Date nowDate = new Date();
	    	String txt = "";
	    	
	    	// A date in the future gives a negative duration, which falls into the first branch
	    	// and reads "1 minute ago".
	    	long dur = nowDate.getTime() - time.getTime();  // in milliseconds
	    	
	    	if(dur<=60*1000)
	    		txt = "1 minute ago";
	    	if(dur>60*1000 && dur<60*60*1000)
	    		txt = dur/(60*1000)+1+" minutes ago";
	    	if(dur>=60*60*1000 && dur<=24*60*60*1000){
	    		long hour = dur/(60*60*1000);
	    		if(hour==1)
	    			txt = hour+" hour ago";
	    		else
	    			txt = hour+" hours ago";
	    	}
	    	if(dur>24*60*60*1000){
	    		// Whole days are floored, so 50 hours reads "2 days ago".
	    		long day = dur/(24*60*60*1000);
	    		if(day==1)
	    			txt = day+" day ago";
	    		else
	    			txt = day+" days ago";
	    	}
	    	
	    	timeStr = txt;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return timeStr;
    }
  
	/**
	 * local is the date pattern, and the time is read in the time_zone zone. The result is a
	 * countdown to a future time, built from days, then hours, then minutes. For example, 1 day 2
	 * hours 30 minutes remaining reads "1 day 2 hours 31 minutes". When less than a day remains,
	 * the text starts with a space. A parse failure returns the input unchanged.
	 */
	public static String formatTime(String timeStr, String local, String time_zone){
    	try{
	    	DateFormat df = new SimpleDateFormat(local);
	    	df.setTimeZone(TimeZone.getTimeZone(time_zone));
	
	    	java.util.Date time=df.parse(timeStr);
	    	
	    	Date nowDate = new Date();
	    	String txt = "";
	    	
	    	long dur = time.getTime() - nowDate.getTime();  // in milliseconds
	    	
	    	// One minute or less remaining, including any past time, reads "Expired".
	    	if(dur<=60*1000)
	    		return "Expired";
	    	
	    	if(dur/(24*60*60*1000)>365)
	    		return "> 1 year";
	    	
	    	if(dur>24*60*60*1000){
	    		long day = dur/(24*60*60*1000);
	    		// After whole days are removed, the remainder is under 24 hours, so the hour and
	    		// minute steps below only see that remainder.
	    		dur-=(day*24*60*60*1000);

	    		if(day==1)
	    			txt = day+" day";
	    		else
	    			txt = day+" days";
	    	}
	    	
	    	if(dur>=60*60*1000 && dur<=24*60*60*1000){
	    		long hour = dur/(60*60*1000);
	    		dur-=(hour*60*60*1000);
	    		
	    		if(hour==1)
	    			txt += (" "+hour+" hour");
	    		else
	    			txt += (" "+hour+" hours");
	    	}
	    	
	    	if(dur>60*1000 && dur<60*60*1000)
	    		txt += (" "+(dur/(60*1000)+1+" minutes"));
	    	
	    	timeStr = txt;
	    	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return timeStr;
    }
	
	/**
	 * Splits on commas and drops every pair that contains name anywhere, in its key or its value.
	 * For example, "a=1,b=2,c=3" with "b" gives "a=1,c=3". When name is absent, the input is
	 * returned unchanged, with whitespace intact.
	 */
	public static String removePairPerName(String cookieStr, String name){
		if(cookieStr==null || cookieStr.indexOf(name)==-1)
			return cookieStr;
		
		String pairs[] = cookieStr.split(",");
		
		String newStr = "";
		
		for(int i=0;i<pairs.length;i++)
			if(pairs[i].indexOf(name)==-1){
				if("".equals(newStr))
					newStr = pairs[i];
				else
					newStr += ","+pairs[i];
			}
		
		return newStr;
	}
	
	/**
	 * Builds the dialog but does not show it. An iconRes of -1 means no icon, and a null message
	 * or view is left out.
	 */
	public static AlertDialog createFileOpenDialog(Context context, View inflatedView, String title,
		int iconRes, String message, String posTxt, DialogInterface.OnClickListener posListener, String negTxt, DialogInterface.OnClickListener negListener) {

		       AlertDialog.Builder d = new AlertDialog.Builder(context);

		       d.setTitle(title);
		       
		       if(iconRes!=-1)
		       d.setIcon(iconRes);
		       
		       if(message!=null)
		    	   d.setMessage(message);
		       
		       if(inflatedView!=null)
		          d.setView(inflatedView);
		       
		       if(posListener==null)
		       posListener = new DialogInterface.OnClickListener() {

		                     public void onClick(DialogInterface dialog, int id) {
		                            dialog.cancel();
		                     }
		       };

		       d.setPositiveButton(posTxt,posListener);
		      
		       if(negListener==null)
		       negListener = new DialogInterface.OnClickListener() {

		                     public void onClick(DialogInterface dialog, int id) {

		                     }
		       };

		       d.setNegativeButton(negTxt,negListener);

		       AlertDialog alertDialog = d.create();

		       return alertDialog;

		}
  
	
	/**
	 * inSampleSize shrinks while decoding. For example, 4 gives a quarter of the width and height.
	 * The decoder rounds to powers of two, and values of 1 or less keep full size. Returns null on
	 * failure.
	 */
	public static Bitmap decodeImage(InputStream is,int ratio){
		Bitmap bm = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = ratio;
			bm = BitmapFactory.decodeStream(is, null, options);
		}catch(Exception e){
			return null;
		}
		return bm;
	}
	
	/**
	 * ratio is the target width in pixels. Height uses the same factor, so the aspect ratio is
	 * kept. For example, 400x300 with 200 gives a factor of 0.5 and a 200x150 result.
	 */
	public static Bitmap scaleImage(Bitmap bm, int ratio){
		
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		float scaleWidth = ((float) ratio) / width;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		
		return resizedBitmap;
	}
	
	/**
	 * setTheme only affects views created afterwards, so this must run before the activity sets
	 * its content. A stored value of 0 selects the light theme, and any other value selects the
	 * dark one.
	 */
	public static void setThemeActionBar(Activity context, boolean hasActionBar){
		SharedPreferences setting = context.getSharedPreferences("MY_PORTFOLIO_TITLES", 0);
    	int theme = setting.getInt("THEME_INT", 0);
    	
    	if(hasActionBar){
	    	if(theme==0)
	    		context.setTheme(R.style.MyLightTheme);
	    	else
	    		context.setTheme(R.style.MyDarkTheme);
    	}else{
	    	if(theme==0)
	    		context.setTheme(R.style.MyLightTheme_NoActionBar);
	    	else
	    		context.setTheme(R.style.MyDarkTheme_NoActionBar);
    	}
	}
	
	public static float convertStrToFloat(String string){
		float price = 0f;
		
		if(string==null || "".equals(string))
			return price;
		
		try{
			// Commas and dollar signs are removed first, so "$1,299.99" gives 1299.99. Null, empty
			// or unparsable text gives 0.
			price = Float.valueOf(string.replaceAll(",", "").replace("$", ""));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return price;
	}
    
	public static String getJsonString(String jsonStr){
	try {
		
		URL u = new URL(jsonStr);
		
		// Automatic redirects on HttpURLConnection only follow hops within the same protocol. Any
		// non-2xx status makes getInputStream throw, which returns "".
		HttpURLConnection c = (HttpURLConnection) u.openConnection();  
        c.setInstanceFollowRedirects(true); 
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) Gecko/20100101     Firefox/4.0"); 	

      	        
        InputStream is = c.getInputStream();
        BufferedInputStream bin = new BufferedInputStream(is);
        ByteArrayBuffer baf = new ByteArrayBuffer(2048);
        int read = 0;
        
        while ((read = bin.read()) != -1) {
            baf.append((byte) read);
        }
        bin.close();

        // Convert the Bytes read to a String.      
        
        if(baf.length()>10000000)
        	return "";

        // Bytes are decoded with the platform default charset.
        jsonStr = new String(baf.toByteArray());
        
        return jsonStr;
	} catch (MalformedURLException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	return "";
	}
	
    
	/**
	 * Follows redirects by hand, one hop per loop, at most 20 hops. Any failure returns the URL
	 * reached so far.
	 */
	public static String getFinalRedirectedUrl(String url) {
		
		for(int hops = 0; hops < 20; hops++){
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			    conn.setInstanceFollowRedirects(false);
			    conn.setUseCaches(false);
			    conn.setRequestMethod("GET");
		      conn.connect();
			    int responseCode = conn.getResponseCode();

			    // we test for different redirection code
				if (responseCode >= 300 && responseCode <400) {
					String location = conn.getHeaderField("Location");
					if(location!=null){// a redirect without location ends the chain
						try{
							responseCode = conn.getResponseCode();
						}catch(Exception e){
							e.printStackTrace();
							return location;
						}
						// A relative Location is resolved against the URL that sent it.
						url = new URL(new URL(url), location).toString();
						conn.disconnect();
						// The code read again here is the same 3xx, so the loop goes on to request
						// the newly resolved URL. After 20 hops, the last resolved URL is returned
						// without being requested.
						if(responseCode != HttpURLConnection.HTTP_OK)
							continue;
					}
				}
				
		      	conn.disconnect();
				return url;
			} catch (Exception e) {
				e.printStackTrace();
				return url;
			}
		}
		return url;
	}	
      
	/**
	 * Makes at most one manual redirect hop, and only for 301, 302 or 303. Automatic redirects are
	 * still on for the first connection, so same-protocol hops are followed there and only other
	 * hops reach the manual branch. Any failure, including a null Location or an error status,
	 * returns "".
	 */
	public static String getJsonStringWithRedirect(String serverUrl) {

	    HttpURLConnection conn;

	    String responseStr = "";
	    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.111 Safari/537.36";
	    //cookie
		String callCookie = "ubid-main=YOUR_UBID_MAIN;";
	    
	    int responseCode;

	    try {

	        URL serverUrl1= new URL(serverUrl);
	        conn = (HttpURLConnection) serverUrl1.openConnection();
	        // The 5000 ms read timeout applies only to the first connection. The redirected
	        // connection uses the default.
	        conn.setReadTimeout(5000);
	        conn.setRequestMethod("GET");
	        conn.setRequestProperty("User-Agent", userAgent);
	        conn.setRequestProperty("Cookie", callCookie);
	        
	        conn.connect();

	        responseCode = conn.getResponseCode();

	        boolean redirect = false;

	        if(responseCode != HttpURLConnection.HTTP_OK){
	            if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP
	                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
	                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER){
	                redirect = true;
	            }
	        }

	        if(redirect){

	            // get redirect url from "location" header field
	            String newUrl = conn.getHeaderField("Location");

	            // get the cookie set by the server
	            String cookies = conn.getHeaderField("Set-Cookie");

	            // open the new connection again
	            conn.disconnect();
	            conn =(HttpURLConnection) new URL(newUrl).openConnection();
	            // The second request sends back the Set-Cookie value from the redirect response,
	            // together with the same User-Agent.
	            conn.setRequestProperty("Cookie", cookies);
	            conn.setRequestProperty("User-Agent", userAgent);

	        }

	        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

	        String inputLine; 

	        StringBuffer response = new StringBuffer();

	        while ((inputLine = in.readLine()) != null) {
	            // readLine strips line breaks, so the returned text is the whole body with its
	            // lines joined and no newlines.
	            response.append(inputLine);
	        }
	        in.close();

	        responseStr = response.toString();

	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
		}
	    return responseStr;
	}

	public static String getUrlStream(String serverUrl){
		// The permit-all policy lets network calls run on the current thread, and it stays in
		// force for that thread after this method returns.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		String stream = "";
		try {
		  URL url = new URL(serverUrl);
		  HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();

		  // Set header values intrinsic to the web-site here... Cookies, etc.    
		  httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");

		  InputStream inputStream = httpcon.getInputStream();
		  BufferedInputStream bin = new BufferedInputStream(inputStream);

		  // Read the Response.
		  byte[] buff = new byte[1024];

		  int len;

		  ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		  // Keep reading the buffer and writing to output.
		  while ((len = bin.read(buff,0,buff.length)) != -1) {
		    buffer.write(buff,0,len);
		  }
		  bin.close();

		  // Finally, return bytes as string.
		  stream = new String(buffer.toByteArray());
		  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stream;
	}
	
	
	public static List<HashMap<String, String>> getShansDeal(String urlString){
		
		
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		/*
		 * Each line: "description | URL | image URL | date or coupon code"
		 * A leading "xxx," in the description is split off as the description, the rest becomes the title.
		 */
	    try{
	  	    // Building an empty VM policy replaces whatever VM policy was set before.
	  	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	  	      URL url = new URL(urlString);
	  	    HttpURLConnection c = (HttpURLConnection) url.openConnection();  
	  	    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) Gecko/20100101     Firefox/4.0");  
	  	    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
	  	    String line = null;
	  	    while ((line = in.readLine()) != null) {
	  	    	Log.v("SAM","line:"+line);
	  	    	String vars[] = line.split("\\|");
	  	    	HashMap<String, String> map = new HashMap<String, String>();
	  	    	String coupon = "";
	  	    	if(vars.length>0){
	  	    		coupon = vars[0].trim();
	  	    		if(coupon.indexOf(",")>-1){
	  	    			String description = coupon.substring(0,coupon.indexOf(","));
	  	    			coupon = coupon.substring(coupon.indexOf(",")+1).trim();
	  	    			map.put(DESCRIPTION, description);
	  	    		}
	  	    		map.put(TITLE, coupon);
	  	    	}
	  	    	if(vars.length>1)
	  	    		map.put(LINK, vars[1].trim());
	  	    	if(vars.length>2)
	  	    		map.put(IMAGE, vars[2].trim());
	  	    	if(vars.length>3 && !"".equals(vars[3].trim())){
	  	    		map.put(PUB_DATE, vars[3].trim()); // if it is coupon code, Store it in Pubdate
	  	    		map.put("code", vars[3].trim()); // also Store it in code
	  	    	}
	  	        list.add(map);
	  	    }
	  	
	  	    
	  	  }catch (MalformedURLException e) {
	  	        e.printStackTrace();
	  	    } catch (Exception e) {

	  	        e.printStackTrace();
	  	    }

	  	    return list;

	}
	
	public static List<HashMap<String, String>> getEbayDeal(String urlString){


	    List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	    try {
	    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

	    	String jsonString = getJsonString(urlString);

	    	// Expects a top-level "items" array. Bad JSON or a missing array returns whatever was
	    	// collected before the failure.
	    	JSONObject jsonObj = new JSONObject(jsonString.trim());

	        JSONArray dealDetails = (JSONArray) jsonObj.get("items");

	        for(int i=0;i<dealDetails.length();i++){

	            JSONObject obj = (JSONObject) dealDetails.get(i);

	            HashMap<String, String> map = new HashMap<String, String>();

	            map.put(TITLE, utlJsonStr(obj,"title"));
	            map.put(LINK, utlJsonStr(obj,"dealUrl"));
	            map.put(IMAGE, utlJsonStr(obj,"imageUrl"));

	            String price= utlJsonStr(obj,"price");
	            String listPrice = utlJsonStr(obj,"originPrice");

	            double priceDouble = convertStrToFloat(price);
	            double listPriceDouble = convertStrToFloat(listPrice.replace("$",""));
	            
	            // Percent off is (list - price) * 100 / list. For price "15" and originPrice
	            // "$20", that is (20 - 15) * 100 / 20 = 25, giving "$15 List: $20 (25% off)".
	            // listPrice is shown as received, while price gets a "$" added.
	            double delta = (listPriceDouble - priceDouble)*100/listPriceDouble;

	            if("".equals(listPrice))
	            	map.put(DESCRIPTION, "$"+price);
	            else
	            	map.put(DESCRIPTION, "$"+price+" List: "+listPrice+" ("+((int)delta)+"% off)");// off percentage
	            
	            list.add(map);

	        }
	    } catch(Exception e){
	        e.printStackTrace();
	    }

	    return list;
	}
	
	public static List<HashMap<String, String>> getAmazonDeal(String urlString){


	    List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	    try {
	    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

	    	String jsonString = Util.getJsonStringWithRedirect(urlString);
	    	
	    	// Finds the first quoted "dealDetails" key in the page text and removes every
	    	// occurrence of that key from the rest.
	    	String dealStr = jsonString.substring(jsonString.indexOf("\"dealDetails\"")).replace("\"dealDetails\"", "").trim();
	    	
	    	// The slice drops the first character, the colon before the value, and ends just
	    	// before the first "};". What remains is parsed as an object whose properties are
	    	// individual deals.
	    	String dealStr1 = dealStr.substring(1, dealStr.indexOf("};"));           

	    	JSONObject jsonObj1 = new JSONObject(dealStr1.trim());

	        JSONArray names = jsonObj1.names();

	        for(int i=0;i<names.length();i++){

	            JSONObject obj = (JSONObject) jsonObj1.get(names.getString(i));

	            HashMap<String, String> map = new HashMap<String, String>();

	            map.put(TITLE, utlJsonStr(obj,"title"));
	            String egressUrl = utlJsonStr(obj,"egressUrl");
	            
	            // A tag query parameter is appended to the link, using '?' or '&' depending on
	            // whether the link already has a query string.
	            if(egressUrl.indexOf("?")==-1)
	            	map.put(LINK, egressUrl+"?tag=YOUR_ASSOCIATE_TAG");
	            else
	            	map.put(LINK, egressUrl+"&tag=YOUR_ASSOCIATE_TAG");
	            map.put(IMAGE, utlJsonStr(obj,"primaryImage"));

	            String maxDealPrice= utlJsonStr(obj,"maxDealPrice");
	            String minDealPrice = utlJsonStr(obj,"minDealPrice");

	            // Different minimum and maximum prices produce a range such as "$10 - $20".
	            if(!maxDealPrice.equals(minDealPrice))
	            	map.put(DESCRIPTION, "$"+minDealPrice+" - $"+maxDealPrice);
	            else{
	            	String minListPrice = utlJsonStr(obj,"minListPrice");
	            	
	            	// A list price of "" or "0" counts as missing, which avoids dividing by zero.
	            	// For list "40" and deal "30", the percent off is (40 - 30) * 100 / 40 = 25.
	            	// When both prices are empty, no description is stored.
	            	if(!"".equals(minListPrice) && !"0".equals(minListPrice)){
	            		
	            		float offPercent = (convertStrToFloat(minListPrice) - convertStrToFloat(minDealPrice))*100/convertStrToFloat(minListPrice);
			            map.put(DESCRIPTION, "$"+minDealPrice+" List: $"+minListPrice+" ("+((int)offPercent)+"% off)");// off percentage
	            	}else if(!"".equals(minDealPrice))
	            		map.put(DESCRIPTION, "$"+minDealPrice);
	            }
	            
	            list.add(map);

	        }
	        
	    } catch(Exception e){
	        e.printStackTrace();
	    }

	    return list;
	}
	
	
	/**
	 * A missing key or a JSON null gives "". getString turns numbers into text, so a numeric price
	 * comes back as a string.
	 */
	public static String utlJsonStr(JSONObject obj, String name){
        try{if(obj.isNull(name))return "";
            else return obj.getString(name);
        }catch(Exception e){e.printStackTrace();}
        
        return "";
    }

	/**
	 * A missing key, a JSON null or a non-numeric value all give 0.
	 */
	public static double utlJsonValue(JSONObject obj, String name){
        try{
        	
        	if(obj.isNull(name))return 0;
            else return obj.getDouble(name);
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        return 0;
    }

	public static void getImageToCache(File cacheDir, String urlStr) {
		try{ 
		    // Always writes to the same file name in cacheDir, so each call replaces the
		    // previously cached image. A failure partway through leaves a partial or empty file.
		    File imagefile = new File(cacheDir,"image.jpg"); 
		    if(imagefile.exists()){ 
		        imagefile.delete(); 
		    } 
	            imagefile.createNewFile();
	            FileOutputStream fos = new FileOutputStream(imagefile); 

		    URL url = new URL(urlStr); 
		    InputStream inputStream = null; 
		    URLConnection urlConn = url.openConnection(); 
		    if(urlConn!=null) 
		        inputStream = (InputStream) urlConn.getContent(); 
		    byte[] buffer = new byte[1024]; 
		    int bufferLength = 0; 
		    while((bufferLength = inputStream.read(buffer)) > 0){ 
		        fos.write(buffer, 0, bufferLength); 
		    } 
		    fos.close(); 
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}
	
	
	public static String convertToCurrency(double d){
		try{
	        // Grouped thousands and exactly two decimals, using the default HALF_EVEN rounding.
	        // For example, 1234567.891 gives "1,234,567.89".
	        DecimalFormat currency = new DecimalFormat("###,###,##0.00");
	        // Fixed separators keep the output independent of the device locale.
	        DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.US);
	        symbol.setDecimalSeparator('.');
	        symbol.setGroupingSeparator(',');
	        currency.setDecimalFormatSymbols(symbol);
	        // The positive prefix is empty for this pattern, so negatives are wrapped in
	        // parentheses. For example, -1234.5 gives "(1,234.50)".
	        currency.setNegativePrefix("("+currency.getPositivePrefix());
	        currency.setNegativeSuffix(")");
	        return currency.format(d).replace("$", "");
	
	    }catch(Exception e){
	    	return "0.00";
	    	}
	}
  
	/**
	 * null, empty or unparsable text gives "0.00".
	 */
	public static String convertToCurrency(String str){
		if(str==null || "".equals(str))
			return "0.00";
		try{
			double value = Double.parseDouble(str);
		
	        DecimalFormat currency = new DecimalFormat("###,###,##0.00");
	        DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.US);
	        symbol.setDecimalSeparator('.');
	        symbol.setGroupingSeparator(',');
	        currency.setDecimalFormatSymbols(symbol);
	        currency.setNegativePrefix("("+currency.getPositivePrefix());
	        currency.setNegativeSuffix(")");
	        return currency.format(value).replace("$", "");
	
	    }catch(Exception e){
	    	return "0.00";
	    	}
	}
	
	/**
	 * Null or empty input, and any parse failure, return the current time rather than null.
	 */
	public static java.util.Date covertDateStrToDate(String dateStr, String format, Locale locale){
		
		if(dateStr==null || "".equals(dateStr))
			return new Date();
		
		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
	        return dateFormat.parse(dateStr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return new Date();
	}
	
	/**
	 * A standalone diagnostic for a desktop JVM. It requests a page without following redirects,
	 * prints the Location header and status, then installs a process-wide cookie manager, fetches
	 * another page and prints the cookies it stored.
	 */
	public static void main(String[] args) throws IOException{
		try {
			URL url = new URL("https://www.amazon.com/gp/goldbox");
	
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.111 Safari/537.36");
    	
        String callCookie = "ubid-main=YOUR_UBID_MAIN;";
		conn.setRequestProperty("Cookie", callCookie);
		
		boolean redirect = false;
		conn.setInstanceFollowRedirects(redirect);
		conn.connect();
		
		System.out.println(conn.getHeaderField("Location"));
		
		System.out.println("Response code: " + conn.getResponseCode());
			
			// The cookie manager is installed only after the first request, so cookies from that
			// request are not recorded.
			CookieManager manager = new CookieManager();
			CookieHandler.setDefault(manager);
			
			url = new URL("https://www.google.com");
			url.openConnection().getContent();
			
			// surf to some URLs that set cookies

			List<HttpCookie> cookies=manager.getCookieStore().getCookies();
			    
			for (HttpCookie cookie: cookies) {
				System.out.println(cookie.getDomain());
				System.out.println(cookie);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on commas without trimming; trailing empty fields are dropped by split. The copy into
	 * a new ArrayList makes the result resizable, which the list from Arrays.asList is not. Null
	 * or empty input gives an empty list.
	 */
	public static ArrayList<String> strToList(String str){
		String[] symArray;
		ArrayList<String> list = new ArrayList<String>();
		if(str!=null && !"".equals(str)){
			symArray = str.split(",");
			
			list = new ArrayList<String>(Arrays.asList(symArray));
		}
		return list;
	}
	
    /**
     * Returns null on any failure, but an empty list when no link matched.
     */
    public static ArrayList<String> getPromoCode(){
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	StrictMode.setThreadPolicy(policy);
		try{
	
			// The fetch allows 24 seconds and caps the body at 10 MB.
			Document doc = Jsoup
			        .connect("https://drive.google.com/uc?export=download&id=YOUR_FILE_ID")
			        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:5.0) Gecko/20100101 Firefox/5.0")
			        .timeout(24000)
					.maxBodySize(10 * 1024 * 1024)
			        .get();
		    Elements a_list = doc.getElementsByTag("a");
	    	
		    Log.v("SAM","a:"+a_list.size());
		    
		    ArrayList<String> items = new ArrayList<String>();
		    
		    for(Element link: a_list){
		    	if(link==null)
		    		continue;
		    	String href = link.attr("href");
		    	if(href==null || "".equals(href))
		    		continue;
		    	
		    	// Only hrefs that contain "promocode" at a position past 0 are kept.
		    	if(href.indexOf("promocode")>0){
		    		href = href.replace("https://www.google.com/url?q=", "");
		    		href = href.substring(0, href.indexOf("&"));
		    		items.add(href);
		    	}
		    }
		    
        	Log.v("SAM","itemList:"+items);

		    return items;

			
		}catch(Exception e){
			e.printStackTrace();
		}
	    
	     return null;
	}
    
    /**
     * Returns the input unchanged.
     */
    public static String urlShortener(String longUrl){
    	return longUrl;
    }
}

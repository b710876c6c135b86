/*
 * Binds each search result, a map of strings, to a row layout with a title, an optional price line
 * and an image. Bitmaps are cached in imgMap under "pos" plus the row position. On a cache miss,
 * getView starts a GetImageTask that downloads and decodes the image off the UI thread and stores
 * it in the same cache. The task then sets the image only if the row's ImageView is still tagged
 * with the task's position.
 */
package com.zalnotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<HashMap<String,String>> {

	private List<HashMap<String, String>> items;
	private int textViewResourceId;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Filled by GetImageTask.doInBackground on a worker thread and read in getView; keyed by list
	 * position rather than by URL.
	 */
	private SoftHashMap imgMap;
	
	public SearchResultAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		imgMap = new SoftHashMap();
	}

	    public View getView(final int pos, View convertView, ViewGroup parent) {
        
	        View row;
	        if (convertView == null) {
	            row = mInflater.inflate(textViewResourceId, null);
	        } else {
	            row = convertView;
	        }
		
		HashMap<String, String> entry = items.get(pos);

		if (entry != null) {
			ImageView imgView = (ImageView) row.findViewById(R.id.image);

			TextView t1 = (TextView) row.findViewById(R.id.text1);
			TextView t2 = (TextView) row.findViewById(R.id.text2);
			TextView t3 = (TextView) row.findViewById(R.id.text3);

			t1.setText(entry.get("title"));
			
			// A null or empty price clears the second line, so a recycled row never keeps the
			// previous entry's price text.
			if(entry.get("price") == null || "".equals(entry.get("price"))) {
			    t2.setText(null);
			} else {
			    t2.setText(entry.get("name")+":  "+entry.get("price")+" "+entry.get("currency"));
			}
			
			t3.setVisibility(View.GONE);
			
			// loading bitmap in background thread for faster loading
			Bitmap bm = (Bitmap) (imgMap.get("pos"+pos));
			// The tag tells a download still running for the entry this row showed before to leave it.
			imgView.setTag(pos);
			if(bm == null) {	
			    new GetImageTask(pos, imgView, entry.get("image")).execute(context);
			
			}  
			// On a miss bm is null here, which clears the image a recycled row still showed until
			// the task delivers.
			imgView.setImageBitmap(bm);
		}
		return row;
	}

	protected class GetImageTask extends AsyncTask<Context, Integer, String> {
		
		Bitmap bm;
		String url;
		int pos;
		ImageView imgView;
		
		GetImageTask (int pos, ImageView imgView, String url ) {
			this.pos = pos;
			this.url = url;
			this.imgView = imgView;
		}

		@Override
		protected String doInBackground(Context... contexts) {
			try {
			    // Caching before onPostExecute means a later getView for the same position finds
			    // the bitmap and starts no new task.
			    bm = Util.decodeImage(Util.getImageInputStream(url), 2);
			    imgMap.put("pos"+pos, bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";
		}	
		
		@Override
		protected void onPostExecute(String feed) {
			super.onPostExecute(feed);
			// Example: a row is recycled for position 7 while the task for position 3 is still
			// running; the tag is now 7, not 3, so this returns.
			if (!Integer.valueOf(pos).equals(imgView.getTag())) {
				return;
			}
			// Targets the view captured when the task was created, unless it now shows another
			// entry; bm is still null here if the download or decode threw.
			imgView.setImageBitmap(bm);
		}
	}

}

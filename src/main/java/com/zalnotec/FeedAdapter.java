/*
 * Binds feed item maps (title, description, pubDate, link, image) to list rows and loads each
 * row's image with an AsyncTask. getView fills the text views, then either shows the cached bitmap
 * for that position or starts GetImageTask. That task downloads and shrinks the image off the UI
 * thread, stores it in imgMap under "pos" plus the position, and sets it on the ImageView only if
 * the view still carries that position in its tag.
 */
package com.zalnotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends ArrayAdapter<HashMap<String, String>> {
	private List<HashMap<String, String>> items;
	private int textViewResourceId;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Keyed by position, so cached images stay valid only while the item order is unchanged.
	 */
	private Map<String, Bitmap> imgMap;
	
	public FeedAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		// Downloads fill the cache on background threads while getView reads it.
		imgMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
			view = mInflater.inflate(textViewResourceId, null);
		else
			view = convertView;

		HashMap<String, String> obj = items.get(position);
		if (obj != null) {
			ImageView iv = (ImageView) view.findViewById(R.id.image);

			TextView title = (TextView) view.findViewById(R.id.text1);
			TextView description = (TextView) view.findViewById(R.id.text2);
			TextView pubdate = (TextView) view.findViewById(R.id.text3);
			// The description is hidden when missing or blank, or when the link is from one
			// particular site.
			if (obj.get("description") == null || "".equals(obj.get("description").trim()) || (obj.get("link") != null && obj.get("link").indexOf("newegg.com") > -1))
				description.setVisibility(View.GONE);
			else {
				description.setVisibility(View.VISIBLE);
				description.setText(obj.get("description"));
			}
			title.setText(obj.get("title"));
			pubdate.setText(obj.get("pubDate"));

			Bitmap bmp = null;
			bmp = imgMap.get("pos"+position);
			// The tag marks which row this view shows, so a late download for a row that has
			// scrolled away can be recognised.
			iv.setTag(position);
			if (bmp == null) {
				// A stored null also counts as a miss, so a failed image is fetched again each
				// time the row is bound.
				new GetImageTask(position, iv, obj.get("image")).execute(context);
			} else {
				// images that are still too large are not shown
				if (bmp.getWidth() > 200 || bmp.getHeight() > 200) {
					bmp = null;
				}
			}
			// On a recycled view this clears the other row's image until the download finishes.
			iv.setImageBitmap(bmp);
			// A recycled view may have been hidden by a failed image of another row.
			iv.setVisibility(View.VISIBLE);
		}
		return view;
	}

	protected class GetImageTask extends AsyncTask<Context, Integer, String> {
		int pos;
		String url;
		Bitmap img;
		ImageView imgView;

		GetImageTask(int pos, ImageView view, String url) {
			this.pos = pos;
			this.url = url;
			this.imgView = view;
		}

		@Override
		protected String doInBackground(Context... args) {
			img = BitmapFactory.decodeStream(Util.getImageInputStream(url));
			// Images over 150 px on either side go through Util.scaleImage with 100; smaller ones
			// stay as decoded.
			if (img != null && (img.getHeight()>150 || img.getWidth() > 150)) {
				img = Util.scaleImage(img, 100);
			}
			// Stores null too when decoding fails.
			imgMap.put("pos"+this.pos, img);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The view may show another row by now, which sets its own image.
			if (!Integer.valueOf(pos).equals(imgView.getTag()))
				return;
			if (img != null) {
				// Anything still over 200 px on either side is dropped, the same rule getView
				// applies to cached images.
				if (img.getWidth()>200 || img.getHeight()>200) {
					img = null;
				}
			} else {
				// A failed image hides the ImageView; getView makes it visible again when the view
				// is reused.
				imgView.setVisibility(View.GONE);
			}
			imgView.setImageBitmap(img);
		}
	}
}

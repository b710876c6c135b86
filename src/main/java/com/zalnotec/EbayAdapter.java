/*
 * Binds listing maps holding a title, quantities, prices and an image URL to rows, and loads each
 * row's thumbnail in the background. getView fills the text from map keys, then shows a bitmap
 * cached in imgMap under "pos" plus the position or starts a GetImageTask. The task downloads the
 * image, shrinks large ones and stores the result in imgMap from its worker thread. It then sets
 * the image on the ImageView only if the view's tag still equals its position.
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
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EbayAdapter extends ArrayAdapter<HashMap<String, String>> {

	private List<HashMap<String, String>> items;

	private int textViewResourceId;
	private LayoutInflater mInflater;
	private Map<String, Bitmap> imgMap;
	private Context context;

	public EbayAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.textViewResourceId = textViewResourceId;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// The map is synchronized because doInBackground writes to it off the main thread while
		// getView reads it.
		imgMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated without a parent.
			convertView = mInflater.inflate(textViewResourceId, null);
		}

		HashMap<String, String> it = items.get(position);
		if (it != null) {
			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			TextView tt = (TextView) convertView.findViewById(R.id.text1);
			TextView tt2 = (TextView) convertView.findViewById(R.id.text2);
			TextView tt3 = (TextView) convertView.findViewById(R.id.text3);
			TextView tt4 = (TextView) convertView.findViewById(R.id.text4);
			String customerRating = it.get("customerRating");
			tt.setText(it.get("title"));
			// Stock figures are shown only when both values are present; a recycled row's lines are
			// cleared first, so a missing value leaves its line empty.
			tt2.setText(null);
			tt3.setText(null);
			tt4.setText(null);
			if (it.get("Quantity") != null && it.get("QuantitySold") != null) {
				tt2.setText("Quantity Left: " + Util.strUtil(it.get("Quantity")) + "  Quantity Sold: "
						+ Util.strUtil(it.get("QuantitySold")));
			}
			if (it.get("SalePrice") != null && !"".equals(it.get("SalePrice"))) {
				tt3.setText("$" + it.get("SalePrice"));
			}
			if (it.get("ListPrice") != null && !"".equals(it.get("ListPrice"))) {
				tt4.setText("List Price: $" + it.get("ListPrice"));
			}
			RatingBar rb = (RatingBar) convertView.findViewById(R.id.ratingbar);
			rb.setVisibility(View.GONE);

			Bitmap img = imgMap.get("pos" + position);
			// The tag tells a download still running for the entry this view showed before to leave it.
			iv.setTag(position);
			iv.setVisibility(View.VISIBLE);
			if (img != null) {
				// Cached bitmaps wider or taller than 200 pixels are not shown.
				if (img.getWidth() > 200 || img.getHeight() > 200) {
					img = null;
				}
			} else {
				// A failed download stores null under its key, so get returns null again and a new
				// task starts the next time the row is bound.
				new GetImageTask(position, iv, it.get("Image140URL")).execute(context);
			}
			iv.setImageBitmap(img);
		}
		return convertView;
	}

	protected class GetImageTask extends AsyncTask<Context, Integer, String> {
		Bitmap img;
		String url;
		int pos;
		ImageView imgView;

		GetImageTask(int pos, ImageView imgView, String url) {
			this.pos = pos;
			this.url = url;
			this.imgView = imgView;
		}

		@Override
		protected String doInBackground(Context... params) {
			img = BitmapFactory.decodeStream(Util.getImageInputStream(url));
			// An image over 150 pixels on either side is passed to Util.scaleImage with 100 before
			// it is cached.
			if (img != null && (img.getHeight() > 150 || img.getWidth() > 150)) {
				img = Util.scaleImage(img, 100);
			}
			imgMap.put("pos" + pos, img);
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);
			// A different tag means the view has been rebound to another position; the image stays
			// cached for its own row.
			if (!Integer.valueOf(pos).equals(imgView.getTag())) {
				return;
			}
			if (img != null) {
				if (img.getWidth() > 200 || img.getHeight() > 200) {
					img = null;
				}
			} else {
				// A failed download hides the image; getView makes it visible again the next time
				// the row is bound.
				imgView.setVisibility(View.GONE);
			}
			imgView.setImageBitmap(img);
		}
	}
}

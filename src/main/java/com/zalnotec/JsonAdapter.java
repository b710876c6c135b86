/*
 * Binds maps with text, created_at and profile_image_url keys to list rows, always hiding the
 * description view, and loads each profile image with an AsyncTask. Only decoding runs in the
 * background. Images wider than 120 or taller than 90 px are scaled in onPostExecute to a height
 * of 60 dp. The result is cached under "pos" plus the position and shown only if the row's
 * ImageView still carries that position in its tag.
 */
package com.zalnotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class JsonAdapter extends ArrayAdapter<HashMap<String,String>> {
	private List<HashMap<String, String>> items;
	private int textViewResourceId;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * A plain HashMap is enough because it is written only in onPostExecute and read only in
	 * getView, both on the UI thread.
	 */
	private HashMap<String, Bitmap> imgMap;

	public JsonAdapter(Context context, int textViewResourceId, List<HashMap<String, String>> items, List<Bitmap> images) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.textViewResourceId = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		imgMap = new HashMap<String, Bitmap>();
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
			description.setVisibility(View.GONE);
			title.setText(obj.get("text"));
			pubdate.setText(obj.get("created_at"));

			Bitmap bmp = null;
			bmp = imgMap.get("pos"+position);
			iv.setTag(position);
			// Rows with a missing or empty image URL start no download and show no image.
			if (bmp == null && obj.get("profile_image_url") != null && !"".equals(obj.get("profile_image_url"))) {
				new GetImageTask(position, iv, obj.get("profile_image_url")).execute(context);
			}

			iv.setImageBitmap(bmp);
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
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// scale large images down to 60dp height
			if (img != null && (img.getWidth() > 120 || img.getHeight() > 90)) {
				final float densityMultiplier = context.getResources().getDisplayMetrics().density;	        

				// Example: with density 2 and a 160×200 image, ratio is 60×2/200 = 0.6, giving
				// 96×120 px, which is 60 dp tall.
				float ratio = 60f*densityMultiplier/img.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(ratio, ratio);
				imgView.setImageMatrix(matrix);
				img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			}
			// Cached even when null, and before the tag check, so a row that scrolled away still
			// gets its image on the next bind.
			imgMap.put("pos"+this.pos, img);
			// The view may show another row by now, which sets its own image.
			if (Integer.valueOf(pos).equals(imgView.getTag()))
				imgView.setImageBitmap(img);
		}
	}
}

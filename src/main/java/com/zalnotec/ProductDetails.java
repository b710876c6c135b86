/*
 * Shows one product passed in by Intent extras, using the keys Search's result click fills, and
 * loads its image on a background task while a progress bar spins. The buy button opens the
 * product link in a browser; when the task finishes it hides the progress bar and shows the
 * decoded bitmap.
 */
package com.zalnotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;

public class ProductDetails extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setThemeActionBar(this, true);

		setContentView(R.layout.product_details);
		
		// The title is used both for the window title, only when present, and as the text of the
		// title view.
		String title = getIntent().getStringExtra("title");
		if(title != null)
			setTitle(title);
		
		String name = getIntent().getStringExtra("name");
		String description = getIntent().getStringExtra("description");
		String price = getIntent().getStringExtra("price");
		String currency = getIntent().getStringExtra("currency");
		final String link = getIntent().getStringExtra("link");
		imageUrl = getIntent().getStringExtra("image");
		String channel = getIntent().getStringExtra("channel");

		TextView title_textView = (TextView) this.findViewById(R.id.title);
		TextView description_textView = (TextView) this.findViewById(R.id.description);
		TextView name_textView = (TextView) this.findViewById(R.id.name);
		TextView price_textView = (TextView) this.findViewById(R.id.price);
		
		Button btnBuy = (Button) this.findViewById(R.id.btnBuy);

		imgView = (ImageView) this.findViewById(R.id.productImage);

		title_textView.setText(title);
		description_textView.setText(description);
		name_textView.setText(name+" "+channel);
		price_textView.setText(price+" "+currency);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (link == null)
					return;

				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(browser);
			}
		});

		// Load the product image in the background while the progress bar shows
		progressBar = (ProgressBar) this.findViewById(android.R.id.progress);

		// imageUrl, imgView and progressBar are all assigned above, before the task reads them.
		new InitTask().execute(this);
	}

	private ProgressBar progressBar;
	private ImageView imgView;
	private String imageUrl;
	/**
	 * Fetches the image into img on a background thread; onPostExecute then applies it on the main
	 * thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		Bitmap img;

		@Override
		protected String doInBackground(Context... params) {
            // If the download or decode fails, img stays null and the image view is cleared rather
            // than showing an error.
            try{
                InputStream is = Util.getImageInputStream(imageUrl);
                img = BitmapFactory.decodeStream(is);
                if (is != null)
                    is.close();
            }catch(Exception e){
                e.printStackTrace();
            }

			return "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// The progress bar is hidden whether or not an image was decoded.
			progressBar.setVisibility(View.GONE);
			imgView.setImageBitmap(img);
		}
	}
}

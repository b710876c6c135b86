/*
 * Binds a list of string maps to news rows in a RecyclerView, with thumbnails loaded in the
 * background plus tap and long-press actions. onBindViewHolder fills the texts and either shows a
 * cached bitmap from imgMap or starts GetImageTask. That task downloads, scales and caches the
 * image, and sets it only if the view's tag still holds its position. A tap copies any coupon code
 * and opens the link. A long press builds share text, starts GetUrlShortenerTask to append a
 * shortened link and GetImageForEmailTask to save the image, then offers a share chooser. myApp is
 * taken from the parent in onCreateViewHolder and must be set before binding, since tasks and
 * dialogs use it.
 */
package com.zalnotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsContentAdapter extends RecyclerView.Adapter<NewsViewHolder> {

    /**
     * Row data, never null after construction because a null list is replaced with an empty one.
     */
    private List<HashMap<String, String>> myData;
    /**
     * Context of the RecyclerView, captured in onCreateViewHolder and used for dialogs, tasks and
     * resources.
     */
    Context myApp;
    /**
     * Scaled thumbnails keyed by pos followed by the row position; null is stored when an image
     * failed or was too small.
     */
    HashMap<String, Bitmap> imgMap;

    public NewsContentAdapter(List<HashMap<String, String>> myData) {
        this.myData = myData;
        if (this.myData == null) {
            this.myData = new ArrayList<>();
        }
        imgMap = new HashMap<String, Bitmap>();
    }


    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup container, int position) {
        myApp = container.getContext();
        return new NewsViewHolder(LayoutInflater.from(container.getContext()), container);

    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        if (myData == null) {
            // No data has been fetched yet.

            return;
        }

        Map<String, String> local = myData.get(position);
        if (local != null) {
            // The description shows only when it is non-blank; otherwise its view is removed from
            // the layout.
            if (local.get("description") != null && !"".equals(local.get("description").trim())) {
                String text = local.get("description");
                holder.text2.setText(text);
                holder.text2.setVisibility(View.VISIBLE);
            } else {
                holder.text2.setVisibility(View.GONE);
            }
            holder.text1.setText(local.get("title"));
            holder.text3.setText(local.get("pubDate"));

            // A description with no pubDate marks the row in bold red. The else branch restores
            // the normal style and text3's colors because holders are reused and may still carry
            // the red style.
            if (local.get("description") != null &&
                   local.get("pubDate") == null ) {
                holder.text2.setTypeface(null, Typeface.BOLD);
                holder.text2.setTextColor(Color.RED);
            } else {
                holder.text2.setTypeface(null, Typeface.NORMAL);
                holder.text2.setTextColor(holder.text3.getTextColors());
            }


            // The tag records which position the ImageView is bound to now, so a late GetImageTask
            // for an older position leaves it alone.
            Bitmap img = imgMap.get("pos" + position);
            holder.image.setTag(position);
            // A download starts only when there is no cached bitmap and the image url is
            // non-empty; the view stays hidden until the task shows the image.
            if (img == null && local.get("image") != null && !"".equals(local.get("image"))) {
                new GetImageTask(position, holder.image, local.get("image")).execute(myApp);
            }

            holder.image.setImageBitmap(img);
            if (img == null) {
                holder.image.setVisibility(View.GONE);

            } else {
                holder.image.setVisibility(View.VISIBLE);
            }



        }

        // Copies a non-empty code to the clipboard before opening the link, so a coupon row both
        // copies and navigates; rows without a link stop after the copy.
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                HashMap<String, String> local = myData.get(position);
                if (local.get("code") != null && !"".equals(local.get("code"))) {
                    ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", local.get("code"));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(v.getContext(), "Coupon code was copied to clipboard.", Toast.LENGTH_LONG).show();
                }
                String link = local.get("link");
                if (link == null) {
                    return;
                }
                // Links on the domain tested below that lack the tag get it appended, with & when
                // a query string exists and ? otherwise; a link ending in /item becomes
                // /item?tag=YOUR_ASSOCIATE_TAG.
                String tag = "tag=YOUR_ASSOCIATE_TAG";
                if (link.indexOf("amazon.com") != -1 && link.indexOf(tag) == -1) {
                    if (link.indexOf("?") != -1) {
                        link += "&" + tag;
                    } else {
                        link += "?" + tag;
                    }
                }
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			    v.getContext().startActivity(intent);
            }
        });

        // Tapping text3 only copies the code and does not navigate.
        holder.text3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HashMap<String, String> local = myData.get(position);
                if (local.get("code") != null && !"".equals(local.get("code"))) {
                    ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", local.get("code"));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(v.getContext(), "Coupon code was copied to clipboard.", Toast.LENGTH_LONG).show();
                }
            }
        });



        // Share text is the title, then a blank line and the description, each included only when
        // non-empty.
        holder.topLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                HashMap<String, String> local = myData.get(position);
                String link = local.get("link");
                String description = local.get("description");
                String image = local.get("image");
                String title = local.get("title");
                String body = "";
                if (title != null && !"".equals(title)) {
                    body += title;
                }
                if (description != null && !"".equals(description)) {
                    body += "\n\n" + description;
                }
                final Map<String, String> bodyTextMap = new HashMap<String, String>();
                // Tagged links stay out of the body for now: GetUrlShortenerTask appends the short
                // form when it finishes, or the full link if shortening returns null. Other links
                // are appended right away.
                if (link != null && link.indexOf("tag=YOUR_ASSOCIATE_TAG") != -1) {
                    bodyTextMap.put("body", body);
                    new GetUrlShortenerTask(link, bodyTextMap).execute(myApp);
                } else {
                    if (link != null && !"".equals(link)) {
                        body += "\n\n" + link;
                    }
                    bodyTextMap.put("body", body);
                }

               
                String[] items = new String[] {"Share item with"};

                // The download runs while the dialog is open; the share item below attaches
                // image.jpg from the same cache directory and does not wait for this task.
                if (image != null && !"".equals(image)) {
                    new GetImageForEmailTask(image).execute(myApp);
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(myApp);
                alertDialog.setTitle(title);
                alertDialog.setItems(items, new DialogInterface.OnClickListener( ) {
                        public void onClick(DialogInterface dialog, int itemID) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Deal item: " + title);
                            // Read the body at click time, the shortened link may have been appended by then
                            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyTextMap.get("body"));
                            if (image != null && !"".equals(image)) {
                                File cacheDir = myApp.getExternalCacheDir();
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cacheDir, "image.jpg")));
                                shareIntent.setType("image/*");
                            }
                            String title = "Share with";
                            myApp.startActivity(Intent.createChooser(shareIntent, title));
                       }
                });
                alertDialog.show();

			  // Returning true consumes the long press, so no tap action follows it.
			  return true;
            }
        });
    
    }

    @Override
    public int getItemCount() {
        return myData.size();
    }

    /**
     * Returns the connection's content as a stream, or null when the url is malformed or the
     * connection fails, so callers must handle null.
     */
    public static InputStream getImageInputStream(String url) {
        URL myFileUrl;
        InputStream is = null;
        try {
            myFileUrl = new URL(url);
            URLConnection conn = myFileUrl.openConnection();
            if (conn != null)
            is = (InputStream) conn.getContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return is;
    }

    /**
     * Shares bodyTextMap with the long-press listener. onPostExecute runs on the main thread, so
     * the share click reads the body either before or after the link is added.
     */
    protected class GetUrlShortenerTask extends AsyncTask<Context, Integer, String> {
        String urlStr;
        Map<String, String> bodyTextMap;
        GetUrlShortenerTask(String urlStr, Map<String, String> bodyTextMap) {
            this.urlStr = urlStr;
            this.bodyTextMap = bodyTextMap;
        }
        @Override
        protected String doInBackground(Context... ctx) {
            String shortUrl = Util.urlShortener(urlStr);
            return shortUrl;
        }
   
        @Override  
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                bodyTextMap.put("body", bodyTextMap.get("body") +  "\n\n" + result);
            } else {
                bodyTextMap.put("body", bodyTextMap.get("body")  +"\n\n" + urlStr);
            }
        }
    }

    protected class GetImageTask extends AsyncTask<Context, Integer, String> {
        int pos;
        Bitmap img;
        ImageView imgView;
        String url;
        GetImageTask(int pos, ImageView imgView, String url) {
            this.pos = pos;
            this.url = url;
            this.imgView = imgView;
        }
        @Override
        protected String doInBackground(Context... ctx) {
            // Protocol-relative links get an explicit scheme
            if (this.url.startsWith("//")) {
                this.url = "http:" + this.url;
            }
            // Try-with-resources skips closing a null stream; if no bitmap results, img stays null
            // and onPostExecute handles that.
            try (InputStream is = getImageInputStream(this.url)) {
                img = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
   
        @Override  
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (img != null) {
                // Images under 25 px on either side are dropped.
                if ((img.getWidth() < 25 || img.getHeight() < 25)) {
                    img = null;
                } else {
                    // Large and xlarge screens get an 80 dp thumbnail height; all others get 60
                    // dp.
                    boolean isWideScreen = ((myApp.getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK) == 
                        Configuration.SCREENLAYOUT_SIZE_LARGE);
                    isWideScreen = isWideScreen || ((myApp.getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK) == 
                        Configuration.SCREENLAYOUT_SIZE_XLARGE);
                    int pixels;
                    if (isWideScreen) {
                        pixels = 80;
                    } else {
                        pixels = 60;
                    }
                    // Scale factor to reach the target height in pixels: with density 2.0, 60 dp
                    // and a 240 px tall image, 2.0 * 60 / 240 = 0.5, so the copy is 120 px tall
                    // and its width scales by the same factor.
                    float scale = myApp.getResources().getDisplayMetrics().density * pixels / img.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    imgView.setImageMatrix(matrix);
                    img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                }
            }
            // Cached under this task's position before the tag check, so a recycled view still
            // gets the image when that row is bound again.
            imgMap.put("pos" + pos, img);
            // The view may show another item by now, which sets its own image
            if (!Integer.valueOf(pos).equals(imgView.getTag())) {
                return;
            }
            imgView.setImageBitmap(img);
            // Visibility is only raised here; onBindViewHolder hides the view whenever no cached
            // image exists.
            if (img != null) {
                imgView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs Util.getImageToCache with the external cache directory of the context passed to
     * execute; nothing happens on completion.
     */
    protected class GetImageForEmailTask extends AsyncTask<Context, Integer, String> {
        String imageUrl;
        GetImageForEmailTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }
        @Override
        protected String doInBackground(Context... ctx) {
            File cacheDir = ctx[0].getExternalCacheDir();
            Util.getImageToCache(cacheDir, imageUrl);
            return "";
        }
   
        @Override  
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}

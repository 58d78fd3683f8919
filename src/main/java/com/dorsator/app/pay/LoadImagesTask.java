/*
 * Fetches one image with OkHttp on a background thread, then on the UI thread puts the decoded
 * bitmap into the view given to the constructor.
 */
package com.dorsator.app.pay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an image in the background and shows it in the given ImageView. A failed download
 * leaves the view as it was.
 */
public class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public LoadImagesTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(urls[0]).build()).execute()) {
            byte[] bytes = response.body().bytes();
            // Only urls[0] is fetched. A non-success status, or bytes that BitmapFactory cannot
            // decode, gives null, and onPostExecute skips null.
            return response.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (Exception e) {
            Log.e("LoadImagesTask", "image download failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}

package com.veldavik.mobile.pplibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL in the background and hands it to the callback on the main thread.
 * The callback gets null when the download or decoding fails.
 */
class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    interface Callback {
        void onImageLoaded(Bitmap bitmap);
    }

    private final Callback callback;

    ImageLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            PLog.e("ImageLoadTask", "Failed to load image " + urls[0]);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.onImageLoaded(bitmap);
    }
}

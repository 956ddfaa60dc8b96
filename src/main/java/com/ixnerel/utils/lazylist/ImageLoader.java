/*
 * Shows a picture from a url in an ImageView without blocking the UI thread. DisplayImage records
 * which url each view should show and serves a memory-cache hit at once. Otherwise it queues a job
 * on five worker threads, which reads the picture from the file cache or downloads it there,
 * stores it in memory and posts it back to the main thread. A job checks both before loading and
 * before setting that its view still wants that url, so a recycled row is not given another row's
 * picture.
 */
package com.ixnerel.utils.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from a url into ImageViews off the UI thread, keeping them in a memory cache and
 * in a file cache, and sets each on the UI thread when the view still shows the same url.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Holds at most a tenth of the app's heap, counted in KB like sizeOf. With a 256 MB heap that
     * is 262144 / 10 = 26214 KB of bitmaps.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 10)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    private final File cacheDir;
    /**
     * Maps each view to the url it should show now. Weak keys let views that are gone be
     * collected, and the synchronized wrapper lets worker threads read while the UI thread writes.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Up to five loads run at a time, and further jobs wait in the queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "lazylist");
        cacheDir.mkdirs();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded before anything else, so a job still running for this view's old url sees that
        // the view has been reused.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // A recycled row must not keep showing the previous picture while this one loads.
        imageView.setImageDrawable(null);
        executorService.submit(new Runnable() {
            public void run() {
                // Skips the work when the view was rebound to another url while the job waited.
                if (isReused(url, imageView))
                    return;
                final Bitmap loaded = getBitmap(url);
                // Cached even when the view no longer wants it, so a later display of that url is
                // a memory hit.
                if (loaded != null)
                    memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    public void run() {
                        // Checked again on the main thread, as the view may have been rebound
                        // during the load.
                        if (loaded != null && !isReused(url, imageView))
                            imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    private boolean isReused(String url, ImageView imageView) {
        return !url.equals(imageViews.get(imageView));
    }

    private Bitmap getBitmap(String url) {
        // The cache file is named after the url's hash code, so the same url maps to the same file
        // on every run.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        // A missing or unreadable file decodes to null and falls through to the download.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null)
            return bitmap;

        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 30 s and end in the catch below.
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            InputStream is = c.getInputStream();
            OutputStream os = new FileOutputStream(file);
            Utils.CopyStream(is, os);
            os.close();
            is.close();
            c.disconnect();
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            // A partial copy decodes to nothing; it is dropped so the next call downloads again.
            if (bitmap == null)
                file.delete();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Error: download of " + url + " failed: " + e);
            // Any failure, including a bad url or an HTTP error status, removes the partial file
            // and returns null, so the view is left empty.
            file.delete();
            return null;
        }
    }
}

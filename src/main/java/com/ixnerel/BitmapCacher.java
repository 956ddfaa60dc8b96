/*
 * Serves images by name from a size-limited in-memory LRU cache backed by files in the app's
 * private files directory, and fetches missing files over HTTP. downloadImage writes the fetched
 * bytes to a file named with slashes turned into underscores. It then decodes that file through
 * retrieveBitmapFromCache, which checks memory first, then decodes the file, optionally
 * downsampled, and stores the result in memory. getImage is the read path and never downloads.
 */
package com.ixnerel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapCacher {
    private static final String TAG = "BitmapCacher";

    /**
     * Heap limit in kilobytes, of which the cache gets a tenth. For example, a 256 MB heap gives
     * 262144 KB and a 26214 KB cache.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 10;

    private Context context;
    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCacher(Context c) {
        context = c;

        // sizeOf reports kilobytes, so LRU eviction starts once cached bitmaps total more than
        // cacheSize KB. An image under 1 KB counts as 0.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry under the key is kept rather than replaced.
        if (getBitmapFromMemCache(key) == null && key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public boolean downloadImage(String image_name) {
        // check whether the image is already cached
        Bitmap img = retrieveBitmapFromCache(image_name, 0, 0);

        // A null or empty name counts as success with nothing to fetch.
        if (image_name == null || image_name.compareTo("") == 0) {
            return true;
        } else if (img != null) {
            // image already cached
            return true;
        }

        // Spaces are percent-encoded for the URL only, while the local file name keeps them and
        // swaps slashes for underscores. For example, "a/b c.png" is fetched as a/b%20c.png after
        // the base and saved as "a_b c.png".
        String relative_image_name = image_name.replace(" ", "%20");
        // The base is the string resource cdn_url, read here rather than in the constructor:
        // activities build their cacher in a field initialiser, before their resources exist.
        String url = context.getString(R.string.cdn_url) + relative_image_name;
        String internal_image_name = image_name.replace("/", "_");

        Log.e(TAG, "Downloading " + url);

        URL downloadUrl;

        try {
            downloadUrl = new URL(url);
        } catch (MalformedURLException ex) {
            return false;
        }

        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            c = (HttpURLConnection) downloadUrl.openConnection();
            c.connect();

            File imageFile = new File(context.getFilesDir(), internal_image_name);
            fos = new FileOutputStream(imageFile);

            byte[] buffer = new byte[1024];
            int readBytes;

            inputStream = c.getInputStream();
            // Copies the response body in 1 KB chunks until end of stream.
            while ((readBytes = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, readBytes);
            }

            // Closed before decoding so the bytes are flushed to the file; the finally block
            // closes it again, which FileOutputStream tolerates.
            fos.close();

            // Decoding the new file also caches it in memory under the underscore key. The
            // following store adds it under the original name as well, unless decoding returned
            // null.
            Bitmap bitmap = retrieveBitmapFromCache(image_name, 0, 0);
            storeBitmapInCache(image_name, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: ImageAPIClient download failed: " + e.toString());
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (c != null) c.disconnect();
        }

        return true;
    }

    private void storeBitmapInCache(final String image_name, Bitmap image) {
        addBitmapToMemoryCache(image_name, image);

    }

    private Bitmap retrieveBitmapFromCache(final String image_name, int reqWidth, int reqHeight) {
        if (image_name == null || image_name.compareTo("") == 0) {
            return null;
        }

        String relative_image_path = image_name;


        // This one name is served from a different file.
        if (image_name.compareTo("colourful/achterste wassen 2.png") == 0) {
            relative_image_path = "colourful/douche.png";
        }
        // Slashes become underscores, matching the file names that downloadImage writes; memory
        // lookups use this same key.
        relative_image_path = relative_image_path.replace("/", "_");

        // first check whether the image is cached in memory
        Bitmap bitmap = getBitmapFromMemCache(relative_image_path);
        // Once a key is in memory, the cached bitmap is returned whatever size is requested.
        if (bitmap != null) {
            // the image is already in memory, we will not load it from filesystem
            return bitmap;
        }

        File image_file = new File(context.getFilesDir(), relative_image_path);

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Downsampling happens only when both requested sizes are positive. A first pass reads
        // only the dimensions, then inSampleSize takes the smaller ratio. For example, a 1200x800
        // file at 400x400 gives min(3, 2) = 2, decoding 600x400, so both sides stay at least the
        // request; ratios below 2 leave full size.
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image_file.getAbsolutePath(), options);

            int width = options.outWidth;
            int height = options.outHeight;

            options.inJustDecodeBounds = false;

            int ratioWidth = width / reqWidth;
            int ratioHeight = height / reqHeight;

            options.inSampleSize = Math.min(ratioWidth, ratioHeight);
        }

        // RGB_565 uses 2 bytes per pixel and drops alpha, halving memory against the ARGB_8888
        // default.
        options.inPreferredConfig = Bitmap.Config.RGB_565;


        try {
            // decodeFile returns null when the file is missing or not an image; that null is
            // returned and nothing is cached.
            bitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath(), options);

            if (bitmap != null) {
                storeBitmapInCache(relative_image_path, bitmap);
            }

            return bitmap;
        } catch (OutOfMemoryError e) {
            // create placeholder bitmap
            int w = 1;
            int h = 1;
            // If decoding runs out of memory, a 1x1 white bitmap is returned instead. It is not
            // cached, so a later call tries the file again.
            Bitmap conf = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(conf);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0.0f, 0.0f, 1.0f, 1.0f, paint);
            return conf;
        }
    }


    public Bitmap getImage(final String image_name) {
        return retrieveBitmapFromCache(image_name, 0, 0);
    }

    public Bitmap getImage(final String image_name, final int w, final int h) {
        return retrieveBitmapFromCache(image_name, w, h);

    }
}

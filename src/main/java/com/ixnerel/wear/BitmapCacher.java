/*
 * Keeps bitmaps for image URLs: cacheImage writes a JPEG into the app's internal files directory
 * and puts a soft reference to the bitmap in an in-memory map, while getImage decodes the file
 * from disk on every call and then records the result in the map. The file name is the URL with
 * every "/" turned into "_", so writing and reading must derive it the same way.
 */
package com.ixnerel.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCacher {

    private Context context;
    private static final String TAG = "Main::BitmapCacher";


    /**
     * Soft references let the garbage collector reclaim these bitmaps under memory pressure, so an
     * entry's get() may later return null.
     */
    private HashMap<String, SoftReference<Bitmap>> cachedImages = new HashMap<String, SoftReference<Bitmap>>();
    
    public final String CDN_URL = "http://cdn.images.example/";
    
    public BitmapCacher(Context context){
        this.context = context;
    }

    public boolean cacheImage(String image_url, Bitmap image){
        // Null or empty URLs skip storage but still report success.
        if(image_url != null && image_url.compareTo("") != 0) {
            //cacheKey is the file name used to store this image
            String cacheKey = image_url.replace("/", "_");
            try {
                Log.d("BitmapCache", "Storing bitmap in" + context.getFilesDir() + "/" + cacheKey);
                File f = new File(this.context.getFilesDir(), cacheKey);
                // createNewFile does nothing when the file already exists; the stream below then
                // truncates it, so a second call for the same URL overwrites the stored image.
                f.createNewFile();
                FileOutputStream outStream = new FileOutputStream(f);
                // Quality is 85 of 100, and JPEG drops any alpha channel.
                image.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
                outStream.close();


                storeBitmapInCache(image_url, image);
                return true;
            } catch (IOException e) {
                Log.d("BitmapCache", "Failed to store bitmap" + e);
                return false;
            }
        }
        return true; //don't bother storing empty images, just return true
    }

    public void storeBitmapInCache(String key, Bitmap image) {
        SoftReference<Bitmap> softImage  = new SoftReference<Bitmap>(image);
        this.cachedImages.put(key, softImage);
    }

    private Bitmap retrieveBitmapFromCache(String image_url){
        //Load the image from internal storage
        if(image_url != null && image_url.compareTo("") != 0) {
            String cacheKey = image_url.replace("/", "_");
            // decodeFile returns null when the file is missing or can't be decoded, and that null
            // is passed back to the caller.
            Bitmap image = BitmapFactory.decodeFile(this.context.getFilesDir().getAbsolutePath() + "/" + cacheKey);
            Log.d("BitmapCache", "Found bitmap " + image);
            if(image != null) {
                storeBitmapInCache(image_url, image); //Store image in cache
            }
            return image;
        }
        else{
            return null;
        }
    }

    public Bitmap getImage(String path)
    {
        return retrieveBitmapFromCache(path);
    }
}

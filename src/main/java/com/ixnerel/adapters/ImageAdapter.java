/*
 * Shows the image library's pictures by name through the BitmapCacher. A picture not yet cached is
 * downloaded off the UI thread and shown once it arrives, if its view still shows that name.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Grid adapter over picture names, where an item is its name and its id is its position.
 */
public class ImageAdapter extends BaseAdapter {

    private Context context;
    private BitmapCacher cache;
    private ArrayList<String> images;
    /**
     * Holds the names whose download is running. It is touched only on the UI thread, from getView
     * and onPostExecute, so rebinding rows during a load starts no second download of the same
     * name.
     */
    private HashSet<String> downloading = new HashSet<String>();

    public ImageAdapter(Context context, BitmapCacher cache, ArrayList<String> images) {
        this.context = context;
        this.cache = cache;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int index) {
        return images.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.select_image_item, viewGroup, false);
        }

        String name = images.get(index);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The tag records which name this view shows now, so a late download can tell whether the
        // view was recycled.
        image.setTag(name);

        // The view's current size is passed as is, and it is 0 before layout. A null bitmap clears
        // the view and may start a download below.
        Bitmap bitmap = cache.getImage(name, image.getWidth(), image.getHeight());
        image.setImageBitmap(bitmap);
        // add returns false when the name is already downloading, so each name has at most one
        // download running at a time.
        if (bitmap == null && downloading.add(name)) {
            // Runs on the shared thread pool so several pictures download in parallel, instead of
            // one after another on AsyncTask's serial executor.
            new DownloadImageTask(image, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    private class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {
        private final ImageView image;
        private final String name;

        DownloadImageTask(ImageView image, String name) {
            this.image = image;
            this.name = name;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns whether the picture could be fetched. The bitmap itself is read from the
            // cache afterwards, on the UI thread.
            return cache.downloadImage(name);
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // Removed even on failure, so a later getView for this name tries again.
            downloading.remove(name);
            // The view may have been recycled for another picture meanwhile
            if (downloaded && name.equals(image.getTag())) {
                image.setImageBitmap(cache.getImage(name, image.getWidth(), image.getHeight()));
            }
        }
    }
}

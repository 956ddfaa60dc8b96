/*
 * Shows one flipbook page, a line of text with an optional image. create() packs the page values
 * into the fragment arguments, and onCreateView shows the description and loads the named image
 * through a bitmap cache.
 */
package com.ixnerel.activities.types.flipbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;

public class FlipBookPage extends Fragment {
    /**
     * Created again in each onCreateView call.
     */
    public BitmapCacher cache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cache = new BitmapCacher(this.getActivity());

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.flipbook_step, container, false);
        Bundle args = getArguments();

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(args.getString("description"));

        ImageView image = (ImageView) view.findViewById(R.id.image);
        // A null or empty image name hides the image. Otherwise the bitmap comes from the cache,
        // sized to the image view's current width and height.
        if(args.getString("image") == null || args.getString("image").compareTo("") == 0) image.setVisibility(View.GONE); else image.setImageBitmap(cache.getImage(args.getString("image"), image.getWidth(), image.getHeight()));

        return view;
    }

    public static FlipBookPage create(int page, String description, String image) {
        FlipBookPage fragment = new FlipBookPage();
        Bundle args = new Bundle();
        args.putInt("index", page);
        args.putString("description", description);
        args.putString("image", image);
        fragment.setArguments(args);
        return fragment;
    }
}

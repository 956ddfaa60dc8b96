/*
 * Renders drawer entries from a list of DrawerItem, each row showing a title plus an optional
 * resource icon and an optional image taken from the BitmapCacher.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.utils.DrawerItem;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {

    private final BitmapCacher cache;
    private final Context context;
    private ArrayList<DrawerItem> items;

    public NavigationAdapter(Context context, BitmapCacher cache, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
        this.cache = cache;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter: getItem always returns null and getItemId
        // always returns 0, so callers must look items up by position in their own list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        DrawerItem item = items.get(i);

        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.navigation_item, null);
        }

        ImageView imageIcon = (ImageView) view.findViewById(R.id.icon);
        ImageView imageImage = (ImageView) view.findViewById(R.id.image);
        TextView txtTitle = (TextView) view.findViewById(R.id.title);

        // Both images are hidden first so a recycled row never shows the previous item's pictures;
        // each is shown again only when this item has one.
        imageIcon.setVisibility(View.GONE);
        imageImage.setVisibility(View.GONE);

        txtTitle.setText(item.title);

        // An icon value of 0 means the item has no resource icon.
        if (item.icon != 0) {
            imageIcon.setImageResource(item.icon);
            imageIcon.setVisibility(View.VISIBLE);
        }

        if (item.image != null) {
            // The cached image is fetched by its key alone, without a target width or height.
            imageImage.setImageBitmap(cache.getImage(item.image));
            imageImage.setVisibility(View.VISIBLE);
        }

        return view;
    }

}

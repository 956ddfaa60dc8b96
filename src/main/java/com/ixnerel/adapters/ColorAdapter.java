/*
 * Shows one swatch per colour resource name, resolved by name in this package as ColorPicker does.
 */
package com.ixnerel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixnerel.R;

import java.util.ArrayList;

/**
 * Backs a grid of colour choices. Each item is the resource name string itself, and its id is its
 * position.
 */
public class ColorAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> colors;

    public ColorAdapter(Context context, ArrayList<String> colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int index) {
        return colors.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when one is given and inflates a new one only otherwise, using the
        // parent's layout params without adding it to the parent.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.select_color_item, viewGroup, false);
        }

        // getIdentifier returns 0 for a name with no colour resource. getColor then throws
        // NotFoundException, which is caught below.
        int colorId = context.getResources().getIdentifier(colors.get(index), "color", context.getPackageName());
        try {
            view.findViewById(R.id.swatch).setBackgroundColor(context.getResources().getColor(colorId));
        } catch (Resources.NotFoundException ex) {
            // Unknown color names leave the swatch blank
        }

        return view;
    }
}

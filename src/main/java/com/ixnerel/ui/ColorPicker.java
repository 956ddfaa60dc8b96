/*
 * An image view whose background colour is set from a colour resource named at runtime.
 */
package com.ixnerel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorPicker extends ImageView {

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The name is looked up as a color resource of the app package, and the background must be a
     * GradientDrawable. mutate() gives this view its own copy, so the change does not recolour
     * other views that share the drawable.
     */
    public void setColor(String color) {
        int colorId = getContext().getResources().getIdentifier(color, "color", getContext().getPackageName());
        GradientDrawable gradient = (GradientDrawable) this.getBackground().mutate();
        try {
            gradient.setColor(getContext().getResources().getColor(colorId));
        } catch (Resources.NotFoundException ex) {
            // Unknown color names leave the background unchanged
        }
    }
}

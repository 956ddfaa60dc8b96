/*
 * Shows the span from start to end as rows of quarter-hour icons, each marking a quarter as
 * future, fully left, half left or past. setTime clears and rebuilds the icons on every call. It
 * groups them four to an hour and three hours to a row.
 */
package com.ixnerel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnerel.R;

import java.util.Date;

public class QuarterTimeIndicator extends LinearLayout{
    private LinearLayout row_container;

    public QuarterTimeIndicator(Context context) {
        this(context, null);
        row_container = (LinearLayout) this.findViewById(R.id.rowContainer);
    }

    public QuarterTimeIndicator(Context context, AttributeSet attrs) {
    	super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.quarter_time_indicator, this, true);
        row_container = (LinearLayout) this.findViewById(R.id.rowContainer);
    }

    public void setTime(Date start, Date end) {
        Date now = new Date();
        boolean future = start.after(now);

        float m = (end.getTime() - start.getTime()) / 1000f / 60f;
        float quarters = m / 15;

        float mleft = (end.getTime() - now.getTime()) / 1000f / 60f;
        float quartersleft = mleft / 15;

        row_container.removeAllViews();

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        LinearLayout row = new LinearLayout(getContext());

        row.setLayoutParams(params);
        row_container.addView(row);

        int hour_counter = 0; int row_counter = 0;
        // The loop compares an int with a fractional count, so a partial last quarter still gets
        // an icon: 50 minutes is 3.33 quarters and draws four icons.
        for (int i=0; i<quarters; i++) {
            ImageView quarter = new ImageView(getContext());

            // A span that has not begun shows only future icons. Otherwise, with 20 minutes left
            // (1.33 quarters), icon 0 is full, icon 1 has 0.33 left and is half, and later icons
            // are past.
            if (future)
                quarter.setImageResource(R.drawable.quart_future);
            else if (i < quartersleft) {
                if (quartersleft - i <= .5)
                    quarter.setImageResource(R.drawable.quart_half);
                else
                    quarter.setImageResource(R.drawable.quart_full);
            } else
                quarter.setImageResource(R.drawable.quart_past);

            LayoutParams quarter_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

            quarter_params.height = getContext().getResources().getDimensionPixelSize(R.dimen.quarter_with);
            quarter_params.width = getContext().getResources().getDimensionPixelSize(R.dimen.quarter_with);

            // Every fourth icon closes an hour with a wider 20 px gap, and every third hour starts
            // a new row, so a row holds twelve icons. A span of exactly three hours leaves an
            // empty row at the end.
            hour_counter += 1;

            if (hour_counter == 4) {
                quarter_params.setMarginEnd(20);
                hour_counter = 0;
                row_counter += 1;
            } else
                quarter_params.setMarginEnd(2);

            quarter.setLayoutParams(quarter_params);
            row.addView(quarter);

            if (row_counter == 3) {
                row = new LinearLayout(getContext());

                row.setLayoutParams(params);
                row_container.addView(row);

                row_counter = 0;
            }
        }
    }
}

/*
 * Draws a filled bar in the timer colour over the image, from the left edge across the given
 * fraction of the view width.
 */
package com.ixnerel.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixnerel.wear.R;

public class TimerView extends ImageView {
	private double percentage = 0.5;

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPercentage(double d) {
		percentage = d;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(getResources().getColor(R.color.timer));
		// Bar width is the view width times the fraction: 0.5 on a 200-pixel view fills 100
		// pixels; setPercentage triggers a redraw.
		canvas.drawRect(0, 0, getWidth() * (float) percentage, getHeight(), p);

	}

}

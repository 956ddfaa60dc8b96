/*
 * Draws a clock dial image with a pie arc for the minutes left, rotated so the arc starts at the
 * current minute of the hour. setEndTime, setCompleted and clearEndTime change the minutes or the
 * arc colour and then request a redraw. onMeasure sizes the view to the dial image, shrunk to fit
 * the space offered.
 */
package com.ixnerel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;

import com.ixnerel.R;

import java.util.Calendar;
import java.util.Date;

public class CountDownTimer extends View{
	private Drawable mDial;
	private int mDialWidth;
    private int mDialHeight;
	
	private float mMinutes;
    private float mHour;
	private int mTimeRemaining = 0;
	private boolean completed;

    public CountDownTimer(Context context) {
    	this(context, null);
    	completed = false;
    }

    public CountDownTimer(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	Resources r = context.getResources();

        this.mDial = r.getDrawable(R.drawable.clock_dial_2);
        mDialWidth = mDial.getIntrinsicWidth();
        mDialHeight = mDial.getIntrinsicHeight();
    }

    public CountDownTimer(Context context, AttributeSet attrs, int defStyle) {
    	this(context, attrs);
    }

    /**
     * Each axis is scaled down only when its limit is smaller than the dial, and the smaller
     * factor is used for both so the dial keeps its shape. A 400 by 300 dial given 200 px of width
     * and ample height measures 200 by 150.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final float hScale;
        final float vScale;

        if (widthMode == MeasureSpec.UNSPECIFIED || widthSize >= this.mDialWidth) {
            hScale = 1.0f;
        } else {
            hScale = (float) widthSize / (float) this.mDialWidth;

        }

        if (heightMode == MeasureSpec.UNSPECIFIED || heightSize >= this.mDialHeight) {
            vScale = 1.0f;
        } else {
            vScale = (float) heightSize / (float) this.mDialHeight;

        }

        final float scale = Math.min(hScale, vScale);

        setMeasuredDimension(resolveSize((int) (this.mDialWidth * scale), widthMeasureSpec),
                resolveSize((int) (this.mDialHeight * scale), heightMeasureSpec));

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Calendar time = Calendar.getInstance();
        mMinutes = time.get(Calendar.MINUTE);
        mHour = time.get(Calendar.HOUR) + mMinutes/60;

        boolean scaled = false;
        int availableWidth = this.getWidth();
        int availableHeight = this.getHeight();

        int cx = availableWidth / 2;
        int cy = availableHeight / 2;

        final Drawable dial = mDial;
        int w = dial.getIntrinsicWidth();
        int h = dial.getIntrinsicHeight();

        // When the view is smaller than the dial, the whole drawing is scaled about the centre,
        // and the second restore at the end undoes this extra save.
        if (availableWidth < w || availableHeight < h) {
            // Scale in the drawing of the clock to be just big enough
            scaled = true;
            float scale = Math.min((float) availableWidth / (float) w,
                    (float) availableHeight / (float) h);
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
        }
        
        dial.setBounds(cx - (w / 2), cy - (h / 2), cx + (w / 2), cy + (h / 2));
        dial.draw(canvas);

        canvas.save();
        // Rotating by the current minute, for example 90 degrees at quarter past, moves the start
        // of the arc from twelve o'clock to where the minute hand points.
        float degrees = (mMinutes / 60.0f) * 360.0f;
        canvas.rotate(degrees, cx, cy);
        
        // One minute is added before converting to degrees, so 14 minutes left sweeps 15 / 60 *
        // 360 = 90 degrees. A cleared timer at 0 still shows a 6 degree sliver.
        float remaining = mTimeRemaining;
        remaining = remaining+1;
        float angle = (remaining/60)*360;
        ShapeDrawable arc = new ShapeDrawable(new ArcShape(-90, angle));
        if(!completed)
        	arc.getPaint().setColor(10233776);
        else
        	arc.getPaint().setColor(6723840);
        arc.getPaint().setAlpha(255);
        // The arc spans two thirds of the dial's width and height.
        arc.setBounds(cx - (w / 3), cy - (h / 3), cx + (w / 3), cy + (h / 3));
        arc.draw(canvas);

        canvas.restore();
        if (scaled) {
            canvas.restore();
        }
    }
    
    public int getMinutesLeft() {
    	return mTimeRemaining;
    }

    /**
     * Minutes left are truncated, and anything under one, including an end already passed, is held
     * at 1. An end 90 seconds away gives 1.
     */
    public void setEndTime(Date end) {
    	Date now = new Date();
    	mTimeRemaining = (int) ((end.getTime() - now.getTime()) / 1000 / 60);
    	if(mTimeRemaining < 1)
    		mTimeRemaining = 1;

        invalidate();
    }

    public void setCompleted(boolean c) {
        this.completed = c;
        invalidate();
    }

    public void clearEndTime() {
		mTimeRemaining = 0;
		invalidate();
	}
}

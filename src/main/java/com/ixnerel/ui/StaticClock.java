/*
 * Draws an analog clock face frozen at the time last set, not a running clock. Each setter stores
 * its value and redraws. onDraw paints the background disc first. While active and while the end
 * time lies after the shown time, it then shades a sector clockwise from the minute hand that
 * covers the minutes left. Last come the rim, twelve ticks and the hour and minute hands, all
 * scaled to the smaller side of the view.
 */
package com.ixnerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixnerel.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Analog clock face showing one time. While active, the span from that time to the end time is
 * shaded as a sector on the minute dial (a full circle at most), as a time timer shows what is
 * left.
 */
public class StaticClock extends View {
    private Date time = new Date();
    /**
     * With no end time, no shaded sector is drawn.
     */
    private Date end_time = null;
    private boolean active = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public StaticClock(Context context) {
        this(context, null);
    }

    public StaticClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(Date time) {
        this.time = time;
        invalidate();
    }

    public void setEndTime(Date end_time) {
        this.end_time = end_time;
        invalidate();
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 64 dp square, within the parent's measure specs.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // The rim stroke is a sixteenth of the radius, at least 1 px. Shrinking r by it keeps the
        // stroked rim inside the view.
        float stroke = Math.max(1f, r / 16);
        r -= stroke;
        // A view too small for the rim, or one with no time set, draws nothing.
        if (r <= 0 || time == null) return;

        Calendar c = Calendar.getInstance();
        c.setTime(time);
        // Fractional minutes and hours let the hands sit between marks. For example, 3:30:30 gives
        // minutes 30.5 and hours 3 + 30.5 / 60 = 3.508.
        float minutes = c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) / 60f;
        // Calendar.HOUR runs from 0 to 11, so noon and midnight both put the hour hand at the top.
        float hours = c.get(Calendar.HOUR) + minutes / 60f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.timer_background));
        canvas.drawCircle(cx, cy, r, paint);

        if (active && end_time != null && end_time.after(time)) {
            // 6 degrees per minute, starting at the minute hand
            float sweep = (end_time.getTime() - time.getTime()) / 60000f * 6f;
            // More than an hour left would wrap past the start of the sector, so the sweep is
            // capped at a full circle. For example, 90 minutes left still draws 360 degrees.
            if (sweep > 360) sweep = 360;
            paint.setColor(getResources().getColor(R.color.timer));
            oval.set(cx - r, cy - r, cx + r, cy + r);
            // Canvas angles start at 3 o'clock, so 90 is taken off to count from 12. At minute 15
            // the sector begins at 15 * 6 - 90 = 0, which is 3 o'clock, and sweeps clockwise.
            canvas.drawArc(oval, minutes * 6f - 90f, sweep, true, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.timer_label));
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, r, paint);
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            // The ticks at 12, 3, 6 and 9 are longer, starting at 0.75 r instead of 0.85 r.
            float inner = (i % 3 == 0) ? 0.75f * r : 0.85f * r;
            // Angles run clockwise from 12, so x adds sin, and y subtracts cos because screen y
            // grows downwards.
            canvas.drawLine(cx + (float) Math.sin(a) * inner, cy - (float) Math.cos(a) * inner,
                    cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r, paint);
        }

        // The hour hand moves 30 degrees per hour. It is half the radius long and drawn thicker
        // than the 0.8 r minute hand.
        double hour_angle = Math.toRadians(hours * 30f);
        paint.setStrokeWidth(stroke * 1.6f);
        canvas.drawLine(cx, cy, cx + (float) Math.sin(hour_angle) * 0.5f * r, cy - (float) Math.cos(hour_angle) * 0.5f * r, paint);

        double minute_angle = Math.toRadians(minutes * 6f);
        paint.setStrokeWidth(stroke);
        canvas.drawLine(cx, cy, cx + (float) Math.sin(minute_angle) * 0.8f * r, cy - (float) Math.cos(minute_angle) * 0.8f * r, paint);
    }
}

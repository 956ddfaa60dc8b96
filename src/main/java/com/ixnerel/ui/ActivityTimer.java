/*
 * Draws a tap-to-start countdown ring for a trigger and keeps it in step with a stored timer
 * record and a system alarm. prepareTimer must run first: it supplies the store, the trigger and
 * the length in minutes, and resumes any timer already stored for the trigger. start records a new
 * timer, sets an exact alarm for the end time aimed at TimerBroadcastReceiver and starts a 200 ms
 * repaint loop. reset undoes all three.
 */
package com.ixnerel.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixnerel.R;
import com.ixnerel.TimerBroadcastReceiver;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Trigger;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTimer extends View{
	private Timer refresh_timer;
	private float mMinutes;
    private float mHour;
    private Date started;
    private Date end;
    private int interval;
    private boolean running = false;
    private float remaining;
    private boolean blink = false;
    private Store store;
    private final AlarmManager am;
    private Trigger trigger;

    com.ixnerel.database.models.Timer timer;

    public ActivityTimer(Context context) {
    	this(context, null);
    }

    public ActivityTimer(Context context, AttributeSet attrs) {
    	super(context, attrs);
        am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    public ActivityTimer(Context context, AttributeSet attrs, int defStyle) {
    	this(context, attrs);
    }

    /**
     * Every finger lift calls start, which ignores repeat calls while running, and the event still
     * goes on to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                start();
        }

    	return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until prepareTimer sets an interval, nothing is drawn.
        if (interval == 0) return;

        Calendar time = Calendar.getInstance();
        mMinutes = time.get(Calendar.MINUTE);
        mHour = time.get(Calendar.HOUR) + mMinutes/60;

        int availableWidth = this.getWidth();
        int availableHeight = this.getHeight();

        int diameter;
        if (availableHeight < availableWidth)
            diameter = availableHeight;
        else
            diameter = availableWidth;

        int cx = availableWidth / 2;
        int cy = availableHeight / 2;

        long remaining_seconds=0;
        float angle;

        Date now = new Date();
        // The sweep is the fraction of the interval still left. For a 10 minute interval with 150
        // seconds left it is 150 / 600 * 360 = 90 degrees. Past the end it is held at 0, and
        // before start the ring is full.
        if (running) {
            remaining_seconds = (end.getTime() - now.getTime()) / 1000;
            float interval_in_seconds = interval * 60;
            angle = ((float) remaining_seconds / interval_in_seconds) * 360;
            if (angle < 0) angle = 0;
        } else {
            angle = 360;
        }


        // Layers are painted in order: the full outer ring, then the progress arc from twelve
        // o'clock, then an inner disc 60 px narrower, which leaves only a 30 px band of the arc
        // showing.
        ShapeDrawable bg = new ShapeDrawable(new ArcShape(-90, 360));
        bg.setBounds(cx - (diameter/2), cy - (diameter/2), cx + (diameter/2), cy + (diameter/2));
        Paint p = bg.getPaint();
        p.setColor(getResources().getColor(R.color.timer_outer_ring));
        p.setAlpha(255);
        bg.draw(canvas);

        ShapeDrawable progress = new ShapeDrawable(new ArcShape(-90, angle));
        p = progress.getPaint();
        p.setColor(6723840);
        p.setAlpha(255);
        progress.setBounds(cx - (diameter/2), cy - (diameter/2), cx + (diameter/2), cy + (diameter/2));
        progress.draw(canvas);

        ShapeDrawable inner = new ShapeDrawable(new ArcShape(-90, 360));
        int inner_r = (diameter) - 60;
        inner.setBounds(cx - (inner_r/2), cy - (inner_r/2), cx + (inner_r/2), cy + (inner_r/2));
        p = inner.getPaint();
        p.setColor(getResources().getColor(R.color.timer_background));
        p.setAlpha(255);
        inner.draw(canvas);

        Paint text_paint = new Paint();
        text_paint.setColor(getResources().getColor(R.color.timer_label));
        text_paint.setStyle(Paint.Style.FILL);
        text_paint.setTextAlign(Paint.Align.CENTER);
        text_paint.setTextSize(80);

        double display_time_int;
        // While running, the number is drawn on every other repaint, so with the 200 ms refresh it
        // blinks. When stopped it stays visible.
        if (running) blink = !blink;
        else blink = true;

        // The shown minute rounds up: with 150 seconds left, integer division gives 150 / 60 = 2
        // and the +1 shows 3. At or past the end it shows 0, and before start it shows the whole
        // interval.
        long mins = remaining_seconds / 60;

        if (running) {
            if (remaining_seconds <= 0) display_time_int = 0;
            else display_time_int = Math.round(mins) + 1;
        } else {
            display_time_int = Math.round(interval);
        }
        if (blink) canvas.drawText((int) display_time_int+"", cx, cy, text_paint);

        text_paint.setColor(6723840);
        text_paint.setColor(Color.GRAY);
        text_paint.setStyle(Paint.Style.FILL);
        text_paint.setTextAlign(Paint.Align.CENTER);
        text_paint.setTextSize(80 / 2f);
        canvas.drawText(getContext().getString(R.string.min), cx, cy+60, text_paint);
    }

	public void setCompleted(boolean b) {
		invalidate();
	}

	public void clearEndTime() {
		invalidate();
	}

	/**
	 * Resumes a timer stored for this trigger and recomputes its end from the stored start; for
	 * interval 15 that is start + 15 * 60000 = 900000 ms. The product uses int arithmetic, so
	 * interval must stay below 35792 minutes.
	 */
	public void prepareTimer(Store store, Trigger trigger, int interval) {
		this.interval = interval;
		this.trigger = trigger;
		this.store = store;
		this.timer = store.get_timer_by_trigger(trigger.id, new Date());

		if (this.timer != null) {
		    this.started = this.timer.started;
		    this.end = new Date(this.started.getTime() + this.interval * 60000);
		    running = true;
		    startRefreshTimer();
        }

		invalidate();
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This cancels the timer and nulls it, so startRefreshTimer can make a new one if the
        // view is attached again.
        if (this.refresh_timer != null) this.refresh_timer.cancel();
        this.refresh_timer = null;

    }

	/**
	 * The timer record is built and persisted before getIntent runs, because the alarm's intent
	 * and request code come from that record's id. setExactAndAllowWhileIdle with RTC_WAKEUP lets
	 * the alarm fire at the end time even while the device is idle.
	 */
	public void start() {
	    if (running) return;
        running = true;
		started = new Date();
        end = new Date(started.getTime() + (interval * 60000));
        timer = new com.ixnerel.database.models.Timer(0,this.trigger.id, new Date(), started);
        this.store.persist(this.timer);
        startRefreshTimer();
        PendingIntent pIntent = getIntent();
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end.getTime(), pIntent);
        invalidate();
    }

    public void startRefreshTimer() {
	    // At most one refresh loop exists at a time, and none while stopped. It repaints at once
	    // and then every 200 ms on the Timer's own thread.
	    if (!running || refresh_timer != null) return;

        this.refresh_timer = new Timer();
        this.refresh_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ActivityTimer.this.invalidate();
            }
        }, 0, 200);
    }

    public void stopRefreshTimer() {
        if (this.refresh_timer == null) return;

        this.refresh_timer.cancel();
        this.refresh_timer = null;
    }

    /**
     * The request code is the negated timer id, so id 7 gives -7. When reset rebuilds the same
     * intent and code for the same record, it gets a matching PendingIntent for
     * AlarmManager.cancel.
     */
    private PendingIntent getIntent() {
        Intent intent = new Intent(getContext(), TimerBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("timer", timer.id);
        int requestCode = (int)(0 - this.timer.id);
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isRunning() {
	    return running;
    }

	public void reset() {
		running = false;

        if (this.timer != null) {
            PendingIntent pIntent = getIntent();
            this.am.cancel(pIntent);

            this.store.delete(this.timer);
        }

        if (this.refresh_timer != null) {
            this.refresh_timer.cancel();
            this.refresh_timer = null;
        }
		invalidate();
	}
}

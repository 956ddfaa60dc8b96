/*
 * Draws a filled disc with a white tick, and its look follows one progress value from 0 to 1.
 * setChecked cancels any running animation, then either sets progress straight to 0 or 1 or
 * animates it there from wherever it stands. Each change triggers a redraw. onDraw fades the disc
 * in over the first half of progress and draws that fraction of the tick's path length.
 */
package com.ixnerel.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.ixnerel.R;

/**
 * A round check mark; when checked with animation the disc fades in and the tick is drawn stroke
 * by stroke.
 */
public class AnimatedCheck extends View {
    private boolean checked = false;
    /**
     * 0 draws nothing, 1 the full check mark.
     */
    private float progress = 0f;
    /**
     * The running animation, if any, kept so a later setChecked can cancel it.
     */
    private ValueAnimator animator;
    /**
     * Reused across draws. onDraw resets both paths before filling them each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path check = new Path();
    private final Path segment = new Path();

    public AnimatedCheck(Context context) {
        this(context, null);
    }

    public AnimatedCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        if (animator != null) animator.cancel();
        float target = checked ? 1f : 0f;
        if (animate) {
            // Starts from the current progress, so reversing mid-animation carries on without a
            // jump. For example, unchecking at 0.4 animates from 0.4 down to 0 over the full 600
            // ms.
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 96 dp square, which is 288 px at density 3, within what the parent's measure
        // specs allow.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An unchecked, settled view draws nothing at all.
        if (progress <= 0f) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.complete));
        // Alpha reaches full at progress 0.5. For example, progress 0.25 gives 255 * 0.5 = 127.
        paint.setAlpha((int) (255 * Math.min(1f, progress * 2)));
        canvas.drawCircle(cx, cy, r, paint);

        check.reset();
        // The corners are fractions of the radius so the tick scales with the view. It is a short
        // stroke down-right, then a long stroke up-right.
        check.moveTo(cx - 0.45f * r, cy + 0.02f * r);
        check.lineTo(cx - 0.12f * r, cy + 0.35f * r);
        check.lineTo(cx + 0.45f * r, cy - 0.30f * r);
        PathMeasure measure = new PathMeasure(check, false);
        segment.reset();
        // Copies the first progress fraction of the path's length into segment, starting with a
        // moveTo. At progress 0.5, half of the tick is drawn.
        measure.getSegment(0, measure.getLength() * progress, segment, true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Stroke width scales with the radius. Round caps and joins keep the growing end of the
        // tick rounded.
        paint.setStrokeWidth(r / 7);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(segment, paint);
    }
}

/*
 * Draws a square circular progress ring whose arc covers progress/max of a full turn, starting at
 * the top. The constructor reads stroke width, value, color, min and max from XML attributes and
 * builds two stroke paints. onMeasure fixes a square size and the bounds rectangle that onDraw
 * uses. The setters update the paints and trigger a redraw.
 */
package lorsadex.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;


public class CircleProgressBar extends View {
    public float strokeWidth = 4;
    public float progress = 0;
    public int min = 0;
    public int max = 100;
    /**
     * On the canvas, -90 degrees points to 12 o'clock, and the arc sweeps clockwise from there.
     */
    public int startAngle = -90;
    public int color = Color.DKGRAY;

    public RectF bounds = new RectF();
    public Paint trackPaint;
    public Paint progressPaint;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any attribute missing from XML falls back to the field's initial value; recycling in
        // finally releases the array even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar, 0, 0);
        try {
            strokeWidth = a.getDimension(R.styleable.CircleProgressBar_cpStrokeWidth, strokeWidth);
            progress = a.getFloat(R.styleable.CircleProgressBar_cpValue, progress);
            color = a.getInt(R.styleable.CircleProgressBar_cpWheelColor, color);
            min = a.getInt(R.styleable.CircleProgressBar_cpMin, min);
            max = a.getInt(R.styleable.CircleProgressBar_cpMax, max);
        } finally {
            a.recycle();
        }

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fraction of 0 gives the track an alpha of 0, so the oval is drawn fully transparent.
        trackPaint.setColor(withAlpha(color, .0f));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Scales only the alpha channel: an alpha of 255 with a fraction of 0.5 gives round(127.5) =
     * 128, and red, green and blue stay unchanged.
     */
    public int withAlpha(int color, float fraction) {
        int alpha = Math.round(Color.alpha(color) * fraction);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw track
        canvas.drawOval(bounds, trackPaint);

        // Draw progress
        float angle = 360f * progress / max;
        // With useCenter false, only the stroked arc is drawn, not a pie wedge.
        canvas.drawArc(bounds, startAngle, angle, false, progressPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int widthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller dimension is used so the circle fits inside the space offered.
        int size = Math.min(widthSize, heightSize);

        setMeasuredDimension(size, size);

        // Insetting by half the stroke keeps the stroke inside the view: size 100 with stroke 4
        // gives bounds from 2 to 98.
        bounds.set(0f + strokeWidth / 2, 0f + strokeWidth / 2, size - strokeWidth / 2,
                size - strokeWidth / 2);
    };

    public void setColor(int color) {
        this.color = color;
        trackPaint.setColor(withAlpha(color, .0f));
        progressPaint.setColor(color);

        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        // Only a redraw is needed, because onDraw recomputes the angle from max each time.
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        // ObjectAnimator finds setProgress(float) by the property name "progress", so that
        // setter's name and signature must stay. The value animates from the current progress to
        // the target over 1500 ms, slowing down at the end.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);

        invalidate();
        // The bounds depend on strokeWidth and are recomputed only in onMeasure, so a layout pass
        // is requested.
        requestLayout();
    }
}

/*
 * Holds progress and max as plain state: touches and setProgress change the progress, each change
 * redraws and notifies the listener, and onDraw maps progress/max onto the arc. Angles are canvas
 * angles, clockwise from the right-hand horizontal because screen y grows downwards, so 135° is
 * the lower left. progressAt and onDraw both rely on START_ANGLE and SWEEP_ANGLE.
 */
package lorsadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a 270° track open at the bottom, minimum at the lower left and maximum at the
 * lower right, with the progress arc and a thumb drawn over it. A touch sets the progress from its
 * angle around the centre; a touch in the gap goes to the nearer end.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
        void onStopTrackingTouch(CircularSeekBar circularSeekBar);
        void onStartTrackingTouch(CircularSeekBar circularSeekBar);
    }

    public static final float START_ANGLE = 135f;
    /**
     * 135° plus the 270° sweep ends at 405°, that is 45°, the lower right; the remaining 90° is
     * the gap at the bottom.
     */
    public static final float SWEEP_ANGLE = 270f;

    public int max = 100;
    public int progress;
    public OnCircularSeekBarChangeListener listener;
    public Paint trackPaint;
    public Paint progressPaint;
    public Paint thumbPaint;
    public RectF arcBounds = new RectF();

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6 dp in pixels; it sets the stroke width of both arcs and the radius of the thumb.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.rgb(220, 220, 220));
        progressPaint = new Paint(trackPaint);
        progressPaint.setColor(Color.rgb(255, 87, 34));
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.rgb(255, 87, 34));
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Not limited by max, so a progress set before setMax keeps its value.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setProgress(int progress, boolean fromUser) {
        // Equal values return early, so repeated move events on the same value neither redraw nor
        // call the listener.
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /**
     * The progress for a point of the view. For example, with max 200 the top of the circle gives
     * 100 and the lower right end 200.
     */
    public int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // atan2 gives -180..180, and adding 720 before % 360 keeps the result in 0..360. A touch
        // straight right of centre gives angle 0 and 225 here, which with max 100 rounds to 83.
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) {
            // Values above 270 lie in the bottom gap, whose middle is 315. Angle 80, just right of
            // straight down, gives 305, which is 35 past the sweep and under 45, so it goes to
            // max; angle 100 gives 325 and goes to 0.
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        return (int) Math.round(fromStart / SWEEP_ANGLE * max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false and so receives no later events of the gesture.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a swiping parent (the preview's pager) from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The first touch already moves the thumb, so a tap without dragging sets the
                // progress.
                setProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getX(), event.getY()), true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true for ACTION_DOWN is what makes the view receive the move and up events
        // that follow.
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        // 96 dp is the preferred size; resolveSize keeps an exact size from the parent and shrinks
        // to an at-most limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = trackPaint.getStrokeWidth();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Subtracting the stroke keeps the thumb, a circle of radius stroke centred on the arc,
        // inside the view. At 96 px with a 6 px stroke, the radius is 42 and the thumb reaches 48,
        // the edge.
        float radius = Math.min(centerX, centerY) - stroke;
        if (radius <= 0) {
            return;
        }
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);

        // Clamped to 0..1 because progress is never limited by max; a max of 0 or less draws no
        // progress and puts the thumb at the start.
        float fraction = max > 0 ? Math.max(0f, Math.min(1f, (float) progress / max)) : 0f;
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);

        double thumbAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        canvas.drawCircle(centerX + radius * (float) Math.cos(thumbAngle),
                centerY + radius * (float) Math.sin(thumbAngle), stroke, thumbPaint);
    }
}

/*
 * An image view that turns a circular drag into a bounded rotation. The touch listener uses
 * angleOf to turn each touch point into an angle around the view's centre. Each move event steps
 * rotation by 4 degrees in the direction of travel, clamps it to ±140, notifies the listener and
 * invalidates the view. onDraw then paints the image rotated by that amount.
 */
package lorsadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressWarnings("UnusedDeclaration")
public class RotaryKnobView extends ImageView {

    /**
     * Optional; when it is null, rotations are still applied but not reported.
     */
    public RotationListener listener;
    public float rotation;
    /**
     * Angle of the previous touch point in degrees, from 0 to 360. Only the sign of the change
     * from it is used.
     */
    public float lastAngle;

    public interface RotationListener {
        void onRotate(float degrees);
    }

    public RotaryKnobView(Context context) {
        super(context);
        rotation = 0;
        lastAngle = 0;
        setupTouch();
    }

    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotation = 0;
        lastAngle = 0;
        setupTouch();
    }

    public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rotation = 0;
        lastAngle = 0;
        setupTouch();
    }

    public void setupTouch() {
        setImageResource(R.drawable.rotoron);
        setOnTouchListener(new OnTouchListener() {
                               @Override
                               public boolean onTouch(View v, MotionEvent event) {

                                   // Only the first pointer is read, even after a second finger
                                   // goes down.
                                   float x = event.getX(0);
                                   float y = event.getY(0);

                                   float currentAngle = angleOf(RotaryKnobView.this, x, y);

                                   switch (event.getAction() & MotionEvent.ACTION_MASK) {

                                       case MotionEvent.ACTION_DOWN:
                                       case MotionEvent.ACTION_POINTER_DOWN:
                                           lastAngle = currentAngle;
                                           break;

                                       case MotionEvent.ACTION_MOVE:
                                           invalidate();
                                           float diff = currentAngle - lastAngle;
                                           // The shorter way round: 350 to 10 degrees is +20, not -340.
                                           if (diff > 180) diff -= 360; else if (diff < -180) diff += 360;
                                           lastAngle = currentAngle;
                                           // Speed is ignored, so a move of 1 degree and a move of
                                           // 90 degrees both add 4. For example, rotation 138
                                           // turned clockwise gives 142, which is clamped to 140.
                                           // A zero difference adds nothing, but the listener is
                                           // still called.
                                           int dir = (int) Math.signum(diff);
                                           rotation = rotation + (dir * 4);
                                           if( rotation > 140 ){
                                               rotation = 140;
                                           }else if( rotation < -140 ){
                                               rotation = -140;
                                           }

                                           if (listener != null) {
                                               listener.onRotate(rotation);
                                           }
                                           break;
                                   }
                                   // Returning true consumes every event, which keeps move events
                                   // coming after the down event.
                                   return true;
                               }
                           }
        );
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rotating the canvas about the centre before the image is drawn turns the image without
        // changing the view's bounds.
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    /**
     * Returns degrees in [0, 360), with 0 to the right of the centre. View y grows downward, so a
     * point straight below the centre gives 90.
     */
    public static float angleOf(RotaryKnobView v, float x, float y) {
        x -= (v.getWidth() / 2d);
        y -= (v.getHeight() / 2d);
        float length = (float) Math.sqrt(x * x + y * y);
        x /= length;
        y /= length;
        float angle = (float) Math.atan2(y, x);
        // Converts radians to degrees.
        angle *= 57.29578F;
        if( angle < 0 ){
            angle += 360;
        }
        return angle;
    }

    public void setKnobListener(RotationListener listener) {
        this.listener = listener;
    }

}

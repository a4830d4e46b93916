/*
 * Adds finger dragging to the inherited motor display. Each part that is enabled when initTouches
 * runs gets a touch listener. A press asks the display to activate the part and, if the part then
 * reports active, records the hinge centre on screen. Move events, handled at most once every 30
 * ms, turn the finger's position relative to that centre into an angle for moveToAngle. Release
 * clears the active part, and disableTouches swaps in listeners that ignore every event.
 */
package de.quataro.lattoflex.lattoflex.controlsystem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchableMotorSystemDisplay extends MotorSystemDisplay {

    /**
     * Minimum gap in milliseconds between handled move events.
     */
    private static final long ACTION_MOVE_INTERVAL = 30;

    /**
     * Constructor
     */
    public TouchableMotorSystemDisplay(Context context, AttributeSet attrs, SystemStatus systemStatus) {
        super(context, attrs, systemStatus);

        initTouches();
    }

    private void initTouches() {
        for (int i = 0; i < parts.length; i++) {
            final PartView part = parts[i];

            // Parts enabled later get no listener until enableTouches runs again; returning false
            // leaves the event unconsumed.
            if (part.isEnabled()) {
                part.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        partTouchEvent(part, motionEvent);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Disables this for touch events
     */
    public void disableTouches() {
        for (int i = 0; i < parts.length; i++) {
            final PartView part = parts[i];
            part.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
    }

    public void enableTouches() {
        initTouches();
    }

    private void partTouchEvent(PartView part, MotionEvent event) {
        Log.d(TouchableMotorSystemDisplay.class.getName(), "Touch from: " + event.getRawX() + ", " + event.getRawY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPartActive(part.getIndex());
            if (part != null && part.isActive()) {
                Log.d(TouchableMotorSystemDisplay.class.getName(), "Touch down from: " + event.getRawX() + ", " + event.getRawY());

                int[] hingeLocation = new int[2];
                // The active part must have a hinge image, or this call fails.
                part.getHinge().getLocationOnScreen(hingeLocation);

                activePart = part;
                activeTouchX = event.getRawX();
                activeTouchY = event.getRawY();
                // Both coordinates add half the hinge's layout width, which puts the point at the
                // centre of a square hinge.
                activePartPointX = (float) (hingeLocation[0] + (part.getHinge().getLayoutParams().width / 2.0));
                activePartPointY = (float) (hingeLocation[1] + (part.getHinge().getLayoutParams().width / 2.0));
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (activePart != null) {
                activePart = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long t = System.currentTimeMillis();
            // The timestamp is updated even when no part is being dragged, so the throttle counts
            // every move event.
            if (t - actionMoveEventTime > ACTION_MOVE_INTERVAL) {
                // Only the part that received the press can be dragged.
                if (activePart != null && activePart.getIndex() == part.getIndex()) {
                    Log.d(TouchableMotorSystemDisplay.class.getName(), "Touch move event from part: " + event.getX() + ", " + event.getY());

                    partMoveFromTouch(part, event);
                }
                actionMoveEventTime = t;
            }
        }
    }

    /**
     * State shared from the press to the later move events.
     */
    long actionMoveEventTime = 0;

    PartView activePart = null;
    float activeTouchX = 0;
    float activeTouchY = 0;
    float activePartPointX = 0;
    float activePartPointY = 0;

    private void partMoveFromTouch(PartView part, MotionEvent event) {
        float calculatedAngle = calculateAngle(part, event);

        if (part.getRotationPoint().angle != calculatedAngle) {
            activeTouchX = event.getRawX();
            activeTouchY = event.getRawY();

            // Only the last-right part is capped here; moveToAngle then clamps every part into its
            // own range.
            if (part.getMaxAngle() < calculatedAngle && part.isLastRight()) {
                calculatedAngle = part.getMaxAngle();
            }

            if (part.getSubParts().size() > 0 && part.getSubParts().get(0).isLastRight()) {
                part.getSubParts().get(0).passToFirstParentAngle();
            }
            part.moveToAngle(calculatedAngle);
        }
    }

    private float calculateAngle(PartView part, MotionEvent event) {
        float centerX = activePartPointX;
        float centerY = activePartPointY;
        float x = event.getRawX();
        float y = event.getRawY();

        float dx = 0.0f;
        float dy = 0.0f;


        if(part.isLastRight()) {
            dx = x - centerX;
            dy = y - centerY;
        } else if (part.hasRightHinge()) {
            dx = centerX - x;
            dy = centerY - y;
        } else if(part.hasLeftHinge()) {
            dx = x - centerX;
            dy = centerY - y;
        }

        if(dx < 0) {
            dx = 0.0f;
        }

        if(dy < 0) {
            dy = 0.0f;
        }

        double hypotenuse = Math.pow( Math.pow(dx, 2) + Math.pow(dy, 2),  0.5 );

        // When both components are 0 this is 0/0, which gives NaN. The NaN comparison below is
        // false, so the part's current angle is returned and no move follows.
        double cosB = dx / hypotenuse;
        double radianB = Math.acos(cosB);
        double degreesB = (radianB * 180) / Math.PI;

        float res = (float)degreesB;

        // A change of 1 degree or less returns the current angle, which partMoveFromTouch treats
        // as no change. Parts 3 and 5 get a negated angle to match their negative limits.
        if( Math.abs(Math.abs(part.getRotationPoint().angle) - Math.abs(res)) > 1) {
            if(!part.hasRightHinge() && !part.isLastRight()) {
                res = res * -1;
            }
        } else {
            res = part.getRotationPoint().angle;
        }

        return res;
    }
}

/*
 * Turns step commands into a rotation for this PartView that depends on its parent. The requested
 * angle is kept uncapped in realAngle. rotationPoint.angle is set to half of the doubled parent
 * span plus that angle, capped at the span, and then move() runs.
 */
package de.quataro.lattoflex.lattoflex.controlsystem;

import android.content.Context;
import android.util.AttributeSet;

public class LastPartView extends PartView {

    /**
     * The requested angle before capping. Smaller values count as higher positions, and 0 is the
     * top of getByAngle's range.
     */
    private float realAngle;

    public LastPartView(Context context) {
        super(context);
    }

    public LastPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastPartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    public void moveUp() {
        if (!animationStarted) {
            getFirstParentAngle();
            float nangle = realAngle - getAngleStep();
            moveToAngle(nangle);
        }
    }

    public void moveDown() {
        if (!animationStarted) {
            getFirstParentAngle();
            float angle;
            // Steps from the larger of the real and hardware angles, so a step never starts
            // behind the reported hardware position.
            if (realAngle > rotationPoint.hardwareAngle) {
                angle = realAngle + getAngleStep();
            } else {
                angle = rotationPoint.hardwareAngle + getAngleStep();
            }
            moveToAngle(angle);
        }
    }


    public void moveToAngle(float angle) {
        float max =  Math.abs(getFirstParentAngle());
        // With a parent angle of 30 the span is 60: angle 10 gives 40, and angle 40 gives 70,
        // which is capped to 60, while realAngle still keeps 40.
        rotationPoint.angle = (max / 2) + angle;
        if ( rotationPoint.angle > max) {
            rotationPoint.angle = max;
        }
        realAngle = angle;
        move();
    }



    public int getByAngle() {
        float max =  Math.abs(getFirstParentAngle());
        rotationPoint.angle = (max / 2) + realAngle;
        int position;
        if ( rotationPoint.angle > max) {
            position = 0;
        } else if (realAngle == 0) {
            position = getMaxIntPosition();
        } else {
            // Linear inverse map: maxAngle 40, realAngle 10 and maxIntPosition 100 give an offset
            // of 30, 75 percent and position 75.
            float poffset = getMaxAngle() - realAngle;
            float percent = poffset / (getMaxAngle() / 100f);
            position = (int) (getMaxIntPosition() / 100f * percent);
        }
        return position;
    }

    public void passToFirstParentAngle() {
        float max =  Math.abs(getFirstParentAngle());
        // Re-applies the stored realAngle against the current parent span without changing
        // realAngle.
        rotationPoint.angle = (max / 2) + realAngle;
        if ( rotationPoint.angle > max) {
            rotationPoint.angle = max;
        }
        move();
    }

    public float checkRotationAngle(float angle) {
        float newAngle = angle;
        float maxAngle = getMaxAngle();
        if (angle > maxAngle) {
            newAngle = maxAngle;
        } else if (angle < 0 ) {
            newAngle = 0;
        }
        return newAngle;
    }




    public float getFirstParentAngle() {
        // Every span computed in this class uses twice the parent's value.
        return super.getFirstParentAngle() * 2;
    }

    @Override
    public float getMaxAngle() {
        return super.getMaxAngle();
    }

    public boolean isMinPosition() {
        return (realAngle >= this.getMaxAngle());
    }

    public boolean isMaxPosition() {
        return (realAngle <= 0.2);
    }

}

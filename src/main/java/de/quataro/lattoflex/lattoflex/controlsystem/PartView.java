/*
 * Models one rotating segment of a plate as an ImageView whose angle, kept in a RotationPoint, is
 * limited per segment index and applied through zero-duration animations. Segments form a tree
 * through addSubPart, which links a part to its subparts and back to its parents. move rotates
 * this view by its own angle plus the angles of its direct parents, then shifts and rotates each
 * subpart together with its hinge and angle overlay images. The index must be set, and setSize and
 * initRotationPoint called, before any move, because rotationPoint starts out null. The index also
 * picks the image arrays for the normal, active, max and disabled states.
 */
package de.quataro.lattoflex.lattoflex.controlsystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.quataro.lattoflex.lattoflex.R;

import java.util.ArrayList;

/**
 * A PartView represents an segment of a lifting plate. It extends from ImageView,
 * so we can create whole lifting plates because the movement of the segments are automatically,
 * if one of them is moving. To style and manipulate the PartView just override /implement specific
 * methods.
 */
@SuppressLint("Recycle")
public class PartView extends ImageView {

    /**
     * Stays -1 until setIndex is called; setActive, setEnabled and setMaxIf change no images while
     * it is negative, and getMaxAngle returns 0 for it.
     */
    private int index = -1;

    /**
     * Set by setSize; initRotationPoint reads width for the pivot, and move uses width as the
     * lever length that shifts the subparts.
     */
    private int width = 0;

    private int height = 0;

    /**
     * Angle in degrees relative to the parents, and pivot in this view's pixel coordinates.
     */
    public static class RotationPoint {
        public float angle = 0;
        public float pivotX = 0;
        public float pivotY = 0;


        /**
         * Only getByAngle reads this, and only for the part where isLastRight holds;
         * initRotationPoint seeds it there with that part's max angle of 15.
         */
        public float hardwareAngle = 0;


        public RotationPoint() {

        }

        public RotationPoint(float angle, float pivotX, float pivotY) {
            this.angle = angle;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.hardwareAngle = 0.0f;
        }
    }


    /**
     * Null until initRotationPoint runs, so every method that reads the angle depends on that call
     * coming first.
     */
    protected RotationPoint rotationPoint;

    /**
     * Image Hinge overlays the Parts. The Hinge is transparent, if the PartView is in
     * normal state.
     */
    private ImageView hinge = null;

    /**
     * Overlay image that a parent's move shifts and rotates along with this part; any part that is
     * moved as a subpart needs one, because move reads it without a null check.
     */
    private ImageView angle = null;


    private boolean active = false;

    private boolean enabled = false;

    /**
     * Guards recursion: a subpart runs its own move only the first time a parent moves it, which
     * sets up its pivot and its own children.
     */
    private boolean firstMoved = false;
    /**
     * Makes the reset of the child containers to rotation 0 happen only on this part's first move.
     */
    private boolean containerFirstMoved = false;


    /**
     * Created lazily by getSubParts; addSubPart fills this list and the matching parentParts list
     * of the other part.
     */
    private ArrayList<PartView> subParts = null;

    private ArrayList<PartView> parentParts = null;

    private ArrayList<android.widget.RelativeLayout> childContainers = null;

    /**
     * Limits in degrees per index. The sign gives the direction, so positive limits clamp angles
     * to [0, max] and negative ones to [max, 0]. Index 2 has no limit, and getMaxAngle returns 0
     * for it, which keeps it at 0.
     */
    private final static float MAX_ANGLE_PART_0 = 30.0f;
    private final static float MAX_ANGLE_PART_1 = 50.0f;

    private final static float MAX_ANGLE_PART_3 = -30.0f;
    private final static float MAX_ANGLE_PART_4 = 15.0f;
    private final static float MAX_ANGLE_PART_5 = -6.0f;

    /**
     * Upper end of the integer scale 0..250 used by getByAngle and moveTo.
     */
    private final static int MAX_INTEGER_POSITION = 250;


    public PartView(Context context) {
        super(context);
    }

    public PartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Calculates the rotation point of the PartView at its hinge side, vertically centered.
     */
    public void initRotationPoint() {
        // Right-hinged parts (indices 0 and 1) pivot at their right edge, all others at x 0. For
        // example, width 200 and height 60 give a pivot of (200, 30) for index 0 and (0, 30) for
        // index 3.
        float x = 0;
        if (hasRightHinge()) {
            x = width;
        }
        float y = height / 2.0f;

        // The first call creates the point; later calls only move the pivot, so the current angle
        // survives a resize.
        if (rotationPoint == null) {
            rotationPoint = new RotationPoint(0.0f, x, y);
            if (isLastRight()) {
                rotationPoint.hardwareAngle = getMaxAngle();
            }
        } else {
            rotationPoint.pivotX = x;
            rotationPoint.pivotY = y;
        }
    }


    /**
     * move sets this to the negated angle of the parent when this part is the last-right subpart.
     */
    public float addAngelDegreeForLastPart = 30.0f;

    /**
     * Move from actual part recursivly
     */
    public void move() {
        AnimatorSet animSetXY = new AnimatorSet();

        // A duration of 0 applies the values at once; the listener still toggles animationStarted
        // and refreshes the image when the animation ends.
        animSetXY.setDuration(0);
        animSetXY.addListener(getAnimatorListener());

        // Sum of the direct parents' own angles, so the rotation below is an absolute one on
        // screen.
        float parentAngle = getParentAngle();

        animSetXY.playTogether(
                ObjectAnimator.ofFloat(this, "rotation", rotationPoint.angle + parentAngle),
                ObjectAnimator.ofFloat(this, "pivotX", rotationPoint.pivotX),
                ObjectAnimator.ofFloat(this, "pivotY", rotationPoint.pivotY)
        );
        animSetXY.start();


        // Reset containers rotation
        if (childContainers != null) {
            // On the first move only, each container is reset to rotation 0 with its pivot at its
            // bottom-left corner.
            if (!containerFirstMoved) {
                containerFirstMoved = true;
                for (int i = 0; i < childContainers.size(); i++) {
                    android.widget.RelativeLayout container = childContainers.get(i);
                    animSetXY.playTogether(
                            ObjectAnimator.ofFloat(container, "rotation", 0.0f),
                            ObjectAnimator.ofFloat(container, "pivotX", 0.0f),
                            ObjectAnimator.ofFloat(container, "pivotY", container.getLayoutParams().height)
                    );
                }
            }

            animSetXY.start();

            // Containers turn by this part's own angle only, around their bottom-left corner.
            for (int i = 0; i < childContainers.size(); i++) {
                android.widget.RelativeLayout container = childContainers.get(i);
                animSetXY.playTogether(
                        ObjectAnimator.ofFloat(container, "rotation", rotationPoint.angle),
                        ObjectAnimator.ofFloat(container, "pivotX", 0.0f),
                        ObjectAnimator.ofFloat(container, "pivotY", container.getLayoutParams().height)
                );
            }
            animSetXY.start();
        }


        if (subParts != null) {
            for (int i = 0; i < subParts.size(); i++) {
                PartView part = subParts.get(i);

                // A subpart already set up is not moved again; from then on only this parent's
                // transforms below change it.
                if (!part.getFirstMoved()) {
                    part.setFirstMoved();
                    part.move();
                }

                // Calculate move of x and y
                float dx = (float) (width - width * Math.cos((double) rotationPoint.angle * Math.PI / 180));
                float dy = (float) (width * Math.sin((double) rotationPoint.angle * Math.PI / 180));
                // getLeft and getTop are layout positions that setting x and y does not change, so
                // each offset is taken from the laid-out place and repeated moves do not add up.
                float subPartX = part.getLeft() + (part.hasLeftHinge() ? -dx : dx);
                float subPartY = part.getTop() + (part.hasLeftHinge() ? dy : -dy);
                float hingeX = 0.0f;
                float hingeY = 0.0f;
                if(part.hasHinge()) {
                    hingeX = part.getHinge().getLeft() + (part.hasLeftHinge() ? -dx : dx);
                    hingeY = part.getHinge().getTop() + (part.hasLeftHinge() ? dy : -dy);
                }
                float angleX = part.getAngle().getLeft() + (part.hasLeftHinge() ? -dx : dx);
                float angleY = part.getAngle().getTop() + (part.hasLeftHinge() ? dy : -dy);

                // The subpart's absolute rotation is this part's angle plus this part's parents'
                // angles plus the subpart's own angle.
                animSetXY.playTogether(
                        ObjectAnimator.ofFloat(part, "rotation", rotationPoint.angle + parentAngle + part.getRotationPoint().angle),
                        ObjectAnimator.ofFloat(part, "x", subPartX),
                        ObjectAnimator.ofFloat(part, "y", subPartY),
                        ObjectAnimator.ofFloat(part.getAngle(), "x", angleX),
                        ObjectAnimator.ofFloat(part.getAngle(), "y", angleY)
                );

                if(part.hasHinge()) {
                    animSetXY.playTogether(
                            ObjectAnimator.ofFloat(part.getHinge(), "x", hingeX),
                            ObjectAnimator.ofFloat(part.getHinge(), "y", hingeY)
                    );
                }

                // Inside this branch isLastRight is false, so the pivot conditionals take their
                // second value: the overlay's right edge, and a height that lines up with the
                // subpart's own pivot.
                if (!part.isLastRight()) {
                    animSetXY.playTogether(
                            ObjectAnimator.ofFloat(part.getAngle(), "rotation", rotationPoint.angle + parentAngle),
                            ObjectAnimator.ofFloat(part.getAngle(), "pivotX", part.isLastRight() ? 0 : part.getAngle().getLayoutParams().width),
                            ObjectAnimator.ofFloat(part.getAngle(), "pivotY", part.isLastRight() ? part.getAngle().getLayoutParams().height / 3.918f + part.rotationPoint.pivotY : part.getAngle().getLayoutParams().height - (part.getCurrentHeight() - part.rotationPoint.pivotY))
                    );
                }

                animSetXY.start();

                // The last-right subpart gets no overlay rotation above; instead it is handed the
                // negated parent angle through passToFirstParentAngle, which subclasses can
                // override.
                if (part.isLastRight()) {
                    part.addAngelDegreeForLastPart = this.rotationPoint.angle * -1.0f;
                    part.passToFirstParentAngle();
                }
            }
        }
    }

    /**
     * Returns onlyy one listener instance for the move animations.
     */
    private Animator.AnimatorListener getAnimatorListener() {
        // Created once and reused, so every move of this part shares the same animationStarted
        // flag.
        if (animatorListener == null) {
            animatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationStarted = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the animation ends, the active image is switched to the max image if
                    // the limit was reached, or back to the active image otherwise.
                    setMaxIf();

                    animationStarted = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        return animatorListener;
    }

    private Animator.AnimatorListener animatorListener = null;

    /**
     * While this is true, moveUp, moveDown, moveToAngle and moveByAngle do nothing.
     */
    protected boolean animationStarted = false;


    /**
     * Moves this part up by one partition of the angle to reach the higest
     * position.
     */
    public void moveUp() {
        if (!animationStarted) {
            // Up means toward the limit, so a negative limit steps the angle downward. For
            // example, index 3 with angle -10 and a step of 2 goes to -12.
            if (getMaxAngle() > 0) {
                moveToAngle(rotationPoint.angle + this.getAngleStep());
            } else {
                moveToAngle(rotationPoint.angle - this.getAngleStep());
            }
        }
    }

    /**
     * Moves this part down by one partition of the angle to reach the lowest
     * position.
     */
    public void moveDown() {
        if (!animationStarted) {
            if (getMaxAngle() > 0) {
                moveToAngle(rotationPoint.angle - this.getAngleStep());
            } else {
                moveToAngle(rotationPoint.angle + this.getAngleStep());
            }
        }
    }


    /**
     * Moves this part up and all subparts low to the given angle.
     * The angle has to be between min and max angle by the specific part.
     *
     * @param angle Move to the given angle
     */
    public void moveToAngle(float angle) {
        if (!animationStarted) {
            float max = getMaxAngle();
            // Clamps into [0, max] or [max, 0] by the sign of the limit. For example, index 1
            // turns 60 into 50 and -5 into 0, and index 3 turns -40 into -30 and 5 into 0.
            if (max > 0) {
                if (angle > max) {
                    angle = max;
                }
                if (angle < 0.0) {
                    angle = 0.0f;
                }
            } else {
                if (angle < max) {
                    angle = max;
                }
                if (angle > 0.0) {
                    angle = 0.0f;
                }
            }

            rotationPoint.angle = angle;

            move();
        }
    }

    public int getByAngle() {
        int res = 0;
        float max = getMaxAngle();

        // The angle as a fraction of the limit is scaled to 0..250 and rounded. For example, index
        // 1 at 25 degrees gives 0.5 * 250 = 125. A limit of 0 (index 2) leaves the result at 0.
        if (max != 0) {
            double p = rotationPoint.angle / max;

            if (isLastRight()) {
                p = rotationPoint.hardwareAngle / max;
            }

            res = (int) Math.round(p * MAX_INTEGER_POSITION);
        }

        // For the last-right part the scale is inverted and the value is based on hardwareAngle.
        // Its seeded value of 15 gives p = 1, so the result is 250 - 250 = 0.
        if (isLastRight()) {
            res = MAX_INTEGER_POSITION - res;
        }

        return res;
    }

    public int getMaxIntPosition() {
        return MAX_INTEGER_POSITION;
    }

    /**
     * Moves this part up and all subparts for the given angle.
     * The angle has to be between min and max angle by the specific part.
     *
     * @param angle Move to the given angle
     */
    public void moveByAngle(float angle) {
        if (!animationStarted) {
            float max = getMaxAngle();
            // Only the delta is capped at the limit; the sum is stored as it is, without the range
            // clamp that moveToAngle applies.
            if (max > 0) {
                if (angle > max) {
                    angle = max;
                }
            } else {
                if (angle < max) {
                    angle = max;
                }
            }

            rotationPoint.angle = rotationPoint.angle + angle;

            move();
        }
    }

    public void moveTo(int position) {
        // Reverses what getByAngle does. For example, index 0 at position 125 gives 0.5 * 30 = 15
        // degrees. For index 4, position 50 is first turned into 200, giving 0.8 * 15 = 12
        // degrees. moveToAngle then applies the range clamp.
        if (isLastRight()) {
            position = MAX_INTEGER_POSITION - position;
        }

        float max = getMaxAngle();
        // Convert the integer position to a fraction of the maximum angle
        double p = position / (float) MAX_INTEGER_POSITION;
        float angle = (float) (max * p);
        moveToAngle(angle);
    }

    public float getParentAngle() {
        float angle = 0.0f;

        // Only direct parents are summed, not their parents.
        for (int i = 0; i < getParentParts().size(); i++) {
            angle += parentParts.get(i).getRotationPoint().angle;
        }

        return angle;
    }

    /**
     * Adds an subpart to this part.
     *
     * @param part PartView as subpart
     */
    public void addSubPart(PartView part) {
        // Links both ways; adding the same part twice makes duplicate entries, and getParentAngle
        // would then count this part's angle twice.
        getSubParts().add(part);
        part.getParentParts().add(this);
    }

    public ArrayList<PartView> getSubParts() {
        if (subParts == null) {
            subParts = new ArrayList<PartView>();
        }
        return subParts;
    }

    public ArrayList<PartView> getParentParts() {
        if (parentParts == null) {
            parentParts = new ArrayList<PartView>();
        }
        return parentParts;
    }


    /**
     * Sets the index of this part.
     *
     * @param index int
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Must come before initRotationPoint, which reads these values for the pivot.
     */
    public void setSize(int currentWidth, int currentHeight) {
        this.width = currentWidth;
        this.height = currentHeight;
    }

    public int getCurrentWidth() {
        return width;
    }

    public int getCurrentHeight() {
        return height;
    }

    public boolean getFirstMoved() {
        return firstMoved;
    }

    public void setFirstMoved() {
        firstMoved = true;
    }

    /**
     * Sets this part active or inactive and updates its images.
     *
     * @param active whether the part is active
     */
    public void setActive(boolean active) {
        this.active = active;
        if (index >= 0) {
            // A disabled part keeps the disabled image whatever the active flag is.
            if (!enabled) {
                setEnabled(false);
            } else {
                int idx = R.array.part_normal_state;
                if (active) {
                    if (isMaxPosition()) {
                        idx = R.array.part_max_state;
                    } else {
                        idx = R.array.part_active_state;
                    }
                }

                // The index picks the row in the chosen array; a row with no resource gives -1.
                TypedArray imgs = getResources().obtainTypedArray(idx);
                int src = imgs.getResourceId(index, -1);
                setImageResource(src);
                // The hinge image is shown only while the part is active.
                if (hinge != null) {
                    if (active) {
                        hinge.setVisibility(VISIBLE);
                        hinge.setImageResource(R.drawable.scharnier);
                    } else {
                        hinge.setVisibility(INVISIBLE);
                        hinge.setImageResource(R.drawable.icon_transparent);
                    }
                }
            }

            if (enabled && active) {
                if (hasAngle()) {
                    angle.setVisibility(VISIBLE);
                    // Index 2 has no case, so its overlay is made visible but keeps its current
                    // image.
                    switch (index) {
                        case 0:
                            angle.setImageResource(R.drawable.winkel_part1);
                            break;
                        case 1:
                            angle.setImageResource(R.drawable.winkel_part2);
                            break;
                        case 3:
                            angle.setImageResource(R.drawable.winkel_part4);
                            break;
                        case 4:
                            angle.setImageResource(R.drawable.winkel_part5);
                            break;
                        case 5:
                            angle.setImageResource(R.drawable.winkel_part6);
                            break;
                    }
                }
            } else {
                if (hasAngle()) {
                    angle.setVisibility(INVISIBLE);
                    angle.setImageResource(R.drawable.icon_transparent);
                }
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Runs when a move animation ends, so an active part shows the max image exactly when it sits
     * at its limit.
     */
    private void setMaxIf() {
        int idx;
        if (index >= 0 && isActive()) {
            if (isMaxPosition()) {
                idx = R.array.part_max_state;
            } else {
                idx = R.array.part_active_state;
            }

            TypedArray imgs = getResources().obtainTypedArray(idx);
            int src = imgs.getResourceId(index, -1);
            setImageResource(src);
        }
    }

    /**
     * Replaces View.setEnabled; the flag is kept in this class's own field, which isEnabled also
     * returns.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (index >= 0) {
            int idx = enabled ? R.array.part_normal_state : R.array.part_disabled_state;

            TypedArray imgs = getResources().obtainTypedArray(idx);
            int src = imgs.getResourceId(index, -1);
            setImageResource(src);
            if (hinge != null && !enabled) {
                hinge.setVisibility(INVISIBLE);
                hinge.setImageResource(R.drawable.icon_transparent);
            }
        }
    }

    public float getMaxAngle() {
        float res = 0.0f;
        if (index == 0) {
            res = MAX_ANGLE_PART_0;
        } else if (index == 1) {
            res = MAX_ANGLE_PART_1;
        } else if (index == 3) {
            res = MAX_ANGLE_PART_3;
        } else if (index == 4) {
            res = MAX_ANGLE_PART_4;
        } else if (index == 5) {
            res = MAX_ANGLE_PART_5;
        }
        return res;
    }


    public int getMinAngle() {
        return 0;
    }


    /**
     * Exact float checks. moveToAngle clamps to exactly 0 or the limit, so stepping past a limit
     * still makes these comparisons match.
     */
    public boolean isMinPosition() {
        return rotationPoint.angle == 0.0f;
    }

    public boolean isMaxPosition() {
        return rotationPoint.angle == getMaxAngle();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasRightHinge() {
        return (index == 0 || index == 1);
    }

    /**
     * Index 5, with its limit of -6, moves 1 degree per step; every other part moves 2.
     */
    protected float getAngleStep() {
        return  index == 5 ? 1.0f : 2.0f;
    }

    /**
     * Index 2 is neither left- nor right-hinged, so it pivots at x 0.
     */
    public boolean hasLeftHinge() {
        return index == 3 || index == 4 || index == 5;
    }

    public boolean isLastRight() {
        return index == 4;
    }

    public ImageView getHinge() {
        return hinge;
    }

    public void setHinge(ImageView hinge) {
        this.hinge = hinge;
    }

    public void setAngle(ImageView angle) {
        this.angle = angle;
    }

    public ImageView getAngle() {
        return angle;
    }

    public boolean hasAngle() {
        return angle != null;
    }

    /**
     * The overlay pivots at its right edge, at the height of the part's pivot measured up from the
     * bottom. For example, overlay height 100, part height 60 and pivotY 30 give y = 100 - 30 =
     * 70.
     */
    public RotationPoint getAngleRotationPivot(){
        float x = getAngle().getLayoutParams().width;
        float y = getAngle().getLayoutParams().height - (getCurrentHeight() - rotationPoint.pivotY);
        RotationPoint p1 = new RotationPoint(0.0f, x, y);
        return p1;
    }

    public boolean hasHinge() {
        return hinge != null;
    }

    public void addChildContainer(android.widget.RelativeLayout container) {
        getChildContainers().add(container);
    }

    public ArrayList<android.widget.RelativeLayout> getChildContainers() {
        if (childContainers == null) {
            childContainers = new ArrayList<android.widget.RelativeLayout>();
        }
        return childContainers;
    }

    public RotationPoint getRotationPoint(){
        return rotationPoint;
    }

    /**
     * Returns the angle of the index 3 parent for part 4, or of the index 1 parent for part 0, and
     * 0 in every other case.
     */
    public float getFirstParentAngle() {
        float angle = 0.0f;
        for (int i = 0; i < getParentParts().size(); i++) {
            if(getParentParts().get(i).getIndex() == 3) {
                if(index == 4) {
                    angle = getParentParts().get(i).getRotationPoint().angle;
                    break;
                }

            } else if(getParentParts().get(i).getIndex() == 1 && index == 0) {
                angle = getParentParts().get(i).getRotationPoint().angle;
                break;
            }

        }
        return angle;
    }

    public void passToFirstParentAngle() {

    }
}

package de.quataro.lattoflex.lattoflex.controlsystem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoflex.lattoflex.R;
import de.quataro.lattoflex.lattoflex.data.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MotorSystemDisplay extends RelativeLayout {
    /**
     * Index 1 is the back part. It is selected whenever nothing else is.
     */
    protected static final int DEFAULT_SELECTED_PART = 1;
    private static final String LOG_TAG = "MotorSystemDisplay";
    public boolean isDemoMode;
    public LattoConnect connection;
    public ArrayList<String> selectedList;
    /**
     * -1 means no part is selected. Index-based calls on parts must check for this first.
     */
    public int selectedPart = -1;
    public PartView[] parts;
    public TextView displayHeader;
    protected SystemStatus systemStatus;
    protected ImageView[] hinges;
    protected ImageView[] angles;
    protected RelativeLayout partsContainer;
    protected RelativeLayout anglesContainer;
    protected RelativeLayout anglesContainer2;
    protected RelativeLayout bottomAngleContainer;
    protected RelativeLayout hingesContainer;
    protected MotorSystemSelectionChangeListener selectionChangeListener;
    protected int containerWidth = 0;
    private boolean disableTouches = false;
    private Context context;

    public MotorSystemDisplay(Context context, AttributeSet attrs, SystemStatus systemStatus) {
        super(context, attrs);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.motor_system_display, this, true);

        int width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int height = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;

        // get references to all the needed elements
        this.partsContainer = (RelativeLayout) view.findViewById(R.id.partsContainer);
        this.anglesContainer = (RelativeLayout) view.findViewById(R.id.anglesContainer);
        this.anglesContainer2 = (RelativeLayout) view.findViewById(R.id.anglesContainer2);
        this.bottomAngleContainer = (RelativeLayout) view.findViewById(R.id.bottomAngleContainer);
        this.displayHeader = (TextView) view.findViewById(R.id.systemDisplayHeader);

        this.hingesContainer = (RelativeLayout) view.findViewById(R.id.hingesContainer);
        this.hinges = new ImageView[5];                                 // we have 5 hinges in total
        this.hinges[0] = (ImageView) view.findViewById(R.id.hinge1);   // this is the first one, between part 0 and 1
        this.hinges[1] = (ImageView) view.findViewById(R.id.hinge2);
        this.hinges[2] = (ImageView) view.findViewById(R.id.hinge3);
        this.hinges[3] = (ImageView) view.findViewById(R.id.hinge4);
        this.hinges[4] = (ImageView) view.findViewById(R.id.hinge5);

        // get the references to the parts
        this.parts = new PartView[6];
        this.parts[0] = (PartView) view.findViewById(R.id.part1);
        this.parts[1] = (PartView) view.findViewById(R.id.part2);
        this.parts[2] = (PartView) view.findViewById(R.id.part3);
        this.parts[3] = (PartView) view.findViewById(R.id.part4);
        this.parts[4] = (PartView) view.findViewById(R.id.part5);
        this.parts[5] = (PartView) view.findViewById(R.id.part6);

        // references to the angles
        this.angles = new ImageView[6];
        this.angles[0] = (ImageView) view.findViewById(R.id.angle1);
        this.angles[1] = (ImageView) view.findViewById(R.id.angle2);
        this.angles[2] = (ImageView) view.findViewById(R.id.angle3);
        this.angles[3] = (ImageView) view.findViewById(R.id.angle4);
        this.angles[4] = (ImageView) view.findViewById(R.id.angle5);
        this.angles[5] = (ImageView) view.findViewById(R.id.angle6);

        // the head part is a sub part of the back part
        this.parts[1].addSubPart(parts[0]);

        // the shank part is a sub part of the thigh part
        this.parts[3].addSubPart(parts[4]);

        // The body part receives the other containers as children.
        this.parts[5].addChildContainer(partsContainer);
        this.parts[5].addChildContainer(hingesContainer);
        this.parts[5].addChildContainer(anglesContainer);
        this.parts[5].addChildContainer(anglesContainer2);

        this.activateMotors(systemStatus);
    }

    public void disableTouchesOnPart(boolean disableTouch) {
        this.disableTouches = disableTouch;
    }

    public void activateMotors(SystemStatus systemStatus) {
        this.systemStatus = systemStatus;

        for (int i = 0; i < this.parts.length; i++) {
            // The index is captured per iteration. The click handler subtracts 1 again, so tapping
            // part i selects part i.
            final int index = i + 1;
            final PartView part = this.parts[i];
            part.setIndex(i);

            part.setClickable(true);

            // check if the motor is enabled
            if (systemStatus.getMotorEnabled(i)) {
                part.setEnabled(true);

                // add the click listener
                part.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // This flag is read at click time, so changes take effect without
                        // rebinding listeners.
                        if (disableTouches) {
                            return;
                        }
                        // we have to subtract -1 because the index for the part starts with 0 and points to the first part
                        MotorSystemDisplay.this.setPartActive(index - 1);
                    }
                });
                // if it is not enabled, don't add any listeners
            } else {
                // Disabled parts stay clickable but get no listener here.
                part.setEnabled(false);
            }
        }
    }

    public void disableTouches() {

    }

    public void enableTouches() {

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // our width should match parents width - padding
        int padding = (int) Common.convertDpToPixel(20.0F, context);

        int width = MeasureSpec.getSize(widthMeasureSpec) - padding;

        int height = MeasureSpec.getSize(heightMeasureSpec);

        // now we need to set the sizes of the parts, depending on how much space we have
        if (this.containerWidth != width) {
            this.containerWidth = width;

            try {
                // size the parts
                for (int i = 0; i < this.parts.length; i++) {
                    int left = 0;
                    int top = 0;

                    // get the plank
                    PartView part = this.parts[i];

                    // we have to place every part next to the other
                    int margin = 0;

                    // don't calculate for the body part (i = 5)
                    if (i != 5) {
                        // so we are in the intermediary parts
                        // we have to check every part (i) compared to its ratio on full height
                        // this means for example part 0 for sure is the first visible, so it will begin on left
                        // part 1 needs a margin to the left, part 2 even more - so this is calculated, looking at the parts before

                        for (int j = 0; j < i; j++) {
                            // the margin of each part (each part is placed next to the other)
                            // get it by adding the width of each part to the left/prev one
                            margin += this.parts[j].getCurrentWidth();
                        }
                    }

                    // now get the correct size for this element
                    RelativeLayout.LayoutParams layoutParams = this.calculateLayoutParamsForPart(i, this.containerWidth);

                    // place the part next to the previous ones
                    layoutParams.setMargins(margin, top, left, top);

                    // set the layoutParams
                    part.setLayoutParams(layoutParams);

                    // set the size of the part to the part itself
                    part.setSize(layoutParams.width, layoutParams.height);

                    // init the part
                    // we have to do this with the correct height and width, to get the correct results
                    part.setEnabled(this.systemStatus.getMotorEnabled(i));
                    part.initRotationPoint();
                    // Re-selecting the active part refreshes its state with the new sizes and
                    // re-fires the listener.
                    if (part.isActive()) {
                        this.setPartActive(i);
                    }

                    // if this was the last (complete body) part, then position the angles accordingly
                    if (i == this.parts.length - 1) {
                        // Both containers get a bottom padding of 1.5 times the body height. For
                        // example, a body 120 px high gives 180 px. The hinge height calculation
                        // reads this padding back.
                        this.partsContainer.setPadding(0, 0, 0, (int) Math.round(layoutParams.height * 1.5));
                        this.anglesContainer.setPadding(0, 0, 0, (int) Math.round(layoutParams.height * 1.5));
                    }
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Could not size the views: " + ex.getMessage());
            }

            // we can only do this when all parts are set
            RelativeLayout.LayoutParams hingesContainerLayout = (RelativeLayout.LayoutParams) this.hingesContainer.getLayoutParams();

            // first position the hinges
            try {
                for (int i = 0; i < this.hinges.length; i++) {
                    ImageView hinge = this.hinges[i];

                    RelativeLayout.LayoutParams layoutParams = this.calculateLayoutParamsForHinge(i, hingesContainerLayout.height, this.parts);
                    hinge.setLayoutParams(layoutParams);
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Could not set size and position for hinges: " + ex.getMessage());
            }

            this.assignHingesToParts();

            // now position the angles - this only when we have parts
            try {
                for (int i = 0; i < this.angles.length; i++) {
                    ImageView angle = this.angles[i];

                    if (angle != null) {
                        int left = 0;
                        int top = 0;
                        int bottom = 0;

                        // don't calculate for the body part (i = 5)
                        if (i != 5) {
                            // so we are in the intermediary parts
                            // we have to check every part (i) compared to its ratio on full height
                            // this means for example part 0 for sure is the first visible, so it will begin on left
                            // part 1 needs a margin to the left, part 2 even more - so this is calculated, looking at the parts before

                            for (int j = 0; j < i; j++) {
                                // the margin of each part (each part is placed next to the other)
                                // get it by adding the width of each part to the left/prev one
                                left += this.parts[j].getCurrentWidth();
                            }
                        }

                        // The left offset above is the summed width of earlier parts, matching the
                        // part placement.
                        RelativeLayout.LayoutParams layoutParams = this.calculateLayoutParamsForAngle(i, this.containerWidth);

                        // the lower angles are not fully visible. Apply a negative bottom margin
                        // but only for the lower one
                        if (i == 4) {
                            // Only angle 4 is pushed below the container edge, by height/6.25. For
                            // example, a height of 50 gives -8.
                            bottom = -Math.round(layoutParams.height / 6.25f);
                        }


                        // set the margins to the layout params
                        layoutParams.setMargins(left, top, 0, bottom);


                        angle.setLayoutParams(layoutParams);
                    }
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Could not set size and position for angles: " + ex.getMessage());
            }

            // assign the angles to the respective parts
            this.assignAnglesToParts();
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAllPartsRotation(JSONArray allRotation) {
        Log.d(LOG_TAG, "Set rotation for all parts:" + allRotation);
        try {
            // The array must hold at least seven entries; only entries 2 to 6 are read. Entry 2
            // drives part 0, 3 drives part 1, 4 drives part 3, 5 drives part 4 and 6 drives part
            // 5. Part 2 is never moved, and parts without a rotation point are skipped.
            if (allRotation.length() > 6 && this.parts != null) {
                Log.d(LOG_TAG, "Parts count: " + this.parts.length);
                // Each thigh or back part is moved in the order shown relative to its sub part.
                // Keep this order when editing, since the sub part links are made in the
                // constructor.
                if (this.parts[3].rotationPoint != null) {
                    this.parts[3].moveTo(allRotation.getInt(4));
                }
                if (this.parts[4].rotationPoint != null) {
                    this.parts[4].moveTo(allRotation.getInt(5));
                }
                if (this.parts[0].rotationPoint != null) {
                    this.parts[0].moveTo(allRotation.getInt(2));
                }
                if (this.parts[1].rotationPoint != null) {
                    this.parts[1].moveTo(allRotation.getInt(3));
                }
                if (this.parts[5].rotationPoint != null) {
                    this.parts[5].moveTo(allRotation.getInt(6));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void moveUp() {
        if (this.selectedPart >= 0) {
            // The listener fires before the command is sent, so up/down availability reflects the
            // position before this move.
            this.executeSelectionChangeListener(this.parts[this.selectedPart]);
            movePartUp(true);
        }
    }

    public void moveDown() {
        if (this.selectedPart >= 0) {
            this.executeSelectionChangeListener(this.parts[this.selectedPart]);
            movePartUp(false);
        }
    }

    public void executeSelectionChangeListenerWithSelectedPart() {
        // selectedPart must be 0 or more here, otherwise the array access fails.
        this.executeSelectionChangeListener(this.parts[this.selectedPart]);
    }

    private void movePartUp(boolean up) {
        // connection and selectedList must be set before moving. Each alias in the list receives
        // the same command. Part 2 has no case, so selecting it sends nothing.
        for (int i = 0; i < this.selectedList.size(); i++) {
            switch (this.selectedPart) {
                case 0:
                    if (up) {
                        connection.headUpForAlias(this.selectedList.get(i));
                    } else {
                        connection.headDownForAlias(this.selectedList.get(i));
                    }
                    break;
                case 1:
                    if (up) {
                        connection.backUpForAlias(this.selectedList.get(i));
                    } else {
                        connection.backDownForAlias(this.selectedList.get(i));
                    }
                    break;
                case 3:
                    if (up) {
                        connection.legUpForAlias(this.selectedList.get(i));
                    } else {
                        connection.legDownForAlias(this.selectedList.get(i));
                    }
                    break;
                case 4:
                    if (up) {
                        connection.foodUpForAlias(this.selectedList.get(i));
                    } else {
                        connection.foodDownForAlias(this.selectedList.get(i));
                    }
                    break;
                case 5:
                    if (up) {
                        connection.bedUpForAlias(this.selectedList.get(i));
                    } else {
                        connection.bedDownForAlias(this.selectedList.get(i));
                    }
                    break;
            }
        }
    }

    public void selectNext() {
        int testSelectedPart = this.selectedPart + 1;
        // When nothing is selected, the loop stops at once and the check below prevents any
        // selection. Part 5 is only reached if parts up to 4 are disabled, and it is then checked
        // for enabled. Selection never wraps around from 5.
        while (testSelectedPart < 5) {
            if (this.selectedPart < 0 || this.parts[testSelectedPart].isEnabled()) {
                break;
            }
            testSelectedPart++;
        }
        if (testSelectedPart <= 5) {
            if (this.selectedPart >= 0) {
                if (this.parts[testSelectedPart].isEnabled()) {
                    setPartActive(testSelectedPart);
                }
            }
        }
    }

    public void selectPrevious() {
        int testSelectedPart = this.selectedPart - 1;
        // Index 0 is tested separately below. Starting from 0 or from no selection gives a
        // negative index and nothing changes.
        while (testSelectedPart > 0) {
            if (this.parts[testSelectedPart].isEnabled()) {
                break;
            }
            testSelectedPart--;
        }
        if (testSelectedPart == 0) {
            if (this.parts[0].isEnabled()) {
                setPartActive(testSelectedPart);
            }
        } else if (testSelectedPart > 0) {
            setPartActive(testSelectedPart);
        }
    }

    public int getActivePart() {
        return this.selectedPart;
    }

    protected void setPartActive(int partToSelect) {
        // All parts are deactivated even when the index is out of range. In that case selectedPart
        // keeps its old value and no part stays active.
        for (int indexParts = 0; indexParts < this.parts.length; indexParts++) {
            this.parts[indexParts].setActive(false);
        }
        if (partToSelect >= 0 && partToSelect < this.parts.length) {
            // save the selected number
            this.selectedPart = partToSelect;

            // get the part we want to activate
            PartView part = this.parts[partToSelect];

            // now we select this part
            part.setActive(true);
            if (partToSelect == 0) {
                this.displayHeader.setText(R.string.motor_system_display_head);
            } else if (partToSelect == 1) {
                this.displayHeader.setText(R.string.motor_system_display_back);
            } else if (partToSelect == 3) {
                this.displayHeader.setText(R.string.motor_system_display_thigh);
            } else if (partToSelect == 4) {
                this.displayHeader.setText(R.string.motor_system_display_shank);
            } else if (partToSelect == 5) {
                this.displayHeader.setText(R.string.motor_system_display_bed);
            } else {
                this.displayHeader.setText("");
            }

            this.executeSelectionChangeListener(part);
        }
    }

    /**
     * event declarations and methods for selection of different parts
     */
    public void setSelectionChangeListener(MotorSystemSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    private void executeSelectionChangeListener(PartView selectedPart) {
        if (this.selectionChangeListener != null) {
            // we can enable all buttons if there is a selection
            boolean left = selectedPart.getIndex() > 0;
            boolean right = selectedPart.getIndex() < this.parts.length - 1;

            boolean up;
            boolean down;

            if (selectedPart.isLastRight()) {
                up = !selectedPart.isMaxPosition();
                down = !selectedPart.isMinPosition();
            } else {
                up = !selectedPart.isMaxPosition();
                down = !selectedPart.isMinPosition();
            }

            this.selectionChangeListener.selectionChanged(selectedPart.getIndex(), left, up, right, down);
        }
    }

    /**
     * START: RECALCULATE THE HINGES SIZE AND POSITIONING
     */
    private RelativeLayout.LayoutParams calculateLayoutParamsForHinge(int hingeIndex, int layoutHeight, PartView[] parts) {
        RelativeLayout.LayoutParams layoutParams = null;

        try {
            // get the basic data out of the xml
            int[] dimensions = this.getResources().getIntArray(R.array.parts_dimension);

            // The array holds six width/height pairs for the parts at 0 to 11. Entries 12 and 13
            // are the hinge's own base width and height.
            int widthBasis = dimensions[12];
            int heightBasis = dimensions[13];

            // now get the basis size of the current part
            // we know it is the first part
            // we know the width of the first so actual relative size
            double basisRatio = ((float) parts[0].getCurrentWidth() / dimensions[0]);
            int actualWidth = (int) (Math.round(widthBasis * basisRatio));
            int actualHeight = (int) (Math.round(heightBasis * basisRatio));

            // now get the position of the hinge
            // the y position is always the same - at the lower end of the layout, only set to the part where the hinge has to be set
            // the left position is dependent on the size of the parts, where the front part is the point of reference
            layoutParams = new RelativeLayout.LayoutParams(actualWidth, actualHeight);

            // this stores the position from the left end (outer end of the image)
            int position = 0;

            // the parts except the first are displaced to the right, so we have to calculate that first
            if (hingeIndex != 4) {
                for (int i = 0; i <= hingeIndex; i++) {
                    position += parts[i].getCurrentWidth();
                }
            }

            if (position > 0) {
                // correct the position by the width - we want the middle of the part to be set
                // so subtract half it's width
                position -= Math.round(actualWidth / 2f);
            } else {
                // otherwise place the hinge at the left edge
                position = 0;
            }

            int height;
            if (hingeIndex == 4) {
                // so this is the last hinge - at the bottom
                // its position is exactly the same as the position of the last part
                height = layoutHeight - parts[5].getLayoutParams().height;
            } else {
                // the height is always the same for any parts
                // we have to correct it, so it maches exactly the height
                // but there is a correction, defined in the layout and also one according to the size
                height = layoutHeight - (Math.round(actualHeight / 2f) + this.partsContainer.getPaddingBottom() + Math.round((parts[0].getCurrentHeight() / 2.5f)));
            }

            // now set the positioning into the layout params
            layoutParams.setMargins(position, height, 0, 0);
        } catch (Exception ex) {
            Log.w(MotorSystemDisplay.class.getName(), "Could not calculate hinge dimensions: " + ex.getMessage());
            // A 0x0 size hides the hinge instead of aborting the whole layout pass.
            layoutParams = new RelativeLayout.LayoutParams(0, 0);
        }

        return layoutParams;
    }

    /**
     * START: RECALCULATE THE PARTS SIZE (RATIOS)
     */
    private RelativeLayout.LayoutParams calculateLayoutParamsForPart(int partIndex, int layoutWidth) {
        RelativeLayout.LayoutParams layoutParams;
        // calculate the width for the element, in respect to all available parts

        int availableWidth = 0;
        int widthBasis = 0;
        int heightBasis = 0;

        try {
            // get the parts from the xml
            int[] dimensions = this.getResources().getIntArray(R.array.parts_dimension);

            // Only the widths of parts 0 to 4 (even entries 0 to 8) make up the row that is fitted
            // into the container width. The body is scaled separately.
            for (int i = 0; i < 5; i++) {
                availableWidth += dimensions[i * 2];
            }

            widthBasis = dimensions[partIndex * 2];
            heightBasis = dimensions[partIndex * 2 + 1];
        } catch (Exception ex) {
            Log.w(MotorSystemDisplay.class.getName(), "Could not get dimensions from xml: " + ex.getMessage());
        }

        // verify that we have at least some basis to lookup
        if (widthBasis != 0 && heightBasis != 0) {
            int width = layoutWidth;
            int height = 0;

            // body part is handled differently:
            if (partIndex == 5) {
                double calculatedBasisRatio;    // the factor, with which we have to multiply the other parts
                // dont calculate the width for this one, because it should match the width of the container
                calculatedBasisRatio = layoutWidth / (double) widthBasis;  // the idea is to amplify or squish the other images to the size of the body image
                height = Math.round((float) calculatedBasisRatio * heightBasis);

                // set the resulting values into the layout
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            }
            // all others are normal
            else {

                // Each part gets its share of the row and keeps its aspect ratio. For example,
                // base widths summing to 1000, a 250x50 part and 800 px give a width of 200, a
                // ratio of 1.25 and a height of 40.
                double calculatedBasisRatio = ((double) widthBasis / availableWidth); // the ratio, the part should have to the overall width

                // so calulcate the layoutwidth from the basis ratio
                width = (int) Math.round(layoutWidth * calculatedBasisRatio);

                // now we calculate the ratio between our current dimensions and the overall size
                // use the width
                calculatedBasisRatio = ((double) widthBasis / width);
                // calculate the heights and widths according to that ratio
                height = Math.round((float) heightBasis / (float) calculatedBasisRatio);

                // set the resulting values into the layout
                layoutParams = new RelativeLayout.LayoutParams(width, height);
            }
        } else {
            layoutParams = new RelativeLayout.LayoutParams(0, 0);
        }

        return layoutParams;
    }

    /**
     * START: RECALCULATE THE ANGLES SIZE AND POSITIONING
     */
    private RelativeLayout.LayoutParams calculateLayoutParamsForAngle(int partIndex, int layoutWidth) {
        RelativeLayout.LayoutParams layoutParams;

        // calculate the width for the element, in respect to all available parts

        int width = 0;
        int height = 0;

        try {
            // get the angles from the xml
            // they have the same format as the parts: width and height pairs
            int[] dimensions = this.getResources().getIntArray(R.array.angle_dimension);

            // Angles use their own dimension array, indexed like the parts.
            width = dimensions[partIndex * 2];
            height = dimensions[partIndex * 2 + 1];
        } catch (Exception ex) {
            Log.w(MotorSystemDisplay.class.getName(), "Could not get dimensions from xml: " + ex.getMessage());
        }

        // verify that we have at least some basis to lookup
        if (width > 0 && height > 0) {
            // first we need the part dimensions
            RelativeLayout.LayoutParams partLayoutParams = this.calculateLayoutParamsForPart(partIndex, layoutWidth);

            // now we calulate the full scale
            // the ratio between this angle shape and the respective part (width)
            double currentBasisRatio = (double) width / partLayoutParams.width;

            // then scale this angle to be the width of this part
            // but leave the resulting height out - this can be distorted a little, because we have a
            // different orientation
            // so put the angles height in the "correct" orientation to get the height value, and set it
            // to the same orientation as the part has

            // set the correct height, but in respect to the original ratio of the angle
            height = (int) Math.round(height / currentBasisRatio);

            // here, we set the width to be equal the part this angle represents
            width = partLayoutParams.width;

            layoutParams = new RelativeLayout.LayoutParams(width, height);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(0, 0);
        }

        return layoutParams;
    }

    /**
     * END: RECALCULATE THE ANGLES SIZE AND POSITIONING
     */

    private void assignHingesToParts() {
        // Hinge i is attached to the i-th part that has a motor (0, 1, 3, 4, 5). Part 2 gets no
        // hinge.
        this.parts[0].setHinge(this.hinges[0]);
        this.parts[1].setHinge(this.hinges[1]);
        this.parts[3].setHinge(this.hinges[2]);
        this.parts[4].setHinge(this.hinges[3]);
        this.parts[5].setHinge(this.hinges[4]);

        // Selecting the default part also notifies the listener.
        if (this.selectedPart < 0) {
            this.setPartActive(DEFAULT_SELECTED_PART);
        }

    }

    private void assignAnglesToParts() {
        // angles[2] is positioned but never attached, since part 2 has no motor.
        this.parts[0].setAngle(this.angles[0]);
        this.parts[1].setAngle(this.angles[1]);
        this.parts[3].setAngle(this.angles[3]);
        this.parts[4].setAngle(this.angles[4]);
        this.parts[5].setAngle(this.angles[5]);

        // Part 1 is also re-selected when it is already active, so the listener fires again after
        // the angles are attached.
        if (this.selectedPart < 0 || this.selectedPart == 1) {
            this.setPartActive(DEFAULT_SELECTED_PART);
        }
    }

    public void reset() {
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                PartView part = this.parts[i];
                // Only parts not already at angle 0 are moved. Every part must have a rotation
                // point here.
                if (part.getRotationPoint().angle != 0) {
                    part.getRotationPoint().angle = 0;
                    part.move();
                }
            }
        }
    }

    public interface MotorSystemSelectionChangeListener {
        public void selectionChanged(int selectedPart, boolean canGoLeft, boolean canGoUp, boolean canGoRight, boolean canGoDown);
    }
}

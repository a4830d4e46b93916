/*
 * Builds the arrow-button panel from the motor_system_controls layout and reacts to selection
 * changes from MotorSystemDisplay. The constructor inflates the layout into this view and looks up
 * the buttons. Left and right clicks go to actionLeft and actionRight, which do nothing here.
 * selectionChanged turns four direction flags into setButtonEnabled calls that swap each arrow's
 * icon and enabled state.
 */
package de.quataro.lattoflex.lattoflex.controlsystem;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quataro.lattoflex.lattoflex.R;

//Bedienelemente
public class MotorSystemControls extends RelativeLayout implements MotorSystemDisplay.MotorSystemSelectionChangeListener {

    /**
     * Kept for the system-service lookup in vibrate.
     */
    private final Context context;

    public ImageButton buttonMoveLeft;
    public ImageButton buttonMoveRight;
    /**
     * The constructor attaches no click listener to the up and down buttons.
     */
    public ImageButton buttonMoveUp;
    public ImageButton buttonMoveDown;

    public Button buttonApply;
    public Button buttonSettingMode;


    public TextView infoText;
    public boolean isDemoMode;


    public boolean live = false;

    public MotorSystemControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to this layout, so the lookups below
        // search them.
        View view = inflater.inflate(R.layout.motor_system_controls, this);


        buttonMoveLeft = (ImageButton)view.findViewById(R.id.buttonMoveLeft);
        buttonMoveLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLeft();
            }
        });

        buttonMoveRight = (ImageButton)view.findViewById(R.id.buttonMoveRight);
        buttonMoveRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionRight();
            }
        });



        buttonMoveUp = (ImageButton)view.findViewById(R.id.buttonMoveUp);
        buttonMoveDown = (ImageButton)view.findViewById(R.id.buttonMoveDown);

        buttonApply = (Button)view.findViewById(R.id.buttonApply);

    }





    /**
     * These hooks are empty, so clicking left or right has an effect only in a subclass that
     * overrides them.
     */
    public void actionLeft() {
    }
    public void actionRight() {
    }
    public void actionUp() {
    }
    public void actionDown() {
    }


    /**
     * Pulses the device vibrator once for 25 milliseconds.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);
    }



    @Override //Selection Changed
    public void selectionChanged(int partIndex, boolean enableLeft, boolean enableUp, boolean enableRight, boolean enableDown) {
        setButtonEnabled("LEFT", enableLeft);
        setButtonEnabled("UP", enableUp);
        setButtonEnabled("RIGHT", enableRight);
        setButtonEnabled("DOWN", enableDown);
    }

    /**
     * Matches the key with equals, and an unmatched key changes nothing. Enabling shows the normal
     * arrow icon, and disabling shows its _aus variant.
     */
    private void setButtonEnabled(String constant, boolean enabled) {
        if (constant.equals("LEFT")) {
            if (enabled) {
                buttonMoveLeft.setImageResource(R.drawable.pfeitaste_links);
                buttonMoveLeft.setEnabled(true);
            } else {
                buttonMoveLeft.setImageResource(R.drawable.pfeitaste_links_aus);
                buttonMoveLeft.setEnabled(false);
            }
        } else if (constant.equals("UP")) {
            if (enabled) {
                buttonMoveUp.setImageResource(R.drawable.pfeitaste_oben);
                buttonMoveUp.setEnabled(true);
            } else {
                buttonMoveUp.setImageResource(R.drawable.pfeitaste_oben_aus);
                // A synthetic ACTION_UP is sent before disabling, so a press in progress on this
                // button receives its release.
                buttonMoveUp.dispatchTouchEvent( MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.0f, 9.0f, 0));
                buttonMoveUp.setEnabled(false);
            }
        } else if (constant.equals("RIGHT")) {
            if (enabled) {
                buttonMoveRight.setImageResource(R.drawable.pfeitaste_rechts);
                buttonMoveRight.setEnabled(true);
            } else {
                buttonMoveRight.setImageResource(R.drawable.pfeitaste_rechts_aus);
                buttonMoveRight.setEnabled(false);
            }
        } else if (constant.equals("DOWN")) {
            if (enabled) {
                buttonMoveDown.setImageResource(R.drawable.pfeitaste_unten);
                buttonMoveDown.setEnabled(true);
            } else {
                buttonMoveDown.setImageResource(R.drawable.pfeitaste_unten_aus);
                // Same release as for UP, so a held down press also ends.
                buttonMoveDown.dispatchTouchEvent( MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.0f, 9.0f, 0));
                buttonMoveDown.setEnabled(false);
            }
        }
    }

}

/*
 * Sorts the sensor's 0 to 359 degree readings into four states kept in current and calls the hooks
 * only when the state changes; every hook is empty and meant to be overridden.
 */
package de.quataro.ui;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports when the device is turned: orientationPortrait() when held upright,
 * orientationLandscape() and then orientationLandscapeDefault() (right side up) or
 * orientationLandscapeReverse() (left side up) when held sideways. Each is called once per
 * change, not for every sensor reading; upside down and flat readings are ignored.
 * Start and stop with enable() / disable().
 */
public class CustomOrientationChangeListener extends OrientationEventListener {

	private static final int NONE = 0;
	private static final int PORTRAIT = 1;
	private static final int LANDSCAPE_DEFAULT = 2;
	private static final int LANDSCAPE_REVERSE = 3;

	/**
	 * NONE at the start, so the first usable reading always calls a hook.
	 */
	private int current = NONE;

	public CustomOrientationChangeListener(Context context) {
		super(context);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		int turned;
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		} else if (orientation >= 315 || orientation < 45) {
			turned = PORTRAIT;
		} else if (orientation < 135) {
			// 45 to 134 counts as reverse landscape, 225 to 314 as default.
			turned = LANDSCAPE_REVERSE;
		} else if (orientation >= 225) {
			turned = LANDSCAPE_DEFAULT;
		} else {
			// 135 to 224 is upside down and leaves current unchanged, so turning back to the
			// earlier state gives no new call.
			return;
		}
		if (turned == current) {
			return;
		}
		current = turned;

		if (turned == PORTRAIT) {
			orientationPortrait();
		} else {
			orientationLandscape();
			if (turned == LANDSCAPE_DEFAULT) {
				orientationLandscapeDefault();
			} else {
				orientationLandscapeReverse();
			}
		}
	}

	public void orientationPortrait() {
	}

	public void orientationLandscape() {
	}

	public void orientationLandscapeDefault() {
	}

	public void orientationLandscapeReverse() {
	}
}

/*
 * Drives the repetition with one Runnable that reposts itself on a main-looper Handler after each
 * execute(); release or cancel removes it. Subclasses supply execute() and may override delay(),
 * onTouchStart() and onTouchUp().
 */
package de.quataro.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Repeats an action while a view is held down: on press onTouchStart() runs, then execute() at
 * once and again every delay() ms; on release or cancel the repeating stops and onTouchUp() runs.
 * The press is consumed so the release arrives here; the view's pressed state is kept by hand.
 */
public abstract class CustomOnTouchDownActionListener implements View.OnTouchListener {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			execute();
			// delay() is asked again every round, so a subclass can change the pace while the view
			// is held.
			handler.postDelayed(this, delay());
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				// Removes any leftover repetition first, so a new press never runs two loops at
				// once.
				handler.removeCallbacks(repeat);
				onTouchStart();
				repeat.run();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				handler.removeCallbacks(repeat);
				onTouchUp();
				break;
		}
		// Returning true for every event keeps the rest of the gesture coming here, and the view's
		// own click handling does not run.
		return true;
	}

	/**
	 * The action, run on the UI thread while the view is held.
	 */
	abstract protected void execute();

	/**
	 * @return ms between two execute() calls
	 */
	protected int delay() {
		return 100;
	}

	protected void onTouchStart() {
	}

	protected void onTouchUp() {
	}
}

/*
 * Builds the app's dialogs from one stored Context: a single indeterminate progress dialog made on
 * first use and reused afterwards, and alert dialogs built fresh on every call. The alert buttons
 * take their labels from the app's Ok and Abbruch string resources.
 */
package de.quataro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.quataro.lattoflex.lattoflex.R;

/**
 * The app's standard dialogs: a spinner while waiting, an alert with OK, and a question whose
 * OK button calls back.
 */
public class CustomDialogs {

	public interface CustomDialogsClickListener {
		/**
		 * @param click - the which-value of the pressed button (DialogInterface.BUTTON_POSITIVE)
		 */
		void onClick(int click);
	}

	private Context context;
	private ProgressDialog progressDialog;

	public CustomDialogs(Context context) {
		this.context = context;
	}

	/**
	 * Shows an indeterminate progress spinner. Must be called on the UI thread.
	 */
	public void showProgressDialog() {
		// Created once and reused, so repeated calls show the same dialog that closeProgressDialog
		// later closes.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.show();
	}

	/**
	 * Closes the spinner if it is showing. Callable from any thread (Dialog.dismiss posts to the
	 * dialog's thread).
	 */
	public void closeProgressDialog() {
		// Does nothing if the spinner was never created or is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showAlert(String title, String msg) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.Ok, null)
			.show();
	}

	/**
	 * OK calls the listener with the button's which-value; Abbruch only closes the dialog.
	 */
	public void showDialogWithPositiveButton(String title, String msg, final CustomDialogsClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onClick(which);
				}
			})
			.setNegativeButton(R.string.Abbruch, null)
			.show();
	}
}

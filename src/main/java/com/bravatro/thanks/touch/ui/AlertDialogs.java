/*
 * Static helpers that build and show standard Android alert, list and progress dialogs, using the
 * launcher icon except in the plain item list (no icon) and the combo list (menu icon). Every
 * alert or list helper stores the dialog it shows in one shared static slot, so dismissAlert
 * closes only the most recently shown one. Showing a second alert overwrites that reference
 * without closing the first. Progress dialogs use a separate slot, and each progress show call
 * dismisses the previous progress dialog first.
 */
package com.bravatro.thanks.touch.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bravatro.thanks.touch.R;

public class AlertDialogs {
	/**
	 * These mirror the AlertDialog button ids, so a listener can compare its which argument
	 * against them.
	 */
	public static final int NEGATIVE_BTN = AlertDialog.BUTTON_NEGATIVE;
	public static final int POSITIVE_BTN = AlertDialog.BUTTON_POSITIVE;

	/**
	 * Holds whichever alert was shown last by any helper here; being static, it keeps that dialog
	 * and its Context reachable until dismissAlert clears it.
	 */
	static AlertDialog		sAlertDialg;
	static ProgressDialog	sProgressDialog;

	public static void showSimpleAlert(Context context, int titleresId,
			int messageResId, int buttonLabelResId, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		// Resource ids are positive, so 0 or a negative value means leave this part out; for
		// example, 0 for buttonLabelResId shows an alert with no button.
		if (titleresId > 0) {
			builder.setTitle(titleresId);
		}
		if (messageResId > 0) {
			builder.setMessage(messageResId);
		}

		if (buttonLabelResId > 0) {
			builder.setPositiveButton(buttonLabelResId, clickListener);
		}

		sAlertDialg = builder.show();
	}

	/**
	 * Here null rather than a non-positive id leaves a part out; an empty string still sets it.
	 */
	public static void showSimpleAlert(Context context, String title,
			String message, String buttonLabel, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}

		if (buttonLabel != null) {
			builder.setPositiveButton(buttonLabel, clickListener);
		}
		sAlertDialg = builder.show();
	}

	/**
	 * Both buttons report to the same clickListener, which must tell them apart by its which
	 * argument (POSITIVE_BTN or NEGATIVE_BTN).
	 */
	public static void showAlertDialog(Context context, String title,
			String message, String posbtnLabel, String negbtnLabel,
			DialogInterface.OnClickListener clickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);

		if (title != null) {
			builder.setTitle(title);
		}

		if (message != null) {
			builder.setMessage(message);
		}

		if (posbtnLabel != null) {
			builder.setPositiveButton(posbtnLabel, clickListener);
		}

		if (negbtnLabel != null) {
			builder.setNegativeButton(negbtnLabel, clickListener);
		}

		sAlertDialg = builder.show();
	}

	public static void showAlertDialog(Context context, int titleResId,
			int messageResId, int posbtnLabelResId, int negbtnLabelResId,
			DialogInterface.OnClickListener clickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);

		if (titleResId > 0) {
			builder.setTitle(titleResId);
		}

		if (messageResId > 0) {
			builder.setMessage(messageResId);
		}

		if (posbtnLabelResId > 0) {
			builder.setPositiveButton(posbtnLabelResId, clickListener);
		}

		if (negbtnLabelResId > 0) {
			builder.setNegativeButton(negbtnLabelResId, clickListener);
		}

		sAlertDialg = builder.show();
	}

	/**
	 * checkedItem is the preselected index. The one clickListener receives row taps, with which
	 * set to the row index, and button presses, with the negative button constants, so it must
	 * branch on which.
	 */
	public static void showSingleChoiceAlertDialog(Context context,
			String[] items, int checkedItem, int titleResId,
			int posbtnLabelResId, int negbtnLabelResId,
			DialogInterface.OnClickListener clickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);

		if (titleResId > 0) {
			builder.setTitle(titleResId);
		}

		if (posbtnLabelResId > 0) {
			builder.setPositiveButton(posbtnLabelResId, clickListener);
		}

		if (negbtnLabelResId > 0) {
			builder.setNegativeButton(negbtnLabelResId, clickListener);
		}

		builder.setSingleChoiceItems(items, checkedItem, clickListener);
		sAlertDialg = builder.show();
	}

	/**
	 * No icon is set here. Row taps go to itemListener with the row index and close the list,
	 * while the buttons go to buttonListener.
	 */
	public static void showSelectableAlertDialog(Context context,
			String[] items, int titleResId, int posbtnLabelResId,
			int negbtnLabelResId, DialogInterface.OnClickListener itemListener,
			DialogInterface.OnClickListener buttonListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (titleResId > 0) {
			builder.setTitle(titleResId);
		}

		if (posbtnLabelResId > 0) {
			builder.setPositiveButton(posbtnLabelResId, buttonListener);
		}

		if (negbtnLabelResId > 0) {
			builder.setNegativeButton(negbtnLabelResId, buttonListener);
		}

		builder.setItems(items, itemListener);
		sAlertDialg = builder.show();
	}

	public static void showComboDialog(Context context, String[] items,
			String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_menu_more);
		// The title is set even when it is null, and the icon is a system menu icon rather than
		// the launcher icon.
		builder.setTitle(title);
		builder.setItems(items, listener);
		sAlertDialg = builder.show();
	}
	
	/**
	 * The null check allows calling this when no alert is tracked; clearing the field releases the
	 * dialog and its Context.
	 */
	public static void dismissAlert() {
		if (sAlertDialg != null) {
			sAlertDialg.dismiss();
		}

		sAlertDialg = null;
	}

	public static void showProgressDialog(Context context, String message,
			DialogInterface.OnCancelListener cancelListener) {
		// Dismissing first keeps an earlier progress dialog from staying on screen with nothing
		// referencing it. The call shows no title, an indeterminate spinner and a cancelable
		// dialog.
		dismissProgressDialog();
		sProgressDialog = ProgressDialog.show(context, null, message, false,
				true, cancelListener);
	}

	/**
	 * Same as above, but the caller chooses cancelability; when it is false, the back key cannot
	 * cancel the dialog.
	 */
	public static void showProgressDialog(Context context, String message,
			boolean cncelable, DialogInterface.OnCancelListener cancelListener) {
		dismissProgressDialog();
		sProgressDialog = ProgressDialog.show(context, null, message, false,
				cncelable, cancelListener);
	}

	public static void dismissProgressDialog() {
		if (sProgressDialog != null)
			sProgressDialog.dismiss();

		sProgressDialog = null;
	}
}

package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

public class BasicDialogFragment extends DialogFragment {

	public static final String DIALOG_TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";
	private static String TITLE = "TITLE";
	private static String MESSAGE = "MESSAGE";
	private static String FROM_HTML = "FROM_HTML";
	private static String POSITIVE_BTN = "POSITIVE_BTN";
	private static String NEGATIVE_BTN = "NEGATIVE_BTN";

	/**
	 * Factory method to generate a new instance of the fragment.
	 */
	public static BasicDialogFragment newInstance(String title, String message, boolean fromHtml,
			String positiveButton, String negativeButton) {
		BasicDialogFragment fragment = new BasicDialogFragment();
		Bundle args = new Bundle();
		
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putBoolean(FROM_HTML, fromHtml);
		args.putString(POSITIVE_BTN, positiveButton);
		args.putString(NEGATIVE_BTN, negativeButton);
		
		fragment.setArguments(args);
		return fragment;
	}

	public BasicDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence message = null;
		if (getArguments().getBoolean(FROM_HTML)) {
			message = Html.fromHtml(getArguments().getString(MESSAGE));
		} else {
			message = getArguments().getString(MESSAGE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);

		if (getArguments().getString(TITLE) != null) {
			builder.setTitle(getArguments().getString(TITLE));
		}
		
		if (getArguments().getString(POSITIVE_BTN) != null) {
			builder.setPositiveButton(getArguments().getString(POSITIVE_BTN),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							getCallback().dialogPositiveClick(getTargetRequestCode());
							getDialog().dismiss();
						}
					});
		}
		if (getArguments().getString(NEGATIVE_BTN) != null) {
			builder.setNegativeButton(getArguments().getString(NEGATIVE_BTN),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							getCallback().dialogNegativeClick(getTargetRequestCode());
							getDialog().dismiss();
						}
					});
		}
		
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getCallback().dialogCancelled(getTargetRequestCode());
	}

	/**
	 * Get the callback for this fragment, which will be provided by the
	 * activity where this fragment was attached
	 */
	public Callbacks getCallback() {
		Activity activity = getActivity();
		Fragment targetFragment = getTargetFragment();

		if (targetFragment != null) {
			if (targetFragment instanceof Callbacks)
				return (Callbacks) targetFragment;

		} else if (activity instanceof Callbacks)
			return (Callbacks) activity;

		return null;
	}

	public interface Callbacks {
		/**
		 * Returns a reference to the fragment manager that is needed by
		 * fragments,that performs the UI transactions in the activity
		 */
		FragmentManager getFragmentManager();

		/**
		 * Called when the user clicks the Dialog's button
		 */
		void dialogPositiveClick(int requestCode);

		/**
		 * Called when the user clicks the Dialog's button
		 */
		void dialogNegativeClick(int requestCode);
		
		/**
		 * Called when the user cancels the Dialog
		 */
		void dialogCancelled(int requestCode);
	}
}

package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {

	public static final String DIALOG_TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";
	private static String DIALOG_ID = "DIALOG_ID";
	private static String TITLE = "TITLE";
	private static String MESSAGE = "MESSAGE";
	private static String ENTITY_IDS = "ENTITY_IDS";
	private static String POSITIVE_BTN = "POSITIVE_BTN";
	private static String NEGATIVE_BTN = "NEGATIVE_BTN";

	
	/**
	 * Factory method to generate a new instance of the fragment.
	 */
	public static ConfirmDialogFragment newInstance(int dialogId, long[] entityIds, String title, String message,
			String positiveButton, String negativeButton) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt(DIALOG_ID, dialogId);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(POSITIVE_BTN, positiveButton);
		args.putString(NEGATIVE_BTN, negativeButton);
		args.putLongArray(ENTITY_IDS, entityIds);
		
		fragment.setArguments(args);
		return fragment;
	}

	public ConfirmDialogFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(getArguments().getString(POSITIVE_BTN),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								getCallback().dialogPositiveClick(getArguments().getInt(DIALOG_ID),
										getArguments().getLongArray(ENTITY_IDS));
								getDialog().dismiss();
							}
						})
				.setNegativeButton(getArguments().getString(NEGATIVE_BTN),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								getCallback().dialogNegativeClick(getArguments().getInt(DIALOG_ID),
										getArguments().getLongArray(ENTITY_IDS));
								
								getDialog().dismiss();
							}
						});

		if (getArguments().getString(TITLE) != null) {
			builder.setTitle(getArguments().getString(TITLE));
		}
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getCallback().dialogCancelled(getArguments().getInt(DIALOG_ID),
				getArguments().getLongArray(ENTITY_IDS));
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
		void dialogPositiveClick(int dialogId, long[] ids);
		
		/**
		 * Called when the user clicks the Dialog's button
		 */
		void dialogNegativeClick(int dialogId, long[] ids);

		/**
		 * Called when the user cancels the Dialog
		 */
		void dialogCancelled(int dialogId, long[] ids);
	}
}

/*
 * Lets the user confirm a list of assignees and hands it back through a callback. The list travels
 * as a Gson JSON array in the arguments and is decoded into a mutable ArrayList in onCreate.
 * onSaveInstanceState re-encodes it, and tapping Done delivers it along with the target request
 * code.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dg.android.soda.R;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.entity.task.Assignee;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactPickerDialogFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = "ContactPickerDialogFragment";

    private LayoutInflater mInflater;
	private String mDialogTitle;
	private List<Assignee> mAssigneeList;

	private static String ARG_TITLE = "arg_title";
	private static String ARG_CONTACTS = "arg_contacts";

	private Button mBtnDone;

	public ContactPickerDialogFragment() {

	}

	public static ContactPickerDialogFragment newInstance(String title, List<Assignee> contacts) {
		ContactPickerDialogFragment fragment = new ContactPickerDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		// toArray gives Gson a plain array, so onCreate can decode it as Assignee[]; an empty list
		// becomes an empty JSON array and comes back as an empty list.
		args.putString(ARG_CONTACTS, new Gson().toJson(contacts.toArray()));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, the state written by onSaveInstanceState is used instead of the
		// arguments, so the title and the current list both carry over.
		if (savedInstanceState == null) {
			mDialogTitle = getArguments().getString(ARG_TITLE);
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that can
			// be resized.
			mAssigneeList = new ArrayList<Assignee>(Arrays.asList(new Gson().fromJson(getArguments().getString(ARG_CONTACTS), Assignee[].class)));
		} else {
			mDialogTitle = savedInstanceState.getString(ARG_TITLE);
			mAssigneeList = new ArrayList<Assignee>(Arrays.asList(new Gson().fromJson(savedInstanceState.getString(ARG_CONTACTS), Assignee[].class)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty or null title removes the title bar; the window feature has to be requested
		// before the content is set, which is why this runs here.
		if (StringUtils.isEmpty(mDialogTitle)) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} else {
			getDialog().setTitle(mDialogTitle);
		}
		
        this.mInflater = inflater;

		View view = inflater.inflate(R.layout.dialog_reminder_picker, container);
		mBtnDone = (Button) view.findViewById(R.id.done);

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerListeners();
	}
	
	private void registerListeners() {
		mBtnDone.setOnClickListener(this);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(ARG_TITLE, mDialogTitle);
		outState.putString(ARG_CONTACTS, new Gson().toJson(mAssigneeList.toArray()));
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.done:
				// The receiver gets this fragment's own list instance, and the dialog is then
				// dismissed.
				getCallback().onContactSet(getTargetRequestCode(), mAssigneeList);
				dismiss();
				break;
		}
	}

	/**
	 * Get the callback for this fragment, which will be provided by the activity where this fragment
	 * was attached
	 */
	private OnContactSetListener getCallback() {
		// Uses the target fragment first. A target that does not implement the listener yields
		// null without trying the activity, and with no target the activity is used if it
		// implements the listener.
		Activity activity = getActivity();
		Fragment targetFragment = getTargetFragment();

		if (targetFragment != null) {
			if (targetFragment instanceof OnContactSetListener)
				return (OnContactSetListener) targetFragment;

		} else if (activity instanceof OnContactSetListener)
			return (OnContactSetListener) activity;

		return null;
	}

	public interface OnContactSetListener {
		/**
		 * Called when the user clicks the Dialog's button
		 */
		void onContactSet(int requestCode, List<Assignee> contacts);
	}
}

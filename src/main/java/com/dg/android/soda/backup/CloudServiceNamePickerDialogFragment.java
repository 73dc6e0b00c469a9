/*
 * Shows a single-choice list of cloud services and reports the chosen service name to an
 * OnDialogClickListener. The listener is the target fragment, or the hosting activity when no
 * target is set. It tracks the confirmed choice (old) and the pending one (new); both come from
 * the arguments on first creation and from the saved-state bundle afterwards. Picking the first
 * row clears stored credentials and reports at once; other rows start authentication through
 * CloudBackupManager, and the outcome arrives in onActivityResult. onResume then checks whether
 * the pending choice is authenticated, falls back to the old choice or to none, and reports and
 * dismisses once a service is authenticated.
 */
package com.dg.android.soda.backup;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.cloud.backup.drive.DriveApiFacade;
import com.dg.cloud.backup.dropbox.DropboxApiFacade;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.util.Arrays;
import java.util.List;

public class CloudServiceNamePickerDialogFragment extends DialogFragment {
	
	

	public static interface OnDialogClickListener {
		public void onClick(String selectedItem);
	}

	public static final String TAG = "CloudServiceNamePickerDialogFragment";

	private static String TITLE = "TITLE";
	private static String OLD_SELECTED_ITEM = "OLD_SELECTED_ITEM";
	private static String NEW_SELECTED_ITEM = "NEW_SELECTED_ITEM";

	private String mDialogTitle;
	private String mOldSelectedElement;
	private String mNewSelectedElement;
	private ListView mList;
	/**
	 * True only on first creation, so onResume skips its authentication check until an activity
	 * result arrives or the fragment is recreated.
	 */
	private boolean isBuildingDialog;

	public static CloudServiceNamePickerDialogFragment newInstance(
			String title, String selectedElement) {
		CloudServiceNamePickerDialogFragment fragment = new CloudServiceNamePickerDialogFragment();

		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(OLD_SELECTED_ITEM, selectedElement);
		// The new choice starts equal to the old one, so cancelling without a pick reports the
		// original value.
		args.putString(NEW_SELECTED_ITEM, selectedElement);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			mDialogTitle = StringUtils.nullToEmpty(getArguments().getString(TITLE));
			mOldSelectedElement = StringUtils.nullToEmpty(getArguments().getString(
					OLD_SELECTED_ITEM));
			mNewSelectedElement = mOldSelectedElement;
			isBuildingDialog = true;
		} else {
			mDialogTitle = StringUtils.nullToEmpty(savedInstanceState.getString(TITLE));
			mOldSelectedElement = StringUtils.nullToEmpty(savedInstanceState
					.getString(OLD_SELECTED_ITEM));
			mNewSelectedElement = StringUtils.nullToEmpty(savedInstanceState
					.getString(NEW_SELECTED_ITEM));
			// A recreated dialog is past its first build, so the next onResume runs the
			// authentication check.
			isBuildingDialog = false;
		}
		
		PrefsHelper.getCloudPreferences(getActivity());


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_cloud_item_picker,
				container);

		if (StringUtils.isNotEmpty(mDialogTitle))
			getDialog().setTitle(mDialogTitle);

		setList(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tries the pending choice first, then the old one, and clears both if neither is
		// authenticated. For example, with new "Drive" unauthenticated and old "Dropbox"
		// authenticated, new becomes "Dropbox" and its row is re-checked, but nothing is reported
		// on this pass. Only when the pending choice itself is authenticated is it reported and
		// the dialog dismissed.
		if (!isBuildingDialog) {
			String id = "";
			if (StringUtils.isNotBlank(mNewSelectedElement)) {
				id = CloudBackupManager.checkAuthentication(getActivity(),
						mNewSelectedElement);
			}
			if (StringUtils.isBlank(id)) {
				if (StringUtils.isNotBlank(mOldSelectedElement)) {
					mNewSelectedElement = mOldSelectedElement;
					id = CloudBackupManager.checkAuthentication(getActivity(),
							mNewSelectedElement);
				}
				if (StringUtils.isBlank(id)) {
					mOldSelectedElement = mNewSelectedElement = "";
				}
				mList.setItemChecked(checkedItem(), true);
			} else {
				getCallback().onClick(id);
				dismiss();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reports the pending choice, which onActivityResult has already reset to the old one if
		// authentication did not return RESULT_OK.
		getCallback().onClick(mNewSelectedElement);
		super.onCancel(dialog);
		
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TITLE, mDialogTitle);
		outState.putString(OLD_SELECTED_ITEM, mOldSelectedElement);
		outState.putString(NEW_SELECTED_ITEM, mNewSelectedElement);
	}

	/**
	 * Rows come from backup_cloud_service_entries, while values are looked up in
	 * backup_cloud_service_values at the clicked row's position, so the two arrays are read in
	 * parallel.
	 */
	private void setList(View view) {
		mList = (ListView) view.findViewById(android.R.id.list);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter adapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.backup_cloud_service_entries));
		mList.setAdapter(adapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				mNewSelectedElement = getResources().getStringArray(
						R.array.backup_cloud_service_values)[position];
				// Position 0 needs no authentication: both services' stored credentials are
				// cleared and its value is reported at once.
				if(position == 0) {
					CloudBackupManager.cancelId(getActivity());
					getCallback().onClick(mNewSelectedElement);
					dismiss();
				}
				else {
					CloudBackupManager.authenticate(CloudServiceNamePickerDialogFragment.this,
							mNewSelectedElement);
				}
 
			}

		});

		mList.setItemChecked(checkedItem(), true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result means the dialog is past its first build, so the following onResume runs the
		// authentication check.
		isBuildingDialog = false;
		if (resultCode == Activity.RESULT_OK) {
			mOldSelectedElement = mNewSelectedElement;
			switch (requestCode) {
			// Code 5 (Dropbox) clears the Drive account name and code 6 (Drive) clears the Dropbox
			// token, so only the newly confirmed service keeps credentials.
			case 5:
				DriveApiFacade.cancelAccountName(getActivity());
				getCallback().onClick(mNewSelectedElement);
				CloudServiceNamePickerDialogFragment.this.dismiss();
				break;
			case 6:
				DropboxApiFacade.cancelToken(getActivity());
				getCallback().onClick(mNewSelectedElement);
				CloudServiceNamePickerDialogFragment.this.dismiss();
				break;

			}
		} else {
			// On cancel or failure, the pending choice reverts to the confirmed one.
			mNewSelectedElement = mOldSelectedElement;
		}

	}

	/**
	 * Gives -1 when the value is not among the values, for example an empty string.
	 */
	private int checkedItem() {
		List<String> valueList = Arrays.asList(getResources().getStringArray(
				R.array.backup_cloud_service_values));

		return valueList.indexOf(mNewSelectedElement);
	}
	
	/**
	 * Falls back to the activity only when no target fragment is set. A target that does not
	 * implement the listener yields null rather than the activity.
	 */
	private OnDialogClickListener getCallback() {
		Activity activity = getActivity();
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			if (targetFragment instanceof OnDialogClickListener)
				return (OnDialogClickListener) targetFragment;
		} else {
			if (activity instanceof OnDialogClickListener)
				return (OnDialogClickListener) activity;
		}
		return null;
	}

}

/*
 * Shows a list dialog of template field labels and reports the tapped row back to a
 * TaskTemplateDetailFragment through addFieldView. newInstance flattens the given fields into a
 * string array of their values and stores it in the fragment arguments. onCreateDialog reads that
 * array back and shows it in list order. The index passed on a click is therefore the position in
 * the list given to newInstance. The caller must set that fragment as the target before showing
 * the dialog.
 */
package com.dg.android.soda.ui.fragment.template;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dg.soda.model.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class TaskTemplateFieldsDialogFragment extends DialogFragment {
	
	public static final String DIALOG_TAG_CONFIRM_DIALOG = "TAG_CONFIRM_DIALOG";
	
	private static String TITLE = "TITLE";
	private static String FIELDS = "FIELDS";
	
	public static TaskTemplateFieldsDialogFragment newInstance(int requestCode, String dialogTitle, List<KeyValuePair> fields) {
		// Add arguments to the bundle
		Bundle args = new Bundle();
		args.putInt("DIALOG_ID", requestCode);
		
		args.putString(TITLE, dialogTitle);
		// Only each pair's value is kept and the keys are dropped, so the click handler can report
		// only an index. The caller maps that index back to its own list.
		List<String> list = new ArrayList<String>(fields.size());
		for(KeyValuePair template : fields) {
			list.add(template.getValue());
		}
		args.putStringArray(FIELDS, list.toArray(new String[fields.size()]));
		
		TaskTemplateFieldsDialogFragment fragment = new TaskTemplateFieldsDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getArguments().getStringArray(FIELDS));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	// The cast throws ClassCastException if the target fragment is of another type.
            	TaskTemplateDetailFragment target = (TaskTemplateDetailFragment) getTargetFragment();
            	target.addFieldView(which);
			}
		});
		
		// The title is optional, and the dialog has no title bar when none was given.
		if (getArguments().getString(TITLE) != null) {
			builder.setTitle(getArguments().getString(TITLE));
		}
		
		return builder.create();
	}
	
}

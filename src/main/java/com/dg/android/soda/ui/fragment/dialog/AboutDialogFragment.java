/*
 * Shows a titled dialog whose body AboutUtils builds from a file name. newInstance puts the title
 * and file name in the arguments bundle, and onCreateView reads both back, sets the dialog title
 * and returns the built view. Pressing the view's done button closes the dialog.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dg.android.soda.R;
import com.dg.android.soda.util.AboutUtils;

public class AboutDialogFragment extends DialogFragment {

    final static String TAG = AboutDialogFragment.class.getSimpleName();

    private static final String TITLE = "title";

    private static final String FILE_NAME = "file_name";

    public static AboutDialogFragment newInstance(String title, String fileName) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(FILE_NAME, fileName);
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework uses this public no-argument constructor to recreate the fragment, and the
     * state then comes back through the arguments bundle.
     */
    public AboutDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is read here with no null check, so the fragment has to be created
        // through newInstance.
        getDialog().setTitle(getArguments().getString(TITLE));
        String fileName = getArguments().getString(FILE_NAME);
        View view = AboutUtils.createDialogView(getActivity(), fileName);

        // Watch for button clicks
        View button = view.findViewById(R.id.done);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When button is clicked, close the dialog
                dismiss();
            }
        });
        return view;
    }

}

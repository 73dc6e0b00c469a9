/*
 * Shows the about content for the file named in its arguments inside the settings screen, hides
 * the done button carried by the shared view, and titles the action bar with the app's version
 * name and version.
 */
package com.dg.android.soda.ui.fragment.preference;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dg.android.soda.R;
import com.dg.android.soda.util.AboutUtils;
import com.dg.soda.android.commons.SystemUtility;

public class AboutSettingsFragment extends Fragment {
   public final static String FILE_NAME = "file_name";

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The arguments must carry FILE_NAME.
      View rootView = AboutUtils.createDialogView(getActivity(), getArguments().getString(FILE_NAME));
      rootView.findViewById(R.id.done).setVisibility(View.GONE);
      return rootView;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      final ActionBar actionBar = getActivity().getActionBar();
      // For example, version name 2.1 and version 45 give the title "2.1 (45)".
      final String title = String.format("%s (%s)", SystemUtility.getCurrentVersionName(getActivity()), SystemUtility
            .getCurrentVersion(getActivity()));
      actionBar.setTitle(title);
   }
}

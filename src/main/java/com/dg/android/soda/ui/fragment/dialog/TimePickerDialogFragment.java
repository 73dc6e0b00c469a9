/*
 * Opens the platform time picker set to the hour and minute given to newInstance and passes the
 * chosen time on through Callbacks; whether the clock uses 24-hour mode comes from
 * DateHelper.is24HourFormat for the hosting activity.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.dg.android.soda.util.DateHelper;

/**
 * Dialog fragment hosting a {@link android.app.TimePickerDialog} so an hour/minute combination
 * can be selected. The target fragment, or the activity when no target fragment is set, receives
 * the result through {@link Callbacks} together with the target request code.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

   /**
    * requestCode lets one receiver tell apart several time pickers it has opened.
    */
   public static interface Callbacks {
      public void onTimeSet(int requestCode, int hourOfDay, int minute);
   }


   public static final String DIALOG_TAG_TIME_PICKER_DIALOG = "DIALOG_TAG_TIME_PICKER_DIALOG";

   private static String ARG_HOUR = "hour";

   private static String ARG_MINUTE = "minute";


   public static TimePickerDialogFragment newInstance(int hour, int minute) {
      TimePickerDialogFragment fragment = new TimePickerDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putInt(ARG_HOUR, hour);
      bundle.putInt(ARG_MINUTE, minute);
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The initial hour and minute are read from the arguments each time the dialog is created.
      TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, this.getArguments().getInt(ARG_HOUR), this
            .getArguments().getInt(ARG_MINUTE), DateHelper.is24HourFormat(this.getActivity()));
      return dialog;
   }

   @Override
   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      // When a target fragment is set, it is the only possible receiver, and only while it is
      // added and implements Callbacks; otherwise the time is dropped without trying the activity.
      // The activity branch still passes getTargetRequestCode even though no target is set.
      Activity activity = getActivity();
      Fragment target = this.getTargetFragment();
      if(target != null) {
         if(target instanceof TimePickerDialogFragment.Callbacks && target.isAdded()) {
            ((TimePickerDialogFragment.Callbacks) target).onTimeSet(this.getTargetRequestCode(), hourOfDay, minute);
         }
      } else if(activity instanceof TimePickerDialogFragment.Callbacks) {
         ((TimePickerDialogFragment.Callbacks) activity).onTimeSet(this.getTargetRequestCode(), hourOfDay, minute);
      }
   }
}

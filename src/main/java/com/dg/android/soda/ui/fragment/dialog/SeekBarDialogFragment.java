/*
 * Shows a dialog with a seek bar and a label that mirrors its current value. Done reports the
 * value to a callback; Cancel only closes the dialog. onCreate takes the title, value and maximum
 * from the arguments, or from saved state after recreation. onCreateView finds the views, and
 * onViewCreated then attaches the listeners before binding the values. The callback is the target
 * fragment if one is set, otherwise the activity.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.soda.commons.util.StringUtils;

public class SeekBarDialogFragment extends DialogFragment {

   public static final String TAG = SeekBarDialogFragment.class.getSimpleName();
   private static final String ARG_TITLE = "ARG_TITLE";
   private static final String ARG_VALUE = "ARG_VALUE";
   private static final String ARG_MAX_VALUE = "ARG_MAX_VALUE";

   private String mTitle;
   private int mValue;
   private int mMaxValue;

   private SeekBar mSeekBar;
   private TextView mLabel;
   private Button mBtnDone;
   private Button mBtnCancel;

   public interface Callbacks {
      /**
       * requestCode is the fragment's target request code, which lets one receiver tell several of
       * these dialogs apart.
       */
      void onProgressChanged(int requestCode, int progress);
   }

   /**
    * A null value is simply left out of the Bundle, and onCreate then falls back to 0; maxValue is
    * unboxed, so it must not be null.
    */
   public static SeekBarDialogFragment newInstance(String title, Integer value, Integer maxValue) {
      SeekBarDialogFragment fragment = new SeekBarDialogFragment();
      Bundle args = new Bundle();
      args.putString(ARG_TITLE, title);
      if (value != null) {
         args.putInt(ARG_VALUE, value.intValue());
      }
      args.putInt(ARG_MAX_VALUE, maxValue);
      fragment.setArguments(args);

      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         mTitle = getArguments().getString(ARG_TITLE);
         // When a key is missing, the value falls back to 0 and the maximum to 10.
         mValue = getArguments().getInt(ARG_VALUE, 0);
         mMaxValue = getArguments().getInt(ARG_MAX_VALUE, 10);
      } else {
         // After recreation the value is the seek bar position that onSaveInstanceState recorded,
         // so a position the user has not confirmed yet survives.
         mTitle = savedInstanceState.getString(ARG_TITLE);
         mValue = savedInstanceState.getInt(ARG_VALUE, 0);
         mMaxValue = savedInstanceState.getInt(ARG_MAX_VALUE, 10);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_seekbar, container);
      // A null or empty title removes the title bar altogether instead of showing an empty one.
      if (StringUtils.isEmpty(mTitle)) {
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      } else {
         getDialog().setTitle(mTitle);
      }

      mLabel = (TextView) view.findViewById(R.id.label);
      mSeekBar = (SeekBar) view.findViewById(R.id.value);
      mBtnDone = (Button) view.findViewById(R.id.done_button);
      mBtnCancel = (Button) view.findViewById(R.id.cancel_button);

      return view;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Listeners are attached before bindValue, so setting the progress also updates the label
      // through onProgressChanged.
      registerListeners();
      bindValue();
   }

   private void bindValue() {
      // The maximum must be set before the progress, or the progress is clamped to the old
      // maximum. For example, with the default maximum of 100, a value of 150 would be stored as
      // 100 before setMax(200) ran.
      mSeekBar.setMax(mMaxValue);
      mSeekBar.setProgress(mValue);
      // The label is also set directly, because onProgressChanged does not fire when the progress
      // is already at that value, such as 0.
      mLabel.setText(Integer.toString(mValue));
   }

   private void registerListeners() {
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mLabel.setText(Integer.toString(progress));
         }
      });

      mBtnDone.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // This needs a target fragment, or else the activity, that implements Callbacks, since
            // getCallback returns null in every other case.
            getCallback().onProgressChanged(getTargetRequestCode(), mSeekBar.getProgress());
            dismiss();
         }
      });

      mBtnCancel.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            dismiss();
         }
      });

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      outState.putString(ARG_TITLE, mTitle);
      // This stores the seek bar's live progress rather than mValue, so the user's unconfirmed
      // position is what gets restored.
      outState.putInt(ARG_VALUE, mSeekBar.getProgress());
      outState.putInt(ARG_MAX_VALUE, mMaxValue);
      super.onSaveInstanceState(outState);
   }

   private Callbacks getCallback() {
      Activity activity = getActivity();
      Fragment fragment = getTargetFragment();

      // A target fragment takes precedence over the activity. If a target is set but does not
      // implement Callbacks, the result is null even when the activity does implement it.
      if (fragment != null) {
         if (fragment instanceof Callbacks) {
            return (Callbacks) fragment;
         }
      } else {
         if (activity instanceof Callbacks) {
            return (Callbacks) activity;
         }
      }

      return null;
   }
}

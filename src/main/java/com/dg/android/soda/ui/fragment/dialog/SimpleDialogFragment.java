/*
 * Builds an AlertDialog that lists the given strings, either as a plain list or as a single-choice
 * list with one row preselected, plus a cancel button. Tapping a row passes its position, its text
 * and the selectedIds array to SimpleDialogListener, then dismisses the dialog; cancel reports the
 * negative case and cancels it. All inputs live in the arguments and are read again in every
 * onCreate.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dg.android.soda.R;
import com.dg.soda.commons.util.StringUtils;

public class SimpleDialogFragment extends DialogFragment {

   public static final String TAG = SimpleDialogFragment.class.getSimpleName();
   private static String ARG_VALUES = "values";
   private static String ARG_CHECKED_ITEM_POS = "checkedItem";
   private static String ARG_TITLE = "title";
   private static String ARG_SELECTED_IDS = "ids";

   private String[] values;
   private String title;
   private int checkedItem;
   private long[] selectedIds;

   public interface SimpleDialogListener {
      void onSimpleDialogPositiveClick(int requestCode, int which, String value, long[] selectedIds);

      void onSimpleDialogNegativeClick(int requestCode);
   }

   /**
    * Creates a new instance of {@link SimpleDialogFragment}.
    * 
    * @param values
    */
   public static SimpleDialogFragment newInstance(String[] values, int checkedItem, String title) {
      // This overload passes no selected ids, so listeners receive null for them.
      return newInstance(values, checkedItem, title, null);
   }

   /**
    * Creates a new instance of {@link SimpleDialogFragment}.
    *
    * @param values
    */
   public static SimpleDialogFragment newInstance(String[] values, int checkedItem, String title, long[] selectedIds) {
      Bundle args = new Bundle();
      args.putStringArray(ARG_VALUES, values);
      args.putInt(ARG_CHECKED_ITEM_POS, checkedItem);
      args.putString(ARG_TITLE, title);
      // The dialog never reads selectedIds itself; it hands the array back unchanged in the
      // positive callback.
      args.putLongArray(ARG_SELECTED_IDS, selectedIds);
      SimpleDialogFragment instance = new SimpleDialogFragment();
      instance.setArguments(args);
      return instance;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.values = getArguments().getStringArray(ARG_VALUES);
      this.checkedItem = getArguments().getInt(ARG_CHECKED_ITEM_POS);
      this.title = getArguments().getString(ARG_TITLE);
      this.selectedIds = getArguments().getLongArray(ARG_SELECTED_IDS);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      if (StringUtils.isNotEmpty(title)) {
         builder.setTitle(title);
      }
      // A checkedItem of -1 gives a plain list, where a tap chooses directly. Any other value
      // gives radio rows with that position checked, so 2 checks the third row.
      if (checkedItem == -1) {
         builder.setItems(values, mOnPositiveClickListener);
      } else {
         builder.setSingleChoiceItems(values, checkedItem, mOnPositiveClickListener);
      }
      builder.setNegativeButton(R.string.action_cancel_operation, mOnNegativeClickListener);

      return builder.create();
   }

   /**
    * Field initialisers create both listeners with the instance, so they exist before
    * onCreateDialog passes them to the builder. values and selectedIds are read only when a click
    * happens.
    */
   private final DialogInterface.OnClickListener mOnPositiveClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         // which is the row position, so values[which] is the text of the tapped row.
         getCallback().onSimpleDialogPositiveClick(getTargetRequestCode(), which, values[which], selectedIds);
         getDialog().dismiss();
      }
   };

   private final DialogInterface.OnClickListener mOnNegativeClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         getCallback().onSimpleDialogNegativeClick(getTargetRequestCode());
         // cancel, unlike dismiss, also triggers the dialog's cancel handling.
         getDialog().cancel();
      }
   };

   private SimpleDialogListener getCallback() {
      Activity activity = getActivity();
      Fragment fragment = getTargetFragment();

      // The target fragment wins when it is set. The activity is checked only when there is no
      // target, and the result is null when the chosen receiver does not implement
      // SimpleDialogListener.
      if (fragment != null) {
         if (fragment instanceof SimpleDialogListener) {
            return (SimpleDialogListener) fragment;
         }
      } else {
         if (activity instanceof SimpleDialogListener) {
            return (SimpleDialogListener) activity;
         }
      }

      return null;
   }
}

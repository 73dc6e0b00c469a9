/*
 * Shows a dialog with a title field and a multiple-choice list of the given labels, all of them
 * checked at first. When Done is tapped, the positions of the checked rows and the title text go
 * to the listener, and the dialog closes. The labels travel in the fragment arguments, but the
 * listener is only held in a field that newInstance sets. The soft keyboard is hidden when the
 * title field fires an editor action and again whenever the dialog is dismissed.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for saving the selected elements of a list as a template.
 */
public class SaveAsTemplateDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
   static final String TAG = SaveAsTemplateDialogFragment.class.getSimpleName();
   /**
    * Key under which newInstance stores the label array in the arguments and onCreateView reads it
    * back.
    */
   private static String ELEMENTS = "ELEMENTS";
   private EditText mTitle;
   private ListView mList;
   private Button mBtnDone;
   private ViewGroup mRoot;
   private OnDialogClickListener mOnClickListener;

   /**
    * Callback methods for this dialog
    */
   public interface OnDialogClickListener {
      /**
       * The indexes are positions in the elements array given to newInstance, in ascending order,
       * and the array is empty when no row is checked.
       */
      public void saveAsTemplate(String title, Integer[] indexes);
   }

   /**
    * Sets the callback listener.
    * 
    * @param listener
    */
   private void setOnClickListener(OnDialogClickListener listener) {
      mOnClickListener = listener;
   }

   /**
    * Creates a new instance of the {@link SaveAsTemplateDialogFragment}
    *
    * @param listener Callback method which should be used.
    * @param elements All elements which will be used within the list
    */
   public static SaveAsTemplateDialogFragment newInstance(OnDialogClickListener listener, String[] elements) {
      SaveAsTemplateDialogFragment instance = new SaveAsTemplateDialogFragment();
      // Only the instance returned here carries the listener, because the listener is kept in a
      // field and not in the Bundle.
      instance.setOnClickListener(listener);

      Bundle args = new Bundle();
      args.putStringArray(ELEMENTS, elements);
      instance.setArguments(args);
      return instance;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final String[] labels = getArguments().getStringArray(ELEMENTS);
      getDialog().setTitle(R.string.action_save_as_template);
      View view = inflater.inflate(R.layout.dialog_save_as_template, container);
      mRoot = (ViewGroup) view.findViewById(R.id.dialogView);
      mTitle = (EditText) view.findViewById(R.id.title);
      mTitle.setOnEditorActionListener(this);
      mBtnDone = (Button) view.findViewById(R.id.done);
      mBtnDone.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View btn) {
            List<Integer> filter = new ArrayList<Integer>();
            // The handler reads mList only when Done is tapped, so it does not matter that mList
            // is assigned further down in onCreateView.
            SparseBooleanArray sparseArray = mList.getCheckedItemPositions();
            int totalItems = labels.length;

            if (sparseArray.size() > 0) {
               // put indexes of checked items into a filter list
               for (int i = 0; i < totalItems; i++) {
                  if (sparseArray.get(i)) {
                     filter.add(i);
                  }
               }
            }
            // A title is required only when at least one row is checked; with no rows checked, the
            // listener gets whatever title was typed, possibly empty, and an empty array.
            if (filter.size() > 0 && StringUtils.isEmpty(mTitle.getText())) {
               Toast.makeText(getActivity(), R.string.msg_template_name_mandatory, Toast.LENGTH_SHORT).show();
            } else {
               if (mOnClickListener != null) {
                  mOnClickListener.saveAsTemplate(mTitle.getText().toString(), filter.toArray(new Integer[0]));
               }
               dismiss();
            }
         }
      });

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice,
            labels);
      mList = (ListView) view.findViewById(android.R.id.list);
      // Multiple choice mode is what lets getCheckedItemPositions in the Done handler report the
      // checked rows.
      mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      mList.setAdapter(adapter);
      // check all items initially
      for (int i = 0; i < adapter.getCount(); i++) {
         mList.setItemChecked(i, true);
      }
      return view;
   }

   @Override
   public boolean onEditorAction(TextView OnTextView, int actionId, KeyEvent event) {
      Logger.d(TAG, "onEditorAction");
      // Key events other than key-down are rejected. A key-down passes only for the Done action or
      // the Enter key. When the event is null, the keyboard is always hidden, whatever the
      // actionId.
      if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
         return false;
      } else if (EditorInfo.IME_ACTION_DONE != actionId && event != null
            && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
         return false;
      }
      hideKeyboard();
      return true;
   }

   @Override
   public void dismiss() {
      // The keyboard is hidden before super.dismiss, while mTitle is still attached and still has
      // a window token.
      hideKeyboard();
      super.dismiss();
   }

   /**
    * Hides the soft keyboard.
    */
   private void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) mTitle.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
      // After hiding the keyboard for the title's window, focus moves to the root view so the
      // title field no longer holds it.
      imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
      mTitle.clearFocus();
      mRoot.requestFocus();
   }

}

/*
 * Shows a single-choice list of task templates read from the template content provider, headed by
 * optional special rows, and reports the chosen id to a listener. newInstance packs the dialog id,
 * the current template id and three flags into the arguments, and onCreate copies them into
 * fields. onCreateView builds the list and then checks the row for the current id, so setList must
 * run before setCheckListItems. Each row is a map holding a title and an id stored as a string,
 * and mData is the shared list that both the click handler and the checking step index by
 * position.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskTemplatePickerDialogFragment extends DialogFragment {

   public static final String TAG = "TaskTemplatePickerDialogFragment";

   /**
    * Keys of each row map in mData; TITLE is also the only key the adapter binds to the row text.
    */
   public static final String TEMPLATE_ID = "templateId";
   public static final String TITLE = "title";
   /**
    * Ids of the fixed rows. They go into the same TEMPLATE_ID slot as the provider's _id values,
    * so a listener receives either kind through the same long.
    */
   public static final Long INBOX_ID = 0L;
   public static final Long PICKER_ID = -1L;
   public static final Long MATCH_TITLE_ID = -2L;

   private static String ARG_DIALOG_ID = "DIALOG_ID";
   private static String ARG_TEMPLATE_ID = "TEMPLATE_ID";
   private static String ARG_PICKER_OPT = "WORD_PICKER_OPT";
   private static String ARG_WORD_MATCHING_OPT = "WORD_MATCHING_OPT";
   private static String ARG_FILTER_BY_QUICK_ADD = "FILTER_BY_QUICK_ADD";

   private boolean mShowPickerOption;
   private boolean mShowWordMatchingOption;
   private boolean mFilterByQuickAddOption;
   private long mTemplateId;
   private int mDialogId;
   private List<Map<String, String>> mData;
   private ListView mList;

   /**
    * Shorthand that shows only Inbox among the special rows and does not apply the quick-add
    * filter.
    */
   public static TaskTemplatePickerDialogFragment newInstance(int dialogId, long templateId) {
      return TaskTemplatePickerDialogFragment.newInstance(dialogId, templateId, false, false, false);
   }

   /**
    * Same as the five-argument form with the quick-add filter turned off.
    */
   public static TaskTemplatePickerDialogFragment newInstance(int dialogId, long templateId, boolean showPickerOption, boolean showWordMatchingOption) {
      return TaskTemplatePickerDialogFragment
            .newInstance(dialogId, templateId, showPickerOption, showWordMatchingOption, false);
   }

   /**
    * dialogId is only handed back in both callbacks, so a caller can use it to tell several
    * pickers apart; templateId chooses which row starts checked.
    */
   public static TaskTemplatePickerDialogFragment newInstance(int dialogId, long templateId, boolean showPickerOption, boolean showWordMatchingOption,
         boolean filterByQuickAddOption) {
      Bundle bundle = new Bundle();
      bundle.putInt(ARG_DIALOG_ID, dialogId);
      bundle.putLong(ARG_TEMPLATE_ID, templateId);
      bundle.putBoolean(ARG_PICKER_OPT, showPickerOption);
      bundle.putBoolean(ARG_WORD_MATCHING_OPT, showWordMatchingOption);
      bundle.putBoolean(ARG_FILTER_BY_QUICK_ADD, filterByQuickAddOption);
      TaskTemplatePickerDialogFragment dialog = new TaskTemplatePickerDialogFragment();
      dialog.setArguments(bundle);
      return dialog;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The values come from the arguments, so they are restored when the framework recreates the
      // fragment.
      this.mDialogId = getArguments().getInt(ARG_DIALOG_ID);
      this.mTemplateId = getArguments().getLong(ARG_TEMPLATE_ID);
      this.mShowPickerOption = getArguments().getBoolean(ARG_PICKER_OPT);
      this.mShowWordMatchingOption = getArguments().getBoolean(ARG_WORD_MATCHING_OPT);
      this.mFilterByQuickAddOption = getArguments().getBoolean(ARG_FILTER_BY_QUICK_ADD);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.dialog_entity_item_picker, container);
      getDialog().setTitle(R.string.task_templates);
      this.setList(rootView);
      setCheckListItems();
      return rootView;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      // The listener hears about the cancel before the default cancel handling runs.
      getCallback().onCancel(this.mDialogId);
      super.onCancel(dialog);
   }

   private void setList(View parent) {
      this.mList = (ListView) parent.findViewById(android.R.id.list);
      this.mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      // A null projection returns all columns. Rows are sorted by title ignoring case, and
      // selection and selectionArgs are both null unless the quick-add filter is on.
      Cursor c = getActivity().getContentResolver().query(SodaProvider.getTemplateUri(), null, selection(), selectionArgs(),
            "title COLLATE NOCASE ASC");

      this.mData = new ArrayList<Map<String, String>>();
      // Special rows come before the templates in a fixed order: picker, title matching, then
      // Inbox, which is always added. For example, with both flags on, positions 0, 1 and 2 hold
      // ids -1, -2 and 0, and the first template sits at position 3.
      if(this.mShowPickerOption) {
         this.mData.add(new HashMap<String, String>() {
            {
               put(TITLE, getString(R.string.pref_task_template_picker));
               put(TEMPLATE_ID, PICKER_ID.toString());
            }
         });
      }
      if(this.mShowWordMatchingOption) {
         this.mData.add(new HashMap<String, String>() {
            {
               put(TITLE, getString(R.string.pref_task_template_match_title));
               put(TEMPLATE_ID, MATCH_TITLE_ID.toString());
            }
         });
      }
      this.mData.add(new HashMap<String, String>() {
         {
            put(TITLE, getString(R.string.Inbox));
            put(TEMPLATE_ID, INBOX_ID.toString());
         }
      });

      // A null cursor leaves only the special rows. Ids are stored as strings because the row maps
      // are typed String, and the click handler and setCheckListItems parse them back.
      if(c != null) {
         while(c.moveToNext()) {
            this.mData.add(new HashMap<String, String>() {
               {
                  put(TITLE, c.getString(c.getColumnIndexOrThrow(TableColumn.TemplateColumns.title.name())));
                  put(TEMPLATE_ID, Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))));
               }
            });
         }
         // The cursor can be closed here because every value has already been copied into mData.
         c.close();
      }
      SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.mData, R.layout.simple_list_item_single_choice_material,
            new String[] { TITLE }, new int[] { android.R.id.text1 });
      adapter.setViewBinder(null);
      this.mList.setAdapter(adapter);

      this.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position indexes mData directly, because the adapter shows mData in order with no
            // extra rows. The listener is told before the dialog is dismissed.
            getCallback().onClick(mDialogId, Long.parseLong(mData.get(position).get(TEMPLATE_ID)));
            dismiss();
         }
      });
   }

   /**
    * Filters on the quick_add column equal to 1. It is kept in step with selectionArgs, so the
    * placeholder and its argument are both present or both null.
    */
   private String selection() {
      String selection = null;
      if(this.mFilterByQuickAddOption) {
         selection = TableColumn.TemplateColumns.quick_add.name() + " = ?";
      }
      return selection;
   }

   private String[] selectionArgs() {
      String[] selectionArgs = null;
      if(this.mFilterByQuickAddOption) {
         selectionArgs = Converter.selectionArgs("1");
      }
      return selectionArgs;
   }

   /**
    * Checks the first row whose id equals mTemplateId and then stops. If the id is not among the
    * loaded rows, nothing is checked.
    */
   private void setCheckListItems() {
      int length = this.mData.size();
      for(int i = 0; i < length; i++) {
         if(this.mTemplateId == Long.parseLong(this.mData.get(i).get(TEMPLATE_ID))) {
            this.mList.setItemChecked(i, true);
            break;
         }
      }
   }

   /**
    * A target fragment, when set, takes priority: if it does not implement the listener, the
    * result is null and the activity is not tried. Without a target, the activity is used if it
    * implements the listener.
    */
   public TaskTemplatePickerDialogFragment.OnDialogClickListener getCallback() {
      Activity activity = getActivity();
      Fragment targetFragment = getTargetFragment();
      if(targetFragment != null) {
         if(targetFragment instanceof TaskTemplatePickerDialogFragment.OnDialogClickListener) {
            return (TaskTemplatePickerDialogFragment.OnDialogClickListener) targetFragment;
         }
      } else if(activity instanceof TaskTemplatePickerDialogFragment.OnDialogClickListener) {
         return (TaskTemplatePickerDialogFragment.OnDialogClickListener) activity;
      }
      return null;
   }

   /**
    * onClick gets the dialog id passed to newInstance and the chosen row's id. That id may be
    * PICKER_ID, MATCH_TITLE_ID or INBOX_ID rather than a real template.
    */
   public static interface OnDialogClickListener {
      public void onClick(int dialogId, long templateId);

      public void onCancel(int dialogId);
   }
}

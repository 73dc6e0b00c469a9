/*
 * Offers three buttons, each bound to one conflict rule, and reports the chosen rule with the
 * template id given to newInstance. The id travels in the fragment arguments, so it survives
 * recreation of the fragment. Each button's listener holds only its rule and reads the id when
 * clicked. The receiver is looked up at click time, and if none implements Callbacks the click is
 * dropped.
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
import com.dg.soda.commons.constant.GlobalEnum;

/**
 * Asks how a template is applied to a task whose values differ from the template's: the task's
 * values win, the template's values win, or both are merged. The rule goes to the target fragment
 * if one is set, otherwise to the activity.
 */
public class ResolveConflictsApplyingTemplateDialogFragment extends DialogFragment {

    public static final String TAG = ResolveConflictsApplyingTemplateDialogFragment.class.getSimpleName();
    private static final String ARG_TEMPLATE_ID = "ARG_TEMPLATE_ID";

    /**
     * Implemented by the receiver, which gets the rule picked and the template id read from the
     * arguments.
     */
    public interface Callbacks {
        void onClick(GlobalEnum.TaskTemplateConflictRules conflictRules, long templateId);
    }

    /**
     * Use this rather than the constructor, because the click reports the template id from these
     * arguments.
     */
    public static ResolveConflictsApplyingTemplateDialogFragment newInstance(long templateId) {
        ResolveConflictsApplyingTemplateDialogFragment fragment = new ResolveConflictsApplyingTemplateDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TEMPLATE_ID, templateId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Positive maps to the template winning, neutral to merging and negative to the task
        // winning, and each button also closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.msg_resolve_template_conflict_title)
                .setMessage(R.string.msg_resolve_template_conflict)
                .setPositiveButton(R.string.action_template_wins,
                        new OnRuleClickListener(GlobalEnum.TaskTemplateConflictRules.TEMPLATE_WINS))
                .setNeutralButton(R.string.action_merge,
                        new OnRuleClickListener(GlobalEnum.TaskTemplateConflictRules.MERGE))
                .setNegativeButton(R.string.action_task_wins,
                        new OnRuleClickListener(GlobalEnum.TaskTemplateConflictRules.TASK_WINS))
                .create();
    }

    /**
     * One instance is made per button. The rule is fixed at construction, so the button index
     * passed to onClick is not used.
     */
    private class OnRuleClickListener implements DialogInterface.OnClickListener {
        private final GlobalEnum.TaskTemplateConflictRules mRule;

        OnRuleClickListener(GlobalEnum.TaskTemplateConflictRules rule) {
            mRule = rule;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Callbacks callbacks = getCallback();
            if (callbacks != null) {
                callbacks.onClick(mRule, getArguments().getLong(ARG_TEMPLATE_ID));
            }
        }
    }

    /**
     * A set target fragment takes precedence: if it does not implement Callbacks, null is returned
     * even when the activity does. The activity is tried only when no target is set.
     */
    private Callbacks getCallback() {
        Activity activity = getActivity();
        Fragment fragment = getTargetFragment();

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

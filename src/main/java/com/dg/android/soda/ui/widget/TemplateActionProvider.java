/*
 * Supplies the action-bar entry for task templates: a button for the first template, an expand
 * button, and a submenu. `onCreateActionView` loads the action-bar templates and two settings,
 * then either supplies no view or inflates the chooser layout wired to `LocalCallbacks`. Tapping
 * the first-template button asks the host to create a task from that template, and the expand
 * button and the submenu both list templates through `TemplateOverflowMenu`. The host context must
 * implement `TemplateOverflowMenu.Callbacks`, reached directly or through a `ContextThemeWrapper`
 * base.
 */
package com.dg.android.soda.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.ActionProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.enums.TemplateEnum.TemplateMenuConsumer;

import java.util.List;

public class TemplateActionProvider extends ActionProvider {
    private static final String TAG = TemplateActionProvider.class.getSimpleName();

    private Context mContext;
    private TemplateOverflowMenu.Callbacks mCallbacks;
    private LocalCallbacks mLocalCallbacks;

    // view
    private FrameLayout mExpandTemplateOverflowButton;
    private FrameLayout mDefaultTemplateButton;

    // data
    private List<TaskTemplate> mItems;
    private boolean mExpandedTemplateList;

    @Override
    public View onCreateActionView() {
        Logger.d(TAG, "onCreateActionView");

        // Templates are reloaded each time the view is created, so the default button reflects the
        // current first position.
        mItems = TaskTemplateManager.findAllSortedByPosition(mContext.getApplicationContext(), "com.dg.soda", TemplateMenuConsumer.ACTION_BAR);

        boolean showPreferred = PrefsHelper.getSettings(mContext).getBoolean(
                mContext.getString(R.string.key_pref_task_template_show_preferred),
                Boolean.valueOf(mContext.getString(R.string.pref_task_template_show_preferred_default)));

        // Read before the early return below, so `onPrepareSubMenu` gets this setting even when no
        // custom view is built.
        mExpandedTemplateList = PrefsHelper.getSettings(mContext).getBoolean(mContext.getString(R.string.key_pref_task_template_list_expanded), Boolean.valueOf(mContext.getString(R.string.pref_task_template_list_expanded_default)));

        // With the preferred button turned off or no templates, no action view is supplied and
        // `mItems.get(0)` below is never reached.
        if (!showPreferred || mItems.isEmpty()) {
            return null;
        }
        mLocalCallbacks = new LocalCallbacks();

        // Create the layout
        View view = LayoutInflater.from(mContext).inflate(R.layout.task_template_chooser_view, null, false);

        mExpandTemplateOverflowButton = (FrameLayout) view.findViewById(R.id.expand_menu_button);
        mExpandTemplateOverflowButton.setOnClickListener(mLocalCallbacks);

        mDefaultTemplateButton = (FrameLayout) view.findViewById(R.id.default_template_button);
        // The first template's id rides on the view tag and is read back as a long in `onClick`.
        mDefaultTemplateButton.setTag(mItems.get(0).getId());
        mDefaultTemplateButton.setOnClickListener(mLocalCallbacks);
        mDefaultTemplateButton.setOnLongClickListener(mLocalCallbacks);
        ImageView imageFra = (ImageView) mDefaultTemplateButton.findViewById(R.id.icon);
        imageFra.setImageDrawable(UIUtils.resolveTaskTypeIconResKey(mContext, mItems.get(0)));

        return view;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Logger.d(TAG, "onPerformDefaultAction");
        return super.onPerformDefaultAction();
    }

    @Override
    public boolean hasSubMenu() {
        Logger.d(TAG, "hasSubMenu");
        // Always true, so the framework calls `onPrepareSubMenu` to fill the submenu.
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        Logger.d(TAG, "onPrepareSubMenu");

        // Uses the submenu constructor, so `showMenu` fills this submenu instead of creating a
        // popup.
        TemplateOverflowMenu overflowMenu = new TemplateOverflowMenu(mContext, TemplateMenuConsumer.ACTION_BAR, subMenu);
        overflowMenu.showMenu(mExpandedTemplateList);
    }

    /**
     * A context that is neither an Activity nor a `ContextThemeWrapper` over a callback host fails
     * with a ClassCastException here.
     */
    public TemplateActionProvider(Context context) {
        super(context);

        mContext = context;

        if (mContext instanceof Activity) {
            mCallbacks = (TemplateOverflowMenu.Callbacks) mContext;
        } else {
            mCallbacks = ((TemplateOverflowMenu.Callbacks) ((ContextThemeWrapper) mContext).getBaseContext());
        }
    }

    /**
     * One listener serves both buttons and tells them apart by identity with the stored fields.
     */
    private class LocalCallbacks implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public void onClick(View view) {
            Logger.d(TAG, "Callbacks.onClick");
            if (view == mDefaultTemplateButton) {
                // No name is passed, so the host decides the task title.
                mCallbacks.createTaskWithTemplate(TemplateMenuConsumer.ACTION_BAR, (long) view.getTag(), null);
            } else if (view == mExpandTemplateOverflowButton) {
                TemplateOverflowMenu overflowMenu = new TemplateOverflowMenu(mContext, TemplateMenuConsumer.ACTION_BAR, view);
                overflowMenu.showMenu(mExpandedTemplateList);
            } else {
                // Only the two buttons from `onCreateActionView` register this listener.
                throw new IllegalArgumentException();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            Logger.d(TAG, "Callbacks.onLongClick");
            if (view == mDefaultTemplateButton) {
                // Returning true consumes the long press without starting any action.
                return true;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }
}

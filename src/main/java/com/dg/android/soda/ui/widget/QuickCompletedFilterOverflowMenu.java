/*
 * Shows a popup with three ways to treat completed tasks in quick filters and stores the choice in
 * the quick-action filter preferences. showMenu adds a checkable item per choice, using the filter
 * enum code as the item id, and checks the one matching the stored code. onMenuItemClick turns the
 * clicked id back into the enum and writes or removes the stored code. It then calls notifyChange,
 * which posts a bus event and notifies the task URI so task lists reload.
 */
package com.dg.android.soda.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.constant.GlobalEnum;
import com.dg.soda.commons.constant.GlobalEnum.CompletedTaskFilterEnum;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnQuickCompletedFilterChanged;
import com.dg.soda.model.enums.SortEntityTypeEnum;

public class QuickCompletedFilterOverflowMenu implements
        MenuItem.OnMenuItemClickListener {

    private static final String TAG = QuickCompletedFilterOverflowMenu.class
            .getSimpleName();

    private Context mContext;
    private View mView;
    private SharedPreferences mFilterPrefs;
    private SortEntityTypeEnum mEntityType;

    public QuickCompletedFilterOverflowMenu(Context context, View anchor) {
        mContext = context;
        mView = anchor;

        mFilterPrefs = PrefsHelper.getQuickActionFilters(context);
    }


    public void showMenu() {
        // The shared factory in QuickFilterOverflowMenu is used instead of a plain PopupMenu so
        // the item icons are shown.
        PopupMenu popup = QuickFilterOverflowMenu.getPopupMenuInstance(mContext, mView);
        Menu menu = popup.getMenu();
        menu.clear();

        // A missing key reads as the DONT_HIDE code, and onMenuItemClick removes the key for
        // DONT_HIDE. So both "never chosen" and "chose don't hide" check the same item.
        int selectedCompletedFilterCode = mFilterPrefs.getInt(PrefKeys.quick_filter_hide_completed_option.name(),
                GlobalEnum.CompletedTaskFilterEnum.DONT_HIDE.code());

        MenuItem item = menu
                .add(0, CompletedTaskFilterEnum.DONT_HIDE.code(), 0, R.string.dont_hide)
                .setIcon(UIUtils.resolveDrawableIconAttr(mContext, R.attr.ic_filter_completed))
                .setOnMenuItemClickListener(this);
        item.setCheckable(true);
        // Item ids are the enum codes, so the checked state is a direct comparison with the stored
        // code; the same test repeats for the other two items.
        item.setChecked(selectedCompletedFilterCode == item.getItemId());

        item = menu
                .add(0, CompletedTaskFilterEnum.HIDE.code(), 0, R.string.hide)
                .setIcon(UIUtils.resolveDrawableIconResKey(mContext, R.attr.ic_filter_completed, R.attr.color_enabled))
                .setOnMenuItemClickListener(this);
        item.setCheckable(true);
        item.setChecked(selectedCompletedFilterCode == item.getItemId());

        item = menu
                .add(0, CompletedTaskFilterEnum.MOVE_TO_BOTTOM.code(), 0, R.string.move_to_bottom)
                .setIcon(UIUtils.resolveDrawableIconResKey(mContext, R.attr.ic_filter_completed, R.attr.completed_filter_bottom_color))
                .setOnMenuItemClickListener(this);
        item.setCheckable(true);
        item.setChecked(selectedCompletedFilterCode == item.getItemId());

        popup.show();
    }


    public boolean onMenuItemClick(MenuItem item) {
        // The item id is the enum code assigned in showMenu, so the lookup maps it back to the
        // constant that created the item.
        CompletedTaskFilterEnum ctfe = CompletedTaskFilterEnum.valueOf(item.getItemId());

        switch (ctfe) {
        case DONT_HIDE:
            // DONT_HIDE is stored as an absent key rather than its code; readers default to
            // DONT_HIDE, so the result is the same.
            mFilterPrefs.edit().remove(PrefKeys.quick_filter_hide_completed_option.name()).commit();
            break;
        case HIDE:
        case MOVE_TO_BOTTOM:
            // commit writes synchronously, so the new value is in place before notifyChange makes
            // listeners re-read it.
            mFilterPrefs.edit().putInt(PrefKeys.quick_filter_hide_completed_option.name(), ctfe.code()).commit();
            break;
        default:
            // Only the three constants added in showMenu can reach this switch; any other constant
            // throws.
            throw new IllegalStateException();
        }

        notifyChange();
        return false;
    }


    private void notifyChange() {
        // Bus subscribers are told first, then content observers of the task URI.
        BusProvider.getInstance().post(new OnQuickCompletedFilterChanged());

        // notify change for project task fragment
        mContext.getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
    }

}

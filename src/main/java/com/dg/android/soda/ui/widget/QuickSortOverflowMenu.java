/*
 * Builds a checkable popup of sort criteria for tasks, notebooks or notes and records the choice
 * in that entity's sort preferences. The constructor fixes the entity type, its preferences and a
 * snapshot of the criteria list, and `showMenu` reads the enabled id to tick the matching item.
 * `onMenuItemClick` either opens the criteria editor or writes or clears the enabled id and then
 * calls `notifyChange`. `notifyChange` posts an entity-specific bus event and notifies that
 * entity's content URI so observers reload with the new order.
 */
package com.dg.android.soda.ui.widget;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.SortActivity;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNoteSortChanged;
import com.dg.soda.event.OnNotebookSortChanged;
import com.dg.soda.event.OnSortChanged;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.util.List;

public class QuickSortOverflowMenu implements MenuItem.OnMenuItemClickListener {
    private static final String TAG = QuickSortOverflowMenu.class.getSimpleName();

    // constant ID's
    private static final int EDIT_ITEMS_ID = -2;
    /**
     * -1 doubles as the default of the enabled-id lookup in `showMenu`, so with no stored id the
     * manual item is the checked one.
     */
    private static final int MANUAL_SORTING_ID = -1;
    private static final int PREDEFINED_SORTING_ID = 0;

    // list type
    public enum ListType {Smartlist, Project, Notebook, Note}

    private ListType mListType;

    // context
    private Context mContext;

    // view
    private View mView;

    // states
    private SortEntityTypeEnum mEntityType;

    // data
    private SharedPreferences mSortPrefs;
    private List<SortCriteria> mSortCriteriaItems;

    public interface Callbacks {
        FragmentManager getFragmentManagerForDialog();
    }

    public QuickSortOverflowMenu(Context context, View view, boolean showProjects) {
        // Maps true to `Project` and false to `Smartlist`; both resolve to the task entity type
        // and the task sort preferences.
        this(context, view, showProjects ? ListType.Project : ListType.Smartlist);
    }

    public QuickSortOverflowMenu(Context context, View view, ListType listType) {
        mContext = context;
        mView = view;
        mListType = listType;

        switch (mListType) {
            case Note:
                mEntityType = SortEntityTypeEnum.Note;
                mSortPrefs = PrefsHelper.getNoteSortCriteria(mContext);
                break;
            case Notebook:
                mEntityType = SortEntityTypeEnum.Notebook;
                mSortPrefs = PrefsHelper.getNotebookSortCriteria(mContext);
                break;
            case Smartlist:
            case Project:
                mEntityType = SortEntityTypeEnum.Task;
                mSortPrefs = PrefsHelper.getTaskSortCriteria(mContext);
                break;
            default:
                // Each of the four `ListType` values has a case above.
                throw new IllegalStateException();
        }

        // Loaded once, so criteria added or edited after construction show up only in a new
        // instance.
        mSortCriteriaItems = SortDao.getSortCriteriaForMenu(mContext, "com.dg.soda", mEntityType);
    }

    public void showMenu() {
        Logger.d(TAG, "showMenu");

        final PopupMenu popupMenu = new PopupMenu(mContext, mView);

        final Menu menu = popupMenu.getMenu();
        menu.clear();

        MenuItem menuItem;

        // Example: after a manual pick clears the preferences, the key is gone, this yields -1,
        // and only the manual item below is ticked.
        long enabledSortId = mSortPrefs.getLong(PrefKeys.sort_criteria_id_enabled.name(), -1L);

        for (SortCriteria sortItemss : mSortCriteriaItems) {
            // The criteria id, narrowed to int, is the menu item id; `onMenuItemClick` stores that
            // id as the enabled sort.
            menuItem = menu.add(Menu.NONE, (int) sortItemss.getId(), Menu.NONE, sortItemss.getTitle()).setOnMenuItemClickListener(this);
            menuItem.setCheckable(true);
            menuItem.setChecked(sortItemss.getId() == enabledSortId);
        }

        // Only smartlists get the predefined entry, whose id 0 is stored like any criteria id.
        if (mListType == ListType.Smartlist) {
            menuItem = menu.add(Menu.NONE, PREDEFINED_SORTING_ID, Menu.NONE, R.string.action_sort_predefined).setOnMenuItemClickListener(this);
            menuItem.setCheckable(true);
            menuItem.setChecked(PREDEFINED_SORTING_ID == enabledSortId);
        }

        menuItem = menu.add(Menu.NONE, MANUAL_SORTING_ID, Menu.NONE, R.string.action_sort_manual).setOnMenuItemClickListener(this);
        menuItem.setCheckable(true);
        menuItem.setChecked(MANUAL_SORTING_ID == enabledSortId);
        // Projects share the task preferences with smartlists but have no predefined item, so a
        // stored 0 ticks manual instead.
        if (mListType == ListType.Project && PREDEFINED_SORTING_ID == enabledSortId) {
            menuItem.setChecked(true);
        }

        menu.add(Menu.NONE, EDIT_ITEMS_ID, Menu.NONE, R.string.edit_sort_criteria).setOnMenuItemClickListener(this);

        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        Logger.d(TAG, String.format("onMenuItemClick itemId:%s", itemId));

        // Non-negative ids are criteria (or predefined 0); -1 and -2 are the fixed entries built
        // in `showMenu`.
        switch (itemId) {
            case EDIT_ITEMS_ID:

                Intent intent = new Intent(mContext, SortActivity.class);
                // The editor receives the entity type by enum name, so it edits the same criteria
                // family this menu lists.
                intent.putExtra("entity", mEntityType.name());
                mContext.startActivity(intent);

                break;
            default:
                if (MANUAL_SORTING_ID != itemId) {
                    mSortPrefs.edit().putLong(PrefKeys.sort_criteria_id_enabled.name(), itemId).commit();
                    notifyChange(itemId);
                } else {
                    // Clearing the whole preference file removes the enabled id, so the next
                    // `showMenu` falls back to -1.
                    mSortPrefs.edit().clear().commit();
                    notifyChange(MANUAL_SORTING_ID);
                }

                break;
        }

        return false;
    }

    /**
     * The bus event carries the chosen id; the URI notification makes content observers of that
     * entity re-query.
     */
    private void notifyChange(int sortId) {

        switch (mEntityType) {
            case Task:
                BusProvider.getInstance().post(new OnSortChanged(sortId));
                mContext.getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
                break;
            case Notebook:
                BusProvider.getInstance().post(new OnNotebookSortChanged(sortId));
                mContext.getContentResolver().notifyChange(SodaProvider.getNotebookUri(), null);
                break;
            case Note:
                BusProvider.getInstance().post(new OnNoteSortChanged(sortId));
                mContext.getContentResolver().notifyChange(SodaProvider.getNoteUri(), null);
                break;
            default:
                throw new IllegalStateException();
        }
    }
}

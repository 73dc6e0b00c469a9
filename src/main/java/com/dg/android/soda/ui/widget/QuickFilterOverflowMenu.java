/*
 * Builds the quick-filter popup for task or notebook lists and keeps two kinds of preference in
 * step. The general settings hold a comma-separated list of board ids enabled as quick filters. A
 * separate filter preferences file holds one entry per active board filter, keyed by board name.
 * showMenu lists each offered board whose id is enabled, checking those with a stored filter, and
 * adds settings and clear-all entries. A click opens the board list picker, opens the board
 * picker, or clears all filters and notifies listeners via the bus and content resolver. Also
 * holds static helpers shared with sibling menus: a popup factory that forces icons, and joining
 * or splitting id strings.
 */
package com.dg.android.soda.ui.widget;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.dialog.QuickFilterBoardListPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.QuickFilterBoardPickerDialogFragment;
import com.dg.android.soda.ui.widget.QuickSortOverflowMenu.ListType;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.board.Board;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNotebookFilterChanged;
import com.dg.soda.event.OnQuickFilterChanged;
import com.dg.soda.model.enums.BoardEnum.BoardName;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class QuickFilterOverflowMenu implements MenuItem.OnMenuItemClickListener {

    /**
     * The hosting activity must implement this; the constructor casts the context, or its base
     * context, to it.
     */
    public interface Callbacks {
        public FragmentManager getFragmentManagerForDialog();
    }

    private static final String TAG = QuickFilterOverflowMenu.class
            .getSimpleName();

    private Context mContext;
    private Callbacks mCallbacks;
    private View mView;
    /**
     * Boards this list type may offer; showMenu keeps only those whose ids are enabled.
     */
    private List<Board> mBoardWeakEntityItems;
    private SharedPreferences mFilterPrefs;
    /**
     * Set only for task lists, where it names the settings entry holding the enabled board ids.
     */
    private String mQuickFiltersEnabledKey;
    private SortEntityTypeEnum mEntityType;

    private QuickSortOverflowMenu.ListType mListType;

    /**
     * Both fixed entries use negative ids; onMenuItemClick matches them first and treats every
     * other id as a board code.
     */
    private static final int REMOVE_ALL_FILTERS_ID = -1;
    private static final int QUICK_FILTERS_SETTINGS = -2;

    public QuickFilterOverflowMenu(Context context, View anchor, boolean isProject) {
        this(context, anchor, isProject ? ListType.Project : ListType.Smartlist);
    }

    public QuickFilterOverflowMenu(Context context, View anchor,
            ListType listType) {
        mContext = context;
        mView = anchor;
        mListType = listType;

        // Only Notebook lists use the notebook entity; Project and Smartlist both use Task,
        // sharing its prefs, boards and settings entry.
        mEntityType = listType == ListType.Notebook ? SortEntityTypeEnum.Notebook : SortEntityTypeEnum.Task;

        if (mEntityType == SortEntityTypeEnum.Task) {
            mQuickFiltersEnabledKey = PrefKeys.quick_filter_enabled.name();
            mBoardWeakEntityItems = BoardDao.getBoardsForQuickFilterMenu(context, "com.dg.soda");
            mFilterPrefs = PrefsHelper.getQuickFilters(context);
        } else {
            mBoardWeakEntityItems = BoardDao.getBoardsForNotebookFilterMenu(context, "com.dg.soda");
            mFilterPrefs = PrefsHelper.getNotebookFilters(context);
        }

        // A context that neither implements Callbacks nor is a ContextThemeWrapper around one
        // fails here with ClassCastException.
        if (context instanceof Activity) {
            mCallbacks = (Callbacks) context;
        } else {
            mCallbacks = (Callbacks) ((ContextThemeWrapper) context)
                    .getBaseContext();
        }
    }


    public void showMenu() {
        Logger.d(TAG, "showMenu");
        PopupMenu popup = getPopupMenuInstance(mContext, mView);
        Menu menu = popup.getMenu();
        menu.clear();

        // For example, enabled ids "3,7" give [3, 7], so only boards with id 3 or 7 get items, in
        // the order of mBoardWeakEntityItems.
        List<Long> boardIdFilters = splitIdsAsList(getBoardIdsAsQuickFilters());
        for (Board item : mBoardWeakEntityItems) {
            if (boardIdFilters.contains(item.getId())) {
                // The board's title resource key names its BoardName constant, whose code becomes
                // the item id and whose name is the filter preference key.
                BoardName boardName = BoardName.valueOf(item.getTitleResKey());
                MenuItem menuItem = menu.add(0, boardName.code, 0,
                        getTitle(item) + "...")
                        .setIcon(
                                UIUtils.resolveIconResKeyWithDefaultTint(
                                        mContext, item.getMetadata()
                                                .getIconKey()))
                        .setOnMenuItemClickListener(this);
                menuItem.setCheckable(true);
                // Checked means a filter value is stored under this board's name in the filter
                // preferences.
                menuItem.setChecked(mFilterPrefs.getString(boardName.name(), null) != null);
            }
        }

        // Notebook lists get no settings entry.
        if (mEntityType == SortEntityTypeEnum.Task) {
            menu.add(0, QUICK_FILTERS_SETTINGS, 0,
                    R.string.action_quick_filter_options)
                    .setOnMenuItemClickListener(this);
        }

        // Only show "remove all filters" if any filter set
        if (mFilterPrefs.getAll().size() > 0) {
            // Any stored key counts, so this entry appears once at least one board filter is set.
            menu.add(0, REMOVE_ALL_FILTERS_ID, 0,
                    R.string.action_remove_active_filters)
                    .setIcon(UIUtils.resolveDrawableIconResKey(mContext, R.attr.ic_delete, R.attr.clear_button_color))
                    .setOnMenuItemClickListener(this);
        }

        if (popup != null) {
            popup.show();
        }
    }


    private String getTitle(Board item) {
        String title = item.getTitle();
        // The title falls back from the stored title to the string resource named by the title
        // key, then to "n/a".
        if (TextUtils.isEmpty(title)) {
            String resKey = item.getTitleResKey();
            if (!TextUtils.isEmpty(resKey)) {
                title = mContext.getString(UIUtils.getResId(mContext, resKey,
                        "string"));
            } else {
                title = "n/a";
            }
        }

        return title;
    }


    /**
     * PopupMenu normally hides item icons. Reflection finds the private mPopup helper and calls
     * its setForceShowIcon(true). If anything fails, the stack trace is printed and the popup is
     * returned without forced icons.
     */
    protected static PopupMenu getPopupMenuInstance(Context context, View view) {
        PopupMenu popup = new PopupMenu(context, view);
        try {
            // Use reflection to enable setForceShowIcon
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class
                            .forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return popup;
    }


    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        Logger.d(TAG, String.format("onMenuItemClick itemId:%s", id));

        switch (id) {
        case REMOVE_ALL_FILTERS_ID:
            // Remove all filters
            mFilterPrefs.edit().clear().commit();
            notifyChange();
            break;
        // The picker receives the enabled ids as an array, e.g. "3,7" becomes {3, 7}.
        case QUICK_FILTERS_SETTINGS:
            // Open quick filters settings
            QuickFilterBoardPickerDialogFragment
                    .newInstance(splitIds(getBoardIdsAsQuickFilters())).show(
                            mCallbacks.getFragmentManagerForDialog(), null);
            break;
        default:
            // Open board list picker dialog
            BoardName boardName = BoardName.findByCode(id);
            // The id is a BoardName code set in showMenu; the picker edits that board's filter for
            // the current entity type.
            showDialog(boardName);
            break;
        }

        // Returning false leaves the click unconsumed.
        return false;
    }


    private String getBoardIdsAsQuickFilters() {
        // Load enabled quick filter board ids
        SharedPreferences prefs = PrefsHelper.getSettings(mContext);
        // When nothing is stored, the default quick-filter boards are joined into the same
        // comma-separated form, e.g. {2, 5} becomes "2,5".
        String str = prefs.getString(mQuickFiltersEnabledKey, null);
        if (str == null) {
            str = appendIds(BoardDao.getDefaultBoardsForQuickFilterMenu(mContext, "com.dg.soda"));
        }

        return str;
    }


    private void showDialog(BoardName boardName){
        QuickFilterBoardListPickerDialogFragment.newInstance(boardName,mEntityType).show(
                mCallbacks.getFragmentManagerForDialog(), null);
    }


    /**
     * Joins ids without a trailing comma, e.g. {3, 7, 12} gives "3,7,12"; an empty array gives an
     * empty string.
     */
    public static String appendIds(long[] ids) {
        StringBuilder buf = new StringBuilder();
        for (long id : ids) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(Long.toString(id));
        }

        return buf.toString();
    }


    public static long[] splitIds(String idStr) {
        // Empty input gives an empty array, so callers need no special case.
        if (StringUtils.isEmpty(idStr)) {
            return new long[0];
        }

        String[] strs = idStr.split(",");
        long[] ids = new long[strs.length];
        for (int i = 0, len = strs.length; i < len; ++i) {
            // A blank token, as in "3,,7", makes parseLong throw NumberFormatException; split
            // drops trailing empty tokens, so "3,7," parses as {3, 7}.
            ids[i] = Long.parseLong(strs[i]);
        }

        return ids;
    }


    /**
     * Same parsing as splitIds, returned as a list so showMenu can call contains.
     */
    public static List<Long> splitIdsAsList(String idStr) {
        if (StringUtils.isEmpty(idStr)) {
            return new ArrayList<Long>();
        }

        String[] strs = idStr.split(",");
        List<Long> ids = new ArrayList<Long>(strs.length);
        for (int i = 0, len = strs.length; i < len; ++i) {
            ids.add(Long.parseLong(strs[i]));
        }

        return ids;
    }


    private void notifyChange() {
        Uri nofityUri;

        // The event type and the notified URI both follow the entity type, so only the matching
        // lists reload.
        if (mEntityType == SortEntityTypeEnum.Task) {
            BusProvider.getInstance().post(new OnQuickFilterChanged(0));
            nofityUri = SodaProvider.getTaskUri();
        } else {
            BusProvider.getInstance().post(new OnNotebookFilterChanged(0));
            nofityUri = SodaProvider.getNotebookUri();
        }

        mContext.getContentResolver().notifyChange(nofityUri, null);
    }

}

/*
 * Lists task templates for one consumer, either in a new popup anchored to a view or inside a
 * submenu the caller supplies. The private constructor loads the templates, the current quick-add
 * template id and the callback host. `showMenu` shows the first four templates, or all of them,
 * and adds a "see all" entry when more exist and an edit entry at the end. Clicks open the
 * template editor, rebuild with the full list, or hand the template id to the host's
 * `createTaskWithTemplate`.
 */
package com.dg.android.soda.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.TaskTemplateActivity;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.enums.TemplateEnum.TemplateMenuConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class TemplateOverflowMenu implements MenuItem.OnMenuItemClickListener {
    private static final String TAG = TemplateOverflowMenu.class.getSimpleName();

    // constants
    private static final int DEFAULT_INITIAL_ITEM_COUNT = 4;

    /**
     * Negative ids stay clear of template ids, which are used directly as item ids.
     */
    private static final int EDIT_ITEMS_ID = -1;
    private static final int SHOW_ALL_ITEM_ID = -2;

    // context
    private Context mContext;
    private TemplateMenuConsumer mMenuConsumer;
    private Callbacks mCallbacks;

    // view
    private View mView;
    private SubMenu mSubMenu;

    // data
    private SharedPreferences mPrefs;
    private List<TaskTemplate> mItems;

    // states
    private long mCurrentTemplateId;

    public interface Callbacks {
        void createTaskWithTemplate(TemplateMenuConsumer taskTemplateEntity, long templateId, CharSequence name);
    }

    public TemplateOverflowMenu(Context context, TemplateMenuConsumer menuConsumer, View view) {
        this(context, menuConsumer);

        mView = view;
    }

    public TemplateOverflowMenu(Context context, TemplateMenuConsumer menuConsumer, SubMenu subMenu) {
        this(context, menuConsumer);

        mSubMenu = subMenu;
    }

    /**
     * Shared by both public constructors, which then set exactly one of `mView` or `mSubMenu`;
     * `showMenu` branches on which one is set.
     */
    private TemplateOverflowMenu(Context context, TemplateMenuConsumer menuConsumer) {
        mContext = context;
        mMenuConsumer = menuConsumer;

        mItems = TaskTemplateManager.findAllSortedByPosition(mContext.getApplicationContext(), "com.dg.soda", mMenuConsumer);
        mPrefs = PrefsHelper.getNavigation(mContext);
        // 0 when no quick-add template has been stored, so no item is ticked in that case.
        mCurrentTemplateId = mPrefs.getLong(PrefKeys.quick_add_template_id.name(), 0);

        if (mContext instanceof Activity) {
            mCallbacks = (Callbacks) mContext;
        } else {
            mCallbacks = ((Callbacks) ((ContextThemeWrapper) mContext).getBaseContext());
        }
    }

    public void showMenu(boolean showFullList) {
        Menu menu;
        PopupMenu popupMenu = null;
        if (mSubMenu == null) {
            popupMenu = getPopupMenuInstance(mView);
            menu = popupMenu.getMenu();
        } else {
            menu = mSubMenu;
        }
        // Clearing lets a repeat call, such as the "see all" rebuild, refill the same menu without
        // duplicates.
        menu.clear();

        int menuItemSize = mItems.size();
        MenuItem menuItem;

        // Example: 6 templates and showFullList false give limit 4 and a "see all" entry; 3
        // templates give limit 3 and no "see all" entry.
        int limit = Math.min(DEFAULT_INITIAL_ITEM_COUNT, menuItemSize);

        if (showFullList) {
            limit = menuItemSize;
        }

        for (int i = 0; i < limit; i++) {
            TaskTemplate template = mItems.get(i);

            // The loop index is the item order, keeping the position order from
            // `findAllSortedByPosition`.
            menuItem = menu.add(Menu.NONE, (int) template.getId(), i, template.getTitle())
                    .setIcon(UIUtils.resolveTaskTypeIconResKey(mContext, template))
                    .setOnMenuItemClickListener(this);

            // Only quick-add menus tick the current template; other consumers list plain items.
            if (mMenuConsumer == TemplateMenuConsumer.QUICK_ADD) {
                menuItem.setCheckable(true).setChecked(mCurrentTemplateId == template.getId());
            }
        }

        if (!showFullList && DEFAULT_INITIAL_ITEM_COUNT < menuItemSize) {
            // Here "see all" is a plain item whose click reruns `showMenu(true)`; otherwise it
            // opens a nested submenu that already lists every template plus its own edit entry.
            if (mMenuConsumer == TemplateMenuConsumer.QUICK_ADD
                    || (mSubMenu == null && mMenuConsumer == TemplateMenuConsumer.ACTION_BAR)) {
                menu.add(Menu.NONE, SHOW_ALL_ITEM_ID, menu.size(), R.string.activity_chooser_view_see_all)
                        .setOnMenuItemClickListener(this);

            } else {
                SubMenu subMenu = menu.addSubMenu(Menu.NONE, SHOW_ALL_ITEM_ID, menu.size(), R.string.activity_chooser_view_see_all);

                for (int i = 0; i < menuItemSize; i++) {
                    TaskTemplate template = mItems.get(i);

                    subMenu.add(Menu.NONE, (int) template.getId(), i, template.getTitle())
                            .setIcon(UIUtils.resolveTaskTypeIconResKey(mContext, template))
                            .setOnMenuItemClickListener(this);
                }

                subMenu.add(Menu.NONE, EDIT_ITEMS_ID, subMenu.size(), R.string.edit_templates)
                        .setIcon(UIUtils.getThemeResourceId(mContext, R.attr.ic_edit))
                        .setOnMenuItemClickListener(this);
            }
        }

        // The edit entry is added in every case and comes last because its order is the current
        // menu size.
        menu.add(Menu.NONE, EDIT_ITEMS_ID, menu.size(), R.string.edit_templates)
                .setIcon(UIUtils.getThemeResourceId(mContext, R.attr.ic_edit))
                .setOnMenuItemClickListener(this);

        // A caller-supplied submenu is shown by its host, so only the popup needs showing here.
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    private PopupMenu getPopupMenuInstance(View anchor) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchor);

        // force the popup to show item icons via its internal helper
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Matches the popup's private helper field by name; if the field is absent the
                // loop ends and the popup shows without forced icons.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Resolves the helper's runtime class so `getMethod` finds its public
                    // `setForceShowIcon`.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only printed, and the popup is still returned and shown.
            e.printStackTrace();
        }

        return popupMenu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Logger.d(TAG, String.format("onMenuItemClick itemId:%s", item.getItemId()));

        switch (item.getItemId()) {
            case EDIT_ITEMS_ID:
                Intent intent = new Intent(mContext, TaskTemplateActivity.class);
                mContext.startActivity(intent);
                break;
            case SHOW_ALL_ITEM_ID:
                // With no submenu set, this creates and shows a fresh popup at the same anchor
                // listing every template.
                showMenu(true);
                break;
            default:
                // The item id is the template id narrowed to int in `showMenu`, widened back to
                // long for the host.
                mCallbacks.createTaskWithTemplate(mMenuConsumer, item.getItemId(), null);
                break;
        }

        // the click is consumed here
        return true;
    }
}

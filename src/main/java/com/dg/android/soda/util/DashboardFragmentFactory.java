/*
 * Picks and configures the dashboard fragment from the dashboard_type navigation preference,
 * falling back to BoardEnum's default type when it is unset. Both methods set the layout-toggle
 * icon from the current theme and show or hide the activity's create, collapse and toggle-collapse
 * actions to match the type. newInstance builds a new fragment, while renewFragment marks an
 * existing one as restored and reapplies the same toolbar state.
 */
package com.dg.android.soda.util;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.MainActivity;
import com.dg.android.soda.ui.fragment.AbstractDashboardFragment;
import com.dg.android.soda.ui.fragment.ExpandableDashboardFragment;
import com.dg.android.soda.ui.fragment.TabbedDashboardFragment;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.model.enums.BoardEnum;

public class DashboardFragmentFactory {

    /**
     * The Expandable type shows both collapse actions, the Tabbed type hides them, and both types
     * hide create. A stored string matching neither type throws IllegalArgumentException instead
     * of falling back to the default.
     */
    public static AbstractDashboardFragment newInstance(MainActivity activity, boolean showCompleted) {
        SharedPreferences navPrefs = PrefsHelper.getNavigation(activity);
        String defaultLayoutType = navPrefs.getString(PrefKeys.dashboard_type.name(), BoardEnum.DashboardType.getDefaultValue().name());

        // Expandable List
        if (BoardEnum.DashboardType.Expandable.name().equals(defaultLayoutType)) {
            ((ImageView) activity.findViewById(R.id.action_menu_toggle_dashboard_layout)).setImageResource(UIUtils.getThemeResourceId(activity, R.attr.ic_expandable_list));
            // The icon is resolved through a theme attribute, so it follows the active theme.
            activity.findViewById(R.id.action_menu_create_item).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_toggle_collapse).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.action_menu_collapse).setVisibility(View.VISIBLE);
            return ExpandableDashboardFragment.newInstance(showCompleted);

        } else if (BoardEnum.DashboardType.Tabbed.name().equals(defaultLayoutType)) {
            ((ImageView) activity.findViewById(R.id.action_menu_toggle_dashboard_layout)).setImageResource(UIUtils.getThemeResourceId(activity, R.attr.ic_tabbed_list));
            activity.findViewById(R.id.action_menu_toggle_collapse).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_collapse).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_create_item).setVisibility(View.GONE);
            return TabbedDashboardFragment.newInstance(showCompleted);
        } else {
            throw new IllegalArgumentException(String.format("Unexpected dashboard type: %s", defaultLayoutType));
        }
    }

    /**
     * The fragment must be an AbstractDashboardFragment, or the cast throws ClassCastException.
     * Unlike newInstance, an unknown type here falls through without error and leaves the toolbar
     * unchanged.
     */
    public static void renewFragment(MainActivity activity, Fragment fragment) {
        ((AbstractDashboardFragment) fragment).setRestored(true);

        SharedPreferences navPrefs = PrefsHelper.getNavigation(activity);
        String defaultLayoutType = navPrefs.getString(PrefKeys.dashboard_type.name(), BoardEnum.DashboardType.getDefaultValue().name());

        // Expandable List
        if (BoardEnum.DashboardType.Expandable.name().equals(defaultLayoutType)) {
            ((ImageView) activity.findViewById(R.id.action_menu_toggle_dashboard_layout)).setImageResource(UIUtils.getThemeResourceId(activity, R.attr.ic_expandable_list));
            activity.findViewById(R.id.action_menu_create_item).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_toggle_collapse).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.action_menu_collapse).setVisibility(View.VISIBLE);
        } else if (BoardEnum.DashboardType.Tabbed.name().equals(defaultLayoutType)) {
            ((ImageView) activity.findViewById(R.id.action_menu_toggle_dashboard_layout)).setImageResource(UIUtils.getThemeResourceId(activity, R.attr.ic_tabbed_list));
            activity.findViewById(R.id.action_menu_toggle_collapse).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_collapse).setVisibility(View.GONE);
            activity.findViewById(R.id.action_menu_create_item).setVisibility(View.GONE);
        }
    }
}

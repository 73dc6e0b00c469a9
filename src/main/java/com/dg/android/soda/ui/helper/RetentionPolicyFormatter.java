/*
 * Turns a retention-policy number into display text: -1 uses app defaults, 0 prevents auto purge,
 * and other values use a plural string.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;

import com.dg.android.soda.R;

public final class RetentionPolicyFormatter {

    private RetentionPolicyFormatter() { }

    public static String format(Context context, int value) {
        String description;

        if (value == -1) {
            description = context.getString(R.string.use_app_defaults);
        } else if (value == 0) {
            description = context.getString(R.string.prevent_auto_purge);
        } else {
            // The value both picks the plural form and fills the count, so 30 selects the form for
            // 30.
            description = context.getResources().getQuantityString(R.plurals.auto_purge_value, value, value);
        }

        return description;
    }
}

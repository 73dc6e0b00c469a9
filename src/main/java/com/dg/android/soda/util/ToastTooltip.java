/*
 * Shows a view's content description as a long toast so it acts like a tooltip.
 */
package com.dg.android.soda.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

public class ToastTooltip {
    private ToastTooltip() {
    }

    public static boolean ToastImageContentDescriptor(View view) {
        CharSequence contentDescription = view.getContentDescription();
        // Returns false and shows nothing when the description is null or empty.
        if (TextUtils.isEmpty(contentDescription)) {
            return false;
        }
        Toast.makeText(view.getContext(), contentDescription, Toast.LENGTH_LONG).show();
        return true;
    }
}

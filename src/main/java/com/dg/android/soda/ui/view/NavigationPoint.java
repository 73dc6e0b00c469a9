package com.dg.android.soda.ui.view;

import android.graphics.Point;

/**
 * The display size (x, y) together with the width of the dashboard drawer, shared by the views
 * that slide the content aside to uncover the dashboard.
 */
public class NavigationPoint extends Point {

    /**
     * Width in pixels of the dashboard drawer; the open content is moved this far to the right.
     */
    public int boardWidth;
}

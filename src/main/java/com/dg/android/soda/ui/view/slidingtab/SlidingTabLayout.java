/*
 * Builds one tab per pager page inside a horizontal scroll view and keeps tabs and pager in step
 * in both directions. A private page change listener registered on the pager moves the indicator
 * line of the inner tab strip and scrolls the row as pages scroll, then forwards each event to the
 * optional outside listener, while tab clicks call back into the pager. The tab strip is the
 * scroll view's only child, and its child at index i is the tab for page i, which the lookups by
 * position rely on.
 */
package com.dg.android.soda.ui.view.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tabs for the pages of a {@link ViewPager}. Each tab shows the page title
 * and, when the adapter is an {@link IconTabProvider}, the page icon; a page without title gets
 * an icon-only tab. A line under the tabs follows the pager as it scrolls, and tapping a tab
 * moves the pager to its page, smoothly or at once as set by {@link #setSmoothScroll(boolean)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Implemented by a pager adapter whose tabs show icons.
     */
    public interface IconTabProvider {
        /**
         * @return the drawable resource id of the page's icon, or -1 for none
         */
        int getPageIconResId(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final TabStrip mTabStrip;
    /**
     * Pixels kept free to the left of a scrolled-to tab so part of the tab before it stays
     * visible; 24 dp at density 2 gives 48 px.
     */
    private final int mTitleOffset;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * One listener instance for the object's lifetime, so the same object can be removed from an
     * old pager when a new one is bound.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();
    private boolean mSmoothScroll = true;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the tab strip to at least the view's width when the tabs
        // together are narrower than it.
        setFillViewport(true);
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets whether a tab click scrolls the pager smoothly to the page.
     */
    public void setSmoothScroll(boolean smoothScroll) {
        mSmoothScroll = smoothScroll;
    }

    /**
     * Sets the listener told of the pager's page changes, after the tabs were updated.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Binds the tabs to the pager, rebuilding them from its adapter; call again after the
     * adapter's pages changed.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detached first so the previous pager no longer moves these tabs.
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        IconTabProvider iconProvider = adapter instanceof IconTabProvider ? (IconTabProvider) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title);
            int iconResId = iconProvider != null ? iconProvider.getPageIconResId(i) : -1;
            // Only positive ids count as icons, so -1 and 0 both give a text-only tab.
            if (iconResId > 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                if (!TextUtils.isEmpty(title)) {
                    // The gap between icon and text reuses the tab's top padding (8 dp from
                    // createTabView); an icon-only tab gets no gap.
                    tab.setCompoundDrawablePadding(tab.getPaddingTop());
                }
            }
            // Each listener keeps its own copy of the index and reads mViewPager at click time.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position, mSmoothScroll);
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page once all tabs exist, setting the indicator and the scroll
        // position.
        selectTab(mViewPager.getCurrentItem());
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        TypedValue outValue = new TypedValue();
        // The theme's selectable item background gives tabs press feedback; if the attribute does
        // not resolve, the tab keeps no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }
        int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // Offset 0 puts the indicator fully under this tab, with no slide toward the next one.
        mTabStrip.onViewPagerPageChanged(position, 0f);
        scrollToTab(position, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View tab = mTabStrip.getChildAt(tabIndex);
        if (tab == null) {
            return;
        }
        int targetScrollX = tab.getLeft() + positionOffset;
        // The first tab at rest scrolls to its own left edge; any other tab, or any tab mid-swipe,
        // is shown mTitleOffset further left. Example: tab left 300, offset 0, title offset 48
        // gives scrollTo(252). HorizontalScrollView clamps targets outside its scroll range.
        if (tabIndex > 0 || positionOffset > 0) {
            // keep a bit of the previous tab in sight
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View tab = mTabStrip.getChildAt(position);
            // positionOffset is the fraction swiped toward page position+1, turned into pixels of
            // this tab's width: 0.5 on a 200 px tab scrolls 100 px past its left edge.
            scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a change made at rest from one made during a drag or
            // settle.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // When idle the indicator and scroll jump to the new tab at once; otherwise only the
            // selected flags change and onPageScrolled keeps moving the indicator and the row.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                selectTab(position);
            } else {
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    mTabStrip.getChildAt(i).setSelected(i == position);
                }
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tab views, drawing the selection line under the selected tab and a thin
     * border along its bottom.
     */
    private static class TabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int BORDER_THICKNESS_DIPS = 1;
        private static final int BORDER_ALPHA = 0x26;

        private final Paint mIndicatorPaint = new Paint();
        private final Paint mBorderPaint = new Paint();
        private final int mIndicatorThickness;
        private final int mBorderThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw unless this flag is cleared, and onDraw is where the
            // border and indicator are drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // Dips become pixels by the display density; 3 dp at density 2 is 6 px.
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
            mBorderThickness = (int) (BORDER_THICKNESS_DIPS * density);

            int color = Color.GRAY;
            TypedValue value = new TypedValue();
            // The theme's accent is used only when it resolves to a plain colour value; otherwise
            // the gray default stays.
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = value.data;
            }
            mIndicatorPaint.setColor(color);
            // The border is the indicator colour with its alpha replaced by BORDER_ALPHA, so it is
            // a faint line of the same hue.
            mBorderPaint.setColor(Color.argb(BORDER_ALPHA, Color.red(color), Color.green(color),
                    Color.blue(color)));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            canvas.drawRect(0, height - mBorderThickness, getWidth(), height, mBorderPaint);

            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // The indicator edges are interpolated toward the next tab: left 0, right 200, next
            // tab 200 to 350, offset 0.5 give 100 to 275. On the last tab there is no next view
            // and the offset is ignored.
            if (mSelectionOffset > 0f && next != null) {
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }
    }
}

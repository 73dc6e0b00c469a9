package com.dg.android.soda.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.TriggerBoardListSelection;

/**
 * The content of the main screen, lying over the dashboard. Opening the drawer slides the content
 * {@link NavigationPoint#boardWidth} pixels to the right, uncovering the dashboard; closing slides
 * it back.
 * <p>
 * While the drawer is closed the dashboard is not refreshed: the activity leaves a pending board
 * list refresh and board list selection in the public fields, and they are applied when the drawer
 * opens again.
 */
public class ContentLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 250;

    /**
     * Set while closed when the board list changed; the dashboard is refreshed on opening.
     */
    public boolean isBoardRefreshRequired;

    /**
     * Board list selection stashed while closed; it is posted on opening.
     */
    public Long mBoardId;
    public Long mBoardListId;
    public Integer mBoardListPosition;

    private NavigationPoint mNavigationPoint;
    private boolean mOpen;
    private Animator mAnimator;

    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationPoint(NavigationPoint navigationPoint) {
        mNavigationPoint = navigationPoint;
        if (mOpen && mAnimator == null) {
            setTranslationX(getOpenOffset());
        }
    }

    /**
     * Opens the drawer at once.
     */
    public void open() {
        cancelAnimation();
        mOpen = true;
        setTranslationX(getOpenOffset());
        applyPendingBoardChanges();
    }

    /**
     * Closes the drawer at once.
     */
    public void close() {
        cancelAnimation();
        mOpen = false;
        setTranslationX(0);
    }

    public void animateOpen() {
        if (mOpen) {
            return;
        }
        animateTo(true);
        applyPendingBoardChanges();
    }

    public void animateClose() {
        if (!mOpen) {
            return;
        }
        animateTo(false);
    }

    public void animateToggle() {
        if (mOpen) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    /**
     * @return true if the drawer is open or opening
     */
    public boolean isOpen() {
        return mOpen;
    }

    /**
     * @return true if the drawer is closed and not moving
     */
    public boolean isClose() {
        return !mOpen && mAnimator == null;
    }

    /**
     * @return true while the drawer is closing
     */
    public boolean isClosing() {
        return !mOpen && mAnimator != null;
    }

    private int getOpenOffset() {
        return mNavigationPoint != null ? mNavigationPoint.boardWidth : 0;
    }

    private void animateTo(boolean open) {
        cancelAnimation();
        mOpen = open;
        Animator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, getTranslationX(),
                open ? getOpenOffset() : 0);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) {
                    mAnimator = null;
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            Animator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Applies what the activity deferred while the drawer was closed.
     */
    private void applyPendingBoardChanges() {
        if (isBoardRefreshRequired) {
            isBoardRefreshRequired = false;
            getContext().getContentResolver().notifyChange(
                    UiNotifyChangeProvider.getForceUpdateBoardlist(), null);
        }
        if (mBoardId != null && mBoardListId != null && mBoardListPosition != null) {
            BusProvider.getInstance().post(new TriggerBoardListSelection(getContext(), mBoardId,
                    mBoardListId, mBoardListPosition, true));
        }
        mBoardId = null;
        mBoardListId = null;
        mBoardListPosition = null;
    }
}

/*
 * Stand-in for the FabToolbar library's FabToolbar: a floating action button that, when tapped, turns
 * into a toolbar. The button is the first child; the toolbar content is what the layout puts inside
 * (the second child on), hidden until the button is tapped and hidden again by hide().
 */
package com.github.alexkolpa.fabtoolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class FabToolbar extends FrameLayout {

    private static final int DEFAULT_COLOR = 0xFF2196F3;

    private final ImageButton mButton;
    private final GradientDrawable mButtonBackground;
    private int mColor = DEFAULT_COLOR;

    public FabToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        int size = dp(56);
        int margin = dp(16);
        mButtonBackground = new GradientDrawable();
        mButtonBackground.setShape(GradientDrawable.OVAL);
        mButtonBackground.setColor(mColor);
        mButton = new ImageButton(context);
        mButton.setBackground(mButtonBackground);
        mButton.setImageResource(android.R.drawable.ic_input_add);
        mButton.setColorFilter(Color.WHITE);
        mButton.setElevation(dp(6));
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        addView(mButton, params);
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
        applyColor();
    }

    /**
     * Colors the button and the toolbar.
     */
    public void setColor(int color) {
        mColor = color;
        applyColor();
    }

    private void applyColor() {
        mButtonBackground.setColor(mColor);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(mColor);
        }
    }

    /**
     * Turns the button into the toolbar.
     */
    private void show() {
        mButton.setVisibility(View.GONE);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(View.VISIBLE);
            child.setAlpha(0f);
            child.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Turns the toolbar back into the button.
     */
    public void hide() {
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.animate().cancel();
            child.setVisibility(View.GONE);
        }
        mButton.setVisibility(View.VISIBLE);
    }
}

package com.dg.android.soda.ui.view;

import android.content.Context;
import android.text.method.ArrowKeyMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that turns web addresses, e-mail addresses and phone numbers into links whenever
 * its text is set, as long as linkify is on.
 */
public class MyEditText extends EditText {

    private boolean mLinkify;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns linking on or off; it applies from the next {@link #setText(CharSequence)}.
     */
    public void setLinkify(boolean linkify) {
        mLinkify = linkify;
        if (!linkify) {
            setMovementMethod(ArrowKeyMovementMethod.getInstance());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (mLinkify) {
            Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
    }
}

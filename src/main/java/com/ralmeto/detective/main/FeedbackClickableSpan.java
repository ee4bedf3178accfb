/*
 * A ClickableSpan that keeps the word it covers and hands it to the callback when tapped. It draws
 * the word in the paint's link color without an underline.
 */
package com.ralmeto.detective.main;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class FeedbackClickableSpan extends ClickableSpan {

    public FeedbackClickableSpanImpl impl;

    public interface FeedbackClickableSpanImpl {
        void onClick(String string);
    }

    public String str;

    public FeedbackClickableSpan(String string, FeedbackClickableSpanImpl impl) {
        str = string;
        this.impl = impl;
    }

    @Override
    public void onClick(View widget) {
        impl.onClick(str);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}

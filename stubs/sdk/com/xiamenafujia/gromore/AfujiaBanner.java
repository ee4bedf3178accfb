// Stand-in for the banner ad of an outside ad SDK wrapper that no reachable registry serves.
// Instead of an ad it puts a small grey placeholder label in the container.
package com.xiamenafujia.gromore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AfujiaBanner {

    private static final String PLACEHOLDER_TAG = "ad_banner_placeholder";
    private static AfujiaBanner sInstance;

    private LinearLayout mContainer;

    public AfujiaBanner(LinearLayout container, Activity activity) {
        mContainer = container;
    }

    private AfujiaBanner() {
    }

    /** The shared instance keeps no container, so it holds no activity. */
    public static synchronized AfujiaBanner getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AfujiaBanner();
        }
        return sInstance;
    }

    public void addBanner(LinearLayout container) {
        addPlaceholder(container);
    }

    public void loadBannerAd() {
        addPlaceholder(mContainer);
    }

    public void onDestroy() {
        if (mContainer != null) {
            View placeholder = mContainer.findViewWithTag(PLACEHOLDER_TAG);
            if (placeholder != null) {
                mContainer.removeView(placeholder);
            }
            mContainer = null;
        }
    }

    /** Adds the label unless the container already shows one. */
    private static void addPlaceholder(LinearLayout container) {
        if (container == null || container.findViewWithTag(PLACEHOLDER_TAG) != null) {
            return;
        }
        TextView label = new TextView(container.getContext());
        label.setTag(PLACEHOLDER_TAG);
        label.setText("广告");
        label.setTextSize(12);
        label.setTextColor(Color.GRAY);
        label.setGravity(Gravity.CENTER);
        container.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}

// Stand-in for the interstitial ad of an outside ad SDK wrapper that no reachable registry serves.
// Ads are not rebuilt: loading and showing only log.
package com.xiamenafujia.gromore;

import android.app.Activity;
import android.util.Log;

public class AfujiaInterstitialFull {

    private static final String TAG = "AdStandIn";
    private static AfujiaInterstitialFull sInstance;

    public static synchronized AfujiaInterstitialFull getInstance() {
        if (sInstance == null) {
            sInstance = new AfujiaInterstitialFull();
        }
        return sInstance;
    }

    public void load(Activity activity) {
        Log.d(TAG, "interstitial load (no ad)");
    }

    public void showInterstitialFull(Activity activity) {
        Log.d(TAG, "interstitial show (no ad)");
    }

    public void onDestroy() {
    }
}

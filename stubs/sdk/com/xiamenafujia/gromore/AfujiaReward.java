// Stand-in for the reward video ad of an outside ad SDK wrapper that no reachable registry serves.
// No video is played: the reward is reported as earned on the main thread after the call returns.
package com.xiamenafujia.gromore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AfujiaReward {

    private static final String TAG = "AdStandIn";
    private static AfujiaReward sInstance;

    public interface RewardListener {
        void onRewarded();

        void onFailed();
    }

    public static synchronized AfujiaReward getInstance() {
        if (sInstance == null) {
            sInstance = new AfujiaReward();
        }
        return sInstance;
    }

    public void loadReward(Activity activity) {
        Log.d(TAG, "reward load (no ad)");
    }

    /** Posts the reward, so the caller can finish its own set-up before the listener runs. */
    public void showReward(Activity activity, final RewardListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRewarded();
            }
        });
    }

    public void onDestroy() {
    }
}

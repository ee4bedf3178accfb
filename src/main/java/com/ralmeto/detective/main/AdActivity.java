/*
 * Adds two server-facing actions to ActionBaseActivity. showAd() asks the AfujiaReward singleton
 * for a reward video and maps its two callbacks onto adShowSucceed() and adShowError(). Those two
 * hooks forward to the VideoShowListener if one is set, and subclasses can override them.
 * addScore() sends the score change as an encoded GET; on a valid answer with status 1 it saves
 * the returned total and broadcasts MeFragment's refresh action.
 */
package com.ralmeto.detective.main;

import android.content.Intent;

import com.google.gson.Gson;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.AfujiaReward;

import okhttp3.Call;

/**
 * A screen that can show the reward video and change the user's score. The video reports back
 * through adShowSucceed / adShowError and the listener set with setOnVideoShowListener.
 */
public class AdActivity extends ActionBaseActivity {

    public interface VideoShowListener {
        void onSucceed();

        void onError();
    }

    /**
     * Only one listener is kept: setting another replaces it, and with none set the video result
     * is dropped.
     */
    private VideoShowListener mVideoShowListener;

    public void setOnVideoShowListener(VideoShowListener listener) {
        mVideoShowListener = listener;
    }

    public void showAd() {
        AfujiaReward.getInstance().showReward(this, new AfujiaReward.RewardListener() {
            @Override
            public void onRewarded() {
                adShowSucceed();
            }

            @Override
            public void onFailed() {
                adShowError();
            }
        });
    }

    /**
     * The reward video that reveals an analysis.
     */
    public void getAnalysis() {
        showAd();
    }

    protected void adShowSucceed() {
        if (mVideoShowListener != null) {
            mVideoShowListener.onSucceed();
        }
    }

    protected void adShowError() {
        if (mVideoShowListener != null) {
            mVideoShowListener.onError();
        }
    }

    /**
     * Adds score (negative takes off) on the server, stores the new score and tells MeFragment.
     */
    public void addScore(int score) {
        // The parameters are joined as a plain query and then encoded as a whole into auth. For
        // example, user id 3 and score -2 give userid=3&score=-2.
        String key = "userid=" + SharedPreferencesUtils.getParam(this, "userid", "") + "&score=" + score;
        HttpUtils.sendGet("https://api.example/index.php/Detective/Api/addScore?auth=" + UCenterUtils.encode(key, "YOUR_AUTH_KEY"), new HttpListener() {
            @Override
            public void onResponse(String response, int id, int code) {
                if (!Utils.isGoodJson(response)) {
                    return;
                }
                Login login = new Gson().fromJson(response, Login.class);
                // The total returned by the server is what gets stored, not the local value plus
                // score, so the saved score follows the server.
                if (login.status == 1) {
                    SharedPreferencesUtils.setParam(AdActivity.this, "score", login.data.score);
                    sendBroadcast(new Intent(MeFragment.RefreshBroadcastReceiver.BROADCAST_ACTION));
                }
            }

            @Override
            public void onError(Call call, Exception e, int id, int code) {

            }
        }, 100);
    }
}

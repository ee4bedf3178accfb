/*
 * Screen that lets the user earn points by watching a video. onCreate fills in the inherited back
 * icon and title, sets the layout and shows the tv_look button only when the stored SHENHE value
 * reads 0. Tapping that button registers a video listener and only then calls showAd.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralmeto.detective.R;
import com.xiamenafujia.gromore.SPUtils;

public class GetScoreActivity extends AdActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mIvBack.setVisibility(View.VISIBLE);
        mTvTitle.setText("如何获得学分");
        setContentView(R.layout.activity_getscore);
        this.findViewById(R.id.tv_look).setOnClickListener(this);
        // The default passed here is 1, so the button is only shown when a 0 has been stored.
        // INVISIBLE still keeps the button's space in the layout.
        if ((int)SPUtils.get(this,"SHENHE",1)==0){
            this.findViewById(R.id.tv_look).setVisibility(View.VISIBLE);
        }else {
            this.findViewById(R.id.tv_look).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click goes to the parent class first; only the tv_look id is handled here.
        super.onClick(v);
        if (v.getId() == R.id.tv_look){
            // The listener is set before showAd() so it is in place when the video reports back. A
            // finished video adds 10 through addScore.
            setOnVideoShowListener(new VideoShowListener() {
                @Override
                public void onSucceed() {
                    addScore(10);
                }
                @Override
                public void onError() {
                    Toast.makeText(GetScoreActivity.this, "视频加载失败", Toast.LENGTH_SHORT).show();
                }
            });
            showAd();
        }
    }
}

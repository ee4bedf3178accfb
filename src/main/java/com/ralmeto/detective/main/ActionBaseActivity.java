package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralmeto.detective.R;

/**
 * A screen with the app's own action bar: a title, a back word that finishes the screen and a
 * share word. They exist from onCreate on, before the subclass sets its content.
 */
public class ActionBaseActivity extends BaseActivity implements View.OnClickListener {

    protected TextView mTvTitle;
    protected View mIvBack;
    protected View mIvShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        View bar = actionBar.getCustomView();
        mTvTitle = bar.findViewById(R.id.action_bar_title);
        mIvBack = bar.findViewById(R.id.action_bar_back);
        mIvShare = bar.findViewById(R.id.action_bar_share);
        mIvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_back) {
            finish();
        }
    }
}

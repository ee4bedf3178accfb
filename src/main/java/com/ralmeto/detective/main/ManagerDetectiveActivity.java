/*
 * Review-management list of Social items, loaded page by page with pull-to-refresh and load-more.
 * Each request adds the stored userid to the query. Replies go through onResponse or onError,
 * which dismiss the spinner and stop both refresh states. A good reply clears the list on page 1
 * and appends on later pages. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy restarts the refresh whenever a matching broadcast arrives, and takeOnRefresh does the
 * same for callers holding the activity. The add button opens AddSocialActivity.
 */
package com.ralmeto.detective.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

import okhttp3.Call;

public class ManagerDetectiveActivity extends ActionBaseActivity implements HttpListener, XRefreshView.XRefreshViewListener, View.OnClickListener {

    private View rootView;

    /**
     * Stays 0 until onRefresh sets it to 1. A load-more before the first reply sees 0 < 0 as false
     * and only shows the toast.
     */
    private int page;
    /**
     * Set from each good reply and used as the upper bound in onLoadMore.
     */
    private int totalPage;
    private RecyclerView mRecyclerView;
    private XRefreshView mXRefreshView;
    private ArrayList<Social.SocialItem> lists = new ArrayList<>();
    private ManagerRecyclerViewAdapter adapter;
    private KProgressHUD mKProgressHUD;
    private RefreshBroadcastReceiver mRefreshBroadcastReceiver;

    /**
     * Declared as an inner, non-static class so it can reach this activity's mXRefreshView. Each
     * instance is tied to the activity that created it.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts sent with exactly this action string match the filter registered in
         * onCreate.
         */
        public static final String BROADCAST_ACTION = "com.ralmeto.detective";
        @Override
        public void onReceive(Context context, Intent intent) {
            mXRefreshView.startRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydetective);
        initView();
        mRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
        // Registered after initView, so mXRefreshView already exists when a broadcast arrives.
        registerReceiver(mRefreshBroadcastReceiver, new IntentFilter(RefreshBroadcastReceiver.BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Leaving the receiver registered would keep this
        // activity reachable after it is destroyed.
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    private void initView() {
        mTvTitle.setText("审核管理");
        mIvBack.setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_social_add).setOnClickListener(this);
        mXRefreshView = findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);
        mRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new ManagerRecyclerViewAdapter(lists, this);
        mRecyclerView.setAdapter(adapter);
        mXRefreshView.startRefresh();
    }

    private void initData(int page) {
        // The plain query is "page=N&code=<language>&userid=<id>", with userid read from
        // preferences and "0" used when none is stored. For page 1 and userid 42 it reads
        // "page=1&code=...&userid=42".
        String url = "https://app.example/index.php/Detective/Api/getManagerList?auth=" + UCenterUtils.encode("page=" + page + "&code=" + Utils.lang() + "&userid=" + SharedPreferencesUtils.getParam(this, "userid", "0"), "YOUR_AUTH_KEY");
        HttpUtils.sendGet(url, this, 100);

        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("加载中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }


    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }

    @Override
    public void onError(Call call, Exception e, int id, int code) {
        // Both refresh states are stopped, since the failed request may have come from a pull-down
        // or a load-more.
        mXRefreshView.stopLoadMore();
        mXRefreshView.stopRefresh();
        mKProgressHUD.dismiss();
        // A failed page is asked for again by the next load-more.
        if (page > 1) {
            page--;
        }
    }

    @Override
    public void onResponse(String response, int id, int code) {
        mKProgressHUD.dismiss();
        if (!Utils.isGoodJson(response)) {
            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
            return;
        }
        // Page 1 comes from onRefresh, including a refresh started by the broadcast, so the old
        // rows are replaced.
        if (page == 1) {
            lists.clear();
        }
        Social socialList = new Gson().fromJson(response, Social.class);
        totalPage = socialList.data.totalPage;
        lists.addAll(socialList.data.socialList);
        adapter.notifyDataSetChanged();
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onRefresh(boolean isPullDown) {

    }

    @Override
    public void onRefresh() {
        // Set before the request so that onResponse clears the list.
        page = 1;
        initData(1);
    }

    @Override
    public void onLoadMore(boolean isSilence) {
        // Example: with page 1 and totalPage 2, page 2 is requested. The next load-more sees 2 < 2
        // as false and shows the "all loaded" toast.
        if (page < totalPage) {
            page++;
            initData(page);
        } else {
            mXRefreshView.stopLoadMore();
            Toast.makeText(this, "已加载全部内容", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onClick(View v) {
        // Every click goes to ActionBaseActivity first; only the add button is handled here.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.fragment_social_add) {
            startActivity(new Intent(this, AddSocialActivity.class));
        }
    }

    /**
     * Public entry point that runs the same full reload as the broadcast receiver.
     */
    public void takeOnRefresh() {
        mXRefreshView.startRefresh();
    }
}

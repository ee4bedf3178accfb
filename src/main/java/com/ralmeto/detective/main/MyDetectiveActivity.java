/*
 * Shows the signed-in user's own posts in a paged list with pull-to-refresh and load-more. A
 * refresh sets page to 1 and a load-more increments it while it is below totalPage, and both go
 * through initData, which sends a GET with the encoded parameters and shows a spinner. onResponse
 * clears the list only for page 1, appends the returned items and notifies the adapter, which
 * holds the same list instance. A receiver registered in onCreate and unregistered in onDestroy
 * starts a refresh when the matching broadcast arrives, and the add button opens
 * AddSocialActivity.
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

/**
 * 我的探案
 */
public class MyDetectiveActivity extends ActionBaseActivity implements HttpListener, XRefreshView.XRefreshViewListener, View.OnClickListener {
    /**
     * Holds the page last requested: 1 after a refresh, raised before each load-more request, and
     * lowered again by onError when that request fails.
     */
    private int page;//页码
    private RecyclerView mRecyclerView;//列表
    private MySocialRecyclerViewAdapter adapter;

    /**
     * The adapter is given this same instance, so responses change it in place and then notify;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<Social.SocialItem> lists = new ArrayList<>();
    private View rootView;

    private XRefreshView mXRefreshView;
    private KProgressHUD mKProgressHUD;
    private RefreshBroadcastReceiver mRefreshBroadcastReceiver;
    /**
     * Page count from the last good response; it starts at 0, so a load-more before any response
     * only stops and shows the all-loaded toast.
     */
    private int totalPage;

    /**
     * An inner class rather than a static one, so it can reach this activity's refresh view.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        // 自定义广播的Action
        public static final String BROADCAST_ACTION = "com.ralmeto.detective";

        @Override
        public void onReceive(Context context, Intent intent) {
                    // Starts the same refresh that initView uses for the first load.
                    mXRefreshView.startRefresh();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydetective);
        initView();
        mRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
        // Must stay paired with the unregisterReceiver call in onDestroy, which throws if this
        // receiver was never registered.
        registerReceiver(mRefreshBroadcastReceiver, new IntentFilter(RefreshBroadcastReceiver.BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshBroadcastReceiver);
    }

    /**
     * 界面初始化
     */
    private void initView() {

        mTvTitle.setText("我的探案");
        mIvBack.setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_social_add).setOnClickListener(this);

        mXRefreshView = findViewById(R.id.custom_view);
        // With load-more enabled, scrolling to the end calls onLoadMore.
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);


        // 列表
        mRecyclerView = findViewById(R.id.recyclerView);
        // 创建线性布局
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // 给RecyclerView设置布局管理器
        mRecyclerView.setLayoutManager(mLayoutManager);
        // 创建适配器，并且设置
        adapter = new MySocialRecyclerViewAdapter(lists, this);
        mRecyclerView.setAdapter(adapter);



        // Loads the first page as soon as the screen opens.
        mXRefreshView.startRefresh();




    }


    /**
     * 加载数据
     */
    private void initData(int page) {

        // 创建请求参数
        String param = "page=" + page + "&code=" + Utils.lang() + "&userid=" + SharedPreferencesUtils.getParam(this, "userid", "0");

        // 发送请求，参数加密后放在auth中
        HttpUtils.sendGet("https://api.example/index.php/Detective/Api/getMySocialList?auth=" + UCenterUtils.encode(param, "YOUR_AUTH_KEY"), this, 100);

        // 设置旋转框，
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("加载中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    public void onError(Call call, Exception e, int id, int code) {
        mXRefreshView.stopLoadMore();
        mXRefreshView.stopRefresh();
        // The spinner is created only in initData, so this handler expects a request to have been
        // sent from there.
        mKProgressHUD.dismiss();
        // A failed page is asked for again by the next load-more.
        if (page > 1) {
            // For example, with totalPage 3 a load-more moves page from 2 to 3; if that request
            // fails, page returns to 2.
            page--;
        }
    }

    @Override
    public void onResponse(String response, int id, int code) {
        mKProgressHUD.dismiss();

        // A response that is not valid JSON only stops both spinners; the list keeps its rows.
        if (!Utils.isGoodJson(response)) {

            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
            return;
        }

        // Only the first page replaces the rows; every later page is appended below them.
        if (page == 1) {

            lists.clear();

        }

        Social social = new Gson().fromJson(response, Social.class);
        // onLoadMore compares page against this value to decide whether another request is sent.
        totalPage = social.data.totalPage;
        lists.addAll(social.data.socialList);
        adapter.notifyDataSetChanged();

        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        page = 1;
        initData(1);
    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }

    @Override
    public void onRefresh(boolean isPullDown) {

    }


    @Override
    public void onLoadMore(boolean isSilence) {
        // With totalPage 3 and page 2 it requests page 3; with page 3 it sends nothing and shows
        // the toast instead.
        if(page<totalPage) {
            page++;
            initData(page);
        }else{
            mXRefreshView.stopLoadMore();
            Toast.makeText(this, "已加载全部内容", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The add button opens the screen for writing a new post.
        switch (v.getId()) {
            case R.id.fragment_social_add:
                Intent intent = new Intent(this, AddSocialActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}

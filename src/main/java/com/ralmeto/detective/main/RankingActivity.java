/*
 * Shows the ranking as one list fetched in a single request, with no paging. initView turns
 * load-more off and starts a refresh. onRefresh calls initData, which sends the GET and shows a
 * spinner. onResponse replaces the whole list that the adapter shares and notifies it, and onError
 * only dismisses the spinner and stops the refresh.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.model.Ranking;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 排行
 */
public class RankingActivity extends ActionBaseActivity implements HttpListener, XRefreshView.XRefreshViewListener {
    private RecyclerView mRecyclerView;//列表
    private RankingRecyclerViewAdapter adapter;


    /**
     * Package-private and shared by reference with the adapter, which reads it on every bind.
     */
    ArrayList<Login.Data> lists = new ArrayList<>();
    private View rootView;

    private XRefreshView mXRefreshView;
    private KProgressHUD mKProgressHUD;
    private int totalPage;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking_activity);
        initView();
    }

    /**
     * 界面初始化
     */
    private void initView() {

        mTvTitle.setText("排行榜");
        mIvBack.setVisibility(View.VISIBLE);

        mXRefreshView = findViewById(R.id.custom_view);
        // Load-more is off because the whole ranking arrives in one response, and onLoadMore does
        // nothing.
        mXRefreshView.setPullLoadEnable(false);
        mXRefreshView.setXRefreshViewListener(this);


        // 列表
        mRecyclerView = findViewById(R.id.recyclerView);
        // 创建线性布局
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // 给RecyclerView设置布局管理器
        mRecyclerView.setLayoutManager(mLayoutManager);
        // 创建适配器，并且设置
        adapter = new RankingRecyclerViewAdapter(lists, this);
        mRecyclerView.setAdapter(adapter);



        mXRefreshView.startRefresh();


    }


    /**
     * 加载数据
     */
    private void initData(int page) {

        // The page argument goes only into the request id passed back to the listener; the URL
        // carries no parameters.
        HttpUtils.sendGet("https://api.example/index.php/Detective/Api/getRanking", this, page);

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
    public void onRefresh() {


                // 100 is just the request id handed to HttpUtils.
                initData(100);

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

    }

    @Override
    public void onError(Call call, Exception e, int id, int code) {
        mKProgressHUD.dismiss();
        mXRefreshView.stopRefresh();

    }

    @Override
    public void onResponse(String response, int id, int code) {

        Ranking data = new Gson().fromJson(response, Ranking.class);


            // Each response replaces the full ranking rather than adding to it.
            lists.clear();

            lists.addAll(data.data);
            adapter.notifyDataSetChanged();



        // Dismissed after the list is updated, on the same path as a successful parse.
        mKProgressHUD.dismiss();

        mXRefreshView.stopRefresh();
    }
}

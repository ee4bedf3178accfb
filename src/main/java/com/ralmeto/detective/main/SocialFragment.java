/*
 * Shows a paged feed of social posts with a pull-to-refresh view, parsing each JSON reply with
 * Gson into Social and adding its items to a list shared with SocialRecyclerViewAdapter. The page
 * and totalPage fields hold the paging state: onRefresh resets to page 1, onLoadMore moves on one
 * page while below totalPage, and onResponse and onError update the list and counter. A broadcast
 * receiver registered for the fragment's lifetime starts a refresh from elsewhere, and the add
 * button opens AddSocialActivity.
 */
package com.ralmeto.detective.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

import okhttp3.Call;

public class SocialFragment extends Fragment implements HttpListener, XRefreshView.XRefreshViewListener, View.OnClickListener {
    private View rootView;
    private XRefreshView mXRefreshView;
    private RecyclerView mRecyclerView;
    /**
     * The adapter is given this same list instance in initView, so it must be changed in place
     * with clear and addAll, not reassigned, for notifyDataSetChanged to show the new rows.
     */
    private ArrayList<Social.SocialItem> lists = new ArrayList<>();
    private KProgressHUD mKProgressHUD;
    private SocialRecyclerViewAdapter adapter;
    /**
     * Last requested page, counted from 1. It is set to 1 by onRefresh and raised by onLoadMore,
     * while totalPage comes from the latest good reply and stays 0 until one arrives.
     */
    private int page;
    private int totalPage;

    private RefreshBroadcastReceiver mRefreshBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册Receiver
        mRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
        IntentFilter mRefreshIntentFilter = new IntentFilter();
        //添加需要监听的Action
        mRefreshIntentFilter.addAction(RefreshBroadcastReceiver.BROADCAST_ACTION);
        // Registered on the activity here and removed in onDestroy, so the receiver lives as long
        // as the fragment instance, not just its view.
        getActivity().registerReceiver(mRefreshBroadcastReceiver, mRefreshIntentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消注册
        getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached: a second call detaches it from its old parent and returns
        // it again, so initView and its first refresh run only once per fragment instance.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_social, container, false);
            initView(rootView);
        }
        return rootView;
    }

    public static SocialFragment newInstance() {
        Bundle args = new Bundle();
        SocialFragment fragment = new SocialFragment();
        fragment.setArguments(args);
        return fragment;
    }



    private void initView(View view) {
        view.findViewById(R.id.fragment_social_add).setOnClickListener(this);
        mXRefreshView = view.findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new SocialRecyclerViewAdapter(lists, getActivity());
        mRecyclerView.setAdapter(adapter);
        // Starts the first load as soon as the views are set up, before any user gesture.
        mXRefreshView.startRefresh();
    }

    private void initData(int page) {
        // Page and language go into one query string, which UCenterUtils encodes and sends as the
        // single auth parameter. For example, page 2 gives "page=2&code=" plus Utils.lang(). The
        // 100 is the request id handed back to onResponse or onError.
        String parames = "page=" + page + "&code=" + Utils.lang();
        HttpUtils.sendGet("https://app.example" + "/index.php/Detective/Api/getSocialList" + "?auth=" + UCenterUtils.encode(parames, "YOUR_AUTH_KEY"), this, 100);
        // A new spinner is created for each request and overwrites the previous reference;
        // onResponse and onError dismiss whichever one is current.
        mKProgressHUD = KProgressHUD.create(getActivity())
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
        mKProgressHUD.dismiss();
        // A failed page is asked for again by the next load-more.
        if (page > 1) {
            page--;
        }
    }

    @Override
    public void onResponse(String response, int id, int code) {
        mKProgressHUD.dismiss();
        // A malformed reply leaves the list, page and totalPage unchanged; only the loading
        // indicators are stopped.
        if (!Utils.isGoodJson(response)) {
            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
            return;
        }
        // The list is cleared only once the page-1 reply arrives, so the old feed stays visible
        // during a refresh and is then replaced, while later pages append.
        if (page == 1) {
            lists.clear();
        }
        Social social = new Gson().fromJson(response, Social.class);
        // totalPage is taken from every page's reply, so onLoadMore always compares against the
        // most recent count.
        totalPage = social.data.totalPage;
        lists.addAll(social.data.socialList);
        adapter.notifyDataSetChanged();
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        // Resetting page before the request is what makes onResponse clear the list instead of
        // appending.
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
        // Example: with totalPage 3, two load-mores request pages 2 and 3; the next one finds page
        // equal to totalPage, so it ends the load and shows a toast instead of sending a request.
        if (page < totalPage) {
            page++;
            initData(page);
        } else {
            mXRefreshView.stopLoadMore();
            Toast.makeText(getActivity(), "已加载全部内容", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 自定义广播接收器
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        //Action
        public static final String BROADCAST_ACTION = "com.ralmeto.detective";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets other screens trigger a reload by sending BROADCAST_ACTION; it needs initView
            // to have run, because mXRefreshView is assigned there.
            mXRefreshView.startRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_social_add:
                startActivity(new Intent(getActivity(), AddSocialActivity.class));
                break;
            default:
                break;
        }
    }
}

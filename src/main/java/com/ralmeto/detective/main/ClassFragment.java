/*
 * Lists article items in a RecyclerView inside an XRefreshView, loading them from the server on
 * pull-to-refresh and load-more. Both gestures send the same request through initData and differ
 * only by request code: in onResponse, 100 replaces the list and 101 appends to it. The list is
 * given to RecyclerViewAdapter at setup, and the adapter is told to redraw after each change.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

import okhttp3.Call;

public class ClassFragment extends Fragment implements HttpListener, XRefreshView.XRefreshViewListener{

    private View rootView;
    private RecyclerView mRecyclerView;
    private XRefreshView mXRefreshView;

    private RecyclerViewAdapter adapter;

    private ArrayList<Article.ArticleItem> lists = new ArrayList<>();

    private KProgressHUD mKProgressHUD;

    private int totalPage;

    /**
     * Inflates and sets up the view only once per instance, so initView and the refresh it starts
     * do not repeat when the view is asked for again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the cached view, detaching it from its previous parent
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_class, container, false);
            initView(rootView);
        }
        return rootView;
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static ClassFragment newInstance() {
        Bundle args = new Bundle();
        ClassFragment fragment = new ClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initView(View view) {
        mXRefreshView = view.findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new RecyclerViewAdapter(lists, getActivity());
        mRecyclerView.setAdapter(adapter);
        mXRefreshView.startRefresh();
    }

    @Override
    public void onRefresh() {
        initData(100);
    }

    /**
     * Left empty; loading is driven by onRefresh() and onLoadMore.
     */
    @Override
    public void onRefresh(boolean isPullDown) {

    }

    @Override
    public void onLoadMore(boolean isSilence) {
        initData(101);
    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }

    /**
     * Builds the key from maxpage=10 and the language code, encodes it into the auth parameter,
     * and sends it with the given code so onResponse knows whether to replace or append. Each call
     * stores a new HUD in mKProgressHUD, which the callbacks dismiss.
     */
    private void initData(int reuqestCode) {
        String key = "maxpage="+10+"&code="+Utils.lang();
        String auth = UCenterUtils.encode(key,"AUTH_KEY_PLACEHOLDER");
        String url = "https://api.example/"
                +"index.php/Detective/Api/getArticleData?auth="+auth;
        HttpUtils.sendGet(url, this, reuqestCode);
        mKProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("加载中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    public void onError(Call call, Exception e, int id, int requestCode) {
        // Both the header and the footer are stopped, since this path does not check which gesture
        // is running, so neither is left spinning.
        mXRefreshView.stopLoadMore();
        mXRefreshView.stopRefresh();
        mKProgressHUD.dismiss();
    }

    @Override
    public void onResponse(String response, int id, int requestCode) {
        mKProgressHUD.dismiss();
        // On a bad response, the list is left as it was.
        if (!Utils.isGoodJson(response)) {
            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
            return;
        }
        // 100 is a refresh: replace the list instead of appending
        if (requestCode == 100) {
            lists.clear();
        }
        Gson gson = new Gson();
        Article article = gson.fromJson(response, Article.class);
        totalPage = article.data.totalPage;
        lists.addAll(article.data.list);
        // The adapter was built with this list, so it is redrawn after each change to it.
        adapter.notifyDataSetChanged();
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }
}

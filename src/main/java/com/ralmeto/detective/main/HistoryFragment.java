/*
 * Fragment that shows a paged list of day articles with pull-to-refresh and load-more. initView
 * builds the RecyclerView over the shared lists field and starts a refresh. onRefresh and
 * onLoadMore set the page counter and call initData, which sends an encoded GET request with this
 * fragment as listener and shows a spinner. The reply comes back through onResponse or onError,
 * which dismiss the spinner and stop both refresh states. A good reply replaces the list for page
 * 1 and appends to it for later pages.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.model.DayArticleList;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

import okhttp3.Call;

public class HistoryFragment extends Fragment implements HttpListener, XRefreshView.XRefreshViewListener {
    private XRefreshView mXRefreshView;
    private View rootView;

    /**
     * Stays 0 until the first good reply. Before that, onLoadMore sees page 1 < 0 as false and
     * reports that everything is loaded.
     */
    private int totalPage;
    /**
     * Handed to the adapter in initView. onResponse changes it in place and then calls
     * notifyDataSetChanged so the list redraws.
     */
    private ArrayList<DayArticle.Data> lists = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private DayArticleRecyclerViewAdapter adapter;
    /**
     * The page last requested. onResponse reads it to decide between clearing the list and
     * appending to it.
     */
    private int page = 1;

    private KProgressHUD mKProgressHUD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (rootView != null) {
            // A view kept from an earlier onCreateView may still sit in its old container. Android
            // throws if a view that already has a parent is added again, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_class, container, false);
            // Runs only on the first inflation, so the initial refresh happens once per fragment
            // instance.
            initView(rootView);
        }
        return rootView;
    }

    public static HistoryFragment newInstance() {
        Bundle args = new Bundle();
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initView(View rootView) {
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(getString(R.string.frame2));
        mXRefreshView = rootView.findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new DayArticleRecyclerViewAdapter(lists, getActivity());
        mRecyclerView.setAdapter(adapter);
        mXRefreshView.startRefresh();

    }

    private void initData(int page) {
        // The plain query is "page=N&code=<language>"; for page 2 it reads "page=2&code=..."
        // before encoding.
        String auth = UCenterUtils.encode("page=" + page + "&code=" + Utils.lang(), "YOUR_AUTH_KEY");
        String url = "https://app.example/index.php/Detective/Api/getDayArticleList?auth=" + auth;
        // Request id 100 is passed along, but the callbacks never check it.
        HttpUtils.sendGet(url, this, 100);

        // Each call creates a new spinner and replaces this field, so the callbacks dismiss the
        // most recent one.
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
        // Both refresh states are stopped, because the failed request may have come from either a
        // pull-down or a load-more.
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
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
        // Page 1 comes from onRefresh, so the old rows are dropped and the refresh replaces the
        // list instead of appending to it.
        if (page == 1) {
            lists.clear();
        }
        DayArticleList dayArticleList = new Gson().fromJson(response, DayArticleList.class);
        totalPage = dayArticleList.data.totalPage;
        lists.addAll(dayArticleList.data.dayList);
        adapter.notifyDataSetChanged();
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onRefresh(boolean isPullDown) {

    }

    @Override
    public void onRefresh() {
        // page is reset before the request so that onResponse sees 1 and clears the list.
        page = 1;
        initData(1);
    }

    @Override
    public void onLoadMore(boolean isSilence) {
        // Example: with page 2 and totalPage 3, page becomes 3 and is requested. The next
        // load-more sees 3 < 3 as false and shows the "all loaded" toast.
        if (page < totalPage) {
            page++;
            initData(page);
        } else {
            mXRefreshView.stopLoadMore();
            Toast.makeText(getActivity(), "已加载全部内容", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }
}

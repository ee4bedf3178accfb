/*
 * Shows today's date and the current day article, and opens that article on tap. initView wires
 * the refresh view to this fragment and starts a refresh. onRefresh and onLoadMore call initData,
 * which sends a GET and shows a progress dialog. onResponse or onError then dismiss the dialog and
 * stop the refresh, and a valid JSON reply is parsed into mDayArticle and written to the title and
 * content views. onClick reads mDayArticle, so a logged-in tap before the first good reply does
 * nothing.
 */
package com.ralmeto.detective.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;

public class DayFragment extends Fragment implements HttpListener, XRefreshView.XRefreshViewListener , View.OnClickListener{

    private KProgressHUD mKProgressHUD;
    private XRefreshView mXRefreshView;
    private TextView mTv,mTvTitle,mTvContent;
    private DayArticle mDayArticle;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the cached view, detaching it from its old parent first
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_day, container,false);
            initView(rootView);
        }else{
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                // A View can have only one parent, so the cached root must leave its old container
                // before it is returned again.
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
    public static DayFragment newInstance() {
        Bundle args = new Bundle();
        DayFragment fragment = new DayFragment();
        fragment.setArguments(args);
        return fragment;
    }
    private void initView(View view) {
        mTv=view.findViewById(R.id.fragment_day_tv);
        mXRefreshView=view.findViewById(R.id.custom_view);
        // Pull-up loading is disabled, so the refresh header is the expected trigger; onLoadMore
        // still maps to request code 101.
        mXRefreshView.setPullLoadEnable(false);
        mXRefreshView.setXRefreshViewListener(this);
        mXRefreshView.startRefresh();
        // The pattern gives year.month.day, two spaces, then the full weekday name in the default
        // locale.
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd  EEEE");
        String dayStr = f.format(new Date(System.currentTimeMillis()));
        mTv.setText(dayStr);
        mTvContent=view.findViewById(R.id.tv_content);
        mTvTitle=view.findViewById(R.id.tv_title);
        mTvContent.setOnClickListener(this);
    }
    private void initData(int code) {
        // The body is "code=" plus Utils.lang(), encoded by UCenterUtils and sent as the auth
        // query parameter. code comes back as the last argument of onResponse or onError.
        String body="code=" + Utils.lang();
        HttpUtils.sendGet("https://api.example/index.php/Detective/Api/getDayArticle?auth=" + UCenterUtils.encode(body, "YOUR_AUTH_KEY"), this, code);
        // A new dialog is stored on every call, and the callbacks dismiss whichever was stored
        // last.
        mKProgressHUD=KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("加载中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    public void onError(Call call, Exception e, int id,int code) {
        mXRefreshView.stopLoadMore();
        mXRefreshView.stopRefresh();
        mKProgressHUD.dismiss();
    }

    @Override
    public void onResponse(String response, int id,int code) {
        mKProgressHUD.dismiss();
        // A reply that fails the JSON check only stops the refresh, so the article already shown
        // and mDayArticle stay as they were.
        if (!Utils.isGoodJson(response)){
            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
            return;
        }
        Gson gson=new Gson();
        mDayArticle=gson.fromJson(response,DayArticle.class);
        // Uses the same "第N期:title" format as the list rows.
        mTvTitle.setText("第"+mDayArticle.data.dayid+"期:"+mDayArticle.data.title);
        mTvContent.setText(mDayArticle.data.content);
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    /**
     * onRelease, onHeaderMove and onRefresh(boolean) are empty; of the listener methods, only
     * onRefresh() and onLoadMore start a request.
     */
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
        initData(101);
    }

    @Override
    public void onRefresh() {
        initData(100);
    }

    @Override
    public void onClick(View v) {
        String username =(String) SharedPreferencesUtils.getParam(getActivity(), "username", "");
        // A missing or empty stored username sends the user to login instead of to the detail
        // screen.
        if (username==null||username.length()==0){
            Intent i=new Intent(getActivity(), LoginActivity.class);
            startActivity(i);
        }else {
            if (mDayArticle==null){
                return;
            }
            Intent i=new Intent(getActivity(),DayArticleDetialActivity.class);
            // Uses the same nested-Bundle layout as the list adapter, but adds no ANALY extra.
            Bundle bundle=new Bundle();
            bundle.putSerializable("DAY_ARTICLE",mDayArticle.data);
            i.putExtra("DAY_ARTICLE",bundle);
            startActivity(i);
        }

    }
}

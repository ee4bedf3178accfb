/*
 * Shows one daily article with its comments in a RecyclerView and lets the user post a comment or
 * a reply. The article comes from the starting Intent and is passed, with the comment list and an
 * ad container, to DayRecyclerViewAdapter. getComment loads comments a page at a time with request
 * code 101, and posting uses code 100. onResponse routes on that code, and a successful post
 * reloads page 1. The public fields pcommentid and replay carry reply state into the post and are
 * reset after it succeeds.
 */
package com.ralmeto.detective.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.model.Comment;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.AfujiaBanner;
import com.xiamenafujia.gromore.AfujiaInterstitialFull;
import com.xiamenafujia.gromore.SPUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;

public class DayArticleDetialActivity extends AdActivity implements HttpListener, XRefreshView.XRefreshViewListener, View.OnClickListener {

    /**
     * The article shown on this screen. It is also given to the adapter, and onResponse updates
     * its comment count.
     */
    private DayArticle.Data mDayArticle;

    private DayRecyclerViewAdapter adapter;

    private RecyclerView mRecyclerView;
    private XRefreshView mXRefreshView;

    public EditText mEtComment;
    private TextView mTvComment;

    /**
     * The page of comments last requested. A value of 1 makes the next response replace the list
     * instead of appending to it.
     */
    private int page = 1;
    private ArrayList<Comment.CommentItem> comments = new ArrayList<>();

    private KProgressHUD mKProgressHUD;

    /**
     * Page count from the last comment response. It is 0 until then, so load-more requests nothing
     * before the first load arrives.
     */
    private int totalPage;

    /**
     * Id of the comment being replied to, 0 for a top-level comment. It is sent with the next post
     * and reset to 0 after that post succeeds.
     */
    public int pcommentid = 0;
    public String replay = "";
    private AfujiaBanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dayarticledetial);
        initView();
        // Show the interstitial ad with a 1 in 10 chance
        Random r = new Random();
        int show = r.nextInt(10) + 1;
        if (show == 8) {
            showFullAd();
        }
    }

    /**
     * Acts only when the stored flag is 0; the default of 1 means no ad if the flag was never
     * written.
     */
    private void showFullAd() {
        if ((int)SPUtils.get(this, "SHENHE", 1) == 0) {
            AfujiaInterstitialFull.getInstance().showInterstitialFull(this);
        }
    }

    /**
     * The bundle extra "DAY_ARTICLE" must be present or the cast line throws. The "ANALY" extra
     * overrides isAnalysis on the article and defaults to false.
     */
    private void initView() {
        mIvBack.setVisibility(View.VISIBLE);
        mTvTitle.setText("今日探案");
        mIvShare.setOnClickListener(this);
        mIvShare.setVisibility(View.VISIBLE);
        mEtComment = this.findViewById(R.id.et_comment);
        mTvComment = this.findViewById(R.id.btn_comment);
        mTvComment.setOnClickListener(this);
        Intent i = getIntent();
        Bundle bundle = i.getBundleExtra("DAY_ARTICLE");
        mDayArticle =  (DayArticle.Data)bundle.getSerializable("DAY_ARTICLE");
        boolean isanaly = i.getBooleanExtra("ANALY", false);
        mDayArticle.isAnalysis = isanaly;

        mXRefreshView = findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);
        mRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The ad container is built in code and handed to the adapter, not placed in the layout.
        // When the flag is not 0 it is hidden, so no ad space shows.
        LinearLayout llAd = new LinearLayout(this);
        llAd.setGravity(Gravity.CENTER);
        llAd.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        if ((int)SPUtils.get(this, "SHENHE", 1) == 0) {
            AfujiaBanner.getInstance(this).addBanner(llAd);
            banner = new AfujiaBanner(llAd, this);
            banner.loadBannerAd();
            llAd.setVisibility(View.VISIBLE);
        } else {
            llAd.setVisibility(View.GONE);
        }
        adapter = new DayRecyclerViewAdapter(mDayArticle, comments, this, llAd);
        mRecyclerView.setAdapter(adapter);
        mXRefreshView.startRefresh();
    }

    @Override
    public void onRefresh() {
        page = 1;
        getComment(1);
    }

    @Override
    public void onRefresh(boolean isPullDown) {

    }

    @Override
    public void onLoadMore(boolean isSilence) {
        // With page 2 and totalPage 3, page becomes 3 and is requested. At page 3 the toast shows
        // and the footer is stopped here, since no request will stop it.
        if (page < totalPage) {
            page++;
            getComment(page);
        } else {
            Toast.makeText(this, "已加载全部评论", Toast.LENGTH_SHORT).show();
            mXRefreshView.stopLoadMore();
        }
    }

    @Override
    public void onRelease(float direction) {

    }

    @Override
    public void onHeaderMove(double headerMovePercent, int offsetY) {

    }

    @Override
    public void onError(Call call, Exception e, int id, int requestCode) {
        // The HUD is only created when a post starts, so it can be null when a comment load fails.
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
        }
        // A failed page is asked for again by the next load-more.
        if (requestCode == 101 && page > 1) {
            page--;
        }
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onResponse(String response, int id, int requestCode) {
        // 100: comment posted, 101: comment list loaded
        if (requestCode == 100) {
            // Success is taken from the request code alone; the response body is not read. The
            // input is cleared, page 1 is reloaded so the new comment shows, and the reply state
            // is reset so the next post is top-level.
            mEtComment.setText("");
            mKProgressHUD.dismiss();
            page = 1;
            getComment(1);
            addScore(1);
            replay = "";
            pcommentid = 0;
            mEtComment.setHint("输入评论内容");
        } else if (requestCode == 101) {
            Gson gson = new Gson();
            // The count and page total are refreshed on every page, so totalPage follows the
            // server if comments are added in the meantime.
            Comment comment = gson.fromJson(response, Comment.class);
            mDayArticle.count = comment.data.count;
            totalPage = comment.data.totalPage;
            if (page == 1) {
                comments.clear();
            }
            comments.addAll(comment.data.commentList);
            adapter.notifyDataSetChanged();
            mXRefreshView.stopRefresh();
            mXRefreshView.stopLoadMore();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_comment:
                // getText().toString() does not return null, so the check below only catches empty
                // text.
                String comment = mEtComment.getText().toString();
                if (comment == null || comment.length() == 0) {
                    Toast.makeText(this, "内容不为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                mKProgressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("评论中...")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                        // The user id comes from preferences and is empty if not stored. Content
                        // and reply are URL-encoded before being joined into the key, which
                        // UCenterUtils.encode then packs into the auth parameter.
                        String key = "userid="+SharedPreferencesUtils.getParam(this,"userid", "")
                        +"&dayarticleid="+mDayArticle.dayid
                        + "&content="+ URLEncoder.encode(comment)
                        +"&pcommentid="+pcommentid+"&reply="+ URLEncoder.encode(replay);
                String auth = UCenterUtils.encode(key,"AUTH_KEY_PLACEHOLDER");
                String url = "https://api.example/"
                        +"index.php/Detective/Api/addComment?auth="+auth;
                HttpUtils.sendGet(url, this, 100);
                break;
            case R.id.action_bar_share:
                String shareContent = mDayArticle.content + getString(R.string.share_content);
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(Intent.createChooser(shareintent, "Share"));
                break;
        }
    }

    /**
     * The parameter shadows the field; callers set the field first so it matches the page
     * requested.
     */
    private void getComment(int page) {
        String key = "dayid="+mDayArticle.dayid+"&page="
                +page+"&code="+ Utils.lang();
        String auth = UCenterUtils.encode(key,"AUTH_KEY_PLACEHOLDER");
        String url = "https://api.example/"
                +"index.php/Detective/Api/getComment?auth="+auth;
        HttpUtils.sendGet(url, this, 101);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // banner is set only when the flag was 0 in initView.
        if (null != banner) {
            banner.onDestroy();
        }

    }
}

/*
 * Shows one social post with its paged comment list, and lets the user post a comment or share the
 * post text. initView reads the post from the intent, builds the adapter over the shared comments
 * list and starts a refresh, which fetches page 1; load-more then fetches further pages until
 * totalPage is reached. Both network requests report back through onResponse and onError, told
 * apart by a type code: 100 for posting a comment and 101 for fetching comments. A successful post
 * reloads page 1 and clears the reply state held in pcommentid and replay.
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
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.AfujiaBanner;
import com.xiamenafujia.gromore.SPUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;

public class SocialDetialActivity extends AdActivity implements HttpListener, XRefreshView.XRefreshViewListener, View.OnClickListener {


    private XRefreshView mXRefreshView;
    private RecyclerView mRecyclerView;
    private Social.SocialItem mSocialItem;

    /**
     * page is the last page requested, starting at 1; totalPage stays 0 until the first type 101
     * response arrives, so a load-more before then only shows the "all loaded" toast.
     */
    private int page = 1;
    private int totalPage ;
    /**
     * The adapter is built over this same list, so it is cleared and refilled in place rather than
     * replaced, and the adapter is told to redraw through notifyDataSetChanged.
     */
    private ArrayList<Comment.CommentItem> comments = new ArrayList<>();
    public EditText mEtComment;
    private TextView mTvComment;
    private SocialDetialViewAdapter adapter;

    /**
     * pcommentid and replay are sent with every new comment, as 0 and empty unless set first; both
     * are public so they can be set from outside this class, and they are reset after a successful
     * post.
     */
    public int pcommentid = 0;

    public String replay = "";
    private AfujiaBanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dayarticledetial);
        initView();
    }

    /**
     * The progress HUD is only created when a comment is posted.
     */
    private KProgressHUD mKProgressHUD;

    private void initView() {
        mIvBack.setVisibility(View.VISIBLE);
        mTvTitle.setText("探案");
        mIvShare.setOnClickListener(this);
        mIvShare.setVisibility(View.VISIBLE);
        mEtComment = findViewById(R.id.et_comment);
        mTvComment = findViewById(R.id.btn_comment);
        mTvComment.setOnClickListener(this);
        // The activity needs a "SOCIAL" bundle extra holding a serializable Social.SocialItem.
        // Without it this line throws and every later use of mSocialItem fails.
        mSocialItem = (Social.SocialItem) getIntent().getBundleExtra("SOCIAL").getSerializable("SOCIAL");
        mXRefreshView = findViewById(R.id.custom_view);
        mXRefreshView.setPullLoadEnable(true);
        mXRefreshView.setXRefreshViewListener(this);
        // The ad container goes to the adapter whether the banner loads or the container stays
        // hidden.
        LinearLayout adFrameLayout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adFrameLayout.setGravity(Gravity.CENTER);
        adFrameLayout.setLayoutParams(params);

        // The banner is loaded only when the SHENHE flag is 0
        int shenhe = (int) SPUtils.get(this, "SHENHE", 1);
        if (shenhe == 0){
            banner = new AfujiaBanner(adFrameLayout, this);
            banner.loadBannerAd();
            adFrameLayout.setVisibility(View.VISIBLE);
        } else {
            adFrameLayout.setVisibility(View.GONE);
        }

        mRecyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        adapter = new SocialDetialViewAdapter(mSocialItem, comments, this, adFrameLayout);
        mRecyclerView.setAdapter(adapter);
        // Starting the refresh calls onRefresh, which loads the first comment page.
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
        // With page 2 and totalPage 3, this requests page 3; at page 3 the toast is shown and
        // loading stops.
        if(page < totalPage){
            page = page + 1;
            getComment(page);
        }else{
            Toast.makeText(this,"已加载全部评论",Toast.LENGTH_SHORT).show();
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
    public void onError(Call call, Exception e, int id, int type) {
        if (mKProgressHUD != null){
            mKProgressHUD.dismiss();
        }
        // A failed page is asked for again by the next load-more.
        if (type == 101 && page > 1){
            page = page - 1;
        }
        mXRefreshView.stopRefresh();
        mXRefreshView.stopLoadMore();
    }

    @Override
    public void onResponse(String response, int id, int type) {
        // Type 100 means the comment was accepted: the input is cleared, the list is reloaded from
        // page 1 and the reply target is reset.
        if (type == 100){
            mEtComment.setText("");
            mKProgressHUD.dismiss();
            page = 1;
            getComment(1);
            addScore(1);
            replay = "";
            pcommentid = 0;
            mEtComment.setHint("输入评论内容");
        } else if (type == 101) {
            // The total comment count is written into mSocialItem, the same object handed to the
            // adapter.
            Comment comment = new Gson().fromJson(response,Comment.class);
            mSocialItem.count = comment.data.count;
            totalPage = comment.data.totalPage;
            // Page 1 replaces the list, for example after a refresh or a new post; later pages are
            // appended.
            if (page == 1){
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
        switch (v.getId()){
            case R.id.btn_comment:
                String content = mEtComment.getText().toString();
                // Only an empty field is refused, so text made only of spaces is still posted.
                if (content == null || content.length() == 0){
                    Toast.makeText(this,"内容不为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                mKProgressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("评论中...")
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
                // Each free-text value is URL-encoded, then the whole query is encoded with a key
                // by UCenterUtils and sent as the auth parameter, with its reply arriving as type
                // 100.
                String select = "userid="+ SharedPreferencesUtils.getParam(this,"userid","")
                        +"&socialid="+ mSocialItem.socialid +"&content="+URLEncoder.encode(content)+"&pcommentid="+pcommentid+"&reply="+URLEncoder.encode(replay);
                HttpUtils.sendGet("https://app.example/index.php/Detective/Api/addSocialComment?auth="+ UCenterUtils.encode(select,"AUTH_KEY_PLACEHOLDER"),this,100);
                break;
            // Shares the post content followed by the shared string resource through the system
            // chooser as plain text.
            case R.id.action_bar_share:
                String shareSubject = mSocialItem.content +getString(R.string.share_content);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(Intent.createChooser(sendIntent, "Share"));
                break;
        }
    }

    /**
     * Requests one comment page for this post with the current language code; the reply arrives as
     * type 101 and appends or replaces based on page.
     */
    private void getComment(int curPage){
        String select = "socialid="+ mSocialItem.socialid +"&page="+curPage+"&code="+ Utils.lang();
        HttpUtils.sendGet("https://app.example/index.php/Detective/Api/getSocialComment?auth="+ UCenterUtils.encode(select,"AUTH_KEY_PLACEHOLDER"),this,101);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // banner is only created when SHENHE was 0.
        if (banner != null){
            banner.onDestroy();
        }
    }
}

/*
 * Shows one quiz question at a time from a list of article items handed over in the starting
 * Intent, lets the user pick an option and check it, and keeps a score through addScore from the
 * base class. The field point indexes the current item. initData redraws the text, image, analysis
 * and option buttons for that item, and each navigation path changes point before calling
 * initData. Stepping past the last item calls getData, whose response appends the fetched items to
 * the same list and then advances. The stored flag read through SPUtils decides whether ads and
 * getAnalysis are used.
 */
package com.ralmeto.detective.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.refactor.lib.colordialog.PromptDialog;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.model.Answers;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.utils.DensityUtil;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.AfujiaBanner;
import com.xiamenafujia.gromore.AfujiaInterstitialFull;
import com.xiamenafujia.gromore.SPUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class ClassDetialActivity extends AdActivity implements View.OnClickListener, HttpListener {

    private TextView mTvContent, mTvAnalysis;

    private ImageView mImg;
    private RadioGroup mRg;

    /**
     * Holds the option buttons in display order, so index i here is option i of the parsed
     * answers. initData clears and refills it together with the radio group.
     */
    private List<RadioButton> rbLists = new ArrayList<>();
    /**
     * Items supplied by the starting Intent. getData responses append to this same list, so it
     * only grows while the screen is open.
     */
    private ArrayList<Article.ArticleItem> lists;

    /**
     * Index into lists of the question on screen. The navigation checks keep it between 0 and
     * lists.size() - 1.
     */
    private int point;
    private LinearLayout llAd;
    /**
     * Created only when the flag is 0, so it may stay null, which onDestroy checks for.
     */
    private AfujiaBanner banner;

    /**
     * Recreated by each getData call and dismissed by onResponse or onError.
     */
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classdetial);
        initView();

    }

    /**
     * Wires the header, option area and buttons, then reads the Intent. The bundle extra "ARTICLE"
     * must be present, because getBundleExtra returns null without it and the cast line then
     * throws. "POINT" defaults to 0, the first item.
     */
    private void initView() {
        mTvTitle.setText("答题");
        mIvShare.setVisibility(View.VISIBLE);
        mIvShare.setOnClickListener(this);
        mIvBack.setVisibility(View.VISIBLE);

        mTvContent = this.findViewById(R.id.activity_classdetial_tv_detial);
        mTvAnalysis = this.findViewById(R.id.tv_analysis);
        mImg = this.findViewById(R.id.activity_classdetial_img);
        mRg = this.findViewById(R.id.activity_classdetial_rg);
        this.findViewById(R.id.activity_classdetial_iv_left).setOnClickListener(this);
        this.findViewById(R.id.activity_classdetial_iv_right).setOnClickListener(this);
        this.findViewById(R.id.rl_analysis).setOnClickListener(this);
        this.findViewById(R.id.activity_classdetial_tv_submit).setOnClickListener(this);
        llAd = findViewById(R.id.ll_ad);
        Intent i = this.getIntent();
        Bundle bundle = i.getBundleExtra("ARTICLE");
        lists = (ArrayList<Article.ArticleItem>) bundle.getSerializable("ARTICLE");
        point = i.getIntExtra("POINT", 0);
        // initData needs both lists and point, so it runs only after both are read.
        initData();

        // Ads are only shown when the "SHENHE" flag is 0
        if ((int)SPUtils.get(this, "SHENHE", 1) == 0) {
            banner = new AfujiaBanner(llAd, this);
            banner.loadBannerAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != banner) {
            banner.onDestroy();
        }

    }

    /**
     * Called after a wrong answer and acts only when the stored flag is 0. The default of 1 means
     * no ad if the flag was never written.
     */
    private void showFullAd() {
        if ((int)SPUtils.get(this, "SHENHE", 1) == 0) {
            AfujiaInterstitialFull.getInstance().showInterstitialFull(this);
        }
    }

    /**
     * Rebuilds the view for lists.get(point). A line break is added after each Chinese full stop
     * so sentences sit on their own lines. The image is hidden when imgurl is null or empty;
     * otherwise the relative path is appended to the base URL and loaded with Glide.
     */
    private void initData() {
        mTvContent.setText(lists.get(point).content.replace("。", "。\n"));
        if (lists.get(point).imgurl != null && lists.get(point).imgurl.length() > 0) {
            mImg.setVisibility(View.VISIBLE);
            Glide.with(this).load("https://api.example/" + lists.get(point).imgurl).into(mImg);
        } else {
            mImg.setVisibility(View.GONE);
        }
        Gson gson = new Gson();
        // The answers field is a JSON string holding the option texts and the index of the correct
        // one. It is parsed again in checkWin rather than kept.
        Answers answers = gson.fromJson(lists.get(point).answers, Answers.class);
        mTvAnalysis.setText(lists.get(point).analysis);
        // The analysis is filled in but hidden on every redraw, so moving to another question
        // hides it again until adShowSucceed runs.
        mTvAnalysis.setVisibility(View.GONE);

        // Both the group and rbLists are emptied before refilling. Without this, buttons from the
        // previous question would stay and rbLists indexes would no longer match option indexes.
        mRg.removeAllViews();
        rbLists.clear();
        RadioButton radioButton;
        for (int i = 0; i < answers.answers.size(); i++) {
            radioButton = new RadioButton(this);
            rbLists.add(radioButton);
            radioButton.setBackgroundResource(R.drawable.radiobutton_bg);
            radioButton.setButtonDrawable(null);
            radioButton.setTextColor(getResources().getColor(R.color.textcolor));
            radioButton.setText(Utils.getCode(i)+"、"+answers.answers.get(i));
            // Each option is full width and 40 dp high, with 5 dp margins and 10 dp left padding,
            // converted to pixels with DensityUtil.dip2px.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(this, 40));
            layoutParams.setMargins(DensityUtil.dip2px(this, 5),DensityUtil.dip2px(this, 5),DensityUtil.dip2px(this, 5),DensityUtil.dip2px(this, 5));
            radioButton.setLayoutParams(layoutParams);
            radioButton.setPadding(DensityUtil.dip2px(this, 10), 0,0,0);
            mRg.addView(radioButton);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.activity_classdetial_tv_submit:
                checkWin();
                break;
            case R.id.activity_classdetial_iv_left:
                // Moving left stops at 0, so at the first question nothing happens.
                if (point > 0) {
                    point--;
                    initData();
                }
                break;
            case R.id.activity_classdetial_iv_right:
                // With 10 items, point 9 is the last, so a right click there calls getData instead
                // of moving. point only advances once the response has added items.
                if (point < lists.size() - 1) {
                    point++;
                    initData();
                } else {
                    getData();
                }
                break;
            case R.id.action_bar_share:
                // Shares the current question text followed by the share_content string through
                // the system chooser.
                String shareContent = lists.get(point).content + getString(R.string.share_content);
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(Intent.createChooser(shareintent, "Share"));
                break;
            case R.id.rl_analysis:
                // With the flag at 1, the analysis is shown at once through adShowSucceed;
                // otherwise getAnalysis from the base class is called.
                if ((int)SPUtils.get(this, "SHENHE", 1) == 1) {
                    adShowSucceed();
                } else {
                    getAnalysis();
                }
                break;
        }
    }

    /**
     * Finds the checked button; a RadioGroup allows at most one. Its index i is compared with the
     * parsed correct index, so if answer is 2, the third option must be checked. If none is
     * checked, the loop ends and a prompt asks for a choice.
     */
    private void checkWin() {
        for(int i = 0; i < rbLists.size(); i++) {
            if (rbLists.get(i).isChecked()) {
                Gson gson = new Gson();
                Answers answers = gson.fromJson(lists.get(point).answers, Answers.class);
                if (answers.answer == i) {
                    // Score is only added the first time this question is answered correctly
                    if(!(boolean)SharedPreferencesUtils.getParam(this,"class_"+lists.get(point).id,false)){
                        addScore(1);
                    }
                    // The key "class_" plus the item id marks this question as solved, which is
                    // what the check above reads. Writing it again on later correct answers
                    // changes nothing.
                    SharedPreferencesUtils.setParam(this,"class_"+lists.get(point).id,true);
                    PromptDialog p = new PromptDialog(this);
                    p.setDialogType(3)
                            .setAnimationEnable(true)
                            .setTitleText("恭喜答对啦，再接再厉！")
                            .setPositiveListener("下一题", new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                    if (point < lists.size() - 1) {
                                        point++;
                                        initData();
                                    } else {
                                        getData();
                                    }
                                }
                            }).show();
                } else {
                    // Each wrong submit costs one point, even if the question was answered
                    // correctly before.
                    addScore(-1);
                    PromptDialog p = new PromptDialog(this);
                    p.setDialogType(2)
                            .setAnimationEnable(true)
                            .setTitleText("回答错啦，英雄再来过！")
                            .setPositiveListener("查看解析", new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                    if ((int)SPUtils.get(ClassDetialActivity.this, "SHENHE", 1) == 1) {
                                        adShowSucceed();
                                    } else {
                                        getAnalysis();
                                    }
                                }
                            }).show();
                    showFullAd();
                }
                // Returns after handling the checked option so the no-selection prompt below is
                // not shown as well.
                return;
            }
        }
        PromptDialog p = new PromptDialog(this);
        p.setDialogType(1)
                .setAnimationEnable(true)
                .setTitleText("请选择答案")
                .setPositiveListener("取消", new PromptDialog.OnPositiveListener() {
                    @Override
                    public void onClick(PromptDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * Requests more items with maxpage=10 and the language code, packed into the auth query value
     * by UCenterUtils.encode. Request code 100 is passed through to the callbacks, and the
     * progress HUD is shown once the request is started.
     */
    private void getData() {
        String key = "maxpage="+10+"&code="+Utils.lang();
        String auth = UCenterUtils.encode(key,"AUTH_KEY_PLACEHOLDER");
        String url = "https://api.example/"
                +"index.php/Detective/Api/getArticleData?auth="+auth;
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
    public void onError(Call call, Exception e, int id, int requestCode) {
        // Only the HUD is closed; point and lists are unchanged, so pressing right again retries.
        mKProgressHUD.dismiss();
    }

    @Override
    public void onResponse(String response, int id, int requestCode) {
        mKProgressHUD.dismiss();
        // A response that fails the JSON check is dropped without a message.
        if (!Utils.isGoodJson(response)) {
            return;
        }
        Gson gson = new Gson();
        Article article = gson.fromJson(response, Article.class);
        // New items go after the existing ones, so indexes already visited keep their meaning.
        lists.addAll(article.data.list);
        // Advances only if the response made the list longer than point + 1. An empty list from
        // the server leaves the current question on screen.
        if (point < lists.size() - 1) {
            point++;
            initData();
        }
    }

    @Override
    protected void adShowSucceed() {
        super.adShowSucceed();
        mTvAnalysis.setVisibility(View.VISIBLE);
    }

    @Override
    protected void adShowError() {
        // The analysis stays hidden; only a short message is shown.
        super.adShowError();
        Toast.makeText(this, "视频加载失败", Toast.LENGTH_SHORT).show();
    }


}

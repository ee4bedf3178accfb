/*
 * The form collects a title, content and analysis, and checks that each is non-empty. It then
 * sends them, with the user id, as one encoded GET while a cancellable progress HUD is shown. The
 * activity is its own HttpListener, and both callbacks dismiss the HUD before anything else. A
 * status of 1 leads to a toast, SocialFragment's refresh broadcast and finish(); any other status
 * toasts the server's msg and keeps the form.
 */
package com.ralmeto.detective.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.model.JsonModel;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.net.URLEncoder;

import okhttp3.Call;

/**
 * Submits a case (title, content, analysis) for review. On success the case lists are told to
 * reload and the screen closes.
 */
public class AddSocialActivity extends ActionBaseActivity implements HttpListener {

    private EditText mEtTitle, mEtContent, mEtAnalysis;
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because it creates the custom action bar whose title and
        // back views are used below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addsocial);
        mTvTitle.setText("发布探案");
        mIvBack.setVisibility(View.VISIBLE);
        mEtTitle = findViewById(R.id.et_title);
        mEtContent = findViewById(R.id.et_content);
        mEtAnalysis = findViewById(R.id.et_analysis);
        findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Calling super keeps the back word working, since ActionBaseActivity's onClick is where
        // it is handled.
        super.onClick(v);
        if (v.getId() == R.id.tv_submit) {
            submit();
        }
    }

    private void submit() {
        String title = mEtTitle.getText().toString();
        String content = mEtContent.getText().toString();
        String analysis = mEtAnalysis.getText().toString();
        // The checks run in field order and stop at the first empty field, so only one toast
        // shows. Only the length is tested, so a title of one space passes and is sent.
        if (title.length() == 0) {
            Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (content.length() == 0) {
            Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (analysis.length() == 0) {
            Toast.makeText(this, "解析不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each field is URL-encoded before joining so that characters such as & and = in user text
        // stay inside their own value. Unencoded, a title of A&B=C would split into extra
        // parameters.
        String key = "userid=" + SharedPreferencesUtils.getParam(this, "userid", "")
                + "&title=" + URLEncoder.encode(title)
                + "&content=" + URLEncoder.encode(content)
                + "&analysis=" + URLEncoder.encode(analysis);
        // The HUD is created after the request is queued. This works because the answer is posted
        // to the main thread, which stays busy running this method until the HUD exists.
        HttpUtils.sendGet("https://api.example/index.php/Detective/Api/addSocial?auth=" + UCenterUtils.encode(key, "YOUR_AUTH_KEY"), this, 100);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("提交中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    public void onResponse(String response, int id, int code) {
        mKProgressHUD.dismiss();
        // An answer that is not a JSON object or array is ignored once the HUD has closed, and the
        // form keeps what was typed.
        if (!Utils.isGoodJson(response)) {
            return;
        }
        JsonModel result = new Gson().fromJson(response, JsonModel.class);
        if (result.status == 1) {
            Toast.makeText(this, "提交成功，等待审核", Toast.LENGTH_SHORT).show();
            sendBroadcast(new Intent(SocialFragment.RefreshBroadcastReceiver.BROADCAST_ACTION));
            finish();
        } else {
            Toast.makeText(this, result.msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(Call call, Exception e, int id, int code) {
        mKProgressHUD.dismiss();
        Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
    }
}

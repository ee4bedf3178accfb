/*
 * Lets the user send written feedback. A tap on the submit view runs updata, which rejects empty
 * text. Otherwise it joins the stored userid and the URL-encoded text into a query string, passes
 * that through UCenterUtils.encode into the auth parameter, and sends a GET. A progress HUD covers
 * the request. Success shows a toast and closes the screen, while an error shows a toast and stays
 * so the user can retry.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;

import java.net.URLEncoder;

import okhttp3.Call;

public class FankuiActivity extends ActionBaseActivity implements View.OnClickListener {
    private EditText etWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fankui);
        mTvTitle.setText("用户反馈");
        mIvBack.setVisibility(View.VISIBLE);
        etWord = findViewById(R.id.ac_search_edt);
        findViewById(R.id.tv_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes the click to the base class first, so its own handling still runs before the
        // submit case is checked.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_search:
                updata();
                break;
        }
    }

    private void updata() {
        String key = etWord.getText().toString();
        // Empty text only shows a toast and no request or HUD is started.
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        final KProgressHUD hud = new KProgressHUD(this);
        hud.show();
        // Encoding the text keeps characters such as & and = from splitting the query, so "a&b"
        // travels as "a%26b". The single-argument form uses the platform's default charset.
        String url = "https://detective.example/index.php/Detective/Api/feedback?auth=" + UCenterUtils.encode("userid=" + SharedPreferencesUtils.getParam(this, "userid", "") + "&content=" + URLEncoder.encode(key), "AUTH_KEY_PLACEHOLDER");
        HttpUtils.sendGet(url, new HttpListener() {
            @Override
            public void onError(Call call, Exception e, int id, int code) {
                hud.dismiss();
                Toast.makeText(FankuiActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id, int code) {
                hud.dismiss();
                Toast.makeText(FankuiActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                FankuiActivity.this.finish();
            }
        }, 100);

    }
}

/*
 * Login screen. The name field is prefilled with "ID:" plus the stored TOKEN, or a fixed text when
 * none is stored. The register button checks the name and sends it with the token in an encoded
 * auth query, showing a spinner meanwhile. onResponse parses a Login reply: on status 1 it saves
 * username, userid and score, opens MainActivity and finishes. Otherwise it shows the server's
 * message. Pressing back twice within two seconds exits the process.
 */
package com.ralmeto.detective.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.SPUtils;

import java.net.URLEncoder;

import okhttp3.Call;

public class LoginActivity extends BaseActivity implements View.OnClickListener, HttpListener {
    private TextView mEtName;

    private KProgressHUD mKProgressHUD;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        findViewById(R.id.activity_login_register).setOnClickListener(this);
        mEtName = findViewById(R.id.activity_et_name);
        // The prefill means the name is only empty if the user clears the field. The "ID:" prefix
        // counts toward the 20-character limit checked in onClick.
        mEtName.setText("ID:"+SPUtils.get(this,"TOKEN","侦探社"));
    }

    @Override
    public void onClick(View v) {
        // Only the register button has this listener, so every click is a login attempt.
        String name = mEtName.getText().toString();
        if (name == null || name.length() == 0) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (name.length() > 20) {
            Toast.makeText(this, "昵称不能大于20个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        Object token = SPUtils.get(this, "TOKEN", "");
        // The name is URL-encoded so that characters such as & or = cannot split the query;
        // "ID:ab" becomes "ID%3Aab". The token goes in as stored.
        String auth = UCenterUtils.encode("username=" + URLEncoder.encode(name) + "&token=" + token, "YOUR_AUTH_KEY");
        String url = "https://app.example/index.php/Detective/Api/login?auth=" + auth;

        HttpUtils.sendGet(url, this, 100);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("登录中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    public void onError(Call call, Exception e, int id, int code) {
        // A network failure only removes the spinner and shows no message, so the user can tap
        // again.
        mKProgressHUD.dismiss();
    }

    @Override
    public void onResponse(String response, int id, int code) {
        // A reply that is not valid JSON is dropped without feedback, apart from closing the
        // spinner.
        if (!Utils.isGoodJson(response)) {
            mKProgressHUD.dismiss();
            return;
        }
        Login login = new Gson().fromJson(response, Login.class);
        // The failure path shows the server's msg. On success the user fields are stored and this
        // screen finishes.
        if (login.status == 1) {
            SharedPreferencesUtils.setParam(this, "username", login.data.username);
            SharedPreferencesUtils.setParam(this, "userid", login.data.userid);
            SharedPreferencesUtils.setParam(this, "score", login.data.score);
            mKProgressHUD.dismiss();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            mKProgressHUD.dismiss();
            Toast.makeText(this, login.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts at 0, so on the first back press the time difference is far above 2000 ms and the
     * toast is shown.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press at t=10000 stores 10000. A second press at t=11500 gives 1500
            // ≤ 2000 and exits, while one at t=12500 gives 2500 and only shows the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

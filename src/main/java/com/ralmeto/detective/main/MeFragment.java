/*
 * Runs the user's profile tab: name, avatar, score, menu entries, daily sign-in and nickname
 * editing. Each onResume asks the server for the user. The reply refreshes the score, decides
 * whether the moderator entry shows, or sends the user to login when no user data comes back.
 * Sign-in is guarded by a date stored in preferences: the date is written before the request goes
 * out and cleared again by signFailed if it fails. A receiver registered in onCreate and removed
 * in onDestroy redraws the score from preferences whenever its broadcast arrives. The inflated
 * root view is kept and reused across onCreateView calls.
 */
package com.ralmeto.detective.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.refactor.lib.colordialog.PromptDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;

import java.net.URLEncoder;

import okhttp3.Call;

public class MeFragment extends Fragment implements View.OnClickListener {
    /**
     * Created and registered in onCreate, removed in onDestroy; it is an inner class, so it keeps
     * this fragment reachable while registered.
     */
    private RefreshBroadcastReceiver mRefreshBroadcastReceiver;
    private View rootView;
    private TextView mTvScore, mTvName, mTvNumber;
    private ImageView mIvImg;
    /**
     * Moderator menu entry and its divider, shown or hidden together by getUser.
     */
    private View managerView,lineView;

    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        public static final String BROADCAST_ACTION = "com.ralmeto.detective.me";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the score from preferences, not from the intent, so a sender must store the
            // new score before broadcasting.
            mTvScore.setText("学分:" + SharedPreferencesUtils.getParam(getActivity(), "score", 0) + "分");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A reused root may still sit in its previous container, and a view with a parent cannot
        // be added again, so it is detached first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            initView(rootView);
        }
        // Redraws the score from preferences on every view creation, including when the cached
        // root is reused.
        if (mTvScore != null)
            mTvScore.setText("学分:" + SharedPreferencesUtils.getParam(getActivity(), "score", 0) + "分");
        return rootView;
    }

    public static MeFragment newInstance() {
        // The arguments bundle is empty; it exists only so getArguments returns a bundle.
        Bundle args = new Bundle();
        MeFragment fragment = new MeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initView(View view) {
        view.findViewById(R.id.fragment_me_tv_getscore).setOnClickListener(this);
        view.findViewById(R.id.fragment_me_iv_sign).setOnClickListener(this);
        view.findViewById(R.id.ll_mydetective).setOnClickListener(this);
        view.findViewById(R.id.ll_rank).setOnClickListener(this);
        view.findViewById(R.id.ll_share).setOnClickListener(this);
        view.findViewById(R.id.ll_about).setOnClickListener(this);
        view.findViewById(R.id.mIv_image).setOnClickListener(this);
        view.findViewById(R.id.ll_feedback).setOnClickListener(this);
        view.findViewById(R.id.ll_privacy).setOnClickListener(this);
        view.findViewById(R.id.ll_service).setOnClickListener(this);
        lineView = view.findViewById(R.id.view_manager);
        managerView = view.findViewById(R.id.ll_manager);
        managerView.setOnClickListener(this);
        mTvScore = view.findViewById(R.id.fragment_day_me_tv_score);
        mIvImg = view.findViewById(R.id.fragment_day_me_iv);
        mIvImg.setOnClickListener(this);
        mTvName = view.findViewById(R.id.fragment_day_me_tv_username);
        // Name and avatar come from preferences here only once, when the view is first built; an
        // empty thumb leaves the layout's own image.
        String username = (String) SharedPreferencesUtils.getParam(getActivity(), "username", "");
        mTvName.setText(username);
        String thumb = (String) SharedPreferencesUtils.getParam(getActivity(), "thumb", "");
        if (thumb != null && thumb.length() > 0) {
            Glide.with(getActivity()).load("https://app-server.example/" + thumb).transform(new CircleCrop()).into(mIvImg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the score and moderator entry are refreshed each time the tab
        // comes back into view.
        getUser();
    }

    private void getUser() {
        // The user id and addscore=10 are packed into one string and passed through
        // UCenterUtils.encode as the auth query value.
        HttpUtils.sendGet("https://app-server.example/index.php/Detective/Api/getUser?auth=" + UCenterUtils.encode("userid=" + SharedPreferencesUtils.getParam(getActivity(), "userid", "") + "&addscore=10", "YOUR_AUTH_KEY"), new HttpListener() {
            @Override
            public void onResponse(String response, int id, int code) {
                // The screen may have been left before the answer came.
                if (getActivity() == null) {
                    return;
                }
                Gson gson = new Gson();
                Login login = gson.fromJson(response, Login.class);
                // No user data is handled as a lost login: the stored name is blanked, the login
                // screen opens and the host activity closes.
                if (login.data == null) {
                    SharedPreferencesUtils.setParam(getContext(), "username", "");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    return;
                }
                // The score is shown and stored from the data even when the top-level status is
                // not 1.
                mTvScore.setText("学分:" + login.data.score + "分");
                SharedPreferencesUtils.setParam(getActivity(), "score", login.data.score);
                // Moderator visibility changes only on a top-level status of 1; otherwise both
                // views keep their previous visibility.
                if(login.status==1){
                    if(login.data.status==1){
                        lineView.setVisibility(View.VISIBLE);
                        managerView.setVisibility(View.VISIBLE);
                    }else{
                        lineView.setVisibility(View.GONE);
                        managerView.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onError(Call call, Exception e, int id, int code) {

            }
        }, 100);
    }

    // Returns true if already signed in today; otherwise stores today's date and returns false.
    private boolean isSign() {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        // Time.month counts from 0, so 0 becomes month 1; the key is a year-month-day string, and
        // any other stored string counts as not signed today.
        int month = t.month + 1;
        String update = "" + t.year + "年" + month + "月" + t.monthDay + "日";
        String old = (String) SharedPreferencesUtils.getParam(getActivity(), "NOWTIEM", "");
        if (update.equals(old))
            return true;
        SharedPreferencesUtils.setParam(getActivity(), "NOWTIEM", update);
        return false;
    }

    // A sign-in that did not go through forgets today's date, so it can be tried again.
    private void signFailed(KProgressHUD progress, String message) {
        // Clearing the stored date makes the next isSign call return false, so the button sends a
        // request again.
        SharedPreferencesUtils.setParam(getActivity(), "NOWTIEM", "");
        progress.dismiss();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_me_tv_getscore:
                startActivity(new Intent(getActivity(), GetScoreActivity.class));
                break;
            case R.id.fragment_me_iv_sign:
                // isSign has already stored today's date when it returns false, so a second tap
                // during the request sees today and gets the already-signed dialog.
                if (isSign()) {
                    new PromptDialog(getActivity())
                            .setDialogType(0)
                            .setAnimationEnable(true)
                            .setTitleText("今日已签到")
                            .setContentText("明天再来吧")
                            .setPositiveListener("OK", new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    final KProgressHUD mKProgressHUD = KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("加载中...")
                            .setCancellable(true)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                    HttpUtils.sendGet("https://app-server.example/index.php/Detective/Api/sign?auth=" + UCenterUtils.encode("userid=" + SharedPreferencesUtils.getParam(getActivity(), "userid", "") + "&addscore=10", "YOUR_AUTH_KEY"), new HttpListener() {
                        @Override
                        public void onResponse(String response, int id, int code) {
                            // The fragment may be detached by the time the reply arrives; without
                            // an activity, the views and preferences below cannot be used.
                            if (getActivity() == null) {
                                return;
                            }
                            Gson gson = new Gson();
                            Login login = gson.fromJson(response, Login.class);
                            // On status 1 the score is shown and stored before the spinner closes;
                            // any other status shows the server's own message and resets the
                            // sign-in date.
                            if (login.status == 1) {
                                mTvScore.setText("学分:" + login.data.score + "分");
                                SharedPreferencesUtils.setParam(getActivity(), "score", login.data.score);
                                mKProgressHUD.dismiss();
                                new PromptDialog(getActivity())
                                        .setDialogType(3)
                                        .setAnimationEnable(true)
                                        .setTitleText("签到成功")
                                        .setContentText("恭喜获得10个学分")
                                        .setPositiveListener("OK", new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                signFailed(mKProgressHUD, login.msg);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id, int code) {
                            // Only resets the date and shows the toast while attached, because
                            // signFailed needs the activity for preferences and Toast.
                            if (getActivity() != null) {
                                signFailed(mKProgressHUD, "签到失败");
                            }
                        }
                    }, 100);
                }
                break;
            case R.id.ll_mydetective:
                startActivity(new Intent(getActivity(), MyDetectiveActivity.class));
                break;
            case R.id.ll_manager:
                startActivity(new Intent(getActivity(), ManagerDetectiveActivity.class));
                break;
            case R.id.ll_rank:
                startActivity(new Intent(getActivity(), RankingActivity.class));
                break;
            case R.id.ll_share:
                String message = getString(R.string.app_share);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(intent, "推理侦探社"));
                break;
            case R.id.ll_about:
                new PromptDialog(getActivity())
                        .setDialogType(1)
                        .setAnimationEnable(true)
                        .setTitleText("关于我们")
                        .setContentText(getString(R.string.about))
                        .setPositiveListener("OK", new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.fragment_day_me_iv:
            // Both the avatar image and this second id open the same nickname dialog.
            case R.id.mIv_image:
                String name = (String) SharedPreferencesUtils.getParam(getActivity(), "username", "");
                final EditText editText = new EditText(getActivity());
                editText.setText(name);
                editText.setHint("输入昵称");
                final AlertDialog.Builder inputDialog =
                        new AlertDialog.Builder(getActivity());
                inputDialog.setTitle("修改昵称").setView(editText);
                inputDialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = editText.getText().toString();
                                // Empty names and names over 20 characters are refused with a
                                // toast and nothing is stored or sent.
                                if (name == null || name.length() == 0) {
                                    Toast.makeText(getActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (name.length() > 20) {
                                    Toast.makeText(getActivity(), "昵称不能大于20个字符", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The new name is stored and shown before the request goes out.
                                // The request has no listener, so a server failure is never
                                // reported and the local name stays.
                                SharedPreferencesUtils.setParam(getActivity(), "username", name);
                                mTvName.setText("昵称:" + name);
                                // The name is URL-encoded before joining the auth payload, so
                                // characters such as & or = in a nickname cannot split the
                                // key=value pairs.
                                HttpUtils.sendGet("https://app-server.example/index.php/Detective/Api/changeUserName?auth=" + UCenterUtils.encode("userid=" + SharedPreferencesUtils.getParam(getActivity(), "userid", "") + "&username=" + URLEncoder.encode(name), "YOUR_AUTH_KEY"), null, 100);

                            }
                        }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                inputDialog.show();
                break;
            case R.id.ll_feedback:
                startActivity(new Intent(getActivity(), FankuiActivity.class));
                break;
            case R.id.ll_privacy:
                Intent intentprivacy = new Intent(getActivity(), WebViewActivity.class);
                // Both legal pages open in the in-app WebViewActivity, which receives the page
                // address under the "URL" extra.
                intentprivacy.putExtra("URL", "https://app-server.example/index.php/Detective/Api//privacy");
                startActivity(intentprivacy);
                break;
            case R.id.ll_service:
                Intent intentservice = new Intent(getActivity(), WebViewActivity.class);
                intentservice.putExtra("URL", "https://app-server.example/index.php/Detective/Api//service");
                startActivity(intentservice);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefreshBroadcastReceiver = new RefreshBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RefreshBroadcastReceiver.BROADCAST_ACTION);
        // The receiver is registered on the host activity, so it works only while attached; the
        // matching unregister in onDestroy must use the same activity.
        getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate; leaving it registered would keep this
        // fragment alive through the activity.
        getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
    }
}

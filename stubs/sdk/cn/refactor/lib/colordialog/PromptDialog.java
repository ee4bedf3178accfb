// Stand-in for the prompt dialog of an outside colour-dialog library that no reachable registry
// serves. A plain dialog built in code: a coloured title band, a content line and one button.
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {

    private static final int DIALOG_TYPE_INFO = 0;

    /** Header colours for info, help, wrong, success and warning. */
    private static final int[] TYPE_COLORS = {
            Color.parseColor("#3F9FE0"),
            Color.parseColor("#9C6ADE"),
            Color.parseColor("#E85A4F"),
            Color.parseColor("#4CAF50"),
            Color.parseColor("#F5A623")
    };

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private final TextView mTitleView;
    private final TextView mContentView;
    private final Button mPositiveButton;
    private OnPositiveListener mPositiveListener;

    public PromptDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth((int) (260 * density));

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(18);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setPadding(padding, padding * 3 / 2, padding, padding * 3 / 2);
        root.addView(mTitleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mContentView = new TextView(context);
        mContentView.setTextColor(Color.DKGRAY);
        mContentView.setTextSize(15);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setPadding(padding, padding, padding, 0);
        mContentView.setVisibility(View.GONE);
        root.addView(mContentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mPositiveButton = new Button(context);
        mPositiveButton.setTextColor(Color.WHITE);
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(padding, padding, padding, padding);
        root.addView(mPositiveButton, buttonParams);

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setDialogType(DIALOG_TYPE_INFO);
    }

    /**
     * The type only picks the colour of the title band and the button in this stub; no type icon
     * is drawn, unlike the library's prompt dialog, which also shows an icon for the type in its
     * header.
     */
    public PromptDialog setDialogType(int type) {
        int color = TYPE_COLORS[type >= 0 && type < TYPE_COLORS.length ? type : DIALOG_TYPE_INFO];
        mTitleView.setBackgroundColor(color);
        mPositiveButton.setBackgroundColor(color);
        return this;
    }

    /**
     * Enabling here only switches the window to the platform's standard dialog animation, or to
     * none, unlike the library's dialog, which plays its own show and dismiss animation on its
     * content.
     */
    public PromptDialog setAnimationEnable(boolean enable) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(enable ? android.R.style.Animation_Dialog : 0);
        }
        return this;
    }

    public PromptDialog setTitleText(CharSequence title) {
        mTitleView.setText(title);
        return this;
    }

    public PromptDialog setContentText(CharSequence content) {
        mContentView.setText(content);
        mContentView.setVisibility(content == null || content.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence buttonText, OnPositiveListener listener) {
        mPositiveButton.setText(buttonText);
        mPositiveListener = listener;
        return this;
    }
}

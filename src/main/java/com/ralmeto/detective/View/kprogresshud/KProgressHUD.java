/*
 * Builds a modal dialog: a rounded dark panel holding an indeterminate ProgressBar and an optional
 * white label, with every size given in dp and scaled by the display density. The fluent setters
 * only store values in fields. The first show() builds the Dialog from those fields and later
 * calls reuse it, so a label or dim amount changed after the first show() has no effect.
 * setCancellable is the exception: it also updates a dialog that already exists. dismiss() does
 * nothing until the dialog exists and is showing.
 */
package com.ralmeto.detective.View.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal progress dialog: an indeterminate spinner with an optional label under it.
 * Settings are fluent and take effect when show() is called.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    /**
     * Null until the first show(). It is then created once and kept, so later show() calls reshow
     * the same window.
     */
    private Dialog mDialog;
    private String mLabel;
    private boolean mCancellable;
    /**
     * Copied into the window's dimAmount. At the default 0 the dim flag is set but nothing behind
     * is darkened; at 0.5 the content behind is half dimmed.
     */
    private float mDimAmount = 0f;

    public KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** Only the spinner style exists, so there is nothing to store. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel = label;
        return this;
    }

    /**
     * Stored for a dialog that is not built yet and applied directly to one that exists, so this
     * is the one setting that still works after show().
     */
    public KProgressHUD setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        if (mDialog != null) {
            mDialog.setCancelable(cancellable);
        }
        return this;
    }

    /** The platform spinner runs at its own speed. */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    /**
     * Builds the dialog on first use and then shows it only when it is not already visible, so
     * calling show() twice does not stack windows.
     */
    public KProgressHUD show() {
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached, e.g. its activity has finished.
            }
        }
    }

    private Dialog buildDialog() {
        // Pixel sizes are dp times density. At density 2.0 the padding is 40 px, the minimum panel
        // width 200 px and the spinner 96 by 96 px.
        float density = mContext.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#B0000000"));
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        box.addView(progressBar, new LinearLayout.LayoutParams(
                (int) (48 * density), (int) (48 * density)));

        TextView label = new TextView(mContext);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = (int) (8 * density);
        box.addView(label, labelParams);
        // A null or empty label is set to GONE, so neither the text nor its top margin takes space
        // and the spinner stays centred in the panel.
        if (mLabel != null && mLabel.length() > 0) {
            label.setText(mLabel);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }

        Dialog dialog = new Dialog(mContext);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(mCancellable);
        // Touches outside never close the HUD. Only the back key can close it, and only when it is
        // cancellable.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // The window's own background is made transparent so that only the rounded panel
            // shows, without a default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // dimAmount darkens what is behind only because FLAG_DIM_BEHIND was added just above.
            attributes.dimAmount = mDimAmount;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
        return dialog;
    }
}

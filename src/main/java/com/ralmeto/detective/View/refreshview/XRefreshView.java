/*
 * Extends SwipeRefreshLayout, which keeps all the pull-down handling; the listener's onRefresh()
 * runs both for a pull and for startRefresh(). Load-more is detected here by watching raw touches
 * before they reach the layout. The Y of each down is kept, and on the matching up, an upward
 * swipe longer than the touch slop, made while the content child cannot scroll further down, calls
 * onLoadMore(false) once. mLoadingMore then blocks further calls until stopLoadMore() is called.
 */
package com.ralmeto.detective.View.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-down refresh (done by SwipeRefreshLayout) plus load-more: an upward swipe made while the
 * single child is already at its bottom asks the listener for more items.
 */
public class XRefreshView extends SwipeRefreshLayout {

    public interface XRefreshViewListener {
        void onRefresh();

        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    private XRefreshViewListener mListener;
    /**
     * Off by default, so no load-more happens until setPullLoadEnable(true) is called.
     */
    private boolean mPullLoadEnable;
    private boolean mLoadingMore;
    private float mDownY;
    /**
     * The system distance in pixels a finger may move before the movement counts as a swipe,
     * scaled for the screen.
     */
    private final int mTouchSlop;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    /**
     * Also installs the SwipeRefreshLayout listener, so a pull-down reaches onRefresh() only after
     * this call.
     */
    public void setXRefreshViewListener(XRefreshViewListener listener) {
        mListener = listener;
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        });
    }

    /**
     * Shows the spinner and calls onRefresh() itself, because setRefreshing(true) on its own does
     * not fire the layout's refresh listener.
     */
    public void startRefresh() {
        setRefreshing(true);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        setRefreshing(false);
    }

    public void stopLoadMore() {
        mLoadingMore = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // SwipeRefreshLayout adds its spinner view first, so the content is the last child.
                View child = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
                // Worked case with a 16 px slop: a down at y 500 and an up at y 480 gives 20 > 16,
                // so the upward swipe counts, while a downward or shorter one does not.
                // canScrollVertically(1) returning false means the child already shows its last
                // row.
                if (mDownY - ev.getY() > mTouchSlop && child != null
                        && !child.canScrollVertically(1) && mPullLoadEnable && !mLoadingMore
                        && mListener != null) {
                    mLoadingMore = true;
                    mListener.onLoadMore(false);
                }
                break;
            default:
                break;
        }
        // Every event still goes on to SwipeRefreshLayout, so load-more detection never consumes
        // or changes the gesture.
        return super.dispatchTouchEvent(ev);
    }
}

package com.ralmeto.detective.View.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs (this layout's children) tied to a ViewPager: tapping a tab shows its page, and
 * the tab of the current page is marked selected.
 */
public class AlphaTabsIndicator extends LinearLayout {

    private ViewPager mViewPager;
    private OnTabChangedListner mListener;

    public AlphaTabsIndicator(Context context) {
        super(context);
    }

    public AlphaTabsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager viewPager) {
        mViewPager = viewPager;
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index, false);
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
    }

    public void setOnTabChangedListner(OnTabChangedListner listener) {
        mListener = listener;
    }

    /** Shows the tab's page and marks the tab, also when the page is already shown. */
    public void setTabCurrenItem(int tabIndex) {
        mViewPager.setCurrentItem(tabIndex, false);
        markTab(tabIndex);
    }

    private void markTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (mListener != null) {
            mListener.onTabSelected(position);
        }
    }
}

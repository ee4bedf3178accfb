/*
 * Main screen. It hides the action bar, sets up a ViewPager driven by TabAdapter and links an
 * AlphaTabsIndicator to it. It also starts preloading an interstitial ad and a rewarded ad, whose
 * singletons are released again in onDestroy. Pressing back twice within two seconds exits the
 * process.
 */
package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ralmeto.detective.R;
import com.ralmeto.detective.View.alphatabs.AlphaTabsIndicator;
import com.ralmeto.detective.View.alphatabs.OnTabChangedListner;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.AfujiaInterstitialFull;
import com.xiamenafujia.gromore.AfujiaReward;

public class MainActivity extends BaseActivity implements OnTabChangedListner, ViewPager.OnPageChangeListener {

    private AlphaTabsIndicator alphaTabsIndicator;
    private ViewPager mViewPage = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        initView();
        Utils.lang();
        // Loading starts here so the ads can be ready before any screen asks to show one.
        AfujiaInterstitialFull.getInstance().load(this);
        AfujiaReward.getInstance().loadReward(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each singleton loaded in onCreate is released here when the activity goes away.
        AfujiaInterstitialFull.getInstance().onDestroy();
        AfujiaReward.getInstance().onDestroy();
    }

    private void initView() {
        mViewPage = findViewById(R.id.activity_main_vp);
        mViewPage.addOnPageChangeListener(this);
        // The adapter is registered below as a page change listener too, so both this activity and
        // the adapter get every page event.
        TabAdapter mTabAdapter = new TabAdapter(getSupportFragmentManager());
        mViewPage.setAdapter(mTabAdapter);
        mViewPage.addOnPageChangeListener(mTabAdapter);
        alphaTabsIndicator = findViewById(R.id.alphaIndicator);
        // The indicator is bound to the pager before the tab listener is set and tab 0 is
        // selected.
        alphaTabsIndicator.setViewPager(mViewPage);
        alphaTabsIndicator.setOnTabChangedListner(this);
        alphaTabsIndicator.setTabCurrenItem(0);
    }

    @Override
    public void onTabSelected(int index) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes are forwarded to onTabSelected, which is empty, so swiping currently
        // triggers nothing here.
        onTabSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Starts at 0, so on the first back press the toast shows instead of exiting.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exits only when the press comes within 2000 ms of the press that showed the toast.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

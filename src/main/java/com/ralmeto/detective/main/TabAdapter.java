/*
 * Supplies MainActivity's pager with five fragments by position. Each is created through its
 * newInstance() when FragmentPagerAdapter first asks for that position.
 */
package com.ralmeto.detective.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The five pages of MainActivity, in tab order.
 */
public class TabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public TabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return DayFragment.newInstance();
            case 1:
                return HistoryFragment.newInstance();
            case 2:
                return ClassFragment.newInstance();
            case 3:
                return SocialFragment.newInstance();
            // Position 4, and any other value, falls through to MeFragment; getCount() keeps
            // positions within 0 to 4.
            default:
                return MeFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // AlphaTabsIndicator maps its children to pages by index, so this count and the number of
        // tabs go together.
        return 5;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

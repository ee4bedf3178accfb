package com.ralmeto.detective;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralmeto.detective.main.MainActivity;
import com.ralmeto.detective.model.DayArticle;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DailyCaseTest extends ServerSupport {

    @Test
    public void tabsSelectTheirPagesAndBackAsksAgain() {
        MainActivity main = start(MainActivity.class, new Intent());
        android.view.ViewGroup tabs = main.findViewById(R.id.alphaIndicator);
        ViewPager pager = main.findViewById(R.id.activity_main_vp);
        assertEquals(5, tabs.getChildCount());
        int[] labels = {R.string.frame1, R.string.frame2, R.string.frame3, R.string.frame4, R.string.frame5};
        for (int i = 0; i < 5; i++) {
            assertEquals(context.getString(labels[i]), ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        click(tabs.getChildAt(3));
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
    }

    @Test
    public void todayShowsTheNewestCase() {
        MainActivity main = start(MainActivity.class, new Intent());
        DayArticle.Data newest = server.days.get(server.days.size() - 1);
        TextView title = main.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("第" + newest.dayid + "期:" + newest.title));
        assertEquals(newest.content, ((TextView) main.findViewById(R.id.tv_content)).getText().toString());
    }
}

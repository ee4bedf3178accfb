/*
 * Drives the main, login and case-detail screens under Robolectric against the fake server from
 * ServerSupport, and checks what the views show against that server's own lists of days and users.
 * Each test starts an activity, clicks or pulls views, then polls with waitFor until asynchronous
 * answers reach the views. Results are compared with server.days, server.users and shared
 * preferences read through pref. Several tests rely on the newest case being the last entry of
 * server.days, and on the first comment page filling positions 1 to 5 below a header row at
 * position 0.
 */
package com.ralmeto.detective;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.main.DayArticleDetialActivity;
import com.ralmeto.detective.main.DayFragment;
import com.ralmeto.detective.main.HistoryFragment;
import com.ralmeto.detective.main.LoginActivity;
import com.ralmeto.detective.main.MainActivity;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.model.Login;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server, context and the start, click, waitFor, toast, login and next helpers come from
 * ServerSupport, since none of them is imported statically.
 */
public class DailyCaseTest extends ServerSupport {

    @Test
    public void tabsSelectTheirPagesAndBackAsksAgain() {
        MainActivity main = start(MainActivity.class, new Intent());
        android.view.ViewGroup tabs = main.findViewById(R.id.alphaIndicator);
        ViewPager pager = main.findViewById(R.id.activity_main_vp);
        // The indicator holds exactly five tabs, labelled frame1 to frame5 in that order.
        assertEquals(5, tabs.getChildCount());
        int[] labels = {R.string.frame1, R.string.frame2, R.string.frame3, R.string.frame4, R.string.frame5};
        for (int i = 0; i < 5; i++) {
            assertEquals(context.getString(labels[i]), ((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // Tab to pager and then pager to tab are both checked, so the link between them works in
        // both directions.
        click(tabs.getChildAt(3));
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(tabs.getChildAt(1).isSelected());
        // onKeyDown is called directly, and a single back press is expected to show the ask-again
        // toast rather than close the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
    }

    @Test
    public void todayShowsTheNewestCaseAndOpensItOnceLoggedIn() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // The newest case is the last element of server.days, and its title is shown as the issue
        // prefix, dayid, a colon and the title.
        DayArticle.Data newest = server.days.get(server.days.size() - 1);
        TextView title = main.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("第" + newest.dayid + "期:" + newest.title));
        TextView content = main.findViewById(R.id.tv_content);
        assertEquals(newest.content, content.getText().toString());
        // Before anyone logs in, tapping the content goes to LoginActivity and not to the detail
        // screen.
        click(content);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After logging in, the same tap on the same view opens the detail screen, which must then
        // show the case title.
        login("1");
        click(content);
        DayArticleDetialActivity detail = (DayArticleDetialActivity) next(main);
        waitFor(() -> texts(detail).contains(newest.title));
    }

    @Test
    public void loginStoresTheServersUserAndOpensMain() {
        LoginActivity screen = start(LoginActivity.class, new Intent());
        // The name field comes prefilled, so this click registers the default nickname unchanged.
        assertEquals("ID:侦探社", ((EditText) screen.findViewById(R.id.activity_et_name)).getText().toString());
        click(screen.findViewById(R.id.activity_login_register));
        // Login answers asynchronously, and the screen finishes only after the server's reply is
        // stored.
        waitFor(screen::isFinishing);
        // The last user in server.users is the one that this registration just created.
        Login.Data user = server.users.get(server.users.size() - 1);
        assertEquals("ID:侦探社", user.username);
        assertEquals(user.username, pref("username", ""));
        assertEquals(user.userid, pref("userid", ""));
        assertEquals(user.score, pref("score", -1));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksTheNameLengthLocallyAndShowsTheServersRefusal() {
        LoginActivity screen = start(LoginActivity.class, new Intent());
        EditText name = screen.findViewById(R.id.activity_et_name);
        View button = screen.findViewById(R.id.activity_login_register);
        int users = server.users.size();
        // An empty name and a 21-character name (one over the limit of 20) are both refused
        // locally, each with its own toast.
        name.setText("");
        click(button);
        assertEquals("昵称不能为空", toast());
        name.setText("123456789012345678901");
        click(button);
        assertEquals("昵称不能大于20个字符", toast());
        // After settling there is no progress dialog and no new server user, so neither refused
        // name produced a request.
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(users, server.users.size());

        // Three spaces pass the local length check, because a dialog appears and so a request is
        // sent. The server then refuses the name, the same empty-name toast follows and the screen
        // stays open.
        name.setText("   ");
        click(button);
        assertNotNull(ShadowDialog.getLatestDialog());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("昵称不能为空", toast());
        assertFalse(screen.isFinishing());

        // Exactly 20 characters is the largest accepted length, and it is stored as the username.
        name.setText("12345678901234567890");
        click(button);
        waitFor(screen::isFinishing);
        assertEquals("12345678901234567890", pref("username", ""));
    }

    @Test
    public void caseDetailShowsHeaderAndCommentPagesAndAPostScores() throws Exception {
        Login.Data user = login("1");
        DayArticleDetialActivity detail = openToday();
        DayArticle.Data day = server.days.get(server.days.size() - 1);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        // Six items are the header and a first page of five comments. Waiting for the floor label
        // of row 1 ensures that row is bound, and not only counted.
        waitFor(() -> rv.getAdapter().getItemCount() == 6 && text(rv, 1, R.id.dayarticle_tv_point).equals("1楼"));
        assertEquals(day.title, text(rv, 0, R.id.tv_title));
        // The header splits the content into lines after every ideographic full stop.
        assertEquals(day.content.replace("。", "。\n"), text(rv, 0, R.id.tv_content));
        assertEquals(String.valueOf(day.count), text(rv, 0, R.id.rv_header_commmentnum));

        // The first pull adds two comments (6 to 8). The second pull finds nothing more and shows
        // the all-loaded toast.
        loadMore(detail.findViewById(R.id.custom_view), rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 8);
        loadMore(detail.findViewById(R.id.custom_view), rv);
        assertEquals("已加载全部评论", toast());

        int score = user.score;
        detail.mEtComment.setText("管家在说谎");
        click(detail.findViewById(R.id.btn_comment));
        // A new comment is inserted at position 1, right below the header, and the header's
        // comment count goes up by one.
        waitFor(() -> text(rv, 1, R.id.dayarticle_tv_content).equals("管家在说谎"));
        assertEquals(user.username, text(rv, 1, R.id.dayarticle_tv_username));
        assertEquals(String.valueOf(day.count + 1), text(rv, 0, R.id.rv_header_commmentnum));
        // Posting a comment raises the score by one, both on the server's user object and in the
        // stored preference. Both are polled because the update is asynchronous.
        waitFor(() -> user.score == score + 1 && pref("score", -1).equals(score + 1));
    }

    @Test
    public void repliesNestUnderTheirCommentAndCarryTheTappedName() throws Exception {
        Login.Data first = login("1");
        DayArticleDetialActivity detail = openToday();
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        // An empty comment is refused with a toast before any request is made.
        click(detail.findViewById(R.id.btn_comment));
        assertEquals("内容不为空", toast());
        detail.mEtComment.setText("窗户是关着的");
        click(detail.findViewById(R.id.btn_comment));
        waitFor(() -> text(rv, 1, R.id.dayarticle_tv_content).equals("窗户是关着的"));

        // Tapping a comment row makes it the reply target, and the input hint then names the
        // comment's author.
        click(rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dayarticle_ll_comment));
        assertEquals("回复[" + first.username + "]", detail.mEtComment.getHint().toString());
        detail.mEtComment.setText("我补充一句");
        click(detail.findViewById(R.id.btn_comment));
        // A reply shows in the row's second text view as the author's name, a colon and the text.
        waitFor(() -> text(rv, 1, R.id.dayarticle_tv_content2).equals(first.username + ":我补充一句"));

        // The second user replies from the same detail screen. This time the target is chosen
        // through the clickable span on the nested reply, which targets the first user.
        Login.Data second = login("3");
        TextView nested = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.dayarticle_tv_content2);
        Spanned spans = (Spanned) nested.getText();
        spans.getSpans(0, spans.length(), ClickableSpan.class)[0].onClick(nested);
        assertEquals("回复[" + first.username + "]", detail.mEtComment.getHint().toString());
        detail.mEtComment.setText("可窗帘动过");
        click(detail.findViewById(R.id.btn_comment));
        // The second reply is added as a new line showing replier, the reply word, target and a
        // full-width colon. The first line keeps its ASCII colon.
        waitFor(() -> text(rv, 1, R.id.dayarticle_tv_content2).equals(
                first.username + ":我补充一句\n" + second.username + "回复" + first.username + "：可窗帘动过"));
        // Replies leave the top-level comment text unchanged.
        assertEquals("窗户是关着的", text(rv, 1, R.id.dayarticle_tv_content));
    }

    @Test
    public void likeAndDislikeCountOnceOnTheServer() throws Exception {
        login("1");
        DayArticleDetialActivity detail = openToday();
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        int likes = Integer.parseInt(text(rv, 1, R.id.dayarticle_tv_start));
        int dislikes = Integer.parseInt(text(rv, 1, R.id.dayarticle_tv_startdown));
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        // Like and dislike are each tapped twice, yet the like count shown goes up only once.
        for (int i = 0; i < 2; i++) {
            click(row.findViewById(R.id.dayarticle_ll_start));
            click(row.findViewById(R.id.dayarticle_ll_startdown));
        }
        assertEquals(String.valueOf(likes + 1), text(rv, 1, R.id.dayarticle_tv_start));
        settle();

        // A fresh detail screen with the same intent reloads counts from the server, so +1 for
        // each proves the server counted each vote once.
        DayArticleDetialActivity again = start(DayArticleDetialActivity.class, detail.getIntent());
        RecyclerView rv2 = again.findViewById(R.id.recyclerView);
        // text returns "" until row 1 is laid out, so the non-empty check waits for real counts.
        waitFor(() -> rv2.getAdapter().getItemCount() == 6 && !text(rv2, 1, R.id.dayarticle_tv_start).isEmpty());
        assertEquals(String.valueOf(likes + 1), text(rv2, 1, R.id.dayarticle_tv_start));
        assertEquals(String.valueOf(dislikes + 1), text(rv2, 1, R.id.dayarticle_tv_startdown));
    }

    @Test
    public void pastCasesListNewestFirst() {
        RecyclerView rv = history(start(MainActivity.class, new Intent()));
        List<DayArticle.Data> days = new ArrayList<>(server.days);
        // The sort works on a copy, leaving server.days in its stored order. Newest createtime
        // comes first.
        days.sort(Comparator.comparingLong((DayArticle.Data d) -> d.createtime).reversed());
        // The first page of past cases holds five rows, and only the first two are compared.
        waitFor(() -> rv.getAdapter().getItemCount() == 5 && !text(rv, 1, R.id.dayarticle_item_tv_title).isEmpty());
        for (int i = 0; i < 2; i++) {
            assertEquals("第" + days.get(i).dayid + "期:" + days.get(i).title, text(rv, i, R.id.dayarticle_item_tv_title));
            assertEquals(String.valueOf(days.get(i).count), text(rv, i, R.id.dayarticle_item_tv_count));
        }
        // Only the newest case carries the still-being-solved label, and older ones show the
        // revealed label.
        assertEquals("解谜中", text(rv, 0, R.id.dayarticle_item_tv_type));
        assertEquals("已揭晓", text(rv, 1, R.id.dayarticle_item_tv_type));
    }

    @Test
    public void pastCasesOpenTheAnalysisAfterTheFirstRowAndLoadToTheEnd() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        RecyclerView rv = history(main);
        waitFor(() -> rv.getAdapter().getItemCount() == 5 && rv.findViewHolderForAdapterPosition(1) != null);
        // Row 0 is the newest case, and its detail screen keeps the analysis section hidden.
        click(rv.findViewHolderForAdapterPosition(0).itemView);
        RecyclerView first = next(main).findViewById(R.id.recyclerView);
        waitFor(() -> first.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, first.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_analysis).getVisibility());
        // Row 1 is the second-newest case, server.days.size() - 2. Tapping its analysis section
        // shows the analysis after the answer prefix.
        click(rv.findViewHolderForAdapterPosition(1).itemView);
        RecyclerView second = next(main).findViewById(R.id.recyclerView);
        waitFor(() -> second.findViewHolderForAdapterPosition(0) != null);
        View header = second.findViewHolderForAdapterPosition(0).itemView;
        click(header.findViewById(R.id.rl_analysis));
        DayArticle.Data day = server.days.get(server.days.size() - 2);
        assertEquals("答案解析:" + day.analysis, text(second, 0, R.id.tv_analysis));

        // The history list sits directly inside its XRefreshView.
        XRefreshView refresh = (XRefreshView) rv.getParent();
        loadMore(refresh, rv);
        // One pull loads every remaining case. The next pull only shows the all-loaded toast and
        // adds no rows.
        waitFor(() -> rv.getAdapter().getItemCount() == server.days.size());
        loadMore(refresh, rv);
        assertEquals("已加载全部内容", toast());
        assertEquals(server.days.size(), rv.getAdapter().getItemCount());
    }

    @Test
    public void todayStopsRefreshingOnAnAnswerThatIsNotJson() throws Exception {
        // The server is set to answer with a non-JSON page. The refresh state must still end
        // instead of spinning on.
        answerWithPage();
        MainActivity main = start(MainActivity.class, new Intent());
        XRefreshView refresh = page(main, DayFragment.class).findViewById(R.id.custom_view);
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void aFailedCommentPageIsAskedForAgainAndAFailedRefreshStops() throws Exception {
        login("1");
        DayArticleDetialActivity detail = openToday();
        XRefreshView refresh = detail.findViewById(R.id.custom_view);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        // The first page request fails and the list must still reach 8, so the failed page is
        // requested again.
        failThenRetry(() -> loadMore(refresh, rv));
        waitFor(() -> rv.getAdapter().getItemCount() == 8);
        // With the server offline, a manual refresh must end its refreshing state.
        offline();
        refresh.startRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void aRecycledCommentRowWithoutAThumbShowsTheDefaultAvatar() throws Exception {
        // The first server user gets a thumb, and a different user logs in.
        Login.Data withThumb = server.users.get(0);
        withThumb.thumb = "head/1.png";
        login("3");
        RecyclerView rv = openToday().findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        // Row 2 is expected to be that user's comment, with a thumb.
        rv.scrollToPosition(2);
        waitFor(() -> text(rv, 2, R.id.dayarticle_tv_username).equals(withThumb.username));
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(2);
        // Rebinding the same holder with position 1's data must still leave a drawable in the
        // avatar view.
        rv.getAdapter().bindViewHolder(row, 1);
        assertNotNull(((ImageView) row.itemView.findViewById(R.id.dayarticle_iv_header)).getDrawable());
    }

    @Test
    public void aFailedPageOfPastCasesIsAskedForAgain() throws Exception {
        RecyclerView rv = history(start(MainActivity.class, new Intent()));
        XRefreshView refresh = (XRefreshView) rv.getParent();
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        failThenRetry(() -> loadMore(refresh, rv));
        waitFor(() -> rv.getAdapter().getItemCount() == server.days.size());
    }

    private DayArticleDetialActivity openToday() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        TextView content = main.findViewById(R.id.tv_content);
        // The content is loaded before the click, so the tap reaches a filled case.
        waitFor(() -> content.getText().length() > 0);
        click(content);
        return (DayArticleDetialActivity) next(main);
    }

    private RecyclerView history(MainActivity main) {
        // Tab index 1 is the past-cases page, confirmed by its frame2 title before the list is
        // returned.
        click(((ViewGroup) main.findViewById(R.id.alphaIndicator)).getChildAt(1));
        View page = page(main, HistoryFragment.class);
        assertEquals(context.getString(R.string.frame2), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        return page.findViewById(R.id.recyclerView);
    }

    /** Scrolls the list to its end and pulls it up there. */
    private static void loadMore(XRefreshView refresh, RecyclerView rv) {
        // Scrolling binds the last row, and settling lets layout finish before the pull-up starts
        // loading.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle();
        pullUp(refresh);
    }

    /** The text of a view in the list's row, "" while that row is not laid out. */
    private static String text(RecyclerView rv, int position, int id) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // A missing holder gives "", so waitFor conditions can poll rows that are not bound yet.
        // The id must name a TextView, or the cast fails.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private Object pref(String key, Object fallback) {
        // Reads stored preferences through the app's own helper with the test context. The
        // fallback is returned when the key is absent.
        return com.ralmeto.detective.utils.SharedPreferencesUtils.getParam(context, key, fallback);
    }
}

/*
 * Robolectric tests of the profile tab and the screens it opens, each run against the fresh server
 * that ServerSupport starts and points the app at. A test stores a login in shared preferences,
 * starts MainActivity, taps the fifth child of the bottom indicator and takes the MeFragment view.
 * It then taps rows and checks the screen, the preferences and the server's own records
 * (server.users, server.feedback). Expected values are read from those records rather than written
 * as constants. An activity that a tap asks for is only recorded, so next(main) has to start it
 * before the test can inspect it.
 */
package com.ralmeto.detective;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.main.ClassDetialActivity;
import com.ralmeto.detective.main.ClassFragment;
import com.ralmeto.detective.main.DayArticleDetialActivity;
import com.ralmeto.detective.main.DayFragment;
import com.ralmeto.detective.main.FankuiActivity;
import com.ralmeto.detective.main.GetScoreActivity;
import com.ralmeto.detective.main.LoginActivity;
import com.ralmeto.detective.main.MainActivity;
import com.ralmeto.detective.main.MeFragment;
import com.ralmeto.detective.main.RankingActivity;
import com.ralmeto.detective.main.WebViewActivity;
import com.ralmeto.detective.model.Answers;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ServerSupport {

    /**
     * Set by profile() or by a test that starts MainActivity itself; tab() and next(main) read it,
     * so one of those must run first.
     */
    private MainActivity main;

    /** Stores that user (null: keeps what is stored), starts the app and taps the profile tab. */
    private View profile(String userid) {
        // With null the test stores its own preferences beforehand, for example a score that the
        // server reply must overwrite.
        if (userid != null) {
            login(userid);
        }
        main = start(MainActivity.class, new Intent());
        click(tab(4));
        // page() throws AssertionError if no MeFragment is attached after the tab tap.
        return page(main, MeFragment.class);
    }

    private View tab(int i) {
        // An index past the last child gives null, and click() would then fail on it.
        return ((ViewGroup) main.findViewById(R.id.alphaIndicator)).getChildAt(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void waitForScore(View me, int score) {
        // The label must match exactly: a score of 35 has to read "学分:35分". waitFor fails after 10
        // seconds of running the main looper.
        waitFor(() -> text(me, R.id.fragment_day_me_tv_score).equals("学分:" + score + "分"));
    }

    private static String dialogTexts() {
        // texts() collects only visible TextViews, each followed by a newline, so contains() can
        // match a title plus its message.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private Login.Data user(String userid) {
        // get() throws if no user has that id. The record is read live on each call, so a later
        // call sees the server's updates.
        return server.users.stream().filter(u -> u.userid.equals(userid)).findFirst().get();
    }

    // ---- one test per job ----

    @Test
    public void profileShowsNameAndScoreFromServer() {
        Login.Data user = login("1");
        // With 0 stored, the label can only show user.score once the server reply arrives (unless
        // that score is itself 0).
        SharedPreferencesUtils.setParam(context, "score", 0);
        View me = profile(null);
        waitForScore(me, user.score);
        assertEquals(user.username, text(me, R.id.fragment_day_me_tv_username));
        // The fetched score must also be written back to preferences.
        assertEquals(user.score, SharedPreferencesUtils.getParam(context, "score", 0));
    }

    @Test
    public void signInAddsTenAndShowsIt() {
        View me = profile("1");
        // Read before the tap, because the server increments this same record.
        int before = user("1").score;
        // Waiting for the first load stops it from overwriting the label after the tap.
        waitForScore(me, before);
        click(me.findViewById(R.id.fragment_me_iv_sign));
        waitForScore(me, before + 10);
        assertEquals(before + 10, user("1").score);
        assertTrue(dialogTexts().contains("签到成功"));
    }

    @Test
    public void avatarRenamesOnScreenInPreferencesAndOnServer() {
        View me = profile("3");
        click(me.findViewById(R.id.fragment_day_me_iv));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is expected to be the name field, prefilled with the current
        // name.
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals(user("3").username, name.getText().toString());
        name.setText("名侦探");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Only the end of the label is compared, so text shown before the name is allowed.
        assertTrue(text(me, R.id.fragment_day_me_tv_username).endsWith("名侦探"));
        assertEquals("名侦探", SharedPreferencesUtils.getParam(context, "username", ""));
        // The screen and the preferences change at once, but the server update is asynchronous, so
        // it is polled.
        waitFor(() -> user("3").username.equals("名侦探"));
    }

    @Test
    public void earnScoreScreenExplainsAndHidesVideoByDefault() throws Exception {
        View me = profile("1");
        click(me.findViewById(R.id.fragment_me_tv_getscore));
        Activity screen = next(main);
        assertTrue(screen instanceof GetScoreActivity);
        String shown = texts(screen);
        assertTrue(shown, shown.contains("如何获得学分") && shown.contains("观看一段视频，获得10学分"));
        // No SHENHE value is stored here; videoButtonShowsOnlyWhileShenheIsZeroAndAddsTen stores 0
        // and expects VISIBLE instead.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_look).getVisibility());
    }

    @Test
    public void rankingListsUsersHighestScoreFirst() throws Exception {
        View me = profile("1");
        click(me.findViewById(R.id.ll_rank));
        Activity ranking = next(main);
        assertTrue(ranking instanceof RankingActivity);
        RecyclerView rv = ranking.findViewById(R.id.recyclerView);
        List<Login.Data> expected = new ArrayList<>(server.users);
        // Negating the score sorts highest first, and List.sort is stable, so ties keep server
        // order: scores 5, 20, 12 become 20, 12, 5 with ranks 1, 2, 3.
        expected.sort(Comparator.comparingInt((Login.Data u) -> -u.score));
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, so every row
        // must exist before the loop.
        waitFor(() -> rv.getChildCount() == expected.size());
        for (int i = 0; i < expected.size(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(String.valueOf(i + 1), text(row, R.id.ranking_item_tv_ranking));
            assertEquals(expected.get(i).username, text(row, R.id.ranking_item_tv_name));
            assertEquals(expected.get(i).score + "分", text(row, R.id.ranking_item_tv_score));
        }
    }

    @Test
    public void feedbackIsStoredAndClosesTheScreen() throws Exception {
        View me = profile("1");
        click(me.findViewById(R.id.ll_feedback));
        Activity screen = next(main);
        assertTrue(screen instanceof FankuiActivity);
        ((EditText) screen.findViewById(R.id.ac_search_edt)).setText("题目很好 & 希望多更新");
        click(screen.findViewById(R.id.tv_search));
        waitFor(screen::isFinishing);
        // Exactly one stored entry, equal to the typed text.
        assertEquals(List.of("题目很好 & 希望多更新"), server.feedback);
        assertEquals("反馈成功", toast());
    }

    @Test
    public void shareOffersAppTextAndAboutShowsAboutText() {
        View me = profile("1");
        click(me.findViewById(R.id.ll_share));
        // getNextStartedActivity consumes the recorded intent. Share is expected to wrap its send
        // intent in a chooser under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.app_share), send.getStringExtra(Intent.EXTRA_TEXT));
        click(me.findViewById(R.id.ll_about));
        // The title and the about text are joined by the newline that texts() appends after each
        // TextView.
        assertTrue(dialogTexts().contains("关于我们\n" + context.getString(R.string.about)));
    }

    @Test
    public void privacyAndTermsLoadTheServersPages() throws Exception {
        View me = profile("1");
        // Parallel arrays: tapping rows[i] must load pages[i].
        int[] rows = {R.id.ll_privacy, R.id.ll_service};
        String[] pages = {"/privacy", "/service"};
        for (int i = 0; i < 2; i++) {
            click(me.findViewById(rows[i]));
            Activity screen = next(main);
            assertTrue(screen instanceof WebViewActivity);
            // The WebView is expected to be the content view itself, the only child of
            // android.R.id.content.
            WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(server.url() + "/") && url.endsWith(pages[i]));
            // The URL is fetched outside the app, with plain java.net, to check that the server
            // really serves that page.
            try (InputStream in = new URL(url).openStream()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The page heading must equal the text of the profile row that opened it.
                assertTrue(html, html.contains("<h1>" + text(me, rows[i]) + "</h1>"));
            }
        }
    }

    @Test
    public void scoreChangesFromQuizAndCommentReachTheProfile() throws Exception {
        login("1");
        main = start(MainActivity.class, new Intent());
        View day = page(main, DayFragment.class);
        // The article must be loaded before tapping its content, which opens the detail screen.
        waitFor(() -> text(day, R.id.tv_title).length() > 0);
        click(day.findViewById(R.id.tv_content));
        // The quiz and the detail screen are both requested before the profile opens, so the
        // profile must pick up score changes made while it is already shown.
        click(tab(2));
        RecyclerView rv = page(main, ClassFragment.class).findViewById(R.id.recyclerView);
        waitFor(() -> rv.getChildCount() > 0);
        click(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view));
        click(tab(4));
        View me = page(main, MeFragment.class);
        int before = user("1").score;
        waitForScore(me, before);
        // Both recorded intents are started here; which one is the quiz is decided by type below,
        // so their order doesn't matter.
        Activity first = next(main);
        Activity second = next(main);
        Activity quiz = first instanceof ClassDetialActivity ? first : second;
        Activity detail = first instanceof DayArticleDetialActivity ? first : second;

        String question = text(quiz, R.id.activity_classdetial_tv_detial);
        // The screen shows the content with a newline after each "。", so the same change is
        // applied before comparing; get() throws if nothing matches.
        Article.ArticleItem item = server.questions.stream()
                .filter(q -> q.content.replace("。", "。\n").equals(question)).findFirst().get();
        // answer is the index of the correct option among the radio group's children.
        int right = new Gson().fromJson(item.answers, Answers.class).answer;
        // an option has no click listener of its own, so tap it without the helper's check
        ((RadioGroup) quiz.findViewById(R.id.activity_classdetial_rg)).getChildAt(right).performClick();
        click(quiz.findViewById(R.id.activity_classdetial_tv_submit));
        // A right answer adds 1 and the comment adds another 1, so the profile should read before
        // + 2 without being reopened.
        waitForScore(me, before + 1);
        assertEquals(before + 1, user("1").score);

        // The comment list must be loaded before posting, so that posting works on a ready screen.
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.recyclerView)).getChildCount() > 0);
        ((EditText) detail.findViewById(R.id.et_comment)).setText("凶手是管家");
        click(detail.findViewById(R.id.btn_comment));
        waitForScore(me, before + 2);
        assertEquals(before + 2, user("1").score);
        assertEquals(before + 2, SharedPreferencesUtils.getParam(context, "score", 0));
    }

    // ---- the rules ----

    @Test
    public void unknownUserOnProfileIsSentToLogIn() {
        SharedPreferencesUtils.setParam(context, "username", "无名氏");
        // An id that the server's user list is expected not to contain.
        SharedPreferencesUtils.setParam(context, "userid", "99");
        profile(null);
        // For an unknown user the profile finishes MainActivity and asks for LoginActivity.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The fallback "x" makes a missing key fail; only a stored empty name passes.
        assertEquals("", SharedPreferencesUtils.getParam(context, "username", "x"));
    }

    @Test
    public void reviewRowShowsForTheReviewerOnly() {
        View me = profile("2");
        // User "2" must see the review row and its divider; user "1" below must see neither.
        waitFor(() -> me.findViewById(R.id.ll_manager).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, me.findViewById(R.id.view_manager).getVisibility());
        login("1");
        // No server score is -1, so waitForScore passes only after the second profile has loaded.
        // Only then are the GONE checks meaningful.
        SharedPreferencesUtils.setParam(context, "score", -1);
        View other = profile(null);
        waitForScore(other, user("1").score);
        assertEquals(View.GONE, other.findViewById(R.id.ll_manager).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.view_manager).getVisibility());
    }

    @Test
    public void secondSignInTheSameDaySendsNothing() {
        View me = profile("1");
        int signed = user("1").score + 10;
        click(me.findViewById(R.id.fragment_me_iv_sign));
        waitForScore(me, signed);
        // Counted after the first sign-in: the second tap may add exactly one dialog and must send
        // no request.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(me.findViewById(R.id.fragment_me_iv_sign));
        // Gives any request that was sent 300 ms to come back and change the score before the
        // checks below.
        settle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialogTexts().contains("今日已签到"));
        assertEquals(signed, user("1").score);
        assertEquals("学分:" + signed + "分", text(me, R.id.fragment_day_me_tv_score));
    }

    @Test
    public void renameRefusesEmptyAndOverTwentyCharacters() {
        View me = profile("3");
        String old = user("3").username;
        // Twenty characters: the 21-character name must be refused and exactly 20 accepted, which
        // sets the boundary.
        String twenty = "一二三四五六七八九十一二三四五六七八九十";
        String[] names = {"", twenty + "一", twenty};
        String[] toasts = {"昵称不能为空", "昵称不能大于20个字符"};
        for (int i = 0; i < 3; i++) {
            // The rename dialog is opened here through mIv_image, while the avatar test uses
            // fragment_day_me_iv.
            click(me.findViewById(R.id.mIv_image));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(names[i]);
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            // Only the two refused names check the toast and unchanged state; the accepted one is
            // checked after the loop.
            if (i < 2) {
                assertEquals(toasts[i], toast());
                settle();
                assertEquals(old, user("3").username);
                assertEquals(old, text(me, R.id.fragment_day_me_tv_username));
            }
        }
        assertEquals(twenty, SharedPreferencesUtils.getParam(context, "username", ""));
        waitFor(() -> user("3").username.equals(twenty));
    }

    @Test
    public void videoButtonShowsOnlyWhileShenheIsZeroAndAddsTen() {
        // Stored before the screen starts, so it is there when the screen decides whether to show
        // the video button.
        SharedPreferencesUtils.setParam(context, "SHENHE", 0);
        login("1");
        int before = user("1").score;
        GetScoreActivity screen = start(GetScoreActivity.class, new Intent());
        View look = screen.findViewById(R.id.tv_look);
        assertEquals(View.VISIBLE, look.getVisibility());
        click(look);
        waitFor(() -> user("1").score == before + 10);
        // getParam returns an Object, so the boxed Integer is compared with equals.
        waitFor(() -> SharedPreferencesUtils.getParam(context, "score", 0).equals(before + 10));
    }

    @Test
    public void feedbackRefusesEmptyAndReportsFailure() {
        login("1");
        FankuiActivity screen = start(FankuiActivity.class, new Intent());
        // With an empty field the toast appears and, as the next check shows, no request reaches
        // the server.
        click(screen.findViewById(R.id.tv_search));
        assertEquals("反馈内容不能为空", toast());
        settle();
        assertTrue(server.feedback.isEmpty());
        ((EditText) screen.findViewById(R.id.ac_search_edt)).setText("好");
        // Once the server is stopped the request fails; the screen must report it and stay open.
        server.stop();
        click(screen.findViewById(R.id.tv_search));
        waitFor(() -> "反馈失败".equals(toast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSignInThatFailsOrIsRefusedCanBeTriedAgain() throws Exception {
        View me = profile("1");
        int before = user("1").score;
        waitForScore(me, before);
        View sign = me.findViewById(R.id.fragment_me_iv_sign);
        // offline() points the app at a closed loopback port, so the sign-in request is refused.
        offline();
        click(sign);
        waitFor(() -> "签到失败".equals(toast()));
        // After a failure no dialog may be left showing, so the button stays usable for a retry.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        online();
        click(sign);
        waitForScore(me, before + 10);
        // the same account signed in on another phone today: the app's day is forgotten, the server refuses
        SharedPreferencesUtils.setParam(context, "NOWTIEM", "");
        click(sign);
        waitFor(() -> "今日已签到".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The refused attempt must not change the server score.
        assertEquals(before + 10, user("1").score);
    }

    @Test
    public void leavingTheProfileBeforeTheServerAnswersIsQuiet() {
        login("1");
        // Built directly instead of with start(), so the controller is kept for driving pause,
        // stop and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the stand-in answers one call at a time under its own lock, so nothing comes back until the app is gone
        synchronized (server) {
            click(tab(4));
            controller.pause().stop().destroy();
        }
        // Replies delivered after destroy run here; the test passes if handling them throws
        // nothing.
        settle();
    }
}

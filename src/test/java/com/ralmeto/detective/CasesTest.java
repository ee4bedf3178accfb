/*
 * Robolectric tests that drive the case screens against the server kept by ServerSupport: the
 * list, the detail with comments, submission, my cases and review. Expected values are read from
 * server.socials and server.users rather than written into the tests. The helpers cases(),
 * social() and user() select from those lists, and cases() sorts them as the screens do.
 * comments() asks the server over HTTP with the app's own UCenterUtils encoding, so a test can
 * check what the server stored after a UI action. Rows are reached through row(), which scrolls
 * first because RecyclerView binds only visible positions.
 */
package com.ralmeto.detective;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.main.AddSocialActivity;
import com.ralmeto.detective.main.MainActivity;
import com.ralmeto.detective.main.ManagerDetectiveActivity;
import com.ralmeto.detective.main.MyDetectiveActivity;
import com.ralmeto.detective.main.SocialDetialActivity;
import com.ralmeto.detective.main.SocialFragment;
import com.ralmeto.detective.model.Comment;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.SharedPreferencesUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CasesTest extends ServerSupport {

    /**
     * Review labels indexed by status: 0 is in review, 1 approved and 2 refused, as the lists show
     * them.
     */
    private static final String[] STATUS = {"审核中", "审核通过", "审核被拒"};

    /**
     * The list loads five cases a page, and the first page holds the five newest approved cases.
     * Each row shows the case's content and its author's username. One pull at the end loads the
     * rest, so approved.get(5) is the sixth row. A further pull only toasts that everything is
     * loaded.
     */
    @Test
    public void casesListPagesApprovedCasesAndOpensThem() throws Exception {
        login("1");
        MainActivity main = start(MainActivity.class, new Intent());
        View page = casesPage(main);
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        List<Social.SocialItem> approved = cases(s -> s.status == 1);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals(approved.get(0).content, text(row(rv, 0), R.id.social_item_tv_content));
        assertEquals(user(approved.get(0).userid).username, text(row(rv, 0), R.id.tv_title));
        // Tapping a row opens the detail activity, which shows the case's title once it has
        // loaded.
        click(row(rv, 0));
        Activity detail = next(main);
        assertTrue(detail instanceof SocialDetialActivity);
        waitFor(() -> approved.get(0).title.equals(text(detail.getWindow().getDecorView(), R.id.tv_title)));

        pullAtEnd(page, rv);
        waitFor(() -> rv.getAdapter().getItemCount() == approved.size());
        assertEquals(approved.get(5).content, text(row(rv, 5), R.id.social_item_tv_content));
        pullAtEnd(page, rv);
        assertEquals("已加载全部内容", toast());

        click(page.findViewById(R.id.fragment_social_add));
        assertTrue(next(main) instanceof AddSocialActivity);
    }

    /**
     * Row 0 of the detail list is the case header, and the rows after it hold page 1 of the
     * comments, newest first.
     */
    @Test
    public void caseDetailShowsTheCaseAndItsCommentsAndPostsOne() throws Exception {
        Login.Data me = login("1");
        int score = me.score;
        SocialDetialActivity detail = openCase(2);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        Comment.Data server1 = comments(2, 1);
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + server1.commentList.size());
        View header = row(rv, 0);
        assertEquals(social(2).title, text(header, R.id.tv_title));
        // The header shows the content with a line break after every full stop 。.
        assertEquals(social(2).content.replace("。", "。\n"), text(header, R.id.tv_content));
        assertEquals(String.valueOf(server1.count), text(header, R.id.rv_header_commmentnum));
        for (int i = 0; i < server1.commentList.size(); i++) {
            Comment.CommentItem c = server1.commentList.get(i);
            View row = row(rv, i + 1);
            assertEquals(c.username, text(row, R.id.dayarticle_tv_username));
            assertEquals(c.content, text(row, R.id.dayarticle_tv_content));
            // Nested replies are expected as name:content lines joined by newlines. A hidden reply
            // view counts as empty text, which is the case for a comment without replies.
            StringBuilder replies = new StringBuilder();
            for (Comment.CommentItem r : c.chiidcom) {
                replies.append(replies.length() > 0 ? "\n" : "").append(r.username).append(":").append(r.content);
            }
            TextView nested = row.findViewById(R.id.dayarticle_tv_content2);
            assertEquals(replies.toString(), nested.getVisibility() == View.VISIBLE ? nested.getText().toString() : "");
        }

        // Posting a comment raises the stored score by one. me.score is expected to follow, so me
        // is the server's own user record.
        post(detail, "油漆是新刷的");
        waitFor(() -> (int) SharedPreferencesUtils.getParam(context, "score", 0) == score + 1);
        assertEquals(score + 1, me.score);
        Comment.CommentItem newest = comments(2, 1).commentList.get(0);
        assertEquals("油漆是新刷的", newest.content);
        assertEquals(me.username, newest.username);
        // The header count and row 1 must update without reopening the screen, with the new
        // comment in first place.
        waitFor(() -> String.valueOf(server1.count + 1).equals(text(row(rv, 0), R.id.rv_header_commmentnum)));
        assertEquals(newest.content, text(row(rv, 1), R.id.dayarticle_tv_content));
    }

    /**
     * A tap on a comment, or on a name in its replies, turns the next post into a reply, and the
     * input hint names who is being answered. Likes and dislikes count only once, however often
     * they are tapped.
     */
    @Test
    public void repliesGoUnderTheTappedCommentAndLikesCountOnce() throws Exception {
        Login.Data me = login("1");
        SocialDetialActivity detail = openCase(2);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        EditText et = detail.findViewById(R.id.et_comment);
        Comment.CommentItem first = comments(2, 1).commentList.get(0);
        waitFor(() -> rv.getAdapter().getItemCount() > 1);
        click(row(rv, 1).findViewById(R.id.dayarticle_ll_comment));
        assertEquals("回复[" + first.username + "]", et.getHint().toString());
        post(detail, "我也这么想");
        // After a reply is sent, the hint returns to the plain comment prompt.
        waitFor(() -> "输入评论内容".equals(et.getHint().toString()));
        assertEquals("我也这么想", comments(2, 1).commentList.get(0).chiidcom.get(0).content);
        waitFor(() -> (me.username + ":我也这么想").equals(text(row(rv, 1), R.id.dayarticle_tv_content2)));
        // tapping the name in a nested reply replies to that name under the same comment
        Comment.CommentItem second = comments(2, 1).commentList.get(1);
        String name = second.chiidcom.get(0).username;
        TextView nested = row(rv, 2).findViewById(R.id.dayarticle_tv_content2);
        long t = SystemClock.uptimeMillis();
        // Touching at 10,10 hits the start of the nested text, where the first reply's author name
        // stands.
        nested.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        nested.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("回复[" + name + "]", et.getHint().toString());
        post(detail, "带伞也会湿");
        waitFor(() -> comments(2, 1).commentList.get(1).chiidcom.size() == 2);
        // A reply to a reply stays under the same top-level comment and records the replied-to
        // name in reply. It is shown as author回复name：content, unlike the name:content form of a
        // direct reply.
        assertEquals(name, comments(2, 1).commentList.get(1).chiidcom.get(1).reply);
        waitFor(() -> text(row(rv, 2), R.id.dayarticle_tv_content2).endsWith("\n" + me.username + "回复" + name + "：带伞也会湿"));

        View row = row(rv, 1);
        // Two rounds of like and dislike are made, and only the first tap of each must count, both
        // on screen and on the server.
        for (int i = 0; i < 2; i++) {
            click(row.findViewById(R.id.dayarticle_ll_start));
            click(row.findViewById(R.id.dayarticle_ll_startdown));
        }
        assertEquals(String.valueOf(first.start + 1), text(row, R.id.dayarticle_tv_start));
        assertEquals(String.valueOf(first.startdown + 1), text(row, R.id.dayarticle_tv_startdown));
        waitFor(() -> {
            Comment.CommentItem c = comments(2, 1).commentList.get(0);
            return c.start == first.start + 1 && c.startdown == first.startdown + 1;
        });
        // settle() followed by a second read checks that no late request adds another like.
        settle();
        assertEquals(first.start + 1, comments(2, 1).commentList.get(0).start);
    }

    /**
     * User 3 submits through the add button of my cases. The title containing & and = checks that
     * each field is URL-encoded, since the server must store it unchanged. The new case is
     * appended to server.socials with status 0.
     */
    @Test
    public void submittingStoresTheCaseInReviewAndCloses() throws Exception {
        Login.Data me = login("3");
        MyDetectiveActivity my = start(MyDetectiveActivity.class, new Intent());
        click(my.findViewById(R.id.fragment_social_add));
        AddSocialActivity add = (AddSocialActivity) next(my);
        int before = server.socials.size();
        fill(add, "A&B=C 的谜题", "门锁着，窗开着。", "凶手从窗进出。");
        click(add.findViewById(R.id.tv_submit));
        waitFor(add::isFinishing);
        assertEquals("提交成功，等待审核", toast());
        assertEquals(before + 1, server.socials.size());
        Social.SocialItem added = server.socials.get(before);
        assertEquals(me.userid, String.valueOf(added.userid));
        assertEquals("A&B=C 的谜题", added.title);
        assertEquals("门锁着，窗开着。", added.content);
        assertEquals("凶手从窗进出。", added.analysis);
        assertEquals(0, added.status);
    }

    /**
     * My cases lists every case of user 1, newest first, each with its review label, and tapping a
     * row opens that case's detail.
     */
    @Test
    public void myCasesShowTheirReviewStatus() throws Exception {
        login("1");
        MyDetectiveActivity my = start(MyDetectiveActivity.class, new Intent());
        RecyclerView rv = my.findViewById(R.id.recyclerView);
        List<Social.SocialItem> mine = cases(s -> s.userid == 1);
        waitFor(() -> rv.getAdapter().getItemCount() == mine.size());
        for (int i = 0; i < mine.size(); i++) {
            assertEquals(mine.get(i).content, text(row(rv, i), R.id.social_item_tv_content));
            assertEquals(STATUS[mine.get(i).status], text(row(rv, i), R.id.dayarticle_item_tv_status));
        }
        click(row(rv, 0));
        Activity detail = next(my);
        waitFor(() -> mine.get(0).title.equals(text(detail.getWindow().getDecorView(), R.id.tv_title)));
    }

    /**
     * Logged in as user 2, the review list shows all cases, five to a page. The approve button is
     * visible unless the case is approved, and the refuse button unless it is refused. Approving
     * the row in review sets status 1 on the server's object and updates the row's label. It also
     * hides the approve button as INVISIBLE rather than GONE.
     */
    @Test
    public void reviewListChangesARowsStatus() {
        login("2");
        ManagerDetectiveActivity manager = start(ManagerDetectiveActivity.class, new Intent());
        RecyclerView rv = manager.findViewById(R.id.recyclerView);
        List<Social.SocialItem> all = cases(s -> true);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 2; i++) {
            View row = row(rv, i);
            int status = all.get(i).status;
            assertEquals(all.get(i).content, text(row, R.id.social_item_tv_content));
            assertEquals(STATUS[status], text(row, R.id.dayarticle_item_tv_status));
            assertEquals(status != 1, row.findViewById(R.id.tv_aggree).getVisibility() == View.VISIBLE);
            assertEquals(status != 2, row.findViewById(R.id.tv_disaggree).getVisibility() == View.VISIBLE);
        }
        Social.SocialItem inReview = all.get(1);
        assertEquals(0, inReview.status);
        click(row(rv, 1).findViewById(R.id.tv_aggree));
        waitFor(() -> inReview.status == 1 && "审核通过".equals(text(row(rv, 1), R.id.dayarticle_item_tv_status)));
        assertEquals(View.INVISIBLE, row(rv, 1).findViewById(R.id.tv_aggree).getVisibility());
    }

    /**
     * Each empty field gives its own toast and sends nothing. A one-space title passes the
     * client's length check, so that request is sent. Its toast then comes from the server's msg,
     * and the form stays open with nothing stored.
     */
    @Test
    public void submissionWithAnEmptyFieldOrRefusedSendsNothingAndStays() throws Exception {
        login("1");
        AddSocialActivity add = start(AddSocialActivity.class, new Intent());
        int before = server.socials.size();
        String[][] inputs = {{"", "内容", "解析"}, {"标题", "", "解析"}, {"标题", "内容", ""}};
        String[] toasts = {"标题不能为空", "内容不能为空", "解析不能为空"};
        for (int i = 0; i < 3; i++) {
            fill(add, inputs[i][0], inputs[i][1], inputs[i][2]);
            click(add.findViewById(R.id.tv_submit));
            assertEquals(toasts[i], toast());
        }
        settle();
        assertEquals(before, server.socials.size());
        fill(add, " ", "内容", "解析");
        click(add.findViewById(R.id.tv_submit));
        waitFor(() -> "内容不能为空".equals(toast()));
        settle();
        assertFalse(add.isFinishing());
        assertEquals(before, server.socials.size());
    }

    /**
     * Keeps the open list, my cases and the review list alive together, to see which actions
     * reload each of them.
     */
    @Test
    public void submittedCaseWaitsInReviewAndFollowsTheReview() throws Exception {
        login("1");
        MainActivity main = start(MainActivity.class, new Intent());
        View page = casesPage(main);
        RecyclerView open = page.findViewById(R.id.recyclerView);
        waitFor(() -> open.getAdapter().getItemCount() == 5);
        MyDetectiveActivity my = start(MyDetectiveActivity.class, new Intent());
        RecyclerView mine = my.findViewById(R.id.recyclerView);
        waitFor(() -> mine.getAdapter().getItemCount() == cases(s -> s.userid == 1).size());
        ManagerDetectiveActivity manager = start(ManagerDetectiveActivity.class, new Intent());
        RecyclerView review = manager.findViewById(R.id.recyclerView);
        waitFor(() -> review.getAdapter().getItemCount() == 5);
        // approve the case that waits for review: the open list does not show it before a reload
        Social.SocialItem waiting = social(7);
        assertEquals(waiting.content, text(row(review, 1), R.id.social_item_tv_content));
        click(row(review, 1).findViewById(R.id.tv_aggree));
        waitFor(() -> waiting.status == 1);
        settle();
        assertFalse(waiting.content.equals(text(row(open, 0), R.id.social_item_tv_content)));

        click(page.findViewById(R.id.fragment_social_add));
        AddSocialActivity add = (AddSocialActivity) next(main);
        fill(add, "新案", "新案的内容", "新案的解析");
        click(add.findViewById(R.id.tv_submit));
        waitFor(add::isFinishing);
        Social.SocialItem added = server.socials.get(server.socials.size() - 1);
        // every open list reloads: the approved case now leads the cases, the new one is not there
        waitFor(() -> waiting.content.equals(text(row(open, 0), R.id.social_item_tv_content)));
        waitFor(() -> mine.getAdapter().getItemCount() == cases(s -> s.userid == 1).size());
        assertEquals(added.content, text(row(mine, 0), R.id.social_item_tv_content));
        // In my cases the new case leads as in review, and the row after it is an approved case.
        assertEquals("审核中", text(row(mine, 0), R.id.dayarticle_item_tv_status));
        assertEquals("审核通过", text(row(mine, 1), R.id.dayarticle_item_tv_status));
        waitFor(() -> added.content.equals(text(row(review, 0), R.id.social_item_tv_content)));

        click(row(review, 0).findViewById(R.id.tv_aggree));
        waitFor(() -> added.status == 1);
        // A fresh MainActivity loads its list when it starts, so the newly approved case shows
        // first without any broadcast.
        View fresh = casesPage(start(MainActivity.class, new Intent()));
        RecyclerView cases = fresh.findViewById(R.id.recyclerView);
        waitFor(() -> cases.getAdapter().getItemCount() > 0);
        assertEquals(added.content, text(row(cases, 0), R.id.social_item_tv_content));

        // Refusing the same row sets status 2, and a fresh my-cases screen then shows the refused
        // label.
        click(row(review, 0).findViewById(R.id.tv_disaggree));
        waitFor(() -> added.status == 2);
        RecyclerView again = start(MyDetectiveActivity.class, new Intent()).findViewById(R.id.recyclerView);
        waitFor(() -> again.getAdapter().getItemCount() > 0);
        assertEquals(added.content, text(row(again, 0), R.id.social_item_tv_content));
        assertEquals("审核被拒", text(row(again, 0), R.id.dayarticle_item_tv_status));
    }

    /**
     * The analysis stays hidden until the reward video's result, which is posted to the main
     * looper, runs. Idling the looper then shows it with its prefix. Four more comments make two
     * pages: page 1 fills rows 1 to 5 and the pull loads page 2 from row 6. The list ends at 7
     * rows, the header plus six comments.
     */
    @Test
    public void analysisWaitsForTheVideoAndCommentsPageToTheEnd() throws Exception {
        login("4");
        SocialDetialActivity detail = openCase(2);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() > 1);
        View header = row(rv, 0);
        TextView analysis = header.findViewById(R.id.tv_analysis);
        assertTrue(header.findViewById(R.id.rl_analysis).performClick());
        assertEquals(View.GONE, analysis.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, analysis.getVisibility());
        assertEquals("答案解析:" + social(2).analysis, analysis.getText().toString());

        int count = comments(2, 1).count;
        // Sending an empty comment only shows a toast, and the server's comment count stays the
        // same.
        click(detail.findViewById(R.id.btn_comment));
        assertEquals("内容不为空", toast());
        settle();
        assertEquals(count, comments(2, 1).count);
        EditText et = detail.findViewById(R.id.et_comment);
        for (int i = 0; i < 4; i++) {
            post(detail, "线索" + i);
            // Waiting for the input to clear between posts keeps the four sends apart.
            waitFor(() -> et.getText().length() == 0);
        }
        Comment.Data first = comments(2, 1);
        assertEquals(2, first.totalPage);
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + first.commentList.size()
                && first.commentList.get(0).content.equals(text(row(rv, 1), R.id.dayarticle_tv_content)));
        View refresh = detail.findViewById(R.id.custom_view);
        pullAtEnd(refresh, rv);
        Comment.Data second = comments(2, 2);
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + first.commentList.size() + second.commentList.size());
        assertEquals(second.commentList.get(0).content, text(row(rv, 6), R.id.dayarticle_tv_content));
        pullAtEnd(refresh, rv);
        assertEquals("已加载全部评论", toast());
        settle();
        assertEquals(7, rv.getAdapter().getItemCount());
    }

    /**
     * A load-more page that fails is asked for again, until the list holds every approved case.
     * After that, an answer that is not JSON must still end the refresh spinner.
     */
    @Test
    public void casesListAsksForAFailedPageAgainAndStopsOnAnAnswerThatIsNotJson() throws Exception {
        login("1");
        View page = casesPage(start(MainActivity.class, new Intent()));
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        XRefreshView refresh = page.findViewById(R.id.custom_view);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        failThenRetry(() -> pullAtEnd(page, rv));
        waitFor(() -> rv.getAdapter().getItemCount() == cases(s -> s.status == 1).size());
        answerWithPage();
        refresh.startRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void myCasesAskForAFailedPageAgain() throws Exception {
        login("1");
        // Three more references to case 1 give user 1 enough cases for a second page, so the list
        // ends at six rows.
        server.socials.addAll(Collections.nCopies(3, social(1)));
        MyDetectiveActivity my = start(MyDetectiveActivity.class, new Intent());
        RecyclerView rv = my.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        failThenRetry(() -> pullAtEnd(my.getWindow().getDecorView(), rv));
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
    }

    /**
     * User 1's comment row gets a thumb. Rebinding that same holder to position 1 checks that the
     * avatar view is not left empty for a comment that has no thumb.
     */
    @Test
    public void aRecycledCommentRowWithoutAThumbShowsTheDefaultAvatar() throws Exception {
        user(1).thumb = "head/1.png";
        login("3");
        RecyclerView rv = openCase(2).findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        RecyclerView.ViewHolder row = rv.getChildViewHolder(row(rv, 2));
        assertEquals(user(1).username, text(row.itemView, R.id.dayarticle_tv_username));
        rv.getAdapter().bindViewHolder(row, 1);
        assertNotNull(((ImageView) row.itemView.findViewById(R.id.dayarticle_iv_header)).getDrawable());
    }

    // ---- helpers ----

    /** The cases page of MainActivity, after tapping its tab. */
    private static View casesPage(MainActivity main) {
        // Tab child 3 matches pager position 3, SocialFragment, because the indicator maps its
        // children to pages by index.
        click(((ViewGroup) main.findViewById(R.id.alphaIndicator)).getChildAt(3));
        return page(main, SocialFragment.class);
    }

    private SocialDetialActivity openCase(int socialid) {
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        // The case is passed through Gson into a new object, so the activity edits a copy and the
        // server's list changes only through requests.
        bundle.putSerializable("SOCIAL", gson.fromJson(gson.toJson(social(socialid)), Social.SocialItem.class));
        return start(SocialDetialActivity.class, new Intent().putExtra("SOCIAL", bundle));
    }

    /** The server's cases that match, newest first, as its lists order them. */
    private List<Social.SocialItem> cases(java.util.function.Predicate<Social.SocialItem> which) {
        // Newest first by createtime, which is the order the screens' lists are compared with.
        return server.socials.stream().filter(which)
                .sorted(Comparator.comparingLong((Social.SocialItem s) -> s.createtime).reversed())
                .collect(Collectors.toList());
    }

    private Social.SocialItem social(int socialid) {
        // get() throws NoSuchElementException when no case has that id, which fails the test.
        return server.socials.stream().filter(s -> s.socialid == socialid).findFirst().get();
    }

    private Login.Data user(int userid) {
        return server.users.stream().filter(u -> u.userid.equals(String.valueOf(userid))).findFirst().get();
    }

    /** A page of a case's comments as the server holds them now (its comments are not public). */
    private Comment.Data comments(int socialid, int page) {
        // The query mirrors the app's own comment request, including code= with the device
        // language, and is encoded the same way so the server accepts it.
        String query = "socialid=" + socialid + "&page=" + page + "&code=" + Utils.lang();
        try (InputStreamReader in = new InputStreamReader(new URL(server.url()
                + "/index.php/Detective/Api/getSocialComment?auth="
                + UCenterUtils.encode(query, "YOUR_AUTH_KEY")).openStream(),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Comment.class).data;
        } catch (java.io.IOException e) {
            // A failed read fails the test instead of returning partial data.
            throw new AssertionError(e);
        }
    }

    private static void fill(Activity add, String title, String content, String analysis) {
        ((EditText) add.findViewById(R.id.et_title)).setText(title);
        ((EditText) add.findViewById(R.id.et_content)).setText(content);
        ((EditText) add.findViewById(R.id.et_analysis)).setText(analysis);
    }

    /**
     * Fills the comment box and taps send; a comment and a reply both go this way.
     */
    private static void post(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_comment)).setText(text);
        click(detail.findViewById(R.id.btn_comment));
    }

    /** The row at position, scrolled into view. */
    private static View row(RecyclerView rv, int position) {
        // A row has a ViewHolder only once it is laid out, so the list scrolls to it and the test
        // waits for the binding.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pullAtEnd(View page, RecyclerView rv) {
        // Scrolling to the last item and settling leaves the list unable to scroll down. That is
        // the condition XRefreshView checks before an upward pull loads more.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle();
        pullUp(page.findViewById(R.id.custom_view));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

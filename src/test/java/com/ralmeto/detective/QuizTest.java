/*
 * Robolectric tests of the question bank tab and the quiz screen it opens, against the per-test
 * server from ServerSupport. openBank starts MainActivity, taps the third indicator child and
 * keeps the bank's RecyclerView in rows; openQuiz taps row 0 and starts the requested
 * ClassDetialActivity through next. question() maps a row label back to a server question and
 * shown() maps the quiz text back to one, so expected values come from server.questions. Score
 * checks poll the Login.Data returned by login(), which is the server's own record, so server-side
 * changes show there.
 */
package com.ralmeto.detective;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmeto.detective.View.refreshview.XRefreshView;
import com.ralmeto.detective.main.ClassDetialActivity;
import com.ralmeto.detective.main.ClassFragment;
import com.ralmeto.detective.main.MainActivity;
import com.ralmeto.detective.model.Answers;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuizTest extends ServerSupport {

    /**
     * Both fields are set by openBank; rowText and the bank checks read rows, so openBank must run
     * first.
     */
    private MainActivity main;
    private RecyclerView rows;

    @Test
    public void questionBankShowsABatchWithAnsweredStateAndLoadsMore() throws Exception {
        for (Article.ArticleItem q : server.questions) {
            // Even ids are stored as answered and odd ids as not, so each row's status label is
            // predictable.
            SharedPreferencesUtils.setParam(context, "class_" + q.id, q.id % 2 == 0);
        }
        openBank();
        // The first batch holds 10 questions.
        assertEquals(10, rows.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            Article.ArticleItem q = question(((TextView) row.findViewById(R.id.yulu_item_tv_num)).getText().toString());
            // Rows show the content with a newline after each "。", the same change shown()
            // applies.
            assertEquals(q.content.replace("。", "。\n"), ((TextView) row.findViewById(R.id.news_info_title)).getText().toString());
            assertEquals(q.id % 2 == 0 ? "状态:已答" : "状态:未答", ((TextView) row.findViewById(R.id.yulu_item_tv_status)).getText().toString());
        }
        Article.ArticleItem second = question(((TextView) rows.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.yulu_item_tv_num)).getText().toString());
        click(rows.findViewHolderForAdapterPosition(1).itemView);
        // Tapping the second row must open that question, not the first.
        assertEquals(second, shown((ClassDetialActivity) next(main)));

        // Scrolling to the last row of the batch puts the list at its end, where a pull up should
        // load 10 more, making 20.
        rows.scrollToPosition(9);
        settle();
        pullUp((XRefreshView) rows.getParent());
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
    }

    @Test
    public void rightAnswerScoresAndOffersTheNextQuestion() throws Exception {
        Login.Data user = login("1");
        int score = user.score;
        ClassDetialActivity quiz = openQuiz();
        Article.ArticleItem q = shown(quiz);
        Answers answers = new Gson().fromJson(q.answers, Answers.class);
        RadioGroup options = quiz.findViewById(R.id.activity_classdetial_rg);
        // There is one option per answer; the option at index 1 reads "B、" followed by that
        // answer.
        assertEquals(answers.answers.size(), options.getChildCount());
        assertEquals("B、" + answers.answers.get(1), ((TextView) options.getChildAt(1)).getText().toString());
        answer(quiz, answers.answer);
        assertTrue(dialogTexts().contains("恭喜答对啦，再接再厉！"));
        // The server score and the stored score must both rise by 1; -1 as the fallback can't
        // match a missing key.
        waitFor(() -> user.score == score + 1 && pref("score", -1).equals(score + 1));
        // The question is also marked answered under "class_" plus its id.
        assertEquals(true, pref("class_" + q.id, false));
        dialogButton("下一题");
        // The next question is the one in bank row 1.
        assertEquals(question(rowText(1)), shown(quiz));
    }

    @Test
    public void onlyTheFirstRightAnswerScoresAWrongOneTakesOffAndNoneSendsNothing() throws Exception {
        Login.Data user = login("1");
        int score = user.score;
        ClassDetialActivity quiz = openQuiz();
        int right = new Gson().fromJson(shown(quiz).answers, Answers.class).answer;
        answer(quiz, right);
        waitFor(() -> user.score == score + 1);
        // A second right answer on the same question must not score again.
        answer(quiz, right);
        settle();
        assertEquals(score + 1, user.score);
        assertTrue(dialogTexts().contains("恭喜答对啦"));

        // Any option other than the right one: 1 when right is 0, otherwise 0 (right = 2 gives 0).
        answer(quiz, right == 0 ? 1 : 0);
        assertTrue(dialogTexts().contains("回答错啦，英雄再来过！"));
        // The wrong answer takes the score back down from score + 1 to score.
        waitFor(() -> user.score == score && pref("score", -1).equals(score));
        dialogButton("查看解析");
        TextView analysis = quiz.findViewById(R.id.tv_analysis);
        assertEquals(View.VISIBLE, analysis.getVisibility());
        assertEquals(shown(quiz).analysis, analysis.getText().toString());

        // Moving forward shows a new question with nothing selected, so submit only prompts and
        // sends no request.
        click(quiz.findViewById(R.id.activity_classdetial_iv_right));
        click(quiz.findViewById(R.id.activity_classdetial_tv_submit));
        assertTrue(dialogTexts().contains("请选择答案"));
        settle();
        assertEquals(score, user.score);
    }

    @Test
    public void forwardPastTheLastQuestionAppendsABatchAndTheVideoShowsTheAnalysis() throws Exception {
        SharedPreferencesUtils.setParam(context, "SHENHE", 0);
        ClassDetialActivity quiz = openQuiz();
        View forward = quiz.findViewById(R.id.activity_classdetial_iv_right);
        // Nine steps from row 0 reach row 9, the last question of the first batch.
        for (int i = 0; i < 9; i++) {
            click(forward);
        }
        Article.ArticleItem last = shown(quiz);
        assertEquals(question(rowText(9)), last);
        // Going past the last question shows a loading dialog while the next batch is fetched,
        // then the first appended question.
        click(forward);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(texts(loading.getWindow().getDecorView()).contains("加载中..."));
        waitFor(() -> !loading.isShowing());
        Article.ArticleItem appended = shown(quiz);
        // Going back and forward across the batch boundary must return the same two questions.
        click(quiz.findViewById(R.id.activity_classdetial_iv_left));
        assertEquals(last, shown(quiz));
        click(forward);
        assertEquals(appended, shown(quiz));

        TextView analysis = quiz.findViewById(R.id.tv_analysis);
        // With SHENHE stored as 0, tapping this area is expected to reveal the analysis, but only
        // after a delay, so it is polled.
        click(quiz.findViewById(R.id.rl_analysis));
        waitFor(() -> analysis.getVisibility() == View.VISIBLE);
        assertEquals(appended.analysis, analysis.getText().toString());
    }

    private void openBank() {
        main = start(MainActivity.class, new Intent());
        click(((ViewGroup) main.findViewById(R.id.alphaIndicator)).getChildAt(2));
        rows = page(main, ClassFragment.class).findViewById(R.id.recyclerView);
        // Row 1's holder is awaited too, because the tests read positions 0 and 1.
        waitFor(() -> rows.getAdapter().getItemCount() > 0 && rows.findViewHolderForAdapterPosition(1) != null);
    }

    /** The quiz opened from the bank's first row. */
    private ClassDetialActivity openQuiz() throws Exception {
        openBank();
        click(rows.findViewHolderForAdapterPosition(0).itemView);
        return (ClassDetialActivity) next(main);
    }

    private String rowText(int position) {
        // The holder at that position is null until it is laid out, so scroll and settle first.
        rows.scrollToPosition(position);
        settle();
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.yulu_item_tv_num)).getText().toString();
    }

    /** The server's question behind a row label "第id题". */
    private Article.ArticleItem question(String label) {
        for (Article.ArticleItem q : server.questions) {
            if (label.equals("第" + q.id + "题")) {
                return q;
            }
        }
        // A label that no server question matches fails the test.
        throw new AssertionError(label);
    }

    /** The server's question whose text the quiz shows. */
    private Article.ArticleItem shown(ClassDetialActivity quiz) {
        String text = ((TextView) quiz.findViewById(R.id.activity_classdetial_tv_detial)).getText().toString();
        for (Article.ArticleItem q : server.questions) {
            if (text.equals(q.content.replace("。", "。\n"))) {
                return q;
            }
        }
        throw new AssertionError(text);
    }

    private static void answer(ClassDetialActivity quiz, int option) {
        ((RadioGroup) quiz.findViewById(R.id.activity_classdetial_rg)).getChildAt(option).performClick();
        click(quiz.findViewById(R.id.activity_classdetial_tv_submit));
    }

    private static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void dialogButton(String label) {
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
    }

    private static View find(View view, String label) {
        // Depth-first, parent before children; the first match wins, and null means none.
        // dialogButton would then fail on the null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * getParam returns an Object, so callers compare with equals.
     */
    private Object pref(String key, Object fallback) {
        return SharedPreferencesUtils.getParam(context, key, fallback);
    }
}

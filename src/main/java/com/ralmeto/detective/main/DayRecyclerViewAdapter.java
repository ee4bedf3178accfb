/*
 * Shows a daily article with its comment thread in a RecyclerView. Adapter position 0 is a header
 * holding the title, the text, the comment count, the answer analysis and an ad container. Every
 * later position is a comment from commentList, indexed by position minus mHeaderCount. Tapping
 * the comment button, a comment row or a name inside a child comment writes the reply target
 * (replay, pcommentid) into the hosting DayArticleDetialActivity and focuses its input with the
 * soft keyboard. Like and dislike taps change the shared CommentItem in place, repaint the bound
 * holder directly and send a GET request whose result is not observed.
 */
package com.ralmeto.detective.main;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralmeto.detective.R;
import com.ralmeto.detective.model.Comment;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;
import com.xiamenafujia.gromore.SPUtils;

import java.util.ArrayList;

public class DayRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;

    /**
     * Fixed at 1, so position 0 is the header. Every content lookup subtracts this from the
     * adapter position to get the list index.
     */
    private int mHeaderCount = 1;//头部View个数
    private LinearLayout llAd;

    @Override
    public int getItemViewType(int position) {
        // Any position below mHeaderCount is a header. With a count of 1 only position 0 is, and a
        // count of 0 would make every row content.
        if (mHeaderCount != 0 && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        } else {
            return ITEM_TYPE_CONTENT;
        }
    }


    public int getContentItemCount() {
        return commentList.size();
    }

    /**
     * Uses the same test as getItemViewType, so callers such as a layout manager classify rows the
     * same way the adapter does.
     */
    public boolean isHeaderView(int position) {
        return mHeaderCount != 0 && position < mHeaderCount;
    }


    private LayoutInflater mLayoutInflater;

    private DayArticle.Data mDayArticle;
    /**
     * Stored by reference from the constructor, so getItemCount reads the caller's current list
     * size each time it is called.
     */
    private ArrayList<Comment.CommentItem> commentList;


    /**
     * Click handlers cast this to DayArticleDetialActivity, so the adapter must be built with that
     * activity as its context or a tap throws ClassCastException.
     */
    private Context mContext;

    public DayRecyclerViewAdapter(DayArticle.Data data, ArrayList<Comment.CommentItem> commentList, Context context, LinearLayout llAd) {
        this.mDayArticle = data;
        this.commentList = commentList;
        this.mContext = context;
        this.llAd = llAd;
        mLayoutInflater = LayoutInflater.from(mContext);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            // The ad layout from the constructor is handed to each header holder, which moves it
            // into its own container.
            return new HeaderViewHolder(mLayoutInflater.inflate(R.layout.rv_header, parent, false), llAd);
        } else {
            return new ContentViewHolder(mLayoutInflater.inflate(R.layout.dayarticle_comment_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.mTvTitle.setText(mDayArticle.title);
            // Puts a line break after each full stop, so "A。B。" shows as two lines.
            headerHolder.mTvContent.setText(mDayArticle.content.replace("。", "。\n"));
            // Appending "" turns the count into a String. TextView.setText(int) would treat the
            // number as a resource id.
            headerHolder.mTvCount.setText(mDayArticle.count + "");

            Log.d("123456", headerHolder.llAd.toString());


            headerHolder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the reply target that an earlier tap on a name or a comment row may
                    // have left, so this comment is posted as a top-level one.
                    final EditText mEtComment = ((DayArticleDetialActivity) mContext).mEtComment;
                    ((DayArticleDetialActivity) mContext).replay = "";
                    ((DayArticleDetialActivity) mContext).pcommentid = 0;
                    mEtComment.setHint("输入评论内容");
                    // Puts the cursor at the end of any text already typed before focusing.
                    mEtComment.setSelection(mEtComment.getText().length());
                    mEtComment.setFocusable(true);
                    mEtComment.setFocusableInTouchMode(true);
                    // The field is made focusable and focused before showSoftInput, which opens
                    // the keyboard only for the focused view.
                    mEtComment.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEtComment, InputMethodManager.SHOW_IMPLICIT);

                }
            });

            if (mDayArticle.isAnalysis) {
                headerHolder.mViewAnalysis.setVisibility(View.VISIBLE);

                headerHolder.mViewAnalysis.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored value defaults to 1 when missing. On 1 the analysis shows at
                        // once. Any other value calls the activity's getAnalysis and then
                        // registers a listener that reveals the analysis on onSucceed or shows a
                        // toast on onError.
                        if (((int) SPUtils.get(mContext, "SHENHE", 1)) == 1) {
                            //显示答案
                            headerHolder.mTvAnalysis.setText("答案解析:" + mDayArticle.analysis);
                            headerHolder.mTvAnalysis.setVisibility(View.VISIBLE);
                        } else {
                            ((DayArticleDetialActivity) mContext).getAnalysis();
                            ((DayArticleDetialActivity) mContext).setOnVideoShowListener(new AdActivity.VideoShowListener() {
                                @Override
                                public void onSucceed() {
                                    headerHolder.mTvAnalysis.setText("答案解析:" + mDayArticle.analysis);
                                    headerHolder.mTvAnalysis.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError() {
                                    Toast.makeText(mContext, "视频加载失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });
            } else {
                headerHolder.mViewAnalysis.setVisibility(View.GONE);
            }
            // An empty list shows the no-comment view. Tapping it only focuses the input and
            // leaves replay and pcommentid as they were, unlike the header comment button.
            if (commentList.size() == 0) {
                headerHolder.mViewNoComment.setVisibility(View.VISIBLE);
                headerHolder.mViewNoComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText mEtComment = ((DayArticleDetialActivity) mContext).mEtComment;
                        mEtComment.setFocusable(true);
                        mEtComment.setFocusableInTouchMode(true);
                        mEtComment.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEtComment, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            } else {
                headerHolder.mViewNoComment.setVisibility(View.GONE);
            }


        } else if (holder instanceof ContentViewHolder) {
            ContentViewHolder contentHolder = (ContentViewHolder) holder;
            // Maps the adapter position to a list index. With one header, position 1 reads
            // commentList[0].
            contentHolder.mTvContent.setText(commentList.get(position - mHeaderCount).content);
            contentHolder.mTvName.setText(commentList.get(position - mHeaderCount).username);
            contentHolder.mTvTime.setText(Utils.getDate(commentList.get(position - mHeaderCount).time));
            // The floor number is the adapter position itself, so the first comment shows "1楼"
            // because the header takes position 0.
            contentHolder.mTvPoint.setText(position + "楼");
            contentHolder.mTvStart.setText(commentList.get(position - mHeaderCount).start + "");
            contentHolder.mTvStartDwon.setText(commentList.get(position - mHeaderCount).startdown + "");
            // Builds every child comment into one spannable. A plain child becomes "name:text". A
            // reply becomes "name回复target：text", using a full-width colon. Lines are joined with
            // "\n" and none follows the last, so children A "hi" and B replying to A "ok" give
            // "A:hi\nB回复A：ok".
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0; i < commentList.get(position - mHeaderCount).chiidcom.size(); i++) {
                if (commentList.get(position - mHeaderCount).chiidcom.get(i).reply == null || commentList.get(position - mHeaderCount).chiidcom.get(i).reply.length() == 0) {

                    String username = commentList.get(position - mHeaderCount).chiidcom.get(i).username;
                    String content = ":" + commentList.get(position - mHeaderCount).chiidcom.get(i).content;
                    // This is the parent comment's id, not the child's, so tapping any name inside
                    // a child makes the new reply target the parent comment.
                    final int commentid = commentList.get(position - mHeaderCount).commentid;

                    builder.append(username);
                    // The span covers only the characters just appended, from length minus name
                    // length to length. EXCLUSIVE_EXCLUSIVE stops text appended afterwards from
                    // joining the clickable or colored range.
                    builder.setSpan(getClickableSpan(username, commentid), builder.length() - username.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")), builder.length() - username.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(content);
                    if (i != commentList.get(position - mHeaderCount).chiidcom.size() - 1) {
                        builder.append("\n");
                    }
                    // The text is set again on every pass, so after the loop the view holds all
                    // children. When there are no children it is never set here and may keep a
                    // recycled row's text.
                    contentHolder.mTvContent2.setText(builder);
                    // LinkMovementMethod is what routes touches to the ClickableSpans. Without it,
                    // tapping a name does nothing.
                    contentHolder.mTvContent2.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    final int commentid = commentList.get(position - mHeaderCount).commentid;
                    String username = commentList.get(position - mHeaderCount).chiidcom.get(i).username;
                    String reply = commentList.get(position - mHeaderCount).chiidcom.get(i).reply;
                    String content = "：" + commentList.get(position - mHeaderCount).chiidcom.get(i).content;

                    builder.append(username);
                    builder.setSpan(getClickableSpan(username, commentid), builder.length() - username.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")), builder.length() - username.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append("回复");
                    builder.append(reply);
                    // The reply target gets its own clickable span, so tapping it makes that name
                    // the reply target while keeping the parent comment's id.
                    builder.setSpan(getClickableSpan(reply, commentid), builder.length() - reply.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")), builder.length() - reply.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(content);


                    if (i != commentList.get(position - mHeaderCount).chiidcom.size() - 1) {
                        builder.append("\n");
                    }

                    contentHolder.mTvContent2.setText(builder);
                    contentHolder.mTvContent2.setMovementMethod(LinkMovementMethod.getInstance());
                }

            }
            // Hiding the view when there are no children also hides any stale text left by a
            // recycled holder, since the loop above did not overwrite it.
            if (commentList.get(position - mHeaderCount).chiidcom.size() == 0) {
                contentHolder.mTvContent2.setVisibility(View.GONE);
            } else {
                contentHolder.mTvContent2.setVisibility(View.VISIBLE);
            }


            // Listeners are bound again on every bind because each one captures this position and
            // holder, which change when a row is recycled.
            setOnStartClick(contentHolder.mViewStart, position, holder);
            setOnStartDownClick(contentHolder.mViewStartDown, position, holder);
            setOnCommentOnClick(contentHolder.mViewComment, position);


            // Both states are painted explicitly because a recycled holder may still show another
            // comment's selected icon and color.
            if (commentList.get(position - mHeaderCount).isStartDown) {
                contentHolder.mIvStartDown.setImageResource(R.mipmap.startdownselect);
                contentHolder.mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
            } else {
                contentHolder.mIvStartDown.setImageResource(R.mipmap.startdown);
                contentHolder.mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.startcolor));
            }

            if (commentList.get(position - mHeaderCount).isStart) {
                contentHolder.mIvStart.setImageResource(R.mipmap.starselect);
                contentHolder.mTvStart.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
            } else {
                contentHolder.mIvStart.setImageResource(R.mipmap.star);
                contentHolder.mTvStart.setTextColor(mContext.getResources().getColor(R.color.startcolor));
            }

            // The thumb is a path relative to the server; without one a recycled row gets the default icon back.
            if (commentList.get(position - mHeaderCount).thumb != null && commentList.get(position - mHeaderCount).thumb.length() > 0) {
                Glide.with(mContext).load("https://detective.example/" + commentList.get(position - mHeaderCount).thumb).transform(new CircleCrop()).into(contentHolder.news_photo);
            } else {
                // Clearing cancels any pending Glide load for this view, so an earlier request for
                // a recycled row cannot replace the default icon afterwards.
                Glide.with(mContext).clear(contentHolder.news_photo);
                contentHolder.news_photo.setImageResource(R.mipmap.ic_launcher_round);
            }
        }

    }

    /**
     * Returns a span whose click sets replay to the tapped word and pcommentid to the given
     * comment id, sets the hint to "回复[word]", then focuses the input and asks for the keyboard.
     */
    private FeedbackClickableSpan getClickableSpan(String word, int commentid) {
        return new FeedbackClickableSpan(word, new FeedbackClickableSpan.FeedbackClickableSpanImpl() {
            @Override
            public void onClick(final String replay) {
                final EditText mEtComment = ((DayArticleDetialActivity) mContext).mEtComment;
                ((DayArticleDetialActivity) mContext).replay = replay;
                ((DayArticleDetialActivity) mContext).pcommentid = commentid;
                mEtComment.setHint("回复[" + replay + "]");
                mEtComment.setSelection(mEtComment.getText().length());
                mEtComment.setFocusable(true);
                mEtComment.setFocusableInTouchMode(true);
                mEtComment.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtComment, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * A like is one-way. Once isStart is true, later taps do nothing. The count goes up locally
     * and the bound holder is repainted without a notify call, so the change survives rebinding
     * only because the CommentItem itself was changed.
     */
    private void setOnStartClick(View view, final int position, final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentList.get(position - mHeaderCount).isStart == false) {
                    commentList.get(position - mHeaderCount).isStart = true;
                    commentList.get(position - mHeaderCount).start += 1;
                    ((ContentViewHolder) holder).mIvStart.setImageResource(R.mipmap.starselect);
                    ((ContentViewHolder) holder).mTvStart.setText(commentList.get(position - mHeaderCount).start + "");
                    ((ContentViewHolder) holder).mTvStart.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                    //点赞动画
                    Animation startAni = AnimationUtils.loadAnimation(mContext, R.anim.start);
                    ((ContentViewHolder) holder).mIvStart.startAnimation(startAni);

                    //请求网络点赞
                    String url = "https://detective.example/index.php/Detective/Api/setStartCount?auth=" + UCenterUtils.encode("commentid=" + commentList.get(position - mHeaderCount).commentid, "AUTH_KEY_PLACEHOLDER");
                    // No listener is passed, so neither success nor failure is handled here and
                    // the local increment stays whatever the server replies.
                    HttpUtils.sendGet(url, null, 0);
                }
            }
        });
    }

    /**
     * Mirrors setOnStartClick for the dislike count and flag, including the one-way check, the
     * local increment and the same animation resource.
     */
    private void setOnStartDownClick(View view, final int position, final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentList.get(position - mHeaderCount).isStartDown == false) {
                    commentList.get(position - mHeaderCount).isStartDown = true;
                    commentList.get(position - mHeaderCount).startdown += 1;
                    ((ContentViewHolder) holder).mIvStartDown.setImageResource(R.mipmap.startdownselect);
                    ((ContentViewHolder) holder).mTvStartDwon.setText(commentList.get(position - mHeaderCount).startdown + "");
                    ((ContentViewHolder) holder).mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.colorTabText));


                    //点踩动画
                    Animation startDownAni = AnimationUtils.loadAnimation(mContext, R.anim.start);
                    ((ContentViewHolder) holder).mIvStartDown.startAnimation(startDownAni);

                    //请求网络点踩
                    String url = "https://detective.example/index.php/Detective/Api/setStartDownCount?auth=" + UCenterUtils.encode("commentid=" + commentList.get(position - mHeaderCount).commentid, "AUTH_KEY_PLACEHOLDER");
                    HttpUtils.sendGet(url, null, 0);
                }
            }
        });
    }


    /**
     * Targets the comment itself: replay is cleared, pcommentid becomes this comment's id, and the
     * hint shows the comment author's name.
     */
    private void setOnCommentOnClick(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText mEtComment = ((DayArticleDetialActivity) mContext).mEtComment;
                ((DayArticleDetialActivity) mContext).replay = "";
                ((DayArticleDetialActivity) mContext).pcommentid = commentList.get(position - mHeaderCount).commentid;
                mEtComment.setHint("回复[" + commentList.get(position - mHeaderCount).username + "]");
                mEtComment.setSelection(mEtComment.getText().length());
                mEtComment.setFocusable(true);
                mEtComment.setFocusableInTouchMode(true);
                mEtComment.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtComment, InputMethodManager.SHOW_IMPLICIT);

            }
        });
    }

    @Override
    public int getItemCount() {
        // The header is always counted, so an empty comment list still yields one row, the header
        // with its no-comment view.
        return mHeaderCount + getContentItemCount();
    }

    /**
     * Caches the header views. The given ad layout is moved into the header's ll_ad container,
     * which is emptied first so it holds only that layout.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvTitle;
        public TextView mTvContent;
        public TextView mTvCount;
        public View mViewNoComment;
        public View mViewAnalysis;
        public TextView mTvAnalysis;
        public View comment;
        public LinearLayout llAd;

        public HeaderViewHolder(View view, LinearLayout llAd) {
            super(view);
            mTvTitle = view.findViewById(R.id.tv_title);
            mTvContent = view.findViewById(R.id.tv_content);
            mTvCount = view.findViewById(R.id.rv_header_commmentnum);
            mViewNoComment = view.findViewById(R.id.tv_nocomment);
            mViewAnalysis = view.findViewById(R.id.rl_analysis);
            mTvAnalysis = view.findViewById(R.id.tv_analysis);
            comment = view.findViewById(R.id.dayarticle_iv_comment);

            this.llAd = view.findViewById(R.id.ll_ad);
            this.llAd.removeAllViews();
            this.llAd.addView(llAd);

        }
    }

    /**
     * Looks up each comment row's views once per holder, so binding only sets values.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView mTvContent;
        public TextView mTvName;
        public TextView mTvTime;
        public TextView mTvPoint;
        public TextView mTvStart;
        public TextView mTvStartDwon;
        public View mViewStart;
        public View mViewStartDown;
        public View mViewComment;
        public ImageView mIvStart;
        public ImageView mIvStartDown;
        public ImageView mIvComment;
        ImageView news_photo;
        public TextView mTvContent2;

        public ContentViewHolder(View view) {
            super(view);
            news_photo = view.findViewById(R.id.dayarticle_iv_header);
            mTvContent = view.findViewById(R.id.dayarticle_tv_content);
            mTvName = view.findViewById(R.id.dayarticle_tv_username);
            mTvTime = view.findViewById(R.id.dayarticle_tv_time);
            mTvPoint = view.findViewById(R.id.dayarticle_tv_point);
            mTvStart = view.findViewById(R.id.dayarticle_tv_start);
            mTvStartDwon = view.findViewById(R.id.dayarticle_tv_startdown);
            mViewStart = view.findViewById(R.id.dayarticle_ll_start);
            mViewStartDown = view.findViewById(R.id.dayarticle_ll_startdown);
            mViewComment = view.findViewById(R.id.dayarticle_ll_comment);
            mIvStart = view.findViewById(R.id.dayarticle_iv_start);
            mIvStartDown = view.findViewById(R.id.dayarticle_iv_startdown);
            mIvComment = view.findViewById(R.id.dayarticle_iv_comment);
            mTvContent2 = view.findViewById(R.id.dayarticle_tv_content2);
        }
    }
}

/*
 * A RecyclerView adapter for a post's detail screen: adapter position 0 is a header with the
 * post's title, text, image, comment count, analysis reveal and ad slot, and every later position
 * shows one entry of commentList at index position - mHeaderCount. Each comment row renders its
 * child replies as one text block in which user names are clickable spans. Reply taps, the
 * header's comment button and the comment button on a row all write the reply target (replay,
 * pcommentid) onto the hosting SocialDetialActivity and then focus its mEtComment with the soft
 * keyboard. Like and startdown taps change the CommentItem in place, refresh the holder, play an
 * animation and send a GET whose auth parameter is built by UCenterUtils.encode. The context
 * passed in must be a SocialDetialActivity, because every click handler casts it to that type.
 */
package com.ralmeto.detective.main;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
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
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

/**
 * 详情页适配器：头部显示内容，其余为评论，评论的相关逻辑均在这里
 */
public class SocialDetialViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType. onCreateViewHolder picks a layout by type, while
     * onBindViewHolder picks its branch by holder class.
     */
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    private Social.SocialItem mSocialItem; //内容对象
    private ArrayList<Comment.CommentItem> commentList;  //评论列表集合
    private Context mContext;
    /**
     * Number of rows that come before the first comment. Each comment index is the adapter
     * position minus this value: with 1, position 3 shows commentList.get(2).
     */
    private int mHeaderCount = 1;//头部View个数
    private LayoutInflater mLayoutInflater;
    /**
     * Ad container passed to each new HeaderViewHolder, which moves it into the header's own ll_ad
     * slot.
     */
    private LinearLayout llAd;

    /**
     * Stores the list reference it is given, so entries the caller adds to that same list appear
     * once the adapter is notified.
     */
    public SocialDetialViewAdapter(Social.SocialItem socialItem, ArrayList<Comment.CommentItem> commentItems,Context context,LinearLayout ll_ad){
        mSocialItem=socialItem;
        commentList =commentItems;
        mContext=context;
        llAd=ll_ad;
        mLayoutInflater=LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // With mHeaderCount at 1, only position 0 is a header. Setting it to 0 turns every row
        // into a comment row.
        if (mHeaderCount != 0 && position < mHeaderCount){
            return ITEM_TYPE_HEADER;
        }else {
            return ITEM_TYPE_CONTENT;
        }
    }

    /**
     * Counts comments only. getItemCount adds the header rows to this.
     */
    public int getContentItemCount() {
        return commentList.size();
    }

    /**
     * Uses the same test as getItemViewType.
     */
    public boolean isHeaderView(int position) {
        return mHeaderCount != 0 && position < mHeaderCount;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER){
            // The header holder gets llAd so that it can host the ad view.
            return new HeaderViewHolder(mLayoutInflater.inflate(R.layout.rv_social_header,parent,false),llAd);
        }
        return new ContentViewHolder(mLayoutInflater.inflate(R.layout.dayarticle_comment_item,parent,false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //设置头部数据
        if(holder instanceof HeaderViewHolder){
            final HeaderViewHolder headerHolder=(HeaderViewHolder)holder;
            headerHolder.mTvTitle.setText(mSocialItem.title);
            String content= mSocialItem.content;
            // Puts a line break after every Chinese full stop. mSocialItem.content must not be
            // null here.
            content=content.replace("。","。\n");
            headerHolder.mTvContent.setText(content);
            // The empty-string concatenation makes setText receive a String. An int argument would
            // be read as a string resource id.
            headerHolder.mTvCount.setText(mSocialItem.count+"");
            // The analysis entry is always shown, but the analysis text stays hidden until the
            // video callback succeeds.
            headerHolder.mViewAnalysis.setVisibility(View.VISIBLE);
            headerHolder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty replay and a pcommentid of 0 mark the next submission as a
                    // top-level comment on the post. The reply handlers set these fields instead.
                    EditText editText=((SocialDetialActivity)mContext).mEtComment;

                    ((SocialDetialActivity)mContext).replay="";
                    ((SocialDetialActivity)mContext).pcommentid=0;
                    //弹出软件盘，获取焦点
                    editText.setHint("输入评论内容");
                    // Moving the selection to the text length puts the cursor after any draft
                    // already typed.
                    editText.setSelection(editText.getText().length());  //焦点移到最后
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.requestFocus();
                    // The keyboard request comes after requestFocus, because showSoftInput acts on
                    // the focused view.
                    InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                }
            });



            //若图片地址存在，则直接显示图片
            if(mSocialItem.img!=null&&mSocialItem.img.length()>0){
                headerHolder.mIvContent.setVisibility(View.VISIBLE);
                    // The image field holds a path that is appended to the fixed host prefix.
                    Glide.with(mContext).load("https://detective.example/" + mSocialItem.img).into(headerHolder.mIvContent);
            }else{
                headerHolder.mIvContent.setVisibility(View.GONE);
            }

            //设置解析
            headerHolder.mViewAnalysis.setOnClickListener(new View.OnClickListener() {
                // Each tap replaces the activity's listener with a new one that is bound to this
                // header holder. onSucceed then reveals the analysis text.
                @Override
                public void onClick(View v) {
                    ((SocialDetialActivity)mContext).getAnalysis();
                    ((SocialDetialActivity)mContext).setOnVideoShowListener(new AdActivity.VideoShowListener() {
                        @Override
                        public void onSucceed() {
                            // Reads mSocialItem.analysis when the callback fires, not when the
                            // header is bound.
                            headerHolder.mTvAnalysis.setText("答案解析:"+mSocialItem.analysis);
                            headerHolder.mTvAnalysis.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext,"视频加载失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            //无评论提示视图，没有评论时显示
            if(commentList.size()==0){
                headerHolder.mViewNoComment.setVisibility(View.VISIBLE);
                headerHolder.mViewNoComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the header's comment button, this handler does not reset replay,
                        // pcommentid or the hint. The last reply target chosen stays in effect.
                        EditText editText=((SocialDetialActivity)mContext).mEtComment;
                        //弹出软件盘，获取焦点
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }else{
                // A bound header can be rebound after comments arrive, so the hint is hidden
                // explicitly.
                headerHolder.mViewNoComment.setVisibility(View.GONE);
            }

            //设置内容数据
        }else if(holder instanceof ContentViewHolder){
            ContentViewHolder contentHolder=(ContentViewHolder)holder;
            // Comment rows start at mHeaderCount, so the list index is the position minus the
            // header count.
            contentHolder.mTvContent.setText(commentList.get(position- mHeaderCount).content);
            contentHolder.mTvName.setText(commentList.get(position- mHeaderCount).username);
            contentHolder.mTvTime.setText(Utils.getDate(commentList.get(position- mHeaderCount).time));
            // The floor label uses the adapter position. With one header, the first comment shows
            // "1楼".
            contentHolder.mTvPoint.setText(position+"楼");
            // Concatenating with an empty string turns the int into text, for the same reason as
            // the header count.
            contentHolder.mTvStart.setText(""+commentList.get(position- mHeaderCount).start);
            contentHolder.mTvStartDwon.setText(""+commentList.get(position- mHeaderCount).startdown);

            //判断下一级回复，设置回复
            SpannableStringBuilder builder=new SpannableStringBuilder();
            for(int i=0;i<commentList.get(position- mHeaderCount).chiidcom.size();i++){
                if(commentList.get(position- mHeaderCount).chiidcom.get(i).reply!=null&&commentList.get(position- mHeaderCount).chiidcom.get(i).reply.length()!=0){

                    int commentid=commentList.get(position- mHeaderCount).commentid;//父级评论
                    String name=commentList.get(position- mHeaderCount).chiidcom.get(i).username;
                    String reply=commentList.get(position- mHeaderCount).chiidcom.get(i).reply;
                    String content=("："+commentList.get(position- mHeaderCount).chiidcom.get(i).content);
                    builder.append(name);
                    // The span runs from the builder length minus the name length to the builder
                    // length, which covers exactly the text just appended. Tapping it replies
                    // under the parent commentid, not the child's own id.
                    builder.setSpan(getClickableSpan(name,commentid), builder.length()-name.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")),builder.length()-name.length(),builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append("回复");
                    builder.append(reply);
                    builder.setSpan(getClickableSpan(reply,commentid), builder.length()-reply.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")),builder.length()-reply.length(),builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(content);
                    // A newline goes between entries but not after the last one.
                    if(i!=commentList.get(position- mHeaderCount).chiidcom.size()-1){
                        builder.append("\n");
                    }
                    // The text is set inside the loop, so the final pass leaves the full builder
                    // in place. LinkMovementMethod is what lets the ClickableSpans receive taps.
                    contentHolder.mTvContent2.setText(builder);
                    contentHolder.mTvContent2.setMovementMethod(LinkMovementMethod.getInstance());
                }else { //未指定回复对象，直接回复父级评论
                    String name=commentList.get(position- mHeaderCount).chiidcom.get(i).username;
                    String content=(":"+commentList.get(position- mHeaderCount).chiidcom.get(i).content);
                    int commentid=commentList.get(position- mHeaderCount).commentid;//父级评论
                    builder.append(name);
                    builder.setSpan(getClickableSpan(name,commentid), builder.length()-name.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1aa4a7")),builder.length()-name.length(),builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(content);
                    if(i!=commentList.get(position- mHeaderCount).chiidcom.size()-1){
                        builder.append("\n");
                    }
                    contentHolder.mTvContent2.setText(builder);
                    contentHolder.mTvContent2.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            //判断二级回复数量确定是否显示布局
            if(commentList.get(position- mHeaderCount).chiidcom.size()==0){
                contentHolder.mTvContent2.setVisibility(View.GONE);
            }else{
                contentHolder.mTvContent2.setVisibility(View.VISIBLE);
            }

            //点击事件
            setOnStartClick(contentHolder.mViewStart,position,holder);
            setOnStartDownClick(contentHolder.mViewStartDown,position,holder);
            setOnCommentOnClick(contentHolder.mViewComment,position);

            //设置startdown按钮
            if(commentList.get(position- mHeaderCount).isStartDown){
                contentHolder.mIvStartDown.setImageResource(R.mipmap.startdownselect);
                contentHolder.mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.colorTabText));

            }else{
                contentHolder.mIvStartDown.setImageResource(R.mipmap.startdown);
                contentHolder.mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.startcolor));
            }
            //设置点赞按钮
            if(commentList.get(position- mHeaderCount).isStart){
                contentHolder.mIvStart.setImageResource(R.mipmap.starselect);
                contentHolder.mTvStart.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
            }else{
                contentHolder.mIvStart.setImageResource(R.mipmap.star);
                contentHolder.mTvStart.setTextColor(mContext.getResources().getColor(R.color.startcolor));
            }
            //根据地址获取图片并显示
            if(commentList.get(position- mHeaderCount).thumb!=null&&commentList.get(position- mHeaderCount).thumb.length()>0){
                // Avatars are cropped to a circle and loaded from the thumb path under the host
                // prefix.
                Glide.with(mContext).load("https://detective.example/"+commentList.get(position- mHeaderCount).thumb).transform(new CircleCrop()).into(contentHolder.news_photo);
            }else{
                // Clearing cancels any pending load for this recycled view, so a late avatar from
                // an earlier comment cannot replace the placeholder.
                Glide.with(mContext).clear(contentHolder.news_photo);
                contentHolder.news_photo.setImageResource(R.mipmap.ic_launcher_round);
            }

        }
    }

    //点赞事件
    private void setOnStartClick(View view, final int position,final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check and the update both go through the model, so state survives recycling.
                // The holder is updated directly so the change shows without a rebind.
                if(!commentList.get(position-mHeaderCount).isStart){
                    //设置点赞状态
                    commentList.get(position- mHeaderCount).isStart=true;
                    commentList.get(position-mHeaderCount).start=commentList.get(position-mHeaderCount).start+1;
                    //界面更新
                    ((ContentViewHolder)holder).mIvStart.setImageResource(R.mipmap.starselect);
                    ((ContentViewHolder)holder).mTvStart.setText(""+commentList.get(position- mHeaderCount).start);
                    ((ContentViewHolder)holder).mTvStart.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                    // The same start animation plays on the icon that was tapped.
                    Animation anim= AnimationUtils.loadAnimation(mContext, R.anim.start);
                    ((ContentViewHolder)holder).mIvStart.startAnimation(anim);
                    //请求服务器更新数据
                    String url="https://detective.example/index.php/Detective/Api/setStartCount";
                    // commentid is the only parameter. It is encoded with the key into the auth
                    // query value instead of being sent in plain form.
                    String params="commentid="+commentList.get(position- mHeaderCount).commentid;
                    String newurl=url+"?"+"auth="+UCenterUtils.encode(params,"YOUR_AUTH_KEY");
                    HttpUtils.sendGet(newurl,null, 0);
                }
            }
        });
    }

    /**
     * Wraps a user name in a FeedbackClickableSpan. A tap makes that name the reply target under
     * the given parent commentid.
     */
    private FeedbackClickableSpan getClickableSpan(final String replay, final int commentid) {
        return new FeedbackClickableSpan(replay,new FeedbackClickableSpan.FeedbackClickableSpanImpl() {
            @Override
            public void onClick(String replay) {
                EditText editText=((SocialDetialActivity)mContext).mEtComment;
                //设置父级ID和回复者用户名
                ((SocialDetialActivity)mContext).replay=replay;
                ((SocialDetialActivity)mContext).pcommentid=commentid;
                // The hint shows the person being replied to, for example 回复[B].
                editText.setHint("回复["+replay+"]");
                editText.setSelection(editText.getText().length());  //焦点移到最后
                //弹出软件盘，获取焦点
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
            }

        });
    }

    //startdown点击事件
    private void setOnStartDownClick(View view, final int position,final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!commentList.get(position-mHeaderCount).isStartDown){
                    //设置startdown状态
                    commentList.get(position- mHeaderCount).isStartDown=true;
                    // Only the counter in the model is incremented. The text view is refreshed
                    // from it on the next line.
                    commentList.get(position-mHeaderCount).startdown=commentList.get(position-mHeaderCount).startdown+1;
                    //界面更新
                    ((ContentViewHolder)holder).mIvStartDown.setImageResource(R.mipmap.startdownselect);
                    ((ContentViewHolder)holder).mTvStartDwon.setText(""+commentList.get(position- mHeaderCount).startdown);
                    ((ContentViewHolder)holder).mTvStartDwon.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                    Animation anim= AnimationUtils.loadAnimation(mContext, R.anim.start);
                    ((ContentViewHolder)holder).mIvStartDown.startAnimation(anim);
                    //请求服务器更新数据
                    String url="https://detective.example/index.php/Detective/Api/setStartDownCount";
                    String params="commentid="+commentList.get(position- mHeaderCount).commentid;
                    String newurl=url+"?"+"auth="+UCenterUtils.encode(params,"YOUR_AUTH_KEY");
                    HttpUtils.sendGet(newurl,null, 0);
                }
            }
        });
    }

    //对评论回复点击
    private void setOnCommentOnClick(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((SocialDetialActivity)mContext).replay="";
                ((SocialDetialActivity)mContext).pcommentid=commentList.get(position- mHeaderCount).commentid;

                EditText editText=((SocialDetialActivity)mContext).mEtComment;
                editText.setHint("回复["+commentList.get(position- mHeaderCount).username+"]");
                editText.setSelection(editText.getText().length());  //焦点移到最后
                //弹出软件盘，获取焦点
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * An empty comment list still yields 1, so the header and its no-comment view are always
     * shown.
     */
    @Override
    public int getItemCount() {
        return mHeaderCount +getContentItemCount();
    }

    /**
     * 头部ViewHolder
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        public TextView  mTvTitle,mTvContent,mTvCount,mTvAnalysis;
        public ImageView mIvContent;
        public View comment,mViewNoComment,mViewAnalysis;
        public LinearLayout llAd;
        public HeaderViewHolder(View itemView,LinearLayout ll_ad) {
            super(itemView);
            mTvTitle=itemView.findViewById(R.id.tv_title);
            mTvContent=itemView.findViewById(R.id.tv_content);
            mTvCount=itemView.findViewById(R.id.rv_header_commmentnum);
            mViewNoComment=itemView.findViewById(R.id.tv_nocomment);
            mViewAnalysis=itemView.findViewById(R.id.rl_analysis);
            mTvAnalysis=itemView.findViewById(R.id.tv_analysis);
            mIvContent=itemView.findViewById(R.id.rv_social_iv_content);
            comment=itemView.findViewById(R.id.dayarticle_iv_comment);

            llAd=itemView.findViewById(R.id.ll_ad);
            // Clearing the slot first leaves the ad as its only child.
            llAd.removeAllViews();
            llAd.addView(ll_ad);


        }
    }

    /**
     * Holds one comment row's views, each looked up once per holder rather than on every bind.
     */
    static class ContentViewHolder extends RecyclerView.ViewHolder{
        ImageView news_photo;
        TextView mTvContent;
        public TextView mTvName,mTvTime,mTvPoint,mTvContent2;
        public TextView  mTvStart,mTvStartDwon;
        public View mViewStart,mViewStartDown,mViewComment;
        public ImageView mIvStart,mIvStartDown,mIvComment;

        public ContentViewHolder(View itemView) {
            super(itemView);
            news_photo = itemView.findViewById(R.id.dayarticle_iv_header);
            mTvContent=itemView.findViewById(R.id.dayarticle_tv_content);
            mTvName=itemView.findViewById(R.id.dayarticle_tv_username);
            mTvTime=itemView.findViewById(R.id.dayarticle_tv_time);
            mTvPoint=itemView.findViewById(R.id.dayarticle_tv_point);

            mTvStart=itemView.findViewById(R.id.dayarticle_tv_start);
            mTvStartDwon=itemView.findViewById(R.id.dayarticle_tv_startdown);
            mViewStart=itemView.findViewById(R.id.dayarticle_ll_start);
            mViewStartDown=itemView.findViewById(R.id.dayarticle_ll_startdown);
            mViewComment=itemView.findViewById(R.id.dayarticle_ll_comment);
            mIvStart=itemView.findViewById(R.id.dayarticle_iv_start);
            mIvStartDown=itemView.findViewById(R.id.dayarticle_iv_startdown);
            mIvComment=itemView.findViewById(R.id.dayarticle_iv_comment);
            //回复
            mTvContent2=itemView.findViewById(R.id.dayarticle_tv_content2);
        }
    }
}

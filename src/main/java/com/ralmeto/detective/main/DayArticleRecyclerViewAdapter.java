/*
 * Binds a list of day articles into RecyclerView rows, each with two actions: open the detail
 * screen or share the text. onCreateViewHolder inflates a row, and YuluViewHolder looks up its
 * views once. onBindViewHolder fills those views from the list entry at the given position and
 * attaches click listeners that capture that position. The first row is shown as still being
 * solved and every other row as revealed; the same split sets the ANALY flag sent to the detail
 * screen.
 */
package com.ralmeto.detective.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmeto.detective.R;
import com.ralmeto.detective.model.DayArticle;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

public class DayArticleRecyclerViewAdapter extends RecyclerView.Adapter<DayArticleRecyclerViewAdapter.YuluViewHolder> {

    /**
     * The list is held by reference, so getItemCount and every bind read its current contents.
     */
    private ArrayList<DayArticle.Data> lists;
    private Context mContext;
    private final int REQUEST_CODE_ASK_PERMISSIONS=123;

    public DayArticleRecyclerViewAdapter(ArrayList<DayArticle.Data> lists, Context mContext) {
        this.lists = lists;
        this.mContext = mContext;

    }

    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout params resolve.
        View v = LayoutInflater.from(mContext).inflate(R.layout.dayarticle_item,
                parent,false);
        YuluViewHolder viewHolder = new YuluViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(YuluViewHolder holder, final int position) {
        String textCache=lists.get(position).content;
        holder.mTvContent.setText(textCache);
        // Reads as issue number then title: dayid 12 and title "Fog" give "第12期:Fog".
        holder.mTvTitle.setText("第"+lists.get(position).dayid+"期:"+lists.get(position).title);
        holder.mTvTime.setText(Utils.getDate(lists.get(position).createtime));
        // Concatenating with "" passes a String, so setText shows the count as text.
        holder.mTvCount.setText(lists.get(position).count+"");
        // Only position 0 gets the orange in-progress label. Both branches set text and
        // background, so a recycled holder never keeps the other style.
        if (position==0){
            holder.mTvType.setText("解谜中");
            holder.mTvType.setBackgroundResource(R.drawable.day_comment_orange);
        }else {
            holder.mTvType.setText("已揭晓");
            holder.mTvType.setBackgroundResource(R.drawable.day_comment);
        }


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i =new Intent(mContext,DayArticleDetialActivity.class);
                Bundle bundle=new Bundle();
                // The article goes into a Bundle under "DAY_ARTICLE", and that Bundle goes into
                // the Intent under the same key, so reading it back takes two lookups with that
                // key.
                bundle.putSerializable("DAY_ARTICLE",lists.get(position));
                i.putExtra("DAY_ARTICLE",bundle);
                boolean result=false;
                // ANALY is false for the first row and true for all others, matching the label set
                // above.
                if (position==0){
                    result=false;
                }else {
                    result=true;
                }
                i.putExtra("ANALY", result);

                mContext.startActivity(i);
            }
        });

        holder.mViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the article content followed by the app's share_content
                // string, offered through a system chooser.
                String text=lists.get(position).content+mContext.getString(R.string.share_content);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,text);
                mContext.startActivity(Intent.createChooser(intent,"Share"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    static class YuluViewHolder extends RecyclerView.ViewHolder {
        TextView mTvContent;
        TextView mTvTitle;
        TextView mTvTime;
        TextView mTvType;
        TextView mTvCount;
        View mView,mViewShare;
        public YuluViewHolder(View itemView) {
            super(itemView);
            mView=itemView;
            mTvTitle =itemView.findViewById(R.id.dayarticle_item_tv_title);
            mTvContent =itemView.findViewById(R.id.dayarticle_item_tv_content);
            mTvTime =itemView.findViewById(R.id.dayarticle_item_tv_time);
            mViewShare=itemView.findViewById(R.id.rl_share);
            mTvType=itemView.findViewById(R.id.dayarticle_item_tv_type);
            mTvCount=itemView.findViewById(R.id.dayarticle_item_tv_count);

        }
    }

}

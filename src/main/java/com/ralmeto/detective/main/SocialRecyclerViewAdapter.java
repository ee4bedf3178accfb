/*
 * Binds each Social.SocialItem to a social_item row showing time, author, text, count, a round
 * avatar and an optional content image. Tapping a row opens SocialDetialActivity with the item,
 * and its share area sends the text through the system share sheet. The adapter keeps a reference
 * to the caller's list, so SocialFragment edits that list and then calls notifyDataSetChanged.
 */
package com.ralmeto.detective.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralmeto.detective.R;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

public class SocialRecyclerViewAdapter extends
        RecyclerView.Adapter<SocialRecyclerViewAdapter.YuluViewHolder> {
    private ArrayList<Social.SocialItem> lists;
    private Context mContext;

    public SocialRecyclerViewAdapter(ArrayList<Social.SocialItem> lists, Context mContext
    ) {
        // Keeps the caller's list itself, so getItemCount and every bind read its current
        // contents.
        this.lists = lists;
        this.mContext = mContext;
    }

    /**
     * 创建ViewHolder
     */
    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.social_item, parent, false);
        YuluViewHolder holder = new YuluViewHolder(view, viewType);
        return holder;
    }

    /**
     * 绑定ViewHolder
     */
    @Override
    public void onBindViewHolder(YuluViewHolder holder, final int position) {
        // createtime is formatted by Utils.getDate. Below, count is turned into text by string
        // concatenation, because setText with an int would treat it as a resource id.
        holder.mTvTime.setText(Utils.getDate(lists.get(position).createtime));
        holder.mTvName.setText(lists.get(position).username);
        holder.mTvContent.setText(lists.get(position).content);
        holder.mTvCount.setText(lists.get(position).count+"");
        // Listeners are set again on every bind because holders are recycled; each one looks up
        // the item by the position captured at bind time.
        holder.mViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared text is the post content followed by the app's share_content string,
                // and createChooser shows the system picker titled Share.
                String shareContent = lists.get(position).content +mContext.getString(R.string.share_content);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                mContext.startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
        // thumb is a path appended to the host. A null or empty value shows the default icon instead.
        if (lists.get(position).thumb != null && lists.get(position).thumb.length() > 0) {
            Glide.with(mContext).load("https://app.example/" + lists.get(position).thumb).transform(new CircleCrop()).into(holder.mIv);
        } else {
            // Clearing first cancels any Glide load still pending for this recycled view, which
            // could otherwise replace the default icon when it finishes.
            Glide.with(mContext).clear(holder.mIv);
            holder.mIv.setImageResource(R.mipmap.ic_launcher_round);
        }
        // Visibility is set in both branches because a recycled holder keeps its earlier state;
        // GONE also collapses the space for a missing image.
        if (lists.get(position).img != null && lists.get(position).img.length() > 0) {
            holder.mIvContent.setVisibility(View.VISIBLE);
            Glide.with(mContext).load("https://app.example/" + lists.get(position).img).into(holder.mIvContent);
        } else {
            holder.mIvContent.setVisibility(View.GONE);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SocialDetialActivity.class);
                Bundle bundle = new Bundle();
                // The item goes into a Bundle under SOCIAL, and that Bundle is itself the SOCIAL
                // extra, so the detail screen must read the Bundle first and then the Serializable
                // inside it; this relies on SocialItem being Serializable.
                bundle.putSerializable("SOCIAL", lists.get(position));
                intent.putExtra("SOCIAL", bundle);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * 定义内部类ViewHolder
     */
    static class YuluViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvTime;
        public TextView mTvName;
        public TextView mTvContent,mTvCount;
        public ImageView mIv, mIvContent;
        public View mView,mViewShare;

        /**
         * Looks up every child view once per inflated row; mView is the whole row and is the click
         * target for opening details.
         */
        public YuluViewHolder(View view, int viewType) {
            super(view);
            mTvTime = view
                    .findViewById(R.id.social_item_tv_time);
            mIv = view.findViewById(R.id.social_item_iv);
            mTvName = view.findViewById(R.id.tv_title);
            mTvContent = view.findViewById(R.id.social_item_tv_content);
            mIvContent = view.findViewById(R.id.social_item_iv_content);
            mTvCount = view.findViewById(R.id.social_item_tv_count);
            mViewShare = view.findViewById(R.id.rl_share);
            mView = view;
        }
    }

}

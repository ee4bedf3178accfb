/*
 * Binds each of the user's posts to a social_item row: date, name, content, count, a review-status
 * label, an avatar and an optional picture. The list is the activity's own instance, so rows
 * follow whatever the activity adds or clears once it calls notifyDataSetChanged. Tapping the
 * share area sends the post text through the system chooser. Tapping the row opens
 * SocialDetialActivity with the item.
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

public class MySocialRecyclerViewAdapter extends RecyclerView.Adapter<MySocialRecyclerViewAdapter.YuluViewHolder> {
    /**
     * Shared by reference with the activity that fills it; it is never copied here.
     */
    private ArrayList<Social.SocialItem> lists;
    private Context mContext;


    public MySocialRecyclerViewAdapter(ArrayList<Social.SocialItem> lists, Context mContext) {
        this.lists = lists;
        this.mContext = mContext;


    }

    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.social_item, parent, false);
        return new YuluViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(YuluViewHolder holder, final int position) {

        holder.mTvTime.setText(Utils.getDate(lists.get(position).createtime));
        holder.mTvName.setText(lists.get(position).username);
        holder.mTvContent.setText(lists.get(position).content);
        // Appending "" turns the value into text; setText given a bare int would read it as a
        // string resource id.
        holder.mTvCount.setText(lists.get(position).count + "");

        holder.mTvStatus2.setText("状态：");

        // 审核状态
        switch (lists.get(position).status) {
            case 0:
                holder.mTvStatus.setText("审核中");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                break;
            case 1:
                holder.mTvStatus.setText("审核通过");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                break;
            case 2:
                holder.mTvStatus.setText("审核被拒");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorAccent));

                break;
            default:
                break;
        }


        // The listener is rebuilt on every bind, so it uses the position from the latest bind.
        holder.mViewShare.setOnClickListener(new View.OnClickListener() {
            //通过Intent 选择应用
            @Override
            public void onClick(View v) {
                // The shared text is the post content followed by the app's share_content string.
                String shareText = lists.get(position).content + mContext.getString(R.string.share_content);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                mContext.startActivity(Intent.createChooser(shareIntent, "Share"));


            }
        });

        // A null or empty thumb shows the launcher icon. Clearing Glide first cancels any load
        // still running for a recycled view, so that load cannot replace the default icon later.
        if (lists.get(position).thumb != null && lists.get(position).thumb.length() > 0) {
            Glide.with(mContext)
                    .load("https://api.example/" + lists.get(position).thumb).transform(new CircleCrop())
                    .into(holder.mIv);
        } else {
            Glide.with(mContext).clear(holder.mIv);
            holder.mIv.setImageResource(R.mipmap.ic_launcher_round);
        }

        // With no picture, the image view is set to GONE so the row takes no space for it.
        if (lists.get(position).img != null && lists.get(position).img.length() > 0) {
            holder.mIvContent.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load("https://api.example/" + lists.get(position).img)
                    .into(holder.mIvContent);
        } else {
            holder.mIvContent.setVisibility(View.GONE);
        }


        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SocialDetialActivity.class);
                Bundle bundle = new Bundle();

                // The Bundle is stored under the extra "SOCIAL" and the item under the key
                // "SOCIAL" inside it, so the receiver has to unwrap both levels.
                bundle.putSerializable("SOCIAL", lists.get(position));
                intent.putExtra("SOCIAL", bundle);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Size of the shared list, so it is right only after the activity notifies following a
        // change.
        return lists.size();
    }

    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    static class YuluViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvCount, mTvContent, mTvStatus, mTvTime, mTvName;
        public View mView;
        public ImageView mIv, mIvContent;
        public View mViewShare;
        public TextView mTvStatus2;

        public YuluViewHolder(View view, final int viewType) {
            super(view);
            mTvTime = view.findViewById(R.id.social_item_tv_time);
            mIv = view.findViewById(R.id.social_item_iv);
            mTvName = view.findViewById(R.id.tv_title);
            mTvContent = view.findViewById(R.id.social_item_tv_content);
            mIvContent = view.findViewById(R.id.social_item_iv_content);
            mTvCount = view.findViewById(R.id.social_item_tv_count);
            mViewShare = view.findViewById(R.id.rl_share);
            mTvStatus = view.findViewById(R.id.dayarticle_item_tv_status);
            mTvStatus2 = view.findViewById(R.id.dayarticle_item_tv_status2);
            // The whole row, used as the tap target that opens the detail screen.
            mView = view;
        }


    }
}

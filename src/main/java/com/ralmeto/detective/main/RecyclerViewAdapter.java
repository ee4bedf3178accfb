/*
 * Binds a list of puzzle articles to yulu_item cards. Each card shows the question number, an
 * answered flag read from shared preferences, the content with a line break after each full stop,
 * and an optional picture. Tapping a card opens ClassDetialActivity with the whole list and the
 * tapped position. The share button sends the content through the system chooser.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralmeto.detective.R;
import com.ralmeto.detective.model.Article;
import com.ralmeto.detective.utils.SharedPreferencesUtils;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.YuluViewHolder> {
    private ArrayList<Article.ArticleItem> lists;
    private Context mContext;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    public RecyclerViewAdapter(ArrayList<Article.ArticleItem> lists, Context mContext) {
        this.lists = lists;
        this.mContext = mContext;


    }

    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.yulu_item, parent, false);
        return new YuluViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final YuluViewHolder holder, final int position) {
        // The number comes from the item's id, not its position, so gaps in the ids show as gaps
        // in the numbering.
        holder.mTvCount.setText("第" + lists.get(position).id + "题");
        // The answered flag is stored per question under "class_" plus the id, so id 12 reads key
        // class_12; a missing key counts as unanswered.
        if ((Boolean) SharedPreferencesUtils.getParam(mContext, "class_" + lists.get(position).id, false)) {
            holder.mTvStatus.setText("状态:已答");
            holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
        } else {
            holder.mTvStatus.setText("状态:未答");
            holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.startcolor));
        }

        String str=lists.get(position).content;
        // replace changes every occurrence, so each sentence that ends in a full stop starts a new
        // line.
        str=  str.replace("。","。\n") ;

        holder.news_title.setText(str);
        if (lists.get(position).imgurl != null && lists.get(position).imgurl.length() > 0) {
            holder.news_photo.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load("https://api.example/" + lists.get(position).imgurl)
                    .into(holder.news_photo);
        } else {
            holder.news_photo.setVisibility(View.GONE);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ClassDetialActivity.class);
                Bundle bundle = new Bundle();
                // The whole list is sent, not one item, so every article in it must be
                // serializable for the intent to be delivered.
                bundle.putSerializable("ARTICLE", lists);

                intent.putExtra("ARTICLE", bundle);
                // Tells the detail screen which entry of the sent list was tapped.
                intent.putExtra("POINT", position);
                mContext.startActivity(intent);
            }
        });

        holder.mViewShare.setOnClickListener(new View.OnClickListener() {
            //通过Intent 选择应用
            @Override
            public void onClick(View v) {
                // Shares the original content without the added line breaks, followed by the
                // share_content string.
                String shareText = lists.get(position).content+ mContext.getString(R.string.share_content) ;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                mContext.startActivity(Intent.createChooser(shareIntent, "Share"));



            }
        });
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    static class YuluViewHolder extends RecyclerView.ViewHolder {
        TextView mTvCount, mTvStatus;
        View mView;
        View mViewShare;
        CardView cardView;
        TextView news_title;
        ImageView news_photo;

        public YuluViewHolder(View view, int viewType) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            news_title = view.findViewById(R.id.news_info_title);
            news_photo = view.findViewById(R.id.news_info_photo);

            // The view with id btn_copy is the one that triggers sharing.
            mViewShare = view.findViewById(R.id.btn_copy);


            mTvStatus = view.findViewById(R.id.yulu_item_tv_status);
            mTvCount = view.findViewById(R.id.yulu_item_tv_num);
            // Keeps the whole row; clicks are handled on the card view instead.
            mView = view;
        }

    }
}

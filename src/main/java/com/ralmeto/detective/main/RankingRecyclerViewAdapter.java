/*
 * Fills ranking_item rows from the shared list of users: a rank number taken from the position,
 * the name, the score with a points suffix, and a round avatar. The order on screen is the order
 * of the list, so the server's order decides the ranks.
 */
package com.ralmeto.detective.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.ralmeto.detective.R;
import com.ralmeto.detective.model.Login;

import java.util.ArrayList;

public class RankingRecyclerViewAdapter extends RecyclerView.Adapter<RankingRecyclerViewAdapter.YuluViewHolder> {
    /**
     * The activity's own list; its contents change there and this adapter reads them on each bind.
     */
    private ArrayList<Login.Data> lists;
    private Context mContext;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


    public RankingRecyclerViewAdapter(ArrayList<Login.Data> lists, Context mContext) {
        this.lists = lists;
        this.mContext = mContext;


    }

    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.ranking_item, parent, false);
        return new YuluViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final YuluViewHolder holder, final int position) {

        // The rank is the position plus one, so the first row shows 1 and the tenth shows 10.
        holder.mTvRanking.setText((position + 1) + "");
        holder.mTvName.setText(lists.get(position).username);
        // The score is shown followed by the unit 分.
        holder.mTvScore.setText(lists.get(position).score + "分");

        String head = lists.get(position).thumb;
        // A null or empty thumb falls back to the launcher icon; a present one is cropped to a
        // circle.
        if (head != null && head.length() > 0) {
            Glide.with(mContext)
                    .load("https://api.example/" + head).transform(new CircleCrop())
                    .into(holder.mIvThumb);
        } else {

            holder.mIvThumb.setImageResource(R.mipmap.ic_launcher_round);


        }

    }

    @Override
    public int getItemCount() {
        // Size of the shared list, which the activity replaces in full on each refresh.
        return lists.size();
    }

    static class YuluViewHolder extends RecyclerView.ViewHolder {
        ImageView mIvThumb;
        TextView mTvName;
        TextView mTvRanking;
        TextView mTvScore;

        public YuluViewHolder(View view, int viewType) {
            super(view);


            mIvThumb = view.findViewById(R.id.ranking_item_iv_thumb);
            mTvName = view.findViewById(R.id.ranking_item_tv_name);
            mTvScore = view.findViewById(R.id.ranking_item_tv_score);
            mTvRanking = view.findViewById(R.id.ranking_item_tv_ranking);


        }

    }
}

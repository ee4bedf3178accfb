/*
 * Shows a moderator's list of social posts, one row per item: author, time, text, count, avatar,
 * optional picture and review status, with approve and reject buttons. The row's status picks
 * which buttons appear. Pressing one calls setStatus, which sends the new status to the server.
 * Only when the server confirms does setStatus write the new status into the shared list item and
 * redraw every row. Tapping a row opens the detail screen with the item, and the share area sends
 * the post text through the system chooser.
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
import com.google.gson.Gson;
import com.ralmeto.detective.R;
import com.ralmeto.detective.View.kprogresshud.KProgressHUD;
import com.ralmeto.detective.model.JsonModel;
import com.ralmeto.detective.model.Social;
import com.ralmeto.detective.utils.HttpListener;
import com.ralmeto.detective.utils.HttpUtils;
import com.ralmeto.detective.utils.UCenter.UCenterUtils;
import com.ralmeto.detective.utils.Utils;

import java.util.ArrayList;

import okhttp3.Call;

public class ManagerRecyclerViewAdapter extends RecyclerView.Adapter<ManagerRecyclerViewAdapter.YuluViewHolder> {

    /**
     * Shared with the caller and changed in place: setStatus writes the new review status into
     * these items, and every bind reads them again.
     */
    private ArrayList<Social.SocialItem> lists;
    private Context mContext;


    public ManagerRecyclerViewAdapter(ArrayList<Social.SocialItem> lists, Context mContext) {
        this.lists = lists;
        this.mContext = mContext;
    }

    @Override
    public YuluViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's size params apply.
        View view = LayoutInflater.from(mContext).inflate(R.layout.manager_item, parent, false);
        return new YuluViewHolder(view, viewType);
    }


    @Override
    public void onBindViewHolder(YuluViewHolder holder, final int position) {
        holder.mTvTime.setText(Utils.getDate(lists.get(position).createtime));
        holder.mTvName.setText(lists.get(position).username);
        holder.mTvContent.setText(lists.get(position).content);
        // Appending to a String makes the count text, so setText never gets a bare int, which
        // TextView would read as a string resource id.
        holder.mTvCount.setText(lists.get(position).count + "");
        holder.mTvStatus2.setText("状态：");
        // 0 is pending, so both buttons show. 1 is approved, so only reject shows. 2 is rejected,
        // so only approve shows. INVISIBLE keeps the button's space so the row layout does not
        // shift. Any other value matches no case, and the label and buttons keep what the reused
        // holder last showed.
        switch (lists.get(position).status) {
            case 0:
                holder.mTvStatus.setText("审核中");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                holder.mTvAgree.setVisibility(View.VISIBLE);
                holder.mTvDisagree.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.mTvStatus.setText("审核通过");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorTabText));
                holder.mTvAgree.setVisibility(View.INVISIBLE);
                holder.mTvDisagree.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.mTvStatus.setText("审核被拒");
                holder.mTvStatus.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                holder.mTvAgree.setVisibility(View.VISIBLE);
                holder.mTvDisagree.setVisibility(View.INVISIBLE);
                break;
        }
        holder.mViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The post text is sent with the app's share_content string appended after it.
                String message = lists.get(position).content + mContext.getString(R.string.share_content);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                mContext.startActivity(Intent.createChooser(intent, "Share"));
            }
        });
        holder.mTvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server to mark this item approved (status 1); the row changes only
                // after a good reply.
                setStatus(lists.get(position),1);
            }
        });
        holder.mTvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server to mark this item rejected (status 2).
                setStatus(lists.get(position),2);
            }
        });
        // A null or empty thumb path falls through to the default launcher icon; otherwise the
        // server path is appended to the base URL and cropped to a circle.
        if (lists.get(position).thumb != null && lists.get(position).thumb.length() > 0)
            Glide.with(mContext).load("https://app-server.example/" + lists.get(position).thumb).transform(new CircleCrop()).into(holder.mIv);
        else {
            // Clearing first cancels any load still running for a recycled holder, so a late image
            // cannot replace the default icon.
            Glide.with(mContext).clear(holder.mIv);
            holder.mIv.setImageResource(R.mipmap.ic_launcher_round);
        }
        if (lists.get(position).img != null && lists.get(position).img.length() > 0) {
            holder.mIvContent.setVisibility(View.VISIBLE);
            Glide.with(mContext).load("https://app-server.example/" + lists.get(position).img).into(holder.mIvContent);
        } else {
            // GONE removes the picture's space, so text-only posts take up less height.
            holder.mIvContent.setVisibility(View.GONE);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SocialDetialActivity.class);
                Bundle bundle = new Bundle();
                // The item goes into a Bundle that is itself stored under "SOCIAL", so the detail
                // screen must read the bundle extra first and then the item inside it.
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
     * Looks up each child view once per inflated row so binding does not search the tree again;
     * mView is the row root, used for the whole-row click.
     */
    static class YuluViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvTime, mTvName, mTvContent, mTvCount, mTvStatus,mTvStatus2,mTvAgree,mTvDisagree;
        public ImageView mIv, mIvContent;
        public View mView, mViewShare;

        public YuluViewHolder(View itemView, int viewType) {
            super(itemView);
            mTvTime = itemView.findViewById(R.id.social_item_tv_time);
            mIv = itemView.findViewById(R.id.social_item_iv);
            mTvName = itemView.findViewById(R.id.tv_title);
            mTvContent = itemView.findViewById(R.id.social_item_tv_content);
            mIvContent = itemView.findViewById(R.id.social_item_iv_content);
            mTvCount = itemView.findViewById(R.id.social_item_tv_count);
            mViewShare = itemView.findViewById(R.id.rl_share);
            mTvStatus = itemView.findViewById(R.id.dayarticle_item_tv_status);
            mTvStatus2 = itemView.findViewById(R.id.dayarticle_item_tv_status2);
            mTvAgree = itemView.findViewById(R.id.tv_aggree);
            mTvDisagree = itemView.findViewById(R.id.tv_disaggree);
            mView = itemView;
        }
    }
    /**
     * Shows a cancellable spinner, then sends socialid and status inside the encoded auth
     * parameter. On a good reply it updates the item and refreshes the list; on a transport error
     * it only closes the spinner, so the item keeps its old status.
     */
    private void setStatus(final Social.SocialItem socialItem,final int status){
        final KProgressHUD mKProgressHUD = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("审核中...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        HttpUtils.sendGet("https://app-server.example/index.php/Detective/Api/setSocialStatus?auth=" + UCenterUtils.encode("socialid=" + socialItem.socialid+"&status="+status, "YOUR_AUTH_KEY"), new HttpListener() {
            @Override
            public void onResponse(String response, int id, int code) {
                mKProgressHUD.dismiss();
                // The row changes only when the server took the new status.
                if (!Utils.isGoodJson(response) || new Gson().fromJson(response, JsonModel.class).status != 1) {
                    return;
                }
                socialItem.status = status;
                // A full refresh rebinds every row, so the changed item's label and buttons follow
                // the new status without knowing its position.
                ManagerRecyclerViewAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onError(Call call, Exception e, int id, int code) {
                mKProgressHUD.dismiss();
            }
        }, 0);
    }
}

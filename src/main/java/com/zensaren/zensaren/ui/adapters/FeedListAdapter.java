/*
 * Binds a list of FeedItem posts to item_feed rows: onCreateViewHolder inflates a row and caches
 * its five views in MyViewHolder, and onBindViewHolder fills them from the item at that position.
 * A tap on a row starts FeedDetailActivity with the item under "feedItem". The list is stored by
 * reference, so the caller owns it and must notify the adapter after changing it.
 */
package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.ui.activites.FeedDetailActivity;

import java.util.List;

/**
 * A row per post: picture, title, time ago, text and image. A tap opens the post in full.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.MyViewHolder> {

    private final Context context;
    private final List<FeedItem> feedItems;

    /**
     * Looks each view up once per inflated row, so recycled rows reuse the references instead of
     * searching the layout on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, timestamp, statusMsg;
        SimpleDraweeView profilePic, feedImage;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.name);
            timestamp = view.findViewById(R.id.timestamp);
            statusMsg = view.findViewById(R.id.txtStatusMsg);
            profilePic = view.findViewById(R.id.profilePic);
            feedImage = view.findViewById(R.id.feedImage1);
        }
    }

    public FeedListAdapter(Context context, List<FeedItem> feedItems) {
        this.context = context;
        this.feedItems = feedItems;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so the row's layout params resolve against it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final FeedItem item = feedItems.get(position);

        holder.title.setText(item.getTitle());
        if (item.getTimeStamp() != null) {
            // The timestamp is text holding milliseconds since the epoch. It is shown relative to
            // now at second resolution, so a post 90,000 ms old reads "1 minute ago".
            holder.timestamp.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getTimeStamp()),
                    System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        } else {
            // Both branches set the view because holders are recycled. Without this, a row would
            // keep the previous post's time.
            holder.timestamp.setText("");
        }
        if (!TextUtils.isEmpty(item.getStatus())) {
            holder.statusMsg.setText(item.getStatus());
            holder.statusMsg.setVisibility(View.VISIBLE);
        } else {
            // Hidden rather than left as it was, so an empty status never shows a recycled row's
            // text.
            holder.statusMsg.setVisibility(View.GONE);
        }
        // A null picture passes null, which clears any image left from a recycled row.
        holder.profilePic.setImageURI(item.getProfilePic() != null ? Uri.parse(item.getProfilePic()) : null);
        if (item.getImge() != null) {
            // The aspect ratio is set together with the image, so the view takes the picture's
            // proportions.
            holder.feedImage.setAspectRatio(item.getAspectRatio());
            holder.feedImage.setImageURI(Uri.parse(item.getImge()));
            holder.feedImage.setVisibility(View.VISIBLE);
        } else {
            holder.feedImage.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedDetailActivity.class);
                // The item is captured at bind time, so the tap opens the post that was bound to
                // this row.
                intent.putExtra("feedItem", item);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }
}

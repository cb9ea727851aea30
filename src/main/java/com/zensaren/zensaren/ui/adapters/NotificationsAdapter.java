/*
 * Binds notification entries, held as FeedItem, to item_notification rows. onBindViewHolder writes
 * the text, resolves the picture URL against the school domain, turns the timestamp into a
 * relative time, and forwards taps to the listener. Every field, including its visibility, is set
 * on each bind, so recycled rows never carry over a previous notification.
 */
package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.FeedItem;

import java.util.List;

/**
 * Rows of the notifications list: picture, text and time ago. A notification is kept in a
 * FeedItem: status, profilePic, timeStamp, and its linkType and linkData as btnType and btnData.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {

    /**
     * The owner decides from the item's btnType and btnData what a tapped notification opens.
     */
    public interface ItemListener {
        void onItemClick(FeedItem item);
    }

    private final Context context;
    private final List<FeedItem> items;
    private final ItemListener listener;
    private final String domain;

    public NotificationsAdapter(Context context, List<FeedItem> items, ItemListener listener, String domain) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.domain = domain;
    }

    /**
     * Static because it needs nothing from the adapter; it only caches the row's three views.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView profilePic;
        TextView status, timestamp;

        MyViewHolder(View view) {
            super(view);
            profilePic = view.findViewById(R.id.profilePic);
            status = view.findViewById(R.id.txtStatusMsg);
            timestamp = view.findViewById(R.id.timestamp);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final FeedItem item = items.get(position);

        // A null status is shown as empty text rather than leaving a recycled row's text.
        holder.status.setText(item.getStatus() != null ? item.getStatus() : "");

        // A null picture leaves the placeholder. Relative paths are taken from the school's domain.
        String pic = item.getProfilePic();
        // Only a non-null value that is not already a full URL gets the prefix, so "img/a.png"
        // becomes domain + "img/a.png".
        if (pic != null && !URLUtil.isValidUrl(pic)) pic = domain + pic;
        holder.profilePic.setImageURI(pic != null ? Uri.parse(pic) : null);

        // The timestamp is milliseconds since the epoch as text, as in FeedDetailActivity. A
        // missing or malformed one hides the time.
        CharSequence timeAgo = null;
        if (!TextUtils.isEmpty(item.getTimeStamp())) {
            try {
                timeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getTimeStamp()),
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            } catch (NumberFormatException e) {
                // The failure is only logged. timeAgo stays null, and the row hides its time
                // instead of crashing the list.
                e.printStackTrace();
            }
        }
        // setText(null) shows empty text, and the view is also hidden on the next line.
        holder.timestamp.setText(timeAgo);
        holder.timestamp.setVisibility(timeAgo != null ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps on a row do nothing instead of throwing.
                if (listener != null) listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

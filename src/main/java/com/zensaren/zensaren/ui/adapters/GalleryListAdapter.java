package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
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

import java.util.ArrayList;

/**
 * List of the galleries of a branch office. A gallery row reuses FeedItem: id, title, imge (cover)
 * and timeStamp (the gallery date as the server sends it).
 */
public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(FeedItem item);
    }

    private final Context mContext;
    private final ArrayList<FeedItem> mValues;
    private final ItemListener mListener;
    private final String domain;

    public GalleryListAdapter(Context context, ArrayList<FeedItem> values, ItemListener listener,
                              String domain) {
        this.mContext = context;
        this.mValues = values;
        this.mListener = listener;
        this.domain = domain;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView image;
        TextView title, date;
        FeedItem item;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            date = v.findViewById(R.id.date);
            v.setOnClickListener(this);
        }

        void setData(FeedItem item) {
            this.item = item;
            title.setText(item.getTitle() != null ? item.getTitle() : "");

            // La fecha se muestra tal como llega del servidor
            if (!TextUtils.isEmpty(item.getTimeStamp())) {
                date.setText(item.getTimeStamp());
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }

            String img = item.getImge();
            if (img != null && !img.equals("")) {
                // Relative paths hang from the school domain
                image.setImageURI(Uri.parse(URLUtil.isValidUrl(img) ? img : domain + img));
            } else {
                image.setImageURI((Uri) null);
            }
        }

        @Override
        public void onClick(View view) {
            if (mListener != null && item != null) {
                mListener.onItemClick(item);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}

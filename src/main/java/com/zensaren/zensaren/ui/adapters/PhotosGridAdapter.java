package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.PhotoItem;

import java.util.ArrayList;

/**
 * Square thumbnails of one gallery. A liked photo ("like" = "S") shows a small heart (R.id.like).
 */
public class PhotosGridAdapter extends RecyclerView.Adapter<PhotosGridAdapter.ViewHolder> {

    public interface ItemListener {
        /** position is the photo's index in the list, the one the slider starts at */
        void onPhotoClick(int position);
    }

    private final Context mContext;
    private final ArrayList<PhotoItem> mValues;
    private final ItemListener mListener;
    private final String domain;

    public PhotosGridAdapter(Context context, ArrayList<PhotoItem> values, ItemListener listener,
                             String domain) {
        this.mContext = context;
        this.mValues = values;
        this.mListener = listener;
        this.domain = domain;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView image;
        View like;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            like = v.findViewById(R.id.like);
            v.setOnClickListener(this);
        }

        void setData(PhotoItem item) {
            String img = item.getImage();
            if (img != null && !img.equals("")) {
                image.setImageURI(Uri.parse(URLUtil.isValidUrl(img) ? img : domain + img));
            } else {
                image.setImageURI((Uri) null);
            }
            like.setVisibility("S".equals(item.getLike()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onPhotoClick(position);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_photo, parent, false);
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

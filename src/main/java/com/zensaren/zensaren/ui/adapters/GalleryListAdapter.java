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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.models.PhotoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The rows of both gallery lists, as the server sends them: the galleries of a branch office
 * (FeedItem: id, title, imge = cover, timeStamp = date; item_gallery) and the photos of one
 * gallery (PhotoItem, a small heart when liked; item_photo). A tap hands the row's position to
 * the listener.
 */
public class GalleryListAdapter<T> extends RecyclerView.Adapter<GalleryListAdapter<T>.ViewHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    /** One row of the answer as an item; a JSONException (e.g. no numeric id) leaves it out. */
    public interface RowParser<T> {
        T parse(JSONObject row) throws JSONException;
    }

    private final Context mContext;
    private final int layout;
    private final ArrayList<T> mValues;
    private final ItemListener mListener;
    private final String domain;

    public GalleryListAdapter(Context context, int layout, ArrayList<T> values, ItemListener listener,
                              String domain) {
        this.mContext = context;
        this.layout = layout;
        this.mValues = values;
        this.mListener = listener;
        this.domain = domain;
    }

    /**
     * Posts params to path and fills the list from {"data":[...]}; {"error":{"detail"}} and a
     * failed request go to displayError. loading shows while waiting, empty when no row is left.
     */
    public void load(final SettingsManager settingsManager, String path, Map<String, String> params,
                     final RowParser<T> parser, final View loading, final View empty) {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        settingsManager.post(path, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading.setVisibility(View.GONE);
                try {
                    if (response.has("error")) {
                        settingsManager.displayError(response.getJSONObject("error").optString("detail"));
                    } else if (response.has("data")) {
                        mValues.clear();
                        JSONArray rows = response.getJSONArray("data");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            try {
                                mValues.add(parser.parse(row));
                            } catch (JSONException e) {
                                // Sin id no se puede abrir ni dar me gusta: se omite
                            }
                        }
                        notifyDataSetChanged();
                        empty.setVisibility(mValues.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
                settingsManager.displayError(mContext.getString(R.string.gallery_connection_error));
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView image;
        TextView title, date;
        View like;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            date = v.findViewById(R.id.date);
            like = v.findViewById(R.id.like);
            v.setOnClickListener(this);
        }

        void setData(Object row) {
            String img;
            if (row instanceof PhotoItem) {
                PhotoItem photo = (PhotoItem) row;
                img = photo.getImage();
                like.setVisibility("S".equals(photo.getLike()) ? View.VISIBLE : View.GONE);
            } else {
                FeedItem gallery = (FeedItem) row;
                img = gallery.getImge();
                title.setText(gallery.getTitle() != null ? gallery.getTitle() : "");
                // La fecha se muestra tal como llega del servidor
                date.setText(gallery.getTimeStamp());
                date.setVisibility(TextUtils.isEmpty(gallery.getTimeStamp()) ? View.GONE : View.VISIBLE);
            }
            // Relative paths hang from the school domain
            image.setImageURI(TextUtils.isEmpty(img) ? null
                    : Uri.parse(URLUtil.isValidUrl(img) ? img : domain + img));
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(position);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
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

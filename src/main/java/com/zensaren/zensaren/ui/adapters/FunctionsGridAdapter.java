/*
 * Binds FunctionItem tiles to item_function views for a grid. Each bind sets the title text and
 * colour, the image, and a top-to-bottom gradient background, then routes taps to ItemListener.
 * The dark flag and the school domain are fixed at construction and apply to every tile. Colours
 * pass through parseColor, so bad values fall back to a default instead of throwing.
 */
package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.FunctionItem;

import java.util.ArrayList;

/**
 * A tile per function: its image and title on a gradient from color1 to color2, darker in the
 * dark theme. A tap goes to the listener.
 */
public class FunctionsGridAdapter extends RecyclerView.Adapter<FunctionsGridAdapter.ViewHolder> {

    /**
     * Implemented by the screen that owns the grid, which decides what a tapped function opens.
     */
    public interface ItemListener {
        void onItemClick(FunctionItem item);
    }

    private final Context context;
    private final ArrayList<FunctionItem> items;
    private final ItemListener listener;
    private final boolean dark;
    private final String domain;

    public FunctionsGridAdapter(Context context, ArrayList<FunctionItem> items, ItemListener listener, boolean dark, String domain) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.dark = dark;
        this.domain = domain;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        SimpleDraweeView image;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            image = view.findViewById(R.id.image);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_function, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final FunctionItem item = items.get(position);

        holder.title.setText(item.getTitle());
        // The item's textColor wins when it parses. Without a valid one, the title is white in the
        // dark theme and black otherwise; "#FF0000" gives 0xFFFF0000.
        holder.title.setTextColor(parseColor(item.getTextColor(), dark ? Color.WHITE : Color.BLACK));

        // Relative image paths are taken from the school's domain.
        if (item.getImge() != null) {
            // The domain is prefixed by plain concatenation, so "media/g.png" becomes domain +
            // "media/g.png".
            holder.image.setImageURI(URLUtil.isValidUrl(item.getImge()) ? item.getImge() : domain + item.getImge());
        }

        // A missing or bad colour becomes light gray, so a tile with no colours still gets a plain
        // background.
        int[] colors = {parseColor(item.getColor1(), Color.LTGRAY), parseColor(item.getColor2(), Color.LTGRAY)};
        if (dark) {
            // Blending halfway with black halves each RGB channel and keeps the tile opaque, so
            // #102030 becomes #081018.
            colors[0] = ColorUtils.blendARGB(colors[0], Color.BLACK, 0.5f);
            colors[1] = ColorUtils.blendARGB(colors[1], Color.BLACK, 0.5f);
        }
        holder.itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    /**
     * A missing or malformed colour gives the fallback.
     */
    private static int parseColor(String color, int fallback) {
        try {
            // Catching RuntimeException covers both the IllegalArgumentException for an unknown
            // colour string and the exception a null string raises.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Feeds a ViewPager with one inflated item_photo_page per PhotoItem. instantiateItem adds the page
 * to the container and returns the view itself as the page key; isViewFromObject compares that key
 * by identity, and destroyItem removes the same view. Photo taps go to the FullScreenInterface
 * passed in.
 */
package com.zensaren.zensaren.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.extensions.FullScreenInterface;
import com.zensaren.zensaren.models.PhotoItem;

import java.util.ArrayList;

/**
 * A page per photo of the slider. A tap on a photo toggles the full screen mode.
 */
public class PhotosPagerAdapter extends PagerAdapter {

    private final Context context;
    private final FullScreenInterface fullScreenInterface;
    private final ArrayList<PhotoItem> photoItems;
    private final String domain;

    public PhotosPagerAdapter(Context context, FullScreenInterface fullScreenInterface, ArrayList<PhotoItem> photoItems, String domain) {
        this.context = context;
        this.fullScreenInterface = fullScreenInterface;
        this.photoItems = photoItems;
        this.domain = domain;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching, because PagerAdapter expects instantiateItem to add the view
        // to the container itself, as done below.
        View page = LayoutInflater.from(context).inflate(R.layout.item_photo_page, container, false);
        SimpleDraweeView photo = page.findViewById(R.id.photo);
        String image = photoItems.get(position).getImage();
        // Full URLs are used as given and other paths get the school domain in front. A null image
        // leaves the placeholder.
        if (image != null) {
            photo.setImageURI(URLUtil.isValidUrl(image) ? image : domain + image);
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenInterface.clickOnImageEvent();
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return photoItems.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Returns true only for the page view that instantiateItem returned.
        return view == object;
    }
}

/*
 * Each photo carries its id, image path, status text and like marker, and only the like marker can
 * change after construction. An instance flattens into a Parcel so a whole list can pass between
 * screens.
 */
package com.zensaren.zensaren.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a gallery. Parcelable because the list travels to the slider as "photoItems".
 * Like is "S" when the current child liked the photo.
 */
public class PhotoItem implements Parcelable {

    private int id;
    private String image, status, like;

    public PhotoItem(int id, String image, String status, String like) {
        this.id = id;
        this.image = image;
        this.status = status;
        this.like = like;
    }

    protected PhotoItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads run in the order writeToParcel
        // wrote them: the int, then image, status and like. A new field must be added at the same
        // place in both.
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel in) {
            return new PhotoItem(in);
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(like);
    }

    public int getId() { return id; }

    public String getImage() { return image; }

    public String getStatus() { return status; }

    public String getLike() { return like; }
    /**
     * The only setter, so the liked state can change on an item while the rest stays fixed.
     */
    public void setLike(String like) { this.like = like; }
}

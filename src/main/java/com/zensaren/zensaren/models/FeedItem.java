/*
 * Plain mutable holder for one feed post. MainActivity fills it from the feed response or from
 * cached table rows, and GalleryActivity reuses it for gallery rows, so which fields are set
 * depends on the source. Setters store values as given, without checks or conversion.
 */
package com.zensaren.zensaren.models;

import java.io.Serializable;

/**
 * One post of the feed. Serializable because it travels between screens as the "feedItem" extra.
 */
public class FeedItem implements Serializable {

    private int id;
    /**
     * Any of these may be null, since the parsers store null for JSON nulls. For gallery rows,
     * timeStamp holds the gallery's date.
     */
    private String title, imge, status, profilePic, timeStamp, url;
    // Width divided by height; items without an image keep this default.
    private float aspectRatio = 1f;
    /**
     * btnData holds a JSON object serialized as text, not the object itself, so readers must parse
     * it again.
     */
    private String btnTitle, btnType, btnData, receiver;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getImge() { return imge; }
    public void setImge(String imge) { this.imge = imge; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public String getTimeStamp() { return timeStamp; }
    public void setTimeStamp(String timeStamp) { this.timeStamp = timeStamp; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public float getAspectRatio() { return aspectRatio; }
    public void setAspectRatio(float aspectRatio) { this.aspectRatio = aspectRatio; }

    public String getBtnTitle() { return btnTitle; }
    public void setBtnTitle(String btnTitle) { this.btnTitle = btnTitle; }

    public String getBtnType() { return btnType; }
    public void setBtnType(String btnType) { this.btnType = btnType; }

    public String getBtnData() { return btnData; }
    public void setBtnData(String btnData) { this.btnData = btnData; }

    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; }
}

/*
 * Plain mutable holder for one tile of the functions grid. Every field is kept as a String,
 * including the two colors and the flags, and nothing here parses or validates them.
 */
package com.zensaren.zensaren.models;

/**
 * One tile of the functions grid. Data is the function's JSON data kept as text.
 */
public class FunctionItem {

    /**
     * Unlike FeedItem, this class is not Serializable, so an instance cannot go whole into an
     * Intent extra; its fields must travel one by one.
     */
    private String title, imge, color1, color2, textColor, url, multiUser, type, data;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getImge() { return imge; }
    public void setImge(String imge) { this.imge = imge; }

    public String getColor1() { return color1; }
    public void setColor1(String color1) { this.color1 = color1; }

    public String getColor2() { return color2; }
    public void setColor2(String color2) { this.color2 = color2; }

    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getMultiUser() { return multiUser; }
    public void setMultiUser(String multiUser) { this.multiUser = multiUser; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}

/*
 * Describes one piece of media from a JSON payload: its main URL, type, a self-destruct-style
 * flag, the full and thumbnail addresses, a length, pixel size, and one address for each of six
 * sizes. It implements Serializable with a fixed serialVersionUID so saved instances stay
 * readable. The type string decides how getUrlForMap picks its result, and ViewUtil chooses the
 * URL that fits a given View. toJson turns the object back into JSON through AppUtil.
 */
package com.garlador.aviddev.model.bo;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.ViewUtil;

import java.io.Serializable;

public class MediaContent implements Serializable {

    /**
     * Fixed so that serialized copies keep matching this class as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 5899755381945527438L;

    private String url;

    private String type;

    private Integer isSD;

    private String full;

    /**
     * Boxed Long that can be null; getKey unboxes it.
     */
    private Long key;

    /**
     * Used as the map URL whenever the media is not an image.
     */
    private String tn;

    private Float length;

    /**
     * Gson reads and writes this field under the JSON key "60", and the next five fields use "120"
     * through "720" in the same way.
     */
    @SerializedName("60")
    private String sixty;

    @SerializedName("120")
    private String onetwenty;

    @SerializedName("240")
    private String twofourty;

    @SerializedName("360")
    private String threesixty;

    @SerializedName("480")
    private String foureighty;

    @SerializedName("720")
    private String seventwenty;

    private Integer width;

    private Integer height;

    public Float getLength() {
        return length;
    }

    public void setLength(Float length) {
        this.length = length;
    }

    /**
     * @return the sixty
     */
    public String getSixty() {
        return sixty;
    }

    /**
     * @param sixty
     *            the sixty to set
     */
    public void setSixty(String sixty) {
        this.sixty = sixty;
    }

    /**
     * @return the onetwenty
     */
    public String getOnetwenty() {
        return onetwenty;
    }

    /**
     * @param onetwenty
     *            the onetwenty to set
     */
    public void setOnetwenty(String onetwenty) {
        this.onetwenty = onetwenty;
    }

    /**
     * @return the twofourty
     */
    public String getTwofourty() {
        return twofourty;
    }

    /**
     * @param twofourty
     *            the twofourty to set
     */
    public void setTwofourty(String twofourty) {
        this.twofourty = twofourty;
    }

    /**
     * @return the threesixty
     */
    public String getThreesixty() {
        return threesixty;
    }

    /**
     * @param threesixty
     *            the threesixty to set
     */
    public void setThreesixty(String threesixty) {
        this.threesixty = threesixty;
    }

    /**
     * @return the foureighty
     */
    public String getFoureighty() {
        return foureighty;
    }

    /**
     * @param foureighty
     *            the foureighty to set
     */
    public void setFoureighty(String foureighty) {
        this.foureighty = foureighty;
    }

    /**
     * @return the seventwenty
     */
    public String getSeventwenty() {
        return seventwenty;
    }

    /**
     * @param seventwenty
     *            the seventwenty to set
     */
    public void setSeventwenty(String seventwenty) {
        this.seventwenty = seventwenty;
    }

    /**
     * Boxed overload; passing null here makes a later getKey call fail.
     */
    public void setKey(Long key) {
        this.key = key;
    }

    /**
     * @return the tn
     */
    public String getTn() {
        return tn;
    }

    /**
     * @param tn
     *            the tn to set
     */
    public void setTn(String tn) {
        this.tn = tn;
    }

    /**
     * Unboxing a null key throws NullPointerException, so a key must be set before this is called.
     */
    public long getKey() {
        return key;
    }

    /**
     * Primitive overload; it autoboxes the value into the Long field.
     */
    public void setKey(long key) {
        this.key = key;
    }

    /**
     * Delegates to ViewUtil, which receives both the View and this object to choose a URL.
     */
    public String getUrl(View v) {
        return ViewUtil.getUrl(v, this);
    }

    /**
     * @return the url
     */
    public String getDefaultUrl() {
        return url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Matches "image" case-insensitively, so "IMAGE" also counts; a null type throws
     * NullPointerException.
     */
    public boolean isImage() {
        String type = getType();
        return type.equalsIgnoreCase("image");
    }

    /**
     * Images go through ViewUtil.getUrlForUDMap, and anything else, such as a video, falls back to
     * the thumbnail tn.
     */
    public String getUrlForMap() {
        if (isImage()) {
            return ViewUtil.getUrlForUDMap(this);
        } else {
            return getTn();
        }
    }

    public String getVideoUrl() {
        return url;
    }

    public Integer getIsSD() {
        return isSD;
    }

    public void setIsSD(Integer isSD) {
        this.isSD = isSD;
    }

    public String getFull() {
        return full;
    }

    public void setFull(String full) {
        this.full = full;
    }

    /**
     * Serializes the whole object, including every size URL, through AppUtil.getJson.
     */
    public String toJson() {
        return AppUtil.getJson(this);
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

}

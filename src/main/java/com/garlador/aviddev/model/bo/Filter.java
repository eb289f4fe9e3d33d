/*
 * Holds a set of filter values: an age range, a location given as text or coordinates, a distance
 * range, flags for winks, hot and favourite entries, hiding inactive users or location, and a user
 * name. A new Filter starts with a range of 15 times oneMile, every flag false, isCurrentLoc true
 * and isFilterChanged true, while the age bounds, metadata, location text, coordinates and name
 * stay null. Callers read and change it only through getters and setters, and toString renders the
 * whole object as JSON through AppUtil.
 */
package com.garlador.aviddev.model.bo;

import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.view.Utils;

public class Filter {

    /**
     * Never assigned by the constructor, so it stays null until setMetaData is called.
     */
    private FilterMetaData metaData;

    /**
     * Boxed Integer, so both age bounds are null until they are set.
     */
    private Integer ageMin;

    private Integer ageMax;

    private String currLoc;

    private Double locRange;
    
    /**
     * Kilometres in one mile; distance defaults are built by multiplying it.
     */
    public static final double oneMile = 1.60934;

    /**
     * The Boolean flag fields start as false both here and in the constructor, so they are
     * non-null on a fresh object.
     */
    private Boolean hideInActUser = false;

    private Boolean hideLoc = false;
    
    private Double lat;
    
    private Double lng;
    
    private Boolean isWink = false;
    
    private Boolean isHot = false;
    
    private Boolean isFav = false;
    
    private String userName = null;
    
    /**
     * Starts as true, preferring the current position over the lat and lng fields.
     */
    private boolean isCurrentLoc = true;

    public Filter() {
        currLoc = null;
        // 15 miles is 1.60934 × 15 = 24.1401, which is handed to Utils.round with 2 as its second
        // argument.
        locRange = Utils.round(oneMile * 15, 2);
        hideInActUser = false;
        hideLoc = false;
        isWink = false;
        isHot = false;
        isFav = false;
        lat = null;
        lng = null;
        userName = null;
        isCurrentLoc = true;
    }
    
    /**
     * Initialised to true, so a new Filter reports itself as changed until setFilterChanged(false)
     * is called.
     */
    private boolean isFilterChanged = true;

    /**
     * @return the isFilterChanged
     */
    public boolean isFilterChanged() {
        return isFilterChanged;
    }

    /**
     * @param filterChangedForBrowse
     *            the isFilterChanged to set
     */
    public void setFilterChanged(boolean filterChangedForBrowse) {
        this.isFilterChanged = filterChangedForBrowse;
    }

    /**
     * @return the lat
     */
    public Double getLat() {
        return lat;
    }

    /**
     * @param lat
     *            the lat to set
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * @return the lng
     */
    public Double getLng() {
        return lng;
    }

    /**
     * @param lng
     *            the lng to set
     */
    public void setLng(Double lng) {
        this.lng = lng;
    }

    /**
     * Returns the boxed value, which is null only if setWink was given null.
     */
    public Boolean isWink() {
        return isWink;
    }

    public void setWink(Boolean isWink) {
        this.isWink = isWink;
    }

    public Boolean isHot() {
        return isHot;
    }

    public void setHot(Boolean isHot) {
        this.isHot = isHot;
    }

    public Boolean isFav() {
        return isFav;
    }

    public void setFav(Boolean isFav) {
        this.isFav = isFav;
    }

    public FilterMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(FilterMetaData metaData) {
        this.metaData = metaData;
    }

    public Integer getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(Integer ageMin) {
        this.ageMin = ageMin;
    }

    public Integer getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(Integer ageMax) {
        this.ageMax = ageMax;
    }

    public String getCurrLoc() {
        return currLoc;
    }

    public void setCurrLoc(String currLoc) {
        this.currLoc = currLoc;
    }

    public Double getLocRange() {
        return locRange;
    }

    /**
     * Takes a primitive double, so the stored range can never become null through this setter.
     */
    public void setLocRange(double locationRange) {
        this.locRange = locationRange;
    }

    /**
     * Unboxes the Boolean field; the boolean setter keeps it non-null.
     */
    public boolean isHideInActUser() {
        return hideInActUser;
    }

    public void setHideInActUser(boolean hideInActUser) {
        this.hideInActUser = hideInActUser;
    }

    public boolean isHideLoc() {
        return hideLoc;
    }

    public void setHideLoc(boolean hideLoc) {
        this.hideLoc = hideLoc;
    }

    @Override
    public String toString() {
        // The JSON text comes from AppUtil.getJson, so logging a Filter prints every field value.
        return AppUtil.getJson(this);
    }

    public boolean isCurrentLoc() {
        return isCurrentLoc;
    }

    public void setCurrentLoc(boolean isCurrentLoc) {
        this.isCurrentLoc = isCurrentLoc;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}

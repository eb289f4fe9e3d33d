/*
 * Holds a user profile that is both a stored record and an item for a clustered Google Maps view
 * through ClusterItem. Fields marked with the runtime-retained NotRequiredForDB annotation are
 * flagged as not needing persistence, so code that reads that annotation can skip them. The
 * position is kept twice, as pos and as the lat and lng doubles. setPos and setLatLng copy pos
 * into lat and lng, while setLat and setLng write them without touching pos. getPosition reads
 * only lat and lng, so the map position follows whichever of these paths ran last.
 */
package com.garlador.aviddev.db.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.garlador.aviddev.api.output.InAppPurchaseDetail;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.model.bo.MetaData;

import java.util.ArrayList;
import java.util.List;

public class Profile implements DBClass,ClusterItem {

    /**
     * Only winkCount (0) and pm, toShowMapData, inQueue and dnd (false) have defaults; every other
     * wrapper field starts as null, so callers must null-check before unboxing.
     */
    @NotRequiredForDB
    public Integer winkCount=0;
    @NotRequiredForDB
    public Boolean pm = false;
    public Boolean toShowMapData = false;
    public String _id;
    public String name;
    @NotRequiredForDB
    public String email;
    @NotRequiredForDB
    public String phone;
    public Long lastSeen;
    public MetaData metaData;
    /**
     * pos carries the annotation but lat and lng do not, so lat and lng are the persisted copy of
     * the position.
     */
    @NotRequiredForDB
    public Pos pos;
    public Long dob;
    public Double lat;
    public Double lng;
    public String sm;
    public Boolean inQueue = false;
    public String privateNote;
    public MediaContent primaryMedia;
    public Boolean online;
    @NotRequiredForDB
    public List<MediaContent> library;
    public Boolean hot;
    public Boolean isBlock;
    public Boolean isFav;
    public Long lastWinkTime;
    public Double distance;
    public Boolean isForWinkGame;
    public Boolean isBrowseData;
    public Boolean dnd = false;
    public Boolean isDeleted;
    public Boolean isDeactivate;
    @NotRequiredForDB
    public List<InAppPurchaseDetail> pmData;

    @NotRequiredForDB
    public Integer sdQuota;

    @NotRequiredForDB
    public Long sdrt;

    @NotRequiredForDB
    public Long expires;

    /**
     * Not annotated, unlike the purchase and quota fields just above.
     */
    public Boolean isBlockByHim;

    public Long getSdrt() {
        return sdrt;
    }

    public void setSdrt(Long sdrt) {
        this.sdrt = sdrt;
    }

    public Boolean getPm() {
        return pm;
    }

    public void setPm(Boolean pm) {
        this.pm = pm;
    }

    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public List<InAppPurchaseDetail> getPmData() {
        return pmData;
    }

    public void setPmData(List<InAppPurchaseDetail> pmData) {
        this.pmData = pmData;
    }

    public Boolean getDnd() {
        return dnd;
    }

    public void setDnd(Boolean dnd) {
        this.dnd = dnd;
    }

    public Boolean getIsBrowseData() {
        return isBrowseData;
    }

    public void setIsBrowseData(Boolean isBrowseData) {
        this.isBrowseData = isBrowseData;
    }

    public Boolean getInQueue() {
        return inQueue;
    }

    public void setInQueue(Boolean inQueue) {
        this.inQueue = inQueue;
    }

    public Boolean getIsForWinkGame() {
        return isForWinkGame;
    }

    public void setIsForWinkGame(Boolean isForWinkGame) {
        this.isForWinkGame = isForWinkGame;
    }

    public MediaContent getPrimaryMedia() {
        return primaryMedia;
    }

    public void setPrimaryMedia(MediaContent primaryMedia) {
        this.primaryMedia = primaryMedia;
    }

    public List<MediaContent> getLibrary() {
        return library;
    }

    public void setLibrary(List<MediaContent> library) {
        this.library = library;
    }

    public Boolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(Boolean isBlock) {
        this.isBlock = isBlock;
    }

    public Boolean getHot() {
        return hot;
    }

    public void setHot(Boolean hot) {
        this.hot = hot;
    }

    public Boolean getIsFav() {
        return isFav;
    }

    public void setIsFav(Boolean isFav) {
        this.isFav = isFav;
    }

    public Long getLastWinkTime() {
        return lastWinkTime;
    }

    public void setLastWinkTime(Long lastWinkTime) {
        this.lastWinkTime = lastWinkTime;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean onlineStatus) {
        this.online = onlineStatus;
    }

    public String getPrivateNote() {
        return privateNote;
    }

    public void setPrivateNote(String privateNote) {
        this.privateNote = privateNote;
    }

    public Integer getWinkCount() {
        return winkCount;
    }

    public void setWinkCount(Integer winkCount) {
        this.winkCount = winkCount;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public Pos getPos() {
        return pos;
    }

    public void setPos(Pos pos) {
        this.pos = pos;
        // A null pos is stored, but the earlier lat and lng are kept, so the profile still has a
        // map position.
        if(pos!=null) {
            this.lat = pos.getLat();
            this.lng = pos.getLng();
        }
    }

    public Long getDob() {
        return dob;
    }

    public void setDob(Long dob) {
        this.dob = dob;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getSm() {
        return sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }


    /**
     * Re-copies lat and lng from pos, which is needed when pos was assigned through the public
     * field or changed after setPos. It does nothing when pos is null.
     */
    public void setLatLng(){
        if(pos!=null) {
            this.lat = pos.getLat();
            this.lng = pos.getLng();
        }
    }
    /**
     * Creates the list on first use, so a profile with no media keeps library as null rather than
     * an empty list.
     */
    public void addToLibrary(MediaContent output){
        if(library==null){
            library = new ArrayList<MediaContent>();
        }
        library.add(output);
    }

    /**
     * Same result as getPrimaryMedia.
     */
    public MediaContent getPrimaryPic() {
       return this.getPrimaryMedia();
    }

    public Boolean getToShowMapData() {
        return toShowMapData;
    }

    public void setToShowMapData(Boolean toShowMapData) {
        this.toShowMapData = toShowMapData;
    }

    /**
     * Builds a new LatLng on each call from the boxed lat and lng. The LatLng constructor takes
     * primitive doubles, so a null lat or lng throws NullPointerException on unboxing.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(lat,lng);
    }

    public Boolean getIsBlockByHim() {
        return isBlockByHim;
    }

    public void setIsBlockByHim(Boolean isBlockByHim) {
        this.isBlockByHim = isBlockByHim;
    }

    public Integer getSdQuota() {
        return sdQuota;
    }

    public void setSdQuota(Integer sdQuota) {
        this.sdQuota = sdQuota;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Boolean getIsDeactivate() {
        return isDeactivate;
    }

    public void setIsDeactivate(Boolean isDeactivate) {
        this.isDeactivate = isDeactivate;
    }
}

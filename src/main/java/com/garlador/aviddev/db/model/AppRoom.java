/*
 * Holds one chat room record: its id, the latest RoomMessage, the member Profile list, the unread
 * count, two block flags and the timestamps lmt, lct and lrt. The class is Serializable, but
 * userProfile is transient, so a deserialized room has it as null until setUserProfile is called
 * again. setLastMessage keeps lmt equal to the message's time, and setLmt can later overwrite that
 * value.
 */
package com.garlador.aviddev.db.model;

import java.io.Serializable;
import java.util.List;

public class AppRoom implements DBClass , Serializable{
    public String _id;

    public RoomMessage lastMessage;
    public Long lmt;
    public List<Profile> users;

    public String userId;
    /**
     * Transient, so it is skipped by Java serialization while every other field is written.
     */
    private transient Profile userProfile;
    public Long lct;
    public Integer unReadCount;
    public Long lrt;
    public Boolean isBlockByMe;
    public Boolean isBlockByHim;

    public Profile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Profile userProfile) {
        this.userProfile = userProfile;
    }

    public String get_id() {
        return _id;
    }

    public RoomMessage getLastMessage() {
        return lastMessage;
    }

    public Long getLmt() {
        return lmt;
    }

    public List<Profile> getUsers() {
        return users;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setLastMessage(RoomMessage lastMessage) {
        // A null message clears lastMessage but leaves lmt at its old value, so lmt can outlive
        // the message it came from.
        if(lastMessage!=null) {
            this.lmt = lastMessage.getTime();
        }
        this.lastMessage = lastMessage;
    }



    /**
     * Writes lmt directly, so lmt can then disagree with lastMessage.getTime().
     */
    public void setLmt(Long lmt) {
        this.lmt = lmt;
    }

    public void setUsers(List<Profile> users) {
        this.users = users;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getLct() {
        return lct;
    }

    public void setLct(Long lct) {
        this.lct = lct;
    }

    public Integer getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(Integer unReadCount) {
        this.unReadCount = unReadCount;
    }

    public Long getLrt() {
        return lrt;
    }

    public void setLrt(Long lrt) {
        this.lrt = lrt;
    }

    public Boolean getIsBlockByMe() {
        return isBlockByMe;
    }

    public void setIsBlockByMe(Boolean isBlockByMe) {
        this.isBlockByMe = isBlockByMe;
    }

    public Boolean getIsBlockByHim() {
        return isBlockByHim;
    }

    public void setIsBlockByHim(Boolean isBlockByHim) {
        this.isBlockByHim = isBlockByHim;
    }

}

/*
 * Represents one chat message in a room, with type codes, the sender frm, the room id, optional
 * media, text, time, status and read flag. The nine-argument constructor fills everything except
 * _id, isRead, duration and ender, and the no-argument constructor leaves every field null.
 * getType, getIsRead and getEnder replace null with 0, false and "" respectively, but the public
 * fields themselves can still hold null. Being Serializable lets it be written as the
 * non-transient lastMessage of a serialized AppRoom.
 */
package com.garlador.aviddev.db.model;

import com.garlador.aviddev.model.bo.MediaContent;

import java.io.Serializable;

public class RoomMessage implements DBClass, Serializable {
    public Integer _id;

    public Integer chType;
    public Integer type;
    public String frm;
    public String roomId;
    public MediaContent media;
    public String msg;
    public Long time;
    public Boolean isSender;
    public Integer msgStatus;
    public Boolean isRead;
    public Long duration;
    public String ender;

    /**
     * Arguments map one-to-one onto fields in declaration order, skipping _id.
     */
    public RoomMessage(Integer chType, Integer type, String frm, String roomId, MediaContent media, String msg, Long time, Boolean isSender, Integer msgStatus) {
        this.chType = chType;
        this.type = type;
        this.frm = frm;
        this.roomId = roomId;
        this.media = media;
        this.msg = msg;
        this.time = time;
        this.isSender = isSender;
        this.msgStatus = msgStatus;
    }

    public RoomMessage(){

    }

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public Integer getChType() {
        return chType;
    }

    public void setChType(Integer chType) {
        this.chType = chType;
    }

    public Integer getType() {
        // A null type reads as 0, so through this getter an unset type cannot be told from an
        // explicit 0.
        return type==null?0:type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFrm() {
        return frm;
    }

    public void setFrm(String frm) {
        this.frm = frm;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public MediaContent getMedia() {
        return media;
    }

    public void setMedia(MediaContent media) {
        this.media = media;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Boolean getIsSender() {
        return isSender;
    }

    public void setIsSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public Integer getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(Integer msgStatus) {
        this.msgStatus = msgStatus;
    }

    public Boolean getIsRead() {
        // Returns false for null, so an unset message reads as unread.
        return isRead==null?false:isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getEnder() {
        // Returns "" for null, so callers can call string methods on the result without a null
        // check.
        return ender==null? "":ender;
    }

    public void setEnder(String ender) {
        this.ender = ender;
    }
}

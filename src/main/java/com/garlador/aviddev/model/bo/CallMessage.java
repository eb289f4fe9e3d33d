/*
 * Holds the data for one call message: app key, token, session id, sender profile, target user id,
 * type and room. It implements Parcelable so it can move between Android components, with CREATOR
 * rebuilding instances from a Parcel.
 */
package com.garlador.aviddev.model.bo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlador.aviddev.db.model.Profile;

public class CallMessage implements Parcelable {

    /**
     * Android uses CREATOR to unparcel, and newArray supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<CallMessage> CREATOR = new Parcelable.Creator<CallMessage>() {
        @Override
        public CallMessage[] newArray(int size) {
            return new CallMessage[size];
        }

        @Override
        public CallMessage createFromParcel(Parcel source) {
            return new CallMessage(source);
        }
    };
    
    private String ak;

    private String token;

    private String sessionId;

    /**
     * The sender profile is not written to or read from the parcel, so an instance rebuilt through
     * CREATOR has a null from.
     */
    private Profile from;
    
    private String toUserId;
    
    private String type;
    
    private String room;
    
    public String getTkn() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppKey() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public Profile getFrom() {
        return from;
    }

    public void setFrom(Profile from) {
        this.from = from;
    }

    /**
     * Reads six strings in exactly the order writeToParcel writes them (token, ak, sessionId,
     * type, toUserId, room), so reordering either method alone swaps field values.
     */
    public CallMessage(Parcel source) {
        token = source.readString();
        ak = source.readString();
        sessionId = source.readString();
        type = source.readString();
        toUserId = source.readString();
        room = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(ak);
        dest.writeString(sessionId);
        dest.writeString(type);
        dest.writeString(toUserId);
        dest.writeString(room);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every field null; callers fill it in through the setters.
     */
    public CallMessage() {
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

}

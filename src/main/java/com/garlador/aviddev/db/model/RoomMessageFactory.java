/*
 * Builds outgoing RoomMessages with shared defaults: chType 1, msgStatus 0, isSender true, and the
 * time from AppUtil.getCurrentTime(true). The type is the ordinal of a MessageType constant, so
 * reordering that enum changes the stored codes. Video, image and audio messages attach the
 * MediaContent with a fixed label as msg. Text and sticker messages carry the caller's msg and no
 * media.
 */
package com.garlador.aviddev.db.model;

import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.AppUtil;

public class RoomMessageFactory {
    public static RoomMessage getTextRoomMessage(String roomId, String frm, String msg) {
        return new RoomMessage(1, MessageType.TEXT.ordinal(), frm, roomId, null, msg, AppUtil.getCurrentTime(true), true, 0);
    }

    public static RoomMessage getVideoRoomMessage(String roomId, String frm, MediaContent content) {
        return new RoomMessage(1, MessageType.VIDEO.ordinal(), frm, roomId, content, "Video", AppUtil.getCurrentTime(true), true, 0);
    }

    public static RoomMessage getImageRoomMessage(String roomId, String frm, MediaContent content) {
        return new RoomMessage(1, MessageType.IMG.ordinal(), frm, roomId, content, "Image", AppUtil.getCurrentTime(true), true, 0);
    }

    public static RoomMessage getAudioRoomMessage(String roomId, String frm, MediaContent content) {
        return new RoomMessage(1, MessageType.AUDIO.ordinal(), frm, roomId, content, "Audio", AppUtil.getCurrentTime(true), true, 0);
    }

    /**
     * Carries no media and the fixed text "Typing start", built with the same defaults as content
     * messages.
     */
    public static RoomMessage getTypingRoomMessage(String roomId, String frm) {
        return new RoomMessage(1, MessageType.START_TYPING.ordinal(), frm, roomId, null, "Typing start", AppUtil.getCurrentTime(true), true, 0);
    }

    public static RoomMessage getStickerRoomMessage(String roomId, String frm, String msg) {
        return new RoomMessage(1, MessageType.STICKER.ordinal(), frm, roomId, null, msg, AppUtil.getCurrentTime(true), true, 0);
    }


}

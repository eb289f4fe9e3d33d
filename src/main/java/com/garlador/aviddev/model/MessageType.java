/*
 * Lists the message kinds, each paired with an integer key set through the constructor.
 */
package com.garlador.aviddev.model;

public enum MessageType {

    TEXT(0),
    AUDIO(1),
    VIDEO(2),
    IMG(3),
    WINK(4),
    FAV(5),
    MISS_CALL(6),
    ARRAY_OF_MESSAGES(7),
    LAST_READ_MESSAGE(8),
    START_TYPING(9),
    USER_CHANNEL_MSG(10),
    AUDIO_MISS_CALL(11),
    VIDEO_MISS_CALL(12),
    AUDIO_RECV_CALL(13),
    VIDEO_RECV_CALL(14),
    STICKER(15),
    CALL_BUSY(16),
    WINK_FROM_WINK_GAME(17),
    VIDEO_KEY(18),
    USER_BLOCKED(19),
    USER_UNBLOCKED(20);

    /**
     * Each key equals the constant's position in declaration order, running from 0 for TEXT to 20
     * for USER_UNBLOCKED.
     */
    private final int key;

    MessageType(int key) {
        this.key = key;
    }

}

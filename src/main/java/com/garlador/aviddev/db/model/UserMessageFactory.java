/*
 * Builds a UserMessage for a sender and room, passing 0 for both leading constructor arguments.
 */
package com.garlador.aviddev.db.model;

import com.garlador.aviddev.channel.UserMessage;

public class UserMessageFactory {
    public static UserMessage getTextUserMessage(String roomId, String frm) {
        return new UserMessage(0, 0, frm, roomId);
    }


}

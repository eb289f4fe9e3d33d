/*
 * Payload of chat-style pushes: the channel, sender, text and friendUserId. Fields are public and
 * also reachable through getters and setters.
 */
package com.garlador.aviddev.gcm;

public class NewChatPushMessage 
{
	public String ch;
	public String frm;
	public String msg;
	/**
	 * Holds the other user's id when ChatPushMessageFactory builds the message. The chat and wink
	 * handlers treat a match with the current profile id as a message meant for this user.
	 */
	public String friendUserId;

	@Override
	public String toString() 
	{
		return "NewChatPushMessage [ch=" + ch + ", frm=" + frm + ", msg=" + msg
				+ ", friendUserId=" + friendUserId + "]";
	}

	public NewChatPushMessage(String ch,String frm,String msg,String friendUserId)
	{
		this.ch = ch;
		this.frm = frm;
		this.msg = msg;
		this.friendUserId=friendUserId;
	}

	public String getCh() {
		return ch;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}

	public String getFrm() {
		return frm;
	}

	public void setFrm(String frm) {
		this.frm = frm;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getFriendUserId() {
		return friendUserId;
	}

	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
}

package com.garlador.aviddev.channel;

/**
 * Notice published on a user's own channel: who wrote (frm) in which room (ch).
 */
public class UserMessage {
	/**
	 * Boxed, so an absent field stays null rather than 0.
	 */
	private Integer chType;
	private Integer type;
	private String frm;
	private String ch;

	public UserMessage() {
	}

	public UserMessage(int chType, int type, String frm, String ch) {
		this.chType = chType;
		this.type = type;
		this.frm = frm;
		this.ch = ch;
	}

	public Integer getType() {
		// A missing type reads as 0, so callers never unbox null.
		return type == null ? 0 : type;
	}

	public String getFrm() {
		return frm;
	}

	public String getCh() {
		return ch;
	}
}

package com.garlador.aviddev.channel.response;

import java.util.Set;

/**
 * A room as the profile sync returns it: its id, member ids, deletion and last read times.
 */
public class ServerRoom {
	private String _id;
	private Set<String> uids;
	/**
	 * Boxed, so an absent deletedAt or lrt stays null instead of reading as 0.
	 */
	private Long deletedAt;
	private Long lrt;

	public String get_id() {
		return _id;
	}

	public Set<String> getUids() {
		return uids;
	}

	public Long getDeletedAt() {
		return deletedAt;
	}

	public Long getLrt() {
		return lrt;
	}
}

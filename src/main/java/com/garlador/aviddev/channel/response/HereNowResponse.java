package com.garlador.aviddev.channel.response;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Payload of a channel-group here-now: the uuids present on each member channel.
 */
public class HereNowResponse {
	private Map<String, ChannelOccupancy> channels;

	/**
	 * Every uuid present on any channel of the group, each once.
	 */
	public Set<String> removeRedundancy() {
		// The set drops uuids present on several channels; a null map or list adds nothing, so the
		// result is empty, never null.
		Set<String> uuids = new HashSet<String>();
		if (channels != null) {
			for (ChannelOccupancy channel : channels.values()) {
				if (channel.uuids != null) {
					uuids.addAll(channel.uuids);
				}
			}
		}
		return uuids;
	}

	private static class ChannelOccupancy {
		private List<String> uuids;
	}
}

/*
 * Contract for any channel payload that can render itself as a JSON string.
 */
package com.garlador.aviddev.channel;

public interface ChannelMessage {
	public String getJson();
}

/*
 * Names two channel events, new message and typing start; the constructor discards its numeric
 * key.
 */
package com.garlador.aviddev.channel;

public enum ChannelEvents {

	NEW_MESSAGE(0), TYPING_START(1);
	
	private ChannelEvents(int key){
		
	}
}

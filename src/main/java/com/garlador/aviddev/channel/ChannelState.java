/*
 * Package-private grouping of a set of message handlers with a set of uuid strings.
 */
package com.garlador.aviddev.channel;

import java.util.Set;

public class ChannelState {
	Set<MessageHandler> handlers;
	Set<String> uuids;
}

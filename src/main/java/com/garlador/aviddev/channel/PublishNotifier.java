package com.garlador.aviddev.channel;

/**
 * Reports the outcome of a publish; success carries the local row id.
 */
public interface PublishNotifier {

	public void handleSuccessMessage(long rowId);

	public void handleErrorMessage(String channelName);

}

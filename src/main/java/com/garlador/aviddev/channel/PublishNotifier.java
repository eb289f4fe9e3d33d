package com.garlador.aviddev.channel;

/**
 * Reports the outcome of a publish; success carries the time token of the sent message.
 */
public interface PublishNotifier {

	public void handleSuccessMessage(long timetoken);

	public void handleErrorMessage(String error);

}

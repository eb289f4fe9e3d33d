package com.garlador.aviddev.intrface;

import com.garlador.aviddev.model.bo.CapturedData;

/**
 * Callbacks for the create-account flow.
 */
public interface ICreateAccount {
	public void canceled();

	public void launched();

	/**
	 * This method gets call on fragment detach.
	 */
	public void onDetachCalled();

	/**
	 * The isResend flag marks a repeated request for the same account.
	 */
	public void completed(CapturedData capturedData, String userName, String code, boolean isResend);
}

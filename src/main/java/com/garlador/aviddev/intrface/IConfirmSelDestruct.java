package com.garlador.aviddev.intrface;

/**
 * Callbacks for the popup that confirms deleting self-destruct media.
 */
public interface IConfirmSelDestruct {

	/**
	 * Called when user wants to delete selfdestruct media onYes.
	 */
	public void onClickYes();

	/**
	 * Called when user wants not to delete selfdestruct media onNo.
	 */
	public void onClickNo();

	/**
	 * Called when this popup is launched.
	 */
	public void onLaunch();

}

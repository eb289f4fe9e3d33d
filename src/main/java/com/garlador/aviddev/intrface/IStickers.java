package com.garlador.aviddev.intrface;

/**
 * Callbacks for the sticker picker. The int passed on click identifies the chosen sticker.
 */
public interface IStickers {

	/**
	 * Called when user wants to cancel this popup.
	 */
	public void onCancelStickers();

	/**
	 * Called when user press any Sticker.
	 */
	public void onClickStickers(int id);

}

package com.garlador.aviddev.intrface;

/**
 * Callbacks for the confirm-favourite popup.
 */
public interface IConfirmFav {

    /**
     * Called when user wants to cancel this popup.
     */
    public void canceled();

    /**
     * Called when user clicks on fav button.
     */
    public void fav();

    /**
     * Called when this popup is launched.
     */
    public void launched();

    /**
     * Reports the state of the don't-prompt checkbox.
     */
    public abstract void checkedDontPrompt(boolean isPrompt);

}

package com.garlador.aviddev.intrface;

/**
 * Callbacks for the confirm-wink popup, including the don't-prompt choice.
 */
public interface IConfirmWink {

    /**
     * Called when user wants to cancel this popup.
     */
    public void canceled();

    /**
     * Called when user wants to send wink to user.
     */
    public void sendWink();

    /**
     * Called when this popup is launched.
     */
    public void launched();

    /**
     * Called when user press wink tick.
     * 
     * @param isPrompt
     */
    public void checkedDontPrompt(boolean isPrompt);

}

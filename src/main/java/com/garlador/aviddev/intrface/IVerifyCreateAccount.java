package com.garlador.aviddev.intrface;

/**
 * Callbacks for verifying a new account. A wrong number is reported separately from a general
 * failure.
 */
public interface IVerifyCreateAccount {

    /**
     * Called when user wants to cancel this activity.
     */
    public void canceled();

    /**
     * Called when this activity is launched.
     */
    public void launched();

    /**
     * Called when verification succeeds.
     */
    public void success();

    /**
     * Called while the verification request is in progress.
     */
    public void showProcess();

    /**
     * Called when verification function fails.
     */
    public void failed();
    
    /**
     * Called when credentials are wrong.
     */
    public void wrongNumber();
    
}

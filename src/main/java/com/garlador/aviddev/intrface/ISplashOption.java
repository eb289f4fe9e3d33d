package com.garlador.aviddev.intrface;

/**
 * Callbacks for the splash option popup, one for each button, plus cancel and launch.
 */
public interface ISplashOption {

    /**
     * Called when user clicks on iHaveAnAccount button.
     */
    public void clickIhaveAccount();

    /**
     * Called when user clicks on iAmNew button.
     */
    public void clickIAmNew();


    /**
     * Called when user clicks on createAccount button.
     */
    public void clickCreateAccount();

    /**
     * Called when user wants to cancel this popup.
     */
    public void cancelled();

    /**
     * Called when this fragment launches.
     */
    public void launched();

}

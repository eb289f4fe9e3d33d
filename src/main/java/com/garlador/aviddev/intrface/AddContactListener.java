package com.garlador.aviddev.intrface;

import com.garlador.aviddev.db.model.Profile;

/**
 * Callbacks for the add-contact flow: progress, success, cancel, claim code, detach and failure.
 */
public interface AddContactListener {
	
	public void showProcess();

	/**
	 * Called when requested response was successful.
	 * 
	 * @param profile
	 *            the profile received.
	 */
	public void success(Profile profile);
	
	/**
	 * Called when user wants to cancel the request.
	 */
    public void canceled();
    
    /**
     * Fired when the user taps the claim-code option.
     */
    public void claimCodeClicked();

	/**
	 * A second success overload that receives the mobile number and email instead of a Profile.
	 */
	public void success(String mobileNo, String email);

	public void onDetachCalled();

	public void failed();

	
}

package com.garlador.aviddev.subfragment;

import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before a photo or video is deleted from the private library; the answer goes to the
 * OnBlockedUserListener passed in the arguments.
 */
public class ConfirmDeletePrivateFragment extends ConfirmBlockedUserFragment {

	public ConfirmDeletePrivateFragment() {
		// Same layout and listener as blocking; only the question and the stored preference
		// differ.
		super("CONFIRM_IMAGE_DELETE_FRAGMENT", "Delete this item from your private library?");
	}

	@Override
	protected void setConfirmationRequired(boolean required) {
		// Writes the private-library delete choice, not the block one.
		PreferenceKeeper.getInstance().setIsDeletePriConfirmationRequired(required);
	}
}

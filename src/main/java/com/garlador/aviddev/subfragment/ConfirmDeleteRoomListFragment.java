package com.garlador.aviddev.subfragment;

import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * Asks before a conversation is deleted from the rooms list; the answer goes to the
 * OnBlockedUserListener passed in the arguments.
 */
public class ConfirmDeleteRoomListFragment extends ConfirmBlockedUserFragment {

	public ConfirmDeleteRoomListFragment() {
		// Its own tag, which removeFragmentWithAnimation uses to find this fragment.
		super("CONFIRM_ROOM_LIST_DELETE_FRAGMENT", "Delete this conversation?");
	}

	@Override
	protected void setConfirmationRequired(boolean required) {
		// Keeps the room-list choice apart from the block and private-library ones.
		PreferenceKeeper.getInstance().setIsDeleteRoomListConfirmationRequired(required);
	}
}

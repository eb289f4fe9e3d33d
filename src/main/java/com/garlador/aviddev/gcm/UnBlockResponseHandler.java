/*
 * Reverses a block. For the user id in the payload, it clears the blocked-by-him flag on the
 * stored friend profile and on the matching room, if one exists, then broadcasts the change.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.notifier.BroadCastManager;

public class UnBlockResponseHandler extends PushResponseHandler<String> 
{

	public UnBlockResponseHandler()
	{
		super(String.class);
	}

	@Override
	public void _handleMessage(String o, Context context) 
	{
		// An id with no stored friend profile gives null, and then nothing is updated or
		// broadcast.
		Profile profile=UserDao.getFriendProfile(context, o);
		if(profile!=null)
		{
			profile.setIsBlockByHim(false);
			UserDao.update(context, false, profile);

			String roomId=AppRoomDao.getRoomIdUsingUserId(context, o);
			if(roomId!=null)
				AppRoomDao.updateIsBlockByHim(context, o,  false);

			BroadCastManager.getInstance().updateBlockUnblock(context, o);
		}
	}
}

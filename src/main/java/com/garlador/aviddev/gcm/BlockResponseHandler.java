/*
 * Handles a push whose payload is a user id string. It marks that friend's stored profile as
 * blocked by him, sets the same flag on the room when one exists, and broadcasts the change so
 * listeners can refresh.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.notifier.BroadCastManager;

public class BlockResponseHandler extends PushResponseHandler<String> 
{
	public BlockResponseHandler()
	{
		super(String.class);
	}

	@Override
	public void _handleMessage(String o, Context context) 
	{
		// An id with no stored friend profile gives null, and then the push is ignored.
		Profile profile=UserDao.getFriendProfile(context, o);
		if(profile!=null)
		{
			profile.setIsBlockByHim(true);
			UserDao.update(context, false, profile);
			String roomId=AppRoomDao.getRoomIdUsingUserId(context, o);
			if(roomId!=null)
				AppRoomDao.updateIsBlockByHim(context, o,  true);

			BroadCastManager.getInstance().updateBlockUnblock(context, o);
		}
	}
}

/*
 * Base class for push handlers. handleMessage turns the JSON payload into T, using the class given
 * to the constructor, and passes it to the subclass.
 */
package com.garlador.aviddev.gcm;

import android.content.Context;

import com.google.gson.JsonElement;
import com.garlador.aviddev.util.AppUtil;

public abstract class PushResponseHandler<T>
{
	private Class<T> clazz;
	
	public PushResponseHandler(Class<T> clazz)
	{
		this.clazz = clazz;
	}
	
	 void handleMessage(Context context,JsonElement serverResponse) 
	{
		T data = null;
		// An empty object "{}" is not parsed, so subclasses receive null and must check for it.
		if(!serverResponse.toString().equals("{}"))
		{
			data = AppUtil.parseJson(serverResponse,clazz);
		}
		_handleMessage(data,context);
	}
	
	 abstract void _handleMessage(T data,Context context);
}

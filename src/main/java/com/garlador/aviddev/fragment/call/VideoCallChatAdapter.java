/*
 * Binds chat rows from a database cursor during a video call. newView inflates a row with two text
 * views and keeps them in a ViewHolder stored as the row's tag. bindView turns the current cursor
 * row into a RoomMessage, and setData shows it in the view for the sender's side.
 */
package com.garlador.aviddev.fragment.call;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.model.MessageType;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.Logger;

public class VideoCallChatAdapter extends CursorAdapter {

	
	private LayoutInflater inflater;

	
	public VideoCallChatAdapter(Context activity) {
		// The adapter starts with no cursor and shows nothing until one is supplied; true enables
		// auto-requery.
		super(activity, null, true);
		inflater = LayoutInflater.from(activity);
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The tag set in newView is read back here, so every bound row must have come from
		// newView.
		RoomMessage roomMessage = DBUtil.getFromContentValue(cursor, RoomMessage.class);
		
		Logger.INFO(getClass().getSimpleName(), "Index : "+cursor.getPosition()+" Message : "+roomMessage.getMsg()+" Time : "+roomMessage.getTime());
		setData(roomMessage, holder);
	}
	
	
	private void setData(RoomMessage roomMessage, ViewHolder holder) {
		
		if(AppUtil.getMessageType(roomMessage.getType()) == MessageType.TEXT) {
			// Rows are recycled, so the text view not used is always hidden to clear what an
			// earlier message left there.
			if(roomMessage.getIsSender()) {
				holder.friendText.setVisibility(View.GONE);
				holder.myText.setVisibility(View.VISIBLE);
				holder.myText.setText(roomMessage.getMsg());
			} else {
				holder.myText.setVisibility(View.GONE);
				holder.friendText.setVisibility(View.VISIBLE);
				holder.friendText.setText(roomMessage.getMsg());
			}
		} else {
			// non-text messages are not shown
			holder.friendText.setVisibility(View.GONE);
			holder.myText.setVisibility(View.GONE);
		}
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// Inflated with no parent, so the list attaches the row itself.
		View convertView = inflater.inflate(R.layout.fragment_video_call_chat_custome, null);
		holder.myText = (TextView) convertView.findViewById(R.id.tv_video_call_chat_my_text);
		holder.friendText = (TextView) convertView.findViewById(R.id.tv_video_call_chat_friend_text);
		convertView.setTag(holder);
		
		return convertView;
	}

	private class ViewHolder {

		private TextView myText;
		private TextView friendText;
	}

}

/*
 * Lists blocked users from a database cursor and lets each row flip that user's block state on the
 * server. newView inflates a row and stores its views in a ViewHolder tag, and bindView turns the
 * cursor row into a Profile and fills that holder. A tap on the block icon sends a block request.
 * On success the result is written to the Profile, to UserDao and, when a chat room exists for the
 * user, to AppRoomDao, and that room's history is fetched again.
 */
package com.garlador.aviddev.viewadapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.channel.ChannelSubscriber;
import com.garlador.aviddev.db.dao.AppRoomDao;
import com.garlador.aviddev.db.dao.UserDao;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.view.AppImageView;

public class BlockUserViewAdapter extends CursorAdapter {
	private static final String API_TAG = "BlockUserViewAdapter";
	private final LayoutInflater inflater;
	private AvidFragmentBaseActivity activity;

	public BlockUserViewAdapter(AvidFragmentBaseActivity activity) {
		// Starts with no cursor and with autoRequery off, so no rows appear until the owner
		// supplies a cursor.
		super(activity, null, false);
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is the tag set in newView, and CursorAdapter calls newView before bindView
		// for each fresh row, so the cast finds it.
		final ViewHolder holder = (ViewHolder) view.getTag();
		Profile user = DBUtil.getFromContentValue(cursor, Profile.class);
		setData(holder, user);
	}

	private void setData(ViewHolder holder, final Profile user) {

		holder.iv_blocked_user_user_image.setImage(
				user.getPrimaryMedia(), R.drawable.user_image
		);

		holder.tv_blocked_user_user_name.setText(user.getName());

		// The listener is replaced on every bind, so a recycled row acts on the user it now shows
		// rather than the one it was built for.
		holder.iv_blocked_user_block_ic
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setUnBlockedUser(user);
					}
				});

	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.layout_blocked_user_custome, null);
		ViewHolder holder = new ViewHolder();
		holder.iv_blocked_user_user_image = (AppImageView) v
				.findViewById(R.id.iv_blocked_user_user_image);
		holder.tv_blocked_user_user_name = (TextView) v
				.findViewById(R.id.tv_blocked_user_user_name);
		holder.iv_blocked_user_block_ic = (ImageView) v
				.findViewById(R.id.iv_blocked_user_block_ic);
		v.setTag(holder);
		return v;
	}

	private void setUnBlockedUser(final Profile user) {
		activity.showProgressBarApiBase(API_TAG);

		// The request asks for the opposite of the current state: isBlock true gives 0 (unblock),
		// and false or null gives 1 (block).
		final int toBeBlock;
		if (user.getIsBlock() != null && user.getIsBlock()) {
			toBeBlock = 0;
		} else {
			toBeBlock = 1;
		}
		AppRestClient.getClient().sendRequest(
				AppRequestBuilder.block(
						user.get_id(),
						toBeBlock,
						new AppResponseListener<String>(String.class, activity) {
							@Override
							public void onError(ErrorObject error) {
								// The progress bar shown under API_TAG is hidden on both outcomes;
								// on error the local state stays as it was.
								activity.hideProgressBarApiBase();
								activity.showToast(error.getErrorMessage());
							}

							@Override
							public void onSuccess(String response,
									Long serverTime) {
								activity.hideProgressBarApiBase();
								if (toBeBlock == 1) {
									activity.showToast(
											"user blocked successfully.");
									user.setIsBlock(true);
								} else {
									activity.showToast(
											"user unblocked successfully.");
									user.setIsBlock(false);
								}
								// The user table is updated first. The room table is updated only
								// if the user has a room, and that room's history is then fetched
								// without the flag set.
								UserDao.updateUserIsBlock(
										user.get_id(), user.getIsBlock());
								String roomId = AppRoomDao.getRoomIdUsingUserId(
										activity, user.get_id()
								);
								if (roomId != null) {
									AppRoomDao.updateIsBlockByMe(
											activity,
											user.get_id(),
											user.getIsBlock()
									);
									ChannelSubscriber.getInstance(
											activity
									).getHistory(
											roomId, false
									);
								}
							}
						}
				), API_TAG
		);
	}

	private class ViewHolder {
		private AppImageView iv_blocked_user_user_image;
		private TextView tv_blocked_user_user_name;
		private ImageView iv_blocked_user_block_ic;
	}

}

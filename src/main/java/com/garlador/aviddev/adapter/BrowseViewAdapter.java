/*
 * Binds each row of the nearby-profiles cursor to a grid cell. newView inflates the cell once and
 * caches its children in a ViewHolder tag, and bindView refills them for every row it is given. A
 * row whose _id is "0" becomes a fixed premium cell; any other row shows name, distance, one
 * status icon, an online border and a play marker. lastPosition is shared across bindView calls so
 * each cursor position fades in only the first time it is reached going forward, and setPos resets
 * that.
 */
package com.garlador.aviddev.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.Pos;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.BrowseUserFragment;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.DBUtil;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.CircularImageView;

import java.text.DecimalFormat;

/**
 * Grid cells of the browse tab from the nearby-users cursor. The row with id "0" is the
 * subscription bubble. Cells beyond the last one shown fade in.
 */
public class BrowseViewAdapter extends CursorAdapter {

	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Highest cursor position already faded in; -1 lets position 0 animate on its first bind.
	 */
	private int lastPosition = -1;

	public BrowseViewAdapter(BrowseUserFragment fragment) {
		// Starts without a cursor and with auto-requery off.
		super(fragment.getActivity(), null, false);
		context = fragment.getActivity();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Starts the fade-in over from the first cell, for a fresh result list.
	 */
	public void setPos() {
		lastPosition = -1;
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.layout_custome_browser, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.image = (CircularImageView) v.findViewById(R.id.iv_custom_browser_user_image);
		holder.name = (TextView) v.findViewById(R.id.tv_custom_browser_username);
		holder.distance = (TextView) v.findViewById(R.id.tv_custom_browser_distance);
		holder.icon = (ImageView) v.findViewById(R.id.im_custom_browser_user_icon);
		holder.border = (ImageView) v.findViewById(R.id.im_custom_browser_user_border);
		holder.play = (ImageView) v.findViewById(R.id.iv_my_profile_play_btn);
		// The tag lets bindView reuse the looked-up children when the cell is recycled for another
		// row.
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Reads the row the adapter has already positioned the cursor on.
		Profile user = DBUtil.getFromContentValue(cursor, Profile.class);
		// Comparing from the literal side keeps a null _id from throwing.
		if ("0".equals(user.get_id())) {
			holder.name.setText("Go Premium");
			holder.distance.setText("to see everyone");
			holder.icon.setImageResource(R.drawable.transparent_image);
			holder.border.setImageResource(R.drawable.user_grey_border);
			holder.play.setVisibility(View.INVISIBLE);
			holder.image.setImageUrl(null, R.drawable.mc_logo_round, R.drawable.mc_logo_round);
		} else {
			holder.name.setText(user.getName());
			holder.distance.setText(getDistance(user));
			// Exactly one icon is set, with priority dnd, then hot, then favourite;
			// Boolean.TRUE.equals reads null as false. Every branch sets it because a recycled
			// cell still holds the previous row's image.
			if (Boolean.TRUE.equals(user.getDnd())) {
				holder.icon.setImageResource(R.drawable.collapse_ic);
			} else if (Boolean.TRUE.equals(user.getHot())) {
				holder.icon.setImageResource(R.drawable.hot_ic);
			} else if (Boolean.TRUE.equals(user.getIsFav())) {
				holder.icon.setImageResource(R.drawable.star_ic);
			} else {
				holder.icon.setImageResource(R.drawable.transparent_image);
			}
			holder.border.setImageResource(Boolean.TRUE.equals(user.getOnline()) ? R.drawable.user_green_border
					: R.drawable.user_grey_border);
			holder.image.setImage(user.getPrimaryPic(), R.drawable.about_mc_logo);
			// Shown only when there is primary media whose type is not "image"; INVISIBLE keeps
			// the button's layout space.
			holder.play.setVisibility(user.getPrimaryMedia() != null
					&& !"image".equals(user.getPrimaryMedia().getType()) ? View.VISIBLE : View.INVISIBLE);
		}
		// Scrolling back binds lower positions, which stay still: after 0..11 have shown,
		// rebinding 5 does nothing, while 12 animates and becomes lastPosition.
		if (cursor.getPosition() > lastPosition) {
			lastPosition = cursor.getPosition();
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
		}
	}

	/**
	 * Distance in the unit the user chose; computed from the stored location when the row has
	 * none.
	 */
	private String getDistance(Profile user) {
		// Uses the row's stored distance; otherwise computes it from the saved own location to the
		// user's lat and lng, or 0 when no location is saved.
		Double km = user.getDistance();
		if (km == null) {
			Pos pos = PreferenceKeeper.getLocation();
			km = pos == null ? 0.0
					: AppUtil.getDistance(pos.getLat(), pos.getLng(), user.getLat(), user.getLng(), true);
		}
		// Any null left here is shown as 0.
		if (km == null) {
			km = 0.0;
		}
		// Keeps at most two decimals and drops trailing zeros: 3.456 km gives "3.46 km away", 2.0
		// gives "2 km away".
		DecimalFormat df = new DecimalFormat("#.##");
		if (PreferenceKeeper.getInstance().isDistanceInMiles()) {
			// Converts km to miles: 5 km becomes 3.106855, shown as "3.11 mi away".
			return df.format(km * 0.621371) + " mi away";
		}
		return df.format(km) + " km away";
	}

	static class ViewHolder {
		CircularImageView image;
		TextView name;
		TextView distance;
		ImageView icon;
		ImageView border;
		ImageView play;
	}
}

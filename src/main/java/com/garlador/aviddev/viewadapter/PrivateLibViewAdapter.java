/*
 * Shows the user's own private media in a grid, with a trailing tile for adding more, a delete
 * cross on each media cell and a play button on videos. Delete taps go to the owning
 * PrivateLibFragment, which either asks for confirmation or deletes at once, depending on a stored
 * preference. Play taps open VideoPlayerActivity with the video's URI. A MediaPlayer created with
 * the adapter is reset when a surface is tapped and released when the grid lets go of the adapter.
 */
package com.garlador.aviddev.viewadapter;

import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.activity.VideoPlayerActivity;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.subfragment.PrivateLibFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.AppImageView;

import java.util.List;

public class PrivateLibViewAdapter extends BaseAdapter {
	private List<MediaContent> mPrivateLibData;
	private LayoutInflater inflater;
	private MediaPlayer mediaPlayer;
	private AvidFragmentBaseActivity activity;
	private PrivateLibFragment mPrivateLibFragment;
	private static final String API_TAG = PrivateLibViewAdapter.class.getName();
	private Profile profile;
	private PreferenceKeeper prefs;

	public PrivateLibViewAdapter(PrivateLibFragment mPrivateLibFragment,
			AvidFragmentBaseActivity activity,
			List<MediaContent> mPrivateLibData) {
		this.activity = activity;
		this.mPrivateLibData = mPrivateLibData;
		this.mPrivateLibFragment = mPrivateLibFragment;
		inflater = LayoutInflater.from(activity);
		mediaPlayer = new MediaPlayer();
		prefs = PreferenceKeeper.getInstance();
		profile = PreferenceKeeper.getProfile();
	}

	@Override
	public int getCount() {
		// The count is one more than the number of media items, and the extra cell is the add
		// tile. With four items there are five cells and position 4 is the tile; a null list gives
		// the tile alone.
		return mPrivateLibData == null ? 1 : mPrivateLibData.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return mPrivateLibData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_private_lib_custome,
					null);
			holder = new ViewHolder();
			holder.rl_private_lib_root = (RelativeLayout) view
					.findViewById(R.id.rl_private_lib_root);
			holder.iv_my_private_lib_gallery_surface_view = (SurfaceView) view
					.findViewById(R.id.iv_my_private_lib_gallery_surface_view);
			holder.iv_private_lib_gallery_image = (AppImageView) view
					.findViewById(R.id.iv_private_lib_gallery_image);
			holder.iv_private_lib_gallery_play_btn = (ImageView) view
					.findViewById(R.id.iv_private_lib_gallery_play_btn);
			holder.iv_private_lib_gallery_cross = (ImageView) view
					.findViewById(R.id.iv_private_lib_gallery_cross);
			holder.video_progress_dialog = (ProgressBar) view
					.findViewById(R.id.video_progress_dialog);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The last cell is the "add" tile showing the camera icon
		if (getCount() == pos + 1) {
			// The tile uses FIT_CENTER and hides the cross and the play button. Media cells set
			// CENTER_CROP and show the cross again, since a recycled view keeps whatever the tile
			// set.
			holder.iv_private_lib_gallery_play_btn.setVisibility(View.GONE);
			holder.iv_private_lib_gallery_cross.setVisibility(View.GONE);
			holder.iv_private_lib_gallery_image.setVisibility(View.VISIBLE);
			holder.rl_private_lib_root.setVisibility(View.VISIBLE);
			holder.iv_private_lib_gallery_image
					.setScaleType(ScaleType.FIT_CENTER);
			holder.iv_private_lib_gallery_image.setImageUrl(
				"drawable://2130839477",
				R.drawable.private_photo_cam_ic,
				R.drawable.private_photo_cam_ic
			);
		} else {
			holder.iv_private_lib_gallery_cross.setVisibility(View.VISIBLE);
			String url = null;
			// A type other than "image", case ignored, is treated as video: its thumbnail comes
			// from getTn and the play button shows.
			if (mPrivateLibData.get(pos).getType().equalsIgnoreCase("image")) {
				holder.iv_private_lib_gallery_play_btn
						.setVisibility(View.INVISIBLE);
				url = mPrivateLibData.get(pos).getUrl(
						holder.iv_private_lib_gallery_image);
			} else {
				url = mPrivateLibData.get(pos).getTn();
				holder.iv_private_lib_gallery_play_btn
						.setVisibility(View.VISIBLE);
			}
			holder.iv_private_lib_gallery_image
					.setScaleType(ScaleType.CENTER_CROP);
			holder.iv_private_lib_gallery_image.setImageUrl(url,
					R.drawable.about_mc_logo, R.drawable.about_mc_logo);
		}

		// The cross listener is set on every cell, including the tile where the cross is hidden,
		// and it captures this position for the fragment.
		holder.iv_private_lib_gallery_cross
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// When confirmation is required, the fragment opens its confirmation step
						// for this position; otherwise it calls the delete API directly.
						if (prefs.isDeletePriConfirmationRequired()) {
							mPrivateLibFragment.setOpenFragment(pos);
						} else {
							mPrivateLibFragment.deletePrivateImageApi(pos);
						}

					}
				});
		holder.iv_private_lib_gallery_play_btn
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Playback happens in VideoPlayerActivity, not inside this cell.
						startVideo(mPrivateLibData.get(pos));
					}
				});

		holder.iv_my_private_lib_gallery_surface_view
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A surface tap restores the thumbnail and the play button, hides the
						// spinner and resets the shared player.
						holder.iv_private_lib_gallery_image
								.setVisibility(View.VISIBLE);
						holder.iv_my_private_lib_gallery_surface_view
								.setVisibility(View.INVISIBLE);
						mediaPlayer.reset();
						holder.iv_private_lib_gallery_play_btn
								.setVisibility(View.VISIBLE);
						holder.video_progress_dialog.setVisibility(View.GONE);
					}
				});

		// For a profile without getPm, cells past the third are drawn at half opacity, the add
		// tile included; with three items, the tile at position 3 is dimmed. The profile is the
		// one cached at construction.
		if(!profile.getPm() && pos > 2){
			view.setAlpha(0.5f);
		}else{
			view.setAlpha(1.0f);
		}


		return view;
	}

	/**
	 * The grid lets go of its adapter when it leaves the window or is given a new adapter; the
	 * player is released then.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		mediaPlayer.release();
	}

	private class ViewHolder {
		private ImageView iv_private_lib_gallery_play_btn;
		private ImageView iv_private_lib_gallery_cross;
		private AppImageView iv_private_lib_gallery_image;
		private SurfaceView iv_my_private_lib_gallery_surface_view;
		private ProgressBar video_progress_dialog;
		private RelativeLayout rl_private_lib_root;
	}

	private void startVideo(MediaContent mediaContent) {
		String url = mediaContent.getVideoUrl();
		Uri uri = Uri.parse(url);
		// The video URL is parsed into a Uri and sent as the parcelable VIDEO_URI extra.
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		intent.putExtra("VIDEO_URI", uri);
		activity.startActivity(intent);
	}

}

/*
 * Shows a grid of private media, images and videos, as thumbnails, and plays a video inline in its
 * own row on request. One MediaPlayer is shared by all rows. playingHolder records which row owns
 * it, and surfaceHolder holds the surface of the row last asked to play. A play tap first runs
 * setSurfaceViewVideo, which sets surfaceHolder, and then onPlayBtn, which shows the surface and
 * passes the video URL to playVideoInSurfaceView. Binding a row that owns the player, tapping its
 * surface, or reaching the end of playback resets the player and returns the row to its thumbnail.
 */
package com.garlador.aviddev.viewadapter;

import android.database.DataSetObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.AppImageView;

import java.io.IOException;
import java.util.List;

public class PrivateLibProfileViewAdapter extends BaseAdapter implements SurfaceHolder.Callback {

	private List<MediaContent> mPrivateLibData;
	private LayoutInflater inflater;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	private ViewHolder playingHolder;
	private AvidFragmentBaseActivity activity;
	private Profile profile;
	private static final String API_TAG = PrivateLibProfileViewAdapter.class.getName();

	public PrivateLibProfileViewAdapter(AvidFragmentBaseActivity activity,
								 List<MediaContent> mPrivateLibData) {
		this.activity = activity;
		this.mPrivateLibData = mPrivateLibData;
		inflater = LayoutInflater.from(activity);
		// A single player serves every row, so starting a video elsewhere reuses and resets it.
		// It is released when the grid lets go of this adapter.
		mediaPlayer = new MediaPlayer();
		profile = PreferenceKeeper.getProfile();
	}

	@Override
	public int getCount() {
		// Without getPm on the stored profile, the grid shows at most three items: five items give
		// 3 and two give 2. With getPm, every item shows. The profile is read again on each call,
		// while getView uses the one cached at construction.
		if(!PreferenceKeeper.getProfile().getPm()){
			if(mPrivateLibData.size() > 2){
				return 3;
			}else {
				return mPrivateLibData.size();
			}

		}
		else {
			return mPrivateLibData.size() ;
		}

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
			view = inflater.inflate(
					R.layout.fragment_private_lib_custome_profile, null);
			holder = new ViewHolder();
			holder.iv_private_lib_profile_image = (AppImageView) view
					.findViewById(R.id.iv_private_lib_profile_image);
			holder.iv_private_lib_profile_play_btn = (ImageView) view
					.findViewById(R.id.iv_private_lib_profile_play_btn);
			holder.iv_my_private_lib_surface_view = (SurfaceView) view
					.findViewById(R.id.iv_my_private_lib_surface_view);
			holder.video_progress_dialog = (ProgressBar) view
					.findViewById(R.id.video_progress_dialog);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A recycled row that was playing stops; every row shows its thumbnail, not the surface.
		if (holder == playingHolder) {
			mediaPlayer.reset();
			playingHolder = null;
		}
		holder.iv_private_lib_profile_image.setVisibility(View.VISIBLE);
		holder.iv_my_private_lib_surface_view.setVisibility(View.INVISIBLE);
		holder.video_progress_dialog.setVisibility(View.GONE);
		holder.iv_private_lib_profile_play_btn.setVisibility(View.INVISIBLE);
		String url = null;
		// Images take their URL from getUrl with the target view. Anything not typed "image", case
		// ignored, is treated as video and shows the play button over its getTn thumbnail.
		if (mPrivateLibData.get(pos).getType().equalsIgnoreCase("image")) {

			url = mPrivateLibData.get(pos)
					.getUrl(holder.iv_private_lib_profile_image);
		} else {
			holder.iv_private_lib_profile_play_btn.setVisibility(View.VISIBLE);
			url = mPrivateLibData.get(pos).getTn();
		}
		holder.iv_private_lib_profile_image
				.setScaleType(ScaleType.CENTER_CROP);
		holder.iv_private_lib_profile_image.setImageUrl(url,
				R.drawable.about_mc_logo, R.drawable.about_mc_logo);
		// Listeners are set on every bind so they capture this position and holder; a recycled row
		// would otherwise play the item it showed before.
		holder.iv_private_lib_profile_play_btn
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setVideoPlay(holder, pos, mPrivateLibData.get(pos));
					}
				});

		holder.iv_my_private_lib_surface_view
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the surface stops playback and restores the thumbnail and the
						// play button, but the player stays allocated for the next play.
						holder.iv_private_lib_profile_image
								.setVisibility(View.VISIBLE);
						holder.iv_my_private_lib_surface_view
								.setVisibility(View.INVISIBLE);
						mediaPlayer.reset();
						holder.iv_private_lib_profile_play_btn
								.setVisibility(View.VISIBLE);
						holder.video_progress_dialog.setVisibility(View.GONE);
					}
				});
		// Positions past the third are drawn at half opacity for a profile without getPm. Alpha is
		// set in both branches because recycled rows keep their last value.
		if(!profile.getPm() && pos > 2){
			view.setAlpha(0.5f);
		}else{
			view.setAlpha(1.0f);
		}


		return view;
	}

	private void setVideoPlay(final ViewHolder holder, int pos,
							  MediaContent mediaContent) {
		setSurfaceViewVideo(holder);
		onPlayBtn(holder, pos,mediaContent);
	}

	private class ViewHolder {
		private AppImageView iv_private_lib_profile_image;
		private ImageView iv_private_lib_profile_play_btn;
		private SurfaceView iv_my_private_lib_surface_view;
		private ProgressBar video_progress_dialog;
	}

	private void setSurfaceViewVideo(ViewHolder holder) {
		// Stores this row's surface holder in the shared field that playVideoInSurfaceView passes
		// to setDisplay, so this call must come first. The callbacks registered here do nothing.
		surfaceHolder = holder.iv_my_private_lib_surface_view.getHolder();
		surfaceHolder.addCallback(PrivateLibProfileViewAdapter.this);
		surfaceHolder.setSizeFromLayout();
	}

	private void onPlayBtn(final ViewHolder holder, final int pos,
			final MediaContent mediaContent) {
		// The play button hides and the surface shows before preparing starts; the thumbnail stays
		// visible until onPrepared hides it.
		holder.iv_private_lib_profile_play_btn.setVisibility(View.INVISIBLE);
		holder.iv_my_private_lib_surface_view.setVisibility(View.VISIBLE);
		String url = mediaContent.getVideoUrl();
		Uri uri = Uri.parse(url);
		playVideoInSurfaceView(holder, uri);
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

	/**
	 * All three surface callbacks are empty, so gaining or losing the surface does not start, stop
	 * or rebind the player.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	private void playVideoInSurfaceView(final ViewHolder holder, Uri dataSource) {
		// Stops what the player holds, playing, preparing or paused, before the new source is set,
		// and gives the row it was on back its thumbnail and play button.
		mediaPlayer.reset();
		if (playingHolder != null && playingHolder != holder) {
			playingHolder.iv_private_lib_profile_image.setVisibility(View.VISIBLE);
			playingHolder.iv_my_private_lib_surface_view.setVisibility(View.INVISIBLE);
			playingHolder.iv_private_lib_profile_play_btn.setVisibility(View.VISIBLE);
			playingHolder.video_progress_dialog.setVisibility(View.GONE);
		}
		// The new row becomes the owner, so getView and later plays know which holder to restore.
		playingHolder = holder;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(surfaceHolder);
		try {
			mediaPlayer.setDataSource(activity, dataSource);
			// Preparing runs asynchronously, so the spinner shows now, and onPrepared hides the
			// thumbnail, starts playback and hides the spinner.
			mediaPlayer.prepareAsync();

			holder.video_progress_dialog.setVisibility(View.VISIBLE);

			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					holder.iv_private_lib_profile_image
							.setVisibility(View.INVISIBLE);
					mediaPlayer.start();
					holder.video_progress_dialog.setVisibility(View.GONE);
				}
			});

			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					holder.iv_private_lib_profile_play_btn
							.setVisibility(View.VISIBLE);
					holder.iv_private_lib_profile_image
							.setVisibility(View.VISIBLE);
					holder.video_progress_dialog.setVisibility(View.GONE);
					// At the end, the row gets back its thumbnail and play button, and reset
					// leaves the player idle for the next setDataSource.
					mediaPlayer.reset();
				}
			});

		} catch (IllegalArgumentException e) {
			// Failures in setting the source or preparing are only logged. The row keeps the
			// visible surface and hidden play button that onPlayBtn gave it.
			Logger.ERROR(API_TAG,e.getMessage(),e.getCause());
		} catch (IllegalStateException e) {
			Logger.ERROR(API_TAG,e.getMessage(),e.getCause());
		} catch (IOException e) {
			Logger.ERROR(API_TAG,e.getMessage(),e.getCause());
		}
	}

}

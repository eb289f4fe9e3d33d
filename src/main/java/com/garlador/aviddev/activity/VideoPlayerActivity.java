/*
 * Plays a video whose URI arrives in the launching intent, showing a progress bar until the player
 * is prepared and closing the screen when playback completes. onCreate reads the intent before
 * binding the views and starting playback, so startVideo relies on the URI and both views already
 * being set. When the activity finishes for good and its attached message's media is flagged
 * self-destructing, onDestroy sets the flag to 2 in the local store and asks the server to delete
 * the media.
 */
package com.garlador.aviddev.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.db.dao.RoomMessageDao;
import com.garlador.aviddev.db.model.RoomMessage;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.AppUtil;
import com.garlador.aviddev.util.Logger;

/**
 * Video player activity
 */
public class VideoPlayerActivity extends AvidBaseActivity {

	protected static final String TAG = VideoPlayerActivity.class.getSimpleName();

	private VideoView videoPlayer;
	private ProgressBar video_player_progress_bar;
	/**
	 * Optional; it is used only to decide on and perform the self-destructing media deletion in
	 * onDestroy.
	 */
	private RoomMessage roomMessage;
	private Uri uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getDataFromIntent();
		setContentView(R.layout.activity_video_player);
		// The views must be bound before startVideo, which uses both of them.
		initViewControls();
		startVideo();

	}

	/**
	 * Start video
	 */
	private void startVideo() {

		videoPlayer.setMediaController(new MediaController(this));
		video_player_progress_bar.setVisibility(View.VISIBLE);
		videoPlayer.setVideoURI(uri);
		// Playback starts only once the VideoView reports the media prepared, so the progress bar
		// shown above stays visible until then.
		videoPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				video_player_progress_bar.setVisibility(View.INVISIBLE);
				mp.start();
				Logger.INFO("video", "video prepared");
			}
		});

		videoPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Finishing here makes isFinishing true in onDestroy, which is what allows the
				// self-destructing media to be deleted after a full play.
				finish();
			}
		});

	}

	/**
	 * get Uri and room message from intent
	 */
	private void getDataFromIntent() {

		Intent intent = getIntent();
		if (intent != null) {
			// The URI can be null if the extra is absent, and the message extra is optional.
			uri = (Uri) intent.getExtras().get("VIDEO_URI");
			roomMessage = (RoomMessage) intent.getSerializableExtra("rm");
			Logger.INFO("video", "uri::" + uri);
		}

	}

	/**
	 * initialize all the views here
	 */
	private void initViewControls() {
		videoPlayer = (VideoView) findViewById(R.id.video_player);
		video_player_progress_bar = (ProgressBar) findViewById(R.id.video_player_progress_bar);
	}

	@Override
	protected void onDestroy() {
		// 1 marks a self-destructing (SD) media that has to be deleted once seen; a screen rebuilt
		// for a configuration change is not done with it yet
		if (isFinishing() && roomMessage != null && roomMessage.getMedia().getIsSD() != null && roomMessage.getMedia().getIsSD() == 1) {
			deleteSDImage(this);
		}
		super.onDestroy();
	}

	/**
	 * Delete room's SD media after playing
	 * 
	 * @param context
	 *            context used to show errors
	 */
	private void deleteSDImage(final Context context) {

		// The local record is changed to 2 and saved before the request is sent, so it does not
		// wait on or depend on the server's answer.
		roomMessage.getMedia().setIsSD(2);
		RoomMessageDao.updateSD(roomMessage);

		AppRestClient.getClient().sendRequest(AppRequestBuilder.deleteSDMedia(roomMessage.getRoomId(), roomMessage.getMedia().getKey(), new AppResponseListener<String>(String.class, null) {

			@Override
			public void onSuccess(String t, Long serverTime) {
				Logger.INFO(TAG, t);
			}

			@Override
			public void onError(ErrorObject error) {
				AppUtil.showToast(context, error.getErrorMessage());
			}
		}), TAG);

	}

	/**
	 * This screen shows no base progress UI for API calls, so both hooks are left empty.
	 */
	@Override
	public void showProgressBarApiBase(String message) {
	}

	@Override
	public void hideProgressBarApiBase() {
	}

	@Override
	public void onBackPressed() {

		// Update your progress bar.
		video_player_progress_bar.setVisibility(View.VISIBLE);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the static skipPasscode flag shared by every AvidBaseActivity each time this screen
		// resumes.
		AvidBaseActivity.skipPasscode = true;

	}
}

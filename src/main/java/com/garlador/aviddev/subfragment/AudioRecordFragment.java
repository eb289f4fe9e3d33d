/*
 * Records, replays and sends a voice clip for the chat screen that creates it. Taps on the main
 * button step recordIndex through record, stop and upload. The play button toggles playIndex
 * between playing the last WAV file through a MediaPlayer and stopping it, while TimerComp shows
 * elapsed time on a label. Each take is recorded by a new WavAudioFormat, and its output path is
 * played back and handed to the owning ChatMessageFragment for upload. A translucent backdrop
 * fades in 250 ms after the view is built and fades out when the cross is tapped.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.TimerComp;
import com.garlador.aviddev.util.WavAudioFormat;

@SuppressLint("ValidFragment")
public class AudioRecordFragment extends AvidBaseFragment {

	private View view;
	/**
	 * Main-button state: 0 means idle, so the next tap records; 1 means recording, so the next tap
	 * stops; 2 means stopped, so the next tap uploads. It is public and is also set directly by
	 * the record-again button and by maxLengthReached.
	 */
	public int recordIndex;
	/**
	 * 0 means the play button will start playback and 1 means it will stop it. The play branch of
	 * onClick flips it.
	 */
	private int playIndex;
	/**
	 * Receives the recorded file path in uploadMedia.
	 */
	private final ChatMessageFragment chatFragment;
	private MediaPlayer media;
	private Context mContext;
	private TimerComp timerComp;
	private Animation fadeInAnimation;
	private Animation fadeoutAnimation;
	private LinearLayout tranculentLayout;
	private WavAudioFormat wavAudioFormat;

	public AudioRecordFragment(ChatMessageFragment chatFragment) {
		this.chatFragment = chatFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_audio_record, container, false);

		initUI();
		loadAnimations();
		// Posts the backdrop fade-in on a Handler, so initUI must already have found
		// tranculentLayout.
		setBackgroundColorWithDelay();
		mContext = getActivity();

		return view;
	}

	// ******************************************************************************************
	// INITIALIZE VIEWS
	// ******************************************************************************************
	private void initUI() 
	{
		// Every new view starts the main button cycle at the record step.
		recordIndex = 0;

		// set click listeners
		view.findViewById(R.id.iv_audio_record_pause_stop_upload).setOnClickListener(this);
		view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setOnClickListener(this);
		view.findViewById(R.id.iv_audio_record_play).setOnClickListener(this);
		view.findViewById(R.id.iv_audio_record_cross).setOnClickListener(this);

		tranculentLayout = (LinearLayout) view	.findViewById(R.id.record_screen_tranculent_layout);

		view.findViewById(R.id.chat_audio_root).setOnClickListener(this);

		// set start pause record time
		TextView iv_audio_record_play_time = (TextView) view.findViewById(R.id.iv_audio_record_play_time);
		// The timer writes its elapsed time into the play-time label.
		timerComp = new TimerComp(null, iv_audio_record_play_time);
	}

	// ******************************************************************************************
	// CLICK LISTENERS
	// ******************************************************************************************

	@Override
	public void onClick(View v) 
	{
		// The base fragment handles the click first, then the switch acts on the view id.
		super.onClick(v);

		switch (v.getId()) {
		// Starts a fresh take and sets recordIndex to 1 directly. Because of the break, the shared
		// recordIndex++ below does not run for this case.
		case R.id.iv_audio_record_pause_stop_upload_again:
			timerComp.resetTimer();
			view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.iv_audio_record_play).setVisibility(View.INVISIBLE);
			recordMedia(view);
			view.findViewById(R.id.iv_audio_record_pause_stop_upload).setBackgroundResource(R.drawable.audio_stop_ic);
			view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_green_mic);
			recordIndex = 1;
			break;
		// close() removes the fragment at once, and removeFragmentWithDelayAnimation posts the
		// same removal with the same tag 250 ms later.
		case R.id.iv_audio_record_cross:
			hideTranculentbg(); // animate and hide
			removeFragmentWithDelayAnimation(); // with delay
			close();
			break;
		case R.id.iv_audio_record_play:
			// Starting playback hides both record buttons so a recording cannot begin while the
			// clip plays. Stopping shows them again.
			if (playIndex == 0) 
			{
				timerComp.resetTimer();
				timerComp.startTimer();
				view.findViewById(R.id.iv_audio_record_play).setBackgroundResource(R.drawable.audio_stop_ic);
				playMedia(view.findViewById(R.id.iv_audio_record_play));
				view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.iv_audio_record_pause_stop_upload).setVisibility(View.INVISIBLE);
				playIndex = 1;
			} 
			else 
			{
				view.findViewById(R.id.iv_audio_record_play).setBackgroundResource(R.drawable.audio_play_ic);
				stopMedia();
				timerComp.resetTimer();
				view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_audio_record_pause_stop_upload).setVisibility(View.VISIBLE);
				playIndex = 0;
			}
			break;
		case R.id.iv_audio_record_pause_stop_upload:
			// Trace of the cycle: 0 records and becomes 1; 1 stops and becomes 2; 2 uploads,
			// resets to 0, and the ++ below leaves it at 1.
			if (recordIndex == 0) 
			{
				timerComp.resetTimer();
				view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.iv_audio_record_play).setVisibility(View.INVISIBLE);
				recordMedia(view);
				view.findViewById(R.id.iv_audio_record_pause_stop_upload).setBackgroundResource(R.drawable.audio_stop_ic);
				view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_green_mic);
			} 
			else if (recordIndex == 1) 
			{
				// Stops the timer before the recorder so the label keeps the recorded length. The
				// play button is then shown with playIndex reset to 0, ready to start playback.
				stop();
				showToast("Audio Record Stop");
				stopRecord();// stop record
				view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_white_mic);
				view.findViewById(R.id.iv_audio_record_pause_stop_upload).setBackgroundResource(R.drawable.audio_location_ic);
				view.findViewById(R.id.iv_audio_record_play).setVisibility(View.VISIBLE);
				playIndex = 0;
			} 
			else 
			{
				// audio_mic_bg
				view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_white_mic);
				// stop play
				view.findViewById(R.id.iv_audio_record_play).setBackgroundResource(R.drawable.audio_play_ic);
				recordIndex = 0;
				uploadMedia();
			}
			// Runs after each of the three branches, so the values set inside them are one below
			// the next state.
			recordIndex++;
			break;
		}
	}

	// ******************************************************************************************
	// CORE CODE OF TIME
	// ******************************************************************************************

	private void start() 
	{
		timerComp.startTimer();
	}

	private void stop() 
	{
		timerComp.stopTimer();
	}

	// ******************************************************************************************
	// RECORD MEDIA !
	// ******************************************************************************************
	public void stopRecord() 
	{
		try 
		{
			// If close() runs before any take, wavAudioFormat is still null. The resulting
			// exception is caught and logged here instead of escaping.
			wavAudioFormat.stopRecording();
		} 
		catch (Exception e) {
			Logger.INFO("AvidBaseFragment", e.getMessage());
		}
	}

	public void recordMedia(View view) 
	{
		recordAudio(view);
	}

	public void uploadMedia() 
	{
		stopPlay();
		// Playback is stopped first, then the path of the latest take is passed to the chat
		// fragment.
		chatFragment.uploadAudioMedia(wavAudioFormat.getCurrentOutputFilepath());
	}

	// ******************************************************************************************
	// OTHER METHODS
	// ******************************************************************************************
	public void close() 
	{
		// Playback and recording are stopped and the timer halted before the fragment is removed,
		// so nothing keeps running after it goes.
		stopPlay();
		stopRecord();
		timerComp.stopTimer();
		removeFragmentWithAnimation("CONFIRM_AUDIO_RECORD_FRAGMENT");
	}

	public void stopMedia() 
	{
		stopPlay();
	}

	private void stopPlay() 
	{
		// Only a player that is currently playing is stopped, released and cleared. Otherwise
		// media is left as it is.
		if (media != null && media.isPlaying()) 
		{
			media.stop();
			media.release();
			media = null;
		}
	}

	public void playMedia(final View playButton) 
	{
		showToast("Audio Record Play");
		try 
		{
			stopPlay();
			media = new MediaPlayer();
			// Reads the path of the latest take. If nothing has been recorded, wavAudioFormat is
			// null and the exception is caught and printed below.
			media.setDataSource(getActivity(), Uri.parse(wavAudioFormat.getCurrentOutputFilepath()));
			media.prepare();
			media.start();
			media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					// On completion, restores the white mic, the play icon and both record
					// buttons, and zeroes and stops the timer.
					view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_white_mic);
					playButton.setBackgroundResource(R.drawable.audio_play_ic);
					view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.VISIBLE);
					view.findViewById(R.id.iv_audio_record_pause_stop_upload).setVisibility(View.VISIBLE);
					timerComp.resetTimer();
					timerComp.stopTimer();
				}
			});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// ******************************************************************************************
	// AUDIO RECORD CODE 
	// ******************************************************************************************

	private void recordAudio(final View view) 
	{
		// Each take gets a new recorder, so play and upload always use the most recent output
		// path.
		wavAudioFormat = new WavAudioFormat(this);
		wavAudioFormat.startRecording();
		start();
	}

	// ******************************************************************************************
	// ANIMATIONS AND SIMILIAR THINGS !::::
	// ******************************************************************************************

	private void loadAnimations() {
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.confirm_delete_bg_color_fadein);
		fadeoutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.confirm_delete_bg_color_fadeout);
	}

	private void setBackgroundColorWithDelay() {

		// Created from onCreateView, so the delayed runnable runs on the UI thread that owns the
		// views.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				tranculentLayout.setVisibility(View.VISIBLE);
				tranculentLayout.setAnimation(fadeInAnimation);
			}
		}, 250);

	}

	private void hideTranculentbg() {
		// The fade-out animation is attached before the layout is hidden.
		tranculentLayout.setAnimation(fadeoutAnimation);
		tranculentLayout.setVisibility(View.INVISIBLE);
	}

	private void removeFragmentWithDelayAnimation() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				removeFragmentWithAnimation("CONFIRM_AUDIO_RECORD_FRAGMENT");

			}
		}, 250);
	}
	
	/**
	 * Ends a take from outside the click handler. Setting recordIndex to 2 makes the next
	 * main-button tap take the upload branch, matching the stopped UI shown here.
	 */
	public void maxLengthReached()
	{
		wavAudioFormat.stopRecording();
		timerComp.stopTimer();
		view.findViewById(R.id.iv_audio_record_white_green_mic).setBackgroundResource(R.drawable.audio_white_mic);
		view.findViewById(R.id.iv_audio_record_pause_stop_upload).setBackgroundResource(R.drawable.audio_location_ic);
		view.findViewById(R.id.iv_audio_record_pause_stop_upload_again).setVisibility(View.VISIBLE);
		view.findViewById(R.id.iv_audio_record_play).setVisibility(View.VISIBLE);
		recordIndex = 2;
		showToast("Maximum length reached.");
	}
		
	@Override
	public boolean onBackPressed() {

		return false;
	}
}

package com.garlador.aviddev.intrface;

import android.view.View;

/**
 * Implemented by the screen that records, plays back and uploads an audio clip.
 */
public interface IAudioRecord {

	/**
	 * To start audio recording.
	 * 
	 * @param v
	 *            is the starting recording button View.
	 */
	public void recordMedia(View v);
	
	/**
	 * To stop audio recording.
	 */
	public void stopRecord();
	
	/**
	 * To start audio playing.
	 * 
	 * @param v
	 *            is the playback recorded file button view.
	 */
	public void playMedia(View v);
	
	/**
	 * To stop audio playing.
	 */
	public void stopMedia();
	
	/**
	 * To close the audio recording activity.
	 * 
	 */
	public void close();
	
	/**
	 * To upload the recorded audio file.
	 * 
	 */
	public void uploadMedia();
}

package com.garlador.aviddev.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the short sound that goes with the wink and self-destruct animations; one at a time.
 */
public class AudioPlayerAnimation {

	private static AudioPlayerAnimation instance;
	private MediaPlayer player;

	public static synchronized AudioPlayerAnimation getInstance() {
		if (instance == null) {
			instance = new AudioPlayerAnimation();
		}
		return instance;
	}

	public synchronized void play(Context c, int rawResId) {
		// Releases any sound still playing first, so at most one player exists at a time.
		stop();
		player = MediaPlayer.create(c, rawResId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (AudioPlayerAnimation.this) {
						// A completion from a player that a newer play call has already replaced
						// must not stop the newer one.
						if (mp == player) {
							stop();
						}
					}
				}
			});
			player.start();
		}
	}

	/**
	 * Stops and releases the player; nothing happens when none is playing.
	 */
	public synchronized void stop() {
		if (player != null) {
			MediaPlayer p = player;
			player = null;
			// stop throws in some player states; release still has to run.
			try {
				p.stop();
			} catch (IllegalStateException e) {
				// already stopped
			}
			p.release();
		}
	}
}

package com.garlador.aviddev.util.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Plays the phone's default ringtone for incoming calls and as ring-back for outgoing ones; one
 * tone at a time.
 */
public class RingtoneUtil {

	private static Ringtone ringtone;

	/**
	 * Replaces any tone already playing. Silent and vibrate ringer modes play nothing.
	 */
	public static synchronized void playRingTone(Context context) {
		// Stopping first ensures a second call never leaves an earlier tone playing with no
		// reference to stop it.
		stopRingTone();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// When there is no AudioManager, the tone plays as if the ringer were in normal mode.
		if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		// The tone is held in a static field, so it is built on the application context rather
		// than an activity.
		ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if (ringtone != null) {
			// Looping is available only from API 28. On older systems the tone plays through once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				ringtone.setLooping(true);
			}
			ringtone.play();
		}
	}

	public static synchronized void stopRingTone() {
		if (ringtone != null) {
			ringtone.stop();
			// The field is nulled so repeated stop calls do nothing.
			ringtone = null;
		}
	}
}

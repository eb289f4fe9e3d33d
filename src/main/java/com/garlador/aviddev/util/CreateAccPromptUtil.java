package com.garlador.aviddev.util;

import android.app.Activity;

import java.util.Calendar;

public class CreateAccPromptUtil {
	/**
	 * 7 * 24 * 3600 * 1000 = 604,800,000. The product is computed in int, which holds it. The
	 * two-week product below is computed in long, because the field is long.
	 */
	private static long ONE_WEEK_TIME_IN_MILLI = 7 * 24 * 3600 * 1000;

	/**
	 * Returns true when the prompt should show. It also has side effects: it bumps the session
	 * count or stamps the last-shown time, so each call counts as one showing decision.
	 */
	public static boolean isPopUpShow(Activity activity) {
		boolean result = true;
		// if session count is 1, only increment the count and show;
		// otherwise show once a week has passed since the first time it was shown,
		// or once two weeks have passed since the last time it was shown, else hidden
		if (PreferenceKeeper.getSessionCount() == 1) 
		{
			// On the first session the prompt shows, but no shown time is recorded here.
			PreferenceKeeper.incrementSession();
		}
		else 
		{
			long firstShownTime = PreferenceKeeper.getFirstCreateAccountPopUpShownTime();
			// Elapsed times are plain millisecond differences. If the device clock moves
			// backwards, a difference turns negative and the prompt stays hidden.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// the following mean, after one week first time, always show.
			if ( currentTime - firstShownTime >= 1 * ONE_WEEK_TIME_IN_MILLI )
			{
				// The time is stamped again rather than reusing currentTime, so the stored value
				// can be a few milliseconds later.
				PreferenceKeeper.setLastCreateAccountPopUpShownTime(Calendar.getInstance().getTimeInMillis());
			}
			else 
			{
				long lastShownTime = PreferenceKeeper.getLastCreateAccountPopUpShownTime();
				// show again when two weeks have passed since it was last shown
				if ( currentTime - lastShownTime >= 2 * ONE_WEEK_TIME_IN_MILLI )
				{
					PreferenceKeeper.setLastCreateAccountPopUpShownTime(Calendar.getInstance().getTimeInMillis());
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
}

package com.garlador.aviddev.util.view;

import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

public class PremiumPromptUtil {
	private static final String TAG = PremiumPromptUtil.class.getSimpleName();
	/**
	 * This value indicates one week in Milli Second. Equivalent to (7*24*60*60*1000).
	 */
	private static final long ONE_WEEK_TIME_IN_MILLI = 7*24*60*60*1000;

	/**
	 * Each true result writes preference state, so calling this again right away returns false.
	 * Call it once per decision.
	 */
	public static boolean isPopUpShow() {
		boolean isPopUpShown = false;
		if (!PreferenceKeeper.isfirstPrePopUpShown() && PreferenceKeeper.getSessionCount() == 5) {
			//On the fifth session, the Premium popup appears for first time.
			Logger.INFO(TAG, "Session count equal to 5");
			isPopUpShown = true;
			PreferenceKeeper.setFirstPrePopUpShown(true);

		} else {
			// If the popup has been shown to user for first time and a two weeks time has passed, get the last shown time 
			// for popup to popup after four weeks.
			long timeDiff = (System.currentTimeMillis()-PreferenceKeeper.getFirstPremiumPopUpShownTime());
			Logger.INFO(TAG, "current time="+System.currentTimeMillis()+
					"first premium pop shown time="+PreferenceKeeper.getFirstPremiumPopUpShownTime()+"timediff="+timeDiff);

			// The window is 1,209,600,000 to 2,419,200,000 ms after the first prompt. A stored 0
			// skips it.
			if (PreferenceKeeper.getFirstPremiumPopUpShownTime() != 0 &&
					timeDiff >= 2*ONE_WEEK_TIME_IN_MILLI &&
					timeDiff <= 4*ONE_WEEK_TIME_IN_MILLI) {
				isPopUpShown = true;
				PreferenceKeeper.setLastPremiumPopUpShownTime(System.currentTimeMillis());
				// Zeroing the first-shown time makes this window fire only once. After it, prompts
				// repeat every four weeks from the last-shown time.
				PreferenceKeeper.setFirstPremiumPopUpShownTime(0);
			} else {
				//If the popup has been shown to user for first time and a two week time hasnt passed check the frequency of four weeks.
				timeDiff = (System.currentTimeMillis()-PreferenceKeeper.getLastPremiumPopUpShownTime());
				Logger.INFO(TAG, "4 week time="+4*ONE_WEEK_TIME_IN_MILLI);	
				Logger.INFO(TAG, "current time="+System.currentTimeMillis()+
						"last premium pop shown time="+PreferenceKeeper.getLastPremiumPopUpShownTime()+"timediff="+timeDiff);					

				if (timeDiff >= 4*ONE_WEEK_TIME_IN_MILLI) {
					isPopUpShown = true;
					PreferenceKeeper.setLastPremiumPopUpShownTime(System.currentTimeMillis());
				} 
			}
		}
		return isPopUpShown;
	}
}

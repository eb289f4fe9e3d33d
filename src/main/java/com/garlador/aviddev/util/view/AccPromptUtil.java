package com.garlador.aviddev.util.view;

import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

public class AccPromptUtil {
	private static final String TAG = AccPromptUtil.class.getSimpleName();
	/**
	 * This value indicates one week in Milli Second. Equivalent to (7*24*60*60*1000).
	 */
	private static final long ONE_WEEK_TIME_IN_MILLI = 7*24*60*60*1000;

	/**
	 * This is not a pure query. Each true result also writes preference state, so an immediate
	 * second call returns false. Call it once per decision.
	 */
	public static boolean isPopUpToBeShown() {
		boolean isPopUpShown = false;
		if (!PreferenceKeeper.isfirstAccPopUpShown() && PreferenceKeeper.getSessionCount() == 2) {
			//On the second session, the create account popup appears for first time.
			Logger.INFO(TAG, "Session count equal to 2");
			isPopUpShown = true;
			PreferenceKeeper.setFirstAccPopUpShown(true);

		} else {
			long timeDiff = (System.currentTimeMillis()-PreferenceKeeper.getFirstCreateAccountPopUpShownTime());
			Logger.INFO(TAG, "current time="+System.currentTimeMillis()+
					"first premium pop shown time="+PreferenceKeeper.getFirstCreateAccountPopUpShownTime()+"timediff="+timeDiff);

			if (PreferenceKeeper.getFirstCreateAccountPopUpShownTime() != 0 &&
					timeDiff >= 1*ONE_WEEK_TIME_IN_MILLI &&
					timeDiff <= 2*ONE_WEEK_TIME_IN_MILLI) {
				// If the popup has been shown to user for first time and a week time has passed, get the last shown time 
				// for popup to popup after two weeks.
				isPopUpShown = true;
				PreferenceKeeper.setLastCreateAccountPopUpShownTime(System.currentTimeMillis());
				// Zeroing the first-shown time closes the one-to-two-week window so it fires only
				// once. Later prompts follow the two-week last-shown rule.
				PreferenceKeeper.setFirstCreateAccountPopUpShownTime(0);
			} else {
				//If the popup has been shown to user for first time and a week time hasnt passed check the frequency of two weeks.
				timeDiff = (System.currentTimeMillis()-PreferenceKeeper.getLastCreateAccountPopUpShownTime());
				Logger.INFO(TAG, "current time="+System.currentTimeMillis()+
						"last premium pop shown time="+PreferenceKeeper.getLastCreateAccountPopUpShownTime()+"timediff="+timeDiff);					

				if (timeDiff >= 2*ONE_WEEK_TIME_IN_MILLI) {
					isPopUpShown = true;
					PreferenceKeeper.setLastCreateAccountPopUpShownTime(System.currentTimeMillis());
				}
			}
		}
		return isPopUpShown;
	}
}

// Stand-in for the UserVoice SDK: init does nothing; there is no support screen.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {
	public static void init(Config config, Context context) {
	}
}

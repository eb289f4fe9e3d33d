// Stand-in for the OpenTok Publisher (no camera).
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
	public Publisher(Context context, String name) {
		super(context, name);
	}

	public void swapCamera() {
	}
}

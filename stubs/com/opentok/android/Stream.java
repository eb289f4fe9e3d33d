// Stand-in for the OpenTok Stream: one published stream; has video while its publisher publishes video.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;

public class Stream {
	boolean hasVideo;
	boolean dropped;
	final List<SubscriberKit> subscribers = new ArrayList<SubscriberKit>();

	Stream(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public boolean hasVideo() {
		return hasVideo;
	}
}

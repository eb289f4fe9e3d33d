// Stand-in for the OpenTok SubscriberKit: the other side's stream and its view; reports video data and video on/off to the VideoListener on the main thread. No video.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SubscriberKit {
	public interface VideoListener {
		void onVideoDataReceived(SubscriberKit subscriber);

		void onVideoDisabled(SubscriberKit subscriber, String reason);

		void onVideoEnabled(SubscriberKit subscriber, String reason);

		void onVideoDisableWarning(SubscriberKit subscriber);

		void onVideoDisableWarningLifted(SubscriberKit subscriber);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final View view;
	final Stream stream;
	private VideoListener videoListener;
	private boolean subscribeToVideo = true;
	private boolean videoDataReceived;

	public SubscriberKit(Context context, Stream stream) {
		this.stream = stream;
		view = new View(context);
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	public void setSubscribeToVideo(boolean subscribeToVideo) {
		// Only stored; the real SubscriberKit reports onVideoDisabled or onVideoEnabled with
		// reason subscribeToVideo.
		this.subscribeToVideo = subscribeToVideo;
	}

	public Stream getStream() {
		return stream;
	}

	public View getView() {
		return view;
	}

	public void setStyle(String key, String value) {
	}

	/** The first video data, once the subscribed stream has video. */
	void videoMaybeStarted() {
		if (stream.hasVideo && subscribeToVideo && !videoDataReceived && videoListener != null) {
			videoDataReceived = true;
			videoListener.onVideoDataReceived(this);
		}
	}

	/** The publisher turned its video on or off; the stream already says so. */
	void videoChanged(final boolean on) {
		handler.post(() -> {
			if (videoListener == null || !stream.subscribers.contains(this)) {
				return;
			}
			if (on) {
				videoListener.onVideoEnabled(this, "publishVideo");
				videoMaybeStarted();
			} else {
				videoListener.onVideoDisabled(this, "publishVideo");
			}
		});
	}
}

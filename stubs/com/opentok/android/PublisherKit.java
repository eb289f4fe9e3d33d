// Stand-in for the OpenTok PublisherKit: the local stream's settings and view; turning video on or off reaches the other side's subscribers. No camera, no video.
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class PublisherKit {
	public interface PublisherListener {
		void onStreamCreated(PublisherKit publisher, Stream stream);

		void onStreamDestroyed(PublisherKit publisher, Stream stream);

		void onError(PublisherKit publisher, OpentokError error);
	}

	private final View view;
	private BaseVideoRenderer renderer;
	PublisherListener listener;
	boolean publishVideo = true;
	Stream stream;

	public PublisherKit(Context context, String name) {
		view = new View(context);
	}

	public void setPublisherListener(PublisherListener listener) {
		this.listener = listener;
	}

	public void setPublishVideo(boolean publishVideo) {
		this.publishVideo = publishVideo;
		if (stream != null && !stream.dropped && stream.hasVideo != publishVideo) {
			stream.hasVideo = publishVideo;
			for (SubscriberKit subscriber : new ArrayList<SubscriberKit>(stream.subscribers)) {
				subscriber.videoChanged(publishVideo);
			}
		}
	}

	public boolean getPublishVideo() {
		return publishVideo;
	}

	public void setPublishAudio(boolean publishAudio) {
	}

	public void setStyle(String key, String value) {
	}

	public void setRenderer(BaseVideoRenderer renderer) {
		this.renderer = renderer;
	}

	/** The renderer's view once a renderer is set, else the publisher's own; the same instance on every call. */
	public View getView() {
		return renderer != null ? renderer.getView() : view;
	}
}

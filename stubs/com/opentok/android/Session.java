// Stand-in for the OpenTok Session: connects in memory; sessions with the same session id in this process see each other's published streams. No network, no video.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onError(Session session, OpentokError error);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);
	}

	/** Connected sessions by session id. */
	private static final Map<String, List<Session>> CONNECTED = new HashMap<String, List<Session>>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String sessionId;
	private final List<PublisherKit> published = new ArrayList<PublisherKit>();
	private final List<SubscriberKit> subscribed = new ArrayList<SubscriberKit>();
	private SessionListener listener;

	public Session(Context context, String apiKey, String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	/** Connects; onConnected follows on the main thread, then onStreamReceived for each stream already published by the other sessions. */
	public void connect(String token) {
		// The token is ignored: any value connects here, unlike the real Session.
		handler.post(() -> {
			List<Session> peers = CONNECTED.get(sessionId);
			if (peers == null) {
				peers = new ArrayList<Session>();
				CONNECTED.put(sessionId, peers);
			}
			peers.add(this);
			listener.onConnected(this);
			for (Session other : others()) {
				for (PublisherKit publisher : other.published) {
					if (isConnected()) {
						listener.onStreamReceived(this, publisher.stream);
					}
				}
			}
		});
	}

	/** Publishes; the publisher's onStreamCreated follows, then onStreamReceived in every other session with this id. */
	public void publish(PublisherKit publisher) {
		handler.post(() -> {
			// When not connected this is dropped silently; the real Session reports an error.
			if (!isConnected()) {
				return;
			}
			publisher.stream = new Stream(publisher.publishVideo);
			published.add(publisher);
			if (publisher.listener != null) {
				publisher.listener.onStreamCreated(publisher, publisher.stream);
			}
			for (Session other : others()) {
				if (other.isConnected()) {
					other.listener.onStreamReceived(other, publisher.stream);
				}
			}
		});
	}

	/** Subscribes; onVideoDataReceived follows when the stream has video. */
	public void subscribe(SubscriberKit subscriber) {
		handler.post(() -> {
			if (!isConnected() || subscriber.stream.dropped) {
				return;
			}
			subscribed.add(subscriber);
			subscriber.stream.subscribers.add(subscriber);
			subscriber.videoMaybeStarted();
		});
	}

	/** Disconnects; the other sessions get onStreamDropped for this session's streams, then this one gets onDisconnected. */
	public void disconnect() {
		handler.post(() -> {
			if (!isConnected()) {
				return;
			}
			List<Session> others = others();
			CONNECTED.get(sessionId).remove(this);
			for (SubscriberKit subscriber : subscribed) {
				subscriber.stream.subscribers.remove(subscriber);
			}
			subscribed.clear();
			// Publishers get no onStreamDestroyed here, unlike the real Session.
			for (PublisherKit publisher : published) {
				publisher.stream.dropped = true;
				publisher.stream.subscribers.clear();
				for (Session other : others) {
					if (other.isConnected()) {
						other.listener.onStreamDropped(other, publisher.stream);
					}
				}
			}
			published.clear();
			listener.onDisconnected(this);
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}

	private boolean isConnected() {
		List<Session> peers = CONNECTED.get(sessionId);
		return peers != null && peers.contains(this);
	}

	private List<Session> others() {
		List<Session> others = new ArrayList<Session>(CONNECTED.get(sessionId));
		others.remove(this);
		return others;
	}

	/** Test hook: forgets every connected session (between tests). */
	public static void resetForTest() {
		CONNECTED.clear();
	}
}

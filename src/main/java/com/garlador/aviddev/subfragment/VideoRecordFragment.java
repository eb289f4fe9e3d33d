/*
 * Starts the device's camera app for a video once per instance, with a time limit in seconds, and
 * waits in a shell screen that has a cross. The result becomes a CapturedData with the file path
 * and a thumbnail. Chat and private-library callers get it only after the self-destruct fragment
 * answers; other callers get it at once. A cancelled or unreadable result just closes this screen.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidBaseActivity;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.SelfDesIHelper;
import com.garlador.aviddev.model.bo.CapturedData;
import com.garlador.aviddev.util.AppImageUtils;
import com.garlador.aviddev.util.ImageVideoManager;

/**
 * Records a video with the device's camera app, at most 30 s for chat and the private library
 * and 10 s otherwise, and hands it on like a video picked from the gallery: chat and private
 * library through the self-destruct preview, other callers straight to the ImageVideoData.
 */
@SuppressLint("ValidFragment")
public class VideoRecordFragment extends AvidBaseFragment {

	private static final String TAG = "CAMERA_OPEN_FRAGMENT";
	private static final int REQUEST_VIDEO = 6;

	private int containerId;
	private ImageVideoManager.ImageVideoData imageVideoData;
	private boolean frontCamera;
	private boolean isPrivateLib;
	private boolean isFromChat;
	/**
	 * Keeps the capture intent from being sent again if the view is created a second time.
	 */
	private boolean recordingStarted;

	/**
	 * Leaves all flags false, containerId at 0 and no ImageVideoData.
	 */
	public VideoRecordFragment() {
	}

	public VideoRecordFragment(int containerId, ImageVideoManager.ImageVideoData imageVideoData, boolean frontCamera,
			boolean isPrivateLib, boolean isFromChat) {
		this.containerId = containerId;
		this.imageVideoData = imageVideoData;
		this.frontCamera = frontCamera;
		this.isPrivateLib = isPrivateLib;
		this.isFromChat = isFromChat;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_record, container, false);
		view.findViewById(R.id.video_record_root).setOnClickListener(this);
		view.findViewById(R.id.video_record_cross).setOnClickListener(this);
		if (!recordingStarted) {
			recordingStarted = true;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// The limit is 30 s for chat or the private library and 10 s for everything else.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, isFromChat || isPrivateLib ? 30 : 10);
			if (frontCamera) {
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			}
			startActivityForResult(intent, REQUEST_VIDEO);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both flags are set for every result, before the request code is checked.
		AvidBaseActivity.skipPasscode = true;
		AvidFragmentBaseActivity.isFromAnotherActivity = true;
		if (requestCode != REQUEST_VIDEO) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A result other than OK, a missing Intent or a path that cannot be resolved all give
		// null.
		String filePath = resultCode == Activity.RESULT_OK && data != null ? getPath(data.getData()) : null;
		if (filePath == null) {
			removeFragmentWithAnimation(TAG);
			return;
		}
		final CapturedData capturedVideo = new CapturedData();
		capturedVideo.setFilePath(filePath);
		capturedVideo.setImage(false);
		// The thumbnail is made from the file at full-screen size and becomes the preview in the
		// self-destruct flow.
		capturedVideo.setLargeImage(ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Images.Thumbnails.FULL_SCREEN_KIND));
		if (isFromChat || isPrivateLib) {
			SelfDesIHelper helper = new SelfDesIHelper() {
				@Override
				public void onTickYesSelf(boolean isSD) {
					// The self-destruct choice is stored on the video before the video goes to the
					// caller.
					capturedVideo.setSD(isSD);
					imageVideoData.onDataReceive(capturedVideo, -2);
				}

				@Override
				public void onLaunch(ImageView v) {
					// getScaledBitmap keeps the longer side at 1024 px at most, so a 1920 by 1080
					// frame becomes 1024 by 576.
					v.setImageBitmap(AppImageUtils.getScaledBitmap(capturedVideo.getLargeImage()));
				}
			};
			// This screen is removed first, then the self-destruct fragment opens in the container
			// given to the constructor, using the up and down animations.
			removeFragmentWithAnimation(TAG);
			replaceFragment(containerId, "SELF_DESTRUCT_UI_FRAGMENT", "",
					getSelfDesUIFragmentInstance(isFromChat, isPrivateLib, filePath, false, helper),
					R.anim.animation_up, R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
		} else {
			removeFragmentWithAnimation(TAG);
			imageVideoData.onDataReceive(capturedVideo, -2);
		}
	}

	/**
	 * File path of the recorded video: a file Uri's path, or the DATA column of a media Uri.
	 */
	private String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA },
				null, null, null);
		// A null cursor or an empty one gives null, and the finally block closes the cursor on
		// every path after it was opened.
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_record_cross) {
			// The cross only closes this screen; the ImageVideoData is not called.
			removeFragmentWithAnimation(TAG);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}

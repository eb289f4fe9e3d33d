package com.garlador.aviddev.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.httpClient.AppRestClient;

public class CustomLoaderView extends FrameLayout implements View.OnClickListener {

	/**
	 * Requests are cancelled by this tag when the loader is hidden.
	 */
	private String tag; // for cancelling stacked queued request
	private TextView verifyingText;
	private final Context context;

	/**
	 * One loader is shared process-wide; it is built again once the Activity it was built with is
	 * finishing.
	 */
	private static CustomLoaderView customLoaderView = null;

	private ImageView progressBarImageView;
	private FrameLayout customLoaderFrameLayout;

	public CustomLoaderView(Context context) {
		super(context);
		this.context = context;
		initview();

	}

	public CustomLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initview();

	}

	public CustomLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initview();
	}

	public void setBackgroundTran() {
		customLoaderFrameLayout
				.setBackgroundResource(R.drawable.transparent_image);

	}

	/**
	 * Initialize layout_custom_loader_view Layout
	 */
	private void initview() {
		// The context must be an Activity, since its inflater is used; any other context fails
		// with a ClassCastException.
		View customLoaderView = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.layout_custom_loader_view, null);
		progressBarImageView = (ImageView) customLoaderView
				.findViewById(R.id.layout_custom_loader_progress_imageview);
		customLoaderFrameLayout = (FrameLayout) customLoaderView
				.findViewById(R.id.layout_custom_loader_root_layout);
		verifyingText = (CustomTextView) customLoaderView
				.findViewById(R.id.verifying_text);
		// A no-op click listener makes the overlay absorb taps.
		customLoaderFrameLayout.setOnClickListener(this);
		addView(customLoaderView);
	}

	/**
	 * 
	 * @param context
	 *            which will be use to get the instance of customloader view
	 * @return customloader view (single instance), or null if it could not be created
	 */
	public static CustomLoaderView getInstance(final Activity context) {
		// Any failure while building the view yields null, so callers must check the result.
		try {
			if (customLoaderView == null || ((Activity) customLoaderView.context).isFinishing()) {
				customLoaderView = new CustomLoaderView(context);
			}
		} catch (Exception e) {
			e.getCause();
			return null;
		}
		return customLoaderView;
	}

	/**
	 * Shows view with animation
	 */
	public void showView(String TAG) {
		// Each call replaces the tag, so only the latest caller's requests are cancelled on hide.
		this.tag = TAG;
		customLoaderFrameLayout.setVisibility(View.VISIBLE);
		// The progress image drawable must be an AnimationDrawable or this cast fails.
		final AnimationDrawable animationView = (AnimationDrawable) progressBarImageView
				.getDrawable();
		animationView.start();
	}

	/**
	 * Hides view
	 */
	public void hideView() {
		// Hiding also cancels every queued request under the last tag given to showView.
		AppRestClient.getClient().cancelAll(tag);
		AnimationDrawable animationView = (AnimationDrawable) progressBarImageView
				.getDrawable();
		animationView.stop();
		customLoaderFrameLayout.setVisibility(View.INVISIBLE);
		
	}

	public void showVerifyingText() {
		verifyingText.setVisibility(View.VISIBLE);
	}

	/**
	 * Consumes clicks on the loader so they do not reach views below it
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns true if the loader view is visible else false
	 * 
	 */
	public boolean isVisible() {
		return (customLoaderFrameLayout.getVisibility() == View.VISIBLE);
	}
}

package com.garlador.aviddev.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.model.bo.MediaContent;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.ViewUtil;

/**
 * This is Base Class of All {@link NetworkImageView}, All Image Views will extend this class,
 * It will hold common functionality for all Sub classes
 *
 */

public class AppImageView extends NetworkImageView{

	public AppImageView(Context context) {
		super(context);
	}

	public AppImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AppImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void setImageUrl(final String url){
		// The URL is kept as the view tag so other code can read back which image this view was
		// last asked to show.
		super.setTag(url);
		super.setImageUrl(url, AppRestClient.getImageLoader());
	}

	public void setImageUrl(final String url,Integer defaultImageId,Integer errorImageId) {
		if (defaultImageId != null) {
			super.setDefaultImageResId(defaultImageId);
		}
		if (errorImageId != null) {
			super.setErrorImageResId(errorImageId);
		}
		setImageUrl(url);
	}

	/**
	 * Shows defaultUrl in this view, then loads url and, once it arrives,
	 * hides this view and shows the loaded bitmap in secondImageView
	 * @param url
	 * @param defaultUrl
	 * @param secondImageView
	 * @param errorImageId
	 */
	public void setImageUrl(final String url, final String defaultUrl, final ImageView secondImageView, int errorImageId){
		Logger.INFO("image", "seting old url on user drawer : "+defaultUrl);
		// The error id doubles as the placeholder, so the slot is never blank while the old URL
		// loads.
		setImageUrl(defaultUrl, errorImageId, errorImageId);
		setVisibility(View.VISIBLE);
		// The second view stays hidden until the new bitmap arrives, so only one of the pair is
		// visible at a time.
		secondImageView.setVisibility(View.INVISIBLE);
		final AppImageView pointer = this;
		AppRestClient.getImageLoader().get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the view falls back to the old URL and the second view stays hidden.
				pointer.setImageUrl(defaultUrl);

			}

			@Override
			public void onResponse(ImageLoader.ImageContainer ic, boolean isImmediate) {
				// Volley may answer first with an empty container from cache lookup; only a real
				// bitmap swaps the views.
				if(ic!=null && ic.getBitmap()!=null){
					Logger.INFO("image", "seting new url on user drawer : "+url);
					pointer.setVisibility(View.INVISIBLE);
					secondImageView.setVisibility(View.VISIBLE);
					secondImageView.setImageBitmap(ic.getBitmap());
				}

			}
		});
	}

	/**
	 * A null content keeps whatever image is already shown, with only the default resource
	 * updated.
	 */
	public void setImage(MediaContent content, Integer defaultImage) {
		if (defaultImage != null) {
			super.setDefaultImageResId(defaultImage);
		}
		if(content!=null)
			setImageUrl(ViewUtil.getUrl(this, content));
	}
}

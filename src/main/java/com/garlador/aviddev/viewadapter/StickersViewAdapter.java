/*
 * Supplies an adapter whose cells each show a looping frame animation, chosen by position from a
 * fixed table of animation drawables. The profile flag, read once in the constructor, decides
 * whether one extra trailing cell is appended showing a static image instead. getView reuses
 * inflated cells through a holder kept in the view tag, then setData picks the background and
 * starts its animation.
 */
package com.garlador.aviddev.viewadapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.subfragment.StickersFragment;
import com.garlador.aviddev.util.PreferenceKeeper;

import java.util.List;

public class StickersViewAdapter extends BaseAdapter {

	/**
	 * Indexed directly by adapter position in getAnimationDrawable, so the list passed in sets the
	 * count and getItem but not which animation a cell shows.
	 */
	private int[] drawable = new int[] { R.drawable.animation_smile_stickers_ad,
			R.drawable.animation_wink_stickers_ad,
			R.drawable.animation_jokes_stickers_ad,
			R.drawable.animation_shy_stickers_ad,
			R.drawable.animation_love_stickers_ad,
			R.drawable.animation_kiss_stickers_ad,
			R.drawable.animation_cries_stickers_ad,
			R.drawable.animation_angry_stickers_ad,
			R.drawable.animation_surprise_stickers_ad,
			R.drawable.animation_saint_stickers_ad,
			R.drawable.animation_evil_stickers_ad,
			R.drawable.animation_indiference_stickers_ad,
			R.drawable.animation_glasses_stickers_ad,
			R.drawable.animation_pre_air_dance_stickers_ad,
			R.drawable.animation_pre_beer_stickers_ad,
			R.drawable.animation_pre_mouth_stickers_ad,
			R.drawable.animation_pre_excited_stickers_ad,
			R.drawable.animation_pre_dance_stickers_ad,
			R.drawable.animation_pre_gas_stickers_ad,
			R.drawable.animation_pre_sado_stickers_ad,
			R.drawable.animation_pre_tanga_stickers_ad,
			R.drawable.animation_pre_fapfap_stickers_ad,
			R.drawable.animation_pre_gay_stickers_ad,
			R.drawable.animation_pre_toy_stickers_ad
	};

	private List<Integer> mStickersImage;
	private LayoutInflater inflater;
    /**
     * Captured once at construction, so a later profile change only takes effect in a newly built
     * adapter; it is unboxed in getCount and setData.
     */
    private Boolean isPm;

	public StickersViewAdapter(StickersFragment stickersFragment,
			AvidFragmentBaseActivity activity, List<Integer> mStickersImage) {

		this.mStickersImage = mStickersImage;
		this.inflater = LayoutInflater.from(activity);
        isPm = PreferenceKeeper.getProfile().getPm();
	}

	@Override
	public int getCount() {
		// non-PM users get one extra trailing "what to see" item
		return isPm ? mStickersImage.size() : mStickersImage.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return mStickersImage.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;

		// Inflating only when no recycled view is offered keeps one holder per cell, and the tag
		// lets reused views skip the findViewById lookup.
		if (convertView == null) {

			convertView = inflater
					.inflate(R.layout.fragment_stickers_custome, null);

			holder = new ViewHolder();
			holder.iv_stickers_gallery_image = (ImageView) convertView
					.findViewById(R.id.iv_stickers_gallery_image);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		setData(holder, pos);
		
		return convertView;
	}

	private int getAnimationDrawable(int position) {

		return this.drawable[position];
	}

	private void setData(ViewHolder holder, int pos) {
        // For example, with 5 images and isPm false, getCount is 6, so pos 5 matches 6 == 5+1 and
        // shows the static image while pos 0 to 4 animate.
        if(!isPm && getCount() == (pos+1)){
            holder.iv_stickers_gallery_image.setBackgroundResource(R.drawable.what_to_see_sticker);
        }else {
            holder.iv_stickers_gallery_image.setBackgroundResource(getAnimationDrawable(pos));
            // The cast relies on the resource just set being an animation-list drawable;
            // setOneShot(false) makes it loop, and start runs it on every bind.
            AnimationDrawable frameAnimation = (AnimationDrawable) holder.iv_stickers_gallery_image.getBackground();
            frameAnimation.setOneShot(false);
            frameAnimation.start();
        }
	}

	/**
	 * Caches the single image view of a cell so rebinding avoids a lookup.
	 */
	private class ViewHolder {
		private ImageView iv_stickers_gallery_image;
	}
}

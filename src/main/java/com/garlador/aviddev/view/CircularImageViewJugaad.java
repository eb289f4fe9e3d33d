/*
 * Plain ImageView that reshapes each non-null bitmap before showing it: with the profile-picture
 * flag set, RoundedImage rounds it using radius and border sizes from dimension resources;
 * otherwise ViewUtil crops it. Unlike CircularImageView, it loads nothing by URL.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.RoundedImage;

public class CircularImageViewJugaad extends ImageView {

	private boolean isProfilePic = false;
	private Context context;

	public boolean isProfilePic() {
		return isProfilePic;
	}

	/**
	 * Affects only bitmaps set afterwards; the image already shown is not reshaped again.
	 */
	public void setProfilePic(boolean isProfilePic) {
		this.isProfilePic = isProfilePic;
	}

	public CircularImageViewJugaad(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;

	}

	public CircularImageViewJugaad(Context context) {
		this(context,null);
		this.context=context;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			if (isProfilePic) {
				bm = RoundedImage.getInstance().getRoundedShape(context,bm,
						context.getResources().getDimension(R.dimen.myprofile_circleRadius), context.getResources().getDimension(R.dimen.myprofile_grayborder));
			} else {
				bm = ViewUtil.getCroppedBitmap(bm);
			}
		}
		super.setImageBitmap(bm);
	}

}

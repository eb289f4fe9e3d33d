/*
 * Network image view that reshapes every non-null bitmap before display: with the profile-picture
 * flag set, RoundedImage rounds it using radius and border sizes from dimension resources;
 * otherwise ViewUtil crops it.
 */
package com.garlador.aviddev.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.garlador.aviddev.R;
import com.garlador.aviddev.util.ViewUtil;
import com.garlador.aviddev.util.view.RoundedImage;

public class CircularImageView extends AppImageView {

	private boolean isProfilePic = false;
	/**
	 * Kept from the constructor because setImageBitmap reads the dimension resources through it.
	 */
	private Context context;

	public boolean isProfilePic() {
		return isProfilePic;
	}

	/**
	 * Affects only bitmaps set afterwards; the image already shown is not reshaped.
	 */
	public void setProfilePic(boolean isProfilePic) {
		this.isProfilePic = isProfilePic;
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;

	}

	public CircularImageView(Context context) {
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

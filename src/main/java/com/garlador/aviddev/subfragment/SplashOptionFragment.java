/*
 * Shows the splash account choices and the logo, fading them in on creation, and forwards each tap
 * to an ISplashOption listener read from the arguments. onCreateView loads the fade animations
 * before the views are looked up, because wiring the views attaches those animations at once. The
 * class is also Parcelable, but it writes no fields into the parcel.
 */
package com.garlador.aviddev.subfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.intrface.ISplashOption;
import com.garlador.aviddev.util.BedgeUtil;

public class SplashOptionFragment extends Fragment implements Parcelable {

    private View rootView;
    private RelativeLayout acOptionRelativeLayout;
    private TextView footerOptionCustomTextView;
    private ImageView logoImageView;
    private Animation fadeInAnimation;
    private Animation fadeoutAnimation;
    private ISplashOption splashOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener must come under the key splashOption; onCreateView calls it right away.
        Bundle b = getArguments();
        if (b != null)
            splashOption = (ISplashOption) b.getParcelable("splashOption");

    }

    /**
     * This method is used to inflate layout and set the view.
     * 
     * 
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return rootView(View) returns the root View.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.layout_splash_option, container, false);

        // Order matters: initViewControls calls showFadeInAnim, which attaches the animations
        // loaded here.
        loadAnimations();
        initViewControls();

        // Tells the listener the screen is up, then clears the badge count through BedgeUtil
        // before returning the view.
        splashOption.launched();
        BedgeUtil.clearCount(getActivity());
        return rootView;

    }

    /***
     * Method to Initialize View Controls and setting click listeners to it.
     */
    private void initViewControls() {
        ImageView createAnAccountImageView = (ImageView) rootView.findViewById(R.id.createanac_imageview);
        ImageView iAmNewImageView = (ImageView) rootView.findViewById(R.id.iamnew_imageview);
        footerOptionCustomTextView = (TextView) rootView
                .findViewById(R.id.layout_splash_option_footer_text);
        acOptionRelativeLayout = (RelativeLayout) rootView
                .findViewById(R.id.layout_splash_option_account_layout);
        logoImageView = (ImageView) rootView
                .findViewById(R.id.layout_splash_option_logo_imageview);

        showFadeInAnim();

        createAnAccountImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both image buttons fade the content out before handing control to the listener.
                // The footer link below hands over without fading.
                showFadeOutAnim();
                splashOption.clickCreateAccount();
            }
        });

        iAmNewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFadeOutAnim();
                splashOption.clickIAmNew();
            }
        });

        footerOptionCustomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            	splashOption.clickIhaveAccount();
               
            }
        });

    }

    /**
     * Method to fade in the animation.
     */
    private void showFadeInAnim() {

        // One fadeInAnimation instance is attached to all three views, so they share a single
        // timing.
        acOptionRelativeLayout.setVisibility(View.VISIBLE);
        footerOptionCustomTextView.setVisibility(View.VISIBLE);
        logoImageView.setVisibility(View.VISIBLE);
        footerOptionCustomTextView.setVisibility(View.VISIBLE);
        acOptionRelativeLayout.setAnimation(fadeInAnimation);
        logoImageView.setAnimation(fadeInAnimation);
        footerOptionCustomTextView.setAnimation(fadeInAnimation);

    }

    /**
     * Method to fade out the animation.
     */
    private void showFadeOutAnim() {

        // The fade-out is attached before the views are made INVISIBLE, which keeps their layout
        // space.
        acOptionRelativeLayout.setAnimation(fadeoutAnimation);
        logoImageView.setAnimation(fadeoutAnimation);
        footerOptionCustomTextView.setAnimation(fadeoutAnimation);
        acOptionRelativeLayout.setVisibility(View.INVISIBLE);
		logoImageView.setVisibility(View.INVISIBLE);
		footerOptionCustomTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * Method to load animation files.
     */
    private void loadAnimations() {

        // Both animations are loaded with the application context, from the fadein and fadeout
        // resources.
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.fadein);
        fadeoutAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.fadeout);

    }

	@Override
	public int describeContents() {
		// Reports no special contents.
		return 0;
	}

	/**
	 * Writes nothing, so a parcelled copy carries none of this fragment's state.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}

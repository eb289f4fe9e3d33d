/*
 * Shows a wink confirmation screen that plays a sound and a frame animation shortly after its view
 * is built, and passes the user's choices to an IConfirmWink callback taken from the fragment
 * arguments. onCreate reads the callback, onCreateView inflates the layout, wires the no and yes
 * buttons, the root layout and the checkbox, then schedules the first animation. Tapping yes
 * replays the animation, sends the wink after a short delay and stores whether confirmation is
 * still required, based on the checkbox; tapping no cancels.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.IConfirmWink;
import com.garlador.aviddev.util.AudioPlayerAnimation;
import com.garlador.aviddev.util.PreferenceKeeper;

@SuppressLint("NewApi")
public class ConfirmWinkFragment extends AvidBaseFragment {
 
    private View view;
    
	private ImageView iv_confirm_wink_image;
	
	private CheckBox cb_confirm_wink_dont_prompt;
	
	private IConfirmWink iConfirmWink;
	
	private PreferenceKeeper prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle bundle = getArguments();
		if(bundle != null) {
			// Every button and checkbox handler calls this callback, so the fragment expects it in
			// the arguments under this key.
			iConfirmWink = (IConfirmWink) bundle.getParcelable("iConfirmWink");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_confirm_wink, container, false);
		// Fetched before the view is returned, so it is set before any click can reach onClick,
		// which writes the confirmation preference.
		prefs = PreferenceKeeper.getInstance();
		initUi();
		// Runs after initUi, so iv_confirm_wink_image is already assigned when the delayed
		// animation reads it.
		startWinkAnimationWithDelay();
		return view;
	}
	
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	/*
	 * Wait for some time, then play the wink sound and animation.
	 */
	private void startWinkAnimationWithDelay() {
		// A Handler created without a Looper binds to the calling thread's Looper, so the runnable
		// runs on the UI thread after 450 ms.
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  startWinkAnimation();
          }
        }, 450);        
	}

	/**
	 * To initialize the UI element
	 */
	private void initUi() {

		iv_confirm_wink_image = (ImageView) view.findViewById(R.id.iv_confirm_wink_image);
		ImageView iv_confirm_wink_no = (ImageView) view.findViewById(R.id.iv_confirm_wink_no);
		ImageView iv_confirm_wink_yes = (ImageView) view.findViewById(R.id.iv_confirm_wink_yes);
		CheckBox dontPromptCheckBox = (CheckBox) view.findViewById(R.id.cb_confirm_wink_dont_prompt);
		
		// The fragment handles these clicks itself in onClick, which dispatches on the view id.
		iv_confirm_wink_no.setOnClickListener(this);
		iv_confirm_wink_yes.setOnClickListener(this);
		dontPromptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				// Forwarded on every toggle, separately from the preference that is written only
				// when yes is tapped.
				iConfirmWink.checkedDontPrompt(isChecked);
			}
		});
		
		// Root clicks match neither id in onClick, so they fall through to the base class handler.
		view.findViewById(R.id.rl_wink_root).setOnClickListener(this);
		// This is the same view as dontPromptCheckBox; it is kept in a field so onClick can read
		// its checked state.
		cb_confirm_wink_dont_prompt = (CheckBox) view.findViewById(R.id.cb_confirm_wink_dont_prompt);
		
	}
	
	private void startWinkAnimation() {
		AudioPlayerAnimation.getInstance().play(getActivity(), R.raw.wink);
		// Creating frame animation
		AnimationDrawable frameAnimation = (AnimationDrawable) iv_confirm_wink_image.getBackground();
		frameAnimation.start();
	}
	
	/*
	 * Stops the previous animation and resets the background so the animation can run again.
	 */
	private void resetWinkAnimation() {
		try {
			// Stopping, clearing and setting the background again installs a fresh
			// AnimationDrawable, so the next start plays from the first frame; any exception is
			// only printed, so startWinkAnimation still runs afterwards.
			AnimationDrawable frameAnimation = (AnimationDrawable) iv_confirm_wink_image.getBackground();
			frameAnimation.stop();
			iv_confirm_wink_image.setBackgroundResource(android.R.color.transparent);
			iv_confirm_wink_image.setBackgroundResource(R.drawable.confirm_wink_animation);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/*
	 * Send wink to the user after some delay ( Let play audio before send request. ) 
	 */
	private void sendWinkWithDelay() {
		// The 883 ms delay lets the wink sound play before the callback sends the request.
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  iConfirmWink.sendWink();
          }
        }, 883);        
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_confirm_wink_no:
			iConfirmWink.canceled();
			break;
		case R.id.iv_confirm_wink_yes:
			// The reset must come before the start, or start would act on the old, already played
			// drawable.
			resetWinkAnimation();
			startWinkAnimation();
			sendWinkWithDelay();		
			boolean isCheck =  cb_confirm_wink_dont_prompt.isChecked();
			// The stored flag is the inverse of the checkbox: a checked "don't prompt" box saves
			// false, so confirmation is no longer required.
			prefs.setIsWinkConfirmationRequire(!isCheck);
			break;
		default:
			super.onClick(v);
			break;
		
		}
	}
}

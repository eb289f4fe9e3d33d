/*
 * Shows a confirmation screen for sending a self-destruct item, driven by an IConfirmSelDestruct
 * listener that arrives through the arguments and is told on launch, on No and on Yes. Yes
 * restarts the frame animation and sound, saves the don't-prompt choice and queues a delayed send;
 * the send calls the listener's onClickYes and then removes three fragments by tag. Non-premium
 * profiles also see a remaining count and a get-more link that swaps in the premium subscription
 * dialog.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.IConfirmSelDestruct;
import com.garlador.aviddev.util.AudioPlayerAnimation;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;

/**
 * SelfDestructAnimationFragment class is used to show the animation on confirmation
 * of sending self destruct image.
 */
@SuppressLint("NewApi")
public class SelfDestructAnimationFragment extends
        AvidBaseFragment {

    private ImageView iv_confirm_SelfDes_image;
    private CheckBox cb_confirm_self_des_dont_prompt;
    private PreferenceKeeper prefs;
    private IConfirmSelDestruct iConfirmSelfDes;

    private View view;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must come under the key iConfirmSelfDes, because onActivityCreated and the
        // No and Yes branches call it without a null check.
        Bundle b = getArguments();
        if (b != null)
            iConfirmSelfDes = (IConfirmSelDestruct) b.getParcelable("iConfirmSelfDes");
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_confirm_self_destruct,
                container, false);

        prefs = PreferenceKeeper.getInstance();
        PreferenceKeeper.getProfile();
        initUi();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views are already wired when the listener hears of the
        // launch.
        iConfirmSelfDes.onLaunch();
    }

    private void initUi() {
        view.findViewById(R.id.tv_self_des_get_more).setOnClickListener(this);
        iv_confirm_SelfDes_image = (ImageView) view
                .findViewById(R.id.iv_confirm_self_des_image);
        ImageView confirmSelfDesNoImageView = (ImageView) view.findViewById(R.id.iv_confirm_self_des_no);
        ImageView confirmSelfDesYesImageView = (ImageView) view.findViewById(R.id.iv_confirm_self_des_yes);
        confirmSelfDesNoImageView.setOnClickListener(this);
        confirmSelfDesYesImageView.setOnClickListener(this);
        view.findViewById(R.id.rl_self_des_root).setOnClickListener(this);
        cb_confirm_self_des_dont_prompt = (CheckBox) view
                .findViewById(R.id.cb_confirm_self_des_dont_prompt);
        
        Profile profile = PreferenceKeeper.getProfile();
        
        // The remaining count is 10 minus the profile's sdQuota; for example a quota of 3 shows 7.
        final int count = 10 - profile.getSdQuota();
        Logger.INFO("COUNT", "count : "+count);
        
        TextView self_des_count = (TextView) view.findViewById(R.id.self_des_count);
        // When getPm is true the count and the get-more link become INVISIBLE, which keeps their
        // space. Otherwise the count string resource is filled with the number as text and
        // rendered as HTML.
        if (profile.getPm()) {
            self_des_count.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.tv_self_des_get_more).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.tv_self_des_get_more).setVisibility(View.VISIBLE);
            self_des_count.setText(Html.fromHtml(getActivity().getString(R.string.self_des_text_count, ""+count)));
        }
    }

    private void startSelfDesAnimation() {
        // Sound starts first, then the frame animation held as the image's background, which must
        // be an AnimationDrawable for the cast to work.
        AudioPlayerAnimation.getInstance().play(getActivity(),
                R.raw.self_destruct);
        AnimationDrawable frameAnimation = (AnimationDrawable) iv_confirm_SelfDes_image
                .getBackground();
            frameAnimation.start();
    }

    private void resetSelfDesAnimation() {
        try {
            AnimationDrawable frameAnimation = (AnimationDrawable) iv_confirm_SelfDes_image
                    .getBackground();
            frameAnimation.stop();
            // Setting transparent first is needed because setBackgroundResource returns early when
            // given the id it already holds. The second call then loads a fresh drawable, so the
            // next start plays from the first frame.
            iv_confirm_SelfDes_image.setBackgroundResource(android.R.color.transparent);
            iv_confirm_SelfDes_image.setBackgroundResource(R.drawable.confirm_self_destruct_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delays the send by 1800 ms so the sound and animation can play before onClickYes fires and
     * the three screens are removed. A repeated Yes replaces the pending send and No cancels it,
     * so at most one send is queued; it is not cancelled if the fragment goes away earlier.
     */
    private void sendSelfDesWithDelay() {
    	
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	iConfirmSelfDes.onClickYes();
                removeFragment();
            }
        }, 1800);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_confirm_self_des_no:
            // Cancels a send queued by an earlier Yes and silences the sound before the listener
            // handles the refusal.
            handler.removeCallbacksAndMessages(null);
            AudioPlayerAnimation.getInstance().stop();
            iConfirmSelfDes.onClickNo();
            break;
        case R.id.iv_confirm_self_des_yes:
            // Reset comes before start so that a second Yes replays from the beginning. The
            // delayed send is queued after both.
            resetSelfDesAnimation();
            startSelfDesAnimation();
            sendSelfDesWithDelay();
            boolean isCheck = cb_confirm_self_des_dont_prompt.isChecked();
            // Stores the inverse of the checkbox: a ticked don't-prompt box saves false.
            prefs.setIsSelfDesConfirmationRequire(isCheck ? false : true);
            break;
        case R.id.tv_self_des_get_more:
        		// Leaving for the premium offer stops the sound and drops the three confirmation
        		// fragments and the camera fragment. It then places the subscription dialog in the
        		// fourth layout, with zero for every animation argument.
        		AudioPlayerAnimation.getInstance().stop();
        		removeFragment();
        		removeFragmentWithAnimation("CAMERA_OPEN_FRAGMENT");
        		replaceFragment(R.id.activity_avid_base_no_footer_fourth_layout, "PREMIUM_SUB_DIALOG_FRAGMENT", "S1", new PremiumSubDialogFragment(), 0, 0, 0, 0, true, false);
            break;
        default:
            break;
        }

    }

    /**
     * Public, and also called from the delayed send after onClickYes; the tags are removed in this
     * order.
     */
    public void removeFragment() {
        removeFragmentWithAnimation("SELF_DESTRUCT_ANIMATION_FRAGMENT");
        removeFragmentWithAnimation("PRIVATELIBPROFILEFRAGMENT");
        removeFragmentWithAnimation("SELF_DESTRUCT_UI_FRAGMENT");
    }
}

/*
 * Plays one animated sticker, chosen by index, in one of two modes. With an IStickers listener it
 * shows a confirmation layout. There Yes saves the don't-prompt choice and reports the sticker as
 * a one-based number, and No removes the fragment. Without a listener it uses the adapter layout
 * and removes itself after a delay. In both modes only the chosen child of the root layout stays
 * visible, its background comes from the drawable table in onViewCreated, and the animation starts
 * 500 ms after onActivityCreated.
 */
package com.garlador.aviddev.subfragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.IStickers;
import com.garlador.aviddev.util.PreferenceKeeper;

public class StickerAnimationFragment extends AvidBaseFragment {

    private CheckBox cb_confirm_stickers_dont_prompt;
    private View view;
    private PreferenceKeeper prefs;
    private LinearLayout ll_sticker_root;
    private ImageView iv_stickers_animation_image;
    private ImageView iv_confirm__stickers_yes;
    private ImageView iv_confirm__stickers_no;
    /**
     * Frame animations indexed by sticker position, 25 entries. Indexes 0 to 12 are plain stickers
     * and 13 to 24 the pre ones, and the index must also match a child of the root layout.
     */
    private int[] drawable = {
            R.drawable.animation_smile_stickers,
            R.drawable.animation_wink_stickers,
            R.drawable.animation_jokes_stickers,
            R.drawable.animation_shy_stickers,
            R.drawable.animation_love_stickers,
            R.drawable.animation_kiss_stickers,
            R.drawable.animation_cries_stickers,
            R.drawable.animation_angry_stickers,
            R.drawable.animation_surprise_stickers,
            R.drawable.animation_saint_stickers,
            R.drawable.animation_evil_stickers,
            R.drawable.animation_indiference_stickers,
            R.drawable.animation_glasses_stickers,
            R.drawable.animation_pre_air_dance_stickers,
            R.drawable.animation_pre_beer_stickers,
            R.drawable.animation_pre_mouth_stickers,
            R.drawable.animation_pre_excited_stickers,
            R.drawable.animation_pre_dance_stickers,
            R.drawable.animation_pre_gas_stickers,
            R.drawable.animation_pre_sado_stickers,
            R.drawable.animation_pre_tanga_stickers,
            R.drawable.animation_pre_fapfap_stickers,
            R.drawable.animation_pre_gay_stickers,
            R.drawable.animation_pre_toy_stickers,
            R.drawable.animation_pre_finger_stickers,

    };

    private int position;
    private AnimationDrawable frameAnimation;
    private IStickers iStickers;
    private long timeDelay;
    
    public StickerAnimationFragment() {

    }

    /**
     * Positions above 13 wait 3000 ms before self-removal and the rest 1800 ms; for example 14
     * gives 3000 and 13 gives 1800. The no-argument constructor leaves timeDelay at 0, position at
     * 0 and the listener null.
     */
    public StickerAnimationFragment(int postion,  IStickers iStickers) {
    position = postion;
    this.iStickers = iStickers;
    if(postion > 13){
    timeDelay = 3000;
    }else{
    timeDelay = 1800;
    }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceKeeper.getInstance();
        // A listener selects the confirmation layout with Yes and No wired. Without one, the
        // adapter layout is used and no buttons are wired.
        if(iStickers != null){
        view = inflater.inflate(R.layout.fragment_stickers_animation, container, false);
        view.findViewById(R.id.root_sticker_pre).setOnClickListener(this);
        initUi();
        registerListner();
        }else{
        view = inflater.inflate(R.layout.fragment_stickers_animation_adapter, container, false);
        ll_sticker_root = (LinearLayout) view.findViewById(R.id.ll_sticker_animation_root_adapter);
        view.findViewById(R.id.root_sticker_pre).setOnClickListener(this);
        setStickerUI();
        }
        return view;
    }

    /**
     * Indexes the table directly, so a position outside 0 to 24 throws.
     */
    private int getAnimationDrawable(int position){
        return drawable[position];
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Relies on setStickerUI having found the child at position. The background is set first
        // and then read back as the AnimationDrawable that startStickerAnimation runs.
        iv_stickers_animation_image.setBackgroundResource(getAnimationDrawable(position));
        frameAnimation = (AnimationDrawable) iv_stickers_animation_image.getBackground();

    }
    
    private void endAnimation(){
    	iv_stickers_animation_image.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				removeFragmentWithAnimation("STICKERS_ANIMARION_FRAGMENT");
				
			}
		}, timeDelay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Starts half a second after the activity is ready. Self-removal is scheduled only in the
        // listener-less mode, so the fragment lives 500 ms plus timeDelay there, for example 2300
        // ms when timeDelay is 1800.
        iv_stickers_animation_image.postDelayed(new Runnable() {

            @Override
            public void run() {
                startStickerAnimation();
                if(iStickers == null){
                endAnimation();
                }
            }
        }, 500);

    }

    private void initUi() {
        ll_sticker_root = (LinearLayout) view.findViewById(R.id.ll_sticker_animation_root);
        iv_confirm__stickers_yes = (ImageView) view.findViewById(R.id.iv_confirm__stickers_yes);
        iv_confirm__stickers_no = (ImageView) view.findViewById(R.id.iv_confirm__stickers_no);
        cb_confirm_stickers_dont_prompt = (CheckBox) view
                .findViewById(R.id.cb_confirm_stickers_dont_prompt);

        setStickerUI();
    }

    private void setStickerUI() {
        // Every other child gets GONE, so the shown one takes the whole layout; it becomes the
        // image all later calls use.
        for (int i = 0; i < ll_sticker_root.getChildCount(); i++) {
            if (i == position) {
                iv_stickers_animation_image = (ImageView) ll_sticker_root.getChildAt(position);
                iv_stickers_animation_image.setVisibility(View.VISIBLE);
            } else {
                ll_sticker_root.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    private void registerListner() {
        iv_confirm__stickers_yes.setOnClickListener(this);
        iv_confirm__stickers_no.setOnClickListener(this);
    }

    private void startStickerAnimation() {
        if(frameAnimation != null){
            frameAnimation.start();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_confirm__stickers_yes:
            boolean isCheck = cb_confirm_stickers_dont_prompt.isChecked();
            // Saves the inverse of the checkbox, so ticking don't-prompt turns the confirmation
            // off.
            prefs.setIsStickersAnimationConfirmationRequired(!isCheck);
            // Pre-increment turns the zero-based index into the one-based number the listener
            // receives, so 0 becomes 1. The field stays incremented.
            iStickers.onClickStickers(++position);
            break;
        case R.id.iv_confirm__stickers_no:
            // No only removes this fragment by its tag; the listener is not told.
            removeFragmentWithAnimation("STICKERS_ANIMARION_FRAGMENT");
            break;
        default:
            break;
        }
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Dropped here; startStickerAnimation checks for null, so a delayed start that runs after
        // the view is destroyed does nothing.
        frameAnimation = null;
    }

}

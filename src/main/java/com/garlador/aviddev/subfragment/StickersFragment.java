/*
 * Shows a grid of stickers and turns a tap into an IStickers listener call. onCreateView reads the
 * premium flag, and onActivityCreated then builds the image list from it and hands the list to
 * StickersViewAdapter. The list holds 13 regular stickers looked up by name, plus 11 premium ones
 * when getPm is true. A tap opens the premium offer, opens StickerAnimationFragment for
 * confirmation, or reports the sticker directly, depending on that flag and the stored
 * confirmation preference.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.intrface.IStickers;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.viewadapter.StickersViewAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Built by the chat through the listener constructor. The system recreates it through the
 * no-argument constructor, without the listener, and it then closes itself.
 */
@SuppressLint("ValidFragment")
public class StickersFragment extends AvidBaseFragment implements AdapterView.OnItemClickListener {

    private View view;
    private PreferenceKeeper pref;
    private GridView gridview_stickers;
    private List<Integer> mStickersImage;
    private StickersViewAdapter mStickersViewAdapter;
    private Boolean isPm;
    private IStickers iStickers;
    
    public StickersFragment() {
		super();
	}

    public StickersFragment(IStickers iStickers) {
		super();
		this.iStickers = iStickers;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        new Handler();
        super.onCreate(savedInstanceState);
        // Without a listener the fragment removes itself by tag here.
        if (iStickers == null) {
            removeFragmentWithAnimation("STICKERS_FRAGMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_stickers, container, false);
        pref = PreferenceKeeper.getInstance();
        isPm = PreferenceKeeper.getProfile().getPm();
        setUIData();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setImageList();
        setAdapterData();
    }
    
    /**
     * Reads the public static int field of that name from R.drawable by reflection, hence
     * getInt(null). Any failure, such as an unknown name, is logged and gives -1.
     */
    public int getResStickersId(String drawableName)
    {
        int i;
    try {
        Class<R.drawable> res = R.drawable.class;
        Field field = res.getField(drawableName);
        i = field.getInt(null);
        }
    catch (Exception e) {
        Logger.ERROR("COUNTRYPICKER", "Failure to get drawable id.", e);
        i= -1;
        }
    return i;
  } 

    private void setImageList() {
    	mStickersImage = new ArrayList<Integer>();
    	// Builds the names _sticker_1 to _sticker_13. A lookup that fails adds -1 to the list
    	// rather than stopping the loop.
    	for(int i =0; i<13; i++){
    	mStickersImage.add(getResStickersId("_sticker_"+ (i+1)));
        }
    	
    	// isPm is set in onCreateView, which runs before onActivityCreated calls this, and is
    	// unboxed here. A premium profile gets 11 more ids, 24 in total.
    	if(isPm){
        	mStickersImage.add(R.drawable._premium_sticker_1);
        	mStickersImage.add(R.drawable._premium_sticker_2);
        	mStickersImage.add(R.drawable._premium_sticker_3);
        	mStickersImage.add(R.drawable._premium_sticker_4);
        	mStickersImage.add(R.drawable._premium_sticker_5);
        	mStickersImage.add(R.drawable._premium_sticker_6);
        	mStickersImage.add(R.drawable._premium_sticker_7);
        	mStickersImage.add(R.drawable._premium_sticker_8);
        	mStickersImage.add(R.drawable._premium_sticker_9);
        	mStickersImage.add(R.drawable._premium_sticker_11);
        	mStickersImage.add(R.drawable._premium_sticker_12);
    	}
    }

    private void setUIData() {
        gridview_stickers = (GridView) view.findViewById(R.id.gridview_stickers);
        view.findViewById(R.id.iv_cross_stickers).setOnClickListener(this);
        // The image layout gets this listener too, but onClick has no branch for it, so its taps
        // reach the default case and do nothing.
        view.findViewById(R.id.rl_image_layout).setOnClickListener(this);

    }

    private void setAdapterData() {
        mStickersViewAdapter = new StickersViewAdapter(this, (AvidFragmentBaseActivity) getActivity(), mStickersImage);
        gridview_stickers.setAdapter(mStickersViewAdapter);
        gridview_stickers.setOnItemClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For non-premium profiles, a tap on the adapter's last cell closes the grid, reports -1
        // to the listener and opens the premium dialog. With a count of 14, for example, position
        // 13 matches.
        if (!isPm && mStickersViewAdapter.getCount() == (position + 1) ) {
        	  removeFragmentWithAnimation("STICKERS_FRAGMENT");
        	  iStickers.onClickStickers(-1);
              replaceFragment(R.id.activity_avid_base_no_footer_third_layout, "PREMIUM_SUB_DIALOG_FRAGMENT", "", new PremiumSubDialogFragment(), R.anim.animation_up,
                    R.anim.animation_down, 0, 0, true, false);
            
        }else if(pref.isStickersAnimationConfirmationRequired()){
           // When confirmation is required, the zero-based position goes to
           // StickerAnimationFragment, which adds one itself on Yes.
           replaceFragment(R.id.activity_avid_base_no_footer_third_layout, "STICKERS_ANIMARION_FRAGMENT", "", new StickerAnimationFragment(position,iStickers), R.anim.animation_up,
                    R.anim.animation_down, R.anim.animation_up, R.anim.animation_down, true, false);
        }else{
            // Without confirmation the sticker is reported at once as a one-based number, the same
            // value StickerAnimationFragment sends.
            iStickers.onClickStickers(position + 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_cross_stickers:
        	// The cross only notifies the listener and does not remove this fragment here.
        	iStickers.onCancelStickers();
            break;
        default:
            break;
        }
    }
   
}

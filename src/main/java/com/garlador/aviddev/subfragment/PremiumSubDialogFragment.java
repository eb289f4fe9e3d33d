/*
 * Shows a premium subscription prompt with a close control and a see-all-plans control.
 * onCreateView inflates the layout and setUI registers the fragment itself as the click listener
 * for both, so onClick routes by view id. Closing removes the prompt, while see-all-plans removes
 * it and then opens PremiumSubSeeAllPlansFragment in the base body layout.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlador.aviddev.R;
import com.garlador.aviddev.fragment.AvidBaseFragment;

@SuppressLint("ValidFragment")
public class PremiumSubDialogFragment extends AvidBaseFragment {

    /**
     * Set in onCreateView; setUI depends on it being inflated first.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_pre_sub_dialog, container, false);
        setUI();
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void setUI() {
        view.findViewById(R.id.iv_sub_dia_cross).setOnClickListener(this);
        view.findViewById(R.id.tv_sub_dia_see_all_plans).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_sub_dia_cross:
                // The same tag string is used on both branches and has to match the tag the prompt
                // was added under.
                removeFragmentWithAnimation("PREMIUM_SUB_DIALOG_FRAGMENT");
                break;
            case R.id.tv_sub_dia_see_all_plans:
                removeFragmentWithAnimation("PREMIUM_SUB_DIALOG_FRAGMENT");
                // Runs after the removal, putting the plans fragment into
                // base_fragment_body_layout under its own tag.
                replaceFragment(R.id.base_fragment_body_layout, "PREMIUM_SUB_SEE_APP_PLANS_FRAGMENT", "", new PremiumSubSeeAllPlansFragment(), 0, 0, 0, 0, true, false);
                break;
        }
    }
}

/*
 * Lists the stored profile's purchase entries from getPmData through CurrentSubsAdapter. It also
 * wires an upgrade link that opens the all-plans screen in the main body layout.
 */
package com.garlador.aviddev.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.InAppPurchaseDetail;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.view.CustomTextView;
import com.garlador.aviddev.viewadapter.CurrentSubsAdapter;

import java.util.List;

public class SubscriptionSeeCurrentPlanFragment extends AvidBaseFragment {

    private View view;
    private List<InAppPurchaseDetail> pmData ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.subscription_see_current_plan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has stored the inflated view in the field that initViewControls
        // searches.
        initViewControls();
    }

    private void initViewControls(){
        ListView subsList = (ListView) view.findViewById(R.id.subs_list);
        CustomTextView tv_upgrade_plan = (CustomTextView) view.findViewById(R.id.tv_upgrade_plan);
        // The purchase list is read from the stored profile when the view is created.
        pmData = PreferenceKeeper.getProfile().getPmData();
        subsList.setAdapter(new CurrentSubsAdapter(getActivity(), pmData));

        tv_upgrade_plan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAllPlansFragment();
            }
        });
    }

    private void openAllPlansFragment(){
        // Replaces the body layout's content with the all-plans fragment under its tag, with zero
        // for every animation argument.
        replaceFragment(R.id.base_fragment_body_layout, "PREMIUM_SUB_SEE_APP_PLANS_FRAGMENT", "",
                new PremiumSubSeeAllPlansFragment(), 0, 0, 0, 0, true, false);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}

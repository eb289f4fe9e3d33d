/*
 * Checks the premium flow end to end: a premium-only screen offers plans, a purchase succeeds only
 * after BillingServiceStandIn allows that plan, and a successful one sets the pm flag both in
 * PreferenceKeeper's profile and on the backend. It also checks that the premium prompt appears on
 * the fifth start, and that an install-referrer broadcast resets the launcher badge. The tests
 * share the backend and BillingServiceStandIn's state, so the billing state is reset before it is
 * relied on.
 */
package com.garlador.aviddev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.garlador.aviddev.activity.AvidFragmentBaseActivity;
import com.garlador.aviddev.subfragment.PremiumSubDialogFragment;
import com.garlador.aviddev.subfragment.PremiumSubSeeAllPlansFragment;
import com.garlador.aviddev.subfragment.SubscriptionSeeCurrentPlanFragment;
import com.garlador.aviddev.util.BedgeUtil;
import com.garlador.aviddev.util.PreferenceKeeper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PremiumJobsTest extends AppTestBase {

    @Test
    public void plansAreBoughtOnlyWhenPaidAndThenOpenPremiumFeatures() throws Exception {
        // Clears any purchase permission left by earlier tests, so the first month click below
        // fails whatever order the tests run in.
        BillingServiceStandIn.resetForTest();
        String me = backend.seedProfile("Payer", "+15550150001", 41.20, 141.10);
        AvidFragmentBaseActivity a = signIn("+15550150001");

        // a premium-only feature (the filter's own location) offers the plans instead
        openFilterLocation(a);
        assertTrue(fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
        a.findViewById(R.id.tv_sub_dia_see_all_plans).performClick();
        idle();
        PremiumSubSeeAllPlansFragment plans = (PremiumSubSeeAllPlansFragment) fragment(a, R.id.base_fragment_body_layout);
        // All six plan durations, from one day to one year, must be offered.
        for (int id : new int[] {R.id.text_day, R.id.text_three_day, R.id.text_week, R.id.text_month, R.id.text_six_month, R.id.text_year}) {
            assertEquals(View.VISIBLE, plans.getView().findViewById(id).getVisibility());
        }

        // unpaid: the purchase fails and nothing is reported
        plans.getView().findViewById(R.id.text_month).performClick();
        idle();
        // The same fragment instance still in the body means the failed purchase did not navigate
        // anywhere.
        assertSame(plans, fragment(a, R.id.base_fragment_body_layout));
        assertFalse(PreferenceKeeper.getProfile().getPm());
        assertTrue(backend.actAs(me, "GET", "/user/profile/" + me, null).contains("\"pm\":false"));

        // paid: reported to the backend, the current plan is shown and the feature opens
        BillingServiceStandIn.allowPurchaseForTest("month");
        plans.getView().findViewById(R.id.text_month).performClick();
        // The purchase completes asynchronously, so this polls instead of relying on idle().
        waitFor("current plan", () -> fragment(a, R.id.base_fragment_body_layout) instanceof SubscriptionSeeCurrentPlanFragment);
        assertTrue(PreferenceKeeper.getProfile().getPm());
        assertTrue(backend.actAs(me, "GET", "/user/profile/" + me, null).contains("\"pm\":true"));
        ListView current = (ListView) a.findViewById(R.id.subs_list);
        assertTrue(((TextView) current.getAdapter().getView(0, null, current).findViewById(R.id.plan)).getText().toString()
                .startsWith("Month - Expires on "));

        // Leaving through the map tab and reopening the filter now shows the editable layout
        // instead of the plans dialog.
        a.findViewById(R.id.footer_tab_map).performClick();
        idle();
        openFilterLocation(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_filter_editable_layout).getVisibility());
    }

    @Test
    public void premiumPromptComesOnTheFifthStart() {
        backend.seedProfile("Prompted", "+15550150002", 41.30, 141.20);
        AvidFragmentBaseActivity a = signIn("+15550150002");
        // signIn counts as start 1, and each pass launches a new activity. Traced: starts 2, 3 and
        // 4 expect no dialog, start 5 expects it, and start 6 expects none again.
        for (int start = 2; start <= 6; start++) {
            a = next(launch(), AvidFragmentBaseActivity.class);
            assertEquals("start " + start, start == 5,
                    fragment(a, R.id.activity_avid_base_no_footer_second_layout) instanceof PremiumSubDialogFragment);
        }
    }

    @Test
    public void installBroadcastClearsTheBadge() {
        Application app = RuntimeEnvironment.getApplication();
        // A non-zero count is set first, so a later reset to 0 can be told apart from no change.
        BedgeUtil.setBadge(app, 3);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast recorded on the application is checked.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // The default of -1 keeps a missing extra from passing as 0.
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    /**
     * idle() after each click lets the fragment transaction run before the next view lookup.
     */
    private static void openFilterLocation(AvidFragmentBaseActivity a) {
        a.findViewById(R.id.base_header_filter).performClick();
        idle();
        a.findViewById(R.id.fragment_filter_location_textview).performClick();
        idle();
    }
}

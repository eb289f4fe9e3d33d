/*
 * Shows six subscription plans and sells the one the user taps through in-app billing, then
 * reports the purchase to the server and marks the stored profile premium. When the activity is
 * created, the fragment wires the plan labels to its click handler and starts the billing helper's
 * asynchronous setup. A tap first checks for an active profile, then starts a purchase flow for
 * the matching SKU, stamped with a fresh random payload. A successful purchase whose payload
 * matches is consumed and sent to the server with a plan number. The server's reply updates the
 * saved profile and opens the user cart.
 */
package com.garlador.aviddev.subfragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garlador.aviddev.R;
import com.garlador.aviddev.api.output.ErrorObject;
import com.garlador.aviddev.api.output.PremiumOutput;
import com.garlador.aviddev.db.model.Profile;
import com.garlador.aviddev.fragment.AvidBaseFragment;
import com.garlador.aviddev.fragment.helper.ProfileFragmentHelper;
import com.garlador.aviddev.httpClient.AppHttpRequest;
import com.garlador.aviddev.httpClient.AppRequestBuilder;
import com.garlador.aviddev.httpClient.AppResponseListener;
import com.garlador.aviddev.httpClient.AppRestClient;
import com.garlador.aviddev.util.IabHelper;
import com.garlador.aviddev.util.IabResult;
import com.garlador.aviddev.util.Inventory;
import com.garlador.aviddev.util.Logger;
import com.garlador.aviddev.util.PreferenceKeeper;
import com.garlador.aviddev.util.Purchase;

import java.math.BigInteger;
import java.security.SecureRandom;

@SuppressLint("ValidFragment")
public class PremiumSubSeeAllPlansFragment extends AvidBaseFragment {
	private View view;
	private static final String TAG = PremiumSubSeeAllPlansFragment.class
			.getSimpleName();
	
	private TextView textDay;
	private TextView textThreeDay;
	private TextView textWeek;
	private TextView textMonth;
	private TextView textSixMonth;
	private TextView textYear;
	private static final String SKU_ONE_DAY = "daily";
	private static final String SKU_THREE_DAY = "three_day";
	private static final String SKU_ONE_WEEK = "weekly";
	private static final String SKU_ONE_MONTH = "month";
	private static final String SKU_SIX_MONTH = "six_month";
	private static final String SKU_ONE_YEAR = "year";
	/**
	 * Static and public, so every instance of this fragment and any other class see the same
	 * helper. The callbacks below check it for null before using it.
	 */
	public static IabHelper mHelper;
	/**
	 * One generator serves every payload this class creates.
	 */
	private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();
	/**
	 * Holds the payload from the most recent tap only. A second tap before a purchase finishes
	 * replaces the value that verifyDeveloperPayload expects.
	 */
	private String mDeveloperPayload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_premium_sum_see_all_plans,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The progress bar is hidden only on the setup success path, after the inventory query has
		// started.
		showProgressBar();
		super.onActivityCreated(savedInstanceState);
		// initUi must run before registerListener, which dereferences the TextViews it assigns.
		initUi();
		registerListener();
		initHelpers();
	}

	private void initUi() {
		textDay = (TextView)view.findViewById(R.id.text_day);
		textThreeDay = (TextView)view.findViewById(R.id.text_three_day);
		textWeek = (TextView)view.findViewById(R.id.text_week);
		textMonth = (TextView)view.findViewById(R.id.text_month);
		textSixMonth = (TextView)view.findViewById(R.id.text_six_month);
		textYear = (TextView)view.findViewById(R.id.text_year);
	}

	private void registerListener() {
		textDay.setOnClickListener(this);
		textThreeDay.setOnClickListener(this);
		textWeek.setOnClickListener(this);
		textMonth.setOnClickListener(this);
		textSixMonth.setOnClickListener(this);
		textYear.setOnClickListener(this);
	}

	private void initHelpers() {
		mHelper = new IabHelper(
				getActivity(),
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		mHelper.enableDebugLogging(true);

		try {

			// Setup completes asynchronously. The callback reports failure with a toast, or
			// queries inventory once the helper is usable.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Toast.makeText(getActivity(),
								R.string.sub_error_message,
								Toast.LENGTH_LONG).show();
						return;
					}
					if (mHelper == null){
						Toast.makeText(getActivity(),
								R.string.sub_error_message,
								Toast.LENGTH_LONG).show();
						return;
					}
					// mGotInventoryListener ignores the result, so this query has no visible
					// effect here.
					mHelper.queryInventoryAsync(mGotInventoryListener);
					hideProgressBar();
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Inventory results are not used
		}
	};
	
	
	@Override
	public void onClick(View v) {
		// The returned instance is unused. The profile check that follows is a static call.
		PreferenceKeeper.getInstance();
		// A user without an active profile is sent to profile creation and no purchase starts.
		if(!PreferenceKeeper.isProfileActivate()){
			if(getActivity() != null){
				createProfileFragment();
			}	
		}else{
			// A new payload is made on every tap, even when the tapped view matches no plan.
			mDeveloperPayload = newDeveloperPayload();
			// Each plan uses its own request code, from 1001 for the day plan up to 6001 for the
			// year plan, in steps of 1000.
			switch (v.getId()) {
			case R.id.text_day:
			mHelper.launchPurchaseFlow(getActivity(), SKU_ONE_DAY, 1001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;
			case R.id.text_three_day:
				mHelper.launchPurchaseFlow(getActivity(), SKU_THREE_DAY, 2001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;
			case R.id.text_week:
				mHelper.launchPurchaseFlow(getActivity(), SKU_ONE_WEEK, 3001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;
			case R.id.text_month:
				mHelper.launchPurchaseFlow(getActivity(), SKU_ONE_MONTH, 4001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;
			case R.id.text_six_month:
				mHelper.launchPurchaseFlow(getActivity(), SKU_SIX_MONTH, 5001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;					
			case R.id.text_year:
				mHelper.launchPurchaseFlow(getActivity(), SKU_ONE_YEAR, 6001,
						mPurchaseFinishedListener, mDeveloperPayload);
				break;					
			default:
				break;
			}
		}
		
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase, String data, String signature) {
			if (mHelper == null)
				return;

			// Only a successful purchase whose payload matches reaches the consume and server
			// steps.
			if (result.isFailure()) {
				Logger.INFO("SUBSCRIPTION", "Purchase failed");

				return;
			} else if (!verifyDeveloperPayload(purchase)) {
			} else {

		
				// Consumption runs asynchronously, and its listener does nothing with the outcome.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				
				String sub_token = purchase.getToken();
				
				// give user access to premium content and update the UI
				if (purchase.getSku().equals(SKU_ONE_DAY)) {
					setPremiumUser(1,"daily",sub_token,data,signature);
				}
				else if (purchase.getSku().equals(SKU_THREE_DAY)) {
					setPremiumUser(2,"three_day",sub_token,data,signature);
				}
				else if (purchase.getSku().equals(SKU_ONE_WEEK)) {
					setPremiumUser(3,"weekly",sub_token,data,signature);
				}
				else if (purchase.getSku().equals(SKU_ONE_MONTH)) {
					setPremiumUser(4,"month",sub_token,data,signature);
				}
				else if (purchase.getSku().equals(SKU_SIX_MONTH)) {
					setPremiumUser(5,"six_month",sub_token,data,signature);
				}
				else if (purchase.getSku().equals(SKU_ONE_YEAR)) {
					setPremiumUser(6,"year",sub_token,data,signature);
				}
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
	};

	/**
	 * Sends the plan number with the purchase data and signature to the server. On success, it
	 * writes the premium flag, premium data and expiry from the reply into the saved profile.
	 */
	private void setPremiumUser(int sub_type,String sku,String token,String purchase_data,String signature_data) {
		Logger.INFO("SUBSCRIPTION", "Firing api to make user premium");
		AppHttpRequest req = AppRequestBuilder.setPremium(sub_type,purchase_data,signature_data,
				new AppResponseListener<PremiumOutput>(PremiumOutput.class,
						null) {
					@Override
					public void onSuccess(PremiumOutput premiumOutput,
										  Long serverTime) {
						Logger.INFO("SUBSCRIPTION", "Api response success");
						// The profile is read fresh from preferences and saved back, so the
						// premium state persists beyond this fragment.
						Profile profile = PreferenceKeeper.getProfile();
						profile.setPm(true);

						profile.setPmData(premiumOutput.getPmData());
						Long expireTime = premiumOutput.getExpires();
						profile.setExpires(expireTime);
						PreferenceKeeper.saveProfile(profile);
						// Opens the user cart only after the profile is saved.
						ProfileFragmentHelper
						.openUserCart(PremiumSubSeeAllPlansFragment.this);
					}

					@Override
					public void onError(ErrorObject error) {
						Logger.INFO("SUBSCRIPTION", "Api response error");
						Logger.INFO("ERROR", "Error in setting premium access");
					}
				});
		AppRestClient.getClient().sendRequest(req, TAG);
	}
	
	/**
	 * Returns false when the purchase carries no payload or a payload different from the last one
	 * generated here.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return payload != null && payload.equals(mDeveloperPayload);
	}

	private static String newDeveloperPayload() {
		// Produces 130 random bits written in base 32. That gives at most 26 characters, since
		// 32^26 equals 2^130, and fewer when the leading bits are zero.
		return new BigInteger(130, PAYLOAD_RANDOM).toString(32);
	}
	
@Override
public boolean onBackPressed() {
	return false;
}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy(){
       
       // Releases the shared static helper when this fragment is destroyed.
       if(mHelper != null) mHelper.dispose();
       super.onDestroy();
	}
}

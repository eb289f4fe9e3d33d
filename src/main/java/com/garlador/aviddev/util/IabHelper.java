/*
 * Reports billing results to listeners asynchronously: each public operation posts its work
 * through deliver to a main-thread handler, which drops it once dispose has set the flag. Setup,
 * the inventory query and consume always report success. Only a purchase consults the billing
 * service, and whether that returns a data and signature pair decides between success and an
 * item-unavailable result.
 */
package com.garlador.aviddev.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

/**
 * In-app billing over the billing service. Every listener is called on the main thread after the
 * starting call has returned, and not at all once the helper is disposed. A purchase that does not
 * go through reports a failure with no purchase, data or signature.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private static final String TAG = "IabHelper";

	private final Context mContext;
	/**
	 * Bound to the main looper, so listeners run on the UI thread even when an operation is
	 * started from a background thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mDisposed;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the helper holds no reference to the activity passed
		// in.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		deliver(new Runnable() {
			public void run() {
				// A null result means the purchase did not go through. Otherwise index 0 is the
				// purchase JSON, parsed into a Purchase, and index 1 is its signature.
				String[] bought = BillingServiceStandIn.buy(mContext.getPackageName(), sku, extraData);
				IabResult result = bought == null
						? new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Purchase of " + sku + " did not go through.")
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase of " + sku + " successful.");
				if (mDebugLog) {
					Logger.DEBUG(TAG, result.toString(), null);
				}
				if (bought == null) {
					listener.onIabPurchaseFinished(result, null, null, null);
				} else {
					listener.onIabPurchaseFinished(result, new Purchase(bought[0]), bought[0], bought[1]);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase,
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + "."));
			}
		});
	}

	public void dispose() {
		// Only sets the flag; callbacks already posted still run their wrapper but skip the
		// listener.
		mDisposed = true;
	}

	private void deliver(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				// Checked when the callback runs rather than when it is posted, so a dispose
				// between the starting call and delivery suppresses the listener.
				if (!mDisposed) {
					callback.run();
				}
			}
		});
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info, String data, String signature);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}

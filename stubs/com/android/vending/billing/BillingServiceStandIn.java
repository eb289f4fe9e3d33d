// Stand-in for the Google Play in-app billing service: in memory; nothing is owned and nothing can be bought, unless a test's own call lets a purchase through.
package com.android.vending.billing;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public final class BillingServiceStandIn {
	private static final Set<String> ALLOWED = new HashSet<String>();
	private static int orders;

	private BillingServiceStandIn() {
	}

	/**
	 * Buys sku for the package; returns the purchase data (JSON as Google Play gives it, with the
	 * developer payload echoed) and its signature, or null when the purchase does not go through.
	 */
	public static synchronized String[] buy(String packageName, String sku, String developerPayload) {
		if (!ALLOWED.remove(sku)) {
			return null;
		}
		orders++;
		JsonObject purchase = new JsonObject();
		purchase.addProperty("orderId", "standin." + orders);
		purchase.addProperty("packageName", packageName);
		purchase.addProperty("productId", sku);
		purchase.addProperty("purchaseTime", System.currentTimeMillis());
		purchase.addProperty("purchaseState", 0);
		purchase.addProperty("developerPayload", developerPayload);
		purchase.addProperty("purchaseToken", "standin-token-" + orders);
		// The signature is a plain label, not an RSA signature as Google Play gives.
		return new String[] { purchase.toString(), "standin-signature-" + orders };
	}

	/** Test hook: the next purchase of sku goes through (once). */
	public static synchronized void allowPurchaseForTest(String sku) {
		ALLOWED.add(sku);
	}

	/** Test hook: forgets purchases allowed and not yet made. */
	public static synchronized void resetForTest() {
		ALLOWED.clear();
	}
}

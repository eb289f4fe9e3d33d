/*
 * Parses the purchase data JSON once, in the constructor, and exposes its product id, purchase
 * token and optional developer payload.
 */
package com.garlador.aviddev.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A purchase, read from the purchase data JSON the billing service returns.
 */
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) {
		JsonObject o = JsonParser.parseString(jsonPurchaseInfo).getAsJsonObject();
		mSku = o.get("productId").getAsString();
		mToken = o.get("purchaseToken").getAsString();
		// Only developerPayload is optional and becomes null when absent. A missing productId or
		// purchaseToken makes get return null, so the constructor throws.
		mDeveloperPayload = o.has("developerPayload") ? o.get("developerPayload").getAsString() : null;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}

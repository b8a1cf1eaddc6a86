/* Stand-in for the Google Play in-app billing helper's Purchase: a paid purchase made by the IabHelper stand-in. */
package com.jalvedex.billing3;

public class Purchase {
	public static final int PURCHASED = 0;
	
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;
	
	Purchase(String orderId, String sku, String developerPayload, String originalJson, String signature) {
		this.orderId = orderId;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.originalJson = originalJson;
		this.signature = signature;
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public String getSku() {
		return sku;
	}
	
	public String getDeveloperPayload() {
		return developerPayload;
	}
	
	public String getOriginalJson() {
		return originalJson;
	}
	
	public String getSignature() {
		return signature;
	}
	
	// the stand-in only makes completed purchases
	public int getPurchaseState() {
		return PURCHASED;
	}
	
	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}

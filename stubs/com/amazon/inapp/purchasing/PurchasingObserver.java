/* Stand-in for the Amazon In-App Purchasing SDK's purchasing observer: receives the answer to a purchase request. */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	public void onPurchaseResponse(PurchaseResponse response);
}

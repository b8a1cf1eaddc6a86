/* Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager (the Amazon Appstore): holds the
 * registered observer and answers purchase requests on the calling thread. A purchase is NOT paid
 * unless a test has called markPaidForTest(sku) first; each mark pays for one purchase. */
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.UUID;

public final class PurchasingManager {
	// the one Amazon account of this stand-in store
	static final String USER_ID = "amzn-local-user";
	
	private static PurchasingObserver observer;
	private static final ArrayList<String> paidSkus = new ArrayList<String>();
	private static int requests;
	
	private PurchasingManager() {}
	
	public static synchronized void registerObserver(PurchasingObserver o) {
		observer = o;
	}
	
	/** Test hook: the next purchase of this sku is paid. */
	public static synchronized void markPaidForTest(String sku) {
		paidSkus.add(sku);
	}
	
	/** Test hook: forgets the observer and the paid marks. */
	public static synchronized void resetForTest() {
		observer = null;
		paidSkus.clear();
	}
	
	/** Starts a purchase; its answer goes to the registered observer. Returns the request id. */
	public static String initiatePurchaseRequest(String sku) {
		PurchasingObserver o;
		PurchaseResponse r;
		synchronized (PurchasingManager.class) {
			o = observer;
			// with nobody to tell, a paid mark is kept for a later request
			String token = o != null && paidSkus.remove(sku) ? UUID.randomUUID().toString() : null;
			r = new PurchaseResponse("amzn-req-" + (++requests), USER_ID, sku, token, Item.ItemType.CONSUMABLE);
		}
		if (o != null) {
			o.onPurchaseResponse(r);
		}
		return r.getRequestId();
	}
}

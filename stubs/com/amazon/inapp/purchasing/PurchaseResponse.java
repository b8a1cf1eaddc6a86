/* Stand-in for the Amazon In-App Purchasing SDK's purchase response: the request, the Amazon user,
 * the sku and, when paid, the purchase token. */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	private final String requestId;
	private final String userId;
	private final String sku;
	private final String purchaseToken;
	private final Item.ItemType itemType;
	
	PurchaseResponse(String requestId, String userId, String sku, String purchaseToken, Item.ItemType itemType) {
		this.requestId = requestId;
		this.userId = userId;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.itemType = itemType;
	}
	
	public boolean isSuccessful() {
		return purchaseToken != null;
	}
	
	public String getRequestId() {
		return requestId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getSku() {
		return sku;
	}
	
	public String getPurchaseToken() {
		return purchaseToken;
	}
	
	public Item.ItemType getItemType() {
		return itemType;
	}
}

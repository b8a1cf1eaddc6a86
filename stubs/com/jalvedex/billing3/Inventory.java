/* Stand-in for the Google Play in-app billing helper's Inventory: the purchases owned (paid, not yet consumed). */
package com.jalvedex.billing3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;
	
	Inventory(Map<String, Purchase> owned) {
		purchases = new LinkedHashMap<String, Purchase>(owned);
	}
	
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}
	
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}

/* Stand-in for the Amazon In-App Purchasing SDK's Item: only the item type the callers use. */
package com.amazon.inapp.purchasing;

public class Item {
	public static enum ItemType {
		CONSUMABLE
	}
}

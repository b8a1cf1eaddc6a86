package com.jalvedex.base;

public class Consts {
	private Consts() {}

	/** Google Play purchase states, in the order of their int values. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** The state of that int value, or null for an unknown one. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : null;
		}
	}
}

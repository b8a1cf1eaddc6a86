/* Stand-in for the Google Play in-app billing helper (IabHelper) and the Play store behind it.
 * Setup succeeds; every answer is given on the calling thread. A purchase is NOT paid unless a test
 * has called markPaidForTest(sku) first (each mark pays for one purchase); a paid purchase is owned
 * (it shows in the Inventory) until consumeAsync. The owned purchases are shared by all helpers, as
 * the store's are. Purchase JSON: orderId, packageName, productId, purchaseTime, purchaseState (0),
 * developerPayload, purchaseToken; its signature is Base64(SHA-256(json)), not a Google signature. */
package com.jalvedex.billing3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
	
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	private static final ArrayList<String> paidSkus = new ArrayList<String>();
	private static final LinkedHashMap<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static int orders;
	
	private final String packageName;
	private boolean disposed;
	private int purchaseRequestCode = -1;
	
	public IabHelper(Context ctx, String base64PublicKey) {
		packageName = ctx.getPackageName();
	}
	
	/** Test hook: the next purchase of this sku is paid. */
	public static void markPaidForTest(String sku) {
		synchronized (owned) {
			paidSkus.add(sku);
		}
	}
	
	/** Test hook: forgets the paid marks and the owned purchases. */
	public static void resetForTest() {
		synchronized (owned) {
			paidSkus.clear();
			owned.clear();
		}
	}
	
	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}
	
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		Inventory inventory;
		synchronized (owned) {
			inventory = new Inventory(owned);
		}
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		checkNotDisposed();
		purchaseRequestCode = requestCode;
		Purchase p = null;
		String error = "Purchase not paid: " + sku;
		synchronized (owned) {
			if (owned.containsKey(sku)) {
				error = "Item already owned: " + sku;
			} else if (paidSkus.remove(sku)) {
				p = newPurchase(sku, payload);
				owned.put(sku, p);
			}
		}
		if (p == null) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.NOT_PAID, error), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), p);
		}
	}
	
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		boolean ok;
		synchronized (owned) {
			ok = owned.get(purchase.getSku()) == purchase;
			if (ok) {
				owned.remove(purchase.getSku());
			}
		}
		listener.onConsumeFinished(purchase, ok ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(IabResult.ERROR, "Item not owned: " + purchase.getSku()));
	}
	
	/** The purchase was answered when it was launched: this only claims its request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed || requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseRequestCode = -1;
		return true;
	}
	
	public void dispose() {
		disposed = true;
		purchaseRequestCode = -1;
	}
	
	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed");
		}
	}
	
	private Purchase newPurchase(String sku, String payload) {
		String orderId = "GPA.local-" + (++orders);
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", orderId);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", Purchase.PURCHASED);
			json.put("developerPayload", payload);
			json.put("purchaseToken", UUID.randomUUID().toString());
			String data = json.toString();
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
			return new Purchase(orderId, sku, payload, data, Base64.encodeToString(digest, Base64.NO_WRAP));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to make purchase", e);
		}
	}
}

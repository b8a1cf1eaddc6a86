/*
 * Keeps the delegates to tell when a purchase ends, and gives the no-store answers: billing is
 * unsupported and every purchase fails at once. Both store paths end in onIABFinished.
 * verifyPurchases takes a Google Purchase and sendRequest takes an Amazon one built by
 * AmazonObserver; each hands an encrypted parameter to PPYIABInterfaceBase, and the answer is
 * decrypted and fanned out to every live delegate. initPurchaseDB should run before Amazon
 * purchases arrive, otherwise they carry user id 0.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.base.RR;
import com.jalvedex.billing3.Purchase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Billing without a store: the base of PPYBilling (Google Play) and PPYBillingAmazon,
 * and the fallback when in-app billing is off. Keeps the listening delegates and sends
 * purchases to the game server for verification.
 */
public class PPYBilling15 implements PPYIABInterfaceBase.IABDelegate {
	public static interface BillingDelegate {
		public void onBillingFinished(boolean ok, String productId, String transactionOrError, String payload);
	}
	
	/**
	 * Weak references, so being registered here doesn't keep a delegate alive. Collected entries
	 * are skipped when notifying and pruned on register.
	 */
	protected final ArrayList<WeakReference<BillingDelegate>> listening = new ArrayList<WeakReference<BillingDelegate>>();
	
	// the game user the purchases belong to
	protected int userID;
	
	/**
	 * Adds a delegate at most once. Walking backward lets it remove collected entries by index
	 * while scanning, and an identity match returns early with no duplicate added.
	 */
	public void register(BillingDelegate delegate) {
		if (delegate == null) {
			return;
		}
		for (int i = listening.size() - 1; i >= 0; i--) {
			BillingDelegate d = listening.get(i).get();
			if (d == delegate) {
				return;
			}
			if (d == null) {
				listening.remove(i);
			}
		}
		listening.add(new WeakReference<BillingDelegate>(delegate));
	}
	
	/**
	 * Collected delegates are skipped here but not removed. Every live delegate gets the same
	 * result.
	 */
	protected void notifyDelegates(boolean ok, String productId, String transactionOrError, String payload) {
		for (int i = 0; i < listening.size(); i++) {
			BillingDelegate d = listening.get(i).get();
			if (d != null) {
				d.onBillingFinished(ok, productId, transactionOrError, payload);
			}
		}
	}
	
	public boolean billingSupported() {
		return false;
	}
	
	public void clean() {
		listening.clear();
	}
	
	public void purchase(Activity c, BillingDelegate delegate, String pid, String payload) {
		purchase(c, delegate, pid, false, payload);
	}
	
	/**
	 * Registers the delegate before notifying, so the caller's own delegate hears the failure at
	 * once, on this thread.
	 */
	public void purchase(Activity c, BillingDelegate delegate, String pid, boolean sub, String payload) {
		LogUtils.w("In-app billing is not supported, can't purchase %s", pid);
		register(delegate);
		notifyDelegates(false, pid, "In-app billing is not supported", payload);
	}
	
	public void verifyPurchases(Purchase p) {
		PPYPurchases purchases = new PPYPurchases(p.getOriginalJson(), p.getSignature(), null, p.getDeveloperPayload());
		// The secret goes as the request id, and + "" turns it into a string whatever its type.
		PPYIABInterfaceBase.getInstance().purchaseRequest(purchases.getParam(), purchases.getSecret() + "", this);
	}
	
	public void sendRequest(AmazonIAPData amazonIAPData) {
		// The Amazon request id doubles as the id passed to PPYIABInterfaceBase.
		PPYIABInterfaceBase.getInstance().purchaseRequest(amazonIAPData.getParams(), amazonIAPData.getRequestID(), this);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void initPurchaseDB(int uid) {
		userID = uid;
	}
	
	@Override
	public void onIABFinished(boolean success, String requestId, String response) {
		// A failed request, or an answer that doesn't decrypt and parse to a JSON object, yields
		// null and so the generic Transaction error.
		JSONObject json = success ? LangUtils.parseJsonObject(IOUtils.decrypt(response)) : null;
		if (json == null) {
			notifyDelegates(false, "", "Transaction error", null);
		} else if (json.optInt("status", -1) >= 0) {
			notifyDelegates(true, json.optString("sku"), json.optString("orderId"), null);
		} else {
			notifyDelegates(false, json.optString("sku"), json.optString("error"), null);
		}
	}
	
	/**
	 * Receives Amazon purchase answers: a paid one goes to the game server for verification
	 * (sendRequest), an unpaid one is reported to the delegates as failed.
	 */
	public class AmazonObserver implements PurchasingObserver {
		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			// An unsuccessful response never reaches the server. Delegates hear the failure along
			// with its SKU.
			if (!response.isSuccessful()) {
				notifyDelegates(false, response.getSku(), "Purchase not completed", null);
				return;
			}
			AmazonIAPData data = new AmazonIAPData();
			data.setRequestID(response.getRequestId());
			// Comes from initPurchaseDB; it is 0 if that never ran.
			data.setUserID(userID);
			data.setToken(response.getPurchaseToken());
			data.setSKU(response.getSku());
			data.setAppid(RR.PACKAGE_NAME);
			data.setAmz_userID(response.getUserId());
			data.setItemType(response.getItemType());
			sendRequest(data);
		}
	}
}

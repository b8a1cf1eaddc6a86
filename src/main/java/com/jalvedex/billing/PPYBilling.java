/*
 * Runs in-app billing through IabHelper and sends every purchase to a server check before
 * consuming it. A successful setup marks billing as supported and queries owned items. Those items
 * and newly bought ones go through verifyPurchases, which stores them by order id and sends them
 * to PPYIABInterfaceBase with this object as delegate. onIABFinished finds the purchase by the
 * order id in the decrypted reply and, when approved, consumes it; a successful consumption
 * notifies listeners and drops the entry. Purchase-flow failures, server rejections and failed
 * requests notify listeners with success false.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.base.Consts;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.billing3.IabResult;
import com.jalvedex.billing3.Inventory;
import com.jalvedex.billing3.Purchase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PPYBilling extends PPYBilling15 {
    // The helper object
    private IabHelper mHelper;
    
    /**
     * This is set only inside the asynchronous setup callback, so purchase refuses to run until
     * setup has succeeded.
     */
    private boolean support = false;
    
    static final int RC_REQUEST = 10001;
    
    /**
     * Holds purchases waiting for the server check or for consumption, keyed by order id; an entry
     * leaves only when consumption succeeds or clean runs.
     */
    private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
        
    public PPYBilling(Context con){
    	try{
			mHelper = new IabHelper(con, "");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					LogUtils.d("Setup finished.");
					if (!result.isSuccess()) {
						LogUtils.w("Problem setting up in-app billing: "	+ result);
					}else{
						support = true;
						try{
							// Owned items that have not been consumed are sent for verification
							// again at startup.
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}catch(Exception ee){
							LogUtils.w("failed to query inventory %s", ee);
						}
						
					}
				}
			});
		} catch (Exception e) {
			LogUtils.e(e, "Failed to initialize billing");
		}
    }
    
    @Override
	public boolean billingSupported() {
		return support;
	}
    
    @Override
	public void clean(){
    	listening.clear();
    	purchases.clear();
    	if(mHelper != null)
    		mHelper.dispose();
    	mHelper = null;
    	
    }
    
    @Override
	public void purchase(Activity c, BillingDelegate delegate, String pid, String payload) {
    	purchase(c, delegate, pid, false, payload);
	}
    
    @Override
	public void purchase(Activity c, BillingDelegate delegate, String pid, boolean sub, String payload) {
    	if (billingSupported()) {
    		// The delegate is registered before the flow starts because results are broadcast
    		// later to every registered listener.
    		register(delegate);
    		mHelper.launchPurchaseFlow(c, pid, RC_REQUEST,
                mPurchaseFinishedListener, payload);
		} else {
			// Listeners receive a failure with pid as the product, this text as the error, and a
			// null payload.
			purchaseFailed(pid, "You are not allowed to make payments!");
		}
	}
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogUtils.d("Query inventory finished.");
			if (result.isFailure()) {
				LogUtils.w("Failed to query inventory: " + result);
			}else{
				LogUtils.d("we have item: %s", inventory.getAllOwnedSkus());
				for(String key : inventory.getAllOwnedSkus()){
					verifyPurchases(inventory.getPurchase(key));
				}
    			
			}
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtils.d("Purchase finished: " + result);

            if (result.isFailure()) {
            	LogUtils.d("Error purchasing: %s,%s", result, purchase);
                // The response code, as text, takes the product identifier slot, and the payload
                // is empty.
                purchaseFailed(result.getResponse() + "", result.getMessage(), "");
                return;
            }
            else {
                LogUtils.d("Purchase successful. purchase: " + purchase + " signature: %s", purchase.getSignature());
                // Listeners are not told of success here; they hear of it only after server
                // approval and a successful consumption.
                verifyPurchases(purchase);
            }
        }
    };
	    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	LogUtils.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				LogUtils.d("Consumption successful. Provisioning.");
				// The order id is reported as the transaction id and is also the key used to drop
				// the pending entry.
				String order = purchase.getOrderId();
				purchaseFinished(order, purchase.getSku(), purchase.getDeveloperPayload());
				synchronized(purchases)
				{
					purchases.remove(order);
				}
			} else {
				LogUtils.w("Error while consuming: " + result);
			}

        }
    };

    @Override
	public void verifyPurchases(Purchase p){
		// When an order id is already stored, the first Purchase is kept, but the request is still
		// sent again, which is how initPurchaseDB retries.
		if(!purchases.containsKey(p.getOrderId())){
			synchronized(purchases)
			{
				purchases.put(p.getOrderId(), p);
			}
		}else{
			LogUtils.d("purchase contains purchase for orderid: %s, old p: %s, new p: %s", p.getOrderId(), p, purchases.get(p.getOrderId()));
		}
		LogUtils.d("verify purchase: %s, signature: %s", p, p.getSignature());
		// From here on, purchases is this local object. Its secret, turned into text, becomes the
		// request id, yet onIABFinished matches by orderId instead.
		PPYPurchases purchases = new PPYPurchases(p.getOriginalJson(), p.getSignature(), null, p.getDeveloperPayload());
		PPYIABInterfaceBase.getInstance().purchaseRequest(purchases.getParam(), purchases.getSecret()+"", this);
	}
	
	private void purchaseFinished(String transactionid, String productIdentifier, String payload) {
		if (listening.size() > 0) {
			for (int i=0; i<listening.size(); i++) {
				// Entries whose get() returns null are skipped, not removed.
				if (listening.get(i).get() != null) {
					listening.get(i).get().onBillingFinished(true, productIdentifier, transactionid, payload);
				}
			}
		}
	}
	
	private void purchaseCancel(String pid) {
		LogUtils.w("You've canceled the payment");
	}
	
	private void purchaseFailed(String productIdentifier, String error) {
		purchaseFailed(productIdentifier, error, null);
	}
	
	private void purchaseFailed(String productIdentifier, String error, String payload) {
		if (listening.size() > 0) {
			for (int i=0; i<listening.size(); i++) {
				if (listening.get(i).get() != null) {
					listening.get(i).get().onBillingFinished(false, productIdentifier, error, payload);
				}
			}
		}
	}
	

	@Override
	public void onIABFinished(boolean success, String rid, String response) {
		if(success){
			// The rid argument is not used; the reply must carry the orderId of a stored purchase.
			String data = IOUtils.decrypt(response);
			JSONObject json = LangUtils.parseJsonObject(data);
			if (LogUtils.D) {LogUtils.d("request purchase result: %s", json.toString());}
			int status = json.optInt("status");
			String orderid = json.optString("orderId");
			Purchase pur = purchases.get(orderid);
			
			if(pur != null){
	            // For example, status 0 on a PURCHASED purchase starts consumption, while status
	            // -1 reports the error field, or null when that field is empty.
	            if(status >= 0){
	            	// A non-negative status with any other purchase state does nothing, and the
	            	// purchase stays pending.
	            	if (pur != null && Consts.PurchaseState.valueOf(pur.getPurchaseState())  == Consts.PurchaseState.PURCHASED) {
	    				mHelper.consumeAsync(pur, mConsumeFinishedListener);
	    			}
	            }else{
	            	String error = null;
	            	if(json.optString("error") != null && json.optString("error").length() > 0){
	            		error = json.optString("error");
	            	}
	            	purchaseFailed(pur.getSku(), error, pur.getDeveloperPayload());
	            }
			}else{
				// Replies for unknown order ids are only logged, and listeners are not told.
				LogUtils.w("can't find purchase by: %s", json);
			}
		}else{
			// The product identifier is empty because no purchase can be looked up without a
			// reply.
			purchaseFailed("", "Transaction error");
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void initPurchaseDB(int uid) {
		// Each purchase is already in the map, so verifyPurchases only resends it and the map does
		// not change during the loop; uid is not used.
		for(Purchase p : purchases.values())
			verifyPurchases(p);
	}
}

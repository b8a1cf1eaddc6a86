/*
 * Connects Amazon in-app purchasing to server-side verification. purchase registers the delegate
 * and starts an Amazon purchase request. Each AmazonIAPData passed to sendRequest is stored in the
 * per-user PPYPurchaseDatabase, then sent with PPYIABInterfaceBase.purchaseRequest, with this
 * object as the callback. onIABFinished takes the server reply, removes the stored record on
 * success, decrypts the JSON and notifies each live delegate in the inherited listening list.
 * initPurchaseDB should run before any purchase so records get stored, and on each run it resends
 * records left from earlier sessions; the IabHelper listeners and verifyPurchases use the same
 * server check.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.billing3.IabResult;
import com.jalvedex.billing3.Inventory;
import com.jalvedex.billing3.Purchase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONObject;

public class PPYBillingAmazon extends PPYBilling15{
	
	AmazonIAPData amazonIAPData = null;
	private PPYPurchaseDatabase _adb = null;
	
	private String appID;
	private int papayaid;
	
	PPYBilling15.AmazonObserver observer;
	
	public PPYBillingAmazon(Context con){
		super();
		observer = new AmazonObserver();
		PurchasingManager.registerObserver(observer);
	}
	
	/**
	 * Registers the delegate, then starts the Amazon purchase for pid; sub and payload are not
	 * forwarded, nothing is returned, and delegates hear the outcome later from onIABFinished.
	 */
	@Override
	public void purchase(Activity c, BillingDelegate delegate, String pid, boolean sub, String payload) {
		register(delegate);
		PurchasingManager.initiatePurchaseRequest(pid);
	}
	
	/**
	 * Reopens the per-user store, closing any previous one, and resends each stored record through
	 * the superclass sendRequest, so this class's override does not insert the same request ID a
	 * second time.
	 */
	@Override
	public void initPurchaseDB(int uid) {
		super.initPurchaseDB(uid);
		if(_adb != null) _adb.close();
		_adb = new PPYPurchaseDatabase(uid);
		for(AmazonIAPData d : _adb.getAmazonFromDB()){
			super.sendRequest(d);
		}
	}
	
	
	@Override
	public void sendRequest(AmazonIAPData amazonIAPData){
		AmazonIAPData amz_IAP = new AmazonIAPData(amazonIAPData);
		LogUtils.w("Amazon-IAP  %s",amz_IAP.getRequestID()+"");
		// The row is written before the server request, so the record survives until onIABFinished
		// deletes it; before initPurchaseDB has run, _adb is null and the request is sent without
		// being stored.
		if(_adb != null) _adb.insertPurchase(amz_IAP);
		PPYIABInterfaceBase.getInstance().purchaseRequest(amz_IAP.getParams(), amz_IAP.getRequestID(),this);
	}
	@Override
	public void clean() {
		listening.clear();
		if(_adb != null) _adb.close();
	}	
	
					  
	@Override
	public void onIABFinished(boolean success, String id, String response) {
		// Any successful reply removes the stored record, even when the status below turns out
		// negative; a failed reply keeps it, so the next initPurchaseDB resends it.
		if(success && _adb !=null){
			_adb.deletePurchase(id);
		}
		if(success){
			String data = IOUtils.decrypt(response);
			JSONObject json = LangUtils.parseJsonObject(data);
			if(LogUtils.D) LogUtils.d("request purchase result: %s", json.toString());
			// A missing status defaults to -1, and then delegates are told neither success nor
			// failure; status 0 or above counts as success, with the payload fixed to "1".
			int status = json.optInt("status", -1);
			if(status >= 0){		
				String orderid = json.optString("orderId");
				String sku = json.optString("sku");
				purchaseFinished(orderid, sku, "1");
			}
		}else{
			purchaseFailed("", "Transaction error");
		}
		
	}
	private void purchaseFinished(String transactionid, String productIdentifier,
			String payload) {
		if(listening.size() >0){
			// Entries whose get() returns null are skipped, so only live delegates are called.
			for(int i = 0 ; i< listening.size();i++){
				if(listening.get(i).get() !=null){
					listening.get(i).get().onBillingFinished(true, productIdentifier, transactionid, payload);
				}
			}
		}
	}
	private void purchaseFailed(String productIdentifier, String error) {
		purchaseFailed(productIdentifier, error, null);
		
	}

	private void purchaseFailed(String productIdentifier, String error,
	String payload){
		if(listening.size() >0){
			for(int i = 0 ; i< listening.size();i++){
				if(listening.get(i).get() !=null){
					// The error text goes in the argument slot that purchaseFinished fills with
					// the transaction ID.
					listening.get(i).get().onBillingFinished(false, productIdentifier, error, payload);
				}
			}
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogUtils.d("Query inventory finished.");
			if (result.isFailure()) {
				LogUtils.w("Failed to query inventory: " + result);
				return;
			}
			LogUtils.d("we have item: %s",inventory.getAllOwnedSkus());
			// Each owned SKU is sent for server verification; a failed query returns above without
			// notifying any delegate.
			for(String key :inventory.getAllOwnedSkus()){			
				verifyPurchases(inventory.getPurchase(key));				
			}
		}		
		
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtils.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
			// Only a successful consume reports the purchase, using its order ID, SKU and
			// developer payload; a failure is only logged.
			if (result.isSuccess()) {
				LogUtils.d("Consumption successful. Provisioning.");
				String order = purchase.getOrderId();
				purchaseFinished(order, purchase.getSku(), purchase.getDeveloperPayload());
			} else {
				LogUtils.w("Error while consuming: " + result);
			}
		}
	};

	@Override
	public void verifyPurchases(Purchase p){
		LogUtils.d("verify purchase: %s, signature: %s", p, p.getSignature());
		// No payment list is passed, so getSecret stays 0 and the request ID sent is the string
		// "0".
		PPYPurchases purchases = new PPYPurchases(p.getOriginalJson(), p.getSignature(), null, p.getDeveloperPayload());
		PPYIABInterfaceBase.getInstance().purchaseRequest(purchases.getParam(),purchases.getSecret()+"", this);
	}
}

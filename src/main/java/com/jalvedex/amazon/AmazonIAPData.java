/*
 * Holds one Amazon purchase as plain fields, which PPYBilling15.AmazonObserver fills from a
 * PurchaseResponse. It turns them into the verification parameter that sendRequest hands to the
 * game server, and getRequestID also serves as that request's id.
 */
package com.jalvedex.amazon;

import android.net.Uri;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An Amazon purchase waiting for the game server's verification (kept in PPYPurchaseDatabase).
 */
public class AmazonIAPData {
	private String requestID;
	/**
	 * Game user id. There is no getter, so it leaves the object only through getParams.
	 */
	private int userID;
	private String token;
	private String sku;
	private String appid;
	private String amz_userID;
	private Item.ItemType itemType;
	
	public AmazonIAPData() {
	}
	
	/**
	 * Copies all seven fields one by one.
	 */
	public AmazonIAPData(AmazonIAPData o) {
		requestID = o.requestID;
		userID = o.userID;
		token = o.token;
		sku = o.sku;
		appid = o.appid;
		amz_userID = o.amz_userID;
		itemType = o.itemType;
	}
	
	/**
	 * The verification parameter for the game server (amazonIapValidate?x=...): the purchase as JSON,
	 * encrypted and URL-encoded, as PPYPurchases.getParam does for Google.
	 */
	public String getParams() {
		// A JSONException from the builder is caught, so callers get null instead of an exception.
		try {
			JSONStringer js = new JSONStringer();
			js.object()
				.key("requestid").value(requestID)
				.key("userid").value(userID)
				.key("token").value(token)
				.key("sku").value(sku)
				.key("appid").value(appid)
				.key("amz_userid").value(amz_userID)
				.key("itemType").value(itemType == null ? null : itemType.name())
				.key("packagename").value(RR.PACKAGE_NAME)
				.endObject();
			// The JSON text is encrypted first and then URL-encoded, so it can stand as a query
			// value.
			return Uri.encode(IOUtils.encrypt(js.toString()));
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to construct Amazon purchase parameter");
			return null;
		}
	}
	
	public String getRequestID() {
		return requestID;
	}
	
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	
	public void setUserID(int userID) {
		this.userID = userID;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getSKU() {
		return sku;
	}
	
	public void setSKU(String sku) {
		this.sku = sku;
	}
	
	public String getAppID() {
		return appid;
	}
	
	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getAmz_userID() {
		return amz_userID;
	}
	
	public void setAmz_userID(String amz_userID) {
		this.amz_userID = amz_userID;
	}
	
	public Item.ItemType getItemType() {
		return itemType;
	}
	
	public void setItemType(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}

/*
 * Builds the encrypted, URI-encoded parameter for a server purchase check. It wraps the signed
 * data, signature, optional payments map, package name and payload in one JSON object. The second
 * constructor takes an already built parameter and secret as they are.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchases {
	private String param;
	private String signedData;
	private String signature;
	private HashMap  paymentList;
	private long secret;
	
	String payload;
	public PPYPurchases(String signedData,String signature,HashMap paymentList,String payload){
		this.signedData = signedData;
		this.signature = signature;
		this.paymentList = paymentList;
		this.payload = payload;
		LogUtils.d("purchase payload: %s", payload);
		
		JSONStringer js = new JSONStringer();
		try {
			js.object()
				.key("data").value(signedData)
				.key("signature").value(signature);
			
			if(paymentList!=null){
				JSONStringer j = new JSONStringer();
				j.object();
				Iterator<String> i = paymentList.keySet().iterator();
				while(i.hasNext()){
					String key = i.next();
					JSONStringer v = (JSONStringer)paymentList.get(key);
					j.key(key).value(v);
				}
				// The secret is set only when a payment list is given, and is also written inside
				// the payments object; otherwise it stays 0.
				secret = System.currentTimeMillis();
				j.key("secret").value(secret);
				j.endObject();
				js.key("payments").value(j);
			}
			js.key("packagename").value(RR.PACKAGE_NAME);
			if(payload != null) {
				// The payload is sent under the key "userid" and is left out when null.
				js.key("userid").value(payload);
			}
			js.endObject();
			
			param = Uri.encode(IOUtils.encrypt(js.toString()));
			
		} catch (JSONException e) {			
			// If building the JSON fails, param stays null and getParam returns null.
			LogUtils.e(e, "Failed to construct Purchase Object");
		}
		
		
	}
	public PPYPurchases(String param,long secret){
		this.param = param;
		this.secret = secret;
	}
	public String getParam() {
		return param;
	}
	public long getSecret() {
		return secret;
	}

}

/*
 * Sends a purchase to a server for checking and reports the outcome to an IABDelegate.
 * purchaseRequest picks the server endpoint by store, Amazon or Google. When the config has an
 * "iab_potp" key, the call goes through EngineManager.papaya().send. Otherwise it builds an
 * IABRequest resolved against EngineConfig.IABServer, with this object as the request delegate.
 * The request carries the caller's id and delegate, so the shared callbacks below cast back to
 * IABRequest to route each result.
 */
package com.jalvedex.base;

import com.jalvedex.game.GameUtils;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYIABInterface extends PPYIABInterfaceBase implements URLRequest.RequestDelegate{
	/**
	 * Keeps the caller's id and delegate on the request itself, so one delegate object can serve
	 * many requests at once.
	 */
	public class IABRequest extends URLRequest{
		public String requestId;
		public IABDelegate delegate;
		public IABRequest(@NonNull String _url, String rid, IABDelegate del) {
			try {
				url = GameUtils.url(_url, EngineConfig.IABServer);
				requestId = rid;
				delegate = del;
			} catch (Exception e) {
				LogUtils.w("Failed to create base url :%s", e);
			}
		}
	}
	
	@Override
	public void purchaseRequest(String param, String id, IABDelegate delegate) {
		String server_interface = "google_iab_verify";
		if(EngineConfig.isAmazon){
			server_interface = "amazonIapValidate";
		}
		
		if(EngineConfig.CONFIG.containsKey("iab_potp")){
			EngineManager.papaya().send(173, EngineConfig.GAMEID*100, -1, server_interface, param);
		}else{
			// The parameter becomes the x query value, for example "google_iab_verify?x=abc".
			IABRequest request = new IABRequest(server_interface + "?x=" + param, id, delegate);
			request.setDelegate(this);
			request.start(true);
		}
	}

	// =================================================================================
	// Implements URLRequest.RequestDelegate
	
	@Override
	public void requestFailed(URLRequest failRequest, int statusCode) {
		// Within this class, only IABRequest objects are given this delegate, which is what makes
		// the cast hold.
		final IABRequest r = (IABRequest)failRequest;
		if (r.delegate != null) {
			r.delegate.onIABFinished(false, r.requestId, null);
		}
	}
	
	@Override
	public void requestFinished(final URLRequest finishedRequest) {
		final IABRequest r = (IABRequest)finishedRequest;
		if (r.delegate != null) {
			// Success is handed to the delegate on the UI thread, while failure above is reported
			// on whatever thread calls requestFailed.
			EngineManager.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					String data = IOUtils.decodeData(r.getData(), "UTF-8");
					LogUtils.d("---iab result: %s, %s", data, IOUtils.decrypt(data));
					r.delegate.onIABFinished(true, r.requestId, data);
				}
			});
		}
	}
}

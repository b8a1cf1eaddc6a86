/*
 * Defines the callback that receives a verification result and holds one shared instance. On its
 * first call, getInstance creates that instance through LangUtils.newSubClassInstance from the
 * subclass and base class names; in this base class, purchaseRequest does nothing.
 */
package com.jalvedex.base;

import com.jalvedex.utils.LangUtils;

public class PPYIABInterfaceBase implements PPYKeepClass{
	public static interface IABDelegate {
		public void onIABFinished(boolean success, final String requestId, String response);
	}
	
	private static PPYIABInterfaceBase instance = null;
	
	public static PPYIABInterfaceBase getInstance(){
		if(instance == null){
			instance = (PPYIABInterfaceBase)LangUtils.newSubClassInstance("com.jalvedex.base.PPYIABInterface", "com.jalvedex.base.PPYIABInterfaceBase");
		}
		return instance;
	}
	
	public void purchaseRequest(String url, String id, IABDelegate delegate){
		
	}
}

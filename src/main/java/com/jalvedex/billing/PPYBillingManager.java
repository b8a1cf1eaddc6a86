/*
 * Holds one process-wide billing implementation, chosen at startup, and hands it out statically.
 * initialize must run first, because it also stores the application context that
 * PPYPurchaseDatabase opens its file from.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYBillingManager {
	public static Context _ctx;
	
	public static String SOURCE = "market";
	
	private static PPYBilling15 billing;
	
	private PPYBillingManager() {}
	
	public static void initialize(@NonNull Context c) {
		try {
			// Later calls do nothing while an instance exists. If isAmazon in the game.config
			// asset is "1", the Amazon class is used; otherwise PPYBilling when IntentSender
			// exists and IN_APP_BILLING is on; otherwise plain PPYBilling15.
			if (billing == null) {
				_ctx = c.getApplicationContext();
				String ss = (String)IOUtils.mapFromStream(c.getAssets().open("game.config"), null).get("isAmazon");
				if(ss != null && ss.equals("1")){
					billing = new PPYBillingAmazon(c);
				}else{
					if (LangUtils.existClass("android.content.IntentSender")
						&& BaseConfig.IN_APP_BILLING) {
						billing = new PPYBilling(c);
					}
				}
				
				if (billing == null) {
					billing = new PPYBilling15();
				}
			}
		} catch (Exception e) {
			// If reading the asset throws, the fallback is never reached and getBilling returns
			// null, though _ctx is already set.
			LogUtils.e(e, "Failed to initialize billing");
		}
	}
	public static void initPurchase(@NonNull Context c){
		if (LangUtils.existClass("android.content.IntentSender")
				&& BaseConfig.IN_APP_BILLING) {
				// Unlike initialize, this replaces any existing instance after cleaning it; when
				// the condition fails, the current instance is kept.
				destroy();
				billing = new PPYBilling(c);
			
		}
	}
	
	@CheckForNull
	public static PPYBilling15 getBilling() {
		return billing;
	}
	
	public static void destroy() {
		if (billing != null) {
			billing.clean();
			billing = null;
		}
	}
}

/* Stand-in for the AppFlood ads SDK's AFReferralReceiver: keeps the last install-referrer intent in lastIntent and logs it. */
package com.appflood;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvedex.utils.LogUtils;

public class AFReferralReceiver extends BroadcastReceiver {
	/** The last referrer intent received, null before. */
	public static Intent lastIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastIntent = intent;
		LogUtils.d("AFReferralReceiver(stand-in): referrer %s", intent.getStringExtra("referrer"));
	}
}

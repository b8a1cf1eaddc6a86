/*
 * Stand-in for the Facebook Android SDK's AppEventsLogger: nothing is sent. Each activation and
 * logged event is kept, in order, in the static list EVENTS (readable by tests) and logged.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.jalvedex.utils.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeSet;

public class AppEventsLogger {
	/** Descriptions of what was logged, e.g. "activate:APPID", "event:NAME", "purchase:1.99 USD". */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private final String appId;

	private AppEventsLogger(String appId) {
		this.appId = appId;
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(null);
	}

	public static AppEventsLogger newLogger(Context context, String appId) {
		return new AppEventsLogger(appId);
	}

	public static void activateApp(Context context) {
		record(null, "activate");
	}

	public static void activateApp(Context context, String appId) {
		record(appId, "activate:" + appId);
	}

	public void logEvent(String eventName) {
		record(appId, "event:" + eventName);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		StringBuilder b = new StringBuilder("event:").append(eventName).append(':').append(valueToSum);
		if (parameters != null) {
			for (String k : new TreeSet<String>(parameters.keySet())) b.append(':').append(k).append('=').append(parameters.get(k));
		}
		record(appId, b.toString());
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		record(appId, "purchase:" + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
	}

	private static void record(String appId, String event) {
		EVENTS.add(event);
		LogUtils.d("AppEventsLogger(stand-in) app %s: %s", appId, event);
	}
}

/* Stand-in for the Facebook Android SDK's WebDialog: a plain Dialog titled with the url it was given (no web page is loaded). */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;

public class WebDialog extends Dialog {
	public WebDialog(Context context, String url) {
		super(context);
		setTitle(url);
	}
}

package com.jalvedex.game.utils;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the main looper. */
public class EnhancedHandler extends Handler {
	public EnhancedHandler() {
		super(Looper.getMainLooper());
	}

	/** Runs at once when called on the handler's thread, else posts. */
	public void runInHandlerThread(Runnable runnable) {
		if (Looper.myLooper() == getLooper())
			runnable.run();
		else
			post(runnable);
	}

	public void postDelayed(Runnable runnable, int delay) {
		postDelayed(runnable, (long) delay);
	}
}

/*
 * Stand-in for the game's script engine (the script VM and its OpenGL renderer), which is not
 * rebuilt here. It is a plain View made by CanvasActivity; it keeps what it was called with, in
 * order, in calls, so that a run shows what reached the script.
 */
package com.jalvedex.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class GameEngine extends View {
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0) b.append(", ");
				b.append(describe(args[i]));
			}
			return b.append(')').toString();
		}
	}

	public final Object timers = new Object();
	public boolean shouldPause = false;
	public WeakReference<GLSurfaceView> glview;
	public int room;
	public byte[] script;
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public volatile long ticks = 0;

	public GameEngine(Context context) {
		super(context);
	}

	private void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	public void initialize(int orientation, byte[] script, int width, int height, int room) {
		this.script = script;
		this.room = room;
		record("initialize", orientation, script, width, height, room);
	}

	public void call(String func, Object... args) {
		record("call " + func, args);
	}

	public void callfunc(ObjNative func, Object... args) {
		record("callfunc " + func, args);
	}

	public void touchobj(Object obj) {
		record("touchobj", obj);
	}

	public void tick() {
		ticks++;
	}

	public long next_timer(long until) {
		return until;
	}

	public void run_timer(long now) {
	}

	public void handleGameScript(Vector data) {
		record("handleGameScript", data);
	}

	public void requestResponsed(String key, int status) {
		record("requestResponsed", key, status);
	}

	public void addResTable(String key) {
		record("addResTable", key);
	}

	public void toggleDebugPC(int pc, boolean on) {
		record("toggleDebugPC", pc, on);
	}

	public void pauseSound() {
		record("pauseSound");
	}

	public void resumeSound() {
		record("resumeSound");
	}

	public void clearNotification() {
		record("clearNotification");
	}

	public void cleanup() {
		record("cleanup");
	}

	static String describe(Object o) {
		if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			return b.length <= 120 ? "b'" + new String(b, Charset.forName("UTF-8")).replace("\n", "\\n") + "'" : "<" + b.length + " bytes>";
		}
		if (o instanceof Object[]) return Arrays.toString((Object[]) o);
		return String.valueOf(o);
	}
}

/*
 * Hosts the script-driven game. It checks that EngineManager is ready, installs a GameEngine as
 * the content view, and gives it the cached script and the screen size. A tick thread then runs
 * engine timers until finish() sets the finished flag. Lifecycle events, menu picks, server
 * command 22, billing, location and achievement results are forwarded into the script as named
 * calls such as "onpause" or "onBillingFinished". Facebook and Twitter requests from the script
 * run here, and Facebook results return through the single stored pair fbCallback/fbCallbackP.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.location.PPYGameLocationListener;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.social.PPYAchievement;
import com.jalvedex.social.PPYAchievementDelegate;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import twitter4j.TwitterUtil;

public class CanvasActivity extends Activity implements PapayaThreadManager.PotpConnectionDelegate,
		PapayaThreadManager.CmdHandler, PPYBilling15.BillingDelegate, PPYGameLocationListener.LocationMonitor,
		PPYAchievementDelegate {
	/**
	 * Set in onCreate and onResume, and cleared in finish and onDestroy; handleServerResponse
	 * reaches the engine through this field rather than through this.
	 */
	public static CanvasActivity instance;
	/**
	 * onCreate sends "onPotpLogin" to a new script only when this is true and the connection is
	 * up; finish and onConnectionLost reset it to false.
	 */
	public static boolean potpLogined = false;
	/**
	 * Script-built menus in display order; onPrepareOptionsMenu uses each entry's index as its
	 * group id.
	 */
	Vector<PPYMenu> menuVector = new Vector<PPYMenu>();
	boolean menuvisible = false;
	private static final int INTERVAL = 2000;
	private static int roomid;
	/**
	 * volatile so that the tick thread sees the write made by finish() on another thread and
	 * leaves its loop.
	 */
	volatile boolean finished = false;
	public Handler handler;
	public GameEngine engine;
	Facebook facebook;
	/**
	 * Only one Facebook callback pair is kept: each facebookHandle call overwrites it, and every
	 * listener reports to whichever pair is stored when its result arrives.
	 */
	private ObjNative fbCallback = null;
	private Object fbCallbackP;
	private TwitterUtil tutil;
	
	/**
	 * onActivityResult invokes each method with a null target, so only static methods taking (int,
	 * int, Intent) can be called; the Set ignores a second registration of the same method.
	 */
	private Set<Method> activityResultReceivers = new HashSet<Method>();
	public void addResultReceiver(Method m)
	{
		activityResultReceivers.add(m);
	}
	
	public boolean canPersistent(){
		return true;
	}
	
	public boolean offlineGame() {
		return true;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (engine != null) {
			// The script gets focus as 1 or 0, not as a boolean.
			engine.call("onfocuschanged", hasFocus ? 1 : 0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LogUtils.d("canvas activity: %b", EngineManager.isInitialized());
		// Without an initialized EngineManager the activity closes at once. tickThread was never
		// started, so the join in finish returns immediately, and instance is still null, so
		// engine cleanup is skipped.
		if (!EngineManager.isInitialized()) {
			finish();
			return;
		}
		this.handler = new Handler();
		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		engine = new GameEngine(this);
		// Volume keys then change the game's music stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(engine, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		Intent intent = getIntent();
		// Get player info passed in through intent; the level script comes from the game cache
		byte[] script = EngineManager.getGameCache().getScriptData();
		String[] names = intent.getStringArrayExtra("playernames");
		String[] pids = intent.getStringArrayExtra("playerids");
		// Falls back to EngineConfig.ORIENTATION when the caller passed none; the same value is
		// given to the engine below.
		int orientation = intent.getIntExtra("orientation", EngineConfig.ORIENTATION);
		this.setRequestedOrientation(orientation);
		// Subscribes to server command 22, which handleServerResponse filters on; finish and
		// onDestroy unregister it.
		EngineManager.papaya().registerCmds(this, 22);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int lw = metrics.widthPixels;
		int lh = metrics.heightPixels;
		// The last argument is the game id scaled by 100, e.g. game id 7 gives 700.
		engine.initialize(orientation, script, lw, lh, EngineConfig.GAMEID*100);

		// instance is set before the tick thread starts running engine ticks and timers.
		instance = this;
		tickThread.start();
		// start session
		try {
			// Analytics start only when a key is configured, and any exception is swallowed so it
			// cannot stop the game from starting.
			if(EngineConfig.FLURRY_KEY != null){
				FlurryAgent.onStartSession(this, EngineConfig.FLURRY_KEY);
			}
		} catch (Exception ex) {}
		
		// tell the script about an existing login
		if (EngineManager.papaya().isConnected() && potpLogined) {
			engine.call("onPotpLogin");
		}
		// Registers for onConnectionLost, which tells the script and clears potpLogined.
		EngineManager.papaya().addConnectionDelegate(this);
		tutil = new TwitterUtil();
	}
	
	//获取SGS代码
	public byte[] getBundleScriptData(String sname)
	{
		byte[] scriptData = null;
		
		try {
			// Reads the whole named asset from the APK; on failure the method returns null, so
			// callers must check.
			scriptData = IOUtils.dataFromStream(getAssets().open(sname));
			
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.w("failed to get sgstest");
			
		}
		
		return scriptData;
	}
	
	
	/**
	 * Sets finished, then join waits for the tick loop to finish its current sleep and timers, so
	 * engine.cleanup never runs beside a live tick. The cleanup is guarded by instance, so a
	 * second call skips the engine part.
	 */
	public void finish() {
		finished = true;
		try {
			// Blocks the calling thread until the tick loop exits, which can take up to one sleep
			// interval.
			tickThread.join();
		} catch (InterruptedException ie) {};
		super.finish();
		if (instance != null) {
			engine.cleanup();
			instance = null;
			cleanMenu();
		}
		try {
			if(EngineConfig.FLURRY_KEY != null){
				FlurryAgent.onEndSession(this);
			}
		} catch (Exception ex) {}
		potpLogined = false;
		// Skipped when onCreate closed early because EngineManager was not initialized.
		if (EngineManager.isInitialized()) {
			PPYGameLocationListener.getInstance().unregister(this);
			EngineManager.papaya().unregisterCmd(this, 22);
			EngineManager.getGameCache().quitGame();
			PPYBillingManager.destroy();
		}
	}

	@Override
	public void onDestroy() {
		// Drops command 22 and the static reference even when destruction was not reached through
		// finish().
		EngineManager.papaya().unregisterCmd(this, 22);
		CanvasActivity.instance = null;
		super.onDestroy();
		try {
			if(EngineConfig.FLURRY_KEY != null){
				FlurryAgent.onEndSession(this);
			}
		} catch (Exception ex) {}
	}
	
	@Override
	public void onPause() {
		PPYGameLocationListener.getInstance().pause(this);
		if (engine != null) {
			// The script hears "onpause" before the engine is marked paused and sound stops.
			engine.call("onpause", null);
			// Written while holding engine.timers, the same monitor onResume holds for the
			// opposite write.
			synchronized (engine.timers) {
				engine.shouldPause = true;
			}
			if (engine.glview != null) {
				// get() can return null, so both glview and the view it yields are checked.
				GLSurfaceView view = engine.glview.get();
				if (view != null)
					view.onPause();
			}
			if (engine != null) {
				engine.pauseSound();
			}
		}
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		// finish or onDestroy may have cleared instance; resuming makes this activity the current
		// one again.
		if(CanvasActivity.instance == null || CanvasActivity.instance!= this)
			CanvasActivity.instance = this;
		if (engine != null) {
			synchronized (engine.timers) {
				engine.shouldPause = false;
			}
			if (engine.glview != null) {
				GLSurfaceView view = engine.glview.get();
				if (view != null)
					view.onResume();
			}
			engine.clearNotification();
			// Resume order mirrors pause: unpause, restart the GL view, clear the engine's
			// notification, then tell the script.
			engine.call("onresume", null);
		}
		if (engine != null) {
			engine.resumeSound();
		}
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted once the game is in front.
		mgr.cancelAll();
		PPYGameLocationListener.getInstance().resume(this);
	}

	/**
	 * Decodes each script byte value as UTF-8. A null vector gives null, which authorize turns
	 * into an empty permission list.
	 */
	private String[] toStringArray(Vector objs) {
		String[] ss;
		if (objs == null) {
			ss = null;
		} else {
			ss = new String[objs.size()];
			for (int i=0; i<objs.size(); i++) {
				ss[i] = LangUtils.utf8_decode(objs.get(i));
			}
		}
		return ss;
	}
	
	private void authorize(String[] perm) {
		facebook.authorize(this, perm == null ? new String[] {} : perm, new LoginListener());
	}
	
	/**
	 * Runs script command cmd: 0 login, 1 feed dialog, 2 Graph request, 3 web dialog. Nothing
	 * happens until setFacebookAppid has created the Facebook object. Param keys arrive as UTF-8
	 * bytes, and values must be byte arrays. Status codes sent back are 0 for a token or a
	 * dismissed web dialog, 1 for success and -1 for failure.
	 */
	public void facebookHandle(int cmd, Map params, ObjNative callback, Object callbackp, Vector ps) {
		if (facebook == null)
			return ;
		this.fbCallback = callback;
		this.fbCallbackP = callbackp;
		switch (cmd) {
		case 0: // in
			// Without a valid session, the script's permissions go to authorize and LoginListener
			// delivers the token; with one, the current token is posted back with status 0.
			if (!facebook.isSessionValid()) {
				authorize(toStringArray(ps));
			} else {
				if (fbCallback != null) {
					// Posted with no delay so the callback runs later from EngineManager's queue,
					// not inside this call.
					EngineManager.postDelayed(new Runnable() {
						@Override
						public void run() {
							engine.callfunc(fbCallback, 0, LangUtils.utf8_encode(facebook.getAccessToken()), fbCallbackP);
						}
					}, 0);
				}
			}
			break;
		case 1: {// feed
			// Without a session only a login is started and no feed dialog is shown; the script
			// must call again after logging in.
			if (!facebook.isSessionValid()) {
				authorize(toStringArray(ps));
			} else {
				Bundle b = new Bundle();
				for (Object key : params.keySet()) {
					String k = LangUtils.utf8_decode(key);
					String v = LangUtils.utf8_decode( (byte[])params.get(key) );
					b.putString(k, v);
				}
				facebook.dialog(this, "feed", b, new StatusListener());
			}
			break;
		}
		case 2: {// request
			if (!facebook.isSessionValid()) {
				LogUtils.w("Facebook: please login first");
				return ;
			}
			String[] perm = toStringArray(ps);
			Bundle b = new Bundle();
			String request = null;
			String method = null;
			// photobytes is passed raw as the picture; request and method are taken out; every
			// other key becomes a string parameter. E.g. {request:"me", message:"hi"} sends "me"
			// with message=hi.
			for (Object key : params.keySet()) {
				String k = LangUtils.utf8_decode(key);
				String v = LangUtils.utf8_decode( (byte[])params.get(key) );
				if (k.equals("photobytes")) {
					b.putByteArray("picture", (byte[])params.get(key));
				} else if (k.equals("request")) {
					request = v;
				} else if (k.equals("method")) {
					method = v;
				} else {
					b.putString(k, v);
				}
			}
			// A request path is required; without one the command is dropped and the callback is
			// never called.
			if (request == null) {
				LogUtils.w("Facebook: must specify a request string");
				return ;
			}
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
			// With no method the plain request overload is used; a method string selects the
			// overload that takes it.
			if (method == null) {
				asyncRunner.request(request, b, new ARequestListener());
			} else {
				asyncRunner.request(request, b, method, new ARequestListener(), null);
			}
			break;
		}
		case 3: {// webdialog
			Bundle b = new Bundle();
			for (Object key : params.keySet()) {
				String k = LangUtils.utf8_decode(key);
				String v = LangUtils.utf8_decode( (byte[])params.get(key) );
				b.putString(k, v);
			}
			// The page shown comes from the url key of params.
			String url = (String)b.get("url");
			WebDialog dialog = new WebDialog(this, url);
			// On dismiss the script gets status 0 and no data, whatever happened in the page.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (fbCallback != null) {
						EngineManager.postDelayed(new Runnable(){
							@Override
							public void run() {
								engine.callfunc(fbCallback, 0, null, fbCallbackP);
							}
						}, 0);
					}
				}
			});
			dialog.show();
		}
		default:
			break;
		}
	}
	
	public void twitterHandle(int cmd, Map params, ObjNative callback, Object callbackp)
	{
		// Twitter commands and their callbacks are handled entirely by TwitterUtil.
		tutil.twitterHandle(cmd, params, callback, callbackp);
	}
	
	/**
	 * Offers the result in turn to Twitter (only successful auth results), the active Facebook
	 * Session, every registered receiver and billing; the platform default runs only if billing
	 * does not claim it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == TwitterUtil.TWITTER_AUTH && resultCode == Activity.RESULT_OK)
		{
			tutil.onActivityResult(requestCode, resultCode, data);
		}
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(CanvasActivity.this, requestCode, resultCode, data);
	    }
		LogUtils.d("111111111111onActivityResult%s%s%s%s", requestCode, resultCode, data, activityResultReceivers.size());
		for (Method m : activityResultReceivers)
		{
			try {
				// Exceptions from a receiver are printed, and the loop goes on to the rest.
				m.invoke(null, requestCode, resultCode, data);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
	    if (PPYBillingManager.getBilling() != null && PPYBillingManager.getBilling().handleActivityResult(requestCode, resultCode, data)) {
	    	
	    }
	    else
	    {
	    	super.onActivityResult(requestCode, resultCode, data);	
	    }
	}
	
	/**
	 * Engine clock. Each pass ticks the engine, asks next_timer for the next due time with
	 * lastt+50 as the default, sleeps until then, and runs the timers due at the new time. It ends
	 * when finished is set or engine is null.
	 */
	private Thread tickThread = new Thread() {
		@Override
		public void run() {
			long lastt = System.currentTimeMillis();
			int run_cnt = 0;
			while (!finished && engine != null) {
				engine.tick();
				yield();
				long mm = lastt + 50;
				// E.g. lastt 1000 gives mm 1050. A result equal to 1050 resets run_cnt; any other
				// value counts, and every 20th consecutive one logs a warning.
				long mm2 = engine.next_timer(mm);
				if (mm2 != mm) {
					if (++run_cnt >= 20) {
						run_cnt = 0;
						LogUtils.w("Warning: Timer thread is blocking.");
					}
				} else {
					run_cnt = 0;
				}
				long t = System.currentTimeMillis();
				long l = mm2-t;
				try {
					// E.g. now 1030 and mm2 1050 sleeps 20 ms. A past due time would give a
					// negative value, which sleep rejects, so at least 1 ms is used.
					sleep(Math.max(1, l));
				} catch (InterruptedException e) {}
				lastt = System.currentTimeMillis();
				engine.run_timer(lastt);
			}
		}
	};
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		// The back key is consumed, so it never closes the game.
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keycode, e);
	}

	public void addMenu(PPYMenu m) {
		this.menuVector.add(m);
	}
	public void removeMenu(PPYMenu m) {
		this.menuVector.remove(m);
		// A removed menu is cleaned at once; removing one not in the list still cleans it.
		m.clean();
	}
	public void cleanMenu() {
		while (this.menuVector.size() > 0) {
			// Removes from the front and cleans each menu until the list is empty.
			this.menuVector.remove(0).clean();
		}
	}

	/* Creates the menu items */
	WeakHashMap<MenuItem, PPYMenu> menuhash = new WeakHashMap<MenuItem, PPYMenu>();
	/**
	 * Rebuilds the whole menu from menuVector each time it opens, and returns false when there are
	 * none so nothing is shown. menuhash maps each created item back to its PPYMenu for
	 * onOptionsItemSelected.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menuvisible = true;
		if (this.menuVector==null || this.menuVector.size()<=0)
			return false;
		else {
			menuhash.clear();
			menu.clear();
			for (int i=0; i<this.menuVector.size(); i++) {
				PPYMenu pm = this.menuVector.get(i);
				if (pm.isSubMenu()) {
					SubMenu sm = menu.addSubMenu(i, -1, 0, pm.getTitle()).setIcon(pm.getIcon());
					menuhash.put(sm.getItem(), pm);
					for (int j=0; j<pm.getSubs().size(); j++) {
						// Sub-entries use the parent's index as group and their own index as id,
						// e.g. the third entry under menu 2 is group 2, id 2.
						MenuItem mi = sm.add(i, j, 0, pm.getSubs().get(j).getTitle());
						menuhash.put(mi, pm.getSubs().get(j));
					}
				} else {
					MenuItem mi = menu.add(i, i, 0, pm.getTitle()).setIcon(pm.getIcon());
					menuhash.put(mi, pm);
				}
			}
			return true;
		}
	}
	@Override public void onOptionsMenuClosed(Menu menu) {
		menuvisible = false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menuvisible = false;
		PPYMenu pm = menuhash.get(item);
		// Items without an action, or not found in menuhash, do nothing.
		if (pm != null && pm.getAction() != null)
		{
			engine.callfunc(pm.getAction());
		}
		// false lets the platform continue its usual handling of the item.
		return false;
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Marks this menu's action and, recursively, every submenu's action.
	 */
	private void touchMenu(PPYMenu m) {
		ObjNative f = m.getAction();
		if (f != null)
			engine.touchobj(f);
		for (PPYMenu sm : m.getSubs())
			touchMenu(sm);
	}
	/**
	 * Passes every script object this activity still holds to engine.touchobj: menu actions, the
	 * Facebook pair and the Twitter pair. Holding the Vector's own monitor keeps addMenu and
	 * removeMenu out during the walk.
	 */
	public void touchCallbacks() {
		synchronized (menuVector) {
			for (PPYMenu m : menuVector)
				touchMenu(m);
		}
		if (fbCallback != null)
			engine.touchobj(fbCallback);
		if (fbCallbackP != null)
			engine.touchobj(fbCallbackP);
		if(this.tutil != null && this.tutil.getCallback() != null)
		{
			engine.touchobj(tutil.getCallback());
		}
		if(this.tutil != null && this.tutil.getCallbackp() != null)
		{
			engine.touchobj(tutil.getCallbackp());
		}
	}
	
	public void callfunc(final ObjNative func, final Object[] args) {
		// Runs on the UI thread; engine is checked there because it may be gone by the time the
		// task runs.
		EngineManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (engine != null) {
					engine.callfunc(func, args);
				}
			}
		});		
	}
	
	@Override
	public void onConnectionLost() {
		EngineManager.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (engine != null) {
					engine.call("onPotpLost");
				}
			}
		});
		// Cleared at once on the calling thread, while the script is told later on the UI thread.
		CanvasActivity.potpLogined = false;
	}
	
	@Override
	public void onConnectionEstablished() {

	}
	
	private void callScript(String func, Object... args) {
		// Drops the call silently when there is no engine.
		if (engine != null) {
			engine.call(func, args);
		}
	}
	
	@Override
	public void onBillingFinished(boolean ok, String productId, String transactionOrError, String payload) {
		callScript("onBillingFinished", ok ? 1 : 0, productId, transactionOrError, payload);
	}
	
	@Override
	public void onBestLocation(Location l) {
		callScript("onBestLocation", l.getLatitude(), l.getLongitude());
	}
	
	@Override
	public void resumeMyLocation() {
		callScript("resumeMyLocation");
	}
	
	@Override
	public void onListSuccess(List<PPYAchievement> achievements) {
		// The Object[] fills the varargs directly, so three achievements arrive as three separate
		// script arguments.
		callScript("onListSuccess", achievements.toArray());
	}
	
	@Override
	public void onListFailed() {
		callScript("onListFailed");
	}
	
	@Override
	public void onDownloadIconSuccess(Bitmap bitmap) {
		callScript("onDownloadIconSuccess", bitmap);
	}
	
	@Override
	public void onUnlockSuccess(Boolean rst) {
		// rst is unboxed, so a null Boolean throws here; the script receives 1 or 0.
		callScript("onUnlockSuccess", rst ? 1 : 0);
	}
	
	@Override
	public void onLoadSuccess(PPYAchievement achie) {
		callScript("onLoadSuccess", achie);
	}
	
	@Override
	public void handleServerResponse(Vector<Object> data) {
		// data[0] is the command and data[1] the room. Only command 22 for the engine's current
		// room reaches handleGameScript; e.g. [22, 5, ...] runs only when engine.room is 5.
		int cmd = LangUtils.intValue(data.get(0));
		if (cmd == 22) {
			int rid = LangUtils.intValue(data.get(1));

			if(instance.engine.room == rid)
			{
				instance.engine.handleGameScript(data);
				
			}
		}
	}
	public void clearDebugPCs(int[] pcs) {
		for(int pc:pcs) {
			// Sets the given program counters' debug toggle off; setDebugPCs sets it on.
			engine.toggleDebugPC(pc, false);
		}
	}
	public void setDebugPCs(int[] pcs) {
		for(int pc:pcs) {
			engine.toggleDebugPC(pc, true);
		}
	}
	public void setFacebookAppid(String appid) {
		// A new Facebook object is made only when the id differs from the current one, and its
		// saved session is restored; a null id keeps the current object.
		if(appid != null && (this.facebook == null || !appid.equals(this.facebook.getAppId())))
		{
			facebook = new Facebook(appid);
			SessionStore.restore(facebook, this);
		}
	}
	
	public int facebookValid() {
		// Reported as 1 or 0 for the script.
		return (facebook!=null && facebook.isSessionValid()) ? 1 : 0;
	}
	
	public void facebookLogout()
	{
		if (facebook != null)
		{
			// The stored session is cleared before the logout request; the listener ignores every
			// outcome, and the script is not told.
			SessionStore.clear(facebook, this);
			AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
			runner.logout(this, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onMalformedURLException(MalformedURLException e, final Object state) {}
				@Override
				public void onIOException(IOException e, final Object state) { }
				@Override
				public void onFileNotFoundException(FileNotFoundException e, final Object state) {	}
				@Override
				public void onFacebookError(FacebookError e, final Object state) {}
				@Override
				public void onComplete(String response, final Object state) {
				}});
		}
	}
	/**
	 * Graph request results: status 1 with the response text, or -1 with the exception message.
	 */
	public class ARequestListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response, Object state) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, 1, LangUtils.utf8_encode(response), fbCallbackP);
			}
		}
		@Override
		public void onIOException(IOException e, Object state) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
		
	}
	
	/**
	 * Saves the session on success so setFacebookAppid can restore it later, then reports status 0
	 * with the token; errors and cancel report -1.
	 */
	public class LoginListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionStore.save(facebook, CanvasActivity.this);
			if (fbCallback != null) {
				engine.callfunc(fbCallback, 0, LangUtils.utf8_encode(facebook.getAccessToken()), fbCallbackP);
			}
		}
		@Override
		public void onFacebookError(FacebookError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
		@Override
		public void onCancel() {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode("Cancelled"), fbCallbackP);
			}
		}
		@Override
		public void onError(DialogError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
	}
	
	public class StatusListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values)
        {
            // A missing post_id is reported as failure with status -1, even though the dialog
            // completed.
            final String postId = values.getString("post_id");
            if (postId != null) 
            {
            	if (fbCallback != null) {
    				engine.callfunc(fbCallback, 1, LangUtils.utf8_encode(postId), fbCallbackP);
    			}
            } 
            else 
            {
            	if (fbCallback != null) {
    				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode("Post Failed"), fbCallbackP);
    			}
            }
        }

        @Override
        public void onFacebookError(FacebookError e)
        {
            if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
        }

        @Override
        public void onCancel()
        {
        	if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode("Cancelled"), fbCallbackP);
			}
        }

		@Override
		public void onError(DialogError e) {
			if (fbCallback != null) {
				engine.callfunc(fbCallback, -1, LangUtils.utf8_encode(e.getMessage()), fbCallbackP);
			}
		}
    }
}

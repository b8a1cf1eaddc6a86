/*
 * Tracks asynchronous work started from the script engine: HTTP GET and POST requests, social API
 * queries, achievement requests and delayed status-bar notifications. Each kind gets an id from
 * the shared counter requestCount and is kept in its own list until it finishes. The delegate
 * classes receive completions on other threads and move them to the UI thread or a posted
 * runnable. There they lock the engine and then the manager, call engine.callfunc with {id,
 * status, data, param} only if the entry is still listed, and then remove it. The static helpers
 * convert between org.json values and the script's form: maps keyed by UTF-8 byte arrays, Vectors,
 * ints and byte-array strings.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.http.URLRequest;
import com.jalvedex.social.GameSocialQuery;
import com.jalvedex.social.PPYGameAchievementDelegate;
import com.jalvedex.social.PPYGameAchievementRequest;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.UrlQueryRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Pending HTTP requests. An entry leaves this list when its callback has been delivered or when
   * it is cancelled, and the delegate checks membership before calling back.
   */
  private ArrayList<GameHttpUrlRequest> requests = new ArrayList<GameHttpUrlRequest>(10);
  GameEngine engine;
  private ArrayList<GameSocialQuery> queries = new ArrayList<GameSocialQuery>(10);
  private ArrayList<PPYGameAchievementRequest> achieves = new ArrayList<PPYGameAchievementRequest>(10);

  private CommonDelegate commonDelegate = new CommonDelegate();
  private ArrayList<NotificationCallback> notifications = new ArrayList<NotificationCallback>(10);

  /**
   * One counter serves requests, queries, achievements and notifications, so ids do not collide
   * across kinds. addNotification advances it even when the caller supplies its own id.
   */
  int requestCount = 0;

  private Notification gameNotification = null;
  private int gameNotificationId = 0;
  private int gameNotificationDelay = 0;
  
  private QueryDelegate queryDelegate = new QueryDelegate();
  private PPYGameAchievementDelegate achiveDelegate = new AchiveDelegate();

  public GameHttpRequestManager(GameEngine engine) {
    this.engine = engine;
  }


  /**
   * Removes and returns the first pending entry with this id, or null if it already fired, was
   * cleared or never existed. The timer thread calls it under the same manager lock as
   * addNotification.
   */
  public synchronized NotificationCallback popNotitification(int id){
      for(int i=0;i<this.notifications.size();++i){
          NotificationCallback r = this.notifications.get(i);
          if(r.id == id)
              return this.notifications.remove(i);
      }
      return null;
  }
  
  /**
   * Timers that are already scheduled still fire, but popNotitification then finds nothing and no
   * notification is shown.
   */
  public synchronized void clearNotifications(){
      this.notifications.clear();
  }
  
  public synchronized Notification getNotification() {
      return this.gameNotification;
  }

  public synchronized int getNotificationId() {
      return this.gameNotificationId;
  }

  public synchronized int getNotificationDealy() {
      return this.gameNotificationDelay;
  }

  
  /**
   * delaytime is in seconds and is scaled to milliseconds for the Timer, so 5 gives 5000 ms.
   * Returns the notification id, or 0 if setup throws.
   */
  public synchronized int addNotification(final String title, final String content,final int flags,final int icon, long delaytime, final ObjNative callback, final Object data, Integer notiid){
      
      int id = 0;
      try{
        this.requestCount ++;
        NotificationCallback cb = new NotificationCallback();
        // A caller-supplied id that is already pending produces two entries. Each firing pops only
        // the first match.
        cb.id = (notiid==null)?this.requestCount:notiid ;
        final int notificationId = cb.id;
        cb.func = callback;
        cb.param = data;
        this.notifications.add(cb);
        
        // Each notification gets its own daemon Timer thread, which is cancelled after its single
        // run so the thread ends.
        final Timer timer = new Timer(true);  
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {
                // The entry is popped before the checks, so it is consumed even when nothing is
                // shown because an activity instance exists.
                NotificationCallback fcb = popNotitification(notificationId);
                LogUtils.d("run notification :id: %d, fcb: %s, canvas: %s", notificationId, fcb, CanvasActivity.instance);
                Context context = EngineManager.getApplicationContext();
                // The notification is posted only while CanvasActivity.instance is null.
                if(context != null && fcb != null  && CanvasActivity.instance == null ){
                    Intent intent = new Intent(context, ResumeGameService.class);
                    // Android matches PendingIntents on their data, so a timestamped URI keeps
                    // this one separate from earlier ones. Otherwise request code 0 with
                    // FLAG_UPDATE_CURRENT would overwrite their extras.
                    intent.setData(Uri.parse("test://"+System.currentTimeMillis())) ;
                    intent.putExtra("notification_id", fcb.id);
                    PendingIntent contentIntent = PendingIntent.getService(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
                    GameConstants.showStatusBarNotification(context, title, content, 0, contentIntent, fcb.id);
                        
                }
                timer.cancel();
            }  
        }, delaytime*1000);
        
        id = cb.id;
        
      }catch(Exception e){
          LogUtils.w(e, "failed in showNotification");
      }
      
      return id;
  }

  /**
   * Registers the POST before starting it, so the delegate's membership check finds it. The result
   * is delivered through commonDelegate with the returned id.
   */
  public synchronized int addPost(String url, boolean json, ObjNative callbackFunc, Object data, int timeout, Object param) {
    requestCount++;
    GameHttpPostRequest r = new GameHttpPostRequest(requestCount, GameUtils.url(url), json, callbackFunc, data, timeout, param);
    r.setDelegate(commonDelegate);
    requests.add(r);
    r.start(false);
    return r.id;
  }
  
  /**
   * The request uses URLRequest's default timeouts. The overload below takes an explicit timeout.
   */
  public synchronized int add(String url, boolean json, ObjNative callbackFunc, Object param) {
    requestCount++;
    GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, GameUtils.url(url), json, callbackFunc, param);
    r.setDelegate(commonDelegate);
    requests.add(r);
    r.start(false);
    return r.id;
  }
  
  /**
   * A positive timeout overrides both the connect and read timeouts (see GameHttpUrlRequest).
   */
  public synchronized int add(String url, boolean json, ObjNative callbackFunc, int timeout, Object p) {
    requestCount += 1;
    GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount,
        GameUtils.url(url), json, callbackFunc, timeout, p);
    r.setDelegate(commonDelegate);
    requests.add(r);
    r.start(false);
    return r.id;
  }
  
  /**
   * Linear search by id over pending requests only. Returns null once a request has completed or
   * been cancelled.
   */
  public synchronized GameHttpUrlRequest find(int id) {
    for (int i = 0; i < requests.size(); i++) {
      GameHttpUrlRequest r = requests.get(i);
      if (r.id == id) {
        return r;
      }
    }
    return null;
  }
  
  /**
   * Removing the entry is what stops any later completion from reaching the script, because both
   * CommonDelegate handlers check requests.contains first.
   */
  public synchronized boolean cancel(int id) {
    GameHttpUrlRequest r = find(id);
    if (r != null) {
      r.cancel();
      requests.remove(r);
      return true;
    }
    return false;
  }
  
  /**
   * Passes each non-null callback and parameter held by every pending request, query, achievement
   * request and notification to engine.touchobj.
   */
  public synchronized void touchCallbacks() {
    int i;
    for (i = 0; i < requests.size(); i++) {
      GameHttpUrlRequest r = requests.get(i);
      if (r.func != null) {
        engine.touchobj(r.func);
      }
      if (r.param != null) {
        engine.touchobj(r.param);
      }
    }
    for (i = 0; i < queries.size(); i++) {
      GameSocialQuery q = queries.get(i);
      if (q.func != null) {
        engine.touchobj(q.func);
      }
      if (q.param != null) {
        engine.touchobj(q.param);
      }
    }
    for (i = 0; i < achieves.size(); i++) {
      PPYGameAchievementRequest r = achieves.get(i);
      if (r.func != null) {
        engine.touchobj(r.func);
      }
      if (r.param != null) {
        engine.touchobj(r.param);
      }
    }
    for (i = 0; i < notifications.size(); i++) {
        NotificationCallback c = notifications.get(i);
        if (c.func != null) {
          engine.touchobj(c.func);
        }
        if (c.param != null) {
          engine.touchobj(c.param);
        }
      }
  }
  
  /**
   * The parser is picked from the first character after trimming. Example: "42" becomes "[42]",
   * element 0 is Integer 42, and json2java returns 42. The literal null yields JSONObject.NULL and
   * then null. Parse errors, and a null content, are logged and return null.
   */
  public static Object jsonString2java(String content) {
    Object json = null;
    try {
      content = content.trim();
      if (content.startsWith("{")) {
        json = json2java(new JSONObject(content));
      }
      else if (content.startsWith("[")) {
        json = json2java(new JSONArray(content));
      }
      else {
        // wrap a bare value so JSONArray can parse it
        String wrapped = "[" + content + "]";
        json = json2java(new JSONArray(wrapped).opt(0));
      }
    }
    catch (Exception e) {
      LogUtils.w("Failed to convert json to script object: " + e);
    }
    return json;
  }
  

  @SuppressWarnings("unchecked")
  public static Object java2jsonValue(Object o) {
    // Reverses json2java: List becomes JSONArray, Map becomes JSONObject with keys passed through
    // utf8_decode, byte[] becomes String, null becomes JSONObject.NULL, and anything else is
    // returned unchanged. Nested values are converted recursively.
    if (o instanceof List<?>) {
      JSONArray array = new JSONArray();
      for (Object v : (List<Object>)o) {
        array.put(java2jsonValue(v));
      }
      return array;
    }
    else if (o instanceof Map<?, ?>) {
      JSONObject jobj = new JSONObject();
      Map<Object, Object> m = (Map<Object, Object>)o;
      for (Object k : m.keySet()) {
        try {
          Object jv = java2jsonValue(m.get(k));
          jobj.put(LangUtils.utf8_decode(k), jv);
        }
        catch (Exception e) {
          // A map entry whose conversion or put throws is printed and dropped, and the other keys
          // are still copied.
          e.printStackTrace();
        }
      }
      return jobj;
    }
    else if (o instanceof byte[]) {
      return LangUtils.utf8_decode(o);
    }
    else if (o == null) {
      return JSONObject.NULL;
    }
    return o;
  }
  
  public static Object json2java(Object json) {
    if (json instanceof JSONObject) {
      JSONObject jobj = (JSONObject)json;
      // The keys are byte arrays, which hash by identity. A get with a freshly encoded array finds
      // nothing, so entries have to be reached by iterating.
      HashMap<byte[], Object> map = new HashMap<byte[], Object>(jobj.length());
      JSONArray names = jobj.names();
      if (names != null) {
        for (int i = 0; i < names.length(); i++) {
          String key = names.optString(i);
          map.put(LangUtils.utf8_encode(key), json2java(jobj.opt(key)));
        }
      }
      return map;
    }
    else if (json instanceof JSONArray) {
      JSONArray jarr = (JSONArray)json;
      Vector<Object> list = new Vector<Object>(jarr.length());
      for (int i = 0; i < jarr.length(); i++) {
        list.add(json2java(jarr.opt(i)));
      }
      return list;
    }
    else if (json instanceof Number) {
      // Every number becomes an int: 3.7 becomes 3, and a long outside int range wraps.
      return ((Number)json).intValue();
    }
    else if (json == JSONObject.NULL) {
      return null;
    }
    else if (json instanceof Boolean) {
      // Booleans become 1 or 0, so true and 1 look the same to the script.
      return ((Boolean)json) ? 1 : 0;
    }
    else if (json instanceof String) {
      return LangUtils.utf8_encode((String)json);
    }
    return json;
  }
  
  /**
   * Serialises one JSON-ready value. JSONObject.NULL equals null, so it gives "null". Numbers use
   * JSON number formatting, and any other object is quoted as a string, so hi becomes "hi" with
   * the quotes.
   */
  public static String valueToString(Object value) throws JSONException {
    if (value == null || value.equals(null)) {
      return "null";
    }
    if (value instanceof Number) {
      return JSONObject.numberToString((Number) value);
    }
    if (value instanceof Boolean) {
      return value.toString();
    }
    if (value instanceof JSONObject) {
      return ((JSONObject) value).toString();
    }
    if (value instanceof JSONArray) {
      return ((JSONArray) value).toString();
    }
    return JSONObject.quote(value.toString());
  }
  
  /**
   * Returns an empty string if conversion or serialisation throws, for example on a NaN number.
   */
  public static String jsonDumps(Object o) {
    String s = "";
    try {
      s = valueToString(java2jsonValue(o));
    }
    catch (Exception e) {
    }
    return s;
  }

  /**
   * A map becomes key=value pairs joined by '&' in the map's iteration order, with each side
   * encoded on its own. Example: {a: "x y"} gives a=x%20y. A null value returns null here and is
   * appended as the text null.
   */
  public static String uri_encode(Object o) {
    if (o == null) {
      return null;
    }
    else if (o instanceof byte[]) {
      return Uri.encode(LangUtils.utf8_decode(o));
    }
    else if (o instanceof Map<?, ?>) {
      StringBuilder builder = new StringBuilder();
      @SuppressWarnings("unchecked")
      Map<Object, Object> map = (Map<Object, Object>)o;
      int i = 0;
      for (Object k : map.keySet()) {
        builder.append(uri_encode(k)).append('=').append(uri_encode(map.get(k)));
        // The index counts entries so that '&' goes only between pairs and never after the last
        // one.
        if (i < map.size() - 1) {
          builder.append('&');
        }
        i += 1;
      }
      return builder.toString();
    }
    return Uri.encode(o.toString());
  }
  
  /**
   * Byte arrays are decoded as UTF-8 before percent-decoding. Other objects use toString().
   */
  public static String uri_decode(Object o) {
    if (o == null) {
      return null;
    }
    else if (o instanceof byte[]) {
      return Uri.decode(LangUtils.utf8_decode(o));
    }
    return Uri.decode(o.toString());
  }

  /**
   * Sends params as a JSON object with "api" added, which overwrites any "api" key in params.
   * Returns the query id, or 0 if anything throws. The counter has still advanced in that case, so
   * that id is never used.
   */
  public synchronized int addQuery(String api, Map params, ObjNative func, Object param) {
    try {
      requestCount++;
      JSONObject json = null;
      if (params != null) {
        json = (JSONObject)java2jsonValue(params);
      }
      else {
        json = new JSONObject();
      }
      json.put("api", api);
      GameSocialQuery q = new GameSocialQuery(json, queryDelegate);
      q.id = requestCount;
      q.func = func;
      q.param = param;
      queries.add(q);
      new UrlQueryRequest(q).start(false);
      return q.id;
    }
    catch (Exception ex) {
    }
    return 0;
  }
  
  /**
   * The request is added to achieves before it starts, so a completion that arrives early still
   * finds it.
   */
  public synchronized int listAchievements(ObjNative callback, Object param) {
    requestCount += 1;
    PPYGameAchievementRequest r = new PPYGameAchievementRequest(achiveDelegate);
    r.id = requestCount;
    r.func = callback;
    r.param = param;
    achieves.add(r);
    r.getAchievementList();
    return r.id;
  }

  /**
   * Same registration as listAchievements. Success comes back through onUnlockSuccess.
   */
  public synchronized int unlockAchievements(int aid, ObjNative callback, Object param) {
    requestCount += 1;
    PPYGameAchievementRequest r = new PPYGameAchievementRequest(achiveDelegate);
    r.id = requestCount;
    r.func = callback;
    r.param = param;
    achieves.add(r);
    r.unlock(aid);
    return r.id;
  }
  
  /**
   * Completion arrives off the UI thread and is reposted there. The engine is locked before the
   * manager, the same order as in every delegate here, and the callback receives {id, 0, null,
   * param} on failure or {id, 1, body, param} on success.
   */
  private class CommonDelegate implements URLRequest.RequestDelegate {

    public void requestFailed(final URLRequest request, int statusCode) {
      EngineManager.runOnUIThread(new Runnable() {
        public void run() {
          try {
            GameHttpUrlRequest r = (GameHttpUrlRequest)request;
            synchronized (engine)
            {
            synchronized (GameHttpRequestManager.this)
            {
          		// Requests that were cancelled or already answered are no longer listed, so they
          		// are skipped silently.
          		if (requests.contains(r)) {
                if (r.func != null) {
                  engine.callfunc(r.func, new Object[]{r.id, 0, null, r.param});
                }
                requests.remove(r);
              }
            }
          }
          }
          catch (Exception e) {
            LogUtils.w("Failed to invoke request failed callback: " + e);
          }
        }
      });

    }

    public void requestFinished(final URLRequest request) {
      EngineManager.runOnUIThread(new Runnable() {
        public void run() {
          try {
          GameHttpUrlRequest r = (GameHttpUrlRequest)request;
          synchronized (engine)
          {
		   synchronized (GameHttpRequestManager.this)
		   {
          	if (requests.contains(r)) {
              if (r.func != null) {
                byte[] data = request.getData();
                // For JSON requests the body is decoded as UTF-8 and converted with
                // jsonString2java. If parsing fails, status 1 is still passed, with null data.
                if (r.json) {
                Object json = jsonString2java(IOUtils.decodeData(data,"UTF-8"));
                   engine.callfunc(r.func, new Object[]{r.id, 1, json, r.param});
                }
                else {
                  engine.callfunc(r.func, new Object[]{r.id, 1, data, r.param});
                }
              }
              requests.remove(r);
            }
		   }
		}
          }
          catch (Exception e) {
            LogUtils.w("Failed to invoke request callback: " + e);
          }
        }
      });
    }

  }
  
  /**
   * Query results are posted with zero delay and use the same lock order and membership check as
   * CommonDelegate. The error text is passed to the script as UTF-8 bytes.
   */
  private class QueryDelegate implements PPYSocialQuery.QueryDelegate {

    public void onQueryFailed(PPYSocialQuery query, final String error) {
      try {

        final GameSocialQuery q = (GameSocialQuery)query;
        EngineManager.postDelayed(new Runnable() {

          public void run() {
          synchronized (engine)
          {
	        synchronized (GameHttpRequestManager.this)
	        {
            if (queries.contains(q)) {
              if (q.func != null) {
                engine.callfunc(q.func, new Object[]{q.id, 0, LangUtils.utf8_encode(error), q.param});
              }
              queries.remove(q);
            }
          }
            }
          }}, 0);
      }
      catch (Exception e) {
        LogUtils.w("Failed to invoke query failed: " + e);
      }
    }

    public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
      try {
        final GameSocialQuery q = (GameSocialQuery)query;
        // The response is converted on the calling thread before posting, outside both locks.
        final Object data = json2java(response);
        EngineManager.postDelayed(new Runnable() {
          public void run() {
          synchronized (engine)
          {
		   synchronized (GameHttpRequestManager.this)
		   {
            if (queries.contains(q)) {
              if (q.func != null) {
                engine.callfunc(q.func, new Object[]{q.id, 1, data, q.param});
              }
              queries.remove(q);
            }
          }
          }}}, 0);
      }
      catch (Exception e) {
        LogUtils.w("Failed to invoke query callback: " + e);
      }
    }
  
  }
  
  /**
   * Achievement results are posted with zero delay and use the same membership check as the other
   * delegates. The synchronized methods lock this delegate object, not the manager.
   */
  private class AchiveDelegate implements PPYGameAchievementDelegate {

    public synchronized void onListSuccess(final PPYGameAchievementRequest r, final Object data) {
      try {
        EngineManager.postDelayed(new Runnable() {
        public void run() {
        synchronized (engine)
        {
		 synchronized (GameHttpRequestManager.this)
		 {
          if (achieves.contains(r)) {
            if (r.func != null) {
            	// The list result is taken as a byte array of UTF-8 JSON and converted to script
            	// form before the callback.
            	Object json = jsonString2java(IOUtils.decodeData((byte[])data,"UTF-8"));
              engine.callfunc(r.func, new Object[]{r.id, 1, json, r.param});
            }
            achieves.remove(r);
          }
        }
        }}}, 0);
      }
      catch (Exception e) {
        LogUtils.w("Failed to invoke request failed callback: " + e);
      }
    }

    public synchronized void onUnlockSuccess(final PPYGameAchievementRequest r, final Object newUnlock) {
      try {
        EngineManager.postDelayed(new Runnable() {
        public void run() {
        synchronized (engine)
        {
		 synchronized (GameHttpRequestManager.this)
		 {
          if (achieves.contains(r)) {
            if (r.func != null) {
              	// The unlock result is handled like a list result: UTF-8 JSON bytes converted with
              	// jsonString2java.
              	Object json = jsonString2java(IOUtils.decodeData((byte[])newUnlock,"UTF-8"));
              	engine.callfunc(r.func, new Object[]{r.id, 1, json, r.param});
            }
            achieves.remove(r);
          }
        }
        }}}, 0);
      }
      catch (Exception e) {
        LogUtils.w("Failed to invoke request failed callback: " + e);
      }
    }

    public synchronized void onListFailed(final PPYGameAchievementRequest r) {
      try {
        EngineManager.postDelayed(new Runnable() {
        public void run() {
        synchronized (engine)
        {
		 synchronized (GameHttpRequestManager.this)
		 {
          if (achieves.contains(r)) {
            if (r.func != null) {
            	// Failure passes status 0 and null data, as for HTTP failures.
            	engine.callfunc(r.func, new Object[]{r.id, 0, null, r.param});
            }
            achieves.remove(r);
          }
        }
        }}}, 0);
      }
      catch (Exception e) {
        LogUtils.w("Failed to invoke request failed callback: " + e);
      }
    }
  
  }

}

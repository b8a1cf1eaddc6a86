/*
 * Plain HTTP request tagged with the id, callback, caller parameter and JSON flag that
 * GameHttpRequestManager uses to route its result. Both constructors turn off the session-id
 * requirement.
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;

import java.net.URL;

public class GameHttpUrlRequest extends URLRequest {

  public boolean json = false;
  public int id;
  public ObjNative func;
  public int timeout = 0;
  public Object param = null;

  public GameHttpUrlRequest(int id, URL uri, boolean json, ObjNative callbackFunc,
      int timeout, Object param) {
    super(uri, false);
    this.id = id;
    this.json = json;
    this.func = callbackFunc;
    this.timeout = timeout;
    // Only a positive timeout replaces the connect and read timeouts. The other constructor leaves
    // timeout at 0 and keeps URLRequest's defaults.
    if (timeout > 0) connectTimeout = readTimeout = timeout;
    this.param = param;
    setRequireSid(false);
  }

  public GameHttpUrlRequest(int id, URL uri, boolean json, ObjNative callbackFunc, Object param) {
    super(uri, false);
    this.id = id;
    this.json = json;
    this.func = callbackFunc;
    this.param = param;
    setRequireSid(false);
  }
}

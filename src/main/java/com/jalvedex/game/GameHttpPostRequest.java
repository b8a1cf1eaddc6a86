/*
 * Builds a POST request from data: a byte array becomes one param named data with mode 2, and a
 * HashMap gives one string param per entry through objectToString. Anything else is only logged
 * and adds no params.
 */
package com.jalvedex.game;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.URL;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class GameHttpPostRequest extends GameHttpUrlRequest {
  public GameHttpPostRequest(int id, URL uri, boolean json,
      ObjNative callbackFunc, Object data, int num, Object tag) {
    super(id, uri, json, callbackFunc, num, tag);
    if (data instanceof byte[])
      addPostParam("data", data, 2);
    else if (data instanceof HashMap) {
      HashMap map = (HashMap) data;
      for (Object o : map.keySet()) {
        String key = LangUtils.objectToString(o);
        String value = LangUtils.objectToString(map.get(o));
        addPostParam(key, value);
      }
    } else
      LogUtils.w("Incorrect data format in http request post.");
  }
}

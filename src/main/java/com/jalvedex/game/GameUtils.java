package com.jalvedex.game;

import android.net.Uri;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class GameUtils {
  private GameUtils() {}

  /** The URL of spec, relative to EngineConfig.BASE_URL. */
  public static URL url(String spec) {
    return url(spec, EngineConfig.BASE_URL);
  }

  /** The URL of spec, relative to base (may be null); null when malformed. */
  public static URL url(String spec, URL base) {
    try {
      return new URL(base, spec);
    } catch (MalformedURLException e) {
      LogUtils.w(e, "Invalid url %s (base %s)", spec, base);
      return null;
    }
  }

  /** "path?k=v&..." with keys and values URL-encoded. */
  public static String compositeUrl(String path, Map<String, ?> params) {
    StringBuilder sb = new StringBuilder(path);
    char sep = path.indexOf('?') < 0 ? '?' : '&';
    if (params != null) {
      for (Map.Entry<String, ?> e : params.entrySet()) {
        sb.append(sep).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(String.valueOf(e.getValue())));
        sep = '&';
      }
    }
    return sb.toString();
  }
}

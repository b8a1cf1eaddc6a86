/*
 * Download request that writes its response to filePath, tagged with a caller key and needing no
 * session id.
 */
package com.jalvedex.game;

import com.jalvedex.http.URLRequest;

import java.io.File;
import java.net.URL;

public class GameResourceUrlRequest extends URLRequest {
  public String key;
  
  public GameResourceUrlRequest(String key, URL uri, File filePath) {
    super(uri, true);
    this.saveFile = filePath;
    this.requireSid = false;
    this.key = key;
  }

}

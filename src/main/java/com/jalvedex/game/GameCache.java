/*
 * Stores game resources as files named by a hash of their key, in two-character subdirectories of
 * a cache directory, and falls back to the bundled assets listed in game-resources.lst. Lookups
 * check the cache first and then the asset list. Missing resources are fetched with
 * GameResourceUrlRequest objects tracked per key in requests, and the completion callbacks remove
 * the key and report to the running engine. Script updates either compare a server .md5 with the
 * local script or download the script directly, save it to the cache, then start CanvasActivity or
 * show an error dialog that quits. initCache must run before any lookup, since it sets dir and
 * fills the asset sets.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.base.RR;
import com.jalvedex.game.utils.CacheFileDescriptor;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is for handling resource caching of game resources.
 */
public class GameCache implements URLRequest.RequestDelegate {
  /**
   * The context for initializing caching
   */
  protected Context context;

  /**
   * The cache directory 
   */
  protected File dir;
  /**
   * Directory name under external storage, or the name passed to Context.getDir when external
   * storage is not writable.
   */
  protected String cacheDirName;

  /**
   * Time of the last flat-to-subdirectory migration in getKeyFile; used with interval to throttle
   * migrations.
   */
  private long lasttime = 0;
  /**
   * Starts true, is cleared by initCache and is set again by close.
   */
  protected boolean closed = true;

  /**
   * Asset paths read from game-resources.lst; _assets_dir holds every parent directory prefix of
   * those paths, and collectAssets fills both.
   */
  private HashSet<String> _assets = new HashSet<String>(1000);
  private HashSet<String> _assets_dir = new HashSet<String>(1000);
  
  // factors to handle requests
  private HashMap<String, GameResourceUrlRequest> requests = 
    new HashMap<String, GameResourceUrlRequest>(100);
  /**
   * Daemon timer that addRequest uses to start downloads; it is created lazily and discarded by
   * clearRequest.
   */
  private Timer _requestTimer = null;
  
  // factors to handle update
  private URLRequest updateRequest = null;
  /**
   * When true, a finished or failed script check goes on to start CanvasActivity; setStartMode
   * sets it.
   */
  public static boolean startAfterUpdate = true;
  /**
   * Activity passed to the last checkScriptUpdate call, finished by quitGame.
   */
  private static Activity parent;

  public GameCache(String cacheDirName, Context context) {
    this.cacheDirName = cacheDirName;
    this.context = context;
  }
  
  public Context getContext() {
    return context;
  }

  /**
   * Get the name of the cache directory.
   */
  public String getCacheDirName() {
    return cacheDirName;
  }

  /**
   * Get the file object of the cached directory.
   */
  public @NonNull File getCacheDir() {
    return dir;
  }

  /**
   * Initialize cache. Will call {@link #prepareCacheDir()} and
   * {@link #doInitCache()}.
   */
  public boolean initCache() {
    // dir must be set before the existence check. closed is cleared even when the directory is
    // missing, and in that case the && skips collectAssets, so the asset sets stay empty.
    prepareCacheDir();
    closed = false;
    return IOUtils.exist(dir) && doInitCache();
  }

  /**
   * Clear all files in the cache.
   */
  public boolean clearCache() {
    // Reports true whatever clearDir does.
    IOUtils.clearDir(dir);
    return true;
  }

  public boolean saveBytesWithKey(String key, byte[] data) {
    // The key's two-character subdirectory may not exist yet, so IOUtils.mkdirs is called on the
    // target file before writing.
    File file = getCacheFile(key);
    IOUtils.mkdirs(file);
    return IOUtils.writeBytesToFile(file, data);
  }

  /**
   * Maps a store name to dir/<first two chars>/<name>, e.g. 3f9c... goes to dir/3f/3f9c.... A file
   * from the older flat layout at dir/<name> is copied to the new place and deleted. If a
   * migration ran less than interval ms ago, the old path is returned instead and the move waits
   * for a later call. The name must be at least two characters long.
   */
  private File getKeyFile(String md5)
  {
       String subKey = md5.substring(0,2);
       File oldFile = new File(dir, md5);
       File subDir = new File(dir, subKey);
       File newFile = new File(subDir, md5);
       /*if newfile not exist,oldfile exist and is file, move old to new*/
       if(oldFile.exists()&&!newFile.exists()&&oldFile.isFile())
       {
           /*if call too offen*/
           if (System.currentTimeMillis() - lasttime < interval)
           {
               return oldFile;
           }
           if (LogUtils.D)
             LogUtils.w("oldFile is file, copy to newfile old %s new %s", oldFile.getAbsolutePath(), newFile.getAbsolutePath());
           try {
               InputStream is = new FileInputStream(oldFile);
               IOUtils.writeStreamToFile(newFile, is);
               // The old file is deleted only after the copy call returns; if opening it fails,
               // the old file stays and the new path is still returned.
               IOUtils.deleteFile(oldFile);
               if (LogUtils.D) LogUtils.d("delete file %s", oldFile.getAbsolutePath());

           } catch (FileNotFoundException e) {
               LogUtils.e(e,"get cache file error key = %s",md5);
           }
           // Set after every attempt, successful or not, so the next migration within 50 ms is
           // deferred.
           lasttime = System.currentTimeMillis();
       }
       return newFile;
  }

  static final int interval = 50; // milliseconds
  /**
   * Get cache file for specific key.
   */
  public File getCacheFile(String key) {
    // The default keyToStoreName gives the MD5 of the key; subclasses may override it.
    String md5 = keyToStoreName(key); // may have conflict in keyToStoreName
    return getKeyFile(md5);
  }
  
  /**
   * Joins path onto dir with a slash and does no normalization.
   */
  public File getRelativeFile(String path) {
    return new File(dir.getAbsolutePath() + "/" + path);
  }
  
  public String getUriPath(File file) {
    // Strips dir plus one separator, e.g. dir /sdcard/game and file /sdcard/game/3f/3f9c give
    // 3f/3f9c; a null file gives an empty string. The file is expected to lie under dir.
    return file == null ? "" : file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
  }

  /**
   * Load bytes data with key.
   */
  public @CheckForNull byte[] loadBytesWithKey(String key) {
    return IOUtils.dataFromFile(getCacheFile(key));
  }

  /**
   * Close the cache
   */
  public void close() {
    closed = true;
  }
  
  /**
   * This method is called to create a cache. Default implementation uses
   * external storage if it is writable, otherwise the app's own directory.
   * Overrides this if you want to create directory in other locations.
   */
  protected void prepareCacheDir() {
    // External storage gets an explicit mkdirs, while Context.getDir creates its directory itself;
    // the existence check below logs a directory that still could not be made.
    if (EngineManager.EXTERNAL_STORAGE_WRITABLE) {
      dir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
      if(!dir.exists()) dir.mkdirs();
      LogUtils.i("cache dir in external storage");
    } else {
      dir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
      LogUtils.i("cache dir in phone storage");
    }
    if (!dir.exists()) {
      LogUtils.w("cache dir %s, doesn't exist", dir);
    }
  }

  /**
   * Initialize cache directory. Override this if you want to do more prepareing
   * work.
   */
  protected boolean doInitCache() {
    collectAssets();
    return true;
  }

  protected String keyToStoreName(String key) {
    return IOUtils.md5(key);
  }

  /**
   * Prefixes EngineManager.ASSETS_GAME and drops every . and .. segment instead of resolving it,
   * e.g. a/../b.png becomes ASSETS_GAME/a/b.png. A key without a slash is only prefixed. The
   * builder comes from LangUtils and goes back through releaseStringBuilder, which also yields the
   * result.
   */
  public static String normalizeAssetName(String key) {
    if (key.contains("/")) {
      String[] tokens = key.split("/");
      StringBuilder builder = LangUtils.acquireStringBuilder(key.length());
      builder.append(EngineManager.ASSETS_GAME).append('/');
      int length = tokens.length;
      for (int i = 0; i < length; i++) {
        String token = tokens[i];
        if (token.equals("..") || token.equals(".")) {
          continue;
        }
        builder.append(token);
        if (i < length - 1) {
          builder.append('/');
        }
      }
      return LangUtils.releaseStringBuilder(builder);
    }
    return EngineManager.ASSETS_GAME + "/" + key;
  }

  public CacheFileDescriptor cacheFD(String key) {
    File cacheFile = getCacheFile(key);
    // Null when no cached file exists, which lets callers fall back to the bundle.
    return cacheFile.exists() ? new CacheFileDescriptor(cacheFile) : null;
  }

  public CacheFileDescriptor bundleFD(String key) {
    String name = normalizeAssetName(key);
    // Only names listed in game-resources.lst, compared after normalization, count as bundled; the
    // asset itself is not opened here.
    return _assets.contains(name) ? new CacheFileDescriptor(name)
        : null;
  }

  /**
   * Cache wins over bundle, so a downloaded file overrides a shipped asset with the same key.
   */
  public synchronized CacheFileDescriptor cacheOrBundleFD(String key) {
    CacheFileDescriptor fd = cacheFD(key);
    if (fd == null) {
      fd = bundleFD(key);
    }
    return fd;
  }
  
  /**
   * Returns an absolute path for a cached file, the normalized asset name for a bundled one, or
   * null when neither exists; callers must tell the two forms apart.
   */
  public synchronized String getFullPath(String key) {
    File cacheFile = getCacheFile(key);
    String name;
    if (cacheFile.exists()) {
      name = cacheFile.getAbsolutePath();
    }
    else {
      name = normalizeAssetName(key);
      if (!_assets.contains(name)) {
        name = null;
      }
    }
    return name;
  }

  /**
   * Like addRequest, but starts without the timer and reports through resTableDelegate, which
   * calls addResTable instead of requestResponsed. Returns false and starts nothing if the key is
   * already pending.
   */
  public synchronized boolean addResTableRequest(String key) {
    if (!requests.containsKey(key)) {
      GameResourceUrlRequest r = new GameResourceUrlRequest(key,
          GameUtils.url(key), getCacheFile(key));
      r.setDelegate(resTableDelegate);

      requests.put(key, r);
      r.start(false);
      return true;
    }
    return false;
  }
  
  /**
   * Returns false while a request for the key is still pending. The completion callbacks remove
   * the entry, so a key can be requested again after it finishes or fails. The request is given
   * the key's cache file.
   */
  public synchronized boolean addRequest(String key) {
    if (!requests.containsKey(key)) {
      LogUtils.w("send http request %s:", key);
      final GameResourceUrlRequest r = new GameResourceUrlRequest(key,
          GameUtils.url(key), getCacheFile(key));
      r.setDelegate(this);
      
      requests.put(key, r);
      // A cancelled Timer cannot schedule again, so clearRequest drops it and this line makes a
      // fresh daemon timer.
      if (_requestTimer == null) _requestTimer = new Timer(true);
      // Delay 0 runs start on the timer thread at once rather than on the caller's thread, which
      // holds this lock.
      _requestTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          r.start(false);
        }
      }, 0);
      return true;
    }
    return false;
  }
  
  /**
   * Reads the whole cached file or bundled asset; a null key or an unknown resource gives null.
   */
  public synchronized byte[] data(String key) {
    if (key != null) {
      CacheFileDescriptor fd = cacheOrBundleFD(key);
      if (fd != null) {
        return IOUtils.dataFromStream(fd.openInput());
      }
    }
    return null;
  }

  /**
   * Reads one asset path per line, then adds each parent prefix to _assets_dir, e.g.
   * img/ui/btn.png adds img/ui and img. Any failure, such as a missing list file, is logged and
   * keeps whatever was read before it.
   */
  private void collectAssets() {
    try {
      IOUtils.linesFromStream(context.getAssets().open("game-resources.lst"),
          _assets);
      for (String i : _assets) {
        int j;
        // add every parent path
        while ((j = i.lastIndexOf('/')) != -1) {
          i = i.substring(0, j);
          _assets_dir.add(i);
        }
      }
    } catch (Exception e) {
      LogUtils.w(e, "collectAssets");
    }
  }

  public boolean exist(String name) {
    return isFile(name) || isDirectory(name);
  }

  public boolean isFile(String name) {
    return _assets.contains(name);
  }

  public boolean isDirectory(String name) {
    return _assets_dir.contains(name);
  }

  public synchronized void clearRequest() {
    // The timer is dropped because a cancelled Timer cannot be reused; addRequest makes a new one
    // when needed.
    if (_requestTimer != null) _requestTimer.cancel();
    _requestTimer = null;
    
    // clear all requests
    for (GameResourceUrlRequest r : requests.values()) {
      r.cancel();
    }
    requests.clear();
  }

  public boolean existResource(String key) {
    return cacheOrBundleFD(key) != null;
  }

  /**
   * Returns false both when the resource is already present and when a request for it is pending.
   */
  public boolean requestResource(String key) {
    return existResource(key) ? false : addRequest(key);
  }

  /**
   * Removes whichever copy cacheOrBundleFD finds, cache first; false when none exists or removal
   * fails.
   */
  public boolean expireResource(String key) {
    CacheFileDescriptor pf = cacheOrBundleFD(key);
    return pf != null && pf.remove();
  }

  public Object resourceImage(String key) {
    CacheFileDescriptor fd = cacheOrBundleFD(key);
    return (fd != null) ? fd.getBitmap() : null;
  }

  public boolean isInAssets(String name) {
    return _assets.contains(name);
  }

  /**
   * Removes the key under this lock, like the other users of requests, then reports status 0 to
   * the engine; requestFinished reports 1. Engine exceptions are logged, not passed back to the
   * request.
   */
  @Override
  public void requestFailed(URLRequest failRequest, int statusCode) {
    if (LogUtils.D) LogUtils.d("resource request failed: " + failRequest.getUrl());

    GameResourceUrlRequest r = (GameResourceUrlRequest) failRequest;
    synchronized (this) {
      requests.remove(r.key);
    }

    try {
      if (CanvasActivity.instance != null
          && CanvasActivity.instance.engine != null)
        CanvasActivity.instance.engine.requestResponsed(r.key, 0);
    } catch (Exception e) {
      LogUtils.w("Failed to call engine requestResponsed: " + e);
    }
  }

  @Override
  public void requestFinished(URLRequest finishedRequest) {
    if (LogUtils.D) LogUtils.d("resource request finished: " + finishedRequest.getUrl());

    GameResourceUrlRequest r = (GameResourceUrlRequest) finishedRequest;
    synchronized (this) {
      requests.remove(r.key);
    }
    
    try {
      if (CanvasActivity.instance != null
          && CanvasActivity.instance.engine != null)
        CanvasActivity.instance.engine.requestResponsed(r.key, 1);
    } catch (Exception e) {
      LogUtils.w("Failed to call engine requestResponsed: " + e);
    }
  }
  
  private byte[] scriptData;
  /**
   * Memoized: the cached script file wins over the bundled asset. If both fail, scriptData stays
   * null and the next call tries again; scriptDelegate clears it after saving a new script.
   */
  public byte[] getScriptData() {
    if (scriptData == null) {
      File cacheFile = getCacheFile(EngineConfig.SCRIPT_NAME);
      if (cacheFile.exists()) {
        LogUtils.d("get script form cache %s", EngineConfig.SCRIPT_NAME);
        scriptData = IOUtils.dataFromFile(cacheFile);
      } else {
        try {
          LogUtils.d("get script form bundle %s", EngineConfig.SCRIPT_NAME);
          scriptData = IOUtils.dataFromStream(context.getAssets().open(EngineConfig.SCRIPT_NAME));
        } catch (Exception e) { }
      }
    }
    return scriptData;
  }

  /**
   * Handles the script download. A non-empty body is saved to the cache and the memo cleared; an
   * empty body keeps the old script. In start mode the game starts either way, and a failed
   * download falls back to the local script.
   */
  private URLRequest.RequestDelegate scriptDelegate = new URLRequest.RequestDelegate() {
    @Override
    public void requestFailed(URLRequest failRequest, int statusCode) {
      updateRequest = null;
      LogUtils.i("Failed to update game script: " + statusCode);
      startWithLocalScript();
    }

    @Override
    public void requestFinished(URLRequest finishedRequest) {
      updateRequest = null;
      try {
        byte[] bytes = finishedRequest.getData();
        if (bytes != null && bytes.length > 0) {
          File cacheFile = getCacheFile(EngineConfig.SCRIPT_NAME);
          IOUtils.writeBytesToFile(cacheFile, bytes);
          LogUtils.i("script is updated: %s %d", IOUtils.md5(bytes), bytes.length);
          scriptData = null; // clear script data
        }
      } catch (Exception e) {
        LogUtils.w("Failed to save script data: " + e);
      }
      if (startAfterUpdate) {
        startGameActivity(null);
      }
    }
  };

  /**
   * Handles the .md5 check by comparing the server text, ignoring case, with the hash of the
   * current script. A match starts the game in start mode; a mismatch or a null local hash
   * downloads the script through scriptDelegate.
   */
  private URLRequest.RequestDelegate md5Delegate = new URLRequest.RequestDelegate() {
    @Override
    public void requestFinished(URLRequest finishedRequest) {
      updateRequest = null;
      try {
        byte[] bytes = finishedRequest.getData();
        String serverMD5 = LangUtils.utf8_decode(bytes);
        String cacheMD5 = IOUtils.md5(getScriptData());
        if (cacheMD5 != null && cacheMD5.equalsIgnoreCase(serverMD5)) {
          // The file needn't to be updated
          if (startAfterUpdate) startGameActivity(null);
        } else {
          if (LogUtils.D) LogUtils.d("server %s, client %s", serverMD5, cacheMD5);
          updateRequest = new URLRequest(
              GameUtils.url(EngineConfig.SCRIPT_NAME), false);
          updateRequest.setRequireSid(false);
          updateRequest.setDelegate(scriptDelegate);
          updateRequest.start(true);
        }
      } catch (Exception e) {
        LogUtils.w("Failed to check script update: " + e);
      }
    }
    @Override
    public void requestFailed(URLRequest failRequest, int statusCode) {
      updateRequest = null;
      LogUtils.w("Failed to check script update:%d %s ", statusCode, failRequest);
      startWithLocalScript();
    }
    
  };

  /** After a failed update: goes on with the local script (in start mode), or warns when there is none. */
  private void startWithLocalScript() {
    byte [] bs = getScriptData();
    // Cannot update, exit the game if there is no local script
    if (bs == null || bs.length <= 0) {
      showUpdateError();
    }
    else if (startAfterUpdate) {
      startGameActivity(null);
    }
  }

  /**
   * Check whether the game script has a new version and update it if possible.
   * If there is no available resource, local version will be used. If missing
   * resource caused problem, program will quit.
   * @param url base URL for a binary update, or null to check the script md5 first
   * @return true if sending the update request failed, false otherwise
   */
  public boolean checkScriptUpdate(URL url, Activity activity) {
    // The activity is kept so that quitGame can finish it. While an update request is pending,
    // nothing new is sent and false is returned.
    parent = activity;
	  if (updateRequest == null) {
      LogUtils.d("send script update");
      try {
        String relative = EngineConfig.SCRIPT_NAME;
        if (url != null) {
          // Use binary update
          String cacheMD5 = IOUtils.md5(getScriptData());
          if (cacheMD5 != null)
            relative += "?sig=" + cacheMD5;
          URL ru = GameUtils.url(relative, url);
          updateRequest = new URLRequest(ru, false);
          updateRequest.setDelegate(scriptDelegate);
        } else {
          // Use md5 update
          URL ru = GameUtils.url(relative + ".md5");
          updateRequest = new URLRequest(ru, false);
          updateRequest.setDelegate(md5Delegate);
        }
        LogUtils.d("send script update %s", updateRequest.toString());
        updateRequest.connectTimeout = 5000;
        updateRequest.readTimeout = 10000;
        updateRequest.setRequireSid(false);
        updateRequest.start(true);
      } catch (Exception e) {
        LogUtils.w("Failed to send update request: " + e);
        // true here only means the request could not be built or sent.
        return true;
      }
    }
	  return false;
  }
  
  public static void setStartMode(boolean onlineMode) {
    startAfterUpdate = onlineMode;
  }
  
  public static void startGameActivity(final Context context) {
    // Runs on the UI thread. A null context falls back to the application context, and a context
    // that is not an Activity needs FLAG_ACTIVITY_NEW_TASK for startActivity.
    EngineManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        try {
          Context tmpc = context;
          if (tmpc == null) {
            tmpc = EngineManager.getApplicationContext();
          }
          Intent i = new Intent(tmpc, CanvasActivity.class);
          if(tmpc instanceof Activity == false){
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(LogUtils.D) LogUtils.d("new activity task");
          }
          tmpc.startActivity(i);
        } catch (Exception e) {
          LogUtils.e(e, "Failed to start game activity: " + e);
        }
      }
    });
  }

  /**
   * Completion handler for addResTableRequest: frees the key, then calls requestResponsed(key, 0)
   * on failure or addResTable(key) on success. Unlike the main callbacks, it does not catch engine
   * exceptions.
   */
  private URLRequest.RequestDelegate resTableDelegate = new URLRequest.RequestDelegate()  {
    @Override
    public void requestFailed(URLRequest failRequest, int statusCode)  {
      GameResourceUrlRequest r = (GameResourceUrlRequest) failRequest;
      synchronized (GameCache.this) {
        requests.remove(r.key);
      }
      if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null)
        CanvasActivity.instance.engine.requestResponsed(r.key, 0);
    }
    @Override
    public void requestFinished(URLRequest finishedRequest) {
      GameResourceUrlRequest r = (GameResourceUrlRequest) finishedRequest;
      synchronized (GameCache.this) {
        requests.remove(r.key);
      }
      if (CanvasActivity.instance != null && CanvasActivity.instance.engine != null)
        CanvasActivity.instance.engine.addResTable(r.key);
    }
  };
  
  /**
   * Finishes the activity stored by checkScriptUpdate and clears the static reference before
   * shutting the engine down.
   */
  public void quitGame() {
    if (GameCache.parent != null){
      GameCache.parent.finish();
      GameCache.parent = null;
    }
    EngineManager.destroy();
  }

  private void showUpdateError() {
    EngineManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        // The dialog has a single OK button, which dismisses it and quits the game.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(RR.stringID("warning"))
            .setMessage(RR.stringID("checkin_connection_fail"))
            .create();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            quitGame();
          }
        };
        dialog.setButton(RR.getString("base_ok"), listener);
        dialog.show();
      }
    });
  }
}

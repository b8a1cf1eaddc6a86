package com.jalvedex.game;

/** A script callback waiting for a local notification. */
public class NotificationCallback {
  public int id;
  public ObjNative func;
  public Object param;
}

/*
 * A node in the tree of the script's options menu. An entry with sub entries acts as a sub menu,
 * and clean releases every action in the tree.
 */
package com.jalvedex.game;

import java.util.Vector;

/** An options menu entry made by the script: title, icon resource id, action, sub entries. */
public class PPYMenu {
  private String title;
  private int icon;
  private ObjNative action;
  private final Vector<PPYMenu> subs = new Vector<PPYMenu>();

  public PPYMenu(String title, int icon, ObjNative action) {
    this.title = title;
    this.icon = icon;
    this.action = action;
  }

  public String getTitle() {
    return title;
  }

  public int getIcon() {
    return icon;
  }

  public ObjNative getAction() {
    return action;
  }

  /**
   * An entry counts as a sub menu only once it has at least one sub; an empty one is a plain item.
   */
  public boolean isSubMenu() {
    return !subs.isEmpty();
  }

  public Vector<PPYMenu> getSubs() {
    return subs;
  }

  public void addSub(PPYMenu sub) {
    subs.add(sub);
  }

  /**
   * Clears depth-first, so the script actions of the whole subtree are dropped, not only this
   * entry's.
   */
  public void clean() {
    action = null;
    for (PPYMenu sub : subs) {
      sub.clean();
    }
    subs.clear();
  }
}

/*
 * Holds one chat line and computes its ARGB colour from the adapter's settings.
 */
package com.jalvedex.game;

class GameChatMessage {
  GameChatAdapter parent;
  int type;
  String message;
    

  public GameChatMessage(GameChatAdapter adapter, int msgType, String text) {
    this.parent = adapter;
    this.type = msgType;
    this.message = text;
  }

    int color() {
      // Type 0 uses syscolor and other types cycle through colors, which must be non-empty for
      // them. alpha is a percent scaled to 0..255, e.g. 100 gives 0xFF000000 | c and 50 gives
      // 0x7F000000 | c.
      int c = type == 0 ? parent.syscolor : parent.colors.elementAt((type - 1) % parent.colors.size()); 
      return ((parent.alpha * 255 / 100) << 24) | c;
    }

}

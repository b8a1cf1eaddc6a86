/*
 * Backs a chat list view: messages are appended to a vector, and each row is a new TextView sized
 * by fontsize and coloured by its message. The row count is cached and refreshed only through
 * notifyDataSetChanged, so callers must call it after adding messages.
 */
package com.jalvedex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class GameChatAdapter extends BaseAdapter {
  CanvasActivity parent;
  Vector<GameChatMessage> messages = new Vector<GameChatMessage>();
  int syscolor = 0xffffff;

  Vector<Integer> colors=new Vector<Integer>();
  int alpha = 100;
  int fontsize=14;
  /**
   * -1 means not yet computed; getCount fills it from messages.size().
   */
  int count = -1;
    
  public GameChatAdapter(CanvasActivity activity) {
    parent = activity;
  }
  
  public void addSystemMessage(String text) {
    messages.add(new GameChatMessage(this, 0, text));
  }
  
  public void addMessage(int who, String text) {
    // who is shifted by one so that type 0 stays reserved for system messages.
    messages.add(new GameChatMessage(this, who+1, text));
  }

  @Override
  public int getCount() {
    return count != -1 ? count : (count = messages.size());
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    GameChatMessage msg = messages.elementAt(position);
    TextView tv = new TextView(this.parent);
    tv.setTextSize(fontsize);
    tv.setText(msg.message);
    tv.setTextColor(msg.color());
    tv.setBackgroundColor(0);
    return tv;
  }
  
  public void notifyDataSetChanged() {
    count = -1;
    super.notifyDataSetChanged();
  }
}

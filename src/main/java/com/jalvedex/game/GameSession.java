package com.jalvedex.game;

/** The signed-in player: uid, session key and nickname from the login answer. */
public class GameSession {
  private volatile int uid;
  private volatile String sessionKey;
  private volatile String nickname;

  public int getUID() {
    return uid;
  }

  public void setUID(int uid) {
    this.uid = uid;
  }

  public String getSessionKey() {
    return sessionKey;
  }

  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }
}

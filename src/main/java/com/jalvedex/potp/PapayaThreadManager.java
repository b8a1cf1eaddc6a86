/*
 * Owns at most one `PapayaThread` and acts as the hub between it and the rest of the program.
 * Callers register `CmdHandler`s against command numbers. The thread calls `dispatchCmd` for each
 * received message and `fireConnectionLost` / `fireConnectionEstablished` on state changes, which
 * fan out to the registered delegates. The handler map and delegate list are guarded by locking on
 * themselves, because registration happens on caller threads while dispatch happens on the network
 * thread. The background flag set here controls whether the thread's reconnect delay grows.
 */
package com.jalvedex.potp;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PapayaThreadManager {
    private static final int DISCONNECT_INTERVAL = 3 * 60 * 1000;
    private PapayaThread papaya;
    /**
     * Starts true, so reconnect delays grow until `runInBackground(false)` is called.
     */
    boolean inbackground = true;
    private final HashMap<Integer, CmdHandler> cmdHandlerMap = new HashMap<Integer, CmdHandler>(100);
    private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);

    public interface PotpConnectionDelegate {
        void onConnectionLost();

        void onConnectionEstablished();
    }

    public static interface CmdHandler {
        void handleServerResponse(Vector<Object> message);
    }

    public boolean isRunning() {
        // False both before `start` and after `close`; `close` also nulls `papaya`.
        return (papaya != null && !papaya.needquit);
    }

    /**
     * Later calls are ignored while a thread exists; `close()` must run first to connect to a
     * different host.
     */
    public void start(String host, int port) {
        if (papaya == null) {
            papaya = new PapayaThread(this, host, port);
            papaya.start();
        }
    }

    /**
     * Also drops all delegates, so they must re-register after a restart. Setting `needquit`
     * before closing the connector lets the loop stop at its next check.
     */
    public void close() {
        connectionDelegates.clear();
        if (papaya != null) {
            papaya.needquit = true;
        }
        if (papaya != null && papaya.con != null) {
            papaya.con.close();
            papaya.con = null;
        }
        papaya = null;
    }

    public void send(int cmd, Object... args) {
        if (papaya != null) {
            papaya.send(cmd, args);
        }
    }

    public void send(List list) {
        if (papaya != null) {
            papaya.send(list);
        }
    }

    /**
     * Each command maps to one handler, so registering a command again replaces the previous
     * handler; development builds log the replacement.
     */
    public void registerCmds(CmdHandler handler, Integer... cmds) {
        synchronized (cmdHandlerMap) {
            for (int i = 0; i < cmds.length; i++) {
                Integer cmd = cmds[i];
                if (BaseConfig.DEV_BUILD && cmdHandlerMap.containsKey(cmd)) {
                    LogUtils.w("duplicate cmd " + cmd + ", old handler " + cmdHandlerMap.get(cmd) + ", new handler " + handler);
                }
                cmdHandlerMap.put(cmd, handler);
            }
        }
    }

    /**
     * With no commands given, every entry pointing at `handler` is removed, iterating over a copy
     * of the keys so removal doesn't disturb the iteration. With commands given, an entry is
     * removed only if it still belongs to `handler`, so a newer handler's registration survives.
     */
    public void unregisterCmd(CmdHandler handler, Integer... cmds) {
        synchronized (cmdHandlerMap) {
            if (cmds.length == 0) {
                for (int cmd : new ArrayList<Integer>(cmdHandlerMap.keySet())) {
                    if (cmdHandlerMap.get(cmd) == handler) {
                        cmdHandlerMap.remove(cmd);
                    }
                }
            } else {
                for (int i = 0; i < cmds.length; i++) {
                    Integer cmd = cmds[i];
                    if (cmdHandlerMap.get(cmd) == handler) {
                        cmdHandlerMap.remove(cmd);
                    }
                }
            }
        }
    }

    /**
     * Null and duplicate delegates are ignored.
     */
    public void addConnectionDelegate(PotpConnectionDelegate delegate) {
        if (delegate != null) {
            synchronized (connectionDelegates) {
                if (!connectionDelegates.contains(delegate)) {
                    connectionDelegates.add(delegate);
                }
            }
        }
    }

    public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
        if (delegate != null) {
            synchronized (connectionDelegates) {
                connectionDelegates.remove(delegate);
            }
        }
    }

    public void resetInterval() {
        if (papaya != null) {
            papaya.resetConnectInterval();
        }
    }

    /**
     * The lookup holds the map lock, but the handler runs after the lock is released. A handler
     * can therefore register or unregister commands without blocking on the lock.
     */
    public boolean dispatchCmd(int cmd, Vector message) {
        CmdHandler handler;
        synchronized (cmdHandlerMap) {
            handler = cmdHandlerMap.get(cmd);
        }
        boolean handled;
        if (handler != null) {
            handler.handleServerResponse(message);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Runs on whichever thread changed the connector state. Null entries are skipped.
     */
    public void fireConnectionLost() {
        synchronized (connectionDelegates) {
            int size = connectionDelegates.size();
            for (int i = 0; i < size; i++) {
                PotpConnectionDelegate delegate = connectionDelegates.get(i);
                if (delegate != null)
                    delegate.onConnectionLost();
            }
        }
    }

    public void fireConnectionEstablished() {
        synchronized (connectionDelegates) {
            int size = connectionDelegates.size();
            for (int i = 0; i < size; i++) {
                PotpConnectionDelegate delegate = connectionDelegates.get(i);
                if (delegate != null)
                    delegate.onConnectionEstablished();
            }
        }
    }

    public void runInBackground(boolean background) {
        LogUtils.d("papaya thread run model: " + background);
        inbackground = background;
    }

    public boolean isBackground() {
        return inbackground;
    }

    public boolean isConnected() {
        // Reports false unless a thread exists and has not been told to quit.
        return isRunning() ? papaya.isConnected() : false;
    }

}

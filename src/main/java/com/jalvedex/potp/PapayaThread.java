/*
 * Runs the background network loop for one server connection. `run` connects once, then loops
 * until `needquit` is set. Each pass reconnects after `connectInterval` has passed if the link is
 * down, reads at most one buffer, decodes it with `util.loads` and hands it to the manager's
 * command dispatch. Each pass is paced to about 50 ms. Outgoing commands are built as a `Vector`
 * whose first element is the command number. Connector state changes come back through
 * `onConnectionStateUpdated` and are forwarded to the manager as lost or established events.
 */
package com.jalvedex.potp;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.LogUtils;

import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {
    /**
     * Counts loop passes; it is incremented on every pass but not read here.
     */
    static int tick = 0;

    /**
     * Reconnect delays are in milliseconds and run from 3000 up to a cap of 30000.
     */
    static int defaultInterval = 3000;
    static int maxInterval = 30000;

    /**
     * The current connector is replaced on every `connect()` call. The manager's `close()` may
     * also close it and set it to null from another thread.
     */
    public vConnector con;
    private int serverport = 1237;

    /**
     * Volatile, so the manager thread's write is seen by the loop at its next check.
     */
    public volatile boolean needquit = false;
    /**
     * End time of the previous loop pass, used to pace passes. It starts at 0, so the first pass
     * sleeps only 1 ms.
     */
    long lastt = 0;
    int connectInterval = defaultInterval;
    String host;
    private PapayaThreadManager manager;

    public PapayaThread(PapayaThreadManager manager, String host, int port) {
        this.host = host;
        this.serverport = port;
        this.manager = manager;
    }

    public boolean isConnected() {
        vConnector c = con;
        return (c != null && c.state() == vConnector.CONNECTED);
    }

    /**
     * The loop body runs exactly once, because `retrycount` reaches 1 after the first attempt.
     * Each call therefore builds one fresh socket connector and tries it one time. A success
     * restores the short reconnect delay.
     */
    boolean connect() {
        boolean connected = true;
        int retrycount = 0;
        while (retrycount < 1) {
            con = vConnector.getConnecter(vConnector.SOCKET, this);
            con.connect(host, serverport);
            retrycount++;
            if (con.state() == vConnector.CONNECTED)
                break;
        }
        if (con.state() != vConnector.CONNECTED) {
            connected = false;
        }

        if (connected) {
            resetConnectInterval();
        }

        return connected;
    }

    /**
     * Reads at most one message per call. Decode errors, such as an oversized length rejected by
     * `util.checkLength`, are logged here so the loop keeps running.
     */
    private void process_commands() throws Exception {
        try {
            // fetch data from server
            if (!needquit) {
                byte[] buf = con.recv();
                if (buf != null) {
                    // The payload is expected to be a serialized list; a non-list top-level value
                    // makes this cast throw, which the catch below absorbs.
                    Vector message = (Vector) util.loads(buf);
                    LogUtils.d("vsocket process command: %s ", message);
                    if (message != null) {
                        handleCommand(message);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("Error in process_commands:" + e);
        }
    }

    private void handleCommand(Vector message) {
        // Element 0 of every message is the integer command; that command number is skipped by the
        // development-build receive log.
        int cmd = (Integer) message.elementAt(0);
        if (cmd != 9999 && BaseConfig.DEV_BUILD) {
            LogUtils.d(" recv :  %s", message);
        }
        // `dispatchCmd` runs the handler synchronously on this thread, so a slow handler delays
        // the next read.
        if (!manager.dispatchCmd(cmd, message)) {
            LogUtils.d(" un handled cmd: " + cmd);
        }
        LogUtils.d("finish handle cmd: %d", cmd);
    }

    public void resetConnectInterval() {
        connectInterval = defaultInterval;
    }

    /**
     * Adds one second per failed attempt, capped at `maxInterval`. For example, 29500 + 1000 =
     * 30500 is clamped to 30000.
     */
    private void increaseConnectInterval() {
        connectInterval += 1000;
        connectInterval = Math.min(connectInterval, maxInterval);
    }

    public void run() {
        try {
            connect();
            long reconnecttime = System.currentTimeMillis();
            while (!needquit) {
                if (con.state() != vConnector.CONNECTED) {
                    // Time since the last failed attempt (or since startup); reconnection waits
                    // until this reaches `connectInterval`.
                    long interval = System.currentTimeMillis() - reconnecttime;
                    if (interval >= connectInterval) {
                        if (!connect()) {
                            reconnecttime = System.currentTimeMillis();
                            // The delay grows only in background mode; in foreground mode failures
                            // retry every `connectInterval` without growth.
                            if (manager.isBackground()) {
                                increaseConnectInterval();
                            }
                        }
                    } else {
                        LogUtils.d("save sleeep : " + connectInterval);
                        util.safeSleep(500);
                    }
                }
                tick++;
                process_commands();
                yield();
                
                // Sleeps until 50 ms after the previous pass ended. For example, if the last pass
                // ended at t=1000 and now is 1020, it sleeps 30 ms; if already past, it sleeps 1
                // ms.
                long mm = lastt + 50;
                long t = System.currentTimeMillis();
                util.safeSleep(Math.max(1, mm - t));
                lastt = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            LogUtils.e("exception in PapayaThread:" + ex);
        }
        LogUtils.i("PapayaThread exits");
    }


    /**
     * Builds `[cmd, args...]`, for example `send(5, "a", 7)` sends `[5, "a", 7]`. The message is
     * silently dropped when no connector exists yet.
     */
    public void send(int cmd, Object... args) {
        if (con != null) {
            Vector<Object> message = new Vector<Object>();
            message.add(cmd); // add cmd
            for (int i = 0; i < args.length; ++i) {
                message.add(args[i]); // add another params
            }
            con.send(message);
            if (BaseConfig.DEV_BUILD){
                LogUtils.d("potp send: " + message);
            }
        } else {
            if (BaseConfig.DEV_BUILD){
                LogUtils.d("skip send cmd, con is null");
            }
        }
    }

    /**
     * Sends the caller's list as-is; unlike the varargs form, no command number is prepended.
     */
    public void send(List list) {
        if (con != null) {
            con.send(list);
            LogUtils.d("potp send: " + list);
        } else {
            LogUtils.d("skip send cmd, con is null");
        }
    }


    /**
     * Called by the connector's `setState`. Only real transitions into CLOSED or CONNECTED are
     * forwarded; other states and repeated states are ignored.
     */
    public void onConnectionStateUpdated(int oldState, int newState) {
        LogUtils.d("onConnectionStateUpdated " + oldState + "  " + newState);
        if (oldState != newState) {
            if (newState == vConnector.CLOSED) {
                manager.fireConnectionLost();
            } else if (newState == vConnector.CONNECTED) {
                manager.fireConnectionEstablished();
            }
        }
    }

}

/*
 * Defines the abstract connection contract used by `PapayaThread`: connect, close, receive a byte
 * buffer, send a value and report state. `setState` records each transition and reports it to a
 * delegate held only weakly, so the connector doesn't keep its owner alive. The factory returns a
 * socket connector for every requested type.
 */
package com.jalvedex.potp;

import java.lang.ref.WeakReference;

public abstract class vConnector {
	//status
	public final static int CLOSED = 0;
	public final static int CONNECTING = 1;
	public final static int CONNECTED = 2;
	public final static int CLOSING = 3;

	//type
	public final static int SOCKET = 0;
	public final static int HTTP_CMNET = 2;
	public final static int HTTP_CMWAP = 3;
	public final static int SOCKET_HTTP_CMWAP = 4;

	/**
	 * Volatile so `state()` callers on other threads see the latest value.
	 */
	protected volatile int state = CLOSED;
    protected boolean shouldaskretry = false;
    protected WeakReference<Delegate> _delegateRef;

    public long connected_time;

    public interface Delegate {

        public void onConnectionStateUpdated(int oldState, int newState);

    }

    public vConnector(Delegate delegate) {
        // Weak reference: once the delegate is collected, state changes are no longer reported.
        _delegateRef = new WeakReference<Delegate>(delegate);
    }

    /**
     * The new state is stored before the delegate is notified, so the callback already sees it.
     */
    public void setState(int newState) {
        int oldState = state;
        state = newState;

        Delegate delegate = (_delegateRef == null) ? null : _delegateRef.get();
        if (delegate != null)
            delegate.onConnectionStateUpdated(oldState, newState);
    }

    // every type is served by the socket connector
    public static vConnector getConnecter(int type, Delegate delegate) {
        return new vSocketConnector(delegate);
    }

    public abstract void connect(String host, int port);

    public abstract void close();

    public abstract byte[] recv();

    public abstract boolean send(Object r);

    public abstract int state();
}

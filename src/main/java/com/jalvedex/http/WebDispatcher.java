/*
 * A fixed pool of daemon threads shares one queue, guarded by the queue's own monitor. dispatch
 * adds a request and wakes one worker, workers take from the head, and onClose stops them all for
 * good. A request sits in the queue at most once, and urgent ones go to the head.
 */
package com.jalvedex.http;

import com.jalvedex.base.GameConstants;
import com.jalvedex.utils.LogUtils;

import java.util.LinkedList;

/** Runs queued URLRequests on GameConstants.K_HTTP_CONNECTION_MAX worker threads. */
public class WebDispatcher {
	private final LinkedList<URLRequest> queue = new LinkedList<URLRequest>();
	private final Thread[] workers = new Thread[GameConstants.K_HTTP_CONNECTION_MAX];
	private boolean closed = false;

	public WebDispatcher() {
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new Thread("WebDispatcher-" + i) {
				public void run() {
					work();
				}
			};
			workers[i].setDaemon(true);
			workers[i].start();
		}
	}

	public void dispatch(URLRequest request, boolean urgent) {
		synchronized (queue) {
			if (closed) {
				LogUtils.w("dispatcher closed, dropping %s", request);
				return;
			}
			// URLRequest does not override equals, so this check is by identity.
			if (queue.contains(request))
				return;
			if (urgent)
				queue.addFirst(request);
			else
				queue.addLast(request);
			// notify wakes a single waiting worker, which is enough for one new request.
			queue.notify();
		}
	}

	public void remove(URLRequest request) {
		synchronized (queue) {
			queue.remove(request);
		}
	}

	private void work() {
		while (true) {
			URLRequest request;
			synchronized (queue) {
				while (!closed && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// An interrupt, as onClose sends, ends the worker.
						return;
					}
				}
				if (closed)
					return;
				request = queue.removeFirst();
			}
			// perform runs outside the lock, so workers download in parallel. Throwable is caught
			// so one failing request can't end the thread.
			try {
				request.perform();
			} catch (Throwable t) {
				LogUtils.e(t, "Failed in request %s", request);
			}
		}
	}

	public void onClose() {
		synchronized (queue) {
			closed = true;
			queue.clear();
			queue.notifyAll();
		}
		for (Thread t : workers)
			t.interrupt();
	}
}

/*
 * Keeps a synchronized list of listeners and broadcasts events to them.
 */
package com.elrevia.hardware.fingerprint.BLE;

import java.util.Vector;

class ConcreteSubject implements ISubject {
	private Vector<IListener> _listeners = new Vector<IListener>();

	@Override
	public void addListener(IListener l) {
		// Null is ignored; adding the same listener twice lists it twice, and remove drops one
		// entry.
		if (null != l) {
			_listeners.add(l);
		}
	}

	@Override
	public void removeListener(IListener l) {
		if (null != l) {
			_listeners.remove(l);
		}
	}

	@Override
	public void removeAllListener() {
		_listeners.removeAllElements();
	}

	/**
	 * Each call starts a new thread that walks a copy of the list. Listeners may therefore remove
	 * themselves inside update(), as EnrollCommand's receiver does, and the caller never waits.
	 * Separate notifications can reach listeners in either order.
	 */
	public void notify(final Object... obj) {
		new Thread(new Runnable() {
			public void run() {
				java.util.Iterator<IListener> it = new java.util.ArrayList<IListener>(_listeners).iterator();
				while (it.hasNext()) {
					IListener oi = it.next();
					oi.update(obj);
				}
			}
		}).start();
	}

}

/*
 * Keeps a Vector of IListener callbacks and forwards each notification to every registered
 * listener in registration order.
 */
package com.bralaro;

import java.util.Vector;

class ConcreteSubject extends ISubject {
    //回调池
    private Vector<IListener> _listeners = new Vector<IListener>();

    public ConcreteSubject() {
    }

    @Override
    public void addListener(IListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(IListener listener) {
        _listeners.remove(listener);
    }

    @Override
    protected void notifyAll(Variable var) {
        // Iterating a copy lets listeners add or remove themselves mid-notification; stash and
        // restore bracket each call because listeners such as CryptoListener pop entries from var.
        for (IListener listener : new Vector<IListener>(_listeners)) {
            var.stash();
            listener.onUpdate(var);
            var.restore();
        }
    }
}

package com.bralaro;

/**
 * Keeps listeners and hands each message on to them.
 */
abstract class ISubject {
    public abstract void addListener(IListener listener);

    public abstract void removeListener(IListener listener);

    protected abstract void notifyAll(Variable var);
}

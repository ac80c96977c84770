package com.elrevia.software.patterns;

/**
 * Observer pattern
 */
public interface Observer {
    /**
     * Receive notifyAll message
     *
     * @param message the notified message
     */
    public void update(Object message);
}

package com.elrevia.software.patterns;

/**
 * Subject of the observer pattern
 */
public interface Observable {
    /**
     * Register observer
     */
    public void register(Observer Observer);

    /**
     * Un-Register observer
     */
    public void unregister(Observer Observer);

    /**
     * Notify all observers
     *
     * @param message Notify message to observers
     */
    public void notifyAll(Object message);
}

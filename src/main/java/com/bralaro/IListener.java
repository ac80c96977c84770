package com.bralaro;

/**
 * Receives the messages that a subject hands on.
 */
public interface IListener {
    void onUpdate(Variable var);

    void onError(Variable var);
}

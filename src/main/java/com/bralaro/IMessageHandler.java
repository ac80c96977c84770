package com.bralaro;

/**
 * Handles one reply of a remote request; true asks for the next reply.
 */
interface IMessageHandler {
    boolean handle(ISubject subject, Variable msg, ServiceClient client);
}

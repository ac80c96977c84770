package com.bralaro;

/**
 * One link to the service: connect, send a command, read its replies until null, close.
 */
interface IConnection {
    boolean connect();

    boolean sendMessage(Variable message);

    /**
     * Blocks until the next reply arrives; null once the command has completed.
     */
    Variable getMessage();

    void close();
}

/*
 * Sends one request Variable over a fresh connection from ServiceClient and returns the single
 * reply, or a BrokenPipe reply when no connection opens.
 */
package com.bralaro;

import java.util.concurrent.Callable;

class SocialNetworkRequest implements Callable<Variable> {

    private ServiceClient serviceClient;
    private Variable _arg;

    public SocialNetworkRequest(Variable arg, ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
        _arg = arg;
    }

    @Override
    public Variable call() throws Exception {
        IConnection socket = serviceClient.openConnection();
        if (socket == null) {
            Variable messageOut = new Variable();
            Variable.push(messageOut, ErrorCode.BrokenPipe);
            return messageOut;
        } else {
            try {
                socket.sendMessage(_arg);
                Variable messageIn = socket.getMessage();
                return messageIn;
            } finally {
                // The connection is closed even if sending or reading throws; such exceptions
                // reach the caller's Future as ExecutionException.
                socket.close();
            }
        }
    }
}

/*
 * Runs one request as a Callable on the thread pool over a fresh connection from ServiceClient.
 * call stashes the argument, sends it, and then reads replies. Each reply goes to the handler
 * chosen for the argument, until the handler returns false or no reply arrives; the last reply
 * read is returned. Any exception or a failed send yields null, and the connection is closed in
 * every case.
 */
package com.bralaro;

import java.util.concurrent.Callable;

class RemoteRequest implements Callable<Variable>
{
    private ISubject _subject;
    private Variable _arg;
    private ServiceClient _serviceClient = null;

    public RemoteRequest(ISubject subject, Variable arg, ServiceClient serviceClient)
    {
        _serviceClient = serviceClient;
        _subject = subject;
        _arg = arg;
    }

    @Override
    public Variable call()
    {
        IConnection connection = null;
        try
        {
            connection = _serviceClient.openConnection();
            _arg.stash();
            if (null != connection && connection.sendMessage(_arg))
            {
                IMessageHandler msgHandler = MessageHandlerFactory.getMessageHandler(_arg);
                Variable retval = null;
                do
                {
                    retval = connection.getMessage();
                } while (null != retval &&
                        msgHandler.handle(_subject, retval, _serviceClient));

                return retval;
            }
        }
        catch (Exception ex)
        {
            Util.LOG(ex);
        }
        finally
        {
            _serviceClient.closeConnection(connection);
        }
        
        return null;
    }
}

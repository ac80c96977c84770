/*
 * Always returns false, so a reply loop stops after its first message.
 */
package com.bralaro;

final class SimpleMessageHandler implements IMessageHandler
{
    @Override
    public boolean handle(ISubject subject, Variable msg, ServiceClient service)
    {
        return false;
    }
}

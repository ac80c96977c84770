/*
 * Turns a device event reply into listener events: on success it replaces the descriptors in msg
 * with BiometricsDevice objects bound to client, then broadcasts the event code and devices to the
 * subject's listeners.
 */
package com.bralaro;

import java.util.ArrayList;

final class DeviceListenerMessageHandler implements IMessageHandler {

    @Override
    public boolean handle(ISubject subject, Variable msg, ServiceClient client) {

        ErrorCode errorCode = (ErrorCode) Variable.pop(msg);
        if (ErrorCode.NoError != errorCode) {
            // The error is put back so the caller still finds it in msg after a false return.
            Variable.push(msg, errorCode);
            return false;
        }

        EventCode eventCode = (EventCode) Variable.pop(msg);
        DeviceDescriptor[] descriptors = (DeviceDescriptor[])Variable.pop(msg);
        ArrayList<BiometricsDevice> biometricsDevices = new ArrayList<>();
        for (DeviceDescriptor d : descriptors) {
            biometricsDevices.add(new BiometricsDevice(client, d));
        }

        Variable.push(msg, eventCode);
        Variable.push(msg, biometricsDevices.toArray(new BiometricsDevice[biometricsDevices.size()]));

        subject.notifyAll(msg);

        return true;
    }
}

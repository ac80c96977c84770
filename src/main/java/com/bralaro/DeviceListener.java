/*
 * Base class for code that wants device attach and detach events. onUpdate pops the event code and
 * the device array in the order DeviceListenerMessageHandler pushes them, then calls one of two
 * abstract callbacks; any other event code is ignored.
 */
package com.bralaro;

public abstract class DeviceListener implements IListener {

    @Override
    public void onUpdate(Variable msg) {
        EventCode eventCode = (EventCode) Variable.pop(msg);
        BiometricsDevice[] biometricsDevices = (BiometricsDevice[])Variable.pop(msg);
        // dispatch event.
        if( EventCode.DeviceAttached == eventCode)
            onDeviceAttached(biometricsDevices);
        else if( EventCode.DeviceDetached == eventCode )
            onDeviceDetached(biometricsDevices);
    }

    public abstract void onDeviceAttached(BiometricsDevice[] biometricsDevices);

    public abstract void onDeviceDetached(BiometricsDevice[] biometricsDevices);

}

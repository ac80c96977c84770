/*
 * Turns the generic update() call from a subject into typed connection callbacks. The first
 * argument picks the event through the nested enum, and the second carries the device or the
 * ErrorCode. Events tagged with another enum, such as receive events, fail the instanceof test and
 * are ignored.
 */
package com.elrevia.hardware.fingerprint.BLE;

import com.elrevia.hardware.IFingerprintDevice;

@SuppressWarnings("unused")
public abstract class ConnectionListener extends IListener
{
	public abstract void onAlreadyConnected(IFingerprintDevice fingerprintDevice);
	public abstract void onDisConnection();
	public abstract void onConnectioned(IFingerprintDevice fingerprintDevice);
	enum  Listener
	{
		onDisConnection,
		onConnectioned,
		onAlreadyConnected,
		onError
	}

	@Override
	void update(Object ...args)
	{
		if(args[0] instanceof Listener)
		{
			Listener eventType = (Listener) args[0];
			switch (eventType)
			{
				case onDisConnection:
					onDisConnection();
					break;
				case onAlreadyConnected:
					onAlreadyConnected((IFingerprintDevice) args[1]);
					break;
				case onConnectioned:
					onConnectioned((IFingerprintDevice) args[1]);
					break;
				case onError:
					// The error's enum name doubles as the message.
					ErrorCode resultCode = (ErrorCode) args[1];
					onError(resultCode, resultCode.name());
					break;
			}
		}
	}
}

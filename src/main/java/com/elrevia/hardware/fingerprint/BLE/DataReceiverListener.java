/*
 * Turns update() calls tagged with its own enum into onReceive with the reply bytes or onError
 * with the ErrorCode's name; connection events fail the instanceof test and are ignored.
 */
package com.elrevia.hardware.fingerprint.BLE;

@SuppressWarnings("unused")
public abstract class DataReceiverListener extends IListener
{
	public abstract void onReceive(byte[] bytes);

	@Override
	void update(Object ...args)
	{
		if(args[0] instanceof Listener)
		{
			Listener eventType = (Listener) args[0];
			switch (eventType)
			{
				case onReceive:
					onReceive((byte[]) args[1]);
					break;
				case onError:
					ErrorCode resultCode = (ErrorCode) args[1];
					onError(resultCode, resultCode.name());
					break;
			}
		}
		
	}
	enum  Listener
	{
		onReceive,
		onError
	}
}

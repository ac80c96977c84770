package com.elrevia.hardware.fingerprint.BLE;

/**
 * Told when the Bluetooth adapter turns on or off (see DeviceCallback).
 */
public abstract class StatusListener extends IListener
{
	public abstract void onEnable();
	public abstract void onDisable();
	enum Listener
	{
		onEnable,
		onDisable
	}

	@Override
	void update(Object ...args)
	{
		if(args[0] instanceof Listener)
		{
			switch ((Listener) args[0])
			{
				case onEnable:
					onEnable();
					break;
				case onDisable:
					onDisable();
					break;
			}
		}
	}
}

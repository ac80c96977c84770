package com.elrevia.hardware.fingerprint.BLE;

/**
 * Told of each reader a scan finds, once per address and scan.
 */
public abstract class ScanDeviceListener extends IListener
{
	public abstract void onScanDevice(QBioPass bioPass);
	enum Listener
	{
		onScanDevice
	}

	@Override
	void update(Object ...args)
	{
		if(args[0] instanceof Listener)
		{
			switch ((Listener) args[0])
			{
				case onScanDevice:
					onScanDevice((QBioPass) args[1]);
					break;
			}
		}
	}
}

/*
 * Builds the Unregister command; setFingerNo appends only the lowest byte of the finger number, so
 * 258 is sent as 2.
 */
package com.elrevia.hardware.fingerprint.BLE;

class UnregisterCommand extends BaseCommand
{
	public UnregisterCommand(IConnectionPool connectionPool) {
		super(connectionPool);
		setCommand(Command.Unregister);
	}

	public void setFingerNo(int fingerNo)
	{
		byte[] b = Util.int2byte(fingerNo);
		send.append(b, 0, 1);
	}
}

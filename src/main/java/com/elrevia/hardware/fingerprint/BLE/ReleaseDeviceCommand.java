/*
 * A command with the ReleaseDevice code and no added parameters.
 */
package com.elrevia.hardware.fingerprint.BLE;

class ReleaseDeviceCommand extends BaseCommand
{
	public ReleaseDeviceCommand(IConnectionPool connectionPool) {
		super(connectionPool);
		setCommand(Command.ReleaseDevice);
	}
}

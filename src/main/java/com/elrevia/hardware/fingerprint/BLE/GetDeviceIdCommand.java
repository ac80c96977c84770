/*
 * Asks the reader for its device ID and decodes the reply's data bytes in the default charset,
 * returning an empty string unless the code is SUCCESS.
 */
package com.elrevia.hardware.fingerprint.BLE;

class GetDeviceIdCommand extends BaseCommand
{
	public GetDeviceIdCommand(IConnectionPool connectionPool) {
		super(connectionPool);
		setCommand(Command.GetDeviceId);
	}
	
	public String getDeviceId()
	{
		CommandResultCode code = getResultCode();
		String str = "";
		if(code == CommandResultCode.SUCCESS)
		{
			str = new String(getData());
		}
		return str;
	}
	
}

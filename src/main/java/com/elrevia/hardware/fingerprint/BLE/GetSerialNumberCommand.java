/*
 * Requests the serial number and returns the getDataSize() bytes after offset 9 as a
 * default-charset string, empty unless the code is SUCCESS.
 */
package com.elrevia.hardware.fingerprint.BLE;

class GetSerialNumberCommand extends BaseCommand
{
	public GetSerialNumberCommand(IConnectionPool connectionPool)
	{
		super(connectionPool);
		setCommand(Command.GetSerialNumber);
	}
	
	public String getSerialNumber()
	{
		CommandResultCode code = getResultCode();
		String str = "";
		if(code == CommandResultCode.SUCCESS)
		{
			int len = getDataSize();
			str = new String(result.toByteArray(), 9, len);
		}
		return str;
	}
}

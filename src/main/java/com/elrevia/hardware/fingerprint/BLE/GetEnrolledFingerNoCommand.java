/*
 * Queries which fingers are enrolled and unpacks the reply into per-finger flags.
 */
package com.elrevia.hardware.fingerprint.BLE;

class GetEnrolledFingerNoCommand extends BaseCommand
{
	public GetEnrolledFingerNoCommand(IConnectionPool connectionPool) {
		super(connectionPool);
		setCommand(Command.GetEnrolledFingerNo);
	}
	
	public int[] getEnrolledFingerNo()
	{
		CommandResultCode code = getResultCode();
		int[] bits = new int[10];
		if(code == CommandResultCode.SUCCESS)
		{
			byte[] b = new byte[2];
			Util.arraycopy(result.toByteArray(), 9, b, 0, 2);
			// Bit n of the two data bytes becomes bits[n]: a value of 5 gives bits[0] = 1 and
			// bits[2] = 1, and bits above 9 are dropped.
			int data = Util.byte2int(b);
			for(int n = 0;n < 10;n++)
			{
				bits[n] = (data >> n) & 0x1;
			}
		}
		return bits;
	}
}

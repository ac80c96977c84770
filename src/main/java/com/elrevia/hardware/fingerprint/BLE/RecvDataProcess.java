package com.elrevia.hardware.fingerprint.BLE;

import java.io.ByteArrayOutputStream;

/**
 * Joins the pieces of one reply. A reply starts with Command.READ_SIGNATURE ("USBS") and is
 * complete at 9 bytes plus the data length in bytes 6-7. Bytes past that end are dropped.
 */
class RecvDataProcess
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public RecvDataProcess()
	{
	}

	public void process(byte[] bytes)
	{
		buffer.write(bytes, 0, bytes.length);
	}

	public boolean isSignatureError()
	{
		byte[] b = buffer.toByteArray();
		if (b.length < 4)
		{
			return false;
		}
		return Util.byte2int(new byte[]{b[0], b[1], b[2], b[3]}) != Command.READ_SIGNATURE;
	}

	public boolean isFinish()
	{
		return !isSignatureError() && buffer.size() >= 9 && buffer.size() >= frameLength();
	}

	public byte[] getBytes()
	{
		byte[] b = buffer.toByteArray();
		byte[] frame = new byte[Math.min(b.length, frameLength())];
		Util.arraycopy(b, 0, frame, 0, frame.length);
		return frame;
	}

	public void clear()
	{
		buffer.reset();
	}

	private int frameLength()
	{
		byte[] b = buffer.toByteArray();
		return b.length < 8 ? Integer.MAX_VALUE : 9 + Util.byte2int(new byte[]{b[6], b[7]});
	}
}

/*
 * Sends an enrolment request and reports the outcome asynchronously to an
 * IFingerprintDevice.EventListener. The command is non-blocking, so execute() returns right after
 * the write. Its own receiver, supplied through getDataReceiverListener(), takes the reply in
 * place of the base one, so result stays empty. The receiver acts once, on a reply or an error,
 * and then unregisters itself.
 */
package com.elrevia.hardware.fingerprint.BLE;

import com.elrevia.hardware.IFingerprintDevice;

class EnrollCommand extends BaseCommand
{
	private IFingerprintDevice.EventListener listener;
	private DataReceiverListener dataReceiverListener = new DataReceiverListener()
	{
		private int fingerNo(byte[] bytes)
		{
			return bytes[9];
		}
		@Override
		public void onReceive(byte[] bytes)
		{
			Util.LOG("bytes = " + bytes.length + ", recv end:" + Util.byte2string(bytes));
			// Decodes byte 8 of this reply directly, because result is not filled for this
			// command.
			CommandResultCode code = getResultCode(bytes);
			// Any code other than SUCCESS, including an undecodable one, becomes onQuestionSwipe;
			// both callbacks get null and -1 for their other arguments.
			if(code == CommandResultCode.SUCCESS)
			{
				listener.onGoodSwipe(null, -1, -1, -1,    -1L );
			} else
			{
				listener.onQuestionSwipe( null,  -1,  -1,-1L );
			}
			connectionPool.removeListener(this);
		}

		@Override
		public void onError(ErrorCode resultCode, String msg)
		{
			Util.LOG("resultCode = " + resultCode);
			Util.LOG("connectionPool.isConnected() = " + connectionPool.isConnected());
			// Reports onIOError only while still connected; a lost connection ends the enrolment
			// without a callback.
			if(connectionPool.isConnected())
			{
				listener.onIOError(-1);
			}
			connectionPool.removeListener(this);
		}
		
	};
	public EnrollCommand(IConnectionPool connectionPool)
	{
		super(connectionPool);
		setCommand(Command.Enroll);
		setBlockCommand(false);
	}

	@Override
	protected DataReceiverListener getDataReceiverListener()
	{
		return this.dataReceiverListener;
	}

	/**
	 * Must be set before execute(), since both receiver callbacks call it.
	 */
	public void setListener(IFingerprintDevice.EventListener listener)
	{
		this.listener = listener;
	}

	public void setFingerNo(int fingerNo)
	{
		// Appends the first byte of Util.int2byte's output; the finger number goes before the try
		// count, matching setDataSize(2).
		byte[] b = Util.int2byte(fingerNo);
		send.append(b, 0, 1);
	}

	public void setEnrollmentTimes(int enrollmentTimes)
	{
		byte[] b = Util.int2byte(enrollmentTimes);
		send.append(b, 0, 1);
	}
}

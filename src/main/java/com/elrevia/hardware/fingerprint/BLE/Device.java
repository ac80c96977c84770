/*
 * Implements the BaseDevice operations for a BLE fingerprint reader by building one command per
 * call over the shared connection pool. Each method declares the payload length, appends any
 * payload and runs the command through execute(), which waits for call() to finish. Enrolment is
 * non-blocking, so its outcome arrives later through its listener. The other results are read from
 * the command's reply after execute() returns.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.content.Context;

import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BaseDevice;
import com.elrevia.hardware.flash.BLE.Storage;

public final class Device extends BaseDevice
{
	private IConnectionPool connectionPool;

	public Device(Context context,Storage storage, DeviceType deviceType,IConnectionPool connectionPool) {
		super(context,storage, deviceType);
		this.connectionPool = connectionPool;

	}

	@Override
	public void release() {
		ReleaseDeviceCommand command = new ReleaseDeviceCommand(connectionPool);
		command.setDataSize(0);
		command.execute(this._context);
	} 
	
	@Override
	public boolean enrol(String processType, int fingerNumber, int tries, IFingerprintDevice.EventListener deviceEventListener) {
		EnrollCommand command = new EnrollCommand(connectionPool);
		// The length must be set before the payload setters because each one appends to the
		// packet; 2 covers the one-byte finger number and the one-byte try count.
		command.setDataSize(2);
		command.setFingerNo(fingerNumber);
		command.setEnrollmentTimes(tries);
		command.setListener(deviceEventListener);
		// Returns once the request is written; the swipe result reaches deviceEventListener from
		// EnrollCommand's receiver, so true here says nothing about the outcome.
		command.execute(this._context);
		return true;
	}

	@Override
	public IFingerprintDevice.enumErrorCode authorize(IFingerprintDevice.EventListener eventListener) {
		VerifyCommand command = new VerifyCommand(connectionPool);
		command.setListener(eventListener);
		command.setDataSize(0);
		command.execute(this._context);
		return  IFingerprintDevice.enumErrorCode.SUCCEED;
	}

	@Override
	public void triggerSensorToScan() {
	}

	@Override
	public boolean unregister(int processNumber, Object... account){
		UnregisterCommand command = new UnregisterCommand(connectionPool);
		command.setDataSize(1);
		command.setFingerNo(processNumber);
		// True only when the reply's error code is SUCCESS; no reply or any other code gives
		// false.
		return CommandResultCode.SUCCESS==command.execute(this._context);
	}

	@Override
	public int[] getEnrolledFingerNo(Object... args) {
		GetEnrolledFingerNoCommand command = new  GetEnrolledFingerNoCommand(connectionPool);
		command.setDataSize(0);
		command.execute(this._context);
		// Ten 0/1 flags, all zero when the command did not succeed.
		return command.getEnrolledFingerNo();
	}
	
	

	@Override
	public String getDeviceId() {
		GetDeviceIdCommand command = new GetDeviceIdCommand(connectionPool);
		command.setDataSize(0);
		command.execute(this._context);
		return command.getDeviceId();
	} 
	
	
	@Override
	public String getSerialNumber() {
		GetSerialNumberCommand command = new GetSerialNumberCommand(connectionPool);
		command.setDataSize(0);
		command.execute(this._context);
		return command.getSerialNumber();
	}
}

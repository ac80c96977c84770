/*
 * Wraps one device's descriptor and sends command Variables for it through a ServiceClient.
 * execute first checks the license, then checks that the device still exists, and only then queues
 * a remote request. Each failure path still returns a Future, whose Variable holds just the
 * ErrorCode. Callers such as Assistant therefore call get() and pop the result the same way in
 * every case.
 */
package com.bralaro;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class BiometricsDevice extends ConcreteSubject {
	private ServiceClient _serviceClient = null;
	private DeviceDescriptor _deviceDescriptor = null;

	BiometricsDevice(ServiceClient serviceClient, DeviceDescriptor deviceDescriptor) {		
		_serviceClient = serviceClient;
		_deviceDescriptor = deviceDescriptor;
	}

	public DeviceModel getDeviceModel() {
		return _deviceDescriptor._deviceModel;
	}

	public BiometricsDeviceType getDeviceType() {
		return _deviceDescriptor._deviceType;
	}

	Future<Variable> execute(Variable vin) {
		// Declared final so the anonymous Callable below can capture it.
		final ErrorCode licenseStatus = _serviceClient.getLicenseStatus();
		if (licenseStatus != ErrorCode.NoError) {
			// Submits a task that simply reports the license error, so a failure arrives through
			// the same Future path as a real result.
			return ThreadPool.submit(new Callable<Variable>() {
				@Override
				public Variable call() throws Exception {
					Variable vout = new Variable();
					Variable.push(vout, licenseStatus);
					return vout;
				}
			}, vin);
		} else if (_serviceClient.isDeviceExisted(this)) {
			// The device passes itself as the request's source, along with its type and model for
			// routing.
			return RequestFactory.queueRequest(this, vin, RequestProtocol.Remote, _serviceClient, this.getDeviceType(),
					this.getDeviceModel());
		} else {
			return ThreadPool.submit(new Callable<Variable>() {

				@Override
				public Variable call() throws Exception {
					Variable vout = new Variable();
					Variable.push(vout, ErrorCode.DeviceNotExist);
					return vout;
				}
			}, vin);
		}
	}

	/**
	 * @return the serial number of biometrics device
	 */
	public String getSerialNumber() {
		return _deviceDescriptor._serialNumber;
	}
}

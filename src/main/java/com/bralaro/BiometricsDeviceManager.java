package com.bralaro;

import android.content.Context;

import java.util.Vector;

/**
 * Lazily created singleton without synchronization; it owns the single ServiceClient.
 */
public class BiometricsDeviceManager {
	private ServiceClient _serviceClient = null;
	private static BiometricsDeviceManager _instance = null;
	private Context context;

	/**
	 * Shutdown the device manager
	 */
	public void shutdown() {
		// Clearing the instance makes the next getInstance build a new manager and ServiceClient.
		// References obtained earlier keep the shut-down client.
		_serviceClient.shutdown();
		_instance = null;
	}

	/**
	 * Setup device manager
	 * @param licenseKey license key
	 * @return success or failed
	 */
	public ErrorCode setup(String licenseKey) {
		return _serviceClient.setup(licenseKey);
	}

	/**
	 * List all connected device
	 * @param v connected device
	 * @return no error on success, otherwise the error code
	 */
	public ErrorCode listDevice(Vector<BiometricsDevice> v) {
		// The constructor always sets the client, so through getInstance this branch is not
		// reached.
		if (_serviceClient == null) {
			return ErrorCode.InvalidLicense;
		}
		return _serviceClient.listDevice(v);
	}

	/**
	 * Add device listener
	 * @param l device listener object
	 */
	public void addDeviceListener(DeviceListener l) {
		_serviceClient.addListener(l);
	}

	/**
	 * Remove device listener
	 * @param l device listener object
	 */
	public void removeDeviceListener(DeviceListener l) {
		_serviceClient.removeListener(l);
	}

	/**
	 * Get singleton instance.
	 * @param c Android context object
	 * @return Singleton instance
	 */
	public static BiometricsDeviceManager getInstance(Context c) {
		if (_instance == null)
			_instance = new BiometricsDeviceManager(c);
		return _instance;
	}

	private BiometricsDeviceManager(Context c) {
		this.context = c;
		_serviceClient = new ServiceClient(c);
	}

	ErrorCode getLicenseStatus() {
		if (_serviceClient == null) {
			return ErrorCode.BrokenPipe;
		}
		return _serviceClient.getLicenseStatus();
	}

	ServiceClient getServiceClient() {
		return _serviceClient;
	}

	/**
	 * Returns NoError only for a non-null device that the service client reports as present.
	 */
	ErrorCode isDeviceExisted(BiometricsDevice device) {
		if (device == null) {
			return ErrorCode.DeviceNotExist;
		}
		if (_serviceClient == null) {
			return ErrorCode.DeviceNotExist;
		} else {
			if (!_serviceClient.isDeviceExisted(device))
				return ErrorCode.DeviceNotExist;
		}
		return ErrorCode.NoError;
	}
}

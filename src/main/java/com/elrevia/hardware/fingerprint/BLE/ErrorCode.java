package com.elrevia.hardware.fingerprint.BLE;

/**
 * Passed as args[1] with onError events. Its name becomes the error message.
 */
public enum ErrorCode {
	ProtocolError, //协议错误
	IOException,   //IO错误
	GetGattServiceError, //获取GATT服务错误
	TooManyDeviceConnectedError,
	UnknownProduct,				//未知指纹设备
}

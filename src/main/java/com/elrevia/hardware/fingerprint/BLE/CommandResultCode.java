package com.elrevia.hardware.fingerprint.BLE;

/**
 * Decoded by ordinal from byte 8 of a reply, so the order must match the device's codes.
 */
public enum CommandResultCode
{
	SUCCESS, 					//成功
	NO_TEMPLATE,				//无模板
	FAILED_TO_OPEN_DEVICE,		//打开设备失败
	UNKNOWN_ERROR,				//未知错误
	VERIFY_FAIL,				//认证失败
	FAILED_TO_SEND				//沒有发送
}

/*
 * Outcomes an initialisation step can report, Success among them.
 */
package com.elrevia.hardware.fingerprint.BLE;

/**
 * 初始化错误码
 */
public enum InitResultCode {
	BluetoothNotReady,	//蓝牙设备未准备好
	SystemNotSupport,	//系统不支持
	Success,
	UnknownError
}

/*
 * Wire constants for the packets BaseCommand builds: four-byte signatures and the two-byte command
 * codes that follow them.
 */
package com.elrevia.hardware.fingerprint.BLE;

class Command
{
    public static final int READ_SIGNATURE = 1396855637;
    /**
     * Written by BaseCommand's constructor as the first four bytes of every request.
     */
    public static final int WRITE_SIGNATURE = 1128420181;
    public static final short TriggerSensorToScan = 0x4082;
    public static final short Unregister = 0x4081;//un_enroll
    public static final short GetSerialNumber = 0x4083; //指令返回指纹管理器上的序列号
    public static final short GetDeviceId = 0x4084; //这个指令返回指纹管理器所使用的程式ID。
    public static final short GetEnrolledFingerNo = 0x4085; //这个指令返回指纹管理器已经录入的手指，1bit代表一个指头
    public static final short Verify = 0x4086; //这个指令返回用户管理器与录入的指纹作比对
    public static final short Enroll = 0x4087; //这个指令返回用户管理器可以录入/注册指纹
    public static final short ReleaseDevice = 0x4088; //这个指令返回用户管理结束和释放设备了
}

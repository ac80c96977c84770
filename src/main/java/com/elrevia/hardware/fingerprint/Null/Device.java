/*
 * Stands in for a device with no hardware: every operation reports failure or absence by returning
 * false, null, -1 or FAILED_TO_OPEN_DEVICE, and the void methods do nothing. Only encrypt and
 * decrypt do work, handing the key and data to a fresh RSACipher on each call. Code that holds an
 * IFingerprintDevice can use it unchanged, but it must treat null results such as getSerialNumber
 * or getKeyPair as no data.
 */
package com.elrevia.hardware.fingerprint.Null;

import android.content.Context;

import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.software.algorithm.Cipher.RSACipher;

import java.security.Key;
import java.security.KeyPair;

public final class Device implements IFingerprintDevice {

	public Device(Context context){
	}

	@Override
	public void release(){
	}

	@Override
	public boolean enrol(String account, int fingerNO, int badReadThreshhold,
			IFingerprintDevice.EventListener eventListener) {
		// Enrolment never starts, and the listener is never called.
		return false;
	}

	@Override
    public enumErrorCode authorize(IFingerprintDevice.EventListener eventListener) {
		// Fails at once without any listener event, so callers that wait for onStartAuthorizing
		// will get none.
		return enumErrorCode.FAILED_TO_OPEN_DEVICE;
	}

	@Override
    public byte[] encrypt(Key key, byte[] data) throws Exception {
		// A new cipher each call means no state carries between calls, and any exception it throws
		// goes straight to the caller.
		return new RSACipher().encrypt(key, data);
	}

	@Override
    public byte[] decrypt(Key key, byte[] data) throws Exception {
		return new RSACipher().decrypt(key, data);
	}

	@Override
    public KeyPair getKeyPair(int alg){
		return null;
	}

	@Override
    public KeyPair getDefaultKey(){
		return null;
	}

	@Override
    public boolean updateDefaultKey(KeyPair keyPair){
		return false;
	}

	@Override
    public void triggerSensorToScan(){
	}

	@Override
    public boolean writeFile(String fileName, byte[] data) {
		return false;
	}

	@Override
    public boolean exists(String fileName) {
		return false;
	}

	@Override
    public byte[] readFile(String fileName) {
		return null;
	}

	@Override
    public boolean delFile(String fileName) {
		return false;
	}

	@Override
    public String getSerialNumber() {
		return null;
	}

	@Override
    public String getDeviceId() {
		return null;
	}

	@Override
	public String generateTOTP(int fingerNO, long timeCounter) {
		return null;
	}

	@Override
    public byte[] getSeed(int fingerNO) {
		return null;
	}

	@Override
    public boolean addUploadedSeed(int... fingerNos){
		return false;
	}

	@Override
    public boolean removeUploadedSeed(int... fingerNos){
		return false;
	}

	@Override
    public Integer[] getUploadedSeeds(){
		return null;
	}

	@Override
    public int[] getEnrolledFingerNo(Object... args) {
		return null;
	}

	@Override
	public boolean unregister(int fingerNo, Object ...args){
		return false;
	}

	@Override
    public int getExternalBatteryVoltage() {
		// -1 signals that there is no reading.
		return -1;
	}

	@Override
    public void updateFirmware(byte[] newFirmware, final UpdateFirmwareEvent updateFirmwareEvent) {
	}

	@Override
    public String getFirmwareVersion() {
		return null;
	}

	@Override
    public boolean powerControl(PowerStatus status, short idleTime) {
		return false;
	}

	@Override
	public boolean setSerialNumber(String serialNumber){
		return false;
	}

	@Override
	public boolean setDeviceId(String deviceId){
		return false;
	}

	@Override
	public int writeFlash(int startSector, byte[] bytes, int offset) {
		// Both flash calls return -1 and leave the caller's array untouched.
		return -1;
	}

	@Override
	public int readFlash(int startSector, byte[] bytes, int numOfSectors) {
		return -1;
	}

	@Override
	public DeviceType getDeviceType() {
		return null;
	}
}

/*
 * Link that commands write to and listen on; write's result decides whether BaseCommand waits.
 */
package com.elrevia.hardware.fingerprint.BLE;

public interface IConnectionPool extends ISubject,Runnable
{
	boolean write(byte[] b);
	boolean isConnected();
	void close();
}

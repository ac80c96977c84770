/*
 * Subject for device scanning: subclasses start and stop a scan with a Context and notify their
 * listeners through ConcreteSubject.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.content.Context;

@SuppressWarnings("unused")
public abstract class IScanCallback extends ConcreteSubject
{
	protected abstract void startScan(Context context);
	protected abstract void stopScan(Context context);
}

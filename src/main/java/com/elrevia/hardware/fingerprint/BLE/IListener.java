/*
 * Base of both listener kinds: update() is the entry ConcreteSubject.notify calls, and onError is
 * the shared failure callback.
 */
package com.elrevia.hardware.fingerprint.BLE;

abstract class IListener
{
    abstract void update(Object ...args);
    public abstract void onError(ErrorCode resultCode, String msg);
}

/*
 * Listener registry implemented by the connection pool, scanners and the adapter watcher.
 */
package com.elrevia.hardware.fingerprint.BLE;

interface ISubject
{
    void addListener(IListener l);
    void removeAllListener();
    void removeListener(IListener l);
}

/*
 * Device models a DeviceDescriptor can carry, with None as one value.
 */
package com.bralaro;

public enum DeviceModel {
    PrivacQ1,
    PrivacQ2,
    Q360,
    QRider,
    QStick,
    Builtin,
    Samsung,
    None
}

/*
 * Names three device-management requests; each constant's position fixes its ordinal.
 */
package com.bralaro;

enum DeviceManagementCommand {
    ValidateLicense,
    ListDevices,
    ListenDevice,
}

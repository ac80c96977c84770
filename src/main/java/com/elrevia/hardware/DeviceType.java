/*
 * Lists the known scanner kinds with their USB vendor and product IDs, and maps an ID pair back to
 * its kind through a static map.
 */
package com.elrevia.hardware;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    QCase1(0x0403, 0x6014),
    QCase2(10595, 0x1000),
    QRider(10595, 0x1001),
    BioPass(0, 0),
    Q360(10595, 0x1002);

    private int _vid;
    private int _pid;
    private static Map<String, DeviceType> _allTypes = new HashMap<>();

    static {
        DeviceType[] allType = DeviceType.values();
        for (DeviceType deviceType : allType) {
            // The key is the two IDs concatenated in decimal, so 10595 and 0x1000 (4096) give
            // "105954096"; entries are filled in declaration order.
            _allTypes.put("" + deviceType._vid + deviceType._pid, deviceType);
        }
    }

    DeviceType(int vid, int pid)
    {
        _vid = vid;
        _pid = pid;
    }

    /**
     * Returns null when no kind has a matching key.
     */
    public static DeviceType getDeviceType(int vid, int pid){
        return _allTypes.get("" + vid + pid);
    }
}

/*
 * Serializable holder for one IFingerprintDevice reference, which is stored and read through a
 * setter and a getter.
 */
package utils;

import com.elrevia.hardware.IFingerprintDevice;

import java.io.Serializable;

public class BioPassFingerprint implements Serializable {
    private static final long serialVersionUID = -886287511560L;
    /**
     * Serializing this object also serializes this field, so the device object must be
     * serializable unless the field is null.
     */
    private IFingerprintDevice fingerprintdevice;

    public void setFingerprintdevice(IFingerprintDevice _fingerprintdevice) {
        fingerprintdevice = _fingerprintdevice;
    }

    public IFingerprintDevice getIFingerprintDevice() {
        return fingerprintdevice;
    }
}

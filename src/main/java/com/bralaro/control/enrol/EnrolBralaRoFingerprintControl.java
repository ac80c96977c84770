/*
 * Fingerprint enrollment control built on the verification control: startAuthorize enrols into the
 * first free finger slot using the inherited qDeviceManager and fingerEventListener, and
 * stopAuthorize and releaseDevice both release the device.
 */
package com.bralaro.control.enrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.bralaro.control.verify.VerifyBralaRoFingerprintControl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import utils.ReusableUtil;

public class EnrolBralaRoFingerprintControl extends VerifyBralaRoFingerprintControl {
    private static final String TAG = EnrolBralaRoFingerprintControl.class.getSimpleName();
    private Context context;

    public EnrolBralaRoFingerprintControl(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void startAuthorize() {
        int whichFinger = getUnregisterIndex();
        qDeviceManager.enrol(whichFinger, 5, fingerEventListener);
    }

    // Lowest finger slot (0-4) not yet enrolled; 0 if none can be determined.
    private int getUnregisterIndex() {
        int whichFinger = 0;
        try {

            int iAry[] = qDeviceManager.getFingerNo();
            Set<Integer> set = new HashSet<Integer>();

            for (int i = 0; i < 5; i++) {
                set.add(i);
            }

            // Removing each enrolled number leaves only free slots; e.g. enrolled [0, 2] leaves
            // {1, 3, 4}.
            for (int i = 0; i < iAry.length; i++) {
                set.remove(iAry[i]);
            }

            Iterator<Integer> iterator = set.iterator();
            // With all five slots enrolled the set is empty and next() throws
            // NoSuchElementException, which the catch turns into the default 0; a null array ends
            // the same way.
            whichFinger = iterator.next();
        } catch (Exception ex) {
            ReusableUtil.Log(TAG, ex);
        }
        return whichFinger;
    }

    @Override
    public void stopAuthorize() {
        qDeviceManager.release();
    }

    public void setImageViewEnable(ImageView imangeView, boolean enabled) {
        if(enabled) {
            // SRC_IN recolours the image's opaque pixels: orange (239,157,60) when enabled, grey
            // (119,119,119) when not.
            imangeView.setColorFilter(Color.rgb(239,157,60), PorterDuff.Mode.SRC_IN);
        }else{
            imangeView.setColorFilter(Color.rgb(119,119,119), PorterDuff.Mode.SRC_IN);
        }
    }

    public void releaseDevice(){
        qDeviceManager.release();
    }
}

/*
 * Uses the inherited fingerprint verification for login, but accepts an account only when it has
 * an ID and the local login store holds a non-empty password for it.
 */
package com.bralaro.control.login;

import android.content.Context;

import com.bralaro.control.verify.VerifySamsungFingerprintControl;
import com.bralaro.manager.LocalLoginManager;

public class SamsungFingerprintLoginControl extends VerifySamsungFingerprintControl{

    private LocalLoginManager  localloginmagt;

    public SamsungFingerprintLoginControl(Context context) {
        super(context);
        localloginmagt = LocalLoginManager.getInstance(context);
    }

    @Override
    protected boolean checkAccount() {
        // Short-circuit order keeps getPassword from being called with a null or empty ID; the
        // password is looked up twice.
        return AccountID!=null && !AccountID.isEmpty() && localloginmagt.getPassword(AccountID)!=null && !localloginmagt.getPassword(AccountID).isEmpty();
    }

}

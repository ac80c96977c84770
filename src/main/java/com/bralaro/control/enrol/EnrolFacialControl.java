/*
 * Runs facial enrollment for the logged-in account with the camera view and the key pair from
 * QKeyManager, reporting progress through ControlClass events. startAuthorize checks purchase
 * state and whether the engine already holds data, then starts FacialRecognitionEngine.enrol;
 * enrollment events arrive in enrollmentEventCallback, which records a good enrollment.
 * stopAuthorize cancels the engine and, when no good enrollment was seen, saves the cached
 * template copy back for the account.
 */
package com.bralaro.control.enrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.bralaro.manager.FacialManager;
import com.bralaro.manager.LocalLoginManager;
import com.bralaro.manager.PasswordManager;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QKeyManager;
import com.elrevia.hardware.Camera.DrawableCameraSurfaceView;
import com.elrevia.software.Recognition.Face.FacialRecognitionEngine;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import utils.ControlClass;
import utils.QEvent;
import utils.ReusableUtil;

public class EnrolFacialControl extends ControlClass {
    private final String TAG = EnrolFacialControl.class.getSimpleName();
    private Context context;
    private QAccountManager qAccountManager;
    private LocalLoginManager localLoginManager;
    private String accountId;
    private KeyPair keyPair;
    /**
     * Set only by backupTemplate once a copy of the account's template exists in
     * cacheTemplateFile; restoreTemplate does nothing while it is false.
     */
    private boolean isBackupTemplateSuccess = false;
    /**
     * Set by the callback on GoodEnrollment and never cleared; decides whether stopAuthorize
     * restores the backup.
     */
    private boolean isHasGoodEnrollment = false;

    private FacialRecognitionEngine facialRecognitionEngine = null;
    private DrawableCameraSurfaceView drawableCameraSurfaceView = null;
    private File cacheTemplateFile = null;

    public EnrolFacialControl(final Context context, DrawableCameraSurfaceView drawableCameraSurfaceView) {
        this.context = context;
        localLoginManager = LocalLoginManager.getInstance(context);
        qAccountManager = QAccountManager.getInstance(context);
        this.drawableCameraSurfaceView = drawableCameraSurfaceView;
        // Read once here; every later enrol, backup and restore uses this value.
        accountId = qAccountManager.getLoginAccountId();

        PublicKey pubKey = QKeyManager.getInstance(context).getPublicKey();
        PrivateKey priKey = QKeyManager.getInstance(context).getPrivateKey();
        keyPair = new KeyPair(pubKey, priKey);

        // The engine is created once here and reused by every startAuthorize and stopAuthorize
        // call.
        facialRecognitionEngine = new FacialRecognitionEngine(context);

    }

    public String getAccountID() {
        return accountId;
    }

    /**
     * Email and mobile come from the logged-in account, while the password is looked up by the
     * accountId argument; the last field is passed as null.
     */
    public void updateAccountInfo(String accountId) {
        String email = qAccountManager.getEmail();
        String mobile = qAccountManager.getMobile();
        String password = PasswordManager.findPasswordManager(context, accountId).getPassword();
        localLoginManager.setLocalData(accountId, password, mobile, email, null);
    }

    /**
     * Fits the bitmap to the view's current size, so call it after layout: a view of width or
     * height 0 makes Bitmap.createScaledBitmap throw IllegalArgumentException.
     */
    public void updateImageView(ImageView imageView, Bitmap bitmap) {
        int height = imageView.getHeight();
        int width = imageView.getWidth();
        imageView.setImageBitmap(Bitmap.createScaledBitmap(ReusableUtil.GetResizedBitmap(bitmap, height, width), width, height, false));
    }

    @Override
    public void startAuthorize() {
        // Three outcomes: purchased with engine data gives Init_Success then enrolment; not
        // purchased gives Facial_No_Purchased and no enrolment; purchased with an empty engine
        // gives Facial_No_Template and still enrols.
        if (FacialManager.getInstance(context).isPurchased() && !facialRecognitionEngine.isEmpty()) {
            ReusableUtil.Log(TAG,"Init_Success");
            if (isBackupTemplateSuccess) {
                backupTemplate();
                facialRecognitionEngine.remove_db(accountId);
            }
            onInit(QEvent.Init_Success);
            facialRecognitionEngine.enrol(1, drawableCameraSurfaceView, 6, accountId, keyPair, enrollmentEventCallback);
        } else if (!FacialManager.getInstance(context).isPurchased()) {
            ReusableUtil.Log(TAG,"Facial_No_Purchased");
            onInit(QEvent.Facial_No_Purchased);
        } else {
            ReusableUtil.Log(TAG,"Facial_No_Template");
            onInit(QEvent.Facial_No_Template);


            facialRecognitionEngine.enrol(1, drawableCameraSurfaceView, 6, accountId, keyPair, enrollmentEventCallback);
        }

    }

    private void backupTemplate() {
        if (facialRecognitionEngine.hasEnrolled(accountId)) {
            File backupTemplateFile = facialRecognitionEngine.getTemplateFile(accountId);
            // The copy goes into the app cache directory under the template's own file name.
            cacheTemplateFile = new File(context.getCacheDir() + "/" + backupTemplateFile.getName());
            ReusableUtil.Copy(backupTemplateFile, cacheTemplateFile);
            isBackupTemplateSuccess = true;
        }
    }

    @Override
    public void stopAuthorize() {
        facialRecognitionEngine.cancel();
        if (!isHasGoodEnrollment) {
            restoreTemplate();
        }
    }

    private void restoreTemplate() {
        if (isBackupTemplateSuccess) {
            facialRecognitionEngine.save(cacheTemplateFile, accountId);
        }
    }

    /**
     * Maps engine reasons to QEvents and passes the face rectangle, the float value and the frame
     * along unchanged; IO_ERROR is reported as Voice_IO_Error, and any other reason produces no
     * event.
     */
    private FacialRecognitionEngine.EnrollmentEventCallback enrollmentEventCallback = new FacialRecognitionEngine.EnrollmentEventCallback() {
        @Override
        public void onEvent(FacialRecognitionEngine.EnrollmentEventCallback.Reason reason, Rect rect, float v, Bitmap bitmap) {
            ReusableUtil.Log(TAG, "onEvent reason = " + reason.name() + ", accountId = " + accountId);
            if (FacialRecognitionEngine.EnrollmentEventCallback.Reason.EyeCoordinate == reason) {
                onProgress(QEvent.EyeCoordinate, rect, v, bitmap);
                ReusableUtil.Log(TAG, "Rect = " + rect);
            } else if (FacialRecognitionEngine.EnrollmentEventCallback.Reason.GoodEnrollment == reason) {
                isHasGoodEnrollment = true;
                onProgress(QEvent.GoodEnrollment, rect, v, bitmap);
            } else if (FacialRecognitionEngine.EnrollmentEventCallback.Reason.BadEnrollment == reason) {
                onProgress(QEvent.BadEnrollment, rect, v, bitmap);
            } else if (FacialRecognitionEngine.EnrollmentEventCallback.Reason.IO_ERROR == reason) {
                onProgress(QEvent.Voice_IO_Error, rect, v, bitmap);
            } else if (FacialRecognitionEngine.EnrollmentEventCallback.Reason.Timeout == reason) {
                onProgress(QEvent.Timeout_Fail, rect, v, bitmap);
            }
        }
    };
}

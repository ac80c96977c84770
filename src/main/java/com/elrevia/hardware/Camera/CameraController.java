/*
 * Owns one android.hardware.Camera at a time and takes it through open, preview and release.
 * startPreview releases any earlier camera, opens the requested one, sets the surface, size,
 * orientation and frame callback, and starts the preview. stopPreview halts frames but keeps the
 * camera, and release frees it. A ConditionVariable is closed while startPreview sets up, so
 * release waits for that setup to end.
 */
package com.elrevia.hardware.Camera;

import android.hardware.Camera;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.SurfaceHolder;

public class CameraController {
	private Camera _camera;
	private boolean _isPreviewing;
	/**
	 * Starts closed, and every return path of startPreview opens it.
	 */
	private ConditionVariable _waitForCameraPreview = new ConditionVariable(false);

	public CameraController() {	}
	
	public synchronized void release() {
		if (_camera != null) {
			// Waits for any startPreview still running. The null check below covers a start that
			// failed and cleared the camera.
			_waitForCameraPreview.block();
			if (_camera == null)
				return;
			if (true == this._isPreviewing)
				this.stopPreview();
			
			Log.d("[FQ][DEBUG]", "CameraController==>  Camera.release() ");
			_camera.release();
			_camera = null;
		}
	}

	private void setCameraDisplayOrientation(int camera_id, Camera camera, int preview_rotation ){
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(camera_id, info);
		int rotation = 0;
		// A front camera adds the preview rotation and then reverses the direction: orientation
		// 270 with rotation 0 gives 270, then 90. A back camera subtracts instead: orientation 90
		// with rotation 90 gives 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + preview_rotation) % 360;
			rotation = (360 - rotation) % 360;
		} else {
			rotation = (info.orientation - preview_rotation + 360) % 360;
		}
		camera.setDisplayOrientation(rotation);
	}
	
	public boolean startPreview(int camera_id, SurfaceHolder surfaceHolder, int preview_width, int preview_height, int preview_rotation, Camera.PreviewCallback previewCallback) {
		try {
			this.release();	
			// Closed after release, so a release called from another thread waits until this setup
			// is done.
			_waitForCameraPreview.close();

			_camera = Camera.open(camera_id);
			if (null == _camera) {
				this._waitForCameraPreview.open();
				return false;
			}
		} catch (Exception exp) {
			Log.i("jdoe", exp.getMessage(), exp);
			Log.d("[FQ][DEBUG]", "CameraController==>  Camera.open Exception()!!");
			this._waitForCameraPreview.open();
			return false;
		}
		
		try {
			_camera.setPreviewDisplay(surfaceHolder);
			Camera.Parameters params = _camera.getParameters();
			params.setPreviewSize(preview_width, preview_height);
			_camera.setParameters(params);
				
			setCameraDisplayOrientation(camera_id, _camera, preview_rotation);
			
			_camera.setPreviewCallback(previewCallback);
			_camera.startPreview();
			_camera.autoFocus(null); 	// Triggers the first auto focus
			_isPreviewing = true;
			
			Log.d("[FQ][DEBUG]", "CameraController==>  startPreview SUCCESS!!");
		} catch (Exception exp) {
			Log.i("jdoe", exp.getMessage(), exp);
			Log.d("[FQ][DEBUG]", "CameraController==>  startPreview Exception!!");
			_camera.release();
			_camera = null;
			return false;
		} finally {
			// Runs on success and on failure, so release never stays blocked.
			_waitForCameraPreview.open();
		}
		
		return true;
	}

	public void stopPreview() {
        if (this._isPreviewing) {
        	this._isPreviewing = false;
        	if (null != _camera) {
    			_camera.setPreviewCallback(null);
    			_camera.stopPreview();
    		} else {
    			Log.d("[FQ][DEBUG]", "CameraController==>  No camera in stopPreview() ");
    		}
        }
	}

	public boolean focus(Camera.AutoFocusCallback cb) {
		boolean result = false;
		if (!this._isPreviewing) {
			result = false;
		}
		else  {
			_camera.autoFocus(cb);
			result = true;
		}
		
		return result;
	}
}

/*
 * Stacks a camera preview surface and a transparent overlay surface in one FrameLayout, and drives
 * the camera through a CameraController that all instances share. startPreview starts a thread
 * that waits on a ConditionVariable, which surfaceCreated opens and surfaceDestroyed closes. The
 * thread then starts the camera unless the caller's SurfaceCallback reports it was destroyed.
 * Callers draw on the overlay with lockCanvas and unlockCanvas, or give it a bitmap mask. Preview
 * size and rotation come from layout attributes.
 */
package com.elrevia.hardware.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import junit.framework.Assert;

public class DrawableCameraSurfaceView extends FrameLayout {
	/**
	 * Static, so every view works on the same camera, and a release from any view frees it for all
	 * of them.
	 */
	static private CameraController _cameraController = new CameraController();
	
	protected QSurfaceView _cameraSurfaceView;
	protected QSurfaceView _overlappedSurfaceView;
	
	private ConditionVariable _wait_for_camera_surfaceView_created = new ConditionVariable(false);
	private SurfaceCallback _surfaceCallback;

	public int _preview_width, _preview_height, _preview_rotation;

	public DrawableCameraSurfaceView(Context context, AttributeSet attributes) {
        super(context, attributes);
        
		_cameraSurfaceView = new QSurfaceView(context);
		_cameraSurfaceView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.addView(_cameraSurfaceView);

		// Added second, so it sits on top. Only this two-argument constructor registers the
		// surface callbacks, so the overlay's surface lifecycle drives the wait in startPreview.
		_overlappedSurfaceView = new QSurfaceView(context, PixelFormat.TRANSPARENT);
		_overlappedSurfaceView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.addView(_overlappedSurfaceView);
		
		// Each value falls back to its default when the attribute is absent, giving 640 by 480
		// with no rotation.
		_preview_width = attributes.getAttributeIntValue("http://schemas.android.com/apk/lib/com.bralaRo.res", "preview_width", 640);
		_preview_height = attributes.getAttributeIntValue("http://schemas.android.com/apk/lib/com.bralaRo.res", "preview_height", 480);
		_preview_rotation = attributes.getAttributeIntValue("http://schemas.android.com/apk/lib/com.bralaRo.res", "preview_rotation", 0);
	}
	
	public Canvas lockCanvas() {
		return _overlappedSurfaceView.getHolder().lockCanvas();
	}
	
	public void unlockCanvas(Canvas canvas) {
		_overlappedSurfaceView.getHolder().unlockCanvasAndPost(canvas);
	}
	
	public void startPreview(final int camera_id, final Camera.PreviewCallback previewCallback, final SurfaceCallback surfaceCallback) {
		_surfaceCallback = surfaceCallback;
		
		// Opening the camera blocks, so the work runs off the calling thread. onCameraPreviewing
		// is called on that thread, and only after the controller reports a successful start.
		new Thread(new Runnable() {
			@Override
			public void run() {
				_wait_for_camera_surfaceView_created.block();
				
				if (surfaceCallback.isDestroy()) {
					Log.d("[FQ][DEBUG]", "DrawableCameraSurfaceView==>  startPreview cancalled!!");
				} else if (_cameraController.startPreview(camera_id, _cameraSurfaceView.getHolder(), _preview_width, _preview_height, _preview_rotation, previewCallback)) {
					surfaceCallback.onCameraPreviewing();
				}
			}
		}).start();
	}
	
	public void stopPreview() {
		_cameraController.stopPreview();
	}
	
	public void release() {
		_cameraController.release();
	}
	
	@SuppressWarnings("deprecation")
	public void setMask(final BitmapDrawable bitmapDrawable) {
		Assert.assertNotNull("_overlappedSurfaceView cannot be null", _overlappedSurfaceView);
		
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				_overlappedSurfaceView.setBackgroundDrawable(bitmapDrawable);
			}
		});
	}
	
	public boolean focus(Camera.AutoFocusCallback cb) {
		return _cameraController.focus(cb);
	}
	
	protected class QSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        public QSurfaceView(Context context, int format) {
            super(context);
            this.getHolder().setFormat(format);
            this.getHolder().addCallback(this);
        }

        public QSurfaceView(Context context) {
            super(context);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) { }

		@Override
		public void surfaceCreated(SurfaceHolder holder) { 
			_wait_for_camera_surfaceView_created.open();
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Closing makes a later startPreview wait for the surface to come back. When no
			// callback is set, the camera is released here directly.
			_wait_for_camera_surfaceView_created.close();
			if (null != _surfaceCallback) {
				_surfaceCallback.onDestroy();
			}
			else
				_cameraController.release();
		}
    }


	public interface SurfaceCallback {
		public void onCameraPreviewing();
		public boolean isDestroy();
		public void onDestroy();
	}
}

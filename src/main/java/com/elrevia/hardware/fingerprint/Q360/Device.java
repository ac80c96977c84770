/*
 * Runs enrolment and identification on the Sensor and MatchingLibrary classes, storing finger
 * templates per account in a shared Template store. enrol and authorize each call release first,
 * initialise the library and start capture with a callback whose onFingerOff does the matching.
 * Listener methods are invoked by name, with parameter types, on the main looper through
 * Helper.runJobOnMainThread. The sensor, store, handler and pixel buffer are static, so every
 * instance shares them.
 */
package com.elrevia.hardware.fingerprint.Q360;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralaro.hardware.touchsensor.CardinalP.MatchingLibrary;
import com.bralaro.hardware.touchsensor.CardinalP.Sensor;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BaseDevice;
import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.concurrent.Helper;

import java.util.ArrayList;
import java.util.List;

public final class Device extends BaseDevice {
	
	private static Sensor sensor = null;
	private static ConditionVariable _locker = new ConditionVariable(true);
	private static Handler handler = new Handler( Looper.getMainLooper() );
	/**
	 * Pixel buffer for one 112 by 88 image, reused by every bytes2Bitmap call.
	 */
	private static int[] img = new int[112 * 88];
	private static Template template;
	
	public Device(Context context, IStorage flash, DeviceType type){
		super(context, flash, type);
		
		// The sensor and the template store are made only by the first constructor call; later
		// instances reuse them, along with the first context given to Template.
		if( sensor==null ){
			sensor = new Sensor();
			template = new Template(context);
		}
	}

	@Override
    public void release() {
		// Stops any running capture and deinitialises the library, so a new enrol or authorize
		// session replaces the current one.
		if( sensor!=null ){
			sensor.stopCapture();
			MatchingLibrary.deinit();
		}
	}

	@Override
	public boolean enrol(final String account, final int fingerNO, int times, final IFingerprintDevice.EventListener eventListener) {
		boolean is_ok = true;
		release();

		try {
			// A failed init returns false without calling the listener.
			boolean is_init_ok = MatchingLibrary.init(_context.getAssets(), _context.getPackageName());

			if( !is_init_ok )
				return false;

			final Sensor.ImageCaptureEvent imageCaptureEvent = new Sensor.ImageCaptureEvent() {

				@Override
				public void onFingerOn() {}

				@Override
				public void onImage(byte[] image) {
					Helper.runJobOnMainThread(handler, eventListener, "onFingerOn", new Class[]{Bitmap.class}, bytes2Bitmap(image));
					Helper.runJobOnMainThread(handler, eventListener,"onFingerPresent", null);
				}
				
				@Override
				public boolean onFingerOff(byte[] image) {
					Helper.runJobOnMainThread(handler, eventListener, "onFingerOff", null);
					Helper.runJobOnMainThread(handler, eventListener, "onProcessing", null);

					boolean is_enrol_completed = false;
					// enroll reports progress as a number; when it finishes, onFinished stores the
					// new template under this account and finger number.
					int progress = MatchingLibrary.enroll(fingerNO, image, 3, new MatchingLibrary.EnrollmentListener() {

						@Override
                        public void onFinished(byte[] data) {
                        	Log.i("ivanshih", "fingerNo = " + fingerNO);
                        	Log.i("ivanshih", "bralaRoAccount = " + account);
                        	Log.i("ivanshih", "fingerTemplate = " + data.length);
                        	Log.i("ivanshih", "template = " + template);
	                        template.setTempateList(account, fingerNO, data);
	                        Log.i("ivanshih", "fingerTemplate = " + data.length);
                        }
					});

					Log.i("ivanshih", "progress: " + progress);

					Helper.runJobOnMainThread(handler, eventListener, "onGoodSwipe", new Class[]{Bitmap.class, int.class, int.class, int.class, long.class},
							bytes2Bitmap(image), progress, 0,0,0);

					is_enrol_completed = progress==100;
					 
					// Stop capturing when enrol completed.
					if( is_enrol_completed){
						Helper.runJobOnMainThread(handler, eventListener, "onEnrolCompleted", null);
					}

					// Returns true while progress is below 100 and false once it reaches 100.
					return !is_enrol_completed;
                }
			};
			
			Helper.runJobOnMainThread(handler, eventListener, "onStartEnrolling", null);
			
			sensor.startCapture(_context, imageCaptureEvent);
			
		}catch(Exception e){
        	Log.i("ivanshih", e.getMessage(), e);
        	// The listener receives the ordinal of UNKNOWN_ERROR as an int.
        	Helper.runJobOnMainThread(handler, eventListener, "onIOError", new Class[]{int.class}, enumErrorCode.UNKNOWN_ERROR.ordinal());
        	
        	is_ok = false;
		}
		
		return is_ok;
	}
	

	@Override
    public void triggerSensorToScan(){
	}

	@Override
    public enumErrorCode authorize(final IFingerprintDevice.EventListener eventListener) {
		release();
		enumErrorCode error_code;
		
		try {
			boolean is_init_ok = MatchingLibrary.init(_context.getAssets(), _context.getPackageName());
			
			// A failed library init is reported as LICENSE_INVALID, and the listener is never
			// called.
			if( !is_init_ok )
				return enumErrorCode.LICENSE_INVALID;

			final List< Template.AccountTemplate > accountTemplateList = new ArrayList<Template.AccountTemplate>();
			// Passing null as the account fills the list for the whole store lookup; an empty
			// result ends with NO_TEMPLATE before capture starts.
			template.getTempateList(null, accountTemplateList);

			if( accountTemplateList.size()==0)
				return enumErrorCode.NO_TEMPLATE;

			for(Template.AccountTemplate atemp: accountTemplateList){
				Log.e("Kai", "Account = " + atemp.account);
				for(Template.TemplateData td: atemp.tempatelist)
					Log.e("Kai", "FingerNo = " + td.fingerNO);
			}
			
			Helper.runJobOnMainThread(handler, eventListener, "onStartAuthorizing", (Class[])null);

			Sensor.ImageCaptureEvent imageCaptureEvent = new Sensor.ImageCaptureEvent() {
				
				@Override
				public void onFingerOn() {}
				
				@Override
                public void onImage(final byte[] image) {
					Helper.runJobOnMainThread(handler, eventListener, "onFingerOn", new Class[]{Bitmap.class}, bytes2Bitmap(image));
					Helper.runJobOnMainThread(handler, eventListener, "onProcessing", null);
                }
				
				@Override
                public boolean onFingerOff(byte[] image) {
					String grantAccount = "";
					// identify
					int fingerNO = -1;
					// Finds the first template with a score of 0 or more. grantAccount follows the
					// outer loop, so after the break it names the matching account; with no match
					// fingerNO stays -1 and onForbid is sent.
					for (final Template.AccountTemplate atemp: accountTemplateList) {
						grantAccount = atemp.account;
						for (final Template.TemplateData td: atemp.tempatelist) {
							int score = MatchingLibrary.identify(image, td.data, 4);
							if (score>=0) {
								fingerNO = td.fingerNO;
								break;
							}
						}
						if (fingerNO!=-1)
							break;
					}
					Log.i("ivanshih", "fingerNO: " + fingerNO);
					
					if( fingerNO>=0) {
						Helper.runJobOnMainThread(handler, eventListener, "onGrant",
								new Class[]{Bitmap.class, int.class, int.class, int.class, long.class,int.class,String.class},
								bytes2Bitmap(image), fingerNO, -1, -1, -1, -1, grantAccount);
					} else {
						Helper.runJobOnMainThread(handler, eventListener, "onForbid",
								new Class[]{Bitmap.class, int.class, int.class, long.class,int.class},
								bytes2Bitmap(image), -1, -1, -1, -1);
					}
					
					Helper.runJobOnMainThread(handler, eventListener, "onFingerOff", null);
					Helper.runJobOnMainThread(handler, eventListener, "onStopAuthorizing", null);

					// Always returns true, unlike enrol, which returns false once enrolment
					// completes.
					return true;
                }
			};
			sensor.startCapture(_context, imageCaptureEvent);
			
			// SUCCEED means capture started; grant or forbid arrives later through the listener.
			error_code = enumErrorCode.SUCCEED;
			
		} catch (Exception e) {
			Log.i("ivanshih",  e.getMessage(), e);
	        Helper.runJobOnMainThread(handler, eventListener, "onIOError", new Class[]{int.class}, enumErrorCode.UNKNOWN_ERROR.ordinal());
	        
	        error_code = enumErrorCode.UNKNOWN_ERROR;
		}

		return error_code;
	}
	
	private Bitmap bytes2Bitmap(byte[] image) {
		for( int i = 0 ; i < 112 * 88 ; i++ ) {
			// Grey levels are inverted and copied into alpha, red, green and blue: a byte of 16
			// gives 239, so the pixel is 0xEFEFEFEF. The image must hold at least 9856 bytes.
			int value = 255 - (image[i] & 0xFF);
			img[i] = (value << 24) | (value << 16) | (value << 8) | value;
		}
		
		return Bitmap.createBitmap(img, 112, 88, Bitmap.Config.ARGB_8888);
	}
	
	@Override
    public int[] getEnrolledFingerNo(Object... args) {
		String account = "";

		// The account comes from args[0].toString(); with no arguments it is the empty string.
		if(args!=null && args.length>0)
			account = args[0].toString();

		final List< Template.AccountTemplate > accountTemplateList = new ArrayList<Template.AccountTemplate>();

		template.getTempateList(account, accountTemplateList);

		if( accountTemplateList.size()==0)
			return new int[0];

		// Only the first matching account's fingers are returned, in stored order; with no match
		// the result is an empty array.
		final List< Template.TemplateData > fingerTemplateList = accountTemplateList.get(0).tempatelist;

		int[] fingerNos = new int[fingerTemplateList.size()];

		for(int i=0;i<fingerNos.length;++i)
			fingerNos[i] = fingerTemplateList.get(i).fingerNO;

    	return fingerNos;
	}

	@Override
	public boolean unregister(int fingerNo, Object ...args){

		String account = "";

		if(args!=null && args.length!=0)
			account = args[0].toString();

		template.delTempateList(account, fingerNo);

		// Reports true every time, whatever the store did with the deletion.
		return true;
	}
}

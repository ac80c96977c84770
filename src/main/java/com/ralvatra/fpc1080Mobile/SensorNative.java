/*
 * Static bridge between a native fingerprint library and the app. The static block loads the
 * library and runs native Init once, and init stores the event listener and creates the sensor
 * device. enrol and authorize each run native work on a background thread that opens and closes
 * the sensor around it. waitForFingerPresent collects slices into a shared buffer and assembles
 * them into the current bitmap, and the notify methods post listener callbacks to the main thread.
 * One ReentrantLock guards creating and tearing down the worker thread.
 */
package com.ralvatra.fpc1080Mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.software.concurrent.Helper;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public final class SensorNative {
	static {
		System.loadLibrary("fpc1080_jni");
		Init();
	}

	private SensorNative() {
	}

	public static boolean setBitMode (byte Mask, byte Mode) {
		if(_sensor != null)
			return _sensor.setBitMode(Mask, Mode);
		else
			return false;
	}
	
	/**
	 * Must run before enrol, authorize or waitForFingerPresent, which use _sensor and _listener; a
	 * second call replaces the listener but keeps the first sensor.
	 */
	public static void init(Context context, IFingerprintDevice.EventListener listener) {
		_listener = listener;
		
		if(_sensor == null)
			_sensor = new Fpc1080Device(context);
	}

	/**
	 * Clears the cached-template flag so the next authorize reloads templates. With a worker
	 * running, it sets the native exit flag, cancels the sensor and triggers a detection so a
	 * blocked wait can return, then joins the thread. The finally block undoes the cancel and exit
	 * flag and forgets the thread even when no thread existed.
	 */
	public static void release() {	
		_lock.lock();
		try {
			_internal_cached_template_list = false;
			
			if(_thread == null)
				return;
			
			SetShouldExit(true);
			_sensor.cancel(true);
			_sensor.triggerSensorToDetect();
			_thread.join();		
		} catch (Exception  ex2) {
	        Log.i("ivanshih", ex2.getMessage(), ex2);
		} finally {
			if (_sensor != null) {
				_sensor.cancel(false);
			}
			
			SetShouldExit(false);
			_thread = null; 
			_lock.unlock(); }
	}
	
	public static interface IEnrolEvent {
		public boolean onTemplateReady(byte[] templates); 
	}

	public static native int AssembleImages(Bitmap outputBitmap, byte[] fingerprintImage, int capturedByteCount);
	
	private static native byte[] EnrolNative(int swipeCount);
	public static native boolean Enrol(byte[] templates) throws Exception;
	public static native void EnrolReset(); 
	public static native byte[] GetTemplate();
	
	public static native int[] SetTemplate(Object[] templateList);
	
	private static native int VerifyNative(Object[] templateList, boolean loadTemplates);
	public static native int Verify(byte[] fingerprintImage, int[] bioAPI_INPUT_Template_list);
	
	private static native void Init();
	private static native void ReverseImage(byte[] fingerprintImage, int imageWidth, int imageHeight);
	private static native void SetShouldExit(boolean shouldExit);
	
	public static native boolean ColorSpaceConvert(Bitmap bmp, Bitmap bmp32, int transColor);

	public static void triggerSensorToScan() {
		if(_sensor != null)
			_sensor.triggerSensorToDetect();
	}
	
	/**
	 * Starts a worker that opens the sensor, runs native enrolment with swipeTime, and closes the
	 * sensor. Non-null templates go to enrolEvent on the worker thread. The listener then hears
	 * beforeIOStarts on the main thread, followed by onIOCompleted or onIOError(0) depending on
	 * the boolean returned. A failed open or null templates send no callback.
	 */
	public static void enrol(final int swipeTime, final IEnrolEvent enrolEvent) {
		_lock.lock();
		_thread = new Thread (new Runnable() {
            @Override
            public void run() {
              if (!_sensor.open()) {
                _sensor.close();
                return;
              }
  					
	            // Resetting the flag makes the next VerifyNative call in authorize get
	            // loadTemplates true.
	            _internal_cached_template_list = false;
            	byte[] templates = EnrolNative(swipeTime);
            	_sensor.close();

            	Handler handler = new Handler(Looper.getMainLooper());
				if (templates != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							_listener.beforeIOStarts();
						}
					});
					if(!enrolEvent.onTemplateReady(templates)) {
						handler.post(new Runnable() {
							@Override
							public void run() { 
								_listener.onIOError(0); 
							}
						});
					} else
						handler.post(new Runnable() {
							@Override
							public void run() { 
								_listener.onIOCompleted(); 
							}
						});
				}
            }
        });
		
		_thread.start();
		_lock.unlock();
	}
	
	/**
	 * Runs verification on a worker: after opening the sensor and posting start, VerifyNative
	 * repeats while it returns -1. Trace: flag false gives loadTemplates true on the first call; a
	 * -1 sets the flag, so later calls pass false. The finally block closes the sensor and posts
	 * onStopAuthorizing, including when open fails.
	 */
	public static void authorize(final Object[] templateList) {
		_lock.lock();
		
		_thread = new Thread (new Runnable() {
            @Override
            public void run() {
            	try {
				          if (!_sensor.open()) {
                    return;
                  }			
			
            		notifyStartToAuthorize();
            		while(-1 == VerifyNative(templateList, !_internal_cached_template_list)) 
            			_internal_cached_template_list = true;
            	} catch (Exception  ex2) {
				        Log.i("ivanshih", ex2.getMessage(), ex2);
				            } finally {
              _sensor.close();
              notifyStopAuthorizing();
              }
            }
        });
		
		_thread.start();
		_lock.unlock();
	}
	
    /**
     * Value AssembleImages last returned for the current touch; reset to zero on each finger-on.
     */
    private static int _fingerprint_image_length = 0;
    /**
     * Both come from System.nanoTime, so getTotalTime returns nanoseconds.
     */
    private static long _startTime, _endTime;
    /**
     * _bitmap is the ALPHA_8 image slices are assembled into; _bitmap32 is the ARGB_8888 colour
     * copy given to result callbacks.
     */
    private static Bitmap _bitmap, _bitmap32;
    private static IFingerprintDevice.EventListener _listener;
    /**
     * Current worker thread, created under _lock and cleared by release.
     */
    private static Thread _thread = null;
    private static ReentrantLock _lock = new ReentrantLock();
    private static Fpc1080Device _sensor = null;
    /**
     * Reused slice buffer; waitForFingerPresent hands out a copy of its first imageLength bytes.
     */
    private static byte _buffer[] = new byte[512000];

    /**
     * False means the next VerifyNative call in authorize loads templateList.
     */
    private static boolean _internal_cached_template_list = false;
    
    private static int getFingerprintImageRealLength() {
    	return _fingerprint_image_length;
    }
    
    private static long getTotalTime() {
    	return _endTime - _startTime;
    }

    /**
     * Blocks in the sensor, passing 500 and the shared buffer, until a finger has been collected.
     * It returns a copy of the collected bytes, or null when the sensor reports -1. Each callback
     * forwards to the event listener through the main looper.
     */
    public static byte[] waitForFingerPresent() {
			int imageLength = _sensor.waitForFingerThenCollectSlices(500, _buffer, new Fpc1080Device.FingerOnListener() { 
	    		// The sensor's LED-off callback reaches the listener as onIOError(1).
	    		@Override 
	    		public void onTurnOffLED() {
		        	new Handler(Looper.getMainLooper()).post(new Runnable() {
		        		@Override
		        		public void run() {
		        			_listener.onIOError(1);
		        		}
		        	});
        }

		    	@Override public void onFingerOn() {
			        	_fingerprint_image_length = 0;
			        	_startTime = System.nanoTime();
			        	
			        	// New bitmaps replace the old ones here, before any slice arrives. The old
			        	// ones are recycled on the main thread. The 128x500 ALPHA_8 bitmap receives
			        	// assembled slices, and the ARGB_8888 bitmap holds the coloured copy for
			        	// callbacks.
			        	final Bitmap oldBitmap = _bitmap;
			        	final Bitmap oldBitmap32 = _bitmap32;
			        	final Bitmap newBitmap = Bitmap.createBitmap(128, 500, Bitmap.Config.ALPHA_8);
			        	_bitmap32 = Bitmap.createBitmap(128, 500, Bitmap.Config.ARGB_8888);
			        	_bitmap = newBitmap;
			        	
			        	new Handler(Looper.getMainLooper()).post(new Runnable() {
				        		@Override
				        		public void run() {
				        			if(oldBitmap != null)
				        				oldBitmap.recycle();
				        			
				        			if(oldBitmap32 != null)
				        				oldBitmap32.recycle();
				        			
			              	_listener.onFingerOn(newBitmap);
				        		}
			        	});
	        }	
		    	
		    	@Override public void onFingerPresent(byte[] fingerprintImage, int fingerprint_image_length) {
		          	// The returned value becomes the length getFingerprintImageRealLength reports;
		          	// Helper is then given the listener and the method name onFingerPresent to run
		          	// on the main looper.
		          	_fingerprint_image_length = AssembleImages(_bitmap, fingerprintImage, fingerprint_image_length);
		          	Helper.runJobOnMainThread(new Handler(Looper.getMainLooper()), _listener, "onFingerPresent", null);
		    	}
		    	
	        @Override
	        public void onFingerOff() {
	          _endTime = System.nanoTime();
	          new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	              _listener.onFingerOff();
	            }
	          });
	        }
	    });
		// Copying matters because _buffer is overwritten by the next capture.
		return imageLength == -1 ? null : Arrays.copyOf(_buffer, imageLength); 
    }

	private static void notifyWaiting() {
	}

	private static void notifyFingerPresent() {
	}
	
	private static void notifyProcessing() {
	  new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          _listener.onProcessing();
        }
      });
	}
	
	/**
	 * Converts _bitmap into _bitmap32 with green on the main thread, then passes the coloured copy
	 * and the swipe figures to the listener.
	 */
	private static void notifyGoodSwipe(final int progress, final int FP_length, final int FP_data_size, 
			final long elapse) {
	  new Handler(Looper.getMainLooper()).post(new Runnable() {
		  @Override 
		  public void run() { 
			  ColorSpaceConvert(_bitmap32, _bitmap, Color.GREEN);
			  _listener.onGoodSwipe(_bitmap32, progress, FP_length, FP_data_size, elapse); 
		
		  }
	  });
	}
	
	/**
	 * Same as the good-swipe path but tinted blue and without a progress value.
	 */
	private static void notifyQuestionalbeSwipe(final int FP_length, final int FP_data_size, 
			final long elapse) {
	  new Handler(Looper.getMainLooper()).post(new Runnable() {
    @Override 
		  public void run() { 
		    	ColorSpaceConvert(_bitmap32, _bitmap, Color.BLUE);
		    	_listener.onQuestionSwipe(_bitmap32, FP_length, FP_data_size, elapse); 
	    }
	  });
	}
	
	private static void notifyStartToEnrol() {
	 new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
          _listener.onStartEnrolling();
        }
      });
	}
	
	private static void notifyFinishEnrol() {
   new Handler(Looper.getMainLooper()).post(new Runnable() {
    @Override
      public void run() {
          _listener.onEnrolCompleted();
        }
    });
	}
	
	private static void notifyStopEnrol() {
   new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
          _listener.onStopEnrolling();
        }
    });	
	}
	
	private static void notifyStartToAuthorize() {  
	    new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          _listener.onStartAuthorizing();
        }
      });
	}
	
	private static void notifyStopAuthorizing() {	
   new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
          _listener.onStopAuthorizing();
        }
   });	
	}
	
	/**
	 * A refusal is tinted blue and carries the match score.
	 */
	private static void notifyForbid(final int FP_length, final int FP_data_size, 
			final long elapse, final int score) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override 
		    public void run() { 
        	 ColorSpaceConvert(_bitmap32, _bitmap, Color.BLUE);
        	_listener.onForbid(_bitmap32, FP_length, FP_data_size, elapse, score); 
        }
    });
	}
	
	/**
	 * A grant is tinted green and carries the matched finger number and score; the last listener
	 * argument is null.
	 */
	private static void notifyGrant(final int fingerNo, final int FP_length, final int FP_data_size, 
			final long elapse, final int score) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
		    public void run() { 
        	 ColorSpaceConvert(_bitmap32, _bitmap, Color.GREEN);
           _listener.onGrant(_bitmap32, fingerNo, FP_length, FP_data_size, elapse, score, null);
        }
   });
	}
}

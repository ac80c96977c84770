/*
 * Declares the Java side of a native face and speech recognition library. A static initializer
 * loads the native code, and each operation is a static native method that returns a KLFSDK_Error
 * code instead of throwing. Classes with public fields carry inputs, parameters and results to and
 * from those methods. Enums select algorithms, matching modes and security levels.
 * KLFSDK_ClientModel is an opaque holder that callers pass through the train, adapt, load, save,
 * size, database-add and release calls, and PtrInt boxes an int for the size queries.
 */
package ch.velmebex.klfsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

@SuppressWarnings("unused")
public final class VelmeBexFaceSDK
{

static
{
	try
	{
		// An UnsatisfiedLinkError from this load is swallowed, so class setup goes on; only the
		// klfsdkjni load below can make initialization of this class fail.
		System.loadLibrary("klfsdk");
	}
	catch(UnsatisfiedLinkError e)
	{
	}
	// klfsdk may be missing, klfsdkjni is required
	System.loadLibrary("klfsdkjni");
}


// General

public static native KLFSDK_Error KLFSDK_Activate(
	String 					key
);

/**
 * Takes the face recognition algorithm only; speech has its own KLFSDK_SpeechInit and
 * KLFSDK_SpeechRelease pair with a separate algorithm enum.
 */
public static native KLFSDK_Error KLFSDK_Init(
	KLFSDK_RecognitionAlgorithm 	algorithm
);

public static native KLFSDK_Error KLFSDK_Release(
    boolean                         verbose
);


// Data types

public static class KLFSDK_Audio // Warning: careful when changing this class
{
	/**
	 * type has a single constant, KLFSDK_PCM16, which names the layout of the raw bytes in data at
	 * the given samplingRate.
	 */
	public KLFSDK_AudioType		type;
	public int					samplingRate;
	public byte[]				data;
}

public static class KLFSDK_ClientModel // Warning: careful when changing this class
{
	/**
	 * No Java code reads or writes ptr, so only the native side can set it; keep passing the same
	 * instance between calls rather than copying it.
	 */
	private long				ptr;
}

public static class KLFSDK_EyeBlinkResult // Warning: careful when changing this class
{
	public int 					nbBlink;
}

public static class KLFSDK_FaceDetectParameters // Warning: careful when changing this class
{
	/**
	 * KLFSDK_FaceDetect receives these limits together with a caller-supplied result array.
	 */
	public int          		nbFaceMax;
	public int					faceSizeMin;
	public int					faceSizeMax;
}

public static class KLFSDK_FaceDetectResult // Warning: careful when changing this class
{
	/**
	 * score and the eye coordinates sit beside detected in one object; KLFSDK_FaceBoundingBox
	 * takes such a result and an android.graphics.Rect.
	 */
	public boolean				detected;
	public float				score;
	public int                  leftEyeX;
	public int                  leftEyeY;
	public int                  rightEyeX;
	public int                  rightEyeY;
}

public static class KLFSDK_FaceIdentificationParameters // Warning: careful when changing this class
{
	public KLFSDK_FaceIdentificationMode	mode;
	/**
	 * Identification parameters embed the verification parameters, so both modes share the same
	 * KLFSDK_SecurityLevel choice.
	 */
	public KLFSDK_FaceVerificationParameters	verificationParameters;
}

public static class KLFSDK_FaceIdentificationResult // Warning: careful when changing this class
{
	/**
	 * id is the same int type used by KLFSDK_FaceIdentificationDBAdd and DBRemove and by the
	 * idArray given to KLFSDK_FaceIdentificationTest.
	 */
	public int 					id;
	public float				score;
	public KLFSDK_FaceDetectResult	detectResult;
}

public static class KLFSDK_FaceVerificationParameters // Warning: careful when changing this class
{
	public KLFSDK_SecurityLevel 			securitylevel;
}

public static class KLFSDK_FaceVerificationResult // Warning: careful when changing this class
{
	public boolean				authenticated;
	public float				score;
}

public static class KLFSDK_SpeechIdentificationParameters // Warning: careful when changing this class
{
	public KLFSDK_SpeechIdentificationMode	mode;
	public KLFSDK_SpeechVerificationParameters	verificationParameters;
}

public static class KLFSDK_SpeechIdentificationResult // Warning: careful when changing this class
{
	public int 					id;
	public float				score;
}

/**
 * Mirrors KLFSDK_FaceVerificationParameters, with the same field name and enum, for the speech
 * calls.
 */
public static class KLFSDK_SpeechVerificationParameters {
	public KLFSDK_SecurityLevel securitylevel;
}

public static class KLFSDK_SpeechVerificationResult // Warning: careful when changing this class
{
	public boolean				authenticated;
	public float				score;
}


// Enums
public enum KLFSDK_AudioType // Warning: careful when changing this class
{
	KLFSDK_PCM16
};

/**
 * Every native method in this class reports its outcome with one of these constants.
 */
public enum KLFSDK_Error // Warning: careful when changing this class
{
	KLFSDK_NO_ERROR,
	KLFSDK_NO_FACE_DETECTED,
	KLFSDK_ALREADY_INITIALIZED,
	KLFSDK_NOT_INITIALIZED,
	KLFSDK_WRONG_ARGUMENT,
	KLFSDK_ALREADY_EXISTS,
	KLFSDK_MODEL_FORMAT,
	KLFSDK_NOT_ACTIVATED,
	KLFSDK_FEATURE_NOT_ACTIVATED,
	KLFSDK_ERROR,
	KLFSDK_FACE_TOO_SMALL,
	KLFSDK_FACE_TOO_CLOSE_TO_BORDER,
	KLFSDK_NO_SPEECH_DETECTED,
	KLFSDK_SPEECH_TOO_SHORT
};

public enum KLFSDK_FaceIdentificationMode // Warning: careful when changing this class
{
	/**
	 * The face and speech identification modes are separate enums with identical constant names,
	 * so a face mode cannot be passed where a speech mode is expected.
	 */
	KLFSDK_CLOSED_SET_MATCH, KLFSDK_OPEN_SET_MATCH
};

public enum KLFSDK_RecognitionAlgorithm // Warning: careful when changing this class
{
	KLFSDK_ALGO1,
	KLFSDK_ALGO2
};

public enum KLFSDK_SecurityLevel // Warning: careful when changing this class
{
	KLFSDK_LOW_SECURITY,
	KLFSDK_MEDIUM_SECURITY,
	KLFSDK_HIGH_SECURITY
};

public enum KLFSDK_SpeechIdentificationMode // Warning: careful when changing this class
{
	KLFSDK_CLOSED_SET_MATCH, KLFSDK_OPEN_SET_MATCH
};

public enum KLFSDK_SpeechRecognitionAlgorithm
{
	KLFSDK_SPEECH_ALGO1
};



// Utilities
public static class PtrInt // Warning: careful when changing this class
{
	/**
	 * A mutable int box, so a native call can hand back a value besides its KLFSDK_Error return.
	 */
	public int					value;
}



// Client model

public static native KLFSDK_Error KLFSDK_FaceClientModelLoad(
	KLFSDK_ClientModel 	model,
	byte[] 				buffer
);
public static native KLFSDK_Error KLFSDK_FaceClientModelSave(
	KLFSDK_ClientModel 	model,
	byte[] 				buffer
);
public static native KLFSDK_Error KLFSDK_FaceClientModelRelease(
	KLFSDK_ClientModel 	model
);
/**
 * The model size comes back through size.value rather than the return value, which is taken by the
 * error code.
 */
public static native KLFSDK_Error KLFSDK_FaceClientModelSize(
	KLFSDK_ClientModel	model,
	PtrInt				size
);
public static native KLFSDK_Error KLFSDK_SpeechClientModelLoad(
		KLFSDK_ClientModel 	model,
		byte[] 				buffer
		);
public static native KLFSDK_Error KLFSDK_SpeechClientModelSave(
		KLFSDK_ClientModel 	model,
		byte[] 				buffer
		);
public static native KLFSDK_Error KLFSDK_SpeechClientModelRelease(
		KLFSDK_ClientModel 	model
		);
public static native KLFSDK_Error KLFSDK_SpeechClientModelSize(
		KLFSDK_ClientModel	model,
		PtrInt				size
		);


// Face

public static native KLFSDK_Error KLFSDK_FaceBoundingBox(
    KLFSDK_FaceDetectResult     detectResult,
    Rect 						boundingBox
);


// Face detect

public static native KLFSDK_Error KLFSDK_FaceDetect(
	Bitmap 							image,
	KLFSDK_FaceDetectResult[]		result,
	KLFSDK_FaceDetectParameters		parameters
);


// Face verification

public static native KLFSDK_Error KLFSDK_FaceVerificationTrain(
	Bitmap[]						images,
	KLFSDK_ClientModel 				model,
	KLFSDK_FaceDetectResult[]		detectResult
);
public static native KLFSDK_Error KLFSDK_FaceVerificationTest(
	Bitmap							image,
	KLFSDK_ClientModel 				model,
	KLFSDK_FaceVerificationResult	result,
	KLFSDK_FaceVerificationParameters		parameters,
	KLFSDK_FaceDetectResult			detectResult
);
/**
 * Takes the existing model and a second model object, keeping input and output as separate
 * instances.
 */
public static native KLFSDK_Error KLFSDK_FaceVerificationAdapt(
	Bitmap[]						images,
	KLFSDK_ClientModel 				model,
	KLFSDK_ClientModel 				newModel,
	KLFSDK_FaceDetectResult[]		detectResult
);


// Face identification

public static native KLFSDK_Error KLFSDK_FaceIdentificationDBAdd(
	KLFSDK_ClientModel 	model,
	int					id
);
/**
 * Face and speech each have their own identification database calls, so cleaning one does not
 * touch the other.
 */
public static native KLFSDK_Error KLFSDK_FaceIdentificationDBClean(
	boolean				verbose
);
public static native KLFSDK_Error KLFSDK_FaceIdentificationDBRemove(
	int 				id,
	boolean				verbose
);
public static native KLFSDK_Error KLFSDK_FaceIdentificationTest(
	Bitmap							image,
	KLFSDK_FaceIdentificationResult	result,
	int[] 							idArray,
	KLFSDK_FaceIdentificationParameters		parameters,
	KLFSDK_FaceDetectResult			detectResult
);


// Eyeblink detection

public static native KLFSDK_Error KLFSDK_EyeBlinkInit(
	int						numberOfFrames,
	int						backwardBufferSize
);
public static native KLFSDK_Error KLFSDK_EyeBlinkAddFrame(
	Bitmap 					image,
	KLFSDK_FaceDetectResult	detectResult,
	KLFSDK_EyeBlinkResult	result
);
/**
 * Takes no arguments; numberOfFrames and backwardBufferSize are only set through
 * KLFSDK_EyeBlinkInit.
 */
public static native KLFSDK_Error KLFSDK_EyeBlinkReset();



// Speech verification

public static native KLFSDK_Error KLFSDK_SpeechInit(
	KLFSDK_SpeechRecognitionAlgorithm 	algorithm
);
/**
 * Unlike KLFSDK_Release, takes no verbose flag.
 */
public static native KLFSDK_Error KLFSDK_SpeechRelease();
public static native KLFSDK_Error KLFSDK_SpeechVerificationTrain(
	KLFSDK_Audio[]							audios,
	KLFSDK_ClientModel 						model
);
public static native KLFSDK_Error KLFSDK_SpeechVerificationTest(
	KLFSDK_Audio							audio,
	KLFSDK_ClientModel 						model,
	KLFSDK_SpeechVerificationResult				result,
	KLFSDK_SpeechVerificationParameters			parameters
);
public static native KLFSDK_Error KLFSDK_SpeechVerificationAdapt(
	KLFSDK_Audio[]							audios,
	KLFSDK_ClientModel 						model,
	KLFSDK_ClientModel 						newModel
);


// Speech identification

public static native KLFSDK_Error KLFSDK_SpeechIdentificationDBAdd(
	KLFSDK_ClientModel 						model,
	int										id
);
public static native KLFSDK_Error KLFSDK_SpeechIdentificationDBClean(
	boolean									verbose
);
public static native KLFSDK_Error KLFSDK_SpeechIdentificationDBRemove(
	int												id,
	boolean											verbose
);
public static native KLFSDK_Error KLFSDK_SpeechIdentificationTest(
	KLFSDK_Audio									audio,
	KLFSDK_SpeechIdentificationResult				result,
	int[] 											idArray,
	KLFSDK_SpeechIdentificationParameters			parameters
);


}

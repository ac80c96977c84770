/*
 * Holds two static helpers: a logger that prefixes debug messages with the caller's location, and
 * a mapping from FQEListener.FqeError values onto ErrorCode.
 */
package com.bralaro;

import android.util.Log;

class Util {
    public static void LOG(Object obj) {
        // Exceptions are logged at error level with their stack trace; anything else, including
        // null, is logged at debug level.
        if (obj != null && obj instanceof Exception) {
            Exception e = (Exception) obj;
            Log.e("alex", e.getMessage(), e);
        } else {
            StackTraceElement[] stackTrace = new Exception().getStackTrace();
            // Index 0 is this LOG method itself, so index 1 is the caller whose file, method and
            // line prefix the message.
            StackTraceElement ste = stackTrace[1];
            Log.d("alex", "[" + ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + "] " + obj);
        }
    }

    /**
     * NOT_IDENTIFY, UNKNOWN, a null argument and any unlisted value all map to UnknownError;
     * NETWORK_ERROR maps to NoNetWork and NOT_LOGIN to NoLogin.
     */
    public static ErrorCode ConverErrorCode(FQEListener.FqeError error) {
        if (error == FQEListener.FqeError.BAD_PADDING) {
            return ErrorCode.BadPaddingException;
        } else if (error == FQEListener.FqeError.ILLEGAL_ARGUMENT) {
            return ErrorCode.IllegalArgumentException;
        } else if (error == FQEListener.FqeError.ILLEGAL_BLOCKSIZE) {
            return ErrorCode.IllegalBlockSizeException;
        } else if (error == FQEListener.FqeError.INVALID_KEY) {
            return ErrorCode.InvalidKeyException;
        } else if (error == FQEListener.FqeError.IO) {
            return ErrorCode.IOException;
        } else if (error == FQEListener.FqeError.NETWORK_ERROR) {
            return ErrorCode.NoNetWork;
        } else if (error == FQEListener.FqeError.NO_SUCH_ALGORITHM) {
            return ErrorCode.NoSuchAlgorithmException;
        } else if (error == FQEListener.FqeError.NOT_IDENTIFY) {
            return ErrorCode.UnknownError;
        } else if (error == FQEListener.FqeError.NOT_LOGIN) {
            return ErrorCode.NoLogin;
        } else if (error == FQEListener.FqeError.TIMESTAMP_ERROR) {
            return ErrorCode.TimeStampError;
        } else if (error == FQEListener.FqeError.UNKNOWN) {
            return ErrorCode.UnknownError;
        } else if (error == FQEListener.FqeError.NO_ERROR) {
            return ErrorCode.NoError;
        } else {
            return ErrorCode.UnknownError;
        }
    }
}

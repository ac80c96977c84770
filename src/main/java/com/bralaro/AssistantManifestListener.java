/*
 * Turns the FQE error passed to onError into an ErrorCode, which stays NoError until one arrives.
 * Assistant reads it after decryptFqeManifest returns.
 */
package com.bralaro;

abstract class AssistantManifestListener implements ManifestListener{
	
	private ErrorCode errorCode = ErrorCode.NoError;
	@Override
	public void onError(FQEListener.FqeError err, String msg) {
		errorCode = Util.ConverErrorCode(err);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}

/*
 * Callback contract for the encode and decode tasks, covering progress, completion, cancellation
 * and errors, with FqeError naming each kind of failure.
 */
package com.bralaro;

public interface FQEListener {
	/**
	 * The callables also use NO_ERROR as the code of the Variable they return on success.
	 */
	public enum FqeError {
		NO_ERROR,
		NOT_IDENTIFY,
		INVALID_KEY,
		NO_SUCH_ALGORITHM,
		IO,
		ILLEGAL_ARGUMENT,
		BAD_PADDING,
		ILLEGAL_BLOCKSIZE,
		NETWORK_ERROR,
		TIMESTAMP_ERROR,
		NOT_LOGIN,
		UNKNOWN
	}

	//可以在ui widget更新
	public void update(long op, long total);
	//完成，返回檔名
	public void onCompleted(String resultFileName);
	//結束在ui widget 釋放資源（包含dialog等）
	public void onCancelled();
	//可以再這邊處理錯誤訊息及轉換後release畫面
	public void onError(FqeError fqeErrorCode, String errorMessage);
}

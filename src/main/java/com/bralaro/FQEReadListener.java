package com.bralaro;

/**
 * Decoding without an output file casts its listener to this type.
 */
abstract class FQEReadListener implements FQEListener {

	//讓client複製資料
	public abstract void read(byte[] data);
	
	//可以在ui widget更新
	public void update(long op, long total) {
	}
	
	//完成，返回檔名
	public void onCompleted(String resultFileName) {
	}
	
	//結束在ui widget 釋放資源（包含dialog等）
	public void onCancelled() {
	}
	
	//可以再這邊處理錯誤訊息及轉換後release畫面
	public void onError(FqeError fqeErrorCode, String errorMessage) {
	}
}

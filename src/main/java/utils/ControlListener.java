/*
 * Receives the init, progress and finish events forwarded by ControlClass.
 */
package utils;

public interface ControlListener
{
	public void onInit(QEvent QEvent, Object...objects);
	public void onProgress(QEvent QEvent, Object...objects);
	public void onFinish(QEvent QEvent, Object...objects);
}

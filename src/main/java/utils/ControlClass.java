/*
 * Base for authorization controllers: subclasses start and stop authorization and report init,
 * progress and finish events through methods that forward to one optional listener.
 */
package utils;

abstract public class ControlClass
{
	public ControlListener _listener;
	public abstract void startAuthorize();
	public abstract void stopAuthorize();	
	public void setControlListener(ControlListener listener)
	{
		_listener = listener;
	}
	public void removeControlListener()
	{
		_listener = null;
	}
	/**
	 * Each forwarding method does nothing while no listener is set or after removeControlListener.
	 */
	public void onInit(QEvent eventCode, Object...objects)
	{
		if(_listener!=null)_listener.onInit(eventCode, objects);
	}
	public void onProgress(QEvent eventCode, Object...objects)
	{
		if(_listener!=null)_listener.onProgress(eventCode, objects);
	}
	public void onFinish(QEvent eventCode, Object...objects)
	{
		if(_listener!=null)_listener.onFinish(eventCode, objects);
	}
}

/*
 * Reference-counts one held object: each get() while an object is attached adds one, and release()
 * subtracts one and at zero passes the object to the callback and clears it. forceRelease() does
 * the same at any count.
 */
package com.bralaro.util;

public final class SharedPtr<T>
{
	private T _t;
	private volatile int _reference_count;
	private ObjectReleaseEvent _eventCallback;

	public interface ObjectReleaseEvent<T>
	{
		public void onReleased(T ptr);
	}

	public SharedPtr()
	{

	}

	public SharedPtr(T t, ObjectReleaseEvent eventCallback)
	{
		_t = t;
		_eventCallback = eventCallback;
	}

	public synchronized void attach(T t, ObjectReleaseEvent eventCallback)
	{
		_t = t;
		_eventCallback = eventCallback;
	}

	public synchronized T get()
	{
		if(_t != null)
		{
			_reference_count++;
		}
		return _t;
	}

	public synchronized void release()
	{
		if (_reference_count > 0)
		{
			_reference_count--;
		}
		// A release() with no earlier get() still fires the callback.
		if (_reference_count <= 0 && _eventCallback != null)
		{
			_eventCallback.onReleased(_t);
			_t = null;
			_eventCallback = null;
		}
	}

	public synchronized void forceRelease()
	{
		if (_eventCallback != null)
		{
			_eventCallback.onReleased(_t);
		}
		_t = null;
		_eventCallback = null;
		_reference_count = 0;
	}
}

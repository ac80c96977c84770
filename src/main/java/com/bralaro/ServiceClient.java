/*
 * Client for the QManager service package: it checks that the package is installed, validates a
 * license, keeps a listener connection open and mirrors attached devices in a pool. setup must
 * succeed before listDevice does anything, because license status is read from whether the
 * listener connection exists and whether the thread pool is running; shutdown tears all of this
 * down. Requests go through RequestFactory and RemoteRequest, which call back into openConnection
 * and closeConnection for a fresh pipe per request. Attach and detach events from the listener
 * connection reach onUpdate, because setup adds this object as its own listener, and onUpdate adds
 * devices to the pool or removes them.
 */
package com.bralaro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

class ServiceClient extends ConcreteSubject implements IListener
{
	static final String appName = "com.bralaro.qplatform";
    /**
     * Static, so it is shared by every ServiceClient instance; a non-null value is what
     * getLicenseStatus counts as licensed.
     */
    private static IConnection _listenDeviceConnection = null;
    private Vector<BiometricsDevice> _devicePool = new Vector<BiometricsDevice>();

    private Context _context = null;
    
    ErrorCode getLicenseStatus()
    {
    	// Example: connection set and pool running gives NoError; connection set but pool shut
    	// down gives BrokenPipe; no connection gives InvalidLicense whatever the pool state.
    	return _listenDeviceConnection == null ? ErrorCode.InvalidLicense:ThreadPool.isShutdown()?ErrorCode.BrokenPipe:ErrorCode.NoError;
    }
    
    public synchronized ErrorCode setup(String crypto)
    {
    	boolean isInstalled = isQMInstalled();
    	if(!isInstalled)
    	{
    		return ErrorCode.NoInstalled;
    	}
    	
    	// Already validated and running: returns without sending a second validation request.
    	ErrorCode lisenseErrorCode = getLicenseStatus();
    	if(lisenseErrorCode == ErrorCode.NoError)
    	{
    		return ErrorCode.NoError;
    	}

    	try
    	{
            // The pool has to be running before queueRequest submits to it.
            ThreadPool.startPool();
            Variable cmd = new Variable();
            Variable.push(cmd, CommandType.DeviceManagement);
            Variable.push(cmd, DeviceManagementCommand.ValidateLicense);
            Variable.push(cmd, crypto);

            Future<Variable> future = RequestFactory.queueRequest(this, cmd, RequestProtocol.Remote, this, BiometricsDeviceType.None,DeviceModel.None);
            // Blocks until the RemoteRequest finishes; an exception from the wait or from the pop
            // goes to the catch, which shuts everything down and returns BrokenPipe.
            Variable result = future.get();
            ErrorCode code = (ErrorCode) Variable.pop(result);
            if (code == ErrorCode.NoError)
            {
            	// Listening starts only after a NoError validation; any other code is returned
            	// with no listener connection, so the license stays invalid.
            	addListener(this);
                startDeviceListener();
            }
            
            return code;
    	}
    	catch (Exception e) 
    	{
    		Util.LOG(e);
            shutdown();
            return ErrorCode.BrokenPipe;
		}
    }

    public synchronized void shutdown()
    {
	    try
		{
	    	// The close and the pool clear happen only while listening, but removeListener and the
	    	// finally steps run in every case.
	    	if (_listenDeviceConnection != null)
	    	{
	            _listenDeviceConnection.close();
	            _listenDeviceConnection = null;
	            _devicePool.clear();
	    	}
	
	    	removeListener(this);
		}
	    catch (Exception e) { Util.LOG(e); }
	    finally
	    {
		    // In finally, so the pool is stopped and the pipe released even if close or
		    // removeListener throws.
		    ThreadPool.cancelAllCommand();
		    ThreadPool.stopPool();
		    PipeConnection.release();
		}
    }

    public ServiceClient(Context context)
    {
        _context = context;
    }

    public ErrorCode listDevice(Vector<BiometricsDevice> devices)
    {
    	ErrorCode result = getLicenseStatus();
    	if(result == ErrorCode.NoError)
    	{
	    	Variable cmd = new Variable();
	        Variable.push(cmd, CommandType.DeviceManagement);
	        Variable.push(cmd, DeviceManagementCommand.ListDevices);
	
	        Future<Variable> future = RequestFactory.queueRequest(this, cmd, RequestProtocol.Remote, this, BiometricsDeviceType.None,DeviceModel.None);
	        Variable obj = null;
			
	        try
			{
				obj = future.get(); 
				ErrorCode returnValule = (ErrorCode)Variable.pop(obj);
				if (returnValule == ErrorCode.NoError)
		        {
		        	// The pool and the caller's vector are both replaced by the payload, so
		        	// entries that are no longer listed disappear.
		        	_devicePool.clear();
		        	devices.clear();
		            BiometricsDevice[] payload = (BiometricsDevice[])Variable.pop(obj);
		            _devicePool.addAll(Arrays.asList(payload));
		            devices.addAll(Arrays.asList(payload));
		        }
				
				return returnValule;
			}
	        catch (Exception ex)
			{
	        	Log.i("qlibdebug", ex.getMessage(), ex);
				// Callers must handle a null return here, since an exception yields no ErrorCode.
				return null;
			}
    	}
    	
    	// When unlicensed, the status code is returned and devices is left untouched.
    	return result;
    }

    public IConnection openConnection()
    {
        IConnection con = new PipeConnection(_context);
        // Returns null when connect fails; RemoteRequest checks for this before sending.
        return con.connect() ? con : null;
    }

    public void closeConnection(IConnection connection)
    {
        if(null == connection)
        {
            Util.LOG("return =>null == connection");
        }
        else
        {
            connection.close();
        }
    }

    private void startDeviceListener()
    {
        Variable listenCmd = new Variable();
        Variable.push(listenCmd, CommandType.DeviceManagement);
        Variable.push(listenCmd, DeviceManagementCommand.ListenDevice);
        Variable.push(listenCmd, BiometricsDeviceType.None);
        Variable.push(listenCmd, DeviceModel.None);
        
        final IConnection connection = openConnection();
        _listenDeviceConnection = connection;
        _listenDeviceConnection.sendMessage(listenCmd);
        // Attach and detach events arrive on this connection until shutdown closes it
        ThreadPool.submit(new Callable<Variable>() {
            @Override
            public Variable call() {
                IMessageHandler handler = new DeviceListenerMessageHandler();
                Variable msg;
                while (null != (msg = connection.getMessage()) && handler.handle(ServiceClient.this, msg, ServiceClient.this));
                return msg;
            }
        }, listenCmd);
    }

    /**
     * Matches on model, type and serial number, where two null serials count as equal; it returns
     * the pool's own object so that removeDevices deletes that exact entry.
     */
    private BiometricsDevice hasDeviceExistedInPool(Vector<BiometricsDevice> pool,
                                                    BiometricsDevice device)
    {
        BiometricsDevice retval = null;
        for(BiometricsDevice d: pool)
        {
            if(d.getDeviceModel() == device.getDeviceModel() &&
                d.getDeviceType() == device.getDeviceType() &&
                (d.getSerialNumber() == null ? device.getSerialNumber() == null
                        : d.getSerialNumber().equals(device.getSerialNumber())))
            {
                retval = d;
                break;
            }
        }
        return retval;
    }

    /**
     * Matches on model, type and serial number against _devicePool and reports only whether a
     * match was found.
     */
    boolean isDeviceExisted(BiometricsDevice deviceToLookup)
    {
        boolean retval = false;
        for(BiometricsDevice device: _devicePool)
        {
            if(device.getDeviceModel() == deviceToLookup.getDeviceModel() &&
                    device.getDeviceType() == deviceToLookup.getDeviceType() &&
                    device.getSerialNumber().equals(deviceToLookup.getSerialNumber()))
            {
                retval = true;
                break;
            }
        }
        return retval;
    }

    private void addDevices(BiometricsDevice[] devices)
    {
        for(BiometricsDevice d: devices)
        {
            // Skips devices already pooled; if one event lists the same device twice, the first
            // copy is added and the second is then found and skipped.
            BiometricsDevice existedDevice = hasDeviceExistedInPool(_devicePool, d);

            if(null == existedDevice)
            {
                _devicePool.add(d);
            }
        }
    }

    private void removeDevices(BiometricsDevice[] devices)
    {
        for(BiometricsDevice d: devices)
        {
            BiometricsDevice existedDevice = hasDeviceExistedInPool(_devicePool, d);

            if(null != existedDevice)
            {
                // Vector.remove(Object) deletes the first element equal to the pooled match.
                _devicePool.remove(existedDevice);
            }
        }
    }

	@Override
	public void onUpdate(Variable msg)
	{
		// The event code comes before the device array, so the two pops must keep this order.
		EventCode event = (EventCode) Variable.pop(msg);
        BiometricsDevice[] devices = (BiometricsDevice[]) Variable.pop(msg);

        // Event codes other than attach and detach leave the pool unchanged.
        if(EventCode.DeviceAttached == event)
        {
            addDevices(devices);
        }
        else if(EventCode.DeviceDetached == event)
        {
            removeDevices(devices);
        }
	}

	@Override
	public void onError(Variable err)
	{
	}
	
	// Checks whether the QManager package is installed
	private boolean isQMInstalled()
	{
		boolean isInstallFlag = false;
		String _qManagerPackageName = appName;
		
		PackageManager packageManager = _context.getPackageManager();
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is missing, which
			// leaves the flag false.
			packageManager.getPackageInfo(_qManagerPackageName, 0);
			isInstallFlag = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		
		return isInstallFlag;
	}
	
}

/*
 * Receives system broadcasts, keeps static charger state, and fans each received intent out to
 * registered observers. register, unregister and notifyAll only enqueue commands. A worker thread
 * started in the constructor takes them from the deque in order, so a registration queued before a
 * notification is applied before that notification is sent out. For each notification it posts one
 * update per observer to a Handler bound to the thread that constructed the instance, so observer
 * callbacks run there. The observer set is static, so it is shared by every instance.
 */
package com.bralaro.qplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.bralaro.ad.ADService;
import com.bralaro.service.WatchService;
import com.elrevia.software.patterns.Observable;
import com.elrevia.software.patterns.Observer;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingDeque;

import utils.ReusableUtil;

public class BroadcastReceiveHandler extends BroadcastReceiver implements Observable{
	private static BroadcastReceiveHandler _broadcastReceiveHandler = null;
	private static HashSet<Observer> _observers = new HashSet<Observer>();
	public static int _chargerType;
	public static boolean _powerPlugged;
	private static final String TAG = BroadcastReceiveHandler.class.getSimpleName();
	private Handler handler = new Handler();
	
	/**
	 * Creates the shared instance lazily on the first call; later calls return that same object.
	 */
	public static BroadcastReceiveHandler getInstance(){
		if(_broadcastReceiveHandler == null){
			_broadcastReceiveHandler = new BroadcastReceiveHandler();
		}
		return _broadcastReceiveHandler; 
	}
	
	public BroadcastReceiveHandler(){
		new Thread(new ExeCommandRunnable()).start();
	}
	
	@Override
	public void notifyAll(Object data){
		exeCommands.addLast( new ExeCommand(CommandType.notify, data));
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	ReusableUtil.Log(TAG, "onReceive = "+intent.getAction());
    	// Every received broadcast asks both services to start, before its action is even
    	// examined.
    	context.startService(new Intent(context, WatchService.class));
    	
    	context.startService(new Intent(context,ADService.class));
    	
    	if(intent != null){
    		String action = intent.getAction();
    		if(action != null){
    			if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
	        		// EXTRA_PLUGGED is 0 on battery and a nonzero charger type otherwise, so any
	        		// nonzero value counts as plugged.
	        		_chargerType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	        		_powerPlugged = (_chargerType == 0) ? false : true;
	        	}else if(action.equals(Intent.ACTION_POWER_CONNECTED)){
	        		_powerPlugged = true;
	        	} else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
	        		//charger disconnected
	        		_powerPlugged = false;
	        	}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
	        		String reason = intent.getStringExtra("reason");
	        		// A close-system-dialogs intent without a reason extra is dropped here and
	        		// never reaches observers.
	        		if(reason == null) return;
	        	}
    		}
    		// All other intents are forwarded, including unknown actions and intents with a null
    		// action.
    		notifyAll(intent);
    	}
    }	
	
	@Override
	public void register(Observer observer){
		exeCommands.addLast(new ExeCommand(CommandType.register, observer));
	}
	
	@Override
	public void unregister(Observer observer){
		exeCommands.addLast(new ExeCommand(CommandType.unregister, observer));
	}
	
	/**
	 * Unbounded queue; takeFirst blocks the worker until a command arrives.
	 */
	private LinkedBlockingDeque<ExeCommand> exeCommands = new LinkedBlockingDeque<ExeCommand>();
	// processes queued commands on one thread so _observers is only touched here
	private class ExeCommandRunnable implements Runnable{
		public void run(){
			// The loop never exits; a failing command is logged and the next one is taken.
			while(true){
				try{
					ExeCommand exeCommand = exeCommands.takeFirst();
					
					if(CommandType.register == exeCommand.getCommand()){
						Observer observer = exeCommand.getObject();
						ReusableUtil.Log(TAG, "_observers.add(observer)");
						_observers.add(observer);
						continue;
					}
					
					if(CommandType.unregister == exeCommand.getCommand()){
						Observer observer = exeCommand.getObject();
						ReusableUtil.Log(TAG,"_observers.remove(observer);");
						_observers.remove(observer);
						continue;
					}
					
					if(CommandType.notify == exeCommand.getCommand()){
						Object object = exeCommand.getObject();
						for(Observer observer : _observers){
							// Each observer gets its own posted runnable, so an exception in one
							// update does not stop delivery to the others.
							handler.post(new UpdateRunnable(observer, object));
						}
					}
				}catch(Exception e){
					ReusableUtil.Log(TAG, e);
				}
			}
		}
	}
	
	private class UpdateRunnable implements Runnable{
		private Observer observer ;
		private Object data;
		
		public UpdateRunnable(Observer observer, Object data){
			this.observer = observer;
			this.data = data;
		}
		public void run(){
			try{
				observer.update(this.data);
			}catch(Exception e){
				ReusableUtil.Log(TAG, e);
			}
		}
	}
	
	private enum CommandType{
		unregister, register, notify
	}
	private class ExeCommand{
		private CommandType command;
		private Object object;
		
		public ExeCommand(CommandType command, Object object){
			this.command = command;
			this.object = object;
		}
		public CommandType getCommand(){
			return this.command;
		}
		@SuppressWarnings("unchecked")
		public <V> V getObject(){
			return (V) this.object;
		}
	}
}

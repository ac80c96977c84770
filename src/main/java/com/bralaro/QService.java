/*
 * Runs as a bound Android service that lets client apps send biometric, account and device
 * commands over the IQService AIDL interface and receive results through an IQServiceNotify
 * callback. sendCommand pops four enums from the request Variable, joins their toString values
 * into a key, looks up a nested Callable class in cmdMaps, builds it by reflection and submits it
 * to a fixed thread pool owned by the calling uid. Each Callable pops its own arguments from the
 * rest of the Variable and usually answers with onQServiceResultCode, most often an ErrorCode
 * followed by a payload, then onCommandCompleted. Fingerprint dongle commands drive QDeviceManager
 * on the worker thread and wait on a ConditionVariable that listener callbacks open. Interactive
 * commands park their callback in the static serviceNotifyMap and start an activity. Futures are
 * kept by command id under the appExeService lock, so cancelCommand can stop them and long waits
 * can notice the cancel.
 */
package com.bralaro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;

import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.QDeviceManager;
import com.bralaro.qcontacts2.MobilePhoneBook;
import com.bralaro.qcontacts2.QContactUtil;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.service.WatchService;
import com.bralaro.viewer.FQEFileViewerActivity;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.IFingerprintDevice.enumErrorCode;
import com.elrevia.software.Recognition.Face.FacialRecognitionEngine;
import com.elrevia.software.Recognition.Voice.VoiceRecognitionEngine;
import com.elrevia.software.patterns.Observer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import utils.ReusableUtil;

public class QService extends Service {
	private final static String TAG = "QService";

	/**
	 * Size of the fixed pool each calling uid gets, so up to 16 commands from one app run at the
	 * same time; further submissions wait in that pool's queue until a thread frees up.
	 */
	private final static int nThreads = 16;
	/**
	 * Callbacks of commands handed over to an activity, keyed by command id. putNotifity stores
	 * one and GetNotifity removes it, so each stored callback can be fetched only once.
	 */
	private static HashMap<String, IQServiceNotify> serviceNotifyMap = new HashMap<String, IQServiceNotify>();
	/**
	 * Futures of submitted commands, keyed by command id. Every read and write locks on
	 * appExeService, not on this map. cancelCommand removes an entry, and the fingerprint commands
	 * treat a missing entry as a cancel.
	 */
	private final static HashMap<String, Future> runningFutures = new HashMap<String, Future>();
	/**
	 * One executor per Binder calling uid. It is created on that uid's first command, replaced
	 * when the uid validates a license, and shut down for all uids in onDestroy.
	 */
	private static HashMap<Integer, ExecutorService> appExeService = new HashMap<Integer, ExecutorService>();

	private static final String _licenseKey = "YOUR_LICENSE_KEY";
	/**
	 * Application context set in onCreate. It is static so the binder's nested command classes and
	 * helpers can reach it. The binder constructor already needs it, which works because Android
	 * runs onCreate before onBind.
	 */
	private static Context context;
	/**
	 * AIDL stub that turns each sendCommand into a Callable chosen from cmdMaps and runs it on the
	 * caller's executor. Most commands reply through IQServiceNotify with one or more
	 * onQServiceResultCode calls followed by onCommandCompleted.
	 */
	public class QServiceBinder extends IQService.Stub {
		/**
		 * Maps a command key (four toString results joined with no separator) to the nested
		 * Callable class that handles it. It is filled once in the constructor and only read after
		 * that.
		 */
		private final HashMap<String, Class> cmdMaps = new HashMap<String, Class>();
		private QAccountManager qAccountManager;

		/**
		 * Translates the device layer's result into the SDK ErrorCode. SUCCEED, NO_TEMPLATE and
		 * FAILED_TO_OPEN_DEVICE map one to one. Any other value, null included, falls through
		 * every comparison and keeps the initial UnknownError.
		 */
		private ErrorCode result2ErrorCode(enumErrorCode result) {
			ErrorCode errorCode = ErrorCode.UnknownError;

			if (result == enumErrorCode.SUCCEED) {
				errorCode = ErrorCode.NoError;
			} else if (result == enumErrorCode.NO_TEMPLATE) {
				errorCode = ErrorCode.NoTemplate;
			} else if (result == enumErrorCode.FAILED_TO_OPEN_DEVICE) {
				errorCode = ErrorCode.FailedToOpenDevice;
			} else if (result == enumErrorCode.UNKNOWN_ERROR) {
				errorCode = ErrorCode.UnknownError;
			}

			return errorCode;
		}

		/**
		 * Runs the dongle checks one at a time in a fixed order and returns the code for the first
		 * check whose status message is non-empty, or NoError when all five messages are empty.
		 * The order decides which problem is reported: with no dongle attached the result is
		 * NoAttach, even if the USB permission is also missing. Each check is a separate
		 * GetDeviceStatusMsg call, so a fully healthy dongle costs five calls.
		 */
		ErrorCode getFingerprintErrorCode() {
			ErrorCode fpErrorCode = ErrorCode.NoError;

			if (!ReusableUtil.GetDeviceStatusMsg(context,
					QConfig.CheckDeviceType.ATTACH, null).isEmpty()) {
				fpErrorCode = ErrorCode.NoAttach;
			} else if (!ReusableUtil.GetDeviceStatusMsg(context,
					QConfig.CheckDeviceType.SUPPORT_OTG, null).isEmpty()) {
				fpErrorCode = ErrorCode.WithoutOTGSupport;
			} else if (!ReusableUtil.GetDeviceStatusMsg(context,
					QConfig.CheckDeviceType.PERMISSION, null).isEmpty()) {
				fpErrorCode = ErrorCode.WithoutUSBPermission;
			} else if (!ReusableUtil.GetDeviceStatusMsg(context,
					QConfig.CheckDeviceType.HAS_ENROL, null).isEmpty()) {
				fpErrorCode = ErrorCode.NoTemplate;
			} else if (!ReusableUtil
					.GetDeviceStatusMsg(context, QConfig.CheckDeviceType.SN,
							null).isEmpty()) {
				fpErrorCode = ErrorCode.DongleHasUsedBySomeone;
			}

			return fpErrorCode;
		}

		/**
		 * Registers every supported command key. A key is command type + command + device type +
		 * device model. Commands that need no particular device use None for both device parts, so
		 * every key still has four parts and matches the four pops in sendCommand. For example,
		 * Assistant, Verify, Face, Builtin gives AssistantVerifyFaceBuiltin when those enums print
		 * their constant names.
		 */
		public QServiceBinder() {

			cmdMaps.put(CommandType.DeviceManagement.toString()
					+ DeviceManagementCommand.ValidateLicense.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), ValidateLicense.class);

			cmdMaps.put(CommandType.DeviceManagement.toString()
					+ DeviceManagementCommand.ListDevices.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), ListDevices.class);

			cmdMaps.put(CommandType.DeviceManagement.toString()
					+ DeviceManagementCommand.ListenDevice.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), ListenDevice.class);

			cmdMaps.put(CommandType.Biometrics.toString()
					+ BiometricsCommand.Enroll.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(), FingerprintEnrollment.class);

			cmdMaps.put(CommandType.Biometrics.toString()
					+ BiometricsCommand.Enroll.toString()
					+ BiometricsDeviceType.Face.toString()
					+ DeviceModel.Builtin.toString(), FaceEnrollment.class);

			cmdMaps.put(CommandType.Biometrics.toString()
					+ BiometricsCommand.Verify.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(), FingerprintVerify.class);

			cmdMaps.put(CommandType.Biometrics.toString()
					+ BiometricsCommand.Verify.toString()
					+ BiometricsDeviceType.Face.toString()
					+ DeviceModel.Builtin.toString(), FaceVerify.class);

			cmdMaps.put(CommandType.Biometrics.toString()
					+ BiometricsCommand.DeleteTemplate.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(), DeleteTemplate.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Verify.toString()
					+ BiometricsDeviceType.Passcode.toString()
					+ DeviceModel.Builtin.toString(),
					AssistantPasscodeVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Verify.toString()
					+ BiometricsDeviceType.Face.toString()
					+ DeviceModel.Builtin.toString(), AssistantFacialVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Verify.toString()
					+ BiometricsDeviceType.Voice.toString()
					+ DeviceModel.Builtin.toString(), AssistantVoiceVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Verify.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(),
					AssistantFingerprintVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Verify.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.Samsung.toString(),
					AssistantSamsungFingerprintVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.VerifyAny.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), AssistantAnyDeviceVerify.class);
			
			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.VerifyMulti.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), AssistantMultiDeviceVerify.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Enroll.toString()
					+ BiometricsDeviceType.Face.toString()
					+ DeviceModel.Builtin.toString(), AssistantFacialEnroll.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Enroll.toString()
					+ BiometricsDeviceType.Voice.toString()
					+ DeviceModel.Builtin.toString(), AssistantVoiceEnroll.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Enroll.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(),
					AssistantFingerprintEnroll.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Enroll.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.Samsung.toString(),
					AssistantSamsungFingerprintEnroll.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Login.toString()
					+ BiometricsDeviceType.Passcode.toString()
					+ DeviceModel.Builtin.toString(), AssistantPasswordLogin.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Login.toString()
					+ BiometricsDeviceType.Face.toString()
					+ DeviceModel.Builtin.toString(), AssistantFacialLogin.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Login.toString()
					+ BiometricsDeviceType.Voice.toString()
					+ DeviceModel.Builtin.toString(), AssistantVoiceLogin.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Login.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.PrivacQ1.toString(),
					AssistantFingerprintLogin.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.Login.toString()
					+ BiometricsDeviceType.Fingerprint.toString()
					+ DeviceModel.Samsung.toString(),
					AssistantSamsungFingerprintLogin.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.LoginAny.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), AssistantAnyDeviceLogin.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.Login.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), SocialNetworkLogin.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.IsLogin.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), SocialNetworkIsLogin.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.SyncBralaRoContacts.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(),
					SocialNetworkSyncBralaRoContacts.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.GetBralaRoContactList.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(),
					SocialNetworkGetBralaRoContactList.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.GetSecurityInfo.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), GetSecurityInfo.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.Logout.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), SocialNetworkLogout.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.GetAccountInfo.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), GetAccountInfo.class);

			cmdMaps.put(CommandType.SocialNetwork.toString()
					+ SocialNetworkCommand.GetServerTime.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), GetServerTime.class);

			cmdMaps.put(CommandType.Assistant.toString()
					+ AssistantCommand.ViewFQEFile.toString()
					+ BiometricsDeviceType.None.toString()
					+ DeviceModel.None.toString(), ViewFQEFile.class);

			// ListDevices reports every dongle other than QCase1 as PrivacQ2; it runs the same fingerprint commands
			for (String key : new ArrayList<String>(cmdMaps.keySet()))
				if (key.endsWith(DeviceModel.PrivacQ1.toString()))
					cmdMaps.put(key.replace(DeviceModel.PrivacQ1.toString(), DeviceModel.PrivacQ2.toString()), cmdMaps.get(key));

			ReusableUtil.Log(TAG, "QServiceBinder");
			// Reads the static context, which onCreate has already set by the time onBind builds
			// this binder.
			qAccountManager = QAccountManager.getInstance(context);
		}

		/**
		 * Removes the future under the same lock that sendCommand and isCancel use, then cancels
		 * it with interruption. A task still in the queue never starts, so it sends no callbacks
		 * at all. A running task is interrupted, and for the fingerprint commands the removal
		 * alone is enough for isCancel to report true. For an unknown or already cancelled id the
		 * lookup gives null and nothing happens. This method sends no onCommandCompleted itself.
		 */
		public void cancelCommand(String commandId) throws RemoteException {
			ReusableUtil.Log(TAG, "st.commandId = " + commandId);
			Future futureTask;
			synchronized (appExeService) {
				futureTask = runningFutures.remove(commandId);
			}
			if (futureTask != null) {
				boolean isCancel = futureTask.cancel(true);
				ReusableUtil.Log(TAG, "st.isCancel = " + isCancel);
			}

			ReusableUtil.Log(TAG, "end");
		}

		/**
		 * Returns true once the command is built and queued, and false after an error has been
		 * reported to notify. The command's result always arrives later through notify, never as
		 * this return value.
		 */
		public boolean sendCommand(final String commandId, Variable variable,
				final IQServiceNotify notify) throws RemoteException {
			try {
				ReusableUtil.Log(TAG, "commandId = " + commandId);
				{
					ReusableUtil.Log(TAG,
							"commandId = " + Arrays.toString(variable._deque.toArray()));
					// The first four entries form the command key: type, command, device type, device model
					Class cmdClass = cmdMaps.get(((Enum) Variable.pop(variable)).toString()
							+ ((Enum) Variable.pop(variable)).toString()
							+ ((Enum) Variable.pop(variable)).toString()
							+ ((Enum) Variable.pop(variable)).toString());
					// An unknown key is thrown as IllegalArgumentException and caught below. The
					// client then receives the IllegalArgumentException code and a completion, and
					// the method returns false.
					if (cmdClass == null)
						throw new IllegalArgumentException("unknown command");
					// Each nested command class declares a single public constructor. Because
					// these are inner classes, the constructor's first hidden parameter is the
					// enclosing binder, which is why this is passed first. Reflection failures
					// land in the matching catch clauses; InvocationTargetException covers a
					// constructor that throws itself, such as ListenDevice's QDeviceManager
					// lookup.
					Callable cmdCallable = (Callable) cmdClass.getConstructors()[0]
							.newInstance(this, commandId, variable, notify);
					if (cmdCallable != null) {
						// getCallingUid is Binder's and only gives the client's uid while an
						// incoming call is being handled. That is why it is read here and not on
						// the worker thread.
						int callId = getCallingUid();
						ReusableUtil.Log(TAG, "callId = " + callId);
						// One lock covers executor lookup, submit and the runningFutures put.
						// isCancel takes the same lock, so a task that starts at once blocks until
						// its own future is registered and cannot wrongly see itself as cancelled.
						synchronized (appExeService) {
						if (appExeService.containsKey(callId)) {
							// Validating the license resets the caller's executor
							if (cmdClass == ValidateLicense.class) {
								ReusableUtil
										.Log(TAG, "appExeService.remove(callId).shutdown() = "
												+ callId);
								// shutdown lets tasks already queued on the old pool finish but
								// refuses new ones. Their futures stay in runningFutures, so
								// cancelCommand can still reach them.
								appExeService
										.remove(Integer.valueOf(callId))
										.shutdown();
								appExeService.put(callId,
										Executors.newFixedThreadPool(nThreads));
							}
						} else {
							appExeService.put(callId,
									Executors.newFixedThreadPool(nThreads));
						}
						ExecutorService exeService = appExeService.get(callId);
						Future<String> task = exeService.submit(cmdCallable);
						// Entries are added after submit. In this class only cancelCommand removes
						// them.
						runningFutures.put(commandId, task);
						}
					}
					return true;
				}
			} catch (IllegalArgumentException e) {
				Variable errorVariable = new Variable();
				Variable.push(errorVariable, ErrorCode.IllegalArgumentException);
				notify.onQServiceResultCode(errorVariable);
				notify.onCommandCompleted(commandId);
			} catch (InstantiationException e) {
				Variable errorVariable = new Variable();
				Variable.push(errorVariable, ErrorCode.InstantiationException);
				notify.onQServiceResultCode(errorVariable);
				notify.onCommandCompleted(commandId);
			} catch (IllegalAccessException e) {
				Variable errorVariable = new Variable();
				Variable.push(errorVariable, ErrorCode.IllegalAccessException);
				notify.onQServiceResultCode(errorVariable);
				notify.onCommandCompleted(commandId);
			} catch (InvocationTargetException e) {
				Variable errorVariable = new Variable();
				Variable.push(errorVariable, ErrorCode.InvocationTargetException);
				notify.onQServiceResultCode(errorVariable);
				notify.onCommandCompleted(commandId);
			}

			return false;
		}

		/**
		 * Reports the phone-book contacts that carry a public key, converted to BralaRoContact, to
		 * a logged-in user with network access.
		 */
		private class SocialNetworkGetBralaRoContactList implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;
			private Variable resultVariable = new Variable();

			public SocialNetworkGetBralaRoContactList(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;

			}

			/**
			 * Discards the next entry so later pops stay aligned. CreateSyncAccount runs before
			 * both checks, so the sync account is set up even when NoLogin or NoNetWork is
			 * reported. On success the result is NoError followed by the list, which is empty when
			 * getHasPublicKeyContacts returns no contacts.
			 */
			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				String s = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				QContactUtil.CreateSyncAccount(context);
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!ReusableUtil.isNetworkAvailable(context)) {
					Variable.push(resultVariable, ErrorCode.NoNetWork);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					// The contacts are copied into a new list, and each field is moved one for one
					// into the SDK's own contact type, so the client never receives
					// MobilePhoneBook objects.
					ArrayList<MobilePhoneBook.Contact> contacts = new ArrayList<MobilePhoneBook.Contact>(
							QContactUtil.getHasPublicKeyContacts(context));
					ArrayList<BralaRoContact> sdkContacts = new ArrayList<BralaRoContact>();
					for (MobilePhoneBook.Contact contact : contacts) {
						BralaRoContact bralaRoContact = new BralaRoContact();
						bralaRoContact.setAccountId(contact._accuont_id);
						bralaRoContact.setDisplayName(contact._displayName);
						bralaRoContact.setPhoneNumber(contact._phoneNumber);
						bralaRoContact.setPublicKey(contact.getPublicKey());
						sdkContacts.add(bralaRoContact);
					}
					Variable.push(resultVariable, ErrorCode.NoError);
					Variable.push(resultVariable, sdkContacts);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Removes one enrolled fingerprint template from the dongle by index.
		 */
		private class DeleteTemplate implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public DeleteTemplate(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			/**
			 * Runs only when every dongle check passes, so NoTemplate also blocks a delete. The
			 * success path pushes only the boolean from unregister, with no ErrorCode before it,
			 * while the failure path pushes only the ErrorCode. Clients tell the two apart by the
			 * type of the first entry.
			 */
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode fpErrorCode = getFingerprintErrorCode();
				if (fpErrorCode == ErrorCode.NoError) {
					// The template index is popped as an Integer and unboxed to int.
					int deleteFignerprintIndex = (Integer) Variable
							.pop(_variable);

					QDeviceManager qFingerprintManager = QDeviceManager
							.getInstance(context);
					boolean success = qFingerprintManager
							.unregister(deleteFignerprintIndex);

					Variable variable = new Variable();
					Variable.push(variable, success);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, fpErrorCode);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				}
				return _commandId;

			}
		}

		/**
		 * Starts a contact sync and holds the worker thread until the sync broadcasts that it
		 * finished or failed.
		 */
		private class SocialNetworkSyncBralaRoContacts implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;
			private ConditionVariable conditionVariable = new ConditionVariable();
			private Variable resultVariable = new Variable();

			public SocialNetworkSyncBralaRoContacts(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			/**
			 * Pops and discards one entry, then runs the same login and network checks as the
			 * contact-list command before starting the sync.
			 */
			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				String s = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				QContactUtil.CreateSyncAccount(context);
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!ReusableUtil.isNetworkAvailable(context)) {
					Variable.push(resultVariable, ErrorCode.NoNetWork);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					// 注册广播接收信息
					BroadcastReceiver receiver = new BroadcastReceiver() {
						// onReceive runs on the main thread because registerReceiver is given no
						// Handler. It writes resultVariable, which call() reads only after block()
						// returns, and the open/block pair orders those two steps. SYNC_START
						// pushes nothing. SYNC_ERROR pushes UnknownError and the exception text.
						// SYNC_FINISHED pushes NoError.
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (action.equals("SYNC_START")) {
								// The start of the sync carries no result
							} else if (action.equals("SYNC_ERROR")) {
								String message = intent
										.getStringExtra("Exception");
								Variable.push(resultVariable,
										ErrorCode.UnknownError);
								Variable.push(resultVariable, message);
								conditionVariable.open();
							} else if (action.equals("SYNC_FINISHED")) {
								Variable.push(resultVariable, ErrorCode.NoError);
								conditionVariable.open();
							}
						}
					};
					IntentFilter mFilter01 = new IntentFilter();
					mFilter01.addAction("SYNC_START");
					mFilter01.addAction("SYNC_ERROR");
					mFilter01.addAction("SYNC_FINISHED");
					// The condition is closed and the receiver registered before the sync starts,
					// so no broadcast from the sync can arrive unheard. block() has no timeout and
					// returns only after SYNC_ERROR or SYNC_FINISHED has arrived.
					conditionVariable.close();
					registerReceiver(receiver, mFilter01);
					QContactUtil.SyncContactList(context);
					conditionVariable.block();
					// Unregistering right after the wait keeps broadcasts from a later sync out of
					// a result that is about to be sent.
					unregisterReceiver(receiver);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Reports an empty Variable and completes. It pops nothing and does not touch the account
		 * state.
		 */
		private class SocialNetworkLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public SocialNetworkLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Always reports NoError followed by the login state as a boolean, so the answer is in the
		 * second entry, not in the code.
		 */
		private class SocialNetworkIsLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public SocialNetworkIsLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String s = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				Variable.push(resultVariable, ErrorCode.NoError);
				Variable.push(resultVariable, isLogin);
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Reports NoLogin when no user is logged in. Otherwise it logs the user out through the
		 * account manager and then reports NoError.
		 */
		private class SocialNetworkLogout implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public SocialNetworkLogout(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String s = Variable.pop(_variable);
				ReusableUtil.Log(TAG, "_variable = " + _variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
				} else {
					qAccountManager.setLogout();
					Variable.push(resultVariable, ErrorCode.NoError);
				}
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Returns the encoded bytes of one of the logged-in account's keys, chosen by a
		 * SecurityInfo entry.
		 */
		private class GetSecurityInfo implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public GetSecurityInfo(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				// The first pop is discarded and the second selects which key to return.
				String s = Variable.pop(_variable);
				SecurityInfo securityInfo = (SecurityInfo) Variable
						.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
				} else {
					Variable.push(resultVariable, ErrorCode.NoError);
					// private_key selects the private key. Any other SecurityInfo value, null
					// included, returns the public key.
					if (securityInfo == SecurityInfo.private_key)
						Variable.push(resultVariable, qAccountManager
								.getPrivateKey().getEncoded());
					else
						Variable.push(resultVariable, qAccountManager
								.getPublicKey().getEncoded());
				}
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Returns every account detail the account manager holds, as a map from AccountInfoItem to
		 * its value.
		 */
		private class GetAccountInfo implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public GetAccountInfo(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String s = Variable.pop(_variable);
				// The AccountInfo entry is popped to keep the entries in step; every detail is
				// returned regardless of its value.
				AccountInfo accountInfo = (AccountInfo) Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
				} else {
					Map<AccountInfoItem, Object> map = new HashMap<AccountInfoItem, Object>();
					Variable.push(resultVariable, ErrorCode.NoError);
					// One map entry per AccountInfoItem constant. HashMap keeps null values, so an
					// item the manager has no value for still appears with a null value.
					for (int i = 0; i < AccountInfoItem.values().length; i++) {
						AccountInfoItem key = AccountInfoItem.values()[i];
						Object value = qAccountManager.getAccountInfo(key);
						map.put(key, value);
					}
					Variable.push(resultVariable, map);
				}
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Writes a file sent by the client into the app cache and opens it in
		 * FQEFileViewerActivity for a logged-in user.
		 */
		private class ViewFQEFile implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;
			private ConditionVariable conditionVariable = new ConditionVariable();

			public ViewFQEFile(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				try {
					boolean isLogin = qAccountManager.isBralaRoUser();
					if (!isLogin) {
						Variable.push(resultVariable, ErrorCode.NoLogin);
						_notify.onQServiceResultCode(resultVariable);
						_notify.onCommandCompleted(_commandId);
					} else {
						// The callback is stored before the file is written, so it is already in
						// serviceNotifyMap when the viewer activity starts.
						QService.this.putNotifity(_commandId, _notify);
						String fileName = (String) Variable.pop(_variable);
						byte[] bytes = (byte[]) Variable.pop(_variable);
						// Keep only the last path segment so the file stays inside the cache directory
						String safeFileName = fileName == null ? null
								: new File(fileName).getName();
						// For example, a file name of docs/a.fqe becomes the cache directory path
						// followed by the separator and a.fqe.
						String dstFilePath = getApplicationContext().getCacheDir()
								+ File.separator + safeFileName;
						// FileOutputStream truncates an existing file of the same name. The
						// finally closes the stream even when write throws, and that exception
						// then reaches the outer catch.
						FileOutputStream fos = new FileOutputStream(dstFilePath);
						try {
							fos.write(bytes);
						} finally {
							fos.close();
						}
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClassName(context,
								FQEFileViewerActivity.class.getCanonicalName());
						intent.putExtra("QLIB_COMMAND_ID", _commandId);
						// The MIME type is worked out from the name the client sent, not from the
						// stripped name.
						intent.putExtra("FILE_VIEWER_TYPE",
								ReusableUtil.getFileMimeType(fileName));
						intent.putExtra("FILE_VIEWER_PATH", dstFilePath);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					try {
						Variable.push(resultVariable, ErrorCode.UnknownError);
						Variable.push(resultVariable, "" + e);
						_notify.onQServiceResultCode(resultVariable);
						_notify.onCommandCompleted(_commandId);
					} catch (Exception e2) {
						ReusableUtil.Log(TAG, e2);
					}
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Fetches the server time through ReusableUtil and reports it to the client.
		 */
		private class GetServerTime implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;
			private ConditionVariable conditionVariable = new ConditionVariable();

			public GetServerTime(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			/**
			 * ReusableUtil.GetServerTime answers through the listener. Each listener method sends
			 * its result and a completion and then opens the condition, and call() returns only
			 * after that has happened.
			 */
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ReusableUtil.GetServerTime(new ReusableUtil.TimerListener() {

					@Override
					public void onError(ErrorCode errorCode) {
						Variable resultVariable = new Variable();
						Variable.push(resultVariable, errorCode);
						try {
							_notify.onQServiceResultCode(resultVariable);
							_notify.onCommandCompleted(_commandId);
						} catch (Exception e) {
							ReusableUtil.Log(TAG, e);
						}
						conditionVariable.open();
					}

					@Override
					public void onSuccess(long time) {

						try {
							Variable resultVariable = new Variable();
							Variable.push(resultVariable, ErrorCode.NoError);
							Variable.push(resultVariable, time);
							_notify.onQServiceResultCode(resultVariable);
							_notify.onCommandCompleted(_commandId);
						} catch (Exception e) {
							ReusableUtil.Log(TAG, e);
						}
						conditionVariable.open();
					}
				});
				conditionVariable.close();
				conditionVariable.block();
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Starts WatchService and checks an SDK license with the web service. Through sendCommand
		 * it also resets the caller's executor.
		 */
		private class ValidateLicense implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public ValidateLicense(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			public String call() throws Exception {
				context.startService(new Intent(context, WatchService.class));
				// Polls up to 10 times, 500 ms apart, so it waits at most about 5 s for
				// WatchService and then carries on whether or not the service reported itself
				// started.
				for (int i = 0; !WatchService.isStarted && i < 10; i++) {
					Thread.sleep(500);
				}
				String license = (String) Variable.pop(_variable);
				ReusableUtil.Log(TAG, "license = " + license);
				// An empty license skips the server check and leaves QConfig.CustomerSDKLicense as
				// it was.
				if (!license.isEmpty()) {
					final ConditionVariable lock = new ConditionVariable();
					// Reacts only to ACTION_WEB_SERVICE_RESULT broadcasts whose method name is
					// check_sdk_license; other results do not release the lock. A successful reply
					// stores the license in QConfig.CustomerSDKLicense, and a failed one stores an
					// empty string.
					Observer checkSDKLicenseCallback = new Observer() {

						@Override
						public void update(Object arg) {
							Intent intent = (Intent) arg;
							if (intent.getAction().equals(
									"ACTION_WEB_SERVICE_RESULT")) {
								Map<String, Object> map = ServiceCaller
										.getResult(intent);
								ReusableUtil.Log(TAG, "map keys = " + map.keySet());
								if (map.get(ServiceCaller.methodName)
										.equals("check_sdk_license")) {
									if (ServiceCaller.getInstance()
											.isSuccess(map))
										QConfig.CustomerSDKLicense = license;
									else
										QConfig.CustomerSDKLicense = "";
									lock.open();
								}
							}
						}
					};

					// The observer is registered before the request is sent, so a fast reply
					// cannot arrive before anything is listening.
					BroadcastReceiveHandler.getInstance().register(
							checkSDKLicenseCallback);
					QlibServiceCaller.getInstance().check_sdk_license(context,
							license);
					// Waits at most 5000 ms. On timeout CustomerSDKLicense is left unchanged, and
					// unregistering right after means a late reply is ignored.
					lock.block(5000);
					BroadcastReceiveHandler.getInstance().unregister(
							checkSDKLicenseCallback);
				}

				// The client receives NoError whatever the license outcome. The outcome is visible
				// only through QConfig.CustomerSDKLicense.
				Variable eventMessage = new Variable();
				Variable.push(eventMessage, ErrorCode.NoError);
				_notify.onQServiceResultCode(eventMessage);
				_notify.onCommandCompleted(_commandId);

				return _commandId;
			}
		}

		/**
		 * Reports which verification devices are available right now.
		 */
		private class ListDevices implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public ListDevices(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;

			}

			/**
			 * Always lists passcode, face and voice as built-in. It adds Samsung fingerprint when
			 * isS5 holds, and the dongle when both the attach and permission checks pass. For
			 * example, a non-S5 phone with a permitted dongle gets four entries and without the
			 * dongle three. The list is pushed as an ArrayList after NoError.
			 */
			@Override
			public String call() throws Exception {
				Variable resultVariable = new Variable();
				Variable.push(resultVariable, ErrorCode.NoError);
				ArrayList<DeviceDescriptor> deviceDescriptors = new ArrayList<DeviceDescriptor>();
				deviceDescriptors.add(new DeviceDescriptor(
						BiometricsDeviceType.Passcode, DeviceModel.Builtin,
						"123456"));
				deviceDescriptors
						.add(new DeviceDescriptor(BiometricsDeviceType.Face,
								DeviceModel.Builtin, "123456"));
				deviceDescriptors
						.add(new DeviceDescriptor(BiometricsDeviceType.Voice,
								DeviceModel.Builtin, "123456"));

				if (ReusableUtil.isS5(context)) {
					deviceDescriptors.add(new DeviceDescriptor(
							BiometricsDeviceType.Fingerprint,
							DeviceModel.Samsung, "123456"));
				}

				// The two flags are OR-ed so one call checks both, and an empty message means both
				// passed. Unlike getFingerprintErrorCode, no template or serial check is needed,
				// so a dongle is listed even before any finger is enrolled.
				String s = ReusableUtil.GetDeviceStatusMsg(context, QConfig.CheckDeviceType.ATTACH | QConfig.CheckDeviceType.PERMISSION, null);
				if (s.isEmpty()) {
				QDeviceManager qDeviceManager = QDeviceManager
						.getInstance(context);
				String sn = qDeviceManager.getSerialNumber();
				// A QCase1 dongle is reported as PrivacQ1 and any other type as PrivacQ2; cmdMaps
				// holds PrivacQ2 aliases for exactly this.
				DeviceModel model = qDeviceManager.getDeviceType() == DeviceType.QCase1 ? DeviceModel.PrivacQ1
						: DeviceModel.PrivacQ2;
				
					deviceDescriptors.add(new DeviceDescriptor(
							BiometricsDeviceType.Fingerprint, model, sn));

				}

				Variable.push(resultVariable, deviceDescriptors);
				_notify.onQServiceResultCode(resultVariable);
				_notify.onCommandCompleted(_commandId);

				return _commandId;
			}
		}

		/**
		 * Runs one fingerprint verification on the dongle and forwards progress as NoError plus an
		 * EventCode. It ends on grant, forbid, USB detach or cancel.
		 */
		private class FingerprintVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			/**
			 * A dongle unplugged during verification counts as a denial. The observer reports
			 * DeviceDenied and releases call()'s wait.
			 */
			private Observer observer = new Observer() {

				@Override
				public void update(Object arg) {
					Intent intent = (Intent) arg;

					String action = intent.getAction();
					if (action
							.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {

						if (isCancel()) {
							_locker.open();
							return;
						}
						Variable variable = new Variable();
						Variable.push(variable, ErrorCode.NoError);
						Variable.push(variable, EventCode.DeviceDenied);
						notifyEventCode(variable);
						_locker.open();
					}
				}
			};

			// cancelCommand takes the command out of runningFutures. The listener asks from another
			// thread than call()'s, and ConditionVariable swallows call()'s interrupt.
			private boolean isCancel() {
				synchronized (appExeService) {
					return !runningFutures.containsKey(_commandId);
				}
			}

			/**
			 * Of the listener methods, only finger on, off and present, grant and forbid do
			 * anything. Each of these checks isCancel first and, when cancelled, only releases
			 * _locker without sending anything. The finger events report progress and keep
			 * waiting. onGrant reports DeviceGranted and onForbid reports DeviceDenied, and both
			 * end the wait.
			 */
			private IFingerprintDevice.EventListener eventListener = new IFingerprintDevice.EventListener() {

				private Bitmap fingerBitmap = null;

				@Override
				public void onStartEnrolling() {
				}

				@Override
				public void onStartAuthorizing() {
				}

				@Override
				public void onStopEnrolling() {
				}

				@Override
				public void onStopAuthorizing() {
				}

				@Override
				public void onProcessing() {
				}

				@Override
				public void beforeIOStarts() {
				}

				@Override
				public void onIOCompleted() {
				}

				@Override
				public void onIOError(final int errorCode) {
				}

				@Override
				public void onFingerOn(Bitmap image) {

					if (isCancel()) {
						_locker.open();
						return;
					}
					fingerBitmap = image;
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerOn);
					notifyEventCode(variable);
				}

				@Override
				public void onFingerOff() {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerOff);
					notifyEventCode(variable);
				}

				@Override
				public void onGoodSwipe(Bitmap image, int percentage, int zStored,
						int zThreshold, long totalTime) {
				}

				@Override
				public void onGrant(Bitmap image, int zResult, int zThreshold,
						int zStored, long totalTime, int index, String name) {

					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.DeviceGranted);
					notifyEventCode(variable);
					_locker.open();
				}

				@Override
				public void onForbid(Bitmap image, int zResult, int zThreshold,
						long totalTime, int matched2) {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.DeviceDenied);
					notifyEventCode(variable);
					_locker.open();
				}

				@Override
				public void onQuestionSwipe(Bitmap image, int quality,
						int threshold, long totalTime) {
				}

				@Override
				public void onFingerPresent() {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerPresent);
					notifyEventCode(variable);
				}

				@Override
				public void onEnrolCompleted() {
				}
			};

			/**
			 * Starts closed. Listener and observer callbacks open it to end the polling loop in
			 * call().
			 */
			private ConditionVariable _locker = new ConditionVariable();

			public FingerprintVerify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			/**
			 * A failed dongle check is sent through notifyEventCode, followed by a completion,
			 * without touching the device. release() before authorize drops any session left on
			 * the shared device manager. An authorize result other than success is reported
			 * directly and skips the wait.
			 */
			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode fpErrorCode = getFingerprintErrorCode();
				if (fpErrorCode != ErrorCode.NoError) {
					Variable variable = new Variable();
					Variable.push(variable, fpErrorCode);
					notifyEventCode(variable);
					_notify.onCommandCompleted(_commandId);
					return _commandId;
				}

				QDeviceManager qFingerprintManager = QDeviceManager
						.getInstance(context);
				qFingerprintManager.release();
				enumErrorCode result = qFingerprintManager
						.authorize(eventListener);
				ErrorCode errorCode = result2ErrorCode(result);
				if (errorCode != ErrorCode.NoError) {
					Variable variable = new Variable();
					Variable.push(variable, errorCode);

					_notify.onQServiceResultCode(variable);
				} else {
					// The observer is registered only once authorize has succeeded. The loop wakes
					// every 100 ms and ends when _locker opens or isCancel turns true, so a cancel
					// is noticed within about 100 ms.
					BroadcastReceiveHandler.getInstance().register(observer);
					while (!_locker.block(100) && !isCancel());
				}

				// Cleanup runs after both the authorize-failure path and the wait: it stops
				// listening for USB broadcasts, releases the device and sends the single
				// completion.
				BroadcastReceiveHandler.getInstance().unregister(observer);
				QDeviceManager.getInstance(context).release();
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;

			}

			/**
			 * Logs a RemoteException instead of throwing it, so a failed delivery does not
			 * propagate into the device or broadcast code that called the listener.
			 */
			private void notifyEventCode(Variable variable) {
				try {
					_notify.onQServiceResultCode(variable);
				} catch (RemoteException e) {
					ReusableUtil.Log(TAG, e);
				}
			}

		}

		/**
		 * Enrols a finger on the dongle, asking the sensor for each further swipe until the device
		 * reports enrolment complete.
		 */
		private class FingerprintEnrollment implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;
			/**
			 * Set in call() before enrol starts and read by the swipe callbacks to request the
			 * next scan, so it is never read before it is assigned.
			 */
			private QDeviceManager _deviceManager;

			/**
			 * Same detach handling as verification: unplugging the dongle reports DeviceDenied and
			 * ends the wait.
			 */
			private Observer observer = new Observer() {

				@Override
				public void update(Object arg) {
					Intent intent = (Intent) arg;
					if (intent.getAction().equals(
							"android.hardware.usb.action.USB_DEVICE_DETACHED")) {
						if (isCancel()) {
							_locker.open();
							return;
						}
						Variable variable = new Variable();
						Variable.push(variable, ErrorCode.NoError);
						Variable.push(variable, EventCode.DeviceDenied);
						notifyEventCode(variable);
						_locker.open();
					}
				}
			};

			// cancelCommand takes the command out of runningFutures. The listener asks from another
			// thread than call()'s, and ConditionVariable swallows call()'s interrupt.
			private boolean isCancel() {
				synchronized (appExeService) {
					return !runningFutures.containsKey(_commandId);
				}
			}

			/**
			 * Good and questioned swipes trigger the next scan and then report FingerGoodSwipe or
			 * FingerQuestionedSwipe. onForbid reports FingerOff and keeps waiting.
			 * onEnrolCompleted reports DeviceGranted and ends the wait. Every method that acts
			 * checks isCancel first.
			 */
			private IFingerprintDevice.EventListener eventListener = new IFingerprintDevice.EventListener() {

				@Override
				public void onStopEnrolling() {
				}

				@Override
				public void onStopAuthorizing() {
				}

				@Override
				public void onStartEnrolling() {
				}

				@Override
				public void onStartAuthorizing() {
				}

				@Override
				public void onProcessing() {
				}

				@Override
				public void onIOError(int errorCode) {
				}

				@Override
				public void onIOCompleted() {
				}

				@Override
				public void onFingerPresent() {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerPresent);
					notifyEventCode(variable);
				}

				@Override
				public void onFingerOn(Bitmap image) {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerOn);
					notifyEventCode(variable);
				}

				@Override
				public void onEnrolCompleted() {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.DeviceGranted);
					notifyEventCode(variable);
					_locker.open();
					ReusableUtil.Log(TAG, "onEnrolCompleted");
				}

				@Override
				public void beforeIOStarts() {
				}

				@Override
				public void onFingerOff() {
				}

				@Override
				public void onForbid(Bitmap image, int zResult, int zThreshold,
						long totalTime, int matched2) {
					if (isCancel()) {
						_locker.open();
						return;
					}
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerOff);
					notifyEventCode(variable);
				}

				@Override
				public void onGoodSwipe(Bitmap image, int percentage, int zStored,
						int zThreshold, long totalTime) {
					if (isCancel()) {
						_locker.open();
						return;
					}
					// Ask the sensor for the next swipe
					_deviceManager.triggerSensorToScan();
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerGoodSwipe);
					notifyEventCode(variable);
				}

				@Override
				public void onGrant(Bitmap image, int zResult, int zThreshold,
						int zStored, long totalTime, int index, String account) {
				}

				@Override
				public void onQuestionSwipe(Bitmap image, int quality,
						int threshold, long totalTime) {
					if (isCancel()) {
						_locker.open();
						return;
					}
					_deviceManager.triggerSensorToScan();
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.NoError);
					Variable.push(variable, EventCode.FingerQuestionedSwipe);
					notifyEventCode(variable);
				}
			};

			private ConditionVariable _locker = new ConditionVariable();

			public FingerprintEnrollment(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			/**
			 * NoTemplate is accepted because enrolment is how a first template gets created. Any
			 * other dongle problem is reported and ends the command.
			 */
			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode fpErrorCode = getFingerprintErrorCode();
				if (fpErrorCode != ErrorCode.NoError
						&& fpErrorCode != ErrorCode.NoTemplate) {
					Variable variable = new Variable();
					Variable.push(variable, fpErrorCode);
					notifyEventCode(variable);
					_notify.onCommandCompleted(_commandId);
					return _commandId;
				}

				// Both values default to 0. If popping fails, for example when an entry is missing
				// or not an Integer, the failure is only logged and enrol still runs with the
				// defaults.
				int whichFinger = 0;
				int enrollmentTimes = 0;
				try {
					whichFinger = (Integer) Variable.pop(_variable);
					enrollmentTimes = (Integer) Variable.pop(_variable);
				} catch (Exception e) {
					ReusableUtil.Log("", e);
				}
				_deviceManager = QDeviceManager.getInstance(context);
				// Any earlier session is released before enrolling. If enrol returns false,
				// UnknownError is reported and no wait happens.
				_deviceManager.release();
				boolean result = _deviceManager.enrol(whichFinger,
						enrollmentTimes, eventListener);
				if (!result) {
					Variable variable = new Variable();
					Variable.push(variable, ErrorCode.UnknownError);
					_notify.onQServiceResultCode(variable);
				} else {
					// Same register-and-poll wait as verification, ended by _locker or a cancel.
					BroadcastReceiveHandler.getInstance().register(observer);
					while (!_locker.block(100) && !isCancel());
				}

				BroadcastReceiveHandler.getInstance().unregister(observer);
				// The device is released again on exit, so the next fingerprint command starts
				// from a free device.
				_deviceManager.release();
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

			private void notifyEventCode(Variable variable) {
				try {
					_notify.onQServiceResultCode(variable);
				} catch (RemoteException e) {
					ReusableUtil.Log(TAG, e);
				}
			}
		}

		/**
		 * errorCode starts as null, so call() always takes the first branch. It stores the
		 * callback and opens QLibQMAuthActivity for face on the built-in model without an account
		 * id, and sends no completion here.
		 */
		private class FaceVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public FaceVerify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode errorCode = null;
				if (errorCode == null) {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Face);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, errorCode);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Asks a logged-in user to confirm with a passcode in QLibQMAuthActivity. The account id
		 * is read before the login check and passed along to the activity.
		 */
		private class AssistantPasscodeVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantPasscodeVerify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// service context, not from an activity.
					Intent intent = new Intent(context, QLibQMAuthActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Passcode);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Gates facial verification in this order: NoLogin, then InvalidLicense, then opens
		 * QLibQMAuthActivity for face with the account id.
		 */
		private class AssistantFacialVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFacialVerify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!new CheckFacialLicence(accountId).call()) {
					Variable.push(resultVariable, ErrorCode.InvalidLicense);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Face);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Same gate as facial verification, including the facial licence check, but it opens the
		 * activity for voice.
		 */
		private class AssistantVoiceVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantVoiceVerify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!new CheckFacialLicence(accountId).call()) {
					Variable.push(resultVariable, ErrorCode.InvalidLicense);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Voice);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);

				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Checks only login before opening QLibQMAuthActivity for the fingerprint dongle; no
		 * dongle status check is made here. A request keyed on PrivacQ2 reaches this class through
		 * the alias keys and still passes PrivacQ1 to the activity.
		 */
		private class AssistantFingerprintVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFingerprintVerify(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Fingerprint);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.PrivacQ1);
					context.startActivity(intent);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Verifies with the phone's own fingerprint reader through QLibQMAuthActivity.
		 */
		private class AssistantSamsungFingerprintVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantSamsungFingerprintVerify(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				// Read before the login check, but it is only used after login passes. A phone
				// without the reader then gets NoTemplate.
				boolean isSupportS5Fingerprint = ReusableUtil
						.hasS5Fingerprint(context);
				String s = Variable.pop(_variable);
				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!isSupportS5Fingerprint) {
					Variable.push(resultVariable, ErrorCode.NoTemplate);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Fingerprint);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Samsung);
					context.startActivity(intent);

				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Opens QLibQMAuthActivity with QLIB_ANY_DEVICE set and no device type or model extras.
		 * The device choice is left to the activity.
		 */
		private class AssistantAnyDeviceVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantAnyDeviceVerify(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_ANY_DEVICE", true);
					context.startActivity(intent);

				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}
		
		/**
		 * Opens QLibQMAuthActivity for verification on several devices listed by the client.
		 */
		private class AssistantMultiDeviceVerify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantMultiDeviceVerify(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				// Pops a count, then count triples of type, model and serial. For example, a count
				// of 2 expects six more entries. The three lists are parallel, so index i of each
				// describes device i. The pops happen before the login check, so the entries are
				// consumed even when NoLogin is reported.
				int totalVerifyCount = (Integer) Variable.pop(_variable);
				ArrayList<String> verifyDeviceTypeList = new ArrayList<String>();
				ArrayList<String> verifydeviceModelList = new ArrayList<String>();
				ArrayList<String> verifySNlList = new ArrayList<String>();
				// Each device to verify is given as type, model and serial number
				for (int i = 0; i < totalVerifyCount; i++) {
					BiometricsDeviceType deviceType = (BiometricsDeviceType) Variable
							.pop(_variable);
					DeviceModel deviceModel = (DeviceModel) Variable
							.pop(_variable);
					String sn = (String) Variable.pop(_variable);
					// name() is used, not toString, so the activity receives the constant names.
					verifyDeviceTypeList.add(deviceType.name());
					verifydeviceModelList.add(deviceModel.name());
					verifySNlList.add(sn);
				}
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID", accountId);
					intent.putExtra("QLIB_MULIT_DEVICE", true);
					intent.putStringArrayListExtra(
							"QLIB_VERIFY_MULIT_DEVICE_TYPE",
							verifyDeviceTypeList);
					intent.putStringArrayListExtra(
							"QLIB_VERIFY_MULIT_DEVICE_MODEL",
							verifydeviceModelList);
					intent.putStringArrayListExtra(
							"QLIB_VERIFY_MULIT_DEVICE_SN",
							verifySNlList);
					context.startActivity(intent);

				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * fpErrorCode is fixed at NoError, so call() always stores the callback and opens
		 * QLibQMAuthActivity for face on the built-in model.
		 */
		private class FacialIdentify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public FacialIdentify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode fpErrorCode = ErrorCode.NoError;
				if (fpErrorCode == ErrorCode.NoError) {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Face);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, fpErrorCode);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * errorCode is fixed at NoError, so call() always stores the callback and opens
		 * QLibQMAuthActivity for the built-in passcode.
		 */
		private class PasswordIdentify implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public PasswordIdentify(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode errorCode = ErrorCode.NoError;
				if (errorCode == ErrorCode.NoError) {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibQMAuthActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Passcode);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, errorCode);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Pops a BiometricsDeviceType and opens QLibLoginActivity for it with the built-in model.
		 * Unlike the other activity commands, it sends onCommandCompleted as soon as the activity
		 * is started, not when the activity finishes.
		 */
		private class Login implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public Login(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				ErrorCode errorCode = ErrorCode.NoError;
				if (errorCode == ErrorCode.NoError) {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					BiometricsDeviceType deviceType = (BiometricsDeviceType) Variable
							.pop(_variable);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE", deviceType);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, errorCode);
					_notify.onQServiceResultCode(variable);
				}
				_notify.onCommandCompleted(_commandId);
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * The gate is the reverse of the Assistant verify commands: HasLogin when a user is
		 * already logged in, NoTemplate when the facial engine holds no enrolment, and otherwise
		 * QLibLoginActivity for face. The first entry is the package name passed to the activity.
		 */
		private class AssistantFacialLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFacialLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (new FacialRecognitionEngine(getApplicationContext())
						.isEmpty()) {
					Variable.push(resultVariable, ErrorCode.NoTemplate);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Face);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Only the already-logged-in gate applies before QLibLoginActivity opens for the built-in
		 * passcode with the caller's package name.
		 */
		private class AssistantPasswordLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantPasswordLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Passcode);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Same flow as facial login, but the template check uses the voice engine and the activity
		 * opens for voice.
		 */
		private class AssistantVoiceLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantVoiceLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (new VoiceRecognitionEngine(getApplicationContext())
						.isEmpty()) {
					Variable.push(resultVariable, ErrorCode.NoTemplate);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Voice);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Builtin);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Only the already-logged-in gate applies; no dongle or template check is made. The
		 * activity gets PrivacQ1 as the model, as fingerprint verification does.
		 */
		private class AssistantFingerprintLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFingerprintLogin(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Fingerprint);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.PrivacQ1);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Only the already-logged-in gate applies; unlike the Samsung verify and enrol commands,
		 * no reader or S5 check is made here.
		 */
		private class AssistantSamsungFingerprintLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantSamsungFingerprintLogin(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(
							context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_LOGIN_DEVICE_TYPE",
							BiometricsDeviceType.Fingerprint);
					intent.putExtra("QLIB_LOGIN_DEVICE_MODEL",
							DeviceModel.Samsung);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Opens QLibLoginActivity with QLIB_ANY_DEVICE set and the package name, leaving the
		 * device choice to the activity.
		 */
		private class AssistantAnyDeviceLogin implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantAnyDeviceLogin(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				Variable resultVariable = new Variable();
				String packageName = Variable.pop(_variable);
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (isLogin) {
					Variable.push(resultVariable, ErrorCode.HasLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibLoginActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_PACKAGE_NAME",
							packageName);
					intent.putExtra("QLIB_ANY_DEVICE", true);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * errorCode starts as null, so call() always stores the callback and opens
		 * QLibFacialEnrolActivity with only the command id.
		 */
		private class FaceEnrollment implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public FaceEnrollment(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				ErrorCode errorCode = null;
				if (errorCode == null) {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibFacialEnrolActivity.class.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					context.startActivity(intent);
				} else {
					Variable variable = new Variable();
					Variable.push(variable, errorCode);
					_notify.onQServiceResultCode(variable);
					_notify.onCommandCompleted(_commandId);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Gates facial enrolment with NoLogin, then InvalidLicense, then opens
		 * QLibFacialEnrolActivity with the account id.
		 */
		private class AssistantFacialEnroll implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFacialEnroll(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();

				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!new CheckFacialLicence(accountId).call()) {
					Variable.push(resultVariable, ErrorCode.InvalidLicense);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					ReusableUtil.Log(TAG, "_commandId = " + _commandId);
					ReusableUtil.Log(TAG, "_notify = " + _notify);
					Intent intent = new Intent(context,
							QLibFacialEnrolActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID",
							accountId);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Same gate as facial enrolment, then opens QLibVoiceEnrolActivity with the account id.
		 */
		private class AssistantVoiceEnroll implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantVoiceEnroll(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);

				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();

				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!new CheckFacialLicence(accountId).call()) {
					Variable.push(resultVariable, ErrorCode.InvalidLicense);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					ReusableUtil.Log(TAG, "_commandId = " + _commandId);
					ReusableUtil.Log(TAG, "_notify = " + _notify);
					Intent intent = new Intent(context,
							QLibVoiceEnrolActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID",
							accountId);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Checks only login, then opens QLibFingerEnrolActivity with the account id.
		 * getFingerprintErrorCode is not consulted here.
		 */
		private class AssistantFingerprintEnroll implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantFingerprintEnroll(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);
				String accountId = qAccountManager.getLoginAccountId();
				boolean isLogin = qAccountManager.isBralaRoUser();
				if (!isLogin) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibFingerEnrolActivity.class.getCanonicalName());
					intent.putExtra("QLIB_ACCOUNT_ID",
							accountId);
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					context.startActivity(intent);
				}

				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}
		}

		/**
		 * Login is judged by the account id being null or empty, not by isBralaRoUser. A phone
		 * that fails isS5 gets NoSupport. Otherwise QLibSamsungFingerEnrolActivity opens with the
		 * account id.
		 */
		private class AssistantSamsungFingerprintEnroll implements Callable {
			private String _commandId;
			private Variable _variable;
			private IQServiceNotify _notify;

			public AssistantSamsungFingerprintEnroll(String commandId,
					Variable variable, IQServiceNotify notify) {
				this._commandId = commandId;
				this._variable = variable;
				this._notify = notify;
			}

			@Override
			public String call() throws Exception {
				ReusableUtil.Log(TAG, "st");

				Variable resultVariable = new Variable();

				String s = Variable.pop(_variable);
				String accountId = qAccountManager.getLoginAccountId();
				if (accountId == null || accountId.isEmpty()) {
					Variable.push(resultVariable, ErrorCode.NoLogin);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else if (!ReusableUtil.isS5(context)) {
					Variable.push(resultVariable, ErrorCode.NoSupport);
					_notify.onQServiceResultCode(resultVariable);
					_notify.onCommandCompleted(_commandId);
				} else {
					QService.this.putNotifity(_commandId, _notify);
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClassName(context,
							QLibSamsungFingerEnrolActivity.class
									.getCanonicalName());
					intent.putExtra("QLIB_COMMAND_ID", _commandId);
					intent.putExtra("QLIB_ACCOUNT_ID",
							accountId);
					context.startActivity(intent);
				}
				ReusableUtil.Log(TAG, "end");
				return _commandId;
			}

		}

		/**
		 * Called directly by the facial and voice Assistant commands. call() returns true for
		 * every account id, so the InvalidLicense branches that use it are never taken.
		 */
		private class CheckFacialLicence implements Callable {
			private String accountId;

			public CheckFacialLicence(String accountId) {
				this.accountId = accountId;
			}

			@Override
			public Boolean call() throws Exception {
				return true;
			}

		}

		/**
		 * A long-running command that reports dongle attach and detach events until it is
		 * cancelled.
		 */
		private class ListenDevice implements Callable {
			private String _commandId;
			private IQServiceNotify _notify;
			private QDeviceManager qDeviceManager;
			/**
			 * deviceModel and sn remember the last dongle seen attaching, so a detach can describe
			 * it. A detach before any attach reports a null model and an empty serial.
			 */
			private DeviceModel deviceModel = null;
			private String sn = "";

			/**
			 * The variable is ignored and nothing is popped. The device manager is looked up here,
			 * on the binder thread, and the lookup runs inside sendCommand's reflective
			 * construction.
			 */
			public ListenDevice(String commandId, Variable variable,
					IQServiceNotify notify) {
				this._commandId = commandId;
				this._notify = notify;
				this.qDeviceManager = QDeviceManager.getInstance(context);
			}

			@Override
			public Void call() throws Exception {
				ReusableUtil.Log(TAG, "st");
				// An attach reports NoError, DeviceAttached and a one-element DeviceDescriptor
				// array; ListDevices pushes an ArrayList instead. The model is PrivacQ1 for QCase1
				// and PrivacQ2 otherwise. A detach reports the remembered descriptor. A
				// RemoteException is logged and does not stop listening.
				Observer observer = new Observer() {

					@Override
					public void update(Object arg) {
						Intent intent = (Intent) arg;
						String action = intent.getAction();
						try {
							if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
								Variable eventMessage = new Variable();
								Variable.push(eventMessage, ErrorCode.NoError);
								Variable.push(eventMessage, EventCode.DeviceAttached);
								
								ArrayList<DeviceDescriptor> deviceDescriptors = new ArrayList<DeviceDescriptor>();
								DeviceType type =qDeviceManager.getDeviceType();
								if(type==DeviceType.QCase1)
								{
									deviceModel=DeviceModel.PrivacQ1;
								}else
								{
									deviceModel=DeviceModel.PrivacQ2;
								}
								
								sn = qDeviceManager.getSerialNumber();
								deviceDescriptors
										.add(new DeviceDescriptor(
												BiometricsDeviceType.Fingerprint,
												deviceModel, sn));
								Variable.push(eventMessage,
										deviceDescriptors
												.toArray(new DeviceDescriptor[deviceDescriptors
														.size()]));
								_notify.onQServiceResultCode(eventMessage);
								
							} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
								Variable eventMessage = new Variable();
								Variable.push(eventMessage, ErrorCode.NoError);
								Variable.push(eventMessage, EventCode.DeviceDetached);
								ArrayList<DeviceDescriptor> deviceDescriptors = new ArrayList<DeviceDescriptor>();
								deviceDescriptors
										.add(new DeviceDescriptor(
												BiometricsDeviceType.Fingerprint,
												deviceModel, sn));
								Variable.push(eventMessage,
										deviceDescriptors
												.toArray(new DeviceDescriptor[deviceDescriptors
														.size()]));

							
								_notify.onQServiceResultCode(eventMessage);
							}
						} catch (RemoteException e) {
							ReusableUtil.Log(TAG, e);
						}
					}
				};
				BroadcastReceiveHandler.getInstance().register(observer);
				// Keeps the listener running until cancelCommand interrupts the task
				try {
					// A thread that joins itself waits for its own end, so this call returns only
					// by throwing InterruptedException when cancel(true) interrupts it.
					Thread.currentThread().join();
				} catch (InterruptedException e) {
					BroadcastReceiveHandler.getInstance().unregister(observer);
				}
				// The completion is sent only after the interrupt path has unregistered the
				// observer.
				_notify.onCommandCompleted(_commandId);
				return null;
			}
		}
	}

	/**
	 * Each bind gets a new binder with its own cmdMaps. Executors, futures and stored callbacks
	 * are static and shared by every binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		ReusableUtil.Log(TAG, "onBind");
		return new QServiceBinder();
	}

	@Override
	public void onCreate() {
		ReusableUtil.Log(TAG, "onCreate");
		super.onCreate();
		// Must run before any binder is built, because the binder constructor and the commands
		// read context.
		context = getApplicationContext();
		// The commands use the relay from their worker threads; its Handler must belong to this (main) thread
		BroadcastReceiveHandler.getInstance();
	}

	/**
	 * shutdown lets already queued tasks finish and interrupts none of them. Clearing the map
	 * makes a later sendCommand create fresh pools.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ReusableUtil.Log(TAG, "onDestroy");
		synchronized (appExeService) {
			for (ExecutorService exeService : appExeService.values()) {
				exeService.shutdown();
			}
			appExeService.clear();
		}
	}

	@Override
	public void onRebind(Intent intent) {
		ReusableUtil.Log(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ReusableUtil.Log(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Replaces any callback already stored under the same command id.
	 */
	public void putNotifity(String _commandId, IQServiceNotify _notify) {
		serviceNotifyMap.put(_commandId, _notify);
	}

	/**
	 * Removes as it returns, so a second call for the same id gives null. It is static so code
	 * holding no binder reference can reach a stored callback.
	 */
	public static IQServiceNotify GetNotifity(String commandId) {
		return serviceNotifyMap.remove(commandId);
	}

}

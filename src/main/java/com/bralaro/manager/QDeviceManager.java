/*
 * Runs every fingerprint-device call on one worker thread and caches the device's answers in a
 * static map. Each public method wraps a DeviceCommand and its positional parameters in an
 * ExeCommand. The synchronized exe puts that command on waitExeCommands and blocks until the
 * ExeCommandCallable worker posts an ExeCommandResult to exeCommandResults. Queries for the device
 * ID, serial, firmware, key, type, enrolled fingers, file existence and file contents are answered
 * from deviceInMemoryData after the first successful device call. Successful writes and the
 * enrol-success broadcast refresh that map, and a USB detach broadcast empties it. Authorize and
 * Enrol put the worker in finger mode; after that, any command other than trigger, release,
 * Authorize or Enrol first releases the device and queues the finger command to run again.
 */
package com.bralaro.manager;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.elrevia.hardware.DeviceManager;
import com.elrevia.hardware.DeviceType;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.USBManager;
import com.elrevia.software.patterns.Observer;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import utils.ReusableUtil;

/**
 * Implements Observer so that the constructor can register the instance with
 * BroadcastReceiveHandler; update then receives the broadcast Intents.
 */
public class QDeviceManager implements Observer {
    private final static String tag = QDeviceManager.class.getSimpleName();

    private static QDeviceManager instance = null;
    /**
     * Static, so cached answers are shared by all callers and outlive the instance. Keys are
     * DeviceCommand values: a query command maps to its last successful answer, Files maps to a
     * fileName-to-bytes HashMap, and ExistsFiles maps to a fileName-to-Boolean HashMap.
     */
    private static BlockingMap<DeviceCommand, Object> deviceInMemoryData = new BlockingMap<>();

    /**
     * Drops every cached answer, including both file maps, so the next query of each kind goes
     * back to the device.
     */
    public static void CleanDeviceInMemoryData(){
        deviceInMemoryData.clear();
    }

    /**
     * Read-modify-write: takes the stored Files map, or a new empty one when none exists yet, adds
     * the entry, and stores the map back under Files so the first write creates that key.
     */
    private void updateMemoryFiles(String fileName, byte[] byteData) {
        HashMap<String, byte[]> files = GetInMemoryFiles();
        files.put(fileName, byteData);
        deviceInMemoryData.put(DeviceCommand.Files, files);
    }

    /**
     * Same read-modify-write as updateMemoryFiles, applied to the fileName-to-Boolean map under
     * ExistsFiles.
     */
    private void updateMemoryExistsFiles(String fileName, Boolean byteDate) {
        HashMap<String,Boolean> existsFiles = GetInMemoryExistsFiles();
        existsFiles.put(fileName, byteDate);
        deviceInMemoryData.put(DeviceCommand.ExistsFiles, existsFiles);
    }

    /**
     * The worker clears this deque before adding each result, so it holds at most one result, and
     * the waiting caller removes it with takeFirst.
     */
    private LinkedBlockingDeque<ExeCommandResult> exeCommandResults = new LinkedBlockingDeque<>();
    /**
     * Commands run in the order they were queued; the worker may also put a finger command back
     * here so that it runs again.
     */
    private LinkedBlockingQueue<ExeCommand> waitExeCommands = null;

    private Context context = null;

    /**
     * Requires at least one listed USB device: the first one is cast to IFingerprintDevice, and
     * get(0) throws on an empty list. The single-thread executor runs the never-ending worker
     * loop, so device calls never overlap.
     */
    private QDeviceManager(Context context) {
        this.context = context;
        waitExeCommands = new LinkedBlockingQueue<>();
        ExecutorService exeServer = Executors.newSingleThreadExecutor();

        List<?> devicesList = DeviceManager.listUSBDevice(context);
        IFingerprintDevice device = (IFingerprintDevice) devicesList.get(0);

        ExeCommandCallable exeCmdCallable = new ExeCommandCallable(device);
        exeServer.submit(exeCmdCallable);

        BroadcastReceiveHandler.getInstance().register(this);
    }

    /**
     * Only the first call uses the context, to build the instance and start the worker; later
     * calls return that instance whatever context they pass.
     */
    public static QDeviceManager getInstance(Context context) {
        if (QDeviceManager.instance == null) {
            QDeviceManager.instance = new QDeviceManager(context);
        }
        return QDeviceManager.instance;
    }

    //public interface
    public IFingerprintDevice.enumErrorCode authorize(IFingerprintDevice.EventListener listener) {
        // Returns UNKNOWN_ERROR when device.authorize returned null or threw. Otherwise the worker
        // stays in finger mode until a Release or an interrupting command arrives.
        IFingerprintDevice.enumErrorCode action =  QDeviceManager.this.exe(
                DeviceCommand.Authorize,
                IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR,
                listener);
        return action;
    }

    public boolean deleteFile(String fileName) {
        boolean action  = false;
        // Only a file that exists reports as present is deleted. Afterwards its ExistsFiles entry
        // is set to false whatever the delete returned, so readFile returns an empty array for it
        // even if bytes are still cached under Files.
        if(exists(fileName) == true){
            action = QDeviceManager.this.exe(
                    DeviceCommand.DeleteFile,
                    false,
                    fileName);
            updateMemoryExistsFiles(fileName, false);
        }
        return action;
    }

    public Boolean enrol(int whichFinger, int times, IFingerprintDevice.EventListener listener) {
        // Parameters are passed in the order whichFinger, times, listener, which must match the
        // indexes 0, 1 and 2 the worker casts them from; the worker adds the login account ID
        // itself.
        Boolean action = QDeviceManager.this.exe(
                DeviceCommand.Enrol,
                false,
                whichFinger,
                times,
                listener);
        return action;
    }

    /**
     * Synchronized so that one caller has a command in flight at a time. The put and its matching
     * takeFirst both happen under the lock, so the next caller cannot queue a command before this
     * result is taken. If waiting is interrupted or anything throws, a fresh result with success
     * false is returned.
     */
    private synchronized ExeCommandResult exe(ExeCommand exeCommand) {
        ExeCommandResult action = new ExeCommandResult();
        try {
            //executor
            ReusableUtil.Log(tag, "exeCommand.getCommand() = " + exeCommand.getCommand());

            waitExeCommands.put(exeCommand);
            action = exeCommandResults.takeFirst();
        } catch (Exception e) {
            ReusableUtil.Log(tag, e);
        }
        return action;
    }

    /**
     * Returns the worker's value cast to T when the result is marked successful, which means the
     * value was not null; otherwise it returns callBackValue. For example,
     * getExternalBatteryVoltage passes 0, so a failed or null voltage read yields 0. The cast is
     * unchecked, so the device's value must have the type the caller assigns it to.
     */
    private <T> T exe(DeviceCommand deviceCommand, T callBackValue, Object... parameters) {
        T action = callBackValue;

        QDeviceManager.ExeCommand exeCommand = new QDeviceManager.ExeCommand();
        exeCommand.setCommand(deviceCommand);
        exeCommand.setParameters(parameters);

        try {
            ExeCommandResult exeCommandResult = exe(exeCommand);
            if(exeCommandResult.isSuccess() == true) {
                action = (T) exeCommandResult.getValue();
            }
        } catch (Exception e) {
            ReusableUtil.Log(tag, e);
        }
        return action;
    }

    public boolean exists(String fileName) {
        boolean action = false;
        HashMap<String,Boolean> existsFiles = GetInMemoryExistsFiles();
        // A cached entry, true or false, is used without asking the device. On a miss, null is
        // passed as the fallback so that a failed query can be told apart from a real false.
        if (existsFiles.containsKey(fileName)) {
            action = existsFiles.get(fileName);
        } else {
            Boolean deviceExists = QDeviceManager.this.exe(
                    DeviceCommand.FileExists,
                    null,
                    fileName);
            // Caches the answer only when the query succeeded; a failed query returns false uncached.
            if (deviceExists != null) {
                action = deviceExists;
                updateMemoryExistsFiles(fileName ,action);
            }
        }
        return action;
    }

    /**
     * Returns the map stored under Files, or a new empty map when none is stored yet. The cast
     * holds because only updateMemoryFiles writes this key.
     */
    private HashMap<String, byte[]> GetInMemoryFiles(){
        HashMap<String,byte[]> memoryFiles = new HashMap<>();
        if (deviceInMemoryData.containsKey(DeviceCommand.Files)) {
            memoryFiles = (HashMap<String,byte[]>)deviceInMemoryData.get(DeviceCommand.Files);
        }
        return memoryFiles;

    }

    private HashMap<String, Boolean> GetInMemoryExistsFiles(){
        HashMap<String,Boolean> existsFiles = new HashMap<>();
        if (deviceInMemoryData.containsKey(DeviceCommand.ExistsFiles)) {
            existsFiles = (HashMap<String,Boolean>)deviceInMemoryData.get(DeviceCommand.ExistsFiles);
        }
        return existsFiles;

    }

    /**
     * Returns null when no key is cached and the device call fails or throws. A successfully read
     * key stays cached until the cache is cleared.
     */
    public KeyPair getDefaultKey() {
        KeyPair action = null;
        try {
            action = getDeviceInfoFromMemory(DeviceCommand.GetDefalutKey, null);
            ReusableUtil.Log(tag, "keyPair = " + action);
        } catch (Exception e) {
            ReusableUtil.Log(tag, e);
            action = null;
        }
        return action;
    }

    public String getDeviceId() {
        String action = "";
        action = getDeviceInfoFromMemory(DeviceCommand.GetDeviceID, "");
        return action;
    }

    /**
     * Cache-first lookup shared by the getters. A key already in deviceInMemoryData is returned as
     * it is. Otherwise the command runs with no parameters, and only a successful, non-null value
     * is stored; a failure returns callBackValue uncached, so the next call asks the device again.
     * Example: on an empty cache, getSerialNumber runs GetSerialNumber once and stores the string,
     * and later calls skip the device.
     */
    private <T> T getDeviceInfoFromMemory(DeviceCommand deviceCommand,
                                          T callBackValue) {
        T action = callBackValue;
        ExeCommandResult exeCommandResult;
        try {
            ReusableUtil.Log(tag, "DeviceCommand st = " + deviceCommand);
            if (deviceInMemoryData.containsKey(deviceCommand)) {
                ReusableUtil.Log(tag, "return deviceInMemoryData.get(key) = "
                        + deviceInMemoryData.get(deviceCommand));
                action = (T) deviceInMemoryData.get(deviceCommand);
            } else {
                // The one-argument ExeCommand keeps its default empty parameters array, which is
                // all that these no-argument commands need.
                exeCommandResult = exe(new QDeviceManager.ExeCommand(deviceCommand));
                if (exeCommandResult.isSuccess()) {
                    ReusableUtil.Log(tag, "put to Memory Data");
                    action = (T) exeCommandResult.getValue();
                    deviceInMemoryData.put(deviceCommand, action);
                } else {
                    ReusableUtil.Log(tag, "return defaultValue = " + callBackValue);
                }
            }
        } catch (Exception e) {
            ReusableUtil.Log(tag, e);
        }
        return action;
    }

    public DeviceType getDeviceType() {
        DeviceType action = null;
        // With no attached USB device, null is returned without reading the cache. Otherwise the
        // type is read once through USBManager by the worker and then served from the cache until
        // a detach clears it.
        boolean isPlugDevice = USBManager.isDeviceAttached(context);
        if (isPlugDevice == false) {
            ReusableUtil.Log(tag, "reset_step0_attach_dongle");
        } else {
            action = getDeviceInfoFromMemory(DeviceCommand.GetDeviceType, null);
        }
        return action;
    }

    public int getExternalBatteryVoltage() {
        int action = 0;
        action = QDeviceManager.this.exe(DeviceCommand.GetExternalBatteryVoltage, 0);

        return action;
    }

    /**
     * With true, the enrolled-finger list is read again from the device and stored before it is
     * counted. With false, the behaviour matches the no-argument overload.
     */
    public int getFingerLength(boolean isReloadNewDataFormDevice) {
        int action = 0;
        if(isReloadNewDataFormDevice == true){
            updateInMemoryFingerLength();
        }
        action = getFingerNo().length;
        return action;
    }

    public int getFingerLength() {
        int action = 0;
        // Counts the cached enrolled-finger list; the device is read only when nothing is cached.
        action = getFingerNo().length;
        return action;
    }

    public int[] getFingerNo() {
        //speed up
        int[] action = new int[0];
        // Falls back to an empty array, so a failed query reports zero enrolled fingers without
        // caching anything.
        action = getDeviceInfoFromMemory(DeviceCommand.GetEnrolledFingerNo, new int[0]);
        return action;
    }

    public String getFirmwareVersion() {
        String action = "";
        action = getDeviceInfoFromMemory(DeviceCommand.GetFirmwareVersion, "");
        return action;
    }

    public String getSerialNumber() {
        String action = "";
        action = getDeviceInfoFromMemory(DeviceCommand.GetSerialNumber, "");
        return action;
    }

    public boolean powerControl(IFingerprintDevice.PowerStatus powerStatus, short onTimePeriod) {
        boolean action = false;
        action = QDeviceManager.this.exe(
                DeviceCommand.PowerControl,
                false,
                powerStatus,
                onTimePeriod);
        return action;
    }

    public byte[] readFile(String fileName) {
        byte[] action = new byte[0];
        // Returns an empty array for a file that exists reports as absent. Otherwise it returns
        // the cached bytes if present, and only then asks the device.
        if (exists(fileName) == true) {
            HashMap<String, byte[]> memoryFiles = GetInMemoryFiles();
            if (memoryFiles.containsKey(fileName)) {
                action = memoryFiles.get(fileName);
            } else {
                // On failure the empty default array is returned uncached, so later reads ask the
                // device again.
                byte[] deviceData = QDeviceManager.this.exe(
                        DeviceCommand.ReadFile,
                        null,
                        fileName);
                if (deviceData != null) {
                    action = deviceData;
                    updateMemoryFiles(fileName, action);
                }
            }
        }
        return action;
    }

    public void release() {
        // Release passes null as the fallback and ignores the result; the worker also ends finger
        // mode when it runs this command.
        QDeviceManager.this.exe(
                DeviceCommand.Release,
                null);
    }

    public void triggerSensorToScan() {
        // TriggerSensorToScan may run during finger mode, so it does not interrupt a running
        // Authorize or Enrol.
        QDeviceManager.this.exe(
                DeviceCommand.TriggerSensorToScan,
                null);
    }

    public boolean unregister(Integer fingerID) {
        boolean action = false;
        action = QDeviceManager.this.exe(
                DeviceCommand.Unregister,
                false,
                fingerID);
        // Refreshes the cached enrolled-finger list after the device call.
        // updateInMemoryFingerLength always returns true, so the result equals the unregister
        // outcome.
        boolean updateAction = updateInMemoryFingerLength();
        action = action && updateAction;
        return action;
    }

    private boolean updateInMemoryFingerLength(){
        // Stores the fresh list even when the query fails. In that case an empty array is cached,
        // and getFingerNo reports zero fingers until the next refresh.
        int[] fingersId = QDeviceManager.this.exe(DeviceCommand.GetEnrolledFingerNo, new int[0]);
        deviceInMemoryData.put(DeviceCommand.GetEnrolledFingerNo, fingersId);
        return true;
    }

    public void updateFirmware(byte[] binBytes, IFingerprintDevice.UpdateFirmwareEvent updateFirmwareEvent) {
    }

    public boolean updateDefaultKey(KeyPair keyPair) {
        boolean action = QDeviceManager.this.exe(
                DeviceCommand.UpdateDefaultKey,
                false,
                keyPair);
        return action;
    }

    public boolean writeFile(String fileName, byte[] byteData) {
        boolean action = false;
        action = QDeviceManager.this.exe(
                DeviceCommand.WriteFile,
                false,
                fileName,
                byteData);
        // Both caches are updated only after the device reports success, so a failed write leaves
        // the cached bytes and existence flag as they were.
        if(action == true){
            updateMemoryFiles(fileName, byteData);
            updateMemoryExistsFiles(fileName, true);
        }
        return action;
    }

    /**
     * Casts the received object to Intent. A detach drops every cached answer, so values are read
     * again from whichever device is attached next; an enrol-success broadcast reloads the
     * enrolled-finger list.
     */
    @Override
    public void update(Object receivedObject) {
        Intent data = (Intent) receivedObject;
        String intentName = data.getAction();
        if (intentName.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            ReusableUtil.Log(tag, "ACTION_USB_DEVICE_ATTACHED");
            String errorMessage = "";
            errorMessage = ReusableUtil.GetDeviceStatusMsg(context, QConfig.CheckDeviceType.PERMISSION | QConfig.CheckDeviceType.SN, null);
            if (errorMessage.isEmpty()) {
            }
        } else if (intentName.equals("ACTION_GOT_PERMISSION")) {
            ReusableUtil.Log(tag, "ACTION_GOT_PERMISSION");
            String errorMessage = "";
            errorMessage = ReusableUtil.GetDeviceStatusMsg(context, QConfig.CheckDeviceType.SN, null);
            if (errorMessage.isEmpty()) {
            }
        } else if (intentName.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            ReusableUtil.Log(tag, "ACTION_USB_DEVICE_DETACHED");
            QDeviceManager.deviceInMemoryData.clear();
        } else if (intentName.equals("ACTION_FINGER_ENROL_SUCCESS")) {
            ReusableUtil.Log(tag, "ACTION_FINGER_ENROL_SUCCESS");
            updateInMemoryFingerLength();
        }
    }

    public boolean saveTemplate(int index, byte[] template)
    {
        // Returns false unless the worker posts a non-null value for SaveTemplate. The index and
        // template are passed at positions 0 and 1.
        boolean action = QDeviceManager.this.exe(
                DeviceCommand.SaveTemplate,
                false,
                index,
                template);
        return action;
    }

    public IFingerprintDevice.enumErrorCode loadTemplate(List<byte[]> templateSets)
    {
        // Returns UNKNOWN_ERROR unless the worker posts a non-null value for LoadTemplate.
        IFingerprintDevice.enumErrorCode action = QDeviceManager.this.exe(
                DeviceCommand.LoadTemplate,
                IFingerprintDevice.enumErrorCode.UNKNOWN_ERROR,
                templateSets);
        return action;
    }

    //private enum
    private enum DeviceCommand {
        Authorize,
        DeleteFile,
        Enrol,
        FileExists,
        GetDefalutKey,
        GetDeviceID,
        GetDeviceType,
        GetEnrolledFingerNo,
        GetExternalBatteryVoltage,
        GetFirmwareVersion,
        GetQLibVersion,
        GetSerialNumber,
        PowerControl,
        ReadFile,
        Release,
        TriggerSensorToScan,
        Unregister,
        UpdateDefaultKey,
        WriteFile,
        /**
         * Files and ExistsFiles are used only as keys in deviceInMemoryData and are never queued
         * to the worker.
         */
        Files,
        ExistsFiles,
        SaveTemplate,
        LoadTemplate
    }

    //Execute Command Thread, get pattern value
    private class ExeCommandCallable<T> implements Callable<T> {
        private IFingerprintDevice device = null;
        //mark Finger.. , to call trigger, release
        private boolean isFingerRunning = false;
        /**
         * The last Authorize or Enrol command, kept so that it can be queued again after an
         * interrupting command.
         */
        private ExeCommand preFingerCommand = null;
        /**
         * Commands allowed to run during finger mode without first releasing the device.
         */
        private Set<DeviceCommand> inFingerModeCanRunCommand = new HashSet<>();

        public ExeCommandCallable(IFingerprintDevice device) {
            this.device = device;

            inFingerModeCanRunCommand.add(DeviceCommand.TriggerSensorToScan);
            inFingerModeCanRunCommand.add(DeviceCommand.Release);
            inFingerModeCanRunCommand.add(DeviceCommand.Authorize);
            inFingerModeCanRunCommand.add(DeviceCommand.Enrol);
        }

        /**
         * Worker loop on the executor thread: it takes one command at a time, calls the matching
         * device method and posts one result. It never returns, because each exception is caught
         * inside the loop. The finger-mode fields are used only on this thread.
         */
        @Override
        public T call() {
            while (true) {
                ExeCommandResult exeCommandResult = new ExeCommandResult();
                try {
                    ExeCommand nowExeCommand = waitExeCommands.take();
                    DeviceCommand nowCommand = nowExeCommand.getCommand();

                    ReusableUtil.Log(tag, "nowExeCommand = " + nowExeCommand.getCommand());

                    //before call
                    if(isFingerRunning == true){
                        //need stop and re-run
                        if(inFingerModeCanRunCommand.contains(nowCommand) == false){
                            // Example: with Authorize running, a FileExists command arrives. The
                            // device is released, and the Authorize command is marked inside and
                            // put behind FileExists. FileExists then runs and posts its result,
                            // and Authorize runs again after it. The caller is still waiting
                            // inside the synchronized exe at that point, so no other command can
                            // be queued ahead of the re-run.
                            ReusableUtil.Log(tag, "release deivce, and wait " + nowCommand + " finish, do again");
                            device.release();
                            isFingerRunning = false;
                            //re-run
                            preFingerCommand.setInsideCommand(true);
                            waitExeCommands.put(preFingerCommand);
                        }
                    }

                    //duration execute command
                    if (nowCommand == DeviceCommand.Unregister) {
                        // Unregister, GetEnrolledFingerNo and Enrol all pass the current login
                        // account ID from QAccountManager to the device.
                        String loginAccountId = QAccountManager.getInstance(context).getLoginAccountId();
                        exeCommandResult.setValue(device.unregister((Integer)nowExeCommand.getParameters()[0], loginAccountId));
                    } else if (nowCommand == DeviceCommand.GetDeviceType) {
                        // The device type is read from USBManager for the attached device, not
                        // from the device object.
                        exeCommandResult.setValue(USBManager.getAttachedDeviceType(context));
                    } else if (nowCommand == DeviceCommand.PowerControl) {
                        exeCommandResult.setValue(device.powerControl((IFingerprintDevice.PowerStatus)nowExeCommand.getParameters()[0],
                                (Short)nowExeCommand.getParameters()[1]));
                    } else if (nowCommand == DeviceCommand.GetEnrolledFingerNo) {
                        String loginAccountId = QAccountManager.getInstance(context).getLoginAccountId();
                        exeCommandResult.setValue(device.getEnrolledFingerNo(loginAccountId));
                    } else if (nowCommand == DeviceCommand.GetExternalBatteryVoltage) {
                        exeCommandResult.setValue(device.getExternalBatteryVoltage());
                    } else if (nowCommand == DeviceCommand.GetFirmwareVersion) {
                        exeCommandResult.setValue(device.getFirmwareVersion());
                    } else if (nowCommand == DeviceCommand.GetQLibVersion) {
                        exeCommandResult.setValue(DeviceManager.getQLibVersion());
                    } else if (nowCommand == DeviceCommand.GetDeviceID) {
                        exeCommandResult.setValue(device.getDeviceId());
                    } else if (nowCommand == DeviceCommand.GetSerialNumber) {
                        exeCommandResult.setValue(device.getSerialNumber());
                    } else if (nowCommand == DeviceCommand.Release) {
                        // Release also ends finger mode, so the next command does not release the
                        // device again.
                        device.release();
                        exeCommandResult.setValue(true);
                        isFingerRunning = false;
                    } else if (nowCommand == DeviceCommand.TriggerSensorToScan) {
                        device.triggerSensorToScan();
                        exeCommandResult.setValue(true);
                    } else if (nowCommand == DeviceCommand.GetDefalutKey) {
                        exeCommandResult.setValue(device.getDefaultKey());
                    } else if (nowCommand == DeviceCommand.UpdateDefaultKey) {
                        KeyPair keyPair = (KeyPair)nowExeCommand.getParameters()[0];
                        exeCommandResult.setValue(device.updateDefaultKey(keyPair));
                    } else if (nowCommand == DeviceCommand.WriteFile) {
                        String fileName = (String)nowExeCommand.getParameters()[0];
                        byte[] byteDate = (byte[])nowExeCommand.getParameters()[1];
                        exeCommandResult.setValue(device.writeFile(fileName, byteDate));
                    } else if (nowCommand == DeviceCommand.FileExists) {
                        String fileName = (String)nowExeCommand.getParameters()[0];
                        exeCommandResult.setValue(device.exists(fileName));
                    } else if (nowCommand == DeviceCommand.ReadFile) {
                        String fileName = (String)nowExeCommand.getParameters()[0];
                        exeCommandResult.setValue(device.readFile(fileName));
                    } else if (nowCommand == DeviceCommand.DeleteFile) {
                        String fileName = (String)nowExeCommand.getParameters()[0];
                        exeCommandResult.setValue(device.delFile(fileName));
                    } else if (nowCommand == DeviceCommand.Authorize) {
                        // Remembers the command so that it can be restarted after an interruption.
                        preFingerCommand = nowExeCommand;
                        IFingerprintDevice.EventListener listener = (IFingerprintDevice.EventListener)nowExeCommand.getParameters()[0];
                        exeCommandResult.setValue(device.authorize(listener));
                        isFingerRunning = true;
                        // A re-run posts no result. Its original caller already received one, and
                        // a second result would be taken by the next caller instead of that
                        // caller's own.
                        if(nowExeCommand.isInsideCommand() == true){
                            continue;
                        }
                    } else if (nowCommand == DeviceCommand.Enrol) {
                        preFingerCommand = nowExeCommand;
                        int whichFinger = (Integer)nowExeCommand.getParameters()[0];
                        int times = (Integer)nowExeCommand.getParameters()[1];
                        IFingerprintDevice.EventListener listener = (IFingerprintDevice.EventListener)nowExeCommand.getParameters()[2];
                        String loginAccountId = QAccountManager.getInstance(context).getLoginAccountId();
                        exeCommandResult.setValue(device.enrol(loginAccountId, whichFinger, times, listener));
                        isFingerRunning = true;
                        if(nowExeCommand.isInsideCommand() == true){
                            continue;
                        }
                    }

                    ReusableUtil.Log(tag, "exeCommandResult = " + exeCommandResult.getValue());
                    // A null value marks failure. A command with no branch above also leaves the
                    // value null, so its caller gets the fallback.
                    if (exeCommandResult.getValue() == null) {
                        exeCommandResult.setSuccess(false);
                    } else {
                        exeCommandResult.setSuccess(true);
                    }

                    // Clearing first leaves this result as the only entry for the waiting caller.
                    exeCommandResults.clear();
                    exeCommandResults.addFirst(exeCommandResult);
                } catch (Exception e) {
                    // The result is posted even after an exception, with success still false, so
                    // the waiting caller is released and falls back to its default.
                    exeCommandResults.clear();
                    exeCommandResults.addFirst(exeCommandResult);
                    ReusableUtil.Log(tag, e);
                }
            }
        }
    }

    //Execute Command
    private class ExeCommand<T> {
        /**
         * Positional parameters default to an empty array, so commands built with the one-argument
         * constructor carry none.
         */
        private DeviceCommand command;
        private Object[] parameters = new Object[0];
        /**
         * True only for a finger command the worker has queued again; such a command runs without
         * posting a result.
         */
        private boolean isInsideCommand = false;

        public ExeCommand() {
        }

        public ExeCommand(DeviceCommand deviceCommand) {
            this.command = deviceCommand;
        }

        public DeviceCommand getCommand() {
            return command;
        }

        public Object[] getParameters() {
            return parameters;
        }

        public void setCommand(DeviceCommand command) {
            this.command = command;
        }

        public void setParameters(Object[] parameters) {
            this.parameters = parameters;
        }


        public boolean isInsideCommand() {
            return isInsideCommand;
        }

        public void setInsideCommand(boolean insideCommand) {
            isInsideCommand = insideCommand;
        }
    }

    private class ExeCommandResult<T> {
        /**
         * Success defaults to false, so a result posted before the worker sets it reads as a
         * failure.
         */
        private boolean success = false;
        private T value = null;

        public boolean isSuccess() {
            return this.success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public <T> T getValue() {
            return (T) this.value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }
}

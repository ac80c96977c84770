/*
 * Drives a fingerprint sensor over USB through the FtdiDevice and USB_Controller classes. open()
 * finds and opens the device, writes a fixed setup sequence, then runs reset(), which succeeds
 * only when the sensor answers and reports the expected hardware id.
 * waitForFingerThenCollectSlices waits on a static gate that triggerSensorToDetect opens, arms the
 * sensor and polls an interrupt bit through readIRQSignal. It then hands off to collectSlices,
 * which copies 1024-byte slices into the caller's buffer and reports through FingerOnListener. The
 * volatile _cancel flag, set through cancel(), ends the polling loops of both reading methods.
 */
package com.ralvatra.fpc1080Mobile;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.bralaro.usb.USB_Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Fpc1080Device {
    private static final int SMART_SENS_DATA_BITS = 0;
    private static final String FTDI_DEVICE_DESCRIPTION = "FPCSSD";
    private static final byte FPC_INTERRUPT_FINGER_UP = 0x02;
    private static final byte FPC_INTERRUPT_CMD_DONE = (byte) 0x80;
    private static final byte SMART_SENS_DATA_X_TRANS_SIGN = (byte)0x10;
    private static final byte SMART_SENS_DATA_Y_TRANS_SIGN = (byte)0x20;
    private static final int SMART_SENS_DATA_X_TRANS_BYTE = 4;
    private static final int SMART_SENS_DATA_Y_TRANS_BYTE = 3;
    /**
     * Shared by all instances and created open, so the first wait passes straight through; only a
     * collection that returns a size closes it, and after that each call blocks until
     * triggerSensorToDetect opens it again.
     */
    private static ConditionVariable _waitForTrigger = new ConditionVariable(true);
    /**
     * Static, so constructing another device replaces the context that open() uses for the device
     * lookup for every instance.
     */
    private static Context mContext;

    /**
     * Written by cancel() from another thread and read on every pass of the polling loops;
     * volatile makes the new value visible there without locking.
     */
    private volatile boolean _cancel;

    private long mFps;
    public Fpc1080Device(Context parentContext) {
        mContext = parentContext;
    }

    public boolean close() {
        return FtdiDevice.close();
    }

    public boolean isOpen()
    {
        return FtdiDevice.isOpen();
    }

    /**
     * Returns false without calling the device when there is no handle or the device is not open.
     */
    public boolean setBitMode(byte bitMask, byte bitMode)
    {
        if (FtdiDevice.getDeviceHandle() != null && FtdiDevice.isOpen()) {
            return FtdiDevice.setBitMode(bitMask, bitMode);
        }
        else {
            return false;
        }

    }
    public boolean open() {

        boolean command_was_queued = false;
        try {
            // A negative index means no attached device matched the description string, so nothing
            // is opened and false is returned.
            int devIndex = FtdiDevice.getFirstValidDevice(mContext, FTDI_DEVICE_DESCRIPTION);
            if (devIndex >= 0 && FtdiDevice.open(devIndex)) {
                ByteArrayOutputStream setup_message = new ByteArrayOutputStream();
                setup_message.write(0x97);
                setup_message.write(0x85);
                setup_message.write(0x8A);
                setup_message.write(0x8D);
                setup_message.write(0x86);
                setup_message.write(0x01);
                setup_message.write(0x00);
                setup_message.write(0x80);
                setup_message.write(0x08);
                setup_message.write(0x0B);
                setup_message.write(0x82);
                setup_message.write(0x40);
                setup_message.write(0x40);

                byte[] cmdToWrite = setup_message.toByteArray();
                // The setup block must be accepted before reset() runs; the result is true only if
                // reset() then confirms the sensor, and any exception, such as a missing handle,
                // is logged and yields false.
                if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0) {
                    command_was_queued = reset();
                }
            }
        } catch (Exception e) {
            Log.i("sensordev",e.getMessage(),e);
        }

        return command_was_queued;
    }

    public void cancel(boolean b) {
        _cancel = b;
    }

    /**
     * Has no effect on a call already past the gate; it only releases a thread blocked in, or next
     * entering, waitForFingerThenCollectSlices.
     */
    public void triggerSensorToDetect() {
        _waitForTrigger.open();
    }

    /**
     * Queues a GPIO read with immediate send, then spins on the queue until a byte is there and
     * reports whether bit 0x20 of it is set. It returns false when the write fails or _cancel
     * turns true first, and a failed read throws, which the caller turns into -1.
     */
    private boolean readIRQSignal() throws Exception {
        Fpc1080CommandBuilder builder = new Fpc1080CommandBuilder();
        builder.addReadGpios();
        builder.addSendImmmediate();

        byte[] cmdToWrite = builder.commandArray();
        if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0) {
            do {
                int status = FtdiDevice.getDeviceHandle().getQueueStatus();
                if (status != 0) {
                    byte[] data = new byte[1];
                    if (FtdiDevice.getDeviceHandle().read(data, 1) < 0)
                        throw new IOException("Device is detached");
                    return (data[0] & 0x20) != 0 ? true : false;
                }
                else if (status == -1)
                    throw new IOException();
            } while (!_cancel);
        }
        return false;
    }

    public interface FingerOnListener {
        void onFingerOn();
        void onTurnOffLED();
        void onFingerPresent(byte[] buff, int data_size);
        void onFingerOff();
    }

    /**
     * Returns the byte count from collectSlices, or -1 on cancel, write failure or exception. For
     * example, if the finger is already gone on the first try, collectSlices runs with its ignore
     * flag set and returns -2. The sensor is then re-armed, onTurnOffLED fires and polling
     * resumes; a second empty try runs without the flag and returns 0.
     */
    public int waitForFingerThenCollectSlices(int max_count, byte[] collect_buffer, FingerOnListener listener)
    {
        try {
            // Blocks here until the shared gate is open; a closed gate makes every later call wait
            // for triggerSensorToDetect.
            _waitForTrigger.block();
            if (!_cancel) {
                Fpc1080CommandBuilder commandBuilder = new Fpc1080CommandBuilder();
                commandBuilder.addSendRead(0x24);
                byte[] cmdToWrite = commandBuilder.commandArray();
                USB_Controller device = FtdiDevice.getDeviceHandle();
                if (device != null) {
                    if (device.write(cmdToWrite, cmdToWrite.length) >= 0) {
                        // Once set, later collections no longer pass the ignore flag, so only the
                        // first empty attempt is retried.
                        boolean notify_finger_present_once = false;

                        //******************************************************
                        //* Wait for finger or cancel signal
                        //******************************************************
                        while (!_cancel) {
                            // A false result just polls again, so this loop runs until the
                            // interrupt bit is seen or _cancel is set.
                            if (readIRQSignal()) {
                                commandBuilder.clear();
                                commandBuilder.addSendRead(0x64, 1, 0);
                                cmdToWrite = commandBuilder.commandArray();
                                if (device.write(cmdToWrite, cmdToWrite.length) < 0)
                                    return -1;

                                //******************************************************
                                //* Collect slices when finger is found
                                //******************************************************
                                listener.onFingerOn();
                                // Arguments are passed as given; collect_buffer must hold
                                // max_count slices of 1024 bytes.
                                int data_size = collectSlices(max_count, collect_buffer, listener, !notify_finger_present_once);
                                if (_cancel)
                                    return -1;
                                else if (data_size == -2) {
                                    //******************************************************
                                    //* No slice collected, repeat loop
                                    //******************************************************
                                    notify_finger_present_once = true;

                                    commandBuilder = new Fpc1080CommandBuilder();
                                    commandBuilder.addSendRead(0x24);
                                    cmdToWrite = commandBuilder.commandArray();
                                    if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) < 0)
                                        return -1;
                                    listener.onTurnOffLED();
                                } else {
                                    // Closing the gate here means the next call waits for a new
                                    // trigger; the -1 and -2 paths leave it as it was.
                                    _waitForTrigger.close();
                                    return data_size;
                                }
                            }
                        }
                        // Reached only after cancel: the closing sequence is written, its result
                        // ignored, and the method falls through to -1.
                        commandBuilder.clear();
                        commandBuilder.addSendRead(0x34);
                        commandBuilder.addWaitIrq(); //wait for interrupt
                        commandBuilder.addSendRead(0x64, 1, 0);
                        device.write(commandBuilder.commandArray(), commandBuilder.commandArray().length);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.i("sensordev",e.getMessage(),e);
            return -1;
        }
        return -1;
    }

    /**
     * Returns total bytes kept, -1 on cancel, a 500 ms wait per slice running out, or an I/O
     * failure, and -2 only when the first response already shows the finger gone and
     * ignoreWhenFirstDataisZero is set. For example, max_count 3 needs a buffer of at least 3072
     * bytes.
     */
    private int collectSlices(int max_count, byte[] collect_buffer, FingerOnListener listener, boolean ignoreWhenFirstDataisZero)
    {
        int total_data_size = 0;
        final int data_size = 1024;
        final int status_bytes = 6;
        Fpc1080CommandBuilder commandBuilder = new Fpc1080CommandBuilder();
        Fpc1080CommandBuilder cmdReadSmartSensorData = new Fpc1080CommandBuilder();

        // 1030 bytes in all: 1024 image bytes, one byte from the register 0x64 read and five from
        // the 0x10 command, matching the read sizes queued below.
        byte[] smart_sensor_response = new byte[data_size + status_bytes];

        //******************************************************
        //* Init sensor
        //******************************************************
        commandBuilder.addWriteRegister(commandBuilder.FNGR_DRIVE_CONF, 3);
        // The register writes and the first capture with its interrupt waits go out as one block,
        // so the loop's first pass only needs to read.
        commandBuilder.addWriteRegister(commandBuilder.PXL_SETUP, 0x2c);
        commandBuilder.addWriteRegister(commandBuilder.ADC_OFFSET, 0x19);
        commandBuilder.addWriteRegister(commandBuilder.ADC_GAIN, 0x0d);
        commandBuilder.addSendRead(0xc0);
        commandBuilder.addWaitIrq(); //wait for interrupt
        commandBuilder.addSendRead(0x64, 1, 0);
        commandBuilder.addSendRead(0x48);
        commandBuilder.addWaitIrq(); //wait for interrupt
        commandBuilder.addSendRead(0x64, 1, 0);

        byte[] cmdToWrite = commandBuilder.commandArray();
        USB_Controller device = FtdiDevice.getDeviceHandle();
        if (device.write(cmdToWrite, cmdToWrite.length) >= 0) {
            //******************************************************
            //* Commands reading one slice plus its status bytes
            //******************************************************
            commandBuilder.clear();
            // doCommand1 starts a new capture with 0x48 before reading; doCommand2 below only
            // repeats the read part.
            commandBuilder.addSendRead(0x48);
            commandBuilder.addWaitIrq(); //wait for interrupt
            commandBuilder.addSendRead(0x64);
            commandBuilder.addSendRead(0xcc, 1, data_size);
            commandBuilder.addWaitIrq(); //wait for interrupt
            commandBuilder.addReadRegister(0x64);
            commandBuilder.addSendRead(0x10, 1, 5);
            commandBuilder.addSendImmmediate();

            cmdReadSmartSensorData.addSendRead(0xcc, 1, data_size);
            cmdReadSmartSensorData.addWaitIrq(); //wait for interrupt
            cmdReadSmartSensorData.addReadRegister(0x64);
            cmdReadSmartSensorData.addSendRead(0x10, 1, 5);
            cmdReadSmartSensorData.addSendImmmediate();

            boolean reset_image = false;
            // Counts down from max_count-1, so the loop ends on the max_count-th kept slice: with
            // max_count 3 it goes 2, 1, 0, then -1, and 3072 is returned.
            int slices = max_count-1;
            // Zeroed so bytes past total_data_size never hold data from an earlier call.
            Arrays.fill(collect_buffer, (byte)0);
            //cache the cmd
            byte[] doCommand1 = commandBuilder.commandArray();
            byte[] doCommand2 = cmdReadSmartSensorData.commandArray();
            while(!_cancel) {
                // reset_image starts false, so the first pass uses doCommand2 on the capture
                // started during init; a new capture is issued only after a slice is kept.
                if(reset_image) {
                    if(device.write(doCommand1, doCommand1.length) < 0) return -1;
                }
                else if(device.write(doCommand2, doCommand2.length) < 0) return -1;

                long time = System.currentTimeMillis();
                //******************************************************
                //* Wait for image to arrive
                //******************************************************
                int status;
                do {
                    status = device.getQueueStatus();
                    if(_cancel) return -1;
                    // The 500 ms limit restarts for each slice, so a slow sensor ends the whole
                    // collection with -1 instead of a partial size.
                    if((System.currentTimeMillis() - time) >= 500) return -1;
                } while(status < data_size + status_bytes);

                // Waiting for the full 1030 bytes first makes this read return the slice and its
                // status bytes together.
                if(device.read(smart_sensor_response, data_size + status_bytes) < 0) return -1;

                //******************************************************
                //* Status byte after the image data, bit 1: finger not present
                //******************************************************
                if((smart_sensor_response[data_size] & 0x02) != 0) {
                    // An empty first result is only reported as -2 to the caller's retry loop;
                    // listener callbacks are skipped on that path.
                    if(total_data_size == 0 && ignoreWhenFirstDataisZero)
                        return -2;

                    listener.onFingerPresent(collect_buffer, total_data_size);
                    listener.onFingerOff();
                    return total_data_size;
                }
                else {
                    //******************************************************
                    //* Keep the slice only when the finger moved enough
                    //******************************************************
                    int x_move = smart_sensor_response[data_size+1+SMART_SENS_DATA_X_TRANS_BYTE] * (((smart_sensor_response[data_size+1] & SMART_SENS_DATA_X_TRANS_SIGN) != 0) ? -1 : 1);
                    // y_move reads byte 1028 with its sign from bit 0x20 of byte 1025, as x_move
                    // reads byte 1029 with bit 0x10; both magnitudes are signed Java bytes.
                    int y_move = smart_sensor_response[data_size+1+SMART_SENS_DATA_Y_TRANS_BYTE] * (((smart_sensor_response[data_size+1] & SMART_SENS_DATA_Y_TRANS_SIGN) != 0) ? -1 : 1);

                    //******************************************************
                    //* Record image
                    //******************************************************
                    reset_image = y_move >= 3 || x_move > 0;
                    // Only enough movement keeps a slice: y_move of 3 or more, or any positive
                    // x_move. For example, x_move -2 with y_move 1 drops the slice, and the next
                    // pass re-reads without a new capture.
                    if(reset_image) {
                        // Copies the 1024 image bytes only, leaving out the status bytes, at the
                        // current end of the collected data.
                        System.arraycopy(smart_sensor_response, 0, collect_buffer, total_data_size, data_size);
                        total_data_size += data_size;
                        listener.onFingerPresent(collect_buffer, total_data_size);
                        slices--;
                        if(slices < 0) {
                            listener.onFingerOff();
                            return total_data_size;
                        }
                    }
                }
            }

            // Reached on cancel with whatever was kept; the caller checks _cancel and returns -1
            // anyway.
            listener.onFingerOff();
            return total_data_size;
        }
        return -1;
    }

    public long getFps()
    {
        return mFps;
    }
    /**
     * Pulses the reset output low then high with 10 ms pauses, waits for the interrupt and reads
     * one byte. It returns true only when that byte is 0xff and a following HW_ID register read
     * returns 0x1a; any write failure, queue status of -1 or 500 ms wait ends it with false.
     */
    private boolean reset()
    {
        boolean result = false;
        ByteArrayOutputStream reset_message = new ByteArrayOutputStream();
        reset_message.write(0x82);
        reset_message.write(0x00);
        reset_message.write(0x40);

        byte[] cmdToWrite = reset_message.toByteArray();
        if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0){

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted pause is only printed; the reset sequence still goes on.
                e.printStackTrace();
            }
            // Reuses the same three-byte array and changes only the value byte, so the second
            // write raises the output driven low by the first.
            cmdToWrite[1] = 0x40;
            if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Fpc1080CommandBuilder commandBuilder = new Fpc1080CommandBuilder();
                commandBuilder.addWaitIrq(); //wait for interrupt
                // No zero padding and one byte read back, so the queue check below waits for
                // exactly that byte.
                commandBuilder.addSendRead(0x64, 0, 1);

                cmdToWrite = commandBuilder.commandArray();
                if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0)
                {
                    long time = System.currentTimeMillis();
                    int status;
                    do {
                        status = FtdiDevice.getDeviceHandle().getQueueStatus();
                        if(status == -1)
                            return result;
                        if((System.currentTimeMillis() - time) >= 500)
                            return result;
                    } while(status == 0);

                    byte[] data = new byte[1];
                    if(FtdiDevice.getDeviceHandle().read(data, 1) >= 0)
                    {
                        // The hardware id is only queried after this byte matches; any other value
                        // leaves the result false.
                        if(data[0] == (byte)0xff)
                        {
                            commandBuilder.clear();
                            commandBuilder.addReadRegister(commandBuilder.HW_ID);

                            cmdToWrite = commandBuilder.commandArray();
                            if (FtdiDevice.getDeviceHandle().write(cmdToWrite, cmdToWrite.length) >= 0)
                            {
                                time = System.currentTimeMillis();
                                do {
                                    status = FtdiDevice.getDeviceHandle().getQueueStatus();
                                    if(status == -1)
                                        return result;
                                    if((System.currentTimeMillis() - time) >= 500)
                                        return result;
                                } while(status == 0);

                                // Expected hardware id
                                if(FtdiDevice.getDeviceHandle().read(data, 1) >= 0)
                                    if(data[0] == 0x1a)
                                        result = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}

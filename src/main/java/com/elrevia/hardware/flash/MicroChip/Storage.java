/*
 * Exposes a USB-attached flash chip as a small file store, sending ReadFlashCommand and
 * WriteFlashCommand objects over the device and connection given to setConnection. open() loads
 * the file description table from the first 8192 bytes of flash. File handles are descriptor
 * indices, and each descriptor supplies the flash offset and size for that file. Each file write
 * is read back, compared and retried up to TOTAL_RETRY times, and marks the table dirty so that
 * close() writes it back with the same check. Serial number and device ID are each stored as two
 * copies at separate offsets and are returned only when both copies match.
 */
package com.elrevia.hardware.flash.MicroChip;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.elrevia.hardware.flash.IStorage;
import com.elrevia.software.filesystem.FileDescriptionTable;
import com.elrevia.software.patterns.ICommand;

import java.security.Key;
import java.util.Arrays;

public final  class Storage implements IStorage {
    /**
     * Number of write-then-verify attempts made by writeMBR and both write methods before they
     * give up.
     */
    final static int TOTAL_RETRY = 5;
    private UsbDevice _usbDevice = null;
    private UsbDeviceConnection _usbDeviceConnection = null;
    private FileDescriptionTable _fsTable = null;
    /**
     * Dirty flag for the table: set by the write methods and deleteFile, and cleared by close()
     * after it tries writeMBR.
     */
    boolean _refreshFileDescriptionTable = false;
    /**
     * Diagnostic counters that are only logged. Being static, they are shared by every Storage
     * instance: total write requests, total failed attempts, and the most failed attempts seen in
     * one request.
     */
    static int _writeRequestTotal = 0;
    static int _writeCounterTotal = 0;
    static int _writeCounterMax = 0;

    /**
     * Leaves the device, connection and table null, so setConnection and then open() must run
     * before any other method.
     */
    public Storage(Context ac) {

    }


    /**
     * Loads the file table from the first 8192 bytes of flash. A failed read returns false;
     * the table is then parsed from a zero-filled buffer.
     */
    private boolean readMBR() {
        byte[] temp = new byte[8192];
        // exec returns an Object holding a byte count. It is cast and then unboxed in the
        // comparisons below.
        Integer bytes = (Integer) new ReadFlashCommand(_usbDevice, _usbDeviceConnection).exec(0, temp, temp.length);

        if (bytes < 0) {
            Log.i("[FQ][DEBUG][LIB]", "Storage::readMBR::ERROR and reset!!");
            Arrays.fill(temp, (byte) 0);
        }

        _fsTable = new FileDescriptionTable();
        _fsTable.readFromBuffer(temp, 0);
        return bytes >= 0;
    }

    /**
     * Writes the table at offset 0, reads it back and compares, for up to TOTAL_RETRY attempts.
     * The result is false when all five attempts fail.
     */
    private boolean writeMBR() {
        // The serialized table is both the data written at offset 0 and the reference the
        // read-back is compared against.
        byte[] temp = _fsTable.toByteArray();

        int writeCounter = 0;
        _writeRequestTotal++;
        ICommand command = null;

        while (writeCounter<TOTAL_RETRY) {

            Long time0 = System.currentTimeMillis();
            command = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
            Integer buffWrite = (Integer)command.exec(0, temp, temp.length);
            Long timeW = System.currentTimeMillis() - time0;

            byte[] buffRead = new byte[temp.length];
            command = new ReadFlashCommand(_usbDevice, _usbDeviceConnection);
            Integer buffRead2 = (Integer)command.exec(0, buffRead,temp.length);

            Long timeR = System.currentTimeMillis() - time0 - timeW;

            // The read-back buffer has the same length as the table, so Arrays.equals compares
            // every byte that was written.
            boolean isContentEqual = Arrays.equals(temp, buffRead);
            boolean isValueLengthOK = !buffWrite.equals(buffRead2);

            // A count mismatch between write and read is reported first, and the content is judged
            // only when both counts agree.
            if(isValueLengthOK) {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeMBR==> buffer size ERROR ["+buffWrite+"/"+buffRead2+"]");
            }
            else if(isContentEqual) {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeMBR==> SUCCESS ["+timeW+"/"+timeR+"], size=" + buffWrite);
                break;
            }
            else {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeMBR==> buffer content ERROR!!");
            }

            // Reached only by failed attempts, because a verified attempt breaks out above. For
            // example, success on the third try leaves writeCounter at 2 and adds 2 to this total.
            _writeCounterTotal++;
            Log.i("[FQ][DEBUG][LIB]","Storage::writeMBR==> ["+writeCounter+"] times!");

            writeCounter++;
        }

        // Keeps the most failed attempts seen in a single request; 5 means that request failed
        // completely.
        if(writeCounter>_writeCounterMax) {
            _writeCounterMax = writeCounter;
        }

        Log.i("[FQ][DEBUG][LIB]","Storage::writeMBR::reWriteMax=["+_writeCounterMax+"], reWriteTotal=["+_writeCounterTotal+"], writeTotal=["+_writeRequestTotal+"]");

        return writeCounter < TOTAL_RETRY;
    }

    @Override
    public boolean open() {
        return readMBR();
    }

    @Override
    public boolean close() {
        boolean ret = true;

        // The table is written only when something changed it. The flag is cleared even when
        // writeMBR fails, so a second close() does not try again.
        if (_refreshFileDescriptionTable) {
            ret = writeMBR();
            _refreshFileDescriptionTable = false;
        }

        return ret;
    }

    @Override
    public boolean exists(String filename) {
        return _fsTable.exists(filename);
    }

    @Override
    public int openFile(String filename, boolean forWrite) {
        // The lookup returns null when the name is not in the table, and the method then returns
        // -1.
        FileDescriptionTable.FileDescriptor fp = _fsTable.getFileDescriptor(filename);
        int ret = -1;

        if (fp != null) {
            fp._filename = filename;
            // The descriptor's index serves as the handle that the read, write and size methods
            // pass to getByIndex.
            ret = fp._index;
        }
        return ret;
    }

    @Override
    public boolean closeFile(int fpHandle) {
        boolean ret = true;
        FileDescriptionTable.FileDescriptor fp = _fsTable.getByIndex(fpHandle);

        if (fp == null) {
            ret = false;
        } else {
            // Stamps the magic pair that deleteFile zeroes. The change reaches flash at close()
            // only if a write or delete has set the refresh flag.
            fp._magic1 = FileDescriptionTable.MAGIC_NUMBER1;
            fp._magic2 = FileDescriptionTable.MAGIC_NUMBER2;
        }

        return ret;
    }

    @Override
    public int read(int fpHandle, byte[] data, boolean fastRead) {
        FileDescriptionTable.FileDescriptor fp = _fsTable.getByIndex(fpHandle);
        // Reads data.length bytes starting at the file's flash offset and returns the count
        // reported by the read command.
        return (Integer) new ReadFlashCommand(_usbDevice, _usbDeviceConnection).exec(fp._offset, data, data.length);
    }

    @Override
    public int read(int fpHandle, byte[] data, int len, boolean fastRead) {
        FileDescriptionTable.FileDescriptor fp = _fsTable.getByIndex(fpHandle);
        // Same as the method above, but reads only len bytes, so data must hold at least len
        // bytes.
        return (Integer) new ReadFlashCommand(_usbDevice, _usbDeviceConnection).exec(fp._offset, data, len);
    }

    @Override
    public int write(int fpHandle, byte[] data) {
        // 8192 bytes is the largest single write. Larger data returns -1 before the size or the
        // refresh flag is touched.
        if(data.length > 8192)
            return -1;

        _refreshFileDescriptionTable = true;
        FileDescriptionTable.FileDescriptor fp = _fsTable.getByIndex(fpHandle);
        // The recorded size and the refresh flag change before any write is tried, so they stay
        // changed even if every attempt fails.
        fp._fileSize = data.length;

        Integer bytes_to_read = 0;

        _writeRequestTotal++;

        int writeCounter = 0;
        while (writeCounter<TOTAL_RETRY) {
            byte[] buffRead = new byte[data.length];

            Long time0 = System.currentTimeMillis();
            ICommand writeCommand = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
            bytes_to_read = (Integer)writeCommand.exec(fp._offset, data, data.length);
            Long timeW = System.currentTimeMillis() - time0;

            // Reads back through read() at the same descriptor offset, into a fresh buffer on each
            // attempt.
            Integer buffRead2 = read(fpHandle, buffRead,data.length,false);
            Long timeR = System.currentTimeMillis() - time0 - timeW;

            boolean isContentEqual = Arrays.equals(data, buffRead);
            boolean isValueLengthOK = !bytes_to_read.equals(buffRead2);

            if(isValueLengthOK) {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeNML==> buffer size ERROR ["+bytes_to_read+"/"+buffRead2+"]");
            }
            else if(isContentEqual) {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeNML==> SUCCESS ["+timeW+"/"+timeR+"], size=" + bytes_to_read);
                break;
            }
            else {
                Log.i("[FQ][DEBUG][LIB]","Storage::writeNML==> buffer content ERROR!!");
            }

            _writeCounterTotal++;
            Log.i("[FQ][DEBUG][LIB]","Storage::writeNML==> ["+writeCounter+"] times!");

           writeCounter++;
        }

        if(writeCounter>_writeCounterMax) {
            _writeCounterMax = writeCounter;
        }

        Log.i("[FQ][DEBUG][LIB]","Storage::writeNML::reWriteMax=["+_writeCounterMax+"], reWriteTotal=["+_writeCounterTotal+"], writeTotal=["+_writeRequestTotal+"]");
        // Returns the count from the verified attempt, or -1 when every attempt fails.
        return writeCounter < TOTAL_RETRY ? bytes_to_read : -1;
    }

    @Override
    public int write(int fpHandle, byte[] data, int offset, int len) {
        if (len > 8192)
            return -1;

        _refreshFileDescriptionTable = true;
        FileDescriptionTable.FileDescriptor fp = _fsTable.getByIndex(fpHandle);
        fp._fileSize = len;

        // Copies only the slice to be written. If offset + len runs past the end of data,
        // Arrays.copyOfRange pads the copy with zeros.
        byte[] temp_buffer = Arrays.copyOfRange(data, offset, offset + len);
        Integer bytes_to_read = 0;

        _writeRequestTotal++;

        int counter = 0;
        while (counter < TOTAL_RETRY) {
            byte[] buffRead = new byte[len];

            Long time0 = System.currentTimeMillis();
            ICommand writeCommand = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
            // Writes the slice at the file's descriptor offset, not at the offset argument, which
            // only selects where the slice starts in data.
            bytes_to_read = (Integer) writeCommand.exec(fp._offset, temp_buffer, len);
            Long timeW = System.currentTimeMillis() - time0;

            Integer buffRead2 = read(fpHandle, buffRead, len, false);
            Long timeR = System.currentTimeMillis() - time0 - timeW;

            boolean isContentEqual = Arrays.equals(temp_buffer, buffRead);
            boolean isValueLengthOK = !bytes_to_read.equals(buffRead2);

            if (isValueLengthOK) {
                Log.i("[FQ][DEBUG][LIB]", "Storage::writeOff==> buffer SIZE ERROR [" + bytes_to_read + "/" + buffRead2 + "]");
            } else if (isContentEqual) {
                Log.i("[FQ][DEBUG][LIB]", "Storage::writeOff==> SUCCESS [" + timeW + "/" + timeR + "]");
                break;
            } else {
                Log.i("[FQ][DEBUG][LIB]", "Storage::writeOff==> buffer CONTENT ERROR!!");
            }

            _writeCounterTotal++;
            Log.i("[FQ][DEBUG][LIB]", "Storage::writeOff==> [" + counter + "] times!");

            counter++;
        }

        if(counter>_writeCounterMax) {
            _writeCounterMax = counter;
        }

        Log.d("[FQ][DEBUG][LIB]","Storage::writeOff::reWriteMax=["+_writeCounterMax+"], reWriteTotal=["+_writeCounterTotal+"], writeTotal=["+_writeRequestTotal+"]");
        // Returns the write command's count from the verified attempt, or -1 after five failures.
        return counter < TOTAL_RETRY ? bytes_to_read : -1;
    }

    @Override
    public int getFileSize(int fpHandle) {
        // Returns the size recorded by the last write to this handle, including a write that
        // failed verification.
        return _fsTable.getByIndex(fpHandle)._fileSize;
    }

    @Override
    public void deleteFile(String filename) {
        FileDescriptionTable.FileDescriptor fp = _fsTable.getFileDescriptor(filename);

        if (fp != null) {
            _refreshFileDescriptionTable = true;
            // Zeroing both magic values is how an entry is removed. The flag set above makes
            // close() persist it.
            fp._magic1 = 0;
            fp._magic2 = 0;

        }
    }

    @Override
    public void setConnection(Object... args) {
        // args must hold a UsbDevice at index 0 and a UsbDeviceConnection at index 1, or the casts
        // throw.
        _usbDevice = (UsbDevice) args[0];
        _usbDeviceConnection = (UsbDeviceConnection) args[1];
    }

    @Override
    public Key getKey() {
        // Returns the key carried in the table that open() read.
        return _fsTable._key;
    }

    @Override
    public boolean setSerialNumber(byte[] data) {
        ICommand command = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
        // Writes the same bytes to two separate offsets. The second write runs only if the first
        // reports a positive count.
        int bytes_wrote = (Integer) command.exec(917504, data, data.length);
        if (bytes_wrote > 0) {
            bytes_wrote = (Integer) command.exec(983040, data, data.length);
            if (bytes_wrote > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getSerialNumber() {
        ICommand command = new ReadFlashCommand(_usbDevice, _usbDeviceConnection);
        byte[] data1 = new byte[20];
        byte[] data2 = new byte[20];
        // Reads 20 bytes from each copy. new String keeps every byte, including any zeros after
        // the stored value.
        int bytes_read = (Integer) command.exec(917504, data1, data1.length);
        if (bytes_read > 0) {
            bytes_read = (Integer) command.exec(983040, data2, data2.length);
            if (bytes_read > 0) {
                // A mismatch between the two copies returns null, the same result as a failed
                // read.
                if (Arrays.equals(data1, data2))
                    return new String(data1);
            }
        }

        return null;
    }

    @Override
    public boolean setDeviceId(byte[] data) {
        ICommand command = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
        // Uses the same two-copy scheme as setSerialNumber, at its own pair of offsets.
        int bytes_wrote = (Integer) command.exec(925696, data, data.length);
        if (bytes_wrote > 0) {
            bytes_wrote = (Integer) command.exec(991232, data, data.length);
            if (bytes_wrote > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getDeviceId() {
        ICommand command = new ReadFlashCommand(_usbDevice, _usbDeviceConnection);
        byte[] data1 = new byte[40];
        byte[] data2 = new byte[40];
        // Reads 40 bytes from each copy and returns a string only when both copies are identical.
        int bytes_read = (Integer) command.exec(925696, data1, data1.length);
        if (bytes_read > 0) {
            bytes_read = (Integer) command.exec(991232, data2, data2.length);
            if (bytes_read > 0) {
                if (Arrays.equals(data1, data2))
                    return new String(data1);
            }
        }

        return null;
    }

    @Override
    public int writeFlash(int flashOffset, byte[] data, int len) {
        ICommand command = new WriteFlashCommand(_usbDevice, _usbDeviceConnection);
        // Writes the bytes unchanged, with no retry, no read-back check and no change to the
        // table.
        int bytes_wrote = (Integer)(command.exec(flashOffset, data, len));
        return bytes_wrote;
    }

    @Override
    public int readFlash(int flashOffset, byte[] data, int len) {
       ICommand command = new ReadFlashCommand(_usbDevice, _usbDeviceConnection);
       int bytes_read = (Integer) (command.exec(flashOffset, data, len));
       return bytes_read;
    }



}

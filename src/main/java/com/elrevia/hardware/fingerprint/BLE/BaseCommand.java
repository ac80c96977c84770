/*
 * Builds one request packet for the fingerprint reader, sends it through an IConnectionPool and
 * parses the reply. The constructor appends the signature and a subclass constructor appends the
 * command. Callers must then append the data length and the payload in that order, because every
 * setter only appends to send. execute() runs call() on the command's own pool and waits for it;
 * call() registers both listeners, writes the packet and, for a blocking command, waits on lock
 * until a reply, an error, a disconnect or the timeout. Replies collect in result and are read at
 * the fixed offsets of the layout below.
 */
package com.elrevia.hardware.fingerprint.BLE;

import android.content.Context;
import android.os.ConditionVariable;

import com.elrevia.hardware.IFingerprintDevice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Package Structure
 |----------|------------|---------------|------------------------------|--------------|
 | signature| command    | data length   | error code (response only)   | data         |
 | 4 bytes  | 2 bytes    | 2 bytes       | 1 byte                       | N bytes      |
 signature	    Command.WRITE_SIGNATURE for outgoing packets
 */
class BaseCommand implements Callable<Void>
{
    /**
     * Reply bytes appended by the default receive listener; it stays empty when no reply arrives,
     * which getResultCode() reports as FAILED_TO_SEND.
     */
    protected ByteArrayBuffer result = new ByteArrayBuffer(0);
    /**
     * Outgoing packet, filled in append order: signature, command, length, payload; requests carry
     * no error-code byte.
     */
    protected ByteArrayBuffer send = new ByteArrayBuffer(0);
    private long commandTimeout;
    /**
     * Each command has its own pool, so call() runs off the caller's thread while execute() still
     * waits for it.
     */
    private ExecutorService pool = Executors.newCachedThreadPool();
    private boolean isSetCommandTimeout = false;
    protected ConditionVariable lock = new ConditionVariable();

    /**
     * A disconnect or an error opens lock so a waiting call() stops without a reply, leaving
     * result as whatever had arrived.
     */
    private ConnectionListener connectionListener = new ConnectionListener()
    {
        @Override
        public void onAlreadyConnected(IFingerprintDevice device)
        {
            Util.LOG("alreadyConnected");
        }

        @Override
        public void onDisConnection()
        {
            Util.LOG("onDisConnection");
            lock.open();
        }

        @Override
        public void onConnectioned(IFingerprintDevice device)
        {
            Util.LOG("onConnectioned");
        }

        @Override
        public void onError(ErrorCode resultCode, String errorMessage)
        {
            Util.LOG("resultCode = " + resultCode);
            lock.open();
        }
    };
    private DataReceiverListener dataReceiverListener = new DataReceiverListener()
    {
        @Override
        public void onError(ErrorCode resultCode, String errorMessage)
        {
            Util.LOG("resultCode = " + resultCode);
            lock.open();
        }

        @Override
        public void onReceive(byte[] bytes)
        {
            Util.LOG("bytes = " + bytes.length);
            Util.LOG("recv end:" + Util.byte2string(bytes));
            // The pool hands over whole replies (RecvDataProcess), so one reply releases the waiting call().
            result.append(bytes, 0, bytes.length);
            lock.open();
        }
    };
    protected IConnectionPool connectionPool;
    private boolean isBlockCommand = true;

    public BaseCommand(IConnectionPool connectionPool)
    {
        this.connectionPool = connectionPool;
        setSignature();
    }

    protected DataReceiverListener getDataReceiverListener()
    {
        return dataReceiverListener;
    }

    /**
     * Waits for call() to finish, then returns the code read from the reply. Because the return
     * sits in finally, an interrupt or execution failure is only logged and still yields
     * getResultCode(). That is FAILED_TO_SEND when nothing arrived, as with a non-blocking command
     * that returns straight after writing.
     */
    public CommandResultCode execute(Context context)
    {
        try
        {
            Future<Void> f = pool.submit(this);
            f.get();
        }
        catch (Exception e)
        {
            Util.LOG(e);
        }finally
        {
            return getResultCode();
        }
    }

    /**
     * Byte 8 is the reply's error code, taken as an ordinal of CommandResultCode: 0 gives SUCCESS,
     * 4 gives VERIFY_FAIL. An empty reply throws on the read, and a negative byte or a value of 6
     * or more throws on the array index; both map to FAILED_TO_SEND.
     */
    public CommandResultCode getResultCode()
    {
        CommandResultCode code = null;
        try
        {
            int i = result.byteAt(8);
            code = CommandResultCode.values()[i];
        }catch (Exception e)
        {
            Util.LOG(e.getMessage());
            code = CommandResultCode.FAILED_TO_SEND;
        }
        return code;
    }

    /**
     * Appends the first two bytes of Util.int2byte's output; it must follow the signature and
     * precede setDataSize().
     */
    protected void setCommand(short command)
    {
        byte[] b = Util.int2byte(command);
        send.append(b, 0, 2);
        Util.LOG(Util.byte2string(b));
    }

    /**
     * Makes call() wait at most this many milliseconds instead of indefinitely; with no reply by
     * then, result stays empty.
     */
    protected void setCommandTimeout(long millisecond)
    {
        isSetCommandTimeout = true;
        commandTimeout = millisecond;
    }

    private void setSignature()
    {
        byte[] b = Util.int2byte(Command.WRITE_SIGNATURE);
        send.append(b, 0, 4);
    }

    /**
     * Declares the payload length in two bytes. Callers pass the count of payload bytes they
     * append next, e.g. 2 for enrolment's finger number and try count.
     */
    public void setDataSize(int count)
    {
        byte[] b = Util.int2byte(count);
        send.append(b, 0, 2);
    }

    /**
     * Reads the two-byte length field at reply offsets 6 and 7.
     */
    public int getDataSize()
    {
        return Util.byte2int(new byte[]{(byte) result.byteAt(6), (byte) result.byteAt(7)});
    }

    /**
     * Copies getDataSize() bytes starting at offset 9, just past the error code.
     */
    public byte[] getData()
    {
        byte[] data = new byte[getDataSize()];
        Util.arraycopy(result.buffer(), 9, data, 0, data.length);
        return data;
    }

    public void setBlockCommand(boolean isBlockCommand)
    {
        this.isBlockCommand = isBlockCommand;

    }

    public boolean isBlockCommand()
    {
        return isBlockCommand;
    }

    @Override
    public Void call()
    {
        try
        {
            connectionPool.addListener(getDataReceiverListener());
            connectionPool.addListener(connectionListener);

            Util.LOG("send st:" + Util.byte2string(send.toByteArray()));
            boolean isWrite = connectionPool.write(send.toByteArray());
            Util.LOG("isWrite = " + isWrite);
            // A non-blocking command returns right after writing and keeps both listeners
            // registered, since finally removes them only for blocking commands; its own receiver
            // has to handle the reply.
            if(!isBlockCommand())return null;//非阻塞方式

            // A failed write skips the wait, so execute() reports from an empty reply.
            if(isWrite)
            {
                if (isSetCommandTimeout)
                {
                    lock.block(commandTimeout);
                } else
                {
                    lock.block();
                }
            }
        }catch(Exception e)
        {
            Util.LOG(e.getMessage());
        }
        finally
        {
            Util.LOG("removeListener");
            if(isBlockCommand()){
                connectionPool.removeListener(connectionListener);
                connectionPool.removeListener(getDataReceiverListener());
            }
            // Leaves the condition open even when nothing opened it, for instance after a timeout
            // or a failed write.
            lock.open();
            Util.LOG("finally");
        }
        return null;
    }

    /**
     * Same decoding as getResultCode(), but on a reply handed in directly, for receivers that do
     * not fill result.
     */
    public CommandResultCode getResultCode(byte[] _result)
    {
        CommandResultCode code = null;
        try
        {
            int i = _result[8];
            code = CommandResultCode.values()[i];
        }catch (Exception e)
        {
            Util.LOG(e.getMessage());
            code = CommandResultCode.FAILED_TO_SEND;
        }
        return code;
    }
}

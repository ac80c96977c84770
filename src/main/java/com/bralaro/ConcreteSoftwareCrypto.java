/*
 * Performs RSA encryption and decryption in fixed-size chunks on a single background thread. It
 * hands back a Future whose Variable starts with an ErrorCode and, on success, carries the output
 * bytes. Each public overload funnels into one of two Callables through execute. Execute first
 * checks the device license and, if it is not clear, submits a task that only reports the license
 * error. When no key is passed, the callable fetches the public or private key from its
 * SocialNetwork helper at run time, and it reports percentage progress to an optional IListener
 * from the worker thread.
 */
package com.bralaro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Instances share the static single-thread pool, so tasks from every instance run one at a time in
 * submission order.
 */
class ConcreteSoftwareCrypto extends Crypto {

    /**
     * Plaintext bytes fed to each doFinal call when encrypting; 300 input bytes become two
     * 117-byte chunks plus a 66-byte tail, each encrypted as a separate block.
     */
    private static final int READ_SEGMENT_NUM = 117;
    private static final int READ_SEGMENT_OFFSET = READ_SEGMENT_NUM;
    /**
     * Decryption walks its input in 128-byte steps, so a 384-byte input is three blocks with no
     * tail.
     */
    private static final int SIGN_SEGMENT_NUM = 128;

    private Context context;
    /**
     * Source of the default keys, queried inside the callables whenever the key argument is null.
     */
    private SocialNetwork socialNetwork;//ConcreteSoftwareCrypto的说话窗口

    public ConcreteSoftwareCrypto(Context context) {
        this.context = context;
        socialNetwork = new SocialNetwork(context);
    }

    //加解密的线程池
    private static ExecutorService _pool = Executors.newSingleThreadExecutor();

    //public 接口

    @Override
    public Future<Variable> encrypt(Key key, byte[] plain, IListener listener) {
        EncryptCallable callable = new EncryptCallable(listener, key, plain);
        return execute(callable);
    }

    @Override
    public Future<Variable> encrypt(Key key, byte[] plain, int offset, int size, IListener listener) {
        // Copies the slice now, on the caller's thread, so the task works on a snapshot; an offset
        // or size outside plain throws IndexOutOfBoundsException here rather than inside the
        // Future.
        byte[] rawbytes = new byte[size];
        System.arraycopy(plain, offset, rawbytes, 0, size);
        return encrypt(key, rawbytes, listener);
    }

    @Override
    public Future<Variable> decrypt(Key key, byte[] cipher, IListener listener) {
        DecryptCallable callable = new DecryptCallable(listener, key, cipher);
        return execute(callable);
    }

    @Override
    public Future<Variable> decrypt(Key key, byte[] cipher, int offset, int size, IListener listener) {
        byte[] rawbytes = new byte[size];
        System.arraycopy(cipher, offset, rawbytes, 0, size);
        return decrypt(key, rawbytes, listener);
    }

    @Override
    public Future<Variable> encrypt(byte[] plain, IListener listener) {
        // A null key makes EncryptCallable look up the stored public key when the task runs.
        return encrypt(null, plain, listener);
    }

    @Override
    public Future<Variable> encrypt(byte[] plain, int offset, int size, IListener listener) {
        return encrypt(null, plain, offset, size, listener);
    }

    @Override
    public Future<Variable> decrypt(byte[] cipher, IListener listener) {
        return decrypt(null, cipher, listener);
    }

    @Override
    public Future<Variable> decrypt(byte[] cipher, int offset, int size, IListener listener) {
        return decrypt(null, cipher, offset, size, listener);
    }

    //private method

    private Future<Variable> execute(final Callable callable) {
        // The license is checked at submit time, not when the task runs; a failing status still
        // yields a Future, so callers see both outcomes through get().
        final ErrorCode licenseErrorCode = BiometricsDeviceManager.getInstance(context).getLicenseStatus();
        if (licenseErrorCode == ErrorCode.NoError) {
            return _pool.submit(callable);
        }
        // The replacement task ignores the requested operation, makes no listener callback and
        // returns a Variable holding only the license ErrorCode.
        return _pool.submit(new Callable<Variable>() {
            @Override
            public Variable call() throws Exception {
                Variable resuVariable = new Variable();
                Variable.push(resuVariable, licenseErrorCode);
                return resuVariable;
            }
        });
    }

    /**
     * Encrypts rawData with key, or with the stored public key when key is null, reusing one
     * Variable for every progress update and the final result.
     */
    private class EncryptCallable implements Callable<Variable> {
        private IListener listener;
        private Key key; //public key
        private byte[] rawData;

        public EncryptCallable(IListener _listener, Key _key, byte[] data) {
            listener = _listener;
            key = _key;
            rawData = data;
        }

        @Override
        public Variable call() { //进行加密

            // The lookup result is read as an ErrorCode and then, on success, the Key; on failure
            // the popped code is put back at index 0 and that Variable becomes the task's result.
            if (key == null) { //获取公钥
                Variable getPublicKeyResultVariable = socialNetwork.getSecurityInfo(SecurityInfo.public_key);
                ErrorCode public_key_get_errorCode = (ErrorCode) Variable.pop(getPublicKeyResultVariable);
                if (public_key_get_errorCode != ErrorCode.NoError) {
                    Variable.insert(0, getPublicKeyResultVariable, public_key_get_errorCode);
                    return getPublicKeyResultVariable;
                }
                key = (Key) Variable.pop(getPublicKeyResultVariable);
            }
            Variable returnVariable = new Variable();

            ByteArrayOutputStream writeOutputStream = null;
            try {
                //计算出有多少段
                int count = rawData.length / READ_SEGMENT_NUM;
                //读取串流需要的字节组
                byte[] readBuffer = new byte[READ_SEGMENT_NUM];
                //写出的串流
                writeOutputStream = new ByteArrayOutputStream();
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                //---------------------安全的分段加密比特串----------------------
                //已经被读取的量
                int finishRead = 0;
                int lastProgress = 0;
                for (int i = 0; i < count; ++i) {
                    //当前的进度
                    if (listener != null) {
                        // Progress runs one below the true share so only the final update reports
                        // 100; with count 4 the loop sends 24, 49, 74 and 99. Values not above
                        // lastProgress are dropped, so with 200 chunks the first step computes
                        // round(0.5) - 1 = 0 and sends nothing, and input shorter than one chunk
                        // gets no loop update at all.
                        int progress = (int) Math.round(((i + 1) * 1.0 / count) * 100) - 1;
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            // Cleared so each update carries just error code, event code and
                            // percentage, in the order CryptoListener.onUpdate pops them, whatever
                            // the listener left behind.
                            returnVariable.clear();
                            Variable.push(returnVariable, ErrorCode.NoError);
                            Variable.push(returnVariable, EventCode.Progress);
                            Variable.push(returnVariable, progress);
                            listener.onUpdate(returnVariable);
                        }
                    }
                    //将当前段的消息拷贝到数组
                    System.arraycopy(rawData, finishRead, readBuffer, 0, readBuffer.length);
                    // Each chunk gets its own doFinal and so its own RSA block; doFinal returns
                    // the cipher to its initialized state, which lets the same instance handle the
                    // next chunk.
                    byte[] cipherBytes = cipher.doFinal(readBuffer);
                    writeOutputStream.write(cipherBytes, 0, cipherBytes.length);
                    finishRead += READ_SEGMENT_OFFSET;
                }
                //-----------------------------------------------------------
                //读取了余数部分的消息
                int lastNum = rawData.length - finishRead;
                // The tail shorter than a full chunk is encrypted on its own; when the length is
                // an exact multiple of 117 nothing remains and no extra block is written.
                if (lastNum > 0) {
                    byte[] tmpBuffer = new byte[lastNum];
                    System.arraycopy(rawData, finishRead, tmpBuffer, 0, lastNum);
                    byte[] cipherBytes = cipher.doFinal(tmpBuffer);
                    writeOutputStream.write(cipherBytes, 0, cipherBytes.length);
                }
                // A final 100 is sent even when the input was empty or the loop sent no update.
                if (listener != null) { //100
                    returnVariable.clear();
                    Variable.push(returnVariable, ErrorCode.NoError);
                    Variable.push(returnVariable, EventCode.Progress);
                    Variable.push(returnVariable, 100);
                    listener.onUpdate(returnVariable);
                }
                writeOutputStream.flush();
                // The success result is NoError followed by all cipher blocks concatenated in
                // input order.
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.NoError);
                Variable.push(returnVariable, writeOutputStream.toByteArray());
                return returnVariable;
            } catch (InvalidKeyException e) {
                // Each caught exception maps to the ErrorCode of the same name, and the result
                // carries only that code, with no partial output.
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.InvalidKeyException);
                return returnVariable;
            } catch (NoSuchAlgorithmException e) {
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.NoSuchAlgorithmException);
                return returnVariable;
            } catch (NoSuchPaddingException e) {
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.NoSuchPaddingException);
                return returnVariable;
            } catch (IllegalBlockSizeException e) {
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.IllegalBlockSizeException);
                return returnVariable;
            } catch (BadPaddingException e) {
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.BadPaddingException);
                return returnVariable;
            } catch (IOException e) {
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.IOException);
                return returnVariable;
            } finally {
                // If close throws, an IOException code replaces whatever result the try or a catch
                // was returning.
                try {
                    if (writeOutputStream != null) {
                        writeOutputStream.close();
                    }
                } catch (IOException e) {
                    returnVariable.clear();
                    Variable.push(returnVariable, ErrorCode.IOException);
                    return returnVariable;
                }
            }
        }
    }

    /**
     * Mirrors EncryptCallable, using DECRYPT_MODE, the stored private key when key is null, and
     * 128-byte input blocks.
     */
    private class DecryptCallable implements Callable<Variable> {
        private IListener listener;
        private Key key;  //private key
        private byte[] rawData;

        public DecryptCallable(IListener _listener, Key _key, byte[] data) {
            listener = _listener;
            key = _key;
            rawData = data;
        }

        @Override
        public Variable call() {
            if (key == null) {
                Variable getPrivateKeyResultVariable = socialNetwork.getSecurityInfo(SecurityInfo.private_key);
                ErrorCode private_key_get_errorCode = (ErrorCode) Variable.pop(getPrivateKeyResultVariable);
                if (private_key_get_errorCode != ErrorCode.NoError) {
                    Variable.insert(0, getPrivateKeyResultVariable, private_key_get_errorCode);
                    return getPrivateKeyResultVariable;
                }
                key = (Key) Variable.pop(getPrivateKeyResultVariable); //获取私钥
            }
            ByteArrayOutputStream writeOutputStream = null;
            try {
                // Declared inside try, so each catch below builds its own Variable for the error
                // result.
                Variable returnVariable = new Variable();
                int count = rawData.length / SIGN_SEGMENT_NUM;
                //读取串流需要的字节组
                byte[] readBuffer = new byte[SIGN_SEGMENT_NUM];
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                writeOutputStream = new ByteArrayOutputStream();
                //已经被读取的量
                int finishRead = 0;
                int lastProgress = 0;
                // Progress follows the same rule as in EncryptCallable, counted over 128-byte
                // blocks.
                for (int i = 0; i < count; ++i) {  //分段读取数据
                    if (listener != null) {
                        int progress = (int) Math.round(((i + 1) * 1.0 / count) * 100) - 1;
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            returnVariable.clear();
                            Variable.push(returnVariable, ErrorCode.NoError);
                            Variable.push(returnVariable, EventCode.Progress);
                            Variable.push(returnVariable, progress);
                            listener.onUpdate(returnVariable);
                        }
                    }
                    //将当前段的消息拷贝到数组
                    System.arraycopy(rawData, finishRead, readBuffer, 0, readBuffer.length);
                    byte[] cipherBytes = cipher.doFinal(readBuffer);
                    writeOutputStream.write(cipherBytes, 0, cipherBytes.length);
                    // Advances by readBuffer.length, which equals SIGN_SEGMENT_NUM, so block i
                    // starts at byte i * 128.
                    finishRead += readBuffer.length;
                }
                //读取了余数部分的消息
                int lastNum = rawData.length - finishRead;
                // Bytes left after the last full 128-byte block go to one more doFinal; if it
                // rejects them with IllegalBlockSizeException or BadPaddingException, the catch
                // below turns that into the matching code.
                if (lastNum > 0) {
                    byte[] tmpBuffer = new byte[lastNum];
                    System.arraycopy(rawData, finishRead, tmpBuffer, 0, lastNum);
                    byte[] cipherBytes = cipher.doFinal(tmpBuffer);
                    writeOutputStream.write(cipherBytes, 0, cipherBytes.length);
                }
                if (listener != null) { //100%
                    returnVariable.clear();
                    Variable.push(returnVariable, ErrorCode.NoError);
                    Variable.push(returnVariable, EventCode.Progress);
                    Variable.push(returnVariable, 100);
                    listener.onUpdate(returnVariable);
                }
                writeOutputStream.flush();
                returnVariable.clear();
                Variable.push(returnVariable, ErrorCode.NoError);
                // Output is the decrypted bytes of all blocks joined in order.
                Variable.push(returnVariable, writeOutputStream.toByteArray());
                return returnVariable;
            } catch (InvalidKeyException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.InvalidKeyException);
                return returnVariable;
            } catch (NoSuchAlgorithmException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.NoSuchAlgorithmException);
                return returnVariable;
            } catch (NoSuchPaddingException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.NoSuchPaddingException);
                return returnVariable;
            } catch (IllegalBlockSizeException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.IllegalBlockSizeException);
                return returnVariable;
            } catch (BadPaddingException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.BadPaddingException);
                return returnVariable;
            } catch (IOException e) {
                Variable returnVariable = new Variable();
                Variable.push(returnVariable, ErrorCode.IOException);
                return returnVariable;
            } finally {
                try {
                    if (writeOutputStream != null) {
                        writeOutputStream.close();
                    }
                } catch (IOException e) {
                    Variable returnVariable = new Variable();
                    Variable.push(returnVariable, ErrorCode.IOException);
                    return returnVariable;
                }
            }
        }
    }
}

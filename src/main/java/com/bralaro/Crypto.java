/*
 * Declares the asynchronous encrypt and decrypt operations that CryptoFactory hands out, each
 * returning a Future<Variable> rather than a result. Overloads without a Key leave key choice to
 * the implementation, and offset/size overloads work on a slice of the array.
 */
package com.bralaro;

import java.security.Key;
import java.util.concurrent.Future;

abstract class Crypto {
    //加密
    public abstract Future<Variable> encrypt(Key key, byte[] plain, IListener listener);

    public abstract Future<Variable> encrypt(Key key, byte[] plain, int offset, int size, IListener listener);

    //解密
    public abstract Future<Variable> decrypt(Key key, byte[] cipher, IListener listener);

    public abstract Future<Variable> decrypt(Key key, byte[] cipher, int offset, int size, IListener listener);

    //加密
    public abstract Future<Variable> encrypt(byte[] plain, IListener listener);

    public abstract Future<Variable> encrypt(byte[] plain, int offset, int size, IListener listener);

    //解密
    public abstract Future<Variable> decrypt(byte[] cipher, IListener listener);

    public abstract Future<Variable> decrypt(byte[] cipher, int offset, int size, IListener listener);
}

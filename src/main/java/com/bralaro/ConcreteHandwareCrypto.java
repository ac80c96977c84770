/*
 * Sits under Crypto for hardware-backed operations and takes the Android context when built. Both
 * key-taking and keyless overloads, with or without a from/length range, return null rather than a
 * Future. A caller must check for null before calling get(), or it gets a NullPointerException.
 */
package com.bralaro;

import android.content.Context;

import java.security.Key;
import java.util.concurrent.Future;

// Hardware crypto is not implemented; every operation returns null.
class ConcreteHandwareCrypto extends Crypto {
	private Context context = null;
	/**
	 * Stores the context only; no other setup is done.
	 */
	public ConcreteHandwareCrypto(Context context){
		this.context = context;
	}
	@Override
	public Future<Variable> encrypt(Key pubKey, byte[] data, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> encrypt(Key pubKey, byte[] data, int from, int length, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> decrypt(Key privateKey, byte[] data, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> decrypt(Key privateKey, byte[] data, int from, int length, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> encrypt(byte[] data, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> encrypt(byte[] data, int from, int length, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> decrypt(byte[] data, IListener listener) {
		return null;
	}

	@Override
	public Future<Variable> decrypt(byte[] data, int from, int length, IListener listener) {
		return null;
	}

}

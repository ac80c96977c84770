/*
 * Picks the Crypto implementation for a CryptoType, returning a new instance on every call.
 */
package com.bralaro;

import android.content.Context;

/***
 * 加密的工厂, 创建一个加密的
 * 所谓创建是指采用的是软件加密还是硬件加密
 */
class CryptoFactory {
    //创建加密算法
    public static Crypto createCrypto(Context context, CryptoType type, BiometricsDevice device) {
        if (type == CryptoType.Software) {
            return new ConcreteSoftwareCrypto(context);
        }
        if (type == CryptoType.Hardware) {
            return new ConcreteHandwareCrypto(context);
        }
        // Any other value, including a null type, yields null, so callers must check the result.
        return null;
    }
}

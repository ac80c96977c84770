package com.bralaro;

//加解密的类型
public enum CryptoType {
    /**
     * Selects ConcreteSoftwareCrypto or ConcreteHandwareCrypto in CryptoFactory.
     */
    Software, //软加密
    Hardware  //硬加密
}

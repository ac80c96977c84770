package com.bralaro;

//定义了加密算法需要做的事情
public enum CryptoCommand {
    /**
     * Names the operation only. Which implementation runs it is chosen by CryptoType.
     */
    Encrypt, //加密
    Decrypt //解密
}

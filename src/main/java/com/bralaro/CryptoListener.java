/*
 * Turns the Variables sent by the crypto tasks into onProgress calls for progress events and
 * onError calls for failures.
 */
package com.bralaro;

public abstract class CryptoListener implements IListener {

    @Override
    final public void onUpdate(Variable var) {
        ErrorCode errorCode = (ErrorCode) Variable.pop(var);
        if (errorCode == ErrorCode.NoError) {//没有出错
            //拼装弹出消息
            EventCode eventCode = (EventCode) Variable.pop(var);
            if (eventCode == EventCode.Progress) { //加解密的进度
                int percentage = (Integer) Variable.pop(var);
                onProgress(percentage);
            }
        } else {//因为出错引发的回调
            // The popped code is pushed back so onError receives it; NoError events other than
            // Progress are ignored.
            Variable.push(var, errorCode);
            onError(var);
        }
    }

    public abstract void onProgress(int percentage);

}

/*
 * Sends a non-blocking Verify command over a BLE connection pool and reports the reply to a
 * fingerprint event listener. On a reply, a success result grants access with the finger number
 * read from the reply, and any other result forbids it. On an error, an IO error is reported only
 * while the pool is still connected. Both paths then unregister the callback from the pool, and
 * setListener must be called before a reply or error arrives because both paths use listener.
 */
package com.elrevia.hardware.fingerprint.BLE;

import com.elrevia.hardware.IFingerprintDevice;

class VerifyCommand extends BaseCommand {
    private IFingerprintDevice.EventListener listener;
    private DataReceiverListener dataReceiverListener = new DataReceiverListener() {
        @Override
        public void onError(ErrorCode resultCode, String msg) {
            Util.LOG("resultCode = " +resultCode);
            Util.LOG("connectionPool.isConnected() = " +connectionPool.isConnected());
            if (connectionPool.isConnected()) {
                listener.onIOError(-1);
            }
            connectionPool.removeListener(this);
        }

        @Override
        public void onReceive(byte[] bytes) {
            Util.LOG("bytes = " +bytes.length);
            Util.LOG("recv end:" + Util.byte2string(bytes));
            CommandResultCode resultCode = getResultCode(bytes);
            if (resultCode == CommandResultCode.SUCCESS) {
                listener.onGrant(null, fingerNo(bytes), -1, -1, -1, -1, null);
            } else {
                listener.onForbid(null,-1,-1,-1,-1);
            }
            connectionPool.removeListener(this);
        }

        private int fingerNo(byte[] bytes) {
            // The finger number is the signed byte at index 9, so a raw value above 127 comes out
            // negative, for example 0xC8 reads as -56.
            return bytes[9];
        }
    };

    public VerifyCommand(IConnectionPool connectionPool) {
        super(connectionPool);
        setCommand(Command.Verify);
        setBlockCommand(false);
    }

    @Override
    protected DataReceiverListener getDataReceiverListener() {
        return dataReceiverListener;
    }

    public void setListener(IFingerprintDevice.EventListener listener) {
        this.listener = listener;
    }

}

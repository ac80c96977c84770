/*
 * Defines the binder contract a client uses to reach QService. sendCommand passes a command id, an
 * optional Variable and a callback binder, and cancelCommand names a command by that id. Stub is
 * the service side: it unpacks each transaction code into a call on the implementation. Its Proxy
 * is the client side and packs the same arguments into a Parcel in the same order. Both sides must
 * agree on the descriptor, the transaction codes and the field order, or the reads go out of step.
 */
package com.bralaro;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of QService, in the form the aidl tool generates. A client sends a command
 * under its own id and gets the results back through the IQServiceNotify it passes along.
 */
public interface IQService extends IInterface {

    /**
     * The return value is the service's answer on whether it accepted the command; results for
     * this id then arrive through notify.
     */
    boolean sendCommand(String commandId, Variable variable, IQServiceNotify notify) throws RemoteException;

    void cancelCommand(String commandId) throws RemoteException;

    abstract class Stub extends Binder implements IQService {
        /**
         * The interface token that the proxy writes and enforceInterface checks; it is also the
         * key used by queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.bralaro.IQService";
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION, and Proxy sends the same constants, so
         * both sides must keep this order.
         */
        static final int TRANSACTION_sendCommand = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cancelCommand = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process finds
            // it and skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service object itself when it lives in this process, else a proxy.
         */
        public static IQService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IQService) {
                return (IQService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the platform's query for the descriptor; it carries no
                // interface token to check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    String commandId = data.readString();
                    // An int flag comes before the Variable: 0 means null, and any other value
                    // means the Variable's parcel form follows.
                    Variable variable = data.readInt() != 0 ? Variable.CREATOR.createFromParcel(data) : null;
                    // The callback arrives as a raw binder and is wrapped, as a proxy when it
                    // lives in another process.
                    IQServiceNotify notify = IQServiceNotify.Stub.asInterface(data.readStrongBinder());
                    boolean result = sendCommand(commandId, variable, notify);
                    // The no-exception header is written before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelCommand(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IQService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // A proxy answers with the remote binder it wraps, not with itself.
                return mRemote;
            }

            @Override
            public boolean sendCommand(String commandId, Variable variable, IQServiceNotify notify) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(commandId);
                    if (variable != null) {
                        data.writeInt(1);
                        variable.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null notify is written as a null binder, which the stub turns back into
                    // null through asInterface.
                    data.writeStrongBinder(notify != null ? notify.asBinder() : null);
                    // Flags 0 makes this a blocking call that waits for the service's reply.
                    mRemote.transact(TRANSACTION_sendCommand, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Parcels come from a pool and are given back in the finally, even when the
                    // call fails.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelCommand(String commandId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(commandId);
                    mRemote.transact(TRANSACTION_cancelCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

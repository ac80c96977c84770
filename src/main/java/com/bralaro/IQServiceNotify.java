/*
 * Defines the callback binder through which QService reports to a client: onQServiceResultCode
 * carries one result Variable, possibly null, and onCommandCompleted carries the id of a finished
 * command. The client implements Stub and passes it along with IQService.sendCommand. The service
 * reaches it through Proxy, which writes the arguments in the order Stub reads them. Each Proxy
 * call is a blocking transact, so it returns only after the client's method has run.
 */
package com.bralaro;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder interface, in the form the aidl tool generates: QService reports each result of
 * a command, then that the command is completed.
 */
public interface IQServiceNotify extends IInterface {

    void onQServiceResultCode(Variable variable) throws RemoteException;

    void onCommandCompleted(String commandId) throws RemoteException;

    abstract class Stub extends Binder implements IQServiceNotify {
        /**
         * The descriptor differs from IQService's, so a call carrying one interface's token is
         * rejected by the other's enforceInterface.
         */
        private static final String DESCRIPTOR = "com.bralaro.IQServiceNotify";
        static final int TRANSACTION_onQServiceResultCode = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Stub and Proxy both use these constants, so the callback order is fixed by them.
         */
        static final int TRANSACTION_onCommandCompleted = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Works like IQService.Stub.asInterface: it returns the object itself when the callback
         * lives in this process, and a proxy otherwise.
         */
        public static IQServiceNotify asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IQServiceNotify) {
                return (IQServiceNotify) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onQServiceResultCode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int flag and then the Variable are read in the order Proxy writes them,
                    // with 0 standing for null.
                    Variable variable = data.readInt() != 0 ? Variable.CREATOR.createFromParcel(data) : null;
                    onQServiceResultCode(variable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCommandCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id is passed on as read; the stub does not check it against any command.
                    onCommandCompleted(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IQServiceNotify {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onQServiceResultCode(Variable variable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (variable != null) {
                        data.writeInt(1);
                        variable.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A blocking transact that returns once the client's method has run; if the
                    // client process is gone, it throws a RemoteException.
                    mRemote.transact(TRANSACTION_onQServiceResultCode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCommandCompleted(String commandId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(commandId);
                    mRemote.transact(TRANSACTION_onCommandCompleted, data, reply, 0);
                    // Rethrows any exception the client's stub wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

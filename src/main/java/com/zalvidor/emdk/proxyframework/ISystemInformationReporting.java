/*
 * Declares a Binder interface for opening a path in another process and reading it through an int
 * handle, listing a path's entries and fetching a version string, along with the receiving Stub. A
 * caller opens a path to get a handle, passes that handle to read as often as needed, and then to
 * close. Stub.onTransact checks the interface token, reads arguments in the caller's order, calls
 * the matching method and writes an exception header and any results to the reply.
 */
package com.zalvidor.emdk.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISystemInformationReporting extends IInterface {
    void close(int handle) throws RemoteException;

    String getMXVersionInfo() throws RemoteException;

    String[] list(String path) throws RemoteException;

    int open(String path) throws RemoteException;

    int read(int handle, byte[] buffer) throws RemoteException;

    public static abstract class Stub extends Binder implements ISystemInformationReporting {
        /**
         * Both sides must use this exact token; enforceInterface rejects requests carrying another
         * one.
         */
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.ISystemInformationReporting";
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_getMXVersionInfo = 5;
        static final int TRANSACTION_list = 4;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_read = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each code handled here; any other code goes to Binder's default
         * handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_open:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = open(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    close(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_read:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Here the whole array, contents included, arrives from the caller, unlike the
                    // command runner's reads, which send only a length. read works on that array,
                    // and the array is written back after the int result, so the caller gets both
                    // the count and the bytes.
                    byte[] _arg1 = data.createByteArray();
                    int _result2 = read(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    reply.writeByteArray(_arg1);
                    return true;
                case TRANSACTION_list:
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result3 = list(data.readString());
                    reply.writeNoException();
                    // writeStringArray writes the length and then each entry, and writes -1 for a
                    // null array.
                    reply.writeStringArray(_result3);
                    return true;
                case TRANSACTION_getMXVersionInfo:
                    data.enforceInterface(DESCRIPTOR);
                    String _result4 = getMXVersionInfo();
                    reply.writeNoException();
                    reply.writeString(_result4);
                    return true;
                // This code is answered with the descriptor alone, without enforceInterface or an
                // exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

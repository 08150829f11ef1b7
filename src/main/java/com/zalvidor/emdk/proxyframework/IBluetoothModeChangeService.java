/*
 * Declares a Binder interface for allowing or blocking Bluetooth and reading whether it is allowed,
 * with the receiving Stub. Booleans travel as ints.
 */
package com.zalvidor.emdk.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both methods answer a boolean, which the Stub sends back as a 1 or 0 int.
 */
public interface IBluetoothModeChangeService extends IInterface {
    boolean getBluetoothStatus() throws RemoteException;

    boolean setBluetoothMode(boolean mode) throws RemoteException;

    public static abstract class Stub extends Binder implements IBluetoothModeChangeService {
        // Caller and Stub must share exactly this token.
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.IBluetoothModeChangeService";
        /**
         * Set is code 1 and get is code 2; a caller using other numbers reaches the default case.
         */
        static final int TRANSACTION_getBluetoothStatus = 2;
        static final int TRANSACTION_setBluetoothMode = 1;

        public Stub() {
            // Lets a caller in the same process get this object itself from queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setBluetoothMode:
                    // Rejects the parcel with SecurityException if its first token is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int means allow; for example 2 is read as true just as 1 is.
                    boolean _result = setBluetoothMode(data.readInt() != 0);
                    reply.writeNoException();
                    // The result goes back as 1 or 0, so the caller reads it with readInt() != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_getBluetoothStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the token; the call only reads the state.
                    boolean _result2 = getBluetoothStatus();
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder's own handling covers the system codes and returns false for any
                    // other unknown code.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

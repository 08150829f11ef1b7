/*
 * Declares a Binder interface for running a command in another process and talking to it through
 * its input, output and error streams, plus the receiving Stub that unpacks incoming transactions.
 * A caller starts a command with execute, which returns an int handle. That handle is then passed
 * as proc to writeInput, readOutput, readError, wait and exit. Stub.onTransact maps each
 * transaction code to one of these methods, reads arguments from the request Parcel in the order
 * the caller wrote them, and writes an exception header followed by any result into the reply.
 */
package com.zalvidor.emdk.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrivilegedCommandRunner extends IInterface {
    int execute(String command) throws RemoteException;

    int exit(int proc, int timeout) throws RemoteException;

    int readError(int proc, byte[] buffer, int timeout) throws RemoteException;

    int readOutput(int proc, byte[] buffer, int timeout) throws RemoteException;

    boolean wait(int proc, int timeout) throws RemoteException;

    void writeInput(int proc, byte[] input) throws RemoteException;

    public static abstract class Stub extends Binder implements IPrivilegedCommandRunner {
        /**
         * Every request must start with this token: enforceInterface rejects a Parcel whose header
         * names another interface, so caller and Stub must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.IPrivilegedCommandRunner";
        static final int TRANSACTION_execute = 1;
        static final int TRANSACTION_exit = 6;
        static final int TRANSACTION_readError = 4;
        static final int TRANSACTION_readOutput = 3;
        static final int TRANSACTION_wait = 5;
        static final int TRANSACTION_writeInput = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each code handled here; any other code falls through to Binder's own
         * onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int proc;
            switch (code) {
                case TRANSACTION_execute:
                    data.enforceInterface(DESCRIPTOR);
                    // Only execute yields the handle that every other method expects as proc.
                    int _result = execute(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_writeInput:
                    data.enforceInterface(DESCRIPTOR);
                    writeInput(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_readOutput:
                    data.enforceInterface(DESCRIPTOR);
                    proc = data.readInt();
                    // Only the buffer length travels in the request, not its contents. A fresh
                    // array of that size is handed to readOutput to fill, and a negative length
                    // passes null instead. After the call the int result is written before the
                    // array, so a length of 4096 sends a 4096-byte array back whatever count was
                    // returned.
                    int _arg1_length = data.readInt();
                    byte[] _arg1 = _arg1_length < 0 ? null : new byte[_arg1_length];
                    int _result2 = readOutput(proc, _arg1, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    reply.writeByteArray(_arg1);
                    return true;
                case TRANSACTION_readError:
                    data.enforceInterface(DESCRIPTOR);
                    proc = data.readInt();
                    int _arg12_length = data.readInt();
                    byte[] _arg12 = _arg12_length < 0 ? null : new byte[_arg12_length];
                    // Same layout as readOutput: proc, buffer length, then timeout, read in that
                    // order so the timeout int is taken last.
                    int _result3 = readError(proc, _arg12, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    reply.writeByteArray(_arg12);
                    return true;
                case TRANSACTION_wait:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first int is proc and the
                    // second is timeout, matching the order the caller must write them. The
                    // boolean goes back as 1 or 0.
                    boolean _result4 = wait(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_exit:
                    data.enforceInterface(DESCRIPTOR);
                    int _result5 = exit(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result5);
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

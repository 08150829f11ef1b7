/*
 * Declares a Binder interface for installing a package from a Uri and deleting a package by name,
 * each reporting back through an observer callback, with the receiving Stub.
 */
package com.zalvidor.emdk.proxyframework;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Both methods return void, so a result can reach the caller only through the observer it passes,
 * never through the reply parcel.
 */
public interface IAppInstallerService extends IInterface {
    void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) throws RemoteException;

    void installPackage(Uri packageURI, IPackageInstallObserver observer, int flags, String installerPackageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IAppInstallerService {
        // Caller and Stub must share exactly this token.
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.IAppInstallerService";
        /**
         * The caller must send exactly these codes; install is 1 and delete is 2, and any other
         * number falls through to the default case.
         */
        static final int TRANSACTION_deletePackage = 2;
        static final int TRANSACTION_installPackage = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_installPackage:
                    // Reads the token the caller wrote first and throws SecurityException if it is
                    // not DESCRIPTOR, so a parcel meant for another interface is refused before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A presence int precedes the Uri; 0 means null. Observers arrive as binders.
                    Uri _arg0 = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    IPackageInstallObserver _arg1 = IPackageInstallObserver.Stub.asInterface(data.readStrongBinder());
                    // Reads follow the caller's write order: Uri, observer binder, flags, then
                    // installer package name; swapping two reads would misparse the rest.
                    int _arg2 = data.readInt();
                    installPackage(_arg0, _arg1, _arg2, data.readString());
                    // Marks a clean reply; since the method is void, nothing follows this header.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deletePackage:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    // asInterface gives back null for a null binder, the local object when the
                    // observer lives in this process, and a proxy otherwise.
                    IPackageDeleteObserver _arg12 = IPackageDeleteObserver.Stub.asInterface(data.readStrongBinder());
                    deletePackage(_arg02, _arg12, data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers a caller asking which interface this binder implements, with the same
                // token that enforceInterface checks.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder's own onTransact handles the standard system codes and returns false
                    // for any other unknown code.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

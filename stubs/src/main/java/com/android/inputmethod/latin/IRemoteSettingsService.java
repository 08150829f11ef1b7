/*
 * Stand-in for the keyboard (LatinIME) app's remote settings interface: key/value settings read
 * and written by other apps. Only the members this app calls; in-process only.
 */
package com.android.inputmethod.latin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteSettingsService extends IInterface {
    boolean getBoolean(String key, boolean defValue) throws RemoteException;

    void putBoolean(String key, boolean value) throws RemoteException;

    String getString(String key, String defValue) throws RemoteException;

    void putString(String key, String value) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteSettingsService {
        private static final String DESCRIPTOR = "com.android.inputmethod.latin.IRemoteSettingsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteSettingsService asInterface(IBinder obj) {
            return obj == null ? null : (IRemoteSettingsService) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Declares the in-app helper that SettingsService binds for the calls it makes with this app's
 * own privileges: backlight, active device admins, force-stop and clearing an app's data.
 */
package com.zalvidor.emdk.proxyframework.settingshelper;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISettingsServiceHelper extends IInterface {
    void setBacklightBrightness(int brightness) throws RemoteException;

    void setActiveAdmin(ComponentName adminReceiver) throws RemoteException;

    void removeActiveAdmin(ComponentName adminReceiver) throws RemoteException;

    void forceAppStop(String packageName) throws RemoteException;

    boolean clearAppData(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements ISettingsServiceHelper {
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.settingshelper.ISettingsServiceHelper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The helper runs in this app, so its binder is always local. */
        public static ISettingsServiceHelper asInterface(IBinder obj) {
            return obj == null ? null : (ISettingsServiceHelper) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * The start: a client app on the device (Robolectric with the device set-up) binds each service
 * by its action, calls one method and prints the answer. Run it with the README's command.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.zalvidor.emdk.multiuser.IMultiUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application client = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Device.setUp();
        print("IAppInstallerService", bind("IAppInstallerService"));
        print("IBluetoothModeChangeService", bind("IBluetoothModeChangeService"));
        print("IAppLockoutService.getGroups", call("IAppLockoutService", IAppLockoutService.Stub.TRANSACTION_getGroups)
                .createStringArrayList());
        print("ISettingsService.getCurrentLocale", call("ISettingsService", ISettingsService.Stub.TRANSACTION_getCurrentLocale)
                .readString());
        print("ISystemInformationReporting.getMXVersionInfo", call("ISystemInformationReporting",
                ISystemInformationReporting.Stub.TRANSACTION_getMXVersionInfo).readString());
        IMultiUserManager users = (IMultiUserManager) bind("com.zalvidor.emdk.multiuser.IMultiUserManager");
        print("IMultiUserManager.isMultiUserEnabled", users.isMultiUserEnabled());
        Device.tearDown();
    }

    private static void print(String what, Object answer) {
        System.out.println(what + " -> " + (answer == null ? "no binder (module authentication refused)" : answer));
    }

    private IBinder bind(String action) {
        IBinder[] bound = new IBinder[1];
        String name = action.contains(".") ? action : "com.zalvidor.emdk.proxyframework." + action;
        client.bindService(new Intent(name).setPackage(Device.PACKAGE), new ServiceConnection() {
            public void onServiceConnected(ComponentName component, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName component) {
            }
        }, Context.BIND_AUTO_CREATE);
        return bound[0];
    }

    private Parcel call(String action, int code) throws Exception {
        IBinder binder = bind(action);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }
}

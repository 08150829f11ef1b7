/*
 * The start: a client app on the device (Robolectric with the device set-up) binds each service
 * by its action, calls one method and prints the answer. Run it with the README's command.
 */
package com.zalvidor.emdk.proxyframework;

import com.zalvidor.emdk.multiuser.IMultiUserManager;

import org.junit.Test;

public class Start extends ClientTestCase {
    private static final String PREFIX = "com.zalvidor.emdk.proxyframework.";

    @Test
    public void start() throws Exception {
        print("IAppInstallerService", bind(PREFIX + "IAppInstallerService"));
        print("IBluetoothModeChangeService", bind(PREFIX + "IBluetoothModeChangeService"));
        print("IAppLockoutService.getGroups", call(bind(PREFIX + "IAppLockoutService"),
                IAppLockoutService.Stub.TRANSACTION_getGroups).createStringArrayList());
        print("ISettingsService.getCurrentLocale", call(bind(PREFIX + "ISettingsService"),
                ISettingsService.Stub.TRANSACTION_getCurrentLocale).readString());
        print("ISystemInformationReporting.getMXVersionInfo", call(bind(PREFIX + "ISystemInformationReporting"),
                ISystemInformationReporting.Stub.TRANSACTION_getMXVersionInfo).readString());
        IMultiUserManager users = (IMultiUserManager) bind("com.zalvidor.emdk.multiuser.IMultiUserManager");
        print("IMultiUserManager.isMultiUserEnabled", users.isMultiUserEnabled());
    }

    private static void print(String what, Object answer) {
        System.out.println(what + " -> " + (answer == null ? "no binder (module authentication refused)" : answer));
    }
}

/*
 * Drives the multi-user manager through its interface with the change permission granted. It
 * covers users, passwords and their policies, login modes, device actions, storage and USB modes,
 * ADB, protected processes and emergency apps. Device actions are checked through the messages
 * logged under the MultiUserManager tag, model-dependent modes through an overridden
 * ro.product.model, and ADB through a global setting that changes only after a delay. Lock
 * password state is shown to be shared with the settings service, and the last test shows that the
 * permission is checked on each call, not at bind time.
 */
package com.zalvidor.emdk.proxyframework;

import static android.provider.Settings.Global.ADB_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;
import com.zalvidor.emdk.multiuser.IMultiUserManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

public class MultiUserServiceTest extends ClientTestCase {
    /**
     * The bound binder cast to the manager interface, so calls are plain method calls rather than
     * hand-built Parcels.
     */
    private IMultiUserManager m;

    @Before public void bindIt() {
        grant("MULTIUSER_CHANGE");
        // The cast works only if the binder that bind returns implements IMultiUserManager itself.
        m = (IMultiUserManager) bind("com.zalvidor.emdk.multiuser.IMultiUserManager");
    }

    private void users(String... names) throws Exception {
        // Adds each user with a password formed from the name plus "1", so ann gets ann1. Both
        // steps must succeed.
        for (String n : names) assertTrue(m.addUser(n) && m.setUserPassword(n, n + "1", 0));
    }

    private static void model(String name) {
        // Overrides the model property read by the model-specific storage modes.
        ShadowSystemProperties.override("ro.product.model", name);
    }

    private static List<String> log() {
        // The messages logged under the manager's tag, in order. They are how the tests see device
        // actions that leave no state to query.
        return ShadowLog.getLogsForTag("MultiUserManager").stream().map(l -> l.msg).toList();
    }

    @Test public void usersAreAddedEnabledAndDeleted() throws Exception {
        // A duplicate user is refused, and users come back in insertion order.
        assertTrue(m.addUser("ann") && m.addUser("bob")); assertFalse(m.addUser("ann"));
        assertEquals(List.of("ann", "bob"), m.getUsers());
        assertTrue(m.disableUser("bob") && m.getUserEnabled("ann")); assertFalse(m.getUserEnabled("bob"));
        assertTrue(m.enableUser("bob") && m.getUserEnabled("bob"));
        assertTrue(m.deleteUserData("ann") && m.deleteUser("ann"));
        // After ann is gone, repeating her deletions fails, and wiping bob's data is also expected
        // to fail.
        assertFalse(m.wipeUserData("bob") || m.deleteUser("ann") || m.deleteUserData("ann"));
        assertEquals(List.of("bob"), m.getUsers());
    }

    @Test public void passwords() throws Exception {
        users("ann");
        assertTrue(m.login("ann", "ann1"));
        m.setPasswordExpirationThreshold(30); m.setPasswordWarnThreshold(5);
        assertEquals(30, m.getPasswordExpirationThreshold()); assertEquals(5, m.getPasswordWarnThreshold());
        // Right after the threshold is set to 30 days, the fresh password has all 30 days left.
        assertEquals(30, m.getPasswordDaysLeft());
        // setPassword changes the active user's password only when the old one matches, so "bad"
        // is refused and ann1 to ann2 succeeds.
        assertFalse(m.setPassword("bad", "x"));
        assertTrue(m.setPassword("ann1", "ann2") && m.login("ann", "ann2"));
    }

    @Test public void login() throws Exception {
        users("ann", "bob");
        // With no one logged in, there is nothing to log out.
        assertFalse(m.logout());
        assertTrue(m.login("ann", "ann1")); assertEquals("ann", m.getActiveUser());
        assertTrue(m.cachedLogin("bob", "bob1")); assertEquals("bob", m.getActiveUser());
        assertTrue(m.logout()); assertEquals("", m.getActiveUser());
        // Each successful login, plain or cached, logs one resumeDevice. Logout logs nothing and
        // leaves the active user empty.
        assertEquals(List.of("resumeDevice", "resumeDevice"), log());
    }

    @Test public void loginRefusedIfDisabledOrWrongPassword() throws Exception {
        users("ann");
        // A wrong password, an unknown user or a disabled account all fail and leave no active
        // user.
        assertFalse(m.login("ann", "bad") || m.cachedLogin("ann", "bad") || m.login("zed", "zed1"));
        assertTrue(m.disableUser("ann")); assertFalse(m.login("ann", "ann1"));
        assertEquals("", m.getActiveUser());
    }

    @Test public void remoteAuth() throws Exception {
        users("ann");
        // The encrypted password is stored at once, but remote login succeeds only while remote
        // auth is enabled.
        assertTrue(m.setEncryptedPassword("ann", "e1")); assertFalse(m.remoteLogin("ann", "e1", 1));
        assertTrue(m.enableRemoteAuth() && m.isRemoteAuthEnabled());
        assertTrue(m.remoteLogin("ann", "e1", 1)); assertEquals("ann", m.getActiveUser());
        assertTrue(m.disableRemoteAuth()); assertFalse(m.isRemoteAuthEnabled());
        assertTrue(m.setServerCredentials("ldap.corp", 389, 2, "dc=z"));
        // The four server fields are answered joined by "|" in the order they were given.
        assertEquals("ldap.corp|389|2|dc=z", m.getServerCredentials());
    }

    @Test public void deviceActions() throws Exception {
        m.lockNow(); m.gotoSleep(42); m.suspendDevice();
        m.resumeDevice(); m.rebootDevice(); m.closeActiveUserApplications();
        // Each action logs its own name, and gotoSleep adds its argument.
        assertEquals(List.of("lockNow", "gotoSleep 42", "suspendDevice", "resumeDevice", "rebootDevice",
                "closeActiveUserApplications"), log());
        // Force-stopping a package is not supported through this interface.
        assertThrows(UnsupportedOperationException.class, () -> m.forceStopPkg("com.a"));
    }

    @Test public void preferredActs() throws Exception {
        ComponentName a = new ComponentName("com.a", "A"), b = new ComponentName("com.b", "B");
        IntentFilter f = new IntentFilter("android.intent.action.MAIN");
        ComponentName[] set = {a, b};
        m.addPreferredAct(f, 0, set, a);
        m.replacePreferredAct(f, 0, set, b);
        m.clearPackagePreferredAct("com.a");
        // Each preferred-activity call logs the component or package it acted on.
        assertEquals(List.of("addPreferredAct " + a, "replacePreferredAct " + b, "clearPackagePreferredAct com.a"),
                log());
    }

    @Test public void unlockAttempts() throws Exception {
        // A negative attempt count is refused and leaves the previous 5 in place.
        assertTrue(m.setScreenUnlockAttempts(5)); assertFalse(m.setScreenUnlockAttempts(-1));
        assertEquals(5, m.getScreenUnlockAttempts());
    }

    @Test public void adminPermission() throws Exception {
        users("ann", "bob");
        assertTrue(m.enableAdminPermission("ann") && m.userHasAdminPermission("ann"));
        // hasAdminPermission speaks for the active user. It stays false until ann logs in, and
        // turns false again when her permission is removed.
        assertFalse(m.userHasAdminPermission("bob") || m.hasAdminPermission());
        assertTrue(m.login("ann", "ann1") && m.hasAdminPermission());
        assertTrue(m.disableAdminPermission("ann"));
        assertFalse(m.userHasAdminPermission("ann") || m.hasAdminPermission());
    }

    @Test public void modes() throws Exception {
        // DS mode follows data separation, not multi-user alone.
        assertTrue(m.enableMultiUser() && m.isMultiUserEnabled()); assertFalse(m.isDsModeEnabled());
        assertTrue(m.enableDataSeparation() && m.isDataSeparationEnabled() && m.isDsModeEnabled());
        assertTrue(m.disableDataSeparation()); assertFalse(m.isDataSeparationEnabled() || m.isDsModeEnabled());
        assertTrue(m.disableMultiUser()); assertFalse(m.isMultiUserEnabled());
        // Enabling multi-user, toggling data separation and disabling multi-user log a suspend,
        // two resumes and a reboot.
        assertEquals(List.of("suspendDevice", "resumeDevice", "resumeDevice", "rebootDevice"), log());
    }

    @Test public void lockPassword() throws Exception {
        IBinder settings = bind("com.zalvidor.emdk.proxyframework.ISettingsService");
        m.saveLockPassword("1234");
        // A password saved through this manager is seen by the settings service too, and clearing
        // it here clears it there.
        assertTrue(m.isLockPasswordEnabled() && yes(call(settings, ISettingsService.Stub.TRANSACTION_isLockPasswordEnabled)));
        m.clearLock();
        assertFalse(m.isLockPasswordEnabled() || yes(call(settings, ISettingsService.Stub.TRANSACTION_isLockPasswordEnabled)));
    }

    @Test public void umsNotOnTc55() throws Exception {
        // Mass storage mode works on the default model. On one model it reads false and refuses
        // changes, and on another it returns to the stored value.
        assertTrue(m.setUsbMassStorageMode(true) && m.getUsbMassStorageMode());
        model("TC55"); assertFalse(m.getUsbMassStorageMode() || m.setUsbMassStorageMode(false));
        model("MC40"); assertTrue(m.getUsbMassStorageMode() && m.setUsbMassStorageMode(false));
        assertFalse(m.getUsbMassStorageMode());
    }

    @Test public void complexPassword() throws Exception {
        assertTrue(m.enableComplexPasswdPolicy() && m.isComplexPasswdPolicyActive());
        // The long mixed-case password passes, while a short one and an all-lowercase one fail.
        // With the policy off, any password passes.
        assertTrue(m.validateComplexPassword("Abcdefg1"));
        assertFalse(m.validateComplexPassword("Abc1") || m.validateComplexPassword("abcdefg1"));
        assertTrue(m.disableComplexPasswdPolicy() && m.validateComplexPassword("abc"));
        assertFalse(m.isComplexPasswdPolicyActive());
    }

    @Test public void passwordHistory() throws Exception {
        users("ann");
        // ann's passwords, in order, are ann1, p2 and p3.
        assertTrue(m.setUserPassword("ann", "p2", 0) && m.setUserPassword("ann", "p3", 0));
        assertTrue(m.enablePasswordHistory() && m.isPasswordHistoryActive() && m.setPasswordHistorySize(2));
        assertFalse(m.setPasswordHistorySize(-1)); assertEquals(2, m.getPasswordHistorySize());
        // With a history size of 2, the last two passwords, p3 and p2, are refused, while the
        // older ann1 is accepted. With history disabled, p3 is accepted again.
        assertFalse(m.checkPasswordHistory("p3") || m.checkPasswordHistory("p2"));
        assertTrue(m.checkPasswordHistory("ann1"));
        assertTrue(m.disablePasswordHistory() && m.checkPasswordHistory("p3"));
        assertFalse(m.isPasswordHistoryActive());
    }

    private int adb() {
        // ADB_ENABLED from the global settings, or -1 when it is unset.
        return Settings.Global.getInt(app.getContentResolver(), ADB_ENABLED, -1);
    }

    private void adbBecomes(int v, long after) throws Exception {
        long t = System.currentTimeMillis();
        // The setting must still hold its old value, 1 - v, right after the call. It is then
        // polled every 20 ms for up to 5 s, and the change must take at least after milliseconds.
        // For example, disabling starts at 1 and must not read 0 until 1400 ms have passed.
        assertEquals(1 - v, adb());
        while (adb() != v && System.currentTimeMillis() - t < 5000) Thread.sleep(20);
        assertEquals(v, adb()); assertTrue(System.currentTimeMillis() - t >= after);
    }

    @Test public void adbDebugMode() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), ADB_ENABLED, 1);
        assertTrue(m.setAdbDebugMode(false)); assertFalse(m.getAdbDebugMode());
        // Disabling stops adbd through ctl.stop, and enabling starts it through ctl.start; each
        // happens before the global setting follows.
        assertEquals("adbd", SystemProperties.get("ctl.stop"));
        adbBecomes(0, 1400);
        assertTrue(m.setAdbDebugMode(true) && m.getAdbDebugMode());
        assertEquals("adbd", SystemProperties.get("ctl.start"));
        adbBecomes(1, 1900);
    }

    @Test public void browserAppMode() throws Exception {
        assertTrue(m.setBrowserAppMode(true) && m.getBrowserAppMode() && m.setBrowserAppMode(false));
        assertFalse(m.getBrowserAppMode());
    }

    @Test public void protectedProcesses() throws Exception {
        assertTrue(m.addProtectedProcess("a") && m.addProtectedProcess("b"));
        assertFalse(m.addProtectedProcess("a"));
        // The argument 0 is passed through, and both processes come back in insertion order.
        assertEquals(List.of("a", "b"), m.getProtectedProcesses(0));
        assertTrue(m.removeProtectedProcess("a")); assertFalse(m.removeProtectedProcess("a"));
        assertEquals(List.of("b"), m.getProtectedProcesses(0));
    }

    @Test public void emergency() throws Exception {
        assertTrue(m.addEmergencyApp("com.a") && m.addEmergencyApp("com.b"));
        assertFalse(m.addEmergencyApp("com.a"));
        assertEquals(List.of("com.a", "com.b"), m.getEmergencyApps());
        assertTrue(m.removeEmergencyApp("com.a"));
        // Emergency mode cannot be set to 1 here and reads as off.
        assertFalse(m.removeEmergencyApp("com.a") || m.setEmergencyMode(1) || m.getEmergencyMode());
        assertEquals(List.of("com.b"), m.getEmergencyApps());
    }

    @Test public void mtpPtpUmsModes() throws Exception {
        // Each row turns one of the three modes on and the other two off, and the getters must
        // give the row back.
        for (boolean[] v : new boolean[][] {{true, false, false}, {false, true, false}, {false, false, true}}) {
            assertTrue(m.setMtpPtpUmsMode(v[0]) && m.setPtpMode(v[1]) && m.setMtpMode(v[2]));
            assertArrayEquals(v, new boolean[] {m.getMtpPtpUmsMode(), m.getPtpMode(), m.getMtpMode()});
        }
    }

    @Test public void externalUsbNotOnTc70() throws Exception {
        assertTrue(m.setExternalUSBStorageMode(true) && m.getExternalUSBStorageMode());
        // As with mass storage, external USB storage is refused on one model and works again on
        // another.
        model("TC70"); assertFalse(m.getExternalUSBStorageMode() || m.setExternalUSBStorageMode(false));
        model("MC40"); assertTrue(m.getExternalUSBStorageMode() && m.setExternalUSBStorageMode(false));
        assertFalse(m.getExternalUSBStorageMode());
    }

    @Test public void refusedWithoutPermission() throws Exception {
        // Denying the permission after binding still refuses every listed change, so the check
        // runs on each call.
        shadowOf(app).denyPermissions("com.zalvidor.emdk.proxyframework.permission.MULTIUSER_CHANGE");
        for (ThrowingRunnable r : new ThrowingRunnable[] {() -> m.addUser("a"), () -> m.enableMultiUser(),
                () -> m.addProtectedProcess("a"), () -> m.wipeUserData("a"), () -> m.setMtpMode(true),
                () -> m.setAdbDebugMode(true), () -> m.setServerCredentials("ldap.corp", 389, 2, "dc=z"), m::rebootDevice}) {
            assertThrows(SecurityException.class, r);
        }
    }
}

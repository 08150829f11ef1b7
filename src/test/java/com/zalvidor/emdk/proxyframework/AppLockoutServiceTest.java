/*
 * Exercises the app lockout service through raw binder transactions: groups of users and
 * applications, the application lock, install checks, signing keys, package blocking and the XML
 * submit allow list. Each test rebinds the service after the shared device setup, and most start
 * from the groups fixture, so they can assert exact list contents in insertion order. The helpers
 * c, y and l wrap ClientTestCase.call and read the reply as a Parcel, a boolean or a string list.
 * The last test checks which calls the permission guards.
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.IAppLockoutService.Stub.*;
import static org.junit.Assert.*;

import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class AppLockoutServiceTest extends ClientTestCase {
    /**
     * Binder for the lockout service, replaced before every test. JUnit runs this class's Before
     * method after the superclass's, so the device is already set up when it binds.
     */
    private IBinder b;

    @Before
    public void bindLockout() {
        b = bind("com.zalvidor.emdk.proxyframework.IAppLockoutService");
    }

    /**
     * Sends one transaction on b and returns the reply, already positioned just past its exception
     * header.
     */
    private Parcel c(int code, Object... args) throws RemoteException {
        return call(b, code, args);
    }

    /**
     * Reads the first int of the reply as a boolean, so it fits transactions that answer a single
     * boolean.
     */
    private boolean y(int code, Object... args) throws RemoteException {
        return yes(c(code, args));
    }

    private List<String> l(int code, Object... args) throws RemoteException {
        return c(code, args).createStringArrayList();
    }

    /**
     * Grants the permission, then builds two groups: field holds ann and bob with com.a and com.b,
     * and office holds ann with com.c. Each add is asserted true, so a fixture that half fails
     * stops the test here.
     */
    private void groups() throws RemoteException {
        grant("APP_LOCKOUT");
        assertTrue(y(TRANSACTION_addGroup, "field"));
        assertTrue(y(TRANSACTION_addGroup, "office"));
        assertTrue(y(TRANSACTION_addUserToGroup, "field", "ann"));
        assertTrue(y(TRANSACTION_addUserToGroup, "field", "bob"));
        assertTrue(y(TRANSACTION_addUserToGroup, "office", "ann"));
        assertTrue(y(TRANSACTION_addApplicationToGroup, "field", "com.a"));
        assertTrue(y(TRANSACTION_addApplicationToGroup, "field", "com.b"));
        assertTrue(y(TRANSACTION_addApplicationToGroup, "office", "com.c"));
    }

    @Test
    public void groupsHoldTheirUsersAndApps() throws Exception {
        groups();
        assertEquals(List.of("field", "office"), l(TRANSACTION_getGroups));
        assertEquals(List.of("ann", "bob"), l(TRANSACTION_getUsersInGroup, "field"));
        assertEquals(List.of("com.a", "com.b"), l(TRANSACTION_getApplicationsInGroup, "field"));
        // ann belongs to both groups, so her permitted apps are the union of their apps in group
        // order: com.a, com.b, then com.c. bob is only in field and gets its two apps.
        assertEquals(List.of("field", "office"), l(TRANSACTION_getGroupsForUser, "ann"));
        assertEquals(List.of("com.a", "com.b", "com.c"), l(TRANSACTION_getPermittedApplicationsForUser, "ann"));
        assertEquals(List.of("com.a", "com.b"), l(TRANSACTION_getPermittedApplicationsForUser, "bob"));
    }

    @Test
    public void duplicatesAndAbsentEntriesAnswerFalse() throws Exception {
        groups();
        // Adding an existing group, or adding a user to a group that does not exist, answers false
        // rather than throwing. Each deletion answers true once and false on repeat.
        assertFalse(y(TRANSACTION_addGroup, "field"));
        assertFalse(y(TRANSACTION_addUserToGroup, "none", "ann"));
        assertTrue(y(TRANSACTION_deleteUserFromGroup, "field", "bob"));
        assertFalse(y(TRANSACTION_deleteUserFromGroup, "field", "bob"));
        assertTrue(y(TRANSACTION_deleteApplicationFromGroup, "field", "com.a"));
        assertFalse(y(TRANSACTION_deleteApplicationFromGroup, "field", "com.a"));
        assertEquals(List.of("ann"), l(TRANSACTION_getUsersInGroup, "field"));
        assertEquals(List.of("com.b"), l(TRANSACTION_getApplicationsInGroup, "field"));
        // Deleting office also drops it from ann's groups, leaving only field.
        assertTrue(y(TRANSACTION_deleteGroup, "office"));
        assertFalse(y(TRANSACTION_deleteGroup, "office"));
        assertEquals(List.of("field"), l(TRANSACTION_getGroupsForUser, "ann"));
    }

    @Test
    public void applicationLockLimitsAppsToTheGroups() throws Exception {
        groups();
        // With the lock off, every package is allowed, even one in no group. Once the lock is
        // enabled, only packages from some group pass, and disabling it restores the open state.
        assertFalse(y(TRANSACTION_isAppLockEnabled));
        assertTrue(y(TRANSACTION_isApplicationAllowed, "com.x"));
        assertTrue(y(TRANSACTION_enableApplicationLock));
        assertTrue(y(TRANSACTION_isAppLockEnabled));
        assertTrue(y(TRANSACTION_isApplicationAllowed, "com.c"));
        assertFalse(y(TRANSACTION_isApplicationAllowed, "com.x"));
        assertTrue(y(TRANSACTION_disableApplicationLock));
        assertFalse(y(TRANSACTION_isAppLockEnabled));
        assertTrue(y(TRANSACTION_isApplicationAllowed, "com.x"));
    }

    @Test
    public void homeKey() throws Exception {
        grant("APP_LOCKOUT");
        assertTrue(y(TRANSACTION_disableHomeKey));
        assertTrue(y(TRANSACTION_enableHomeKey));
    }

    @Test
    public void packageInstallationUnderTheLock() throws Exception {
        groups();
        // Before the lock, any archive may be installed. Under the lock, installs are refused
        // unless the package name belongs to a group, as com.a does through field, whatever the
        // path.
        assertTrue(y(TRANSACTION_allowPackageInstallation, "/sdcard/x.apk"));
        assertTrue(y(TRANSACTION_isPackageInstallationAllowed, "com.x", "/sdcard/x.apk"));
        assertTrue(y(TRANSACTION_enableApplicationLock));
        assertFalse(y(TRANSACTION_allowPackageInstallation, "/sdcard/x.apk"));
        assertFalse(y(TRANSACTION_isPackageInstallationAllowed, "com.x", "/sdcard/x.apk"));
        assertTrue(y(TRANSACTION_isPackageInstallationAllowed, "com.a", "/sdcard/a.apk"));
    }

    @Test
    public void appKeys() throws Exception {
        grant("APP_LOCKOUT");
        Signature s1 = new Signature(new byte[] {1, 2}), s2 = new Signature(new byte[] {3, 4});
        assertTrue(y(TRANSACTION_addAppKey, "com.a", s1));
        assertTrue(y(TRANSACTION_addAppKey, "com.b", s2));
        // A second key for a package that already has one is refused, so com.a keeps s1.
        assertFalse(y(TRANSACTION_addAppKey, "com.a", s2));
        // The map is read with the test's class loader so the Signature values can be unparcelled
        // and compared.
        assertEquals(Map.of("com.a", s1, "com.b", s2), c(TRANSACTION_getAppKeyData).readHashMap(getClass().getClassLoader()));
        // hasValidSignature answers an int: 1 while com.a has a stored key, and 0 after it is
        // deleted.
        assertEquals(1, c(TRANSACTION_hasValidSignature, "com.a").readInt());
        assertTrue(y(TRANSACTION_setAppKeyMode, 2));
        assertEquals(2, c(TRANSACTION_getAppKeyMode).readInt());
        assertTrue(y(TRANSACTION_deleteAppKeyByName, "com.a"));
        assertFalse(y(TRANSACTION_deleteAppKeyByName, "com.a"));
        assertEquals(0, c(TRANSACTION_hasValidSignature, "com.a").readInt());
        // Deleting by key removes the entry whose signature equals s2, here com.b's, which leaves
        // the map empty.
        assertTrue(y(TRANSACTION_deleteAppKeyByKey, s2));
        assertFalse(y(TRANSACTION_deleteAppKeyByKey, s2));
        assertEquals(Map.of(), c(TRANSACTION_getAppKeyData).readHashMap(getClass().getClassLoader()));
    }

    @Test
    public void blockPackageNeedsThePermissionAndAnswersNothing() throws Exception {
        // blockPackage is a void transaction. Without the permission, its exception header carries
        // a SecurityException. With the permission, the reply holds nothing after the header, so
        // dataAvail is 0.
        assertThrows(SecurityException.class, () -> c(TRANSACTION_blockPackage, "com.a", true));
        grant("APP_LOCKOUT");
        assertEquals(0, c(TRANSACTION_blockPackage, "com.a", true).dataAvail());
        assertEquals(0, c(TRANSACTION_blockPackage, "com.a", false).dataAvail());
    }

    @Test
    public void xmlSubmitAllowList() throws Exception {
        grant("APP_LOCKOUT");
        assertTrue(y(TRANSACTION_addAppToAllowedXml, "com.a"));
        assertTrue(y(TRANSACTION_addAppToAllowedXml, "com.b"));
        // Re-adding com.a is refused. The list keeps insertion order, and only packages still on
        // it may submit XML.
        assertFalse(y(TRANSACTION_addAppToAllowedXml, "com.a"));
        assertEquals(List.of("com.a", "com.b"), l(TRANSACTION_getAllAllowedAppsXml));
        assertTrue(y(TRANSACTION_removeAddedAppFromAllowedXml, "com.a"));
        assertFalse(y(TRANSACTION_removeAddedAppFromAllowedXml, "com.a"));
        assertFalse(y(TRANSACTION_isAppAllowedToSubmitXml, "com.a"));
        assertTrue(y(TRANSACTION_isAppAllowedToSubmitXml, "com.b"));
        // Clearing the list answers true and leaves it empty.
        assertTrue(y(TRANSACTION_removeAllAddedAppFromAllowedXml));
        assertEquals(List.of(), l(TRANSACTION_getAllAllowedAppsXml));
    }

    @Test
    public void aCallerWithoutThePermissionIsRefusedChangesButMayQuery() throws Exception {
        // Both changes and the lock-state query need the permission. getGroups and
        // isApplicationAllowed answer without it: here an empty list, and true because the lock is
        // off.
        assertThrows(SecurityException.class, () -> c(TRANSACTION_addGroup, "field"));
        assertThrows(SecurityException.class, () -> c(TRANSACTION_isAppLockEnabled));
        assertEquals(List.of(), l(TRANSACTION_getGroups));
        assertTrue(y(TRANSACTION_isApplicationAllowed, "com.x"));
    }
}

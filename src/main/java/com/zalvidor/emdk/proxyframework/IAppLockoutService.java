/*
 * Declares a Binder interface for the app lockout: groups of users and applications, the lock and
 * Home key switches, install permission, app signing keys and the allowed-XML-submitter list, with
 * the receiving Stub. Booleans travel as ints; a nullable Signature as a 0/1 presence flag and then
 * its contents.
 */
package com.zalvidor.emdk.proxyframework;

import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Of the 32 methods, 22 answer a boolean that the Stub sends as a 1 or 0 int, two answer an int
 * sent unchanged, six answer string lists, one a raw map, and blockPackage answers nothing.
 */
public interface IAppLockoutService extends IInterface {
    /**
     * pkgSig may arrive null, which the Stub passes on when the presence int is 0.
     */
    boolean addAppKey(String pkgName, Signature pkgSig) throws RemoteException;

    boolean addAppToAllowedXml(String pkgName) throws RemoteException;

    boolean addApplicationToGroup(String groupName, String applicationName) throws RemoteException;

    boolean addGroup(String groupName) throws RemoteException;

    boolean addUserToGroup(String groupName, String userName) throws RemoteException;

    boolean allowPackageInstallation(String fileName) throws RemoteException;

    /**
     * The only void method here, so its caller learns of success only from the absence of an
     * exception.
     */
    void blockPackage(String pkgName, boolean block) throws RemoteException;

    /**
     * The key is looked up by signature, not by package name; null can reach it through the same
     * presence flag.
     */
    boolean deleteAppKeyByKey(Signature pkgSig) throws RemoteException;

    boolean deleteAppKeyByName(String pkgName) throws RemoteException;

    boolean deleteApplicationFromGroup(String groupName, String applicationName) throws RemoteException;

    boolean deleteGroup(String groupName) throws RemoteException;

    boolean deleteUserFromGroup(String groupName, String userName) throws RemoteException;

    boolean disableApplicationLock() throws RemoteException;

    boolean disableHomeKey() throws RemoteException;

    boolean enableApplicationLock() throws RemoteException;

    boolean enableHomeKey() throws RemoteException;

    List<String> getAllAllowedAppsXml() throws RemoteException;

    /**
     * The raw Map is written with writeMap, which writes each key and value with writeValue, so
     * both must be types a Parcel can write or a RuntimeException is thrown.
     */
    Map getAppKeyData() throws RemoteException;

    /**
     * The mode travels as a bare int both ways; no range is checked on either side of the Binder.
     */
    int getAppKeyMode() throws RemoteException;

    List<String> getApplicationsInGroup(String groupName) throws RemoteException;

    List<String> getGroups() throws RemoteException;

    List<String> getGroupsForUser(String userName) throws RemoteException;

    List<String> getPermittedApplicationsForUser(String userName) throws RemoteException;

    List<String> getUsersInGroup(String groupName) throws RemoteException;

    /**
     * Unlike the boolean checks, this answer is an int sent as is, so the caller sees the exact
     * value, not just zero or nonzero.
     */
    int hasValidSignature(String pkgName) throws RemoteException;

    boolean isAppAllowedToSubmitXml(String pkgName) throws RemoteException;

    boolean isAppLockEnabled() throws RemoteException;

    boolean isApplicationAllowed(String applicationName) throws RemoteException;

    boolean isPackageInstallationAllowed(String pkgName, String fileName) throws RemoteException;

    boolean removeAddedAppFromAllowedXml(String pkgName) throws RemoteException;

    boolean removeAllAddedAppFromAllowedXml() throws RemoteException;

    boolean setAppKeyMode(int mode) throws RemoteException;

    /**
     * Decodes each call from its transaction code and parcel and hands it to the subclass, which
     * supplies all 32 methods.
     */
    public static abstract class Stub extends Binder implements IAppLockoutService {
        // Caller and Stub must share exactly this token.
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.IAppLockoutService";
        // Wire codes 1 to 32, in the order AppLockoutService declares the methods.
        static final int TRANSACTION_addAppKey = 20;
        /**
         * Each code must be unique, since onTransact uses them as case labels and a duplicate
         * would not compile.
         */
        static final int TRANSACTION_addAppToAllowedXml = 28;
        static final int TRANSACTION_addApplicationToGroup = 5;
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, the lowest code meant for
         * interface calls.
         */
        static final int TRANSACTION_addGroup = 1;
        static final int TRANSACTION_addUserToGroup = 3;
        static final int TRANSACTION_allowPackageInstallation = 18;
        static final int TRANSACTION_blockPackage = 26;
        static final int TRANSACTION_deleteAppKeyByKey = 22;
        static final int TRANSACTION_deleteAppKeyByName = 21;
        static final int TRANSACTION_deleteApplicationFromGroup = 6;
        static final int TRANSACTION_deleteGroup = 2;
        static final int TRANSACTION_deleteUserFromGroup = 4;
        static final int TRANSACTION_disableApplicationLock = 8;
        static final int TRANSACTION_disableHomeKey = 10;
        static final int TRANSACTION_enableApplicationLock = 7;
        static final int TRANSACTION_enableHomeKey = 9;
        static final int TRANSACTION_getAllAllowedAppsXml = 27;
        static final int TRANSACTION_getAppKeyData = 25;
        static final int TRANSACTION_getAppKeyMode = 24;
        static final int TRANSACTION_getApplicationsInGroup = 12;
        static final int TRANSACTION_getGroups = 11;
        static final int TRANSACTION_getGroupsForUser = 14;
        static final int TRANSACTION_getPermittedApplicationsForUser = 15;
        static final int TRANSACTION_getUsersInGroup = 13;
        /**
         * The highest code; 33 or more reaches the default case.
         */
        static final int TRANSACTION_hasValidSignature = 32;
        static final int TRANSACTION_isAppAllowedToSubmitXml = 30;
        static final int TRANSACTION_isAppLockEnabled = 17;
        static final int TRANSACTION_isApplicationAllowed = 16;
        static final int TRANSACTION_isPackageInstallationAllowed = 19;
        static final int TRANSACTION_removeAddedAppFromAllowedXml = 29;
        static final int TRANSACTION_removeAllAddedAppFromAllowedXml = 31;
        static final int TRANSACTION_setAppKeyMode = 23;

        public Stub() {
            // Lets same-process callers get this object itself from queryLocalInterface rather
            // than a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the caller's order, calls the method,
         * writes the no-exception header and then the result; true tells Binder the code was
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_addGroup:
                    // Throws SecurityException when the parcel's first token is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives null when the caller wrote null, and that null is passed on
                    // unchanged.
                    boolean _result = addGroup(data.readString());
                    reply.writeNoException();
                    // The caller reads this back with readInt() != 0; for example true goes as 1
                    // and false as 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_deleteGroup:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = deleteGroup(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_addUserToGroup:
                    data.enforceInterface(DESCRIPTOR);
                    // Group name first, then user name.
                    boolean _result3 = addUserToGroup(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case TRANSACTION_deleteUserFromGroup:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString is the group
                    // name and the second the user name, matching the write order.
                    boolean _result4 = deleteUserFromGroup(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_addApplicationToGroup:
                    data.enforceInterface(DESCRIPTOR);
                    // Group name first, then application name; deleteApplicationFromGroup below
                    // uses the same order.
                    boolean _result5 = addApplicationToGroup(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                case TRANSACTION_deleteApplicationFromGroup:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result6 = deleteApplicationFromGroup(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result6 ? 1 : 0);
                    return true;
                case TRANSACTION_enableApplicationLock:
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token for the lock and Home key switches.
                    boolean _result7 = enableApplicationLock();
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                case TRANSACTION_disableApplicationLock:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result8 = disableApplicationLock();
                    reply.writeNoException();
                    reply.writeInt(_result8 ? 1 : 0);
                    return true;
                case TRANSACTION_enableHomeKey:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result9 = enableHomeKey();
                    reply.writeNoException();
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                case TRANSACTION_disableHomeKey:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result10 = disableHomeKey();
                    reply.writeNoException();
                    reply.writeInt(_result10 ? 1 : 0);
                    return true;
                case TRANSACTION_getGroups:
                    data.enforceInterface(DESCRIPTOR);
                    // writeStringList writes -1 for a null list, otherwise the count and then each
                    // string; createStringArrayList on the caller side turns -1 back into null.
                    List<String> _result11 = getGroups();
                    reply.writeNoException();
                    reply.writeStringList(_result11);
                    return true;
                case TRANSACTION_getApplicationsInGroup:
                    data.enforceInterface(DESCRIPTOR);
                    // The one argument is the group name; the reply lists its applications.
                    List<String> _result12 = getApplicationsInGroup(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(_result12);
                    return true;
                case TRANSACTION_getUsersInGroup:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result13 = getUsersInGroup(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(_result13);
                    return true;
                case TRANSACTION_getGroupsForUser:
                    data.enforceInterface(DESCRIPTOR);
                    // The reverse lookup: the argument is a user name and the reply lists that
                    // user's groups.
                    List<String> _result14 = getGroupsForUser(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(_result14);
                    return true;
                case TRANSACTION_getPermittedApplicationsForUser:
                    data.enforceInterface(DESCRIPTOR);
                    // Takes a user name and replies with a list of applications for that user.
                    List<String> _result15 = getPermittedApplicationsForUser(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(_result15);
                    return true;
                case TRANSACTION_isApplicationAllowed:
                    data.enforceInterface(DESCRIPTOR);
                    // Checks a single application name and answers 1 or 0.
                    boolean _result16 = isApplicationAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result16 ? 1 : 0);
                    return true;
                case TRANSACTION_isAppLockEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result17 = isAppLockEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                case TRANSACTION_allowPackageInstallation:
                    data.enforceInterface(DESCRIPTOR);
                    // Only a file name is sent here, while isPackageInstallationAllowed below also
                    // takes a package name.
                    boolean _result18 = allowPackageInstallation(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result18 ? 1 : 0);
                    return true;
                case TRANSACTION_isPackageInstallationAllowed:
                    data.enforceInterface(DESCRIPTOR);
                    // Package name first, then file name.
                    boolean _result19 = isPackageInstallationAllowed(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result19 ? 1 : 0);
                    return true;
                case TRANSACTION_addAppKey:
                    data.enforceInterface(DESCRIPTOR);
                    // The package name comes before the presence int, so the caller must write it
                    // first.
                    String _arg0 = data.readString();
                    // A presence int precedes the Signature; 0 means null.
                    Signature _arg1 = data.readInt() != 0 ? Signature.CREATOR.createFromParcel(data) : null;
                    boolean _result20 = addAppKey(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result20 ? 1 : 0);
                    return true;
                case TRANSACTION_deleteAppKeyByName:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result21 = deleteAppKeyByName(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result21 ? 1 : 0);
                    return true;
                case TRANSACTION_deleteAppKeyByKey:
                    data.enforceInterface(DESCRIPTOR);
                    // When the flag is 0, no Signature bytes are read and the method receives
                    // null.
                    boolean _result22 = deleteAppKeyByKey(data.readInt() != 0 ? Signature.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(_result22 ? 1 : 0);
                    return true;
                case TRANSACTION_setAppKeyMode:
                    data.enforceInterface(DESCRIPTOR);
                    // The mode is read as a raw int and passed on without a range check; only the
                    // success flag comes back.
                    boolean _result23 = setAppKeyMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result23 ? 1 : 0);
                    return true;
                case TRANSACTION_getAppKeyMode:
                    data.enforceInterface(DESCRIPTOR);
                    int _result24 = getAppKeyMode();
                    reply.writeNoException();
                    // Written as the int itself, not folded to 1 or 0 as the boolean cases are.
                    reply.writeInt(_result24);
                    return true;
                case TRANSACTION_getAppKeyData:
                    data.enforceInterface(DESCRIPTOR);
                    // The map's keys and values must be writable by writeValue, or writeMap throws
                    // a RuntimeException.
                    Map _result25 = getAppKeyData();
                    reply.writeNoException();
                    // writeMap writes -1 for a null map, else the entry count and each key/value.
                    reply.writeMap(_result25);
                    return true;
                case TRANSACTION_blockPackage:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    // Any nonzero int becomes true; for example 2 blocks just as 1 does.
                    blockPackage(_arg02, data.readInt() != 0);
                    reply.writeNoException();
                    // Only the exception header is written, since blockPackage returns nothing.
                    return true;
                case TRANSACTION_getAllAllowedAppsXml:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result26 = getAllAllowedAppsXml();
                    reply.writeNoException();
                    // A null list goes out as -1, which the caller reads back as null.
                    reply.writeStringList(_result26);
                    return true;
                case TRANSACTION_addAppToAllowedXml:
                    data.enforceInterface(DESCRIPTOR);
                    // Adds one package name to the allowed list; removeAddedAppFromAllowedXml
                    // below takes the same single name.
                    boolean _result27 = addAppToAllowedXml(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result27 ? 1 : 0);
                    return true;
                case TRANSACTION_removeAddedAppFromAllowedXml:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result28 = removeAddedAppFromAllowedXml(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result28 ? 1 : 0);
                    return true;
                case TRANSACTION_isAppAllowedToSubmitXml:
                    data.enforceInterface(DESCRIPTOR);
                    // Asks for one package whether it may submit XML and answers 1 or 0.
                    boolean _result29 = isAppAllowedToSubmitXml(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result29 ? 1 : 0);
                    return true;
                case TRANSACTION_removeAllAddedAppFromAllowedXml:
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no argument and answers with one success flag for the whole removal.
                    boolean _result30 = removeAllAddedAppFromAllowedXml();
                    reply.writeNoException();
                    reply.writeInt(_result30 ? 1 : 0);
                    return true;
                case TRANSACTION_hasValidSignature:
                    data.enforceInterface(DESCRIPTOR);
                    // The int answer is written as is, with no conversion to 1 or 0.
                    int _result31 = hasValidSignature(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result31);
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the same token that each case checks.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes outside 1 to 32 and the interface query go to Binder's handling, which
                    // returns false for any code it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

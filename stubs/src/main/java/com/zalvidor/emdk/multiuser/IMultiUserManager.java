/*
 * Stand-in for the device vendor's multi-user manager interface: the binder contract that
 * MultiUserService implements. Only the members this app implements; in-process only.
 */
package com.zalvidor.emdk.multiuser;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMultiUserManager extends IInterface {
    boolean addUser(String username) throws RemoteException;
    boolean deleteUser(String username) throws RemoteException;
    List<String> getUsers() throws RemoteException;
    boolean getUserEnabled(String username) throws RemoteException;
    boolean enableUser(String username) throws RemoteException;
    boolean disableUser(String username) throws RemoteException;
    boolean setUserPassword(String username, String newPassword, int currentPasswordFlag) throws RemoteException;
    boolean remoteLogin(String username, String encryptedPassword, int loginType) throws RemoteException;
    boolean enableRemoteAuth() throws RemoteException;
    boolean disableRemoteAuth() throws RemoteException;
    boolean setServerCredentials(String serverIP, int port, int encryptionType, String base) throws RemoteException;
    String getServerCredentials() throws RemoteException;
    void lockNow() throws RemoteException;
    void gotoSleep(long uptimeMillis) throws RemoteException;
    void suspendDevice() throws RemoteException;
    void resumeDevice() throws RemoteException;
    void rebootDevice() throws RemoteException;
    void addPreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) throws RemoteException;
    void replacePreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) throws RemoteException;
    void clearPackagePreferredAct(String packageName) throws RemoteException;
    boolean isRemoteAuthEnabled() throws RemoteException;
    boolean setScreenUnlockAttempts(int failedAttemptsBeforeTimeout) throws RemoteException;
    int getScreenUnlockAttempts() throws RemoteException;
    void closeActiveUserApplications() throws RemoteException;
    boolean setEncryptedPassword(String username, String password) throws RemoteException;
    boolean enableAdminPermission(String username) throws RemoteException;
    boolean disableAdminPermission(String username) throws RemoteException;
    boolean enableMultiUser() throws RemoteException;
    boolean disableMultiUser() throws RemoteException;
    boolean enableDataSeparation() throws RemoteException;
    boolean disableDataSeparation() throws RemoteException;
    boolean deleteUserData(String username) throws RemoteException;
    void clearLock() throws RemoteException;
    void saveLockPassword(String password) throws RemoteException;
    boolean isLockPasswordEnabled() throws RemoteException;
    String getActiveUser() throws RemoteException;
    int getPasswordDaysLeft() throws RemoteException;
    void setPasswordWarnThreshold(int warnAge) throws RemoteException;
    void setPasswordExpirationThreshold(int maxDays) throws RemoteException;
    int getPasswordWarnThreshold() throws RemoteException;
    int getPasswordExpirationThreshold() throws RemoteException;
    boolean isMultiUserEnabled() throws RemoteException;
    boolean isDataSeparationEnabled() throws RemoteException;
    boolean isDsModeEnabled() throws RemoteException;
    boolean setUsbMassStorageMode(boolean mode) throws RemoteException;
    boolean getUsbMassStorageMode() throws RemoteException;
    boolean enableComplexPasswdPolicy() throws RemoteException;
    boolean disableComplexPasswdPolicy() throws RemoteException;
    boolean isComplexPasswdPolicyActive() throws RemoteException;
    boolean validateComplexPassword(String password) throws RemoteException;
    boolean enablePasswordHistory() throws RemoteException;
    boolean disablePasswordHistory() throws RemoteException;
    boolean isPasswordHistoryActive() throws RemoteException;
    boolean setPasswordHistorySize(int size) throws RemoteException;
    int getPasswordHistorySize() throws RemoteException;
    boolean checkPasswordHistory(String password) throws RemoteException;
    boolean setAdbDebugMode(boolean mode) throws RemoteException;
    boolean getAdbDebugMode() throws RemoteException;
    boolean getBrowserAppMode() throws RemoteException;
    boolean setBrowserAppMode(boolean mode) throws RemoteException;
    boolean setPassword(String currentPassword, String newPassword) throws RemoteException;
    boolean login(String username, String password) throws RemoteException;
    boolean cachedLogin(String username, String password) throws RemoteException;
    boolean logout() throws RemoteException;
    boolean hasAdminPermission() throws RemoteException;
    boolean userHasAdminPermission(String username) throws RemoteException;
    boolean addProtectedProcess(String processName) throws RemoteException;
    boolean removeProtectedProcess(String processName) throws RemoteException;
    List<String> getProtectedProcesses(int type) throws RemoteException;
    List<String> getEmergencyApps() throws RemoteException;
    boolean addEmergencyApp(String packageName) throws RemoteException;
    boolean removeEmergencyApp(String packageName) throws RemoteException;
    boolean setEmergencyMode(int mode) throws RemoteException;
    boolean getEmergencyMode() throws RemoteException;
    void forceStopPkg(String pkgName) throws RemoteException;
    boolean wipeUserData(String username) throws RemoteException;
    boolean setMtpPtpUmsMode(boolean mode) throws RemoteException;
    boolean getMtpPtpUmsMode() throws RemoteException;
    boolean setPtpMode(boolean mode) throws RemoteException;
    boolean getPtpMode() throws RemoteException;
    boolean setMtpMode(boolean mode) throws RemoteException;
    boolean getMtpMode() throws RemoteException;
    boolean setExternalUSBStorageMode(boolean mode) throws RemoteException;
    boolean getExternalUSBStorageMode() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one overrides no onTransact and has no asInterface or
     * Proxy, so none of these methods can be reached through a binder transaction. Callers must
     * hold the local object and call it directly.
     */
    public static abstract class Stub extends Binder implements IMultiUserManager {
        private static final String DESCRIPTOR = "com.zalvidor.emdk.multiuser.IMultiUserManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

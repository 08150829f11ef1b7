/*
 * Stand-in for the device vendor's multi-user manager: keeps in memory what it is told.
 * Only the members this app calls.
 */
package com.zalvidor.emdk.multiuser;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.util.Log;

import com.zalvidor.emdk.mesa.LockPatternManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Users sit in an insertion-ordered map, each created enabled with no admin right and no password,
 * and login makes a user active only when it exists, is enabled and its password matches exactly.
 * Every password stored through any of the three setters, for any user, is appended to one shared
 * history, and checkPasswordHistory searches only its newest mHistorySize entries. Policy and mode
 * switches are plain fields, with negative counts rejected. Lock-password calls go to the given
 * LockPatternManager. Device actions, preferred-activity calls and deleteUserData only log. Lists
 * are returned as copies.
 */
public class MultiUserManager {
    private static final String TAG = "MultiUserManager";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static class User {
        boolean enabled = true;
        boolean admin;
        String password;
        long passwordSetAt;
    }

    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final List<String> mPasswordHistory = new ArrayList<>();
    private final List<String> mProtectedProcesses = new ArrayList<>();
    private final List<String> mEmergencyApps = new ArrayList<>();
    private String mActiveUser;
    private String mServerCredentials;
    private boolean mRemoteAuth, mMultiUser, mDataSeparation, mComplexPolicy, mHistoryActive;
    private boolean mUsbMassStorage, mAdbDebug, mBrowserApp, mMtpPtpUms, mPtp, mMtp, mExternalUsb;
    private boolean mEmergencyMode;
    private int mHistorySize, mWarnDays, mExpirationDays, mUnlockAttempts;

    private final LockPatternManager mLockPattern;

    /** The lock password is the device's one, kept by its lock pattern manager. */
    public MultiUserManager(LockPatternManager lockPattern) {
        mLockPattern = lockPattern;
    }

    // Users

    public synchronized boolean addUser(String username) {
        if (username == null || mUsers.containsKey(username)) return false;
        mUsers.put(username, new User());
        return true;
    }

    public synchronized boolean deleteUser(String username) {
        if (mUsers.remove(username) == null) return false;
        if (username.equals(mActiveUser)) mActiveUser = null;
        return true;
    }

    public synchronized List<String> getUsers() {
        return new ArrayList<>(mUsers.keySet());
    }

    public synchronized boolean getUserEnabled(String username) {
        User u = mUsers.get(username);
        return u != null && u.enabled;
    }

    public synchronized boolean enableUser(String username) {
        return setEnabled(username, true);
    }

    public synchronized boolean disableUser(String username) {
        return setEnabled(username, false);
    }

    private boolean setEnabled(String username, boolean enabled) {
        User u = mUsers.get(username);
        if (u == null) return false;
        u.enabled = enabled;
        return true;
    }

    public synchronized boolean enableAdminPermission(String username) {
        return setAdmin(username, true);
    }

    public synchronized boolean disableAdminPermission(String username) {
        return setAdmin(username, false);
    }

    private boolean setAdmin(String username, boolean admin) {
        User u = mUsers.get(username);
        if (u == null) return false;
        u.admin = admin;
        return true;
    }

    public synchronized boolean userHasAdminPermission(String username) {
        User u = mUsers.get(username);
        return u != null && u.admin;
    }

    public synchronized boolean deleteUserData(String username) {
        if (!mUsers.containsKey(username)) return false;
        Log.i(TAG, "deleteUserData " + username);
        return true;
    }

    // Passwords and login

    public synchronized boolean setUserPassword(String username, String newPassword, int currentPasswordFlag) {
        return storePassword(mUsers.get(username), newPassword);
    }

    public synchronized boolean setEncryptedPassword(String username, String password) {
        return storePassword(mUsers.get(username), password);
    }

    public synchronized boolean setPassword(String currentPassword, String newPassword) {
        User u = mActiveUser == null ? null : mUsers.get(mActiveUser);
        if (u == null || !Objects.equals(currentPassword, u.password)) return false;
        return storePassword(u, newPassword);
    }

    private boolean storePassword(User u, String password) {
        if (u == null) return false;
        u.password = password;
        u.passwordSetAt = System.currentTimeMillis();
        mPasswordHistory.add(password);
        return true;
    }

    public synchronized boolean login(String username, String password) {
        User u = mUsers.get(username);
        if (u == null || !u.enabled || !Objects.equals(password, u.password)) return false;
        mActiveUser = username;
        return true;
    }

    public synchronized boolean cachedLogin(String username, String password) {
        return login(username, password);
    }

    public synchronized boolean remoteLogin(String username, String encryptedPassword, int loginType) {
        return mRemoteAuth && login(username, encryptedPassword);
    }

    public synchronized boolean logout() {
        if (mActiveUser == null) return false;
        mActiveUser = null;
        return true;
    }

    public synchronized String getActiveUser() {
        return mActiveUser == null ? "" : mActiveUser;
    }

    public synchronized boolean hasAdminPermission() {
        return mActiveUser != null && userHasAdminPermission(mActiveUser);
    }

    public synchronized int getPasswordDaysLeft() {
        User u = mActiveUser == null ? null : mUsers.get(mActiveUser);
        if (u == null || mExpirationDays == 0 || u.password == null) return -1;
        return mExpirationDays - (int) ((System.currentTimeMillis() - u.passwordSetAt) / DAY_MS);
    }

    public synchronized void setPasswordWarnThreshold(int days) { mWarnDays = days; }
    public synchronized int getPasswordWarnThreshold() { return mWarnDays; }
    public synchronized void setPasswordExpirationThreshold(int days) { mExpirationDays = days; }
    public synchronized int getPasswordExpirationThreshold() { return mExpirationDays; }

    public synchronized boolean enableComplexPasswdPolicy() { mComplexPolicy = true; return true; }
    public synchronized boolean disableComplexPasswdPolicy() { mComplexPolicy = false; return true; }
    public synchronized boolean isComplexPasswdPolicyActive() { return mComplexPolicy; }

    public synchronized boolean validateComplexPassword(String password) {
        if (!mComplexPolicy) return true;
        if (password == null || password.length() < 8) return false;
        boolean upper = false, lower = false, digit = false;
        for (char c : password.toCharArray()) {
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
        }
        return upper && lower && digit;
    }

    public synchronized boolean enablePasswordHistory() { mHistoryActive = true; return true; }
    public synchronized boolean disablePasswordHistory() { mHistoryActive = false; return true; }
    public synchronized boolean isPasswordHistoryActive() { return mHistoryActive; }
    public synchronized int getPasswordHistorySize() { return mHistorySize; }

    public synchronized boolean setPasswordHistorySize(int size) {
        if (size < 0) return false;
        mHistorySize = size;
        return true;
    }

    public synchronized boolean checkPasswordHistory(String password) {
        if (!mHistoryActive) return true;
        int from = Math.max(0, mPasswordHistory.size() - mHistorySize);
        return !mPasswordHistory.subList(from, mPasswordHistory.size()).contains(password);
    }

    public synchronized boolean setScreenUnlockAttempts(int attempts) {
        if (attempts < 0) return false;
        mUnlockAttempts = attempts;
        return true;
    }

    public synchronized int getScreenUnlockAttempts() { return mUnlockAttempts; }

    public void saveLockPassword(String password) { mLockPattern.saveLockPassword(password); }
    public void clearLock() { mLockPattern.clearLock(); }
    public boolean isLockPasswordEnabled() { return mLockPattern.isLockPasswordEnabled(); }

    // Remote authentication

    public synchronized boolean enableRemoteAuth() { mRemoteAuth = true; return true; }
    public synchronized boolean disableRemoteAuth() { mRemoteAuth = false; return true; }
    public synchronized boolean isRemoteAuthEnabled() { return mRemoteAuth; }

    public synchronized boolean setServerCredentials(String ip, int port, int encryptionType, String base) {
        mServerCredentials = ip + "|" + port + "|" + encryptionType + "|" + base;
        return true;
    }

    public synchronized String getServerCredentials() { return mServerCredentials; }

    // Modes

    public synchronized boolean enableMultiUser() { mMultiUser = true; return true; }
    public synchronized boolean disableMultiUser() { mMultiUser = false; return true; }
    public synchronized boolean isMultiUserEnabled() { return mMultiUser; }
    public synchronized boolean enableDataSeparation() { mDataSeparation = true; return true; }
    public synchronized boolean disableDataSeparation() { mDataSeparation = false; return true; }
    public synchronized boolean isDataSeparationEnabled() { return mDataSeparation; }
    public synchronized boolean isDsModeEnabled() { return mMultiUser && mDataSeparation; }

    public synchronized boolean setUsbMassStorageMode(boolean mode) { mUsbMassStorage = mode; return true; }
    public synchronized boolean getUsbMassStorageMode() { return mUsbMassStorage; }
    public synchronized boolean setAdbDebugMode(boolean mode) { mAdbDebug = mode; return true; }
    public synchronized boolean getAdbDebugMode() { return mAdbDebug; }
    public synchronized boolean setBrowserAppMode(boolean mode) { mBrowserApp = mode; return true; }
    public synchronized boolean getBrowserAppMode() { return mBrowserApp; }
    public synchronized boolean setMtpPtpUmsMode(boolean mode) { mMtpPtpUms = mode; return true; }
    public synchronized boolean getMtpPtpUmsMode() { return mMtpPtpUms; }
    public synchronized boolean setPtpMode(boolean mode) { mPtp = mode; return true; }
    public synchronized boolean getPtpMode() { return mPtp; }
    public synchronized boolean setMtpMode(boolean mode) { mMtp = mode; return true; }
    public synchronized boolean getMtpMode() { return mMtp; }
    public synchronized boolean setExternalUSBStorageMode(boolean mode) { mExternalUsb = mode; return true; }
    public synchronized boolean getExternalUSBStorageMode() { return mExternalUsb; }
    public synchronized boolean getEmergencyMode() { return mEmergencyMode; }

    // Protected processes and emergency apps

    public synchronized boolean addProtectedProcess(String processName) {
        return !mProtectedProcesses.contains(processName) && mProtectedProcesses.add(processName);
    }

    public synchronized boolean removeProtectedProcess(String processName) {
        return mProtectedProcesses.remove(processName);
    }

    public synchronized List<String> getProtectedProcesses(int type) {
        return new ArrayList<>(mProtectedProcesses);
    }

    public synchronized boolean addEmergencyApp(String packageName) {
        return !mEmergencyApps.contains(packageName) && mEmergencyApps.add(packageName);
    }

    public synchronized boolean removeEmergencyApp(String packageName) {
        return mEmergencyApps.remove(packageName);
    }

    public synchronized List<String> getEmergencyApps() {
        return new ArrayList<>(mEmergencyApps);
    }

    // Device actions: logged only

    public void lockNow() { Log.i(TAG, "lockNow"); }
    public void gotoSleep(long uptimeMillis) { Log.i(TAG, "gotoSleep " + uptimeMillis); }
    public void suspendDevice() { Log.i(TAG, "suspendDevice"); }
    public void resumeDevice() { Log.i(TAG, "resumeDevice"); }
    public void rebootDevice() { Log.i(TAG, "rebootDevice"); }
    public void closeActiveUserApplications() { Log.i(TAG, "closeActiveUserApplications"); }
    public void clearPackagePreferredAct(String packageName) { Log.i(TAG, "clearPackagePreferredAct " + packageName); }

    public void addPreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        Log.i(TAG, "addPreferredAct " + activity);
    }

    public void replacePreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        Log.i(TAG, "replacePreferredAct " + activity);
    }
}

/*
 * Stand-in for the device vendor's lock pattern manager (system service "lock_pattern"): keeps
 * one lock password in memory. Only the members this app calls.
 */
package com.zalvidor.emdk.mesa;

public class LockPatternManager {
    private String mPassword;

    public synchronized void saveLockPassword(String password) {
        mPassword = password;
    }

    public synchronized void clearLock() {
        mPassword = null;
    }

    public synchronized boolean isLockPasswordEnabled() {
        return mPassword != null;
    }
}

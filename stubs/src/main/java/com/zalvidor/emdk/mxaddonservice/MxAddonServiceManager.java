/*
 * Stand-in for the device vendor's MX add-on service manager (system service "mxaddonservice"):
 * remembers whether Bluetooth is allowed. Only the members this app calls.
 */
package com.zalvidor.emdk.mxaddonservice;

public class MxAddonServiceManager {
    private boolean mBluetoothAllowed = true;

    public synchronized boolean blockBluetooth(boolean allowed) {
        mBluetoothAllowed = allowed;
        return true;
    }

    /** 1 while Bluetooth is allowed, else 0. */
    public synchronized int getBluetoothStatus() {
        return mBluetoothAllowed ? 1 : 0;
    }
}

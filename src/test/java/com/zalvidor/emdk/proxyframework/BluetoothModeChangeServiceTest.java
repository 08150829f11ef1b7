/*
 * Checks that the Bluetooth mode service hands out no binder through a plain bind. Once reached
 * through its authenticated binder with the permission granted, it must switch the default adapter
 * and hold the adapter to the mode it was last set to.
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.IBluetoothModeChangeService.Stub.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.os.IBinder;

import org.junit.Test;

public class BluetoothModeChangeServiceTest extends ClientTestCase {
    /**
     * The default adapter that the service is expected to switch, read back after each call.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void anUnauthenticatedDeviceGetsNoBinder() {
        assertNull(bind("com.zalvidor.emdk.proxyframework.IBluetoothModeChangeService"));
    }

    @Test
    public void bluetoothIsBlockedAndAllowedWithTheAdapter() throws Exception {
        grant("BIND_BLUETOOTH_MODE_CHANGES");
        // A plain bind gives no binder, so the test reads the service's authenticated binder
        // directly.
        IBinder b = authenticatedBinder(BluetoothModeChangeService.class);
        assertTrue(yes(call(b, TRANSACTION_setBluetoothMode, true)));
        assertTrue(adapter.isEnabled());
        call(b, TRANSACTION_setBluetoothMode, false);
        assertFalse(adapter.isEnabled());
        assertFalse(yes(call(b, TRANSACTION_getBluetoothStatus)));
    }

    @Test
    public void theAdapterFollowsTheReportedStatus() throws Exception {
        grant("BIND_BLUETOOTH_MODE_CHANGES");
        IBinder b = authenticatedBinder(BluetoothModeChangeService.class);
        assertTrue(yes(call(b, TRANSACTION_getBluetoothStatus)));
        assertTrue(adapter.isEnabled());
        call(b, TRANSACTION_setBluetoothMode, false);
        // Turning the adapter on behind the service's back is undone by the next status query,
        // which answers false and disables the adapter again.
        adapter.enable();
        assertFalse(yes(call(b, TRANSACTION_getBluetoothStatus)));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void aCallerWithoutThePermissionIsRefused() {
        // The binder is reachable, but the permission is checked on the transaction itself, so the
        // call fails.
        assertThrows(SecurityException.class,
                () -> call(authenticatedBinder(BluetoothModeChangeService.class), TRANSACTION_getBluetoothStatus));
    }
}

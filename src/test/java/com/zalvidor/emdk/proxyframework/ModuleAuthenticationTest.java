package com.zalvidor.emdk.proxyframework;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModuleAuthenticationTest extends ClientTestCase {
    @Test
    public void anUnauthenticatedDeviceGetsNoBinder() {
        assertNull(bind("com.zalvidor.emdk.proxyframework.IAppInstallerService"));
        assertNull(bind("com.zalvidor.emdk.proxyframework.IBluetoothModeChangeService"));
    }
}

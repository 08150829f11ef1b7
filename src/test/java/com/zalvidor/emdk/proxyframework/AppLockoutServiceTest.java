package com.zalvidor.emdk.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import java.util.List;

import org.junit.Test;

public class AppLockoutServiceTest extends ClientTestCase {
    private IBinder lockout() {
        return bind("com.zalvidor.emdk.proxyframework.IAppLockoutService");
    }

    @Test
    public void groupsHoldTheirUsersAndApps() throws Exception {
        grant("APP_LOCKOUT");
        IBinder b = lockout();
        assertTrue(yes(call(b, IAppLockoutService.Stub.TRANSACTION_addGroup, "field")));
        assertFalse(yes(call(b, IAppLockoutService.Stub.TRANSACTION_addGroup, "field")));
        assertTrue(yes(call(b, IAppLockoutService.Stub.TRANSACTION_addUserToGroup, "field", "ann")));
        assertTrue(yes(call(b, IAppLockoutService.Stub.TRANSACTION_addApplicationToGroup, "field", "com.a")));
        assertTrue(yes(call(b, IAppLockoutService.Stub.TRANSACTION_addApplicationToGroup, "field", "com.b")));
        assertEquals(List.of("com.a", "com.b"),
                call(b, IAppLockoutService.Stub.TRANSACTION_getPermittedApplicationsForUser, "ann").createStringArrayList());
    }

    @Test
    public void aCallerWithoutThePermissionIsRefused() {
        assertThrows(SecurityException.class, () -> call(lockout(), IAppLockoutService.Stub.TRANSACTION_addGroup, "field"));
    }
}

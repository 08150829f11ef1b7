/*
 * Drives AppInstallerService through raw binder transactions in a Robolectric device set-up, then
 * checks what the observers hear and what the package installer records. The install test switches
 * the lockout service's application lock between two installs of the same file, so it relies on
 * both services sharing lockout state. Callbacks that are posted to the main looper only arrive
 * after the looper is idled, which is why some checks come after idle().
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.IAppInstallerService.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AppInstallerServiceTest extends ClientTestCase {
    /**
     * Collects name:code strings in the order they arrive; both the install and the delete
     * observer write here.
     */
    private final List<String> heard = new ArrayList<>();
    private final IPackageInstallObserver installed = new IPackageInstallObserver.Stub() {
        public void packageInstalled(String name, int code) {
            heard.add(name + ":" + code);
        }
    };

    @Test
    public void anUnauthenticatedDeviceGetsNoBinder() {
        // Without a grant, binding gives no binder at all.
        assertNull(bind("com.zalvidor.emdk.proxyframework.IAppInstallerService"));
    }

    @Test
    public void thePackageIsInstalledOnlyWhenTheLockoutAllowsIt() throws Exception {
        // The grant lets the test obtain the lockout binder and switch the lock.
        grant("APP_LOCKOUT");
        IBinder lockout = bind("com.zalvidor.emdk.proxyframework.IAppLockoutService");
        IBinder installer = authenticatedBinder(AppInstallerService.class);
        Uri apk = Uri.fromFile(new File("target/sample.apk"));
        call(lockout, IAppLockoutService.Stub.TRANSACTION_enableApplicationLock);
        call(installer, TRANSACTION_installPackage, apk, installed, 0, "com.store");
        // A refused install reports a null package name with the user-restricted code and opens no
        // installer session.
        assertEquals(List.of("null:" + PackageManager.INSTALL_FAILED_USER_RESTRICTED), heard);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        heard.clear();
        call(lockout, IAppLockoutService.Stub.TRANSACTION_disableApplicationLock);
        call(installer, TRANSACTION_installPackage, apk, installed, 0, "com.store");
        // The installer name sent as the last transaction argument is recorded on the new session.
        assertEquals("com.store", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getInstallerPackageName());
        // Runs what was posted to the main looper, so the success callback has been delivered
        // before heard is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.zalvidor.emdk.sample:" + PackageManager.INSTALL_SUCCEEDED), heard);
        assertEquals("1.0", app.getPackageManager().getPackageInfo("com.zalvidor.emdk.sample", 0).versionName);
    }

    @Test
    public void aFileThatCannotBeReadOrIsNoApkFails() throws Exception {
        IBinder installer = authenticatedBinder(AppInstallerService.class);
        // A file that cannot be opened fails before any session is created.
        call(installer, TRANSACTION_installPackage, Uri.parse("file:///absent.apk"), installed, 0, "com.store");
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        File notAnApk = File.createTempFile("app", ".apk");
        Files.write(notAnApk.toPath(), new byte[] {1, 2, 3});
        call(installer, TRANSACTION_installPackage, Uri.fromFile(notAnApk), installed, 0, "com.store");
        shadowOf(Looper.getMainLooper()).idle();
        // Results come in call order: the absent file gives an invalid-apk code, and the three
        // bytes that are no apk give an internal-error code.
        assertEquals(List.of("null:" + PackageManager.INSTALL_FAILED_INVALID_APK,
                "null:" + PackageManager.INSTALL_FAILED_INTERNAL_ERROR), heard);
    }

    @Test
    public void aPackageIsDeleted() throws Exception {
        // Registers a package so that the delete has something to remove.
        shadowOf(app.getPackageManager()).addPackage("com.old");
        IPackageDeleteObserver deleted = new IPackageDeleteObserver.Stub() {
            public void packageDeleted(String name, int code) {
                heard.add(name + ":" + code);
            }
        };
        call(authenticatedBinder(AppInstallerService.class), TRANSACTION_deletePackage, "com.old", deleted, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.old:" + PackageManager.DELETE_SUCCEEDED), heard);
        // After the delete, looking the package up throws NameNotFoundException.
        assertThrows(PackageManager.NameNotFoundException.class, () -> app.getPackageManager().getPackageInfo("com.old", 0));
    }
}

/*
 * Calls the settings service through hand-built transactions and checks the effects in the
 * device's system services. It covers secure settings, backlight, animation scales, location
 * providers, device admins, shortcuts, force stops, SD card and app placement, package size, time,
 * locales, keyboard settings, lock password, app enablement and wifi proxies. Packages, receivers
 * and networks are registered with the Robolectric shadows before the service is bound. Some tests
 * make the helper or keyboard action unbindable to check that calls fall back to a failure or a
 * default.
 */
package com.zalvidor.emdk.proxyframework;

import static com.zalvidor.emdk.proxyframework.ISettingsService.Stub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.hardware.display.DisplayManager;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.Display;

import com.zalvidor.emdk.multiuser.MultiUserManager;
import com.zalvidor.emdk.proxyframework.settingshelper.ISettingsServiceHelper;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

public class SettingsServiceTest extends ClientTestCase {
    private IBinder settings() {
        // Each call binds anew, so tests register their packages before binding.
        return bind("com.zalvidor.emdk.proxyframework.ISettingsService");
    }

    /**
     * Registers a package with the given install location in the shadow package manager and
     * returns its info for reuse.
     */
    private PackageInfo install(String name, int installLocation) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.installLocation = installLocation;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void secureSettingsArePut() throws Exception {
        IBinder s = settings();
        // Each typed put answers true and lands in Settings.Secure under its key.
        assertTrue(yes(call(s, TRANSACTION_securePutString, "s", "v")));
        assertTrue(yes(call(s, TRANSACTION_securePutInt, "i", 7)));
        assertTrue(yes(call(s, TRANSACTION_securePutLong, "l", 8L)));
        assertTrue(yes(call(s, TRANSACTION_securePutFloat, "f", 1.5f)));
        ContentResolver cr = app.getContentResolver();
        assertEquals("v", Settings.Secure.getString(cr, "s"));
        assertEquals(7, Settings.Secure.getInt(cr, "i"));
        assertEquals(8L, Settings.Secure.getLong(cr, "l"));
        assertEquals(1.5f, Settings.Secure.getFloat(cr, "f"), 0f);
    }

    @Test
    public void backlightIsSetThroughTheHelperAndReadBack() throws Exception {
        IBinder s = settings();
        // Brightness starts at 255. A value of 102 is read back unchanged and reaches the display
        // as 102/255 = 0.4.
        assertEquals(255, call(s, TRANSACTION_getBacklightBrightness).readInt());
        call(s, TRANSACTION_setBacklightBrightness, 102);
        assertEquals(102, call(s, TRANSACTION_getBacklightBrightness).readInt());
        assertEquals(0.4f, app.getSystemService(DisplayManager.class).getBrightness(Display.DEFAULT_DISPLAY), 0.001f);
    }

    @Test
    public void aHelperThatCannotBeBoundFailsTheCallInsteadOfHanging() throws Exception {
        // With the helper action unbindable, the set leaves brightness at its default of 255, and
        // clearAppData answers false; each call returns instead of blocking.
        shadowOf(app).declareActionUnbindable(ISettingsServiceHelper.class.getName());
        IBinder s = settings();
        call(s, TRANSACTION_setBacklightBrightness, 102);
        assertEquals(255, call(s, TRANSACTION_getBacklightBrightness).readInt());
        assertFalse(yes(call(s, TRANSACTION_clearAppData, "com.a")));
    }

    @Test
    public void animationScales() throws Exception {
        IBinder s = settings();
        // The three scales round-trip in order as a float array.
        call(s, TRANSACTION_setAnimationScales, new float[] {0.5f, 1f, 2f});
        assertArrayEquals(new float[] {0.5f, 1f, 2f}, call(s, TRANSACTION_getAnimationScales).createFloatArray(), 0f);
    }

    @Test
    public void locationProviders() throws Exception {
        IBinder s = settings();
        call(s, TRANSACTION_setLocationProviderEnabled, "gps", true);
        call(s, TRANSACTION_setLocationProviderEnabled, "network", true);
        // Disabling network after enabling it leaves only gps on.
        call(s, TRANSACTION_setLocationProviderEnabled, "network", false);
        assertTrue(yes(call(s, TRANSACTION_isLocationProviderEnabled, "gps")));
        assertFalse(yes(call(s, TRANSACTION_isLocationProviderEnabled, "network")));
    }

    /**
     * Registers a receiver for the device-admin-enabled action. Only when admin is true does it
     * carry the device admin metadata.
     */
    private ComponentName receiver(String pkg, boolean admin) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Admin";
        info.applicationInfo = install(pkg, 0).applicationInfo;
        if (admin) {
            info.metaData = new Bundle();
            info.metaData.putInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA, 1);
        }
        ComponentName name = new ComponentName(pkg, info.name);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(name,
                new IntentFilter(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        return name;
    }

    @Test
    public void deviceAdminsAreListedActivatedAndRemoved() throws Exception {
        ComponentName mdm = receiver("com.mdm", true), vpn = receiver("com.vpn", true);
        receiver("com.plain", false);
        IBinder s = settings();
        // Of the three receivers, only the two with admin metadata are listed.
        List<ComponentName> admins = call(s, TRANSACTION_getAllDeviceAdmins).createTypedArrayList(ComponentName.CREATOR);
        assertEquals(2, admins.size());
        assertTrue(admins.contains(mdm) && admins.contains(vpn));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        call(s, TRANSACTION_setActiveAdmin, mdm);
        assertTrue(dpm.isAdminActive(mdm));
        call(s, TRANSACTION_removeActiveAdmin, mdm);
        assertFalse(dpm.isAdminActive(mdm));
    }

    @Test
    public void quickLaunchShortcuts() throws Exception {
        IBinder s = settings();
        Intent mail = new Intent(Intent.ACTION_MAIN).setPackage("com.mail");
        // The key char is sent as its int code, and the Intent follows a non-null marker.
        call(s, TRANSACTION_updateShortcut, 'm', mail);
        call(s, TRANSACTION_updateShortcut, 'c', new Intent(Intent.ACTION_DIAL));
        Parcel reply = call(s, TRANSACTION_getIntentForShortcut, 'm');
        // A found shortcut answers true followed by the parcelled Intent. Clearing m leaves c in
        // place.
        assertTrue(yes(reply));
        assertEquals("com.mail", Intent.CREATOR.createFromParcel(reply).getPackage());
        call(s, TRANSACTION_clearShortcut, 'm');
        assertFalse(yes(call(s, TRANSACTION_getIntentForShortcut, 'm')));
        assertTrue(yes(call(s, TRANSACTION_getIntentForShortcut, 'c')));
    }

    @Test
    public void appsAndTheSettingsAppAreForceStopped() throws Exception {
        IBinder s = settings();
        call(s, TRANSACTION_forceAppStop, "com.game");
        call(s, TRANSACTION_closeSettingsActivities);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        assertTrue(shadowOf(am).isPackageForceStopped("com.game"));
        // closeSettingsActivities force-stops the system Settings package.
        assertTrue(shadowOf(am).isPackageForceStopped("com.android.settings"));
    }

    @Test
    public void appDataIsCleared() throws Exception {
        assertTrue(yes(call(settings(), TRANSACTION_clearAppData, "com.game")));
    }

    @Test
    public void appsMoveToAndFromTheSdCard() throws Exception {
        PackageInfo movable = install("com.movable", PackageInfo.INSTALL_LOCATION_AUTO);
        IBinder s = settings();
        PackageManager pm = app.getPackageManager();
        // Moving an app to the SD card sets FLAG_EXTERNAL_STORAGE on it, and moving it back clears
        // the flag.
        assertTrue(yes(call(s, TRANSACTION_changeAppSDCardState, "com.movable", true)));
        assertNotEquals(0, pm.getApplicationInfo("com.movable", 0).flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        assertTrue(yes(call(s, TRANSACTION_changeAppSDCardState, "com.movable", false)));
        assertEquals(0, pm.getApplicationInfo("com.movable", 0).flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE);
    }

    @Test
    public void onlyMovableKnownAppsMoveWhileTheSdCardIsMounted() throws Exception {
        install("com.fixed", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        install("com.movable", PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
        IBinder s = settings();
        // An internal-only app and an unknown package are refused. Once the card is unmounted,
        // even a movable app is refused.
        assertFalse(yes(call(s, TRANSACTION_changeAppSDCardState, "com.fixed", true)));
        assertFalse(yes(call(s, TRANSACTION_changeAppSDCardState, "com.absent", true)));
        call(s, TRANSACTION_unMountSDCard);
        assertFalse(yes(call(s, TRANSACTION_changeAppSDCardState, "com.movable", true)));
    }

    @Test
    public void packageSize() throws Exception {
        PackageStats stats = new PackageStats("com.sized");
        stats.codeSize = 4096;
        PackageInfo info = install("com.sized", 0);
        // Registers the stats for the package so the service can report its code size.
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        IBinder s = settings();
        assertEquals(4096, packageSize(s, "com.sized").codeSize);
        // An unknown package answers stats named for it with a size of 0, not a failure.
        PackageStats absent = packageSize(s, "com.absent");
        assertEquals("com.absent", absent.packageName);
        assertEquals(0, absent.codeSize);
    }

    /** The call waits on a binder thread for the package manager, which answers on the main looper. */
    private static PackageStats packageSize(IBinder s, String name) throws Exception {
        // A one-slot array lets the thread hand back the reply.
        Parcel[] reply = new Parcel[1];
        Thread binderThread = new Thread(() -> {
            try {
                reply[0] = call(s, TRANSACTION_getPackageSize, name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        binderThread.start();
        // The main looper is idled between 10 ms joins so the package manager's answer can be
        // delivered while the binder thread waits; joining alone would leave that thread blocked.
        while (binderThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            binderThread.join(10);
        }
        assertTrue(yes(reply[0]));
        return PackageStats.CREATOR.createFromParcel(reply[0]);
    }

    @Test
    public void timeAndTimeZone() throws Exception {
        IBinder s = settings();
        // One day ahead: 86,400,000 ms.
        long later = ShadowSystem.currentTimeMillis() + 86_400_000L;
        call(s, TRANSACTION_setTime, later);
        call(s, TRANSACTION_setTimeZone, "Europe/Paris");
        assertTrue(ShadowSystem.currentTimeMillis() >= later);
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
    }

    @Test
    public void sdCardIsUnmountedErasedAndMounted() throws Exception {
        IBinder s = settings();
        // Erasing is refused while the card is mounted and allowed only after unmounting.
        assertFalse(yes(call(s, TRANSACTION_eraseSDCard)));
        assertTrue(yes(call(s, TRANSACTION_unMountSDCard)));
        assertTrue(yes(call(s, TRANSACTION_eraseSDCard)));
        assertTrue(yes(call(s, TRANSACTION_mountSDCard)));
        assertFalse(yes(call(s, TRANSACTION_eraseSDCard)));
    }

    @Test
    public void locales() throws Exception {
        IBinder s = settings();
        List<String> all = call(s, TRANSACTION_getAllLocales).createStringArrayList();
        assertTrue(all.size() > 1);
        // An unknown locale is refused. The last listed locale is then set and compared by its
        // first two characters.
        assertFalse(yes(call(s, TRANSACTION_setCurrentLocale, "xx_YY")));
        String other = all.get(all.size() - 1);
        assertTrue(yes(call(s, TRANSACTION_setCurrentLocale, other)));
        assertEquals(other.substring(0, 2), call(s, TRANSACTION_getCurrentLocale).readString().substring(0, 2));
    }

    @Test
    public void keyboardSettings() throws Exception {
        IBinder s = settings();
        call(s, TRANSACTION_latinIMEPutBoolean, "auto_cap", true);
        call(s, TRANSACTION_latinIMEPutString, "voice_mode", "off");
        // The second argument is the default, which is returned for a key that was never set.
        assertTrue(yes(call(s, TRANSACTION_latinIMEGetBoolean, "auto_cap", false)));
        assertEquals("off", call(s, TRANSACTION_latinIMEGetString, "voice_mode", "on").readString());
        assertEquals("on", call(s, TRANSACTION_latinIMEGetString, "unset", "on").readString());
    }

    @Test
    public void keyboardSettingsAnswerTheirDefaultsWhenTheKeyboardCannotBeBound() throws Exception {
        shadowOf(app).declareActionUnbindable(Device.KEYBOARD + ".IRemoteSettingsService");
        IBinder s = settings();
        call(s, TRANSACTION_latinIMEPutBoolean, "auto_cap", true);
        // With the keyboard unbindable, the put is lost and each get returns the caller's default.
        assertFalse(yes(call(s, TRANSACTION_latinIMEGetBoolean, "auto_cap", false)));
        assertEquals("on", call(s, TRANSACTION_latinIMEGetString, "voice_mode", "on").readString());
    }

    @Test
    public void lockPassword() throws Exception {
        IBinder s = settings();
        call(s, TRANSACTION_saveLockPassword, "1234");
        assertTrue(yes(call(s, TRANSACTION_isLockPasswordEnabled)));
        call(s, TRANSACTION_clearLock);
        assertFalse(yes(call(s, TRANSACTION_isLockPasswordEnabled)));
    }

    @Test
    public void appEnabledSettingFollowsBrowserModeAndTheAppList() throws Exception {
        install("com.browser", 0);
        IBinder s = settings();
        MultiUserManager users = (MultiUserManager) app.getSystemService("multiuser");
        // Disabling the package answers true and sets the multi-user browser app mode; enabling it
        // clears the mode again.
        assertTrue(yes(call(s, TRANSACTION_setApplicationEnabledSetting, "com.browser", false)));
        assertFalse(yes(call(s, TRANSACTION_getApplicationEnabledSetting, "com.browser")));
        assertTrue(users.getBrowserAppMode());
        assertTrue(yes(call(s, TRANSACTION_setApplicationEnabledSetting, "com.browser", true)));
        assertTrue(yes(call(s, TRANSACTION_getApplicationEnabledSetting, "com.browser")));
        assertFalse(users.getBrowserAppMode());
    }

    @Test
    public void forceStopGoesThroughTheAppList() throws Exception {
        call(settings(), TRANSACTION_forceStopPackage, "com.game");
        // Force stop is handed to the app list manager, whose first log entry names the package.
        assertEquals("stopPackage com.game", ShadowLog.getLogsForTag("AppListManager").get(0).msg);
    }

    private WifiConfiguration network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        app.getSystemService(WifiManager.class).addNetwork(config);
        return config;
    }

    @Test
    public void wifiProxyForAConfiguredSsid() throws Exception {
        network("\"guest\"");
        network("\"corp\"");
        // The argument is the quoted SSID, host, port and exclusion list joined by "|". Only the
        // matching network gets the proxy; the other reads as a null host on port 0.
        assertTrue(yes(call(settings(), TRANSACTION_setWifiProxySettings, "\"corp\"|proxy.corp|8080|*.local")));
        for (WifiConfiguration config : app.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            ProxyInfo proxy = config.getHttpProxy();
            assertEquals(config.SSID.equals("\"corp\"") ? "proxy.corp:8080" : "null:0", proxy.getHost() + ":" + proxy.getPort());
        }
    }

    @Test
    public void malformedProxySettingsAreRefused() throws Exception {
        network("\"corp\"");
        IBinder s = settings();
        // Refused in turn: a missing exclusion field, an empty host, an unquoted SSID, a
        // non-numeric port, and an SSID with no configured network.
        for (String bad : new String[] {"\"corp\"|proxy|8080", "\"corp\"||8080|x", "corp|proxy|8080|x",
                "\"corp\"|proxy|80a|x", "\"other\"|proxy|8080|x"}) {
            assertFalse(bad, yes(call(s, TRANSACTION_setWifiProxySettings, bad)));
        }
    }
}

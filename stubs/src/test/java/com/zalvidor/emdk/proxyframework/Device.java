/*
 * The device set-up for Robolectric, the host this app runs on here: it makes the host look like
 * the managed device. It registers the vendor's system services (the stand-ins in
 * stubs/src/main/java), starts this app's services so that clients bind them by their actions,
 * binds the keyboard's settings service, and fills Robolectric's gaps with the smallest host
 * stand-ins (the shadows below are listed in robolectric.properties).
 */
package com.zalvidor.emdk.proxyframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.IActivityManager;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.IWindowManager;

import com.android.inputmethod.latin.RemoteSettingsService;
import com.android.internal.content.InstallLocationUtils;
import com.zalvidor.emdk.applist.IAppListManager;
import com.zalvidor.emdk.mesa.LockPatternManager;
import com.zalvidor.emdk.multiuser.MultiUserManager;
import com.zalvidor.emdk.mxaddonservice.MxAddonServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParserException;

/**
 * setUp fills the static sStarted list, sConfiguration and sBookmarks, which the shadows and
 * tearDown read later. Each service of the app's package is created once per intent filter and
 * bound for that filter's first action. The proxy helper sends an interface call to the handler
 * registered under its method name, or otherwise to the fallback object, and rethrows the
 * fallback's own exception in place of the reflection wrapper. The activity manager shadow copies
 * its configuration into and out of sConfiguration, so an update outlives each getDefault call
 * until setUp resets it from the app's resources.
 */
public final class Device {
    public static final String PACKAGE = "com.zalvidor.emdk.proxyframework";
    public static final String KEYBOARD = "com.android.inputmethod.latin";
    public static final String SD_CARD = System.getenv("SECURE_STORAGE_SDCARD");
    private static final List<ServiceController<? extends Service>> sStarted = new ArrayList<>();
    private static Configuration sConfiguration;
    private static BookmarksProvider sBookmarks;

    private Device() {
    }

    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // The device has one lock password, which both the vendor services keep.
        LockPatternManager lockPattern = new LockPatternManager();
        context.setSystemService("multiuser", new MultiUserManager(lockPattern));
        context.setSystemService("mxaddonservice", new MxAddonServiceManager());
        context.setSystemService("lock_pattern", lockPattern);
        ShadowServiceManager.addBinderService("app_list", IAppListManager.class, new IAppListManager.Stub() {});
        ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService());
        ShadowServiceManager.addBinderService("window", IWindowManager.class, windowManager());
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageManager(app));
        ShadowSystemProperties.override("ro.motosln.enterprise.version", "9.1.0");
        ShadowSystemProperties.override("ro.product.model", "MC40");
        sConfiguration = new Configuration(app.getResources().getConfiguration());
        sBookmarks = Robolectric.setupContentProvider(BookmarksProvider.class, Settings.AUTHORITY);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent keyboard = new Intent(KEYBOARD + ".IRemoteSettingsService").setPackage(KEYBOARD);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(keyboard,
                new ComponentName(KEYBOARD, RemoteSettingsService.class.getName()),
                new RemoteSettingsService(app.getSharedPreferences("latinime", Context.MODE_PRIVATE)));
        // This app's services, bound by the actions the manifest gives them; the command runner
        // also serves SuperService through ServiceManager.
        PackageManager pm = app.getPackageManager();
        for (ServiceInfo info : pm.getPackageInfo(PACKAGE, PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(PACKAGE, info.name);
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(name)) {
                Intent intent = new Intent(filter.getAction(0)).setPackage(PACKAGE);
                ServiceController<? extends Service> service = Robolectric
                        .buildService(Class.forName(info.name).asSubclass(Service.class), intent).create();
                sStarted.add(service);
                IInterface binder = (IInterface) service.get().onBind(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                        binder == null ? null : binder.asBinder());
                if (binder instanceof IPrivilegedCommandRunner) {
                    ShadowServiceManager.addBinderService("command_runner", IPrivilegedCommandRunner.class, binder);
                }
            }
        }
    }

    /** Stops the services, as the device does when the app's process ends. */
    public static void tearDown() {
        for (ServiceController<? extends Service> service : sStarted) {
            service.destroy();
        }
        sStarted.clear();
        sBookmarks.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Handler> handlers, Object fallback) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Handler handler = handlers.get(method.getName());
            if (handler != null) {
                return handler.handle(args);
            }
            try {
                return method.invoke(fallback, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private interface Handler {
        Object handle(Object[] args) throws Exception;
    }

    /** The window manager's animation scales, which Robolectric leaves null. */
    private static IWindowManager windowManager() {
        float[][] scales = {{1f, 1f, 1f}};
        Map<String, Handler> handlers = new HashMap<>();
        handlers.put("getAnimationScales", args -> scales[0].clone());
        handlers.put("setAnimationScales", args -> scales[0] = ((float[]) args[0]).clone());
        return proxy(IWindowManager.class, handlers, null);
    }

    /** Package moves between internal storage and the SD card, which Robolectric ignores, and the install location setting. */
    private static IPackageManager packageManager(Application app) {
        List<IPackageMoveObserver> observers = new ArrayList<>();
        Map<String, Handler> handlers = new HashMap<>();
        handlers.put("registerMoveCallback", args -> observers.add((IPackageMoveObserver) args[0]));
        handlers.put("unregisterMoveCallback", args -> observers.remove(args[0]));
        handlers.put("movePackage", args -> {
            ApplicationInfo info = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo((String) args[0]).applicationInfo;
            if (StorageManager.UUID_PRIMARY_PHYSICAL.equals(args[1])) {
                info.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            } else {
                info.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            }
            for (IPackageMoveObserver observer : new ArrayList<>(observers)) {
                observer.onStatusChanged(1, PackageManager.MOVE_SUCCEEDED, 0);
            }
            return 1;
        });
        handlers.put("getInstallLocation", args -> Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.DEFAULT_INSTALL_LOCATION, InstallLocationUtils.APP_INSTALL_AUTO));
        return proxy(IPackageManager.class, handlers, null);
    }

    /** The mount service, keeping each volume's state; the SD card starts mounted. */
    public static class MountService extends IMountService.Stub {
        private final Map<String, String> mStates = new HashMap<>(Map.of(SD_CARD, Environment.MEDIA_MOUNTED));

        public synchronized String getVolumeState(String mountPoint) {
            return mStates.getOrDefault(mountPoint, Environment.MEDIA_REMOVED);
        }

        public synchronized int mountVolume(String mountPoint) {
            mStates.put(mountPoint, Environment.MEDIA_MOUNTED);
            return 0;
        }

        public synchronized void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) {
            mStates.put(mountPoint, Environment.MEDIA_UNMOUNTED);
        }

        public synchronized int formatVolume(String mountPoint) {
            return Environment.MEDIA_MOUNTED.equals(getVolumeState(mountPoint)) ? -1 : 0;
        }
    }

    /** The quick-launch bookmarks of the settings provider, which Robolectric lacks. */
    public static class BookmarksProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, folder TEXT,"
                    + " intent TEXT, shortcut INTEGER, ordering INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return mDb.query("bookmarks", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert("bookmarks", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete("bookmarks", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update("bookmarks", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public void shutdown() {
            mDb.close();
        }
    }

    /** The activity manager's configuration, which Robolectric's does not keep. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowActivityManagerConfiguration {
        @Implementation
        protected static IActivityManager getDefault() {
            Map<String, Handler> handlers = new HashMap<>();
            handlers.put("getConfiguration", args -> new Configuration(sConfiguration));
            handlers.put("updateConfiguration", args -> {
                sConfiguration = new Configuration((Configuration) args[0]);
                return true;
            });
            return proxy(IActivityManager.class, handlers, ShadowActivityManagerNative.getDefault());
        }
    }

    /** Setting the wall clock, which Robolectric's alarm manager ignores. */
    @Implements(AlarmManager.class)
    public static class ShadowAlarmManagerClock extends ShadowAlarmManager {
        @Implementation
        protected void setTime(long millis) {
            // This sets Robolectric's clock directly and checks no permission, whereas the
            // platform's AlarmManager.setTime requires the SET_TIME permission and throws
            // SecurityException without it.
            SystemClock.setCurrentTimeMillis(millis);
        }
    }

    /**
     * Per-provider location switching, a platform no-op since SDK 29, and the secure settings the
     * platform has moved to the global table, which it reads and writes there.
     */
    @Implements(Settings.Secure.class)
    public static class ShadowSecureSettings extends ShadowSettings.ShadowSecure {
        private static final Set<String> MOVED_TO_GLOBAL = new HashSet<>();

        static {
            Settings.Secure.getMovedToGlobalSettings(MOVED_TO_GLOBAL);
        }

        private static boolean movedToGlobal(String name) {
            return MOVED_TO_GLOBAL.contains(name);
        }

        @Implementation
        protected static boolean putInt(ContentResolver cr, String name, int value) {
            return movedToGlobal(name) ? Settings.Global.putInt(cr, name, value) : ShadowSettings.ShadowSecure.putInt(cr, name, value);
        }

        @Implementation
        protected static boolean putString(ContentResolver cr, String name, String value) {
            return putStringForUser(cr, name, value, UserHandle.myUserId());
        }

        @Implementation
        protected static boolean putStringForUser(ContentResolver cr, String name, String value, int userId) {
            return movedToGlobal(name) ? Settings.Global.putString(cr, name, value)
                    : ShadowSettings.ShadowSecure.putStringForUser(cr, name, value, userId);
        }

        @Implementation
        protected static String getString(ContentResolver cr, String name) {
            return getStringForUser(cr, name, UserHandle.myUserId());
        }

        @Implementation
        protected static String getStringForUser(ContentResolver cr, String name, int userId) {
            return movedToGlobal(name) ? Settings.Global.getString(cr, name) : ShadowSettings.ShadowSecure.getStringForUser(cr, name, userId);
        }

        @Implementation
        protected static void setLocationProviderEnabled(ContentResolver cr, String provider, boolean enabled) {
            setLocationProviderEnabledForUser(cr, provider, enabled, UserHandle.myUserId());
        }

        @Implementation
        protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
            String allowed = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return allowed != null && TextUtils.delimitedStringContains(allowed, ',', provider);
        }
    }

    /**
     * A delete the package manager completes by itself, and the size of a package it does not hold,
     * answered as the platform the app was written for did: Robolectric keeps the one pending and
     * answers null for the other.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowPackageManagerCompletion extends ShadowApplicationPackageManager {
        @Implementation
        protected void deletePackage(String name, IPackageDeleteObserver observer, int flags) {
            super.deletePackage(name, observer, flags);
            new android.os.Handler(Looper.getMainLooper()).post(this::doPendingUninstallCallbacks);
        }

        @Implementation
        protected void getPackageSizeInfoAsUser(String name, int userId, IPackageStatsObserver given) {
            super.getPackageSizeInfoAsUser(name, userId, new IPackageStatsObserver.Stub() {
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                    given.onGetStatsCompleted(stats != null ? stats : new PackageStats(name), succeeded);
                }
            });
        }
    }

    /**
     * An install session that keeps what it is given and, on commit, installs it if it is an APK
     * and fails otherwise; Robolectric's throws the bytes away and always succeeds.
     */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowInstallingSession extends ShadowPackageInstaller.ShadowSession {
        private File mApk;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Each call makes a new temporary file and points mApk at it, and the name, offset and
            // length are ignored, so commit installs only the last stream opened. A platform
            // session keeps every named file it is given, which lets split APKs be written as
            // several files.
            mApk = File.createTempFile("session", ".apk");
            mApk.deleteOnExit();
            return new FileOutputStream(mApk);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            PackageInfo apk = mApk == null ? null : pm.getPackageArchiveInfo(mApk.getPath(), 0);
            if (apk != null) {
                shadowOf(pm).installPackage(apk);
                super.commit(statusReceiver);
            } else {
                ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
                installer.setSessionFails(ReflectionHelpers.getField(this, "sessionId"));
            }
        }
    }

    /** A display's brightness, which Robolectric's display manager does not keep. */
    @Implements(DisplayManager.class)
    public static class ShadowDisplayManagerBrightness extends ShadowDisplayManager {
        private final Map<Integer, Float> mBrightness = new HashMap<>();

        @Implementation
        protected void setBrightness(int displayId, float brightness) {
            mBrightness.put(displayId, brightness);
        }

        @Implementation
        protected float getBrightness(int displayId) {
            return mBrightness.getOrDefault(displayId, 1f);
        }
    }

    /** Activating a device admin by this app, which Robolectric serves only to tests. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowDevicePolicyManagerAdmins extends ShadowDevicePolicyManager {
        @Implementation
        protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
            // The refreshing flag is ignored and no permission is checked, whereas the platform
            // call requires MANAGE_DEVICE_ADMINS; the admin goes straight to the shadow's
            // one-argument setActiveAdmin.
            setActiveAdmin(admin);
        }
    }

    /** A receiver's device-admin meta-data: Robolectric cannot serve its XML, so it counts as read. */
    @Implements(DeviceAdminInfo.class)
    public static class ShadowDeviceAdminInfo {
        @RealObject
        private DeviceAdminInfo mRealObject;

        @Implementation
        protected void __constructor__(Context context, ActivityInfo activityInfo) throws XmlPullParserException {
            if (activityInfo.metaData == null
                    || !activityInfo.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA)) {
                throw new XmlPullParserException("No " + DeviceAdminReceiver.DEVICE_ADMIN_META_DATA + " meta-data");
            }
            // Unlike the platform constructor, which parses the meta-data XML and reads the
            // admin's policies from it, this sets only the activity info and visibility, so no
            // policies are read and the other fields keep their defaults.
            ReflectionHelpers.setField(mRealObject, "mActivityInfo", activityInfo);
            ReflectionHelpers.setField(mRealObject, "mVisible", true);
        }
    }
}

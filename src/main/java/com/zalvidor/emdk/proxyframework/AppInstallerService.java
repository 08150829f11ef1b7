/*
 * Runs a bound service that installs and deletes packages for clients, but hands out its binder
 * only when the module authentication in onCreate succeeded. An install request takes the file
 * path from the URI, is checked against the app list lockout, and is then copied into a
 * PackageInstaller session and committed. The caller's IPackageInstallObserver hears the result in
 * one of two ways. It is told at once on refusal or I/O failure, or later by a session callback on
 * the main looper when the committed session finishes. Deletes go straight to PackageManager.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.zalvidor.emdk.applist.AppListManager;
import com.zalvidor.emdk.applist.IAppListManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppInstallerService extends Service 
{
	/**
	 * Static, so every instance in the process shares it, and it is only ever set to true. Once
	 * authenticated, it stays true until the process ends.
	 */
	private static boolean bModuleAuthenticated = false;
	private final IAppInstallerServiceStub mBinder = new IAppInstallerServiceStub();

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	//Module Authentication Check
    	Object obj = msproxyappinstaller.symbolSecurityAuthenticate();
    	if(null != obj) 
    	{
    		bModuleAuthenticated = true;
    	}
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Module Authentication Check
		IAppInstallerServiceStub binder = null;
		if (true == bModuleAuthenticated)
		{
			binder = mBinder;
		}
		else
		{
			Log.d("PF_AppInstallerService","This is un-authenticated device!!! Hence returning NULL to client");
		}
		// Returning null gives the binding client no interface, so the stub methods cannot be
		// called on an unauthenticated device.
		return binder;
	}
	
	private class IAppInstallerServiceStub extends IAppInstallerService.Stub 
	{	
		public void installPackage(Uri packageURI, IPackageInstallObserver observer,
				int flags, String installerPackageName)
		{
			// The URI's path is used as a file system path, both for the lockout check and for
			// reading the APK into the session.
			String pkgFileName = getPackageFileName(packageURI);
			
			Log.i("PF_AppInstallerService", "Attempt to install package: " + packageURI + 
					"\n Source installer: " + installerPackageName +
					"\n Package File Name: " + (pkgFileName != null? pkgFileName:"N/A"));
						
			//A package that the lockout does not allow is refused
			if (!getAppListManager().allowPackageInstallation(pkgFileName)){
				Log.e("PF_AppInstallerService", "Cannot bypass app install lockout");
				// No package name is known yet, so the observer gets null with the restricted
				// code.
				notifyObserver(observer, null, PackageManager.INSTALL_FAILED_USER_RESTRICTED);
				return;
			}		
			installThroughSession(pkgFileName, observer, flags, installerPackageName);
		}

		// SDK 35 has no PackageManager.installPackage: the file goes into a PackageInstaller
		// session that is committed, and the observer hears the session's outcome.
		private void installThroughSession(String pkgFileName, final IPackageInstallObserver observer,
				int flags, String installerPackageName)
		{
			final PackageInstaller installer = getPackageManager().getPackageInstaller();
			// The archive is parsed only to learn the package name for the observer. If parsing
			// fails, pkgName is null, but the install is still attempted.
			PackageInfo archive = getPackageManager().getPackageArchiveInfo(pkgFileName, 0);
			final String pkgName = archive != null ? archive.packageName : null;
			try
			{
				PackageInstaller.SessionParams params =
						new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				// The caller's flags are OR-ed onto the session's defaults rather than replacing
				// them.
				params.installFlags |= flags;
				params.setInstallerPackageName(installerPackageName);
				final int sessionId = installer.createSession(params);
				PackageInstaller.Session session = installer.openSession(sessionId);
				// The whole APK is written as one entry at offset 0 with length -1 (unknown).
				// fsync forces the bytes to storage before commit.
				try (InputStream in = new FileInputStream(pkgFileName);
						OutputStream out = session.openWrite("base.apk", 0, -1))
				{
					FileUtils.copy(in, out);
					session.fsync(out);
				}
				catch (IOException e)
				{
					// Abandoning frees the half-written session before rethrowing. The outer catch
					// then reports INSTALL_FAILED_INVALID_APK.
					session.abandon();
					throw e;
				}
				// The callback is registered before commit so it is in place when the session
				// finishes. It hears every session, so it filters on sessionId and unregisters
				// itself after its own session ends.
				installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
					public void onCreated(int id) {}
					public void onBadgingChanged(int id) {}
					public void onActiveChanged(int id, boolean active) {}
					public void onProgressChanged(int id, float progress) {}
					public void onFinished(int id, boolean success) {
						if (id == sessionId) {
							installer.unregisterSessionCallback(this);
							// Only success or failure arrives here, so any specific failure reason
							// collapses to INSTALL_FAILED_INTERNAL_ERROR.
							notifyObserver(observer, pkgName, success ? PackageManager.INSTALL_SUCCEEDED
									: PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
						}
					}
				}, new Handler(Looper.getMainLooper()));
				// commit needs an IntentSender. The broadcast is limited to this app's package,
				// and sessionId is used as the request code so each session gets its own
				// PendingIntent. The observer is told through the callback above.
				session.commit(PendingIntent.getBroadcast(AppInstallerService.this, sessionId,
						new Intent("com.zalvidor.emdk.proxyframework.INSTALL_STATUS").setPackage(getPackageName()),
						PendingIntent.FLAG_IMMUTABLE).getIntentSender());
			}
			catch (IOException e)
			{
				Log.e("PF_AppInstallerService", "Cannot hand the package to the installer", e);
				notifyObserver(observer, pkgName, PackageManager.INSTALL_FAILED_INVALID_APK);
			}
		}

		/**
		 * A null observer means the caller wants no notification. A RemoteException, for example
		 * from a client that has died, is only logged.
		 */
		private void notifyObserver(IPackageInstallObserver observer, String pkgName, int returnCode)
		{
			try
			{
				if (observer != null)
				{
					observer.packageInstalled(pkgName, returnCode);
				}
			}
			catch (RemoteException e)
			{
				Log.e("PF_AppInstallerService", "Cannot tell the install observer", e);
			}
		}
		
		public void deletePackage(String packageName, IPackageDeleteObserver observer,
				int flags)
		{
			Log.i("PF_AppInstallerService", "Attempt to delete package: " + packageName);
			// The observer and flags go to PackageManager unchanged, and PackageManager reports to
			// that observer itself.
			getPackageManager().deletePackage(packageName, observer, flags);
		}
			
		/**
		 * A fresh AppListManager wrapper is built from the app_list service binder on every call
		 * rather than cached.
		 */
		private AppListManager getAppListManager() {
    		IAppListManager applistService = IAppListManager.Stub.asInterface(ServiceManager.getService("app_list"));
    		AppListManager appListManager = new AppListManager(applistService);		
    		return appListManager;
    	}		
		
		private String getPackageFileName(Uri packageURI) {
			return packageURI.getPath();
		}
	}

}

package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.zalvidor.emdk.applist.AppListManager;
import com.zalvidor.emdk.applist.IAppListManager;

public class AppInstallerService extends Service 
{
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
		return binder;
	}
	
	private class IAppInstallerServiceStub extends IAppInstallerService.Stub 
	{	
		public void installPackage(Uri packageURI, IPackageInstallObserver observer,
				int flags, String installerPackageName)
		{
			String pkgFileName = getPackageFileName(packageURI);
			
			Log.i("PF_AppInstallerService", "Attempt to install package: " + packageURI + 
					"\n Source installer: " + installerPackageName +
					"\n Package File Name: " + (pkgFileName != null? pkgFileName:"N/A"));
						
			//The lockout result is only logged; installation proceeds regardless
			if (!getAppListManager().allowPackageInstallation(pkgFileName)){
				Log.e("PF_AppInstallerService", "Cannot bypass app install lockout");
			}		
			getPackageManager().installPackage(packageURI, observer, flags, installerPackageName);	
			
		}
		
		public void deletePackage(String packageName, IPackageDeleteObserver observer,
				int flags)
		{
			Log.i("PF_AppInstallerService", "Attempt to delete package: " + packageName);
			getPackageManager().deletePackage(packageName, observer, flags);
		}
			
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

/*
 * Exposes the app list lockout as a bound service in which every stub method delegates to one
 * AppListManager built in onCreate from the app_list system service. Methods that change groups,
 * users, app keys, XML allow lists, the home key or the lock state first call enforcePermission,
 * and so do some queries. That call throws a SecurityException unless the binder caller holds the
 * APP_LOCKOUT permission. The group and permitted-app listings, isApplicationAllowed,
 * getAppKeyMode and getAppKeyData answer without that check.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.ServiceManager;

import com.zalvidor.emdk.applist.AppListManager;
import com.zalvidor.emdk.applist.IAppListManager;
import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.util.List;
import java.util.Map;

public class AppLockoutService extends Service 
{
	/**
	 * Set in onCreate and read by every stub method. The Service lifecycle runs onCreate before
	 * onBind, so the field is set before any client can call in.
	 */
	private AppListManager mAppListManager = null;
	private MultiUserManager mMultiUserManager = null;
	private final IAppLockoutServiceStub mBinder = new IAppLockoutServiceStub();

	@Override
    public void onCreate()
    {
    	super.onCreate();

    	if (mAppListManager == null)
    	{
    		// The raw app_list binder is wrapped through the AIDL asInterface proxy, so the calls
    		// below go through that service's IAppListManager interface.
    		IBinder binder = ServiceManager.getService("app_list");
    		IAppListManager service = IAppListManager.Stub.asInterface(binder);
    		mAppListManager = new AppListManager(service);
    	}
    	
    	if (mMultiUserManager == null)
    	{
    		// If the "multiuser" service returns an object that is not a MultiUserManager, this
    		// cast throws ClassCastException. If it returns null, the field stays null.
    		mMultiUserManager = (MultiUserManager)getSystemService("multiuser");
    	}
    }

   	@Override
	public IBinder onBind(Intent intent) 
   	{
   		//This service is not gated by module authentication
   		return mBinder;
	}

	private class IAppLockoutServiceStub extends IAppLockoutService.Stub 
	{
		/**
		 * The permission is checked first, so nothing reaches AppListManager when the caller lacks
		 * it. The boolean returned is whatever the manager reports.
		 */
		public boolean addGroup(String groupName) 
		{
			enforcePermission();
			return mAppListManager.addGroup(groupName);
		} 
		
		public boolean deleteGroup(String groupName) 
		{
			enforcePermission();
			return mAppListManager.deleteGroup(groupName);
		}
		
		public boolean addUserToGroup(String groupName, String userName) 
		{
			enforcePermission();
			return mAppListManager.addUserToGroup(groupName, userName);
		}
		
		public boolean deleteUserFromGroup(String groupName, String userName) 
		{
			enforcePermission();
			return mAppListManager.deleteUserFromGroup(groupName, userName);
		}
		
		public boolean addApplicationToGroup(String groupName, String applicationName) 
		{
			enforcePermission();
			return mAppListManager.addApplicationToGroup(groupName, applicationName);
		}
		
		public boolean deleteApplicationFromGroup(String groupName, String applicationName) 
		{
			enforcePermission();
			return mAppListManager.deleteApplicationFromGroup(groupName, applicationName);
		}
		
		public boolean enableApplicationLock() 
		{
			enforcePermission();
			return mAppListManager.enableApplicationLock();
		}
		
		public boolean disableApplicationLock() 
		{
			enforcePermission();
			return mAppListManager.disableApplicationLock();
		}
		
		public boolean enableHomeKey() 
		{
			enforcePermission();
			return mAppListManager.enableHomeKey();
		}
		
		public boolean disableHomeKey() 
		{
			enforcePermission();
			return mAppListManager.disableHomeKey();
		}
		
		public List<String> getGroups() 
		{
			return mAppListManager.getGroups();
		}
		
		public List<String> getApplicationsInGroup(String groupName) 
		{
			return mAppListManager.getApplicationsInGroup(groupName);
		}
		
		public List<String> getUsersInGroup(String groupName) 
		{
			return mAppListManager.getUsersInGroup(groupName);
		} 
		
		public List<String> getGroupsForUser(String userName) 
		{
			return mAppListManager.getGroupsForUser(userName);
		}
		
		public List<String> getPermittedApplicationsForUser(String userName) 
		{
			return mAppListManager.getPermittedApplicationsForUser(userName);
		}
		
		public boolean isApplicationAllowed(String applicationName) 
		{
			return mAppListManager.isApplicationAllowed(applicationName);
		}
		
		/**
		 * This read of lock state requires the permission, unlike isApplicationAllowed.
		 */
		public boolean isAppLockEnabled() 
		{
			enforcePermission();
			return mAppListManager.isAppLockEnabled();
		}
		
		/**
		 * AppInstallerService runs the same check by calling AppListManager directly, not through
		 * this stub, so this permission does not govern that path.
		 */
		public boolean allowPackageInstallation(String fileName) 
		{
			enforcePermission();
			return mAppListManager.allowPackageInstallation(fileName);
		}
		
		public boolean isPackageInstallationAllowed(String pkgName, String fileName) 
		{
			enforcePermission();
			return mAppListManager.isPackageInstallationAllowed(pkgName, fileName);
		}
		
		public boolean addAppKey(String pkgName, Signature pkgSig)
		{
			enforcePermission();
			return mAppListManager.addAppKey(pkgName, pkgSig);
		}
		
		public boolean deleteAppKeyByName(String pkgName) 
		{
			enforcePermission();
			return mAppListManager.deleteAppKeyByName(pkgName);
		}
		
		public boolean deleteAppKeyByKey(Signature pkgSig) 
		{
			enforcePermission();
			return mAppListManager.deleteAppKeyByKey(pkgSig);
		}
		
		/**
		 * The mode integer is passed through without a range check, so AppListManager decides
		 * which values are valid.
		 */
		public boolean setAppKeyMode(int mode)
		{
			enforcePermission();
			return mAppListManager.setAppKeyMode(mode);
		}
		
		public int getAppKeyMode()
		{
			return mAppListManager.getAppKeyMode();
		}
		
		/**
		 * Raw Map: the key and value types are whatever AppListManager returns.
		 */
		public Map getAppKeyData()
		{
			return mAppListManager.getAppKeyData();
		}
		
		/**
		 * The block flag selects the direction, and the caller gets no result back.
		 */
		public void blockPackage(String pkgName, boolean block)
		{
			enforcePermission();
			mAppListManager.blockPackage(pkgName, block);
		}
		
		public List<String> getAllAllowedAppsXml()
		{
			enforcePermission();	
			return mAppListManager.getAllAllowedAppsXml();		
		}
		
		public boolean addAppToAllowedXml(String pkgName)
		{
			enforcePermission();							
			return mAppListManager.addAppToAllowedXml(pkgName);
		}
		
		public boolean removeAddedAppFromAllowedXml(String pkgName)
		{
			enforcePermission();
			return mAppListManager.removeAddedAppFromAllowedXml(pkgName);
		}
		
		public boolean isAppAllowedToSubmitXml(String pkgName)
		{
			enforcePermission();			
			return mAppListManager.isAppAllowedToSubmitXml(pkgName);
		}
			
		public boolean removeAllAddedAppFromAllowedXml()
		{
			enforcePermission();							
			return mAppListManager.removeAllAddedAppFromAllowedXml();
		}

		/**
		 * Returns an int code rather than a boolean; AppListManager gives its values their
		 * meaning.
		 */
		public int hasValidSignature(String pkgName)
		{
			enforcePermission();
			return mAppListManager.hasValidSignature(pkgName);
		}

		/**
		 * enforceCallingPermission checks the process on the other side of the current binder
		 * call, not this service. It throws a SecurityException carrying the given message when
		 * that process lacks the permission.
		 */
		private void enforcePermission() 
		{
			enforceCallingPermission("com.zalvidor.emdk.proxyframework.permission.APP_LOCKOUT", 
					"ProxyFramework App Lockout");
		}

		
	}
}

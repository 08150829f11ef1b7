/*
 * Implements an Android bound service whose binder lets callers read and change device settings.
 * It covers secure and system settings, brightness, animation scales, location providers, device
 * admins, shortcuts, app stop, data and enabled state, moving apps between storage volumes, the
 * external volume, time and time zone, locale, the input method's remote settings, lock password
 * and the Wi-Fi proxy. Some calls go straight to platform managers or the settings provider.
 * Others are passed to a helper service in the same package, bound on demand through a static
 * proxy guarded by sHelperMutex. Asynchronous package-manager callbacks become blocking calls
 * through observer objects that set a finished flag and notifyAll under their own monitor while
 * the caller waits. onCreate must run before binder calls, because it fills in the lock-pattern,
 * app-list and multi-user managers that later methods use without null checks.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.IActivityManager;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.IpConfiguration;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;

import com.android.inputmethod.latin.IRemoteSettingsService;
import com.android.internal.content.InstallLocationUtils;
import com.zalvidor.emdk.applist.AppListManager;
import com.zalvidor.emdk.applist.IAppListManager;
import com.zalvidor.emdk.mesa.LockPatternManager;
import com.zalvidor.emdk.multiuser.MultiUserManager;
import com.zalvidor.emdk.proxyframework.settingshelper.ISettingsServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * onBind hands every client the same stub instance, so that stub and its size observer are shared
 * by all callers. The helper proxy is static and shared by every instance of this service.
 */
public class SettingsService extends Service {
  /**
   * Stays null until the helper connection reports in, and becomes null again after a disconnect
   * or unbindHelper; getSettingsHelper treats null as "bind and wait".
   */
  private static ISettingsServiceHelper sHelper = null;
  /**
   * Monitor that getSettingsHelper waits on and that the helper connection notifies, so a caller
   * blocks until the proxy arrives.
   */
  private static Object sHelperMutex = new Object();
  /**
   * DEBUG_LOG only logs when this is true; localLOGV copies its value once, when the class is
   * initialised.
   */
  private static boolean DEBUG = false;
  private static boolean localLOGV = SettingsService.DEBUG;
  /**
   * Static and reassigned by each onCreate from the "lock_pattern" system service; clearLock,
   * saveLockPassword and isLockPasswordEnabled call it directly, so they need onCreate to have
   * run.
   */
  private static LockPatternManager mLockPatternManager = null;
    
    /**
     * The proxy is stored before waiters are woken, so a thread woken inside getSettingsHelper
     * re-checks sHelper and finds it set.
     */
    private static ServiceConnection sSettingsHelperConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            
            sHelper = ISettingsServiceHelper.Stub.asInterface(service);
            synchronized (sHelperMutex)
            {
                sHelperMutex.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the proxy makes the next getSettingsHelper call bind again instead of using
            // a dead binder.
            sHelper = null;
        }
    };
    
    /**
     * Set only by mIMEServiceConnection; getIMESettingsService polls this field until it becomes
     * non-null.
     */
    private IRemoteSettingsService mIMEService = null;
    /**
     * Built once in onCreate over the "app_list" binder; forceStopPackage and
     * setApplicationEnabledSetting call it without null checks.
     */
    private AppListManager mAppListManager = null;
    private MultiUserManager mMultiUserManager = null;

    /**
     * A single stub serves all clients, so the SizeObserver inside it is shared between every
     * getPackageSize call.
     */
    private final ISettingsServiceStub mBinder = new ISettingsServiceStub();
    /**
     * The callback only records or clears the proxy; there is no monitor to wake, because
     * getIMESettingsService polls instead of waiting.
     */
    private ServiceConnection mIMEServiceConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			mIMEService = IRemoteSettingsService.Stub.asInterface(service);
            
          }

          public void onServiceDisconnected(ComponentName className) 
          {
              mIMEService = null;
          }
      };

                   
    /**
     * Fetches the lock-pattern manager on every create, but builds the app-list and multi-user
     * managers only while their fields are still null.
     */
    public void onCreate()
    {
		super.onCreate();
		
		mLockPatternManager = (LockPatternManager) getSystemService("lock_pattern");
		
		if (mAppListManager == null) {
			IBinder b = ServiceManager.getService("app_list");
			IAppListManager service = IAppListManager.Stub.asInterface(b);
			mAppListManager = new AppListManager(service);
		}
		
		if (mMultiUserManager == null) {
			mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
		}		
    }

    /**
     * Releases both bindings so the connections are not kept after shutdown; unbindHelper does
     * nothing when no helper proxy is held.
     */
    @Override
    public void onDestroy()
    {
        DEBUG_LOG("Shutting down Settings Service.");
      unbindHelper();
      if (mIMEService != null)
          unbindService(mIMEServiceConnection);
      // Cleared even when no IME binding was held, so no stale proxy survives into a later bind.
      mIMEService = null;
      super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	// The intent is ignored; every bind returns the same stub.
    	return mBinder;
    }

    /**
     * Synchronized on the service, so only one thread at a time starts and binds the input
     * method's settings service. After a successful bindService it polls every 20 ms until the
     * connection callback sets mIMEService, ignoring interrupts. When bindService returns false it
     * logs and returns null, and the latinIME methods fall back to their defaults.
     */
    private synchronized IRemoteSettingsService getIMESettingsService()
    {
        if (mIMEService == null)
        {
            DEBUG_LOG("Binding LatinIMESettings service");
            Intent intent = new Intent("com.android.inputmethod.latin.IRemoteSettingsService");
            intent.setPackage("com.android.inputmethod.latin");
            startService(intent);
            if (bindService(intent, mIMEServiceConnection, Context.BIND_AUTO_CREATE))
            {
                while (mIMEService == null)
                {
                	try
                	{
                		Thread.sleep(20);
                	}
                	catch (InterruptedException e)
                	{                		
                	}
                }
            }
            if (mIMEService == null)
            {
                Log.e("SettingsService","ERROR: Can not bind to IME settings service");
            }
        }
        return mIMEService;
    }


    /**
     * Holds sHelperMutex while binding and waiting. wait() releases the monitor, so the connection
     * callback can take it and notify. Interrupts are swallowed and the loop simply waits again.
     * If bindService itself fails, the call throws RemoteException, and each caller catches and
     * logs it.
     */
    ISettingsServiceHelper getSettingsHelper() throws RemoteException
    {
      synchronized (sHelperMutex)
      {
        if (sHelper == null && !bindSettingsHelper())
          throw new RemoteException("Settings helper cannot be bound");
        
        while (sHelper == null)
        {
          if (Log.isLoggable("SettingsService", Log.VERBOSE))
          {
              Log.v("SettingsService", "waiting for Helper to bind.");
          }
          try
          {
            sHelperMutex.wait();
          } //try
          catch (InterruptedException e) 
          {
          } //catch
        } //while
      } //synch
      
      return sHelper;
    }
    
    /**
     * The bind intent uses the helper interface's fully qualified name as its action and is
     * limited to this app's own package; it returns true without binding when a proxy is already
     * held.
     */
    private boolean bindSettingsHelper()
    {
      if (sHelper == null)
      {
          return bindService(new Intent(ISettingsServiceHelper.class.getName()).setPackage(getPackageName()), sSettingsHelperConnection, Context.BIND_AUTO_CREATE);
      }
      return true;
    }
    /**
     * Unbinds only while a proxy is held, and clears the static field so other instances also see
     * the helper as unbound.
     */
    private void unbindHelper()
    {
      if (sHelper != null)
      {
          unbindService(sSettingsHelperConnection);
          sHelper = null;
      }
    }

    /**
     * The message string is built by every caller even when DEBUG is false; only the Log.v call is
     * skipped.
     */
    private void DEBUG_LOG(String string)
    {
    	if (DEBUG)
    	{
    		Log.v("SettingsService", string);
    	}
    }
    
    
    /**
     * Turns the package manager's move-status callbacks into one result for changeAppSDCardState.
     * Intermediate statuses return early without waking anyone. The first finished status records
     * moveResult, sets finished and notifies the waiter.
     */
    final class PackageMoveObserver extends IPackageMoveObserver.Stub
    {
      boolean finished = false;
      int moveResult;

      /**
       * Nothing is needed when a move is created; changeAppSDCardState only waits for a finished
       * status.
       */
      public void onCreated(int moveId, Bundle extras)
      {
      }

      public void onStatusChanged(int moveId, int returnCode, long estMillis)
          throws RemoteException
      {
          synchronized (this)
          {
              if (!PackageManager.isMoveStatusFinished(returnCode))
                  return;
              finished = true;
              DEBUG_LOG("packageMoved callback " + moveId + " rc = " + returnCode);
              moveResult = returnCode;
              notifyAll();
          }
      }
    }
    
    /**
     * One-shot completion flag for package-size queries: getPackageSize resets finished to false
     * before each request, and the callback stores the stats and success flag and then wakes the
     * waiter.
     */
    final class SizeObserver extends IPackageStatsObserver.Stub
    {
        boolean finished = false;
        PackageStats stats = null;
        boolean result = false;
        public void onGetStatsCompleted(PackageStats pstats, boolean succeeded)
        {
            synchronized(this)
            {
                DEBUG_LOG("onGetStatsCompleted callback for " + pstats.packageName);
                finished = true;
                stats = pstats;
                result = succeeded;
                notifyAll();
            }
        }
      }
      

    /**
     * Inner class, so its methods use the enclosing service's Context calls (getContentResolver,
     * getSystemService, getPackageManager) and its manager fields.
     */
    private class ISettingsServiceStub extends ISettingsService.Stub {

    	/**
    	 * One observer is reused by every size request; getPackageSize is synchronized on the stub
    	 * so requests cannot overlap on it.
    	 */
    	final SizeObserver mStatsObserver = new SizeObserver();
    	
		/**
		 * Goes through the app-list manager, whereas forceAppStop goes through the settings
		 * helper.
		 */
		public void forceStopPackage(String pkgName) 
		{
			Log.i("MABLE", "Entering settings service forceStopPackage");
			mAppListManager.stopPackage(pkgName);
		}
		
		/**
		 * Each securePut method returns the provider's own write result and adds only a debug log.
		 */
		public boolean securePutString(String key, String value) 
		{
			DEBUG_LOG("SecurePutString(" + key + ", " + value + ")");

			return Settings.Secure.putString(getContentResolver(), key, value);
		}
		
		public boolean securePutInt(String key, int value) 
		{
			DEBUG_LOG("SecurePutInt(" + key + ", " + value + ")");

			return Settings.Secure.putInt(getContentResolver(), key, value);
		}

		public boolean securePutLong(String key, long value) 
		{
			DEBUG_LOG("SecurePutLong(" + key + ", " + value + ")");

			return Settings.Secure.putLong(getContentResolver(), key, value);
		}
		
		public boolean securePutFloat(String key, float value) 
		{
			DEBUG_LOG("SecurePutLong(" + key + ", " + value + ")");

			return Settings.Secure.putFloat(getContentResolver(), key, value);
		}
		
		/**
		 * The helper applies the brightness first, and the value is saved to SCREEN_BRIGHTNESS
		 * only if that call returns. If the helper cannot be bound or the call throws
		 * RemoteException, neither step takes effect and the error is only logged.
		 */
		public void setBacklightBrightness(int brightness) 
		{
			DEBUG_LOG("setBacklightBrightness(" + brightness + ")");

			try 
			{
				getSettingsHelper().setBacklightBrightness(brightness);
				Settings.System.putInt(getContentResolver(),
		    			Settings.System.SCREEN_BRIGHTNESS, brightness);
			} 
			catch (RemoteException e) 
			{
				Log.e("SettingsService", 
						"ERROR: Unable to communicate with powermanager for setBacklightBrightness()");
			}
		}
		
		public int getBacklightBrightness() 
		{
			// Returned unchanged when the SCREEN_BRIGHTNESS row is missing from the settings
			// database.
			int brightness = 255; // default value for the brightness
			try 
			{
		    	
				brightness = Settings.System.getInt(getContentResolver(),
		    			Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) 
			{
		    	Log.e("SettingsService", 
			    		"WARNING: Screen brightness not found in settings db, returning default");
			}
			DEBUG_LOG("getBacklightBrightness() " + brightness);

			return brightness;
		}

		/**
		 * Returns null when the window manager binder is unavailable or the remote call fails.
		 */
		public float[] getAnimationScales() 
		{
			DEBUG_LOG("getAnimationScales()");

			float[] anim = null;
			IWindowManager wm = 
				IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
			if (wm != null) 
			{
				try 
				{
					anim = wm.getAnimationScales();
				} catch (RemoteException e) 
				{
					Log.e("SettingsService", "ERROR: Unable to communicate with window manager for getAnimationScales()");
				}
			}
			return anim;
		}

		public void setAnimationScales(float[] scales) 
		{
			// The length is read for the log before anything else, so scales must not be null.
			DEBUG_LOG("setAnimationScales() length" + scales.length);

			IWindowManager wm = 
				IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
			if (wm != null) 
			{
				try 
				{
					wm.setAnimationScales(scales);
					
				} catch (RemoteException e) 
				{
					Log.e("SettingsService", "ERROR: Unable to communicate with window managaer for getAnimationScales()");
				}
			}
		}

		public boolean isLocationProviderEnabled(String provider) 
		{

			DEBUG_LOG("isLocationProviderEnabled(" + provider + ")");

			// Both location-provider methods pass the provider name straight to Settings.Secure
			// without checking it.
			return Settings.Secure.isLocationProviderEnabled(
					getContentResolver(), provider);
		}

		public void setLocationProviderEnabled(String provider, boolean enabled) 
		{
			DEBUG_LOG("setLocationProviderEnabled(" + provider + ", " + enabled + ")");
			
			Settings.Secure.setLocationProviderEnabled(
					getContentResolver(), provider, enabled);
		}

		/**
		 * Lists every receiver of ACTION_DEVICE_ADMIN_ENABLED, with its metadata, and parses each
		 * one into a DeviceAdminInfo. Only visible admins are kept; receivers whose metadata fails
		 * to parse are logged and skipped. Without a device policy manager the result is an empty
		 * list, and the caller always gets a read-only view.
		 */
		public List<ComponentName> getAllDeviceAdmins() 
		{
	        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(
	                Context.DEVICE_POLICY_SERVICE);
	        
	        ArrayList<ComponentName> deviceAdmins = new ArrayList<ComponentName>();
	        DEBUG_LOG("getAllDeviceAdmins()");

	        if (dpm != null) 
	        {
		        final PackageManager pm = getPackageManager();
		        final Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		        List<ResolveInfo> avail =
		            pm.queryBroadcastReceivers(intent,
		                    PackageManager.GET_META_DATA);
		        // A null query result counts as zero receivers.
		        final int count = avail == null ? 0 : avail.size();
				for (int i=0; i<count; i++) 
				{
				    ResolveInfo ri = avail.get(i);
				    try 
				    {
				        DeviceAdminInfo dpi = new DeviceAdminInfo(getApplicationContext(), ri);
				        if (dpi.isVisible()) 
				        {
				            deviceAdmins.add(dpi.getComponent());
				        }
				    } catch (XmlPullParserException e) 
				    {
				        Log.w("SettingsService", "Skipping " + ri.activityInfo, e);
				    } catch (IOException e) 
				    {
				        Log.w("SettingsService", "Skipping " + ri.activityInfo, e);
				    }
				}
	        }
	        return Collections.unmodifiableList(deviceAdmins);
		}

		/**
		 * adminReceiver must be non-null because its package name is read for the debug log before
		 * the helper is called.
		 */
		public void setActiveAdmin(ComponentName adminReceiver) 
		{
			DEBUG_LOG("setActiveAdmin(" + adminReceiver.getPackageName() + ")");

			try 
			{
                getSettingsHelper().setActiveAdmin(adminReceiver);
			} catch (RemoteException e) 
			{
				Log.w("SettingsService", "Exception trying to activate admin " + adminReceiver, e);
			}
		}

		public void removeActiveAdmin(ComponentName adminReceiver) 
		{
			DEBUG_LOG("removeActiveAdmin(" + adminReceiver.getPackageName() + ")");

			try 
			{
                getSettingsHelper().removeActiveAdmin(adminReceiver);
			} catch (RemoteException e) 
			{
				Log.w("SettingsService", "Exception trying to remove active admin " +
                        adminReceiver, e);
			}
		}

		public Intent getIntentForShortcut(char key) 
		{
			DEBUG_LOG("getIntentForShortcut(" + key + ")");
		
			// Looks up the bookmark stored for this shortcut character.
			return Settings.Bookmarks.getIntentForShortcut(getContentResolver(), key);
		}

		public void clearShortcut(char key) 
		{
			DEBUG_LOG("clearShortcut(" + key + ")");

			// The shortcut column holds the character's numeric code, so for key 'a' the selection
			// argument is "97".
			String sShortcutSelection = Settings.Bookmarks.SHORTCUT + "=?";
			getContentResolver().delete(Settings.Bookmarks.CONTENT_URI, sShortcutSelection, 
				    new String[] {String.valueOf((int) key)});			                              
		}

		public void updateShortcut(char key, Intent intent) 
		{
			DEBUG_LOG("updateShortcut(" + key + ", " + intent.toString() + ")");

			// Stored with an empty title, in this folder, with ordering 0.
			final String DEFAULT_BOOKMARK_FOLDER = "@quicklaunch";

			Settings.Bookmarks.add(getContentResolver(), intent, "", 
					DEFAULT_BOOKMARK_FOLDER, key, 0);
		}
		
		public void forceAppStop(String name) 
		{
			DEBUG_LOG("forceAppStop(" + name + ")");
			
			try 
			{
				// If the helper cannot be bound or the call fails, the stop is skipped and only an
				// error is logged.
				getSettingsHelper().forceAppStop(name);
			} catch (RemoteException e) 
			{
				Log.e("SettingsService", "ERROR: Unable to communicate with activity manager "
						+	"for forceAppStop() " + e.toString());
			}
		}

		/**
		 * Returns false both when the helper reports failure and when the helper cannot be
		 * reached.
		 */
		public boolean clearAppData(String name) 
		{
			DEBUG_LOG("clearAppData(" + name + ")");
			boolean result = false;
			
			try 
			{
				result = getSettingsHelper().clearAppData(name);
			} catch (RemoteException e) 
			{
				Log.e("SettingsService", "ERROR: Unable to communicate with activity manager "
						+	"for clearAppData() " + e.toString());
			}
			return result;
		}

		/**
		 * Moves a package between internal storage and the external volume named by the
		 * SECURE_STORAGE_SDCARD environment variable, and blocks until the move finishes. If that
		 * volume is not mounted it returns false at once. If the mount service cannot be queried,
		 * the error is only logged and the move is still attempted.
		 */
		public boolean changeAppSDCardState(String name, boolean onSDCard) 
		{
		       IMountService ms =
		           IMountService.Stub.asInterface(ServiceManager.getService("mount"));
		       final String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
		       
		       try
		       {
		           String extStoragePathState = ms.getVolumeState(extStoragePath);
		           if (!Environment.MEDIA_MOUNTED.equals(extStoragePathState))
		           {
		        	   Log.w("SettingsService","ERROR: Cannot move App as External SD Card is not Mounted ");
		        	   return false;
		           }
		       }
		       catch(Exception e)
		       {
		           Log.w("SettingsService", "Failed talking with mount service", e);
		       }
		       
		       boolean result = false;
		       
		       PackageMoveObserver obs = new PackageMoveObserver();
		       final CanBeOnSdCardChecker checker = new CanBeOnSdCardChecker();
		       String volumeUuid;
		        
		       
		       // true targets the primary physical volume and false targets private internal
		       // storage, as the movePackage destination.
		       if (onSDCard)
		       {
		           volumeUuid = StorageManager.UUID_PRIMARY_PHYSICAL;
		       }
		       else
		       {
		           volumeUuid = StorageManager.UUID_PRIVATE_INTERNAL;
		       }
		       
		       ApplicationInfo appInfo = null;
		       try
		       {
		           appInfo = getPackageManager().getApplicationInfo(name, 0);
		       }
		       catch (PackageManager.NameNotFoundException e)
		       {
		           // appInfo stays null and is checked in the next block
		    	   ;
		       }
		       
		       if (appInfo == null)
		       {
		           Log.e("SettingsService", "ERROR: Package Manager does not know about package : " + name);
		       }
		       else
		       {
		           // The current location comes only from FLAG_EXTERNAL_STORAGE on the installed
		           // package's ApplicationInfo.
		           boolean currentlyOnSD = ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
		       
		           DEBUG_LOG("moveAppToSDCard(" + name + ", onSDCard= " + onSDCard + " currently on sd = " + currentlyOnSD + ")");

		           // check if package can be moved to target
		           if (!checker.check(appInfo))
		           {
		               // A package that the checker rejects leaves result false and is never
		               // moved.
		               Log.w("SettingsService", "ERROR: Refusing to manipulate storage state of non-movable application " + name);
		           }
		           else
		           {
		               // check if app is already at requested location
		               if (currentlyOnSD == onSDCard)
		               {
		                   // Already on the requested storage, so true is returned without calling
		                   // the package manager.
		                   result = true; // nothing to do!
		               }
		               else
		               {
		                   try
		                   {
		                       // The callback is registered before movePackage, so even a move
		                       // that finishes quickly reports its status to obs.
		                       checker.mPm.registerMoveCallback(obs);
		                       checker.mPm.movePackage(name, volumeUuid);
		                   }
		                   catch (RemoteException e)
		                   {
		                       Log.e("SettingsService", "ERROR: Unable to communicate with package manager for changeAppSDCardState()");
		                       return false;
		                   }
			       
		                   // Waits with no timeout and ignores interrupts, so the binder thread
		                   // stays blocked until a finished status arrives.
		                   synchronized(obs)
				       {
				           while (!obs.finished)
			               {
					       try
					       {
						   obs.wait();
					       }
				               catch (InterruptedException e2)
					       {
				               }
			               }
				       }
		                   try
		                   {
		                       // A failure to unregister is ignored; the answer depends only on
		                       // the recorded moveResult.
		                       checker.mPm.unregisterMoveCallback(obs);
		                   }
		                   catch (RemoteException e)
		                   {
		                   }
		                   // Any finished status other than MOVE_SUCCEEDED, such as a failure
		                   // code, leaves result false.
		                   if (PackageManager.MOVE_SUCCEEDED == obs.moveResult)
				   {
				       result = true;
		                   }
		               } // else
		           } // else
		        }//else
		           
	           return result;
		}
		            
		/**
		 * Decides whether a package may be placed on external storage. The constructor fetches the
		 * package manager binder and the device-wide install-location preference.
		 */
		final class CanBeOnSdCardChecker
		{
			final IPackageManager mPm;
			public CanBeOnSdCardChecker() 
			{
				mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
				try
				{
					mInstallLocation = mPm.getInstallLocation();
				}
				catch (RemoteException e)
				{
					Log.e("SettingsService", "ERROR: Unable to communicate with package manager for getInstallLocation()");
				}
			}
			
			/**
			 * Declared after the constructor but set inside it; it keeps its default of 0 when
			 * getInstallLocation fails.
			 */
			int mInstallLocation;
		    /**
		     * A package already flagged as external is always movable, and otherwise a system
		     * package never is. A package asking for preferExternal or auto is movable. An
		     * unspecified location is movable only when the device-wide preference is
		     * RECOMMEND_INSTALL_EXTERNAL. For example, a non-system app with internalOnly gets
		     * false.
		     */
		    boolean check(ApplicationInfo info)
		    {
		        boolean canBe = false;
		        if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
		        {
		            canBe = true;
		        }
		        else
		        {
		            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
		            {
		                canBe = false;
		            }
		            else
		            {
		                if (info.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
		                        || info.installLocation == PackageInfo.INSTALL_LOCATION_AUTO)
		                {
		                    canBe = true;
		                }
		                else if (info.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED
		                        && mInstallLocation == InstallLocationUtils.RECOMMEND_INSTALL_EXTERNAL)
		                {
		                    canBe = true;
		                }
		            }
		        }
		        return canBe;
		    }
		}
		            

		/**
		 * Synchronized on the stub, so one size request runs at a time against the shared
		 * observer. It clears finished, asks the package manager for sizes and blocks until
		 * onGetStatsCompleted wakes it, ignoring interrupts. It returns whatever stats the
		 * callback stored, even when the callback reported failure.
		 */
		public synchronized PackageStats getPackageSize(String name) 
		{
			DEBUG_LOG("getPackageSize(" + name + ")");
		    
		    synchronized(mStatsObserver)
		    {
		        mStatsObserver.finished = false;
		    }
		    getPackageManager().getPackageSizeInfo(name, mStatsObserver);
		    
            synchronized(mStatsObserver)
            {
                while (!mStatsObserver.finished)
                {
                    try
                    {
                        DEBUG_LOG("INFO: Waiting for SizeObserver...");
                        mStatsObserver.wait();
                    }
                    catch (InterruptedException e2)
                    {
                    }
                }
                DEBUG_LOG("INFO: Done waiting for SizeObserver");
            }
            return mStatsObserver.stats;
            
		}
		

		public void setBackgroundDataSetting(boolean enable) 
		{
	    	 // Every call throws; callers get UnsupportedOperationException.
	    	 throw new UnsupportedOperationException();
		}

		public void setTime(long ms) 
		{
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			
			DEBUG_LOG("setTime(" + ms + ")");

			if (am != null) 
			{
				// AlarmManager takes the wall-clock time in milliseconds since the epoch; with no
				// alarm service the call does nothing.
				am.setTime(ms);
			}
		}

		public void setTimeZone(String tz) 
		{
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			DEBUG_LOG("setTimeZone(" + tz + ")");

			if (am != null) 
			{
				// tz is passed to AlarmManager unchecked; with no alarm service the call does
				// nothing.
				am.setTimeZone(tz);
			}
		}
		
		/**
		 * Returns true at once if the volume is already mounted. Otherwise it calls mountVolume
		 * and polls for MEDIA_MOUNTED up to 5 times, one second apart. A failed state query is
		 * only logged, and the mount is still tried.
		 */
		public boolean mountSDCard() 
		{
		       IMountService ms =
 			   IMountService.Stub.asInterface(ServiceManager.getService("mount"));
	       
		       boolean result = false;  
		       DEBUG_LOG("mountSDCard()");
		       final String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
		       
	           try
	           {
	               String extStoragePathState = ms.getVolumeState(extStoragePath);
	               if (Environment.MEDIA_MOUNTED.equals(extStoragePathState))
	               {
	                   return true;
	               }
	           }
	           catch(Exception e)
	           {
	               Log.w("SettingsService", "Failed talking with mount service", e);
	           }
	       
	           try
	           {       
	               ms.mountVolume(extStoragePath);
	               result = waitForExternalStorageState(Environment.MEDIA_MOUNTED, 5);
	           } catch (RemoteException e) 
	           {
	               Log.e("SettingsService", "ERROR: Unable to communicate with mountService for mountSDCard()");
	           }
	           return result;
		}

		/**
		 * Checks the state before each one-second sleep. For example, with maxTries 5 and a volume
		 * that reaches the target after 2.5 s, the checks at 0, 1 and 2 s fail and the check at 3
		 * s returns true. A null state returns false without polling. Any exception, an interrupt
		 * included, ends polling and gives false.
		 */
		private boolean waitForExternalStorageState(String state, int maxTries)
		{
			final String path = System.getenv("SECURE_STORAGE_SDCARD");
			
    		IMountService service = 
    			IMountService.Stub.asInterface(ServiceManager.getService("mount"));
    		int count = 0;
    		try
    		{
   			    while (state != null && count < maxTries)
   			    {
   			    	if (state.equals(service.getVolumeState(path)))
	                {
	                    return true;
				    }
   			    	Thread.sleep(1000);
   			    	count++;
                }
    		}
    		catch (Exception e)
    		{
			}
    		// This extra query after polling fails exists only to log the last state seen.
    		try
    		{
		    	Log.d("SettingsService", "waitForExternaStorageState(): SDCard state = " + service.getVolumeState(path));
		    }
    		catch (Exception e)
    		{
    			Log.w("SettingsService", "Failed talking with mount service", e);
    		}
    		return false;
    	}
		
		/**
		 * Any state other than MEDIA_MOUNTED counts as already unmounted and returns true.
		 * Otherwise it calls unmountVolume with the flags shown and polls for MEDIA_UNMOUNTED, as
		 * mountSDCard does.
		 */
		public boolean unMountSDCard() 
		{

            IMountService ms =
            IMountService.Stub.asInterface(ServiceManager.getService("mount"));

            boolean result = false;
            final String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");  
            DEBUG_LOG("unMountSDCard()");
	       
            try
            {
                String extStoragePathState = ms.getVolumeState(extStoragePath);
                if (!Environment.MEDIA_MOUNTED.equals(extStoragePathState))
                {
                	return true;
                }
            }
            catch(Exception e)
            {
                Log.w("SettingsService", "Failed talking with mount service", e);
            }
       
            try
            {     
                ms.unmountVolume(extStoragePath, true, false);
                result = waitForExternalStorageState(Environment.MEDIA_UNMOUNTED, 5);
            } catch (RemoteException e) 
            {
                Log.e("SettingsService", "ERROR: Unable to communicate with mountService for unMountSDCard()");
            }
            return result;
		}

		/**
		 * Unlike the mount and unmount calls, a failed state query aborts here with false.
		 * Formatting runs only on a volume that is not mounted.
		 */
		public boolean eraseSDCard() 
		{
			IMountService ms = 
		           IMountService.Stub.asInterface(ServiceManager.getService("mount"));
	       
			boolean result = false;
			final String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");

			DEBUG_LOG("eraseSDCard()");
	       
			try
			{
				String extStoragePathState = ms.getVolumeState(extStoragePath);
				if (Environment.MEDIA_MOUNTED.equals(extStoragePathState))
				{
					Log.i("SettingsService", "WARNING: refusing to erase mounted SDCard.");
		            return false;
				}
			}
			catch(Exception e)
			{
				Log.w("SettingsService", "Failed talking with mount service", e);
				return false;
			}
	      
			try
			{
				// A formatVolume return of 0 means success; any other code gives false.
				result = ms.formatVolume(extStoragePath) == 0;
	        
			} catch (RemoteException e) 
	        {
				Log.e("SettingsService", "ERROR: Unable to communicate with mountService for eraseSDCard()");
			}
			return result;
		}

		

		public List<String> getAllLocales()
		{
			DEBUG_LOG("getAllLocales()");

			// Gets the locale strings known to the app's asset manager and returns them as a
			// read-only list.
			final String[] locales = getAssets().getLocales();
			List<String> localeList = Arrays.asList(locales);
			return Collections.unmodifiableList(localeList);
		}

		/**
		 * Returns the current configuration's Locale.toString(), for example "en_US", or an empty
		 * string when the activity manager is missing or the call fails.
		 */
		public String getCurrentLocale() 
		{
			DEBUG_LOG("getCurrentLocale()");

			IActivityManager am = ActivityManagerNative.getDefault();
			String locale = "";
			
			if (am != null)
			{
			    try
			    {
			    	Configuration config = am.getConfiguration();	
			    	
					locale = config.locale.toString();
			    }
			    catch (RemoteException e)
			    {
			    	Log.e("SettingsService", "ERROR: Unable to communicate with activityManager for setCurrentLocale");
			    }
			}			    
			
			return locale;
		}

		/**
		 * The name is split by byte position. For "en_US" (5 bytes) the language is "en" and the
		 * country "US"; for "fr" (2 bytes) the country is empty. The Locale is built only when the
		 * exact string appears in the asset locale list, and otherwise false is returned.
		 * localeString must have at least two bytes for the language slice.
		 */
		public boolean setCurrentLocale(String localeString) 
		{
			
			IActivityManager am = ActivityManagerNative.getDefault();
		    Locale loc = null;
		    boolean result = false;
		    byte[] data = localeString.getBytes();
		    Configuration config;
		    final String[] locales = getApplicationContext().getAssets().getLocales();
		    String language = new String(data, 0, 2); // first two bytes of the string
		    String country;
		    // More than 4 bytes means there are characters after an underscore at index 2; country
		    // is read from bytes 3 and 4.
		    if (data.length > 4)
		    {
		        country = new String(data, 3, 2); // two bytes after the _ in the string
		    }
		    else
		    {
		        country = "";
		    }
		    
		    DEBUG_LOG("setCurrentLocale(" + localeString + ")");
		    
		    for (int x = 0; x < locales.length; x++)
		    {
		        if (locales[x].equals(localeString))
		        {
		            loc = new Locale(language, country);
		            break;
		        }
		    }
		    if (loc == null)
		        return false;  // non-existant locale

		    if (am != null)
		    {
		        try
		        {
		            config = am.getConfiguration();
		            config.locale = loc;
		            // userSetLocale marks the change as chosen by the user before the
		            // configuration is pushed to the activity manager.
		            config.userSetLocale = true;
		            am.updateConfiguration(config);
		    		// Tells the backup manager that the settings provider's data changed, so the
		    		// new locale is included in its next backup.
		    		BackupManager.dataChanged("com.android.providers.settings");
		            result = true;
		        }
			    catch (RemoteException e)
			    {
			    	Log.e("SettingsService", "ERROR: Unable to communicate with activityManager for setCurrentLocale");
			    }

			    
            }
		    return result;
		}
				
		public void closeSettingsActivities() 
		{
			DEBUG_LOG("closeSettingsActivities()");

			// Stops the platform Settings package through forceAppStop, which uses the settings
			// helper.
			forceAppStop("com.android.settings");
		}
		
        public boolean latinIMEGetBoolean(String key, boolean defValue) throws RemoteException
        {
            DEBUG_LOG("latinIMEGetBoolean(" + key + ", " + defValue + ")");
            // When the input method's settings service cannot be bound, the getters return
            // defValue and the put methods do nothing.
            IRemoteSettingsService ime = getIMESettingsService();
            return ime != null ? ime.getBoolean(key, defValue) : defValue;
        }
        public void latinIMEPutBoolean(String key, boolean value) throws RemoteException
        {
            DEBUG_LOG("latinIMEPutBoolean(" + key + ", " + value + ")");
            IRemoteSettingsService ime = getIMESettingsService();
            if (ime != null)
                ime.putBoolean(key, value);
        }
        public String latinIMEGetString(String key, String defValue) throws RemoteException
        {
            DEBUG_LOG("latinIMEGetString(" + key + ", " + defValue + ")");
            IRemoteSettingsService ime = getIMESettingsService();
            return ime != null ? ime.getString(key,defValue) : defValue;
        }
        public void latinIMEPutString(String key, String value) throws RemoteException
        {
            DEBUG_LOG("latinIMEPutString(" + key + ", " + value + ")");
            IRemoteSettingsService ime = getIMESettingsService();
            if (ime != null)
                ime.putString(key, value);
        }
        /**
         * These three calls delegate to the manager fetched in onCreate.
         */
        public void clearLock() {
        	mLockPatternManager.clearLock();
		}
        public void saveLockPassword(String pattern) {
        	mLockPatternManager.saveLockPassword(pattern);
		}
        public boolean isLockPasswordEnabled() {
			return mLockPatternManager.isLockPasswordEnabled();
		}
		
		/**
		 * setBrowserAppMode gets the inverse of isEnabled on every call, before either branch and
		 * whatever the package. Disabling changes a package only if it is not already disabled in
		 * either way, then calls blockPackage with false; an already-disabled package still yields
		 * true. Enabling always sets ENABLED and calls blockPackage with true. Flags of 0 mean
		 * DONT_KILL_APP is not requested.
		 */
		public boolean setApplicationEnabledSetting(String packageName, boolean isEnabled) 
		{
			PackageManager pkgMgr = null;
			final String TAG ="SettingsService";
			boolean setResult = false;
			
			try 
			{
				pkgMgr = getPackageManager();
			}
			catch (Exception e)
			{
				Log.e(TAG, "ERROR: Package Manager is NULL");
			}

			// Disable/Enable Browser
			mMultiUserManager.setBrowserAppMode(!isEnabled);

			
			if(!isEnabled)
			{
				try 
				{
					// If any exception is thrown, for instance for an unknown package name,
					// setResult stays false.
					if(pkgMgr.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
					    pkgMgr.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					{
						pkgMgr.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
						mAppListManager.blockPackage(packageName, false);
					}
					setResult = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "ERROR: Unable to get/set Application to disabled state");
				}
			}
			else
			{
				try
				{
					pkgMgr.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
					mAppListManager.blockPackage(packageName, true);
					setResult = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "ERROR: Unable to get/set Application to enabled state");
				}
			}		
    
			return setResult;
		}

		/**
		 * A package counts as enabled unless its state is DISABLED or DISABLED_USER, so both the
		 * default and the explicitly enabled state give true. If no package manager is available
		 * the answer is true.
		 */
		public boolean getApplicationEnabledSetting (String packageName)
		{
			
			final String TAG ="SettingsService";
			
			PackageManager pkgMgr = null;
			boolean isEnabled = true;
			
			try 
			{
				pkgMgr = getPackageManager();
			}
			catch (Exception e)
			{
				Log.e(TAG, "ERROR: Package Manager is NULL");
			}
    
			if(pkgMgr != null)
			{
				if(pkgMgr.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
				    pkgMgr.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
				{
					isEnabled = false;
				}
			}
        
			return isEnabled;
		}
		
		/**
		 * Input has four fields separated by '|', for example "\"Lab\"|proxyhost|3128|localhost".
		 * Fields after the fourth are ignored. String.split drops trailing empty strings, so
		 * "\"Lab\"|proxyhost|3128|" gives only 3 parts and is rejected by the first check.
		 */
		public boolean setWifiProxySettings(String wifiProxySettings) 
		{
			final String TAG ="SettingsService";

		    // Expected input: "SSID"|proxy server|port|exclusion list
			
			String[] splitProxyProperties = wifiProxySettings.split("\\|");// split string by | delimiter.

			if ( splitProxyProperties.length < 4 )//splitProxyProperties.length should be 4
			{ 
				Log.e(TAG, "ProcessXMLSettings: SSID|Proxy server|Port|ExclusionList: at least 1 parameter is missing."); 
				return false; 
			}
				
			// Catches empty fields that split keeps because a non-empty field follows them, such
			// as "\"Lab\"||3128|localhost".
			if ( splitProxyProperties[0].isEmpty() || splitProxyProperties[1].isEmpty()  ||  splitProxyProperties[2].isEmpty()  || splitProxyProperties[3].isEmpty() ) // check if values are empty 
			{ 
				Log.e(TAG, "ProcessXMLSettings: SSID|Proxy server|Port|ExclusionList: at least one those value is empty.");
				return false; 
			}

			// SSID name must be enclosed in double quotes: "". splitProxyProperties[0]: SSID name
			if ((splitProxyProperties[0].startsWith("\"")) && ( splitProxyProperties[0].endsWith("\"")))
			{
				// OK
			}//end if ((splitProxyProperties[0].startsWith("\"")) && ( splitProxyProperties[0].endsWith("\"")))
			else
			{
				Log.e(TAG, "ProcessXMLSettings: SSID must be enclosed in double quotation marks.");
				return false;	
			}

			// Port is decimal characters. splitProxyProperties[2]: Port
			if ( !(splitProxyProperties[2].matches("[0-9]+")) )//validate port number is decimal character
			{
				Log.e(TAG, "ProcessXMLSettings: Port number does NOT match [0-9].");
				return false; 
			}
			
			WifiManager deviceWiFiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

			// If Wi-Fi is off it is switched on, and then the code polls up to five times, one
			// second apart. It goes on to read the configured networks even if Wi-Fi is still not
			// reported on after that.
			if(!deviceWiFiManager.isWifiEnabled())
			{
				if (!deviceWiFiManager.setWifiEnabled(true))
				{
					Log.e(TAG, "ProcessXMLSettings: Enable WIFI failed!  Proxy Settings can not be configured.");	
					return false;			
				}
				Log.i(TAG, "ProcessXMLSettings: Enable WIFI");
				// Wi-Fi comes on asynchronously; its configured networks are read once it is on
				for (int tries = 0; tries < 5 && !deviceWiFiManager.isWifiEnabled(); tries++)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
				
             //get existing SSID from API, update existing SSID
             List<WifiConfiguration> configurationList = deviceWiFiManager.getConfiguredNetworks();
             // After the loop this holds the first network whose SSID matches, or null when none
             // does.
             WifiConfiguration existingWifiConfig = null;

			 //compare existing SSID configuration list to the new SSID name, if It is existing, it means configured.
			 if (configurationList != null)
			 {
				for (int i = 0; i < configurationList.size() ; i++)
				{
					existingWifiConfig = configurationList.get(i);

					if ( existingWifiConfig.SSID.equals(splitProxyProperties[0]) )
					{
						break;
					}
					else
					{
						existingWifiConfig = null;
					}
				}

				if ( null == existingWifiConfig )
				{
					Log.e(TAG, "ProcessXMLSettings: This SSID is not configured yet: " + splitProxyProperties[0]);
					return false;	
				}
				else
				{
					// Works on a copy of the matched entry, sets IP assignment to UNASSIGNED and
					// sets a STATIC proxy built from the host, the parsed port and the exclusion
					// list.
					WifiConfiguration configSSID = new WifiConfiguration(existingWifiConfig);
						
					//set UNASSIGNED IpAssignment
					configSSID.setIpAssignment(IpConfiguration.IpAssignment.UNASSIGNED);
						
					//Adding proxy server, port, and exclusion setting
					ProxyInfo proxyInfo = new ProxyInfo(splitProxyProperties[1], //Proxy Server
						    Integer.parseInt( splitProxyProperties[2] ), //Port
						    splitProxyProperties[3]);//Exclusive List							
					configSSID.setProxy(IpConfiguration.ProxySettings.STATIC, proxyInfo);
						
					int networkIdAfterUpdate = deviceWiFiManager.updateNetwork(configSSID);						
					Log.d(TAG, "ProcessXMLSettings: Update existing SSID: networkId: "+networkIdAfterUpdate);
					
					// updateNetwork returns -1 when the update is rejected, so the save and enable
					// steps are skipped.
					if ( -1 == networkIdAfterUpdate)
					{
					   Log.e(TAG, "ProcessXMLSettings: Existing networkIdAfterUpdate: " + networkIdAfterUpdate);
					   return false;
					}					
					
					// The save result is only logged. enableNetwork is then called with
					// disableOthers set to true, its result is ignored, and the method reports
					// success.
					boolean bConfigurationSaved = deviceWiFiManager.saveConfiguration();//Persist the current list of configured networks
					Log.i(TAG, "ProcessXMLSettings: Persist the current list of configured networks: "+ bConfigurationSaved);
						
					deviceWiFiManager.enableNetwork(networkIdAfterUpdate, true);
					return true;
						
				}
				
			 }//end of if (configurationList != null)
			 else
				{//failure, configurationList is null
					// A null network list, for example because the list could not be read, gives
					// false.
					Log.e(TAG, "ProcessXMLSettings: failure to fetch configured SSID! configurationList:"+configurationList );	
					return false;
				}
		
		}

    }
	
    
    
}

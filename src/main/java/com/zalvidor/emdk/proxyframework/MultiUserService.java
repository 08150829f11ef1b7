/*
 * An Android bound service that hands clients a binder whose methods pass multi-user, password,
 * lock, power, USB and ADB requests to a MultiUserManager fetched under the "multiuser" service
 * name. onCreate stores that manager and a StorageManager in static fields, and onBind returns the
 * same stub to every client. Almost every stub method checks that the manager is non-null and
 * otherwise returns a fixed fallback (false, -1, an empty string, null or an empty unmodifiable
 * list), so calls made while the manager is missing fail quietly instead of throwing. Many
 * state-changing calls first run enforceChangePermission, which throws if the caller lacks the
 * MULTIUSER_CHANGE permission. A few methods add follow-up steps such as suspend/resume or a
 * reboot after a mode change, or delayed writes to the ADB setting.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemService;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;

import com.zalvidor.emdk.multiuser.IMultiUserManager;
import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiUserService extends Service {

	/**
	 * Controls whether DEBUG_LOG writes anything; localLOGV copies this value once at class load,
	 * so changing DEBUG later does not change it.
	 */
	private static boolean DEBUG = false;
	private static boolean localLOGV = DEBUG;

	/**
	 * One stub instance is shared by every binding, so it must not hold per-client state.
	 */
	private final MultiUserManagerWrapper mBinder = new MultiUserManagerWrapper();
	/**
	 * Static, so every instance of the service shares it, and each onCreate overwrites it with a
	 * fresh lookup.
	 */
	private static MultiUserManager mMultiUserManager = null;
	/**
	 * Looked up only while still null; if the lookup fails the field stays null, the next onCreate
	 * retries, and the USB mass-storage disable step is skipped meanwhile.
	 */
	private static StorageManager mStorageManager = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// The cast assumes the "multiuser" service object is a MultiUserManager; a null result
		// makes every stub method take its fallback branch.
		mMultiUserManager = (MultiUserManager) getSystemService("multiuser");

		if (mStorageManager == null) {
			mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			if (mStorageManager == null) {
				Log.e("MultiUserService", "Failed to get StorageManager");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The message string is built by the caller before this check runs, so the concatenation cost
	 * is paid even when DEBUG is false.
	 */
	private void DEBUG_LOG(String msg) {
		if (DEBUG)
			Log.v("MultiUserService", msg);
	}

	/**
	 * Binder stub whose methods run on binder threads and all read the shared static manager;
	 * callers get fallbacks rather than exceptions when it is null, apart from permission
	 * failures.
	 */
	private class MultiUserManagerWrapper extends IMultiUserManager.Stub {

		public boolean addUser(String username) {
			enforceChangePermission();
			// Same pattern as most methods below: forward to the manager when present, otherwise
			// report failure with false.
			return mMultiUserManager != null ? mMultiUserManager
					.addUser(username) : false;
		}

		public boolean deleteUser(String username) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager
					.deleteUser(username) : false;
		}

		public List<String> getUsers() {
			enforceChangePermission();
			// Returns an empty list instead of null when the manager is missing, so callers can
			// iterate over the result without a null check.
			return mMultiUserManager != null ? mMultiUserManager.getUsers()
					: Collections.<String> unmodifiableList(new ArrayList<String>());
		}

		public boolean getUserEnabled(String username) {
			enforceChangePermission();
			return mMultiUserManager != null  ? mMultiUserManager .getUserEnabled(username) : false;
		}

		public boolean enableUser(String username) {
			enforceChangePermission();
			return mMultiUserManager != null 
					? mMultiUserManager.enableUser(username) : false;
		}

		public boolean disableUser(String username) {
			enforceChangePermission();
			return mMultiUserManager != null 
					? mMultiUserManager.disableUser(username) : false;
		}


		public boolean setUserPassword(String username, String newPassword, int currentPasswordFlag) {
			enforceChangePermission();
			return mMultiUserManager != null
					? mMultiUserManager.setUserPassword(username, newPassword, currentPasswordFlag) : false;
		}

		/**
		 * Not permission-gated, unlike login-adjacent setters such as setUserPassword; the log
		 * masks the password even when DEBUG is on.
		 */
		public boolean remoteLogin(String username, String encryptedPassword, int loginType) {
			DEBUG_LOG("remote login user=[" + username + "] pass[***]");
			return mMultiUserManager != null ? mMultiUserManager
					.remoteLogin(username, encryptedPassword, loginType) : false;
		}

		public boolean enableRemoteAuth() {
			return mMultiUserManager != null ? mMultiUserManager
					.enableRemoteAuth() : false;
		}

		public boolean disableRemoteAuth() {
			return mMultiUserManager != null ? mMultiUserManager
					.disableRemoteAuth() : false;
		}

		public boolean setServerCredentials(String serverIP, int port,
				int encryptionType, String base) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager
					.setServerCredentials(serverIP, port, encryptionType,
							base) : false;
		}

		public String getServerCredentials() {
			// Falls back to null rather than an empty string, unlike getActiveUser, so callers
			// must null-check this result.
			return mMultiUserManager != null ? mMultiUserManager
					.getServerCredentials() : null;
		}

		public void lockNow() {
			if (mMultiUserManager != null) {
				mMultiUserManager.lockNow();
			}
		}

		public void gotoSleep(long uptimeMillis){
			if (mMultiUserManager != null) {
				mMultiUserManager.gotoSleep(uptimeMillis);
			}
		}


		public void suspendDevice() {
			if (mMultiUserManager != null)
				mMultiUserManager.suspendDevice();
		}

		public void resumeDevice() {
			if (mMultiUserManager != null)
				mMultiUserManager.resumeDevice();
		}

		public void rebootDevice(){
			enforceChangePermission();
			if (mMultiUserManager != null)
				mMultiUserManager.rebootDevice();
		}

		public void addPreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity){
			if (mMultiUserManager != null)
				mMultiUserManager.addPreferredAct(filter, match, set, activity);
		}
		public void replacePreferredAct(IntentFilter filter, int match, ComponentName[] set, ComponentName activity){
			if (mMultiUserManager != null)
				mMultiUserManager.replacePreferredAct(filter, match, set, activity);
		}
		public void clearPackagePreferredAct(String packageName){
			if (mMultiUserManager != null)
				mMultiUserManager.clearPackagePreferredAct(packageName);
		}

		public boolean isRemoteAuthEnabled() {
			return mMultiUserManager != null ? mMultiUserManager
					.isRemoteAuthEnabled() : false;
		}

		public boolean setScreenUnlockAttempts(int failedAttemptsBeforeTimeout) {
			return mMultiUserManager != null ? mMultiUserManager
					.setScreenUnlockAttempts(failedAttemptsBeforeTimeout) : false;
		}

		public int getScreenUnlockAttempts() {
			// -1 marks "no manager" and cannot be confused with a real attempt count, which is
			// never negative.
			return mMultiUserManager != null ? mMultiUserManager
					.getScreenUnlockAttempts() : -1;
		}

		public void closeActiveUserApplications() {
			if (mMultiUserManager != null) {
				mMultiUserManager.closeActiveUserApplications();
			}
		}

		public boolean setEncryptedPassword(String username, String password) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.setEncryptedPassword(username, password) : false;
		}

		public boolean enableAdminPermission(String username) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.enableAdminPermission(username) : false;
		}

		public boolean disableAdminPermission(String username) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.disableAdminPermission(username) : false;
		}


		/**
		 * After enabling, the device is suspended and then resumed; the returned value comes only
		 * from enableMultiUser and is not affected by the suspend/resume calls.
		 */
		public boolean enableMultiUser() {

			boolean ret = false;
			enforceChangePermission();
			if (mMultiUserManager != null) {
				// suspendDevice and resumeDevice run even when this returns false.
				ret = mMultiUserManager.enableMultiUser();
				mMultiUserManager.suspendDevice();
				mMultiUserManager.resumeDevice();
			}

			return ret;
		}

		public boolean disableMultiUser() {

			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.disableMultiUser() : false;
		}

		public boolean enableDataSeparation() {

			boolean ret = false;
			enforceChangePermission();
			if (mMultiUserManager != null) {
				ret = mMultiUserManager.enableDataSeparation();
				// Only a resume follows here, with no suspend, unlike enableMultiUser.
				mMultiUserManager.resumeDevice();
			}

			return ret;
		}

		public boolean disableDataSeparation() {

			boolean ret = false;
			enforceChangePermission();
			if (mMultiUserManager != null) {
				ret = mMultiUserManager.disableDataSeparation();
				// The reboot is requested regardless of ret, so a failed disable still restarts
				// the device.
				mMultiUserManager.rebootDevice();
			}

			return ret;
		}

		public boolean deleteUserData(String username) {

			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.deleteUserData(username) : false;
		}

		public void clearLock() {
			enforceChangePermission();
			if (mMultiUserManager != null) {
				mMultiUserManager.clearLock();
			}
		}

		public void saveLockPassword(String password) {
			enforceChangePermission();
			if (mMultiUserManager != null) {
				mMultiUserManager.saveLockPassword(password);
			}
		}

		public boolean isLockPasswordEnabled() {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.isLockPasswordEnabled() : false;
		}
		public String getActiveUser() {
			// Falls back to an empty string, not null, when the manager is missing.
			return mMultiUserManager != null ? mMultiUserManager.getActiveUser() : "";
		}

		public int getPasswordDaysLeft() {
			return mMultiUserManager != null ? mMultiUserManager.getPasswordDaysLeft() : -1;
		}

		public void setPasswordWarnThreshold(int warnAge) {
			if (mMultiUserManager != null) {
				mMultiUserManager.setPasswordWarnThreshold(warnAge);
			}
		}

		public void setPasswordExpirationThreshold(int maxDays) {
			if (mMultiUserManager != null) {
				mMultiUserManager.setPasswordExpirationThreshold(maxDays);
			}
		}

		public int getPasswordWarnThreshold() {
			return mMultiUserManager != null ? mMultiUserManager.getPasswordWarnThreshold() : -1;
		}

		public int getPasswordExpirationThreshold() {
			return mMultiUserManager != null ? mMultiUserManager.getPasswordExpirationThreshold() : -1;
		}

		public boolean isMultiUserEnabled() {
			return mMultiUserManager != null ? mMultiUserManager.isMultiUserEnabled() : false;
		}

		public boolean isDataSeparationEnabled() {
			return mMultiUserManager != null ? mMultiUserManager.isDataSeparationEnabled() : false;
		}

		public boolean isDsModeEnabled() {
			return mMultiUserManager != null ? mMultiUserManager.isDsModeEnabled() : false;
		}

		/**
		 * On a TC55 device this returns false without touching storage. When mode is false and
		 * mass storage is currently on, it is turned off through StorageManager before the manager
		 * is told. For example, mode=false with mass storage enabled calls disableUsbMassStorage()
		 * and then setUsbMassStorageMode(false).
		 */
		public boolean setUsbMassStorageMode(boolean mode) {

			boolean result = false;

			if (!SystemInformationReportingService.isDeviceTC55()) {
				if (mMultiUserManager != null ) {
					if (!mode && mStorageManager != null && mStorageManager.isUsbMassStorageEnabled()) {
						mStorageManager.disableUsbMassStorage();
					}
					result = mMultiUserManager.setUsbMassStorageMode(mode);
				}
			}
			return result;
		}

		public boolean getUsbMassStorageMode() {

			if (!SystemInformationReportingService.isDeviceTC55()) {
				return mMultiUserManager != null ? mMultiUserManager.getUsbMassStorageMode() : false;
			}
			else {
				return false;
			}
		}

		public boolean enableComplexPasswdPolicy() {
			return mMultiUserManager != null ? mMultiUserManager.enableComplexPasswdPolicy() : false;
		}

		public boolean disableComplexPasswdPolicy() {
			return mMultiUserManager != null ? mMultiUserManager.disableComplexPasswdPolicy() : false;
		}

		public boolean isComplexPasswdPolicyActive() {
			return mMultiUserManager != null ?
					mMultiUserManager.isComplexPasswdPolicyActive() : false;
		}

		public boolean validateComplexPassword(String password) {
			return mMultiUserManager != null ?
					mMultiUserManager.validateComplexPassword(password) : false;
		}

		public boolean enablePasswordHistory() {
			return mMultiUserManager != null ? mMultiUserManager.enablePasswordHistory() : false;
		}

		public boolean disablePasswordHistory() {
			return mMultiUserManager != null ? mMultiUserManager.disablePasswordHistory() : false;
		}

		public boolean isPasswordHistoryActive() {
			return mMultiUserManager != null ?
					mMultiUserManager.isPasswordHistoryActive() : false;
		}

		public boolean setPasswordHistorySize(int size) {
			return mMultiUserManager != null ?
					mMultiUserManager.setPasswordHistorySize(size) : false;
		}

		public int getPasswordHistorySize() {
			return mMultiUserManager != null ?
					mMultiUserManager.getPasswordHistorySize() : -1;
		}

		public boolean checkPasswordHistory(String password) {
			return mMultiUserManager != null ?
					mMultiUserManager.checkPasswordHistory(password) : false;
		}

		/**
		 * The two branches order their steps differently. Disabling stops adbd first, schedules
		 * ADB_ENABLED=0 after 1500 ms, then asks the manager. Enabling asks the manager first,
		 * starts adbd, and schedules ADB_ENABLED=1 after 2000 ms. An exception only prints a
		 * trace: when disabling, a throw before the manager call leaves ret false; when enabling,
		 * ret keeps the manager's answer.
		 */
		public boolean setAdbDebugMode(boolean mode) {
			enforceChangePermission();

			boolean ret = false;

			if (mMultiUserManager != null) {

				if(!mode) {
					try {
						// Stop adbd, then clear the ADB setting after a short delay.
						SystemService.stop("adbd");
						// A new Timer thread is made per call; cancelling it inside its single
						// task lets that thread end once the setting is written.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								timer.cancel();
								// Runs on the Timer thread after this binder call has already
								// returned, so the result returned to the caller does not depend
								// on this write.
								Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
							}
						}, 1500);

						ret = mMultiUserManager.setAdbDebugMode(mode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// This check and the one above are mutually exclusive, so exactly one branch runs
				// for a given mode.
				if(mode) {
					try {
						ret = mMultiUserManager.setAdbDebugMode(mode);
						SystemService.start("adbd");
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								timer.cancel();
								Settings.Secure.putInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
							}
						}, 2000);

			        } catch (Exception e) {
				    	e.printStackTrace();
					}
				}
			}
			return ret;
		}

		public boolean getAdbDebugMode() {

			return mMultiUserManager != null ?  mMultiUserManager.getAdbDebugMode() : false;
		}

		public boolean getBrowserAppMode() {

			return mMultiUserManager != null ?  mMultiUserManager.getBrowserAppMode() : false;
		}

		public boolean setBrowserAppMode(boolean mode) {
			return mMultiUserManager != null ? mMultiUserManager.setBrowserAppMode(mode) : false;
		}

		public boolean setPassword(String currentPassword, String newPassword) {
			return mMultiUserManager != null ? mMultiUserManager.setPassword(currentPassword, newPassword) : false;
		}

		public boolean login(String username, String password) {
			// Only the username is logged; the password is replaced by a mask.
			DEBUG_LOG("login user=[" + username + "] pass[***]");
			return mMultiUserManager != null ? mMultiUserManager.login(username, password) : false;
		}

		public boolean cachedLogin(String username, String password){
			DEBUG_LOG("cachedLogin user=[" + username + "] pass[***]");
			return mMultiUserManager != null ? mMultiUserManager.cachedLogin(username, password) : false;
		}

		public boolean logout() {

			boolean ret = false;
			if (mMultiUserManager != null) {
				ret = mMultiUserManager.logout();
				// Resume follows logout whatever logout returned.
				mMultiUserManager.resumeDevice();
			}
			return ret;
		}

		public boolean hasAdminPermission() {
			return mMultiUserManager != null ?
					mMultiUserManager.hasAdminPermission() : false;
		}

		public boolean userHasAdminPermission(String username) {
			return mMultiUserManager != null ?
					mMultiUserManager.userHasAdminPermission(username) : false;
		}

		public boolean addProtectedProcess(String processName) {
			enforceChangePermission();
			return mMultiUserManager != null ?
					mMultiUserManager.addProtectedProcess(processName) : false;
		}

		public boolean removeProtectedProcess(String processName) {
			enforceChangePermission();
			return mMultiUserManager != null ?
					mMultiUserManager.removeProtectedProcess(processName) : false;
		}

		public List<String> getProtectedProcesses(int type) {
			// The type argument is passed through unchanged; an empty unmodifiable list comes back
			// when the manager is missing.
			return mMultiUserManager != null ? mMultiUserManager.getProtectedProcesses(type)
					: Collections.<String> unmodifiableList(new ArrayList<String>());
		}

		public List<String> getEmergencyApps() {
			return mMultiUserManager != null ? mMultiUserManager.getEmergencyApps()
					: Collections.<String> unmodifiableList(new ArrayList<String>());
		}

		public boolean addEmergencyApp(String packageName) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.addEmergencyApp(packageName) : false;
		}

		public boolean removeEmergencyApp(String packageName) {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.removeEmergencyApp(packageName) : false;
		}


		public boolean setEmergencyMode(int mode) {
			// Returns false for every mode and never reaches the manager, while getEmergencyMode
			// does forward to it.
			return false;
		}

		public boolean getEmergencyMode() {
			return mMultiUserManager != null ? mMultiUserManager.getEmergencyMode() : false;
		}

		/**
		 * Resolves to the enclosing Service's Context.enforceCallingPermission, which throws
		 * SecurityException when the binder caller does not hold the permission, so the gated
		 * method never reaches the manager.
		 */
		private void enforceChangePermission() {
			enforceCallingPermission("com.zalvidor.emdk.proxyframework.permission.MULTIUSER_CHANGE",
					"Proxy MultiUser Client");
		}


		public void forceStopPkg(String pkgName) {
			throw new UnsupportedOperationException();
		}

		public boolean wipeUserData(String username){
			// The permission is still enforced before the constant false result.
			enforceChangePermission();
			return false;
		}

		public boolean setMtpPtpUmsMode(boolean mode) {

			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.setMtpPtpUmsMode(mode) : false;
		}

		public boolean getMtpPtpUmsMode() {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.getMtpPtpUmsMode() : false;
		}

		public boolean setPtpMode(boolean mode) {

			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.setPtpMode(mode) : false;
		}

		public boolean getPtpMode() {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.getPtpMode() : false;
		}

		public boolean setMtpMode(boolean mode) {

			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.setMtpMode(mode) : false;
		}

		public boolean getMtpMode() {
			enforceChangePermission();
			return mMultiUserManager != null ? mMultiUserManager.getMtpMode() : false;
		}

		public boolean setExternalUSBStorageMode(boolean mode) {

			enforceChangePermission();
			// On a TC70 device this returns false without consulting the manager, but only after
			// the permission check, so callers lacking the permission still get a
			// SecurityException.
			return SystemInformationReportingService.isDeviceTC70() ? false : mMultiUserManager != null
					? mMultiUserManager.setExternalUSBStorageMode(mode) : false;
		}

		public boolean getExternalUSBStorageMode() {

			enforceChangePermission();
			// Same device check as the setter, so on TC70 this read always reports false.
			return SystemInformationReportingService.isDeviceTC70() ? false : mMultiUserManager != null
					? mMultiUserManager.getExternalUSBStorageMode() : false;
		}
	}
}

/*
 * A bound service that carries out settings calls with this app's own privileges: display
 * brightness, device admins, force-stopping and clearing an app's data. Each call fetches the
 * system manager it needs anew from the service context, so the stub keeps no state between calls.
 */
package com.zalvidor.emdk.proxyframework.settingshelper;

import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

public class SettingsServiceHelper extends Service
{
	/**
	 * One stub per service instance, returned to every client that binds.
	 */
	private final ISettingsServiceHelperStub mBinder = new ISettingsServiceHelperStub();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private class ISettingsServiceHelperStub extends ISettingsServiceHelper.Stub
	{
		public void setBacklightBrightness(int brightness)
		{
			// The brightness comes as 0..255; DisplayManager takes 0..1
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			// The division is in float because of 255f: 128 gives about 0.502, 255 gives 1.0, 0
			// gives 0.
			dm.setBrightness(Display.DEFAULT_DISPLAY, brightness / 255f);
		}

		public void setActiveAdmin(ComponentName adminReceiver)
		{
			getDevicePolicyManager().setActiveAdmin(adminReceiver, false);
		}

		public void removeActiveAdmin(ComponentName adminReceiver)
		{
			getDevicePolicyManager().removeActiveAdmin(adminReceiver);
		}

		public void forceAppStop(String packageName)
		{
			Log.i("PF_SettingsServiceHelper", "Force-stopping " + packageName);
			// The log line is written before the stop is requested.
			getActivityManager().forceStopPackage(packageName);
		}

		public boolean clearAppData(String packageName)
		{
			// No observer is passed, so the caller gets only the boolean this call returns, with
			// no later completion signal.
			return getActivityManager().clearApplicationUserData(packageName, null);
		}

		private DevicePolicyManager getDevicePolicyManager()
		{
			return (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		}

		private ActivityManager getActivityManager()
		{
			return (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
	}
}

/*
 * Lets permitted clients allow or block Bluetooth through the mxaddonservice system service and
 * keeps the local BluetoothAdapter in step with that policy. onCreate runs the module
 * authentication and fetches the adapter and add-on manager, and either of these may be null.
 * onBind returns the stub only after authentication succeeded. Both stub methods check the
 * BIND_BLUETOOTH_MODE_CHANGES permission and are synchronized on the stub, so a mode change and a
 * status sync cannot interleave.
 */
package com.zalvidor.emdk.proxyframework;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvidor.emdk.mxaddonservice.MxAddonServiceManager;

public class BluetoothModeChangeService extends Service 
{
	/**
	 * Static and only ever set to true, so every instance in the process shares the result of the
	 * first successful authentication.
	 */
	private static boolean bModuleAuthenticated = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	private MxAddonServiceManager mMxAddOnServiceManager = null;
	private final IBluetoothModeChangeServiceStub mBinder = new IBluetoothModeChangeServiceStub();

	@Override
    public void onCreate()
    {
    	super.onCreate();
    	//Module Authentication Check
    	Object obj = msproxybtmodechange.symbolSecurityAuthenticate();
    	if(null != obj)
    	{
    		bModuleAuthenticated = true;
    	}
    	if (mBluetoothAdapter == null)
    	{
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		if (mBluetoothAdapter == null)
    		{
    			Log.e("PF_BluetoothModeChangeService","Device Doesnot Support Bluetooth");
    		}
    	}
    	
    	if (mMxAddOnServiceManager == null)
    	{
    		mMxAddOnServiceManager = (MxAddonServiceManager) getSystemService("mxaddonservice");
    	}
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Module Authentication Check
		IBluetoothModeChangeServiceStub binder = null;
		if (true == bModuleAuthenticated)
		{
			binder = mBinder;
		}
		else
		{
			Log.d("PF_BluetoothModeChangeService","This is un-authenticated device!!! Hence returning NULL to client");
		}
		return binder;
	}

	private void enforcePermission() 
	{
		enforceCallingPermission("com.zalvidor.emdk.proxyframework.permission.BIND_BLUETOOTH_MODE_CHANGES", 
				"ProxyFramework BT Mode Change Service");
	}
	
	private class IBluetoothModeChangeServiceStub extends IBluetoothModeChangeService.Stub 
	{
		public synchronized boolean setBluetoothMode(boolean mode)
		{
			enforcePermission();
			boolean ret = false;
			// mode goes to blockBluetooth unchanged. Without the add-on manager, ret stays false
			// and the adapter is not touched.
			if(mMxAddOnServiceManager!=null)
			{
				ret = mMxAddOnServiceManager.blockBluetooth(mode);
			}
			
			// The adapter is driven only after blockBluetooth succeeded: true enables it, false
			// disables it. If no state change is needed, ret stays true; otherwise it becomes the
			// result of enable or disable, which reports only that the change was started.
			if(ret && mBluetoothAdapter != null){
				if(mode){
					if (!mBluetoothAdapter.isEnabled()){
						ret = mBluetoothAdapter.enable();
					}
				}else{
					if (mBluetoothAdapter.isEnabled()){
						ret = mBluetoothAdapter.disable();
					}			
				}
			}
			return ret;						
		}
		
		/**
		 * Reading status can switch the adapter on or off as a side effect. The result reflects
		 * the reported policy, not whether that switch succeeded.
		 */
		public synchronized boolean getBluetoothStatus()
		{
			enforcePermission();
			boolean ret = false;
			// Without the add-on manager this returns false and leaves the adapter alone.
			if(mMxAddOnServiceManager!=null)
			{
				// Status 1 means Bluetooth is allowed; the adapter is synced to the reported status
				if(1 == mMxAddOnServiceManager.getBluetoothStatus()){
					if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
						mBluetoothAdapter.enable();
					}
					ret = true;
				}else{
					if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
						mBluetoothAdapter.disable();
					}
				}
			}
			return ret;						
		}
	}
	
}

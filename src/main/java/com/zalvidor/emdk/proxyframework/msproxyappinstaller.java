/*
 * Loads the native msproxyappinstaller library when the class initializes and declares
 * symbolSecurityAuthenticate from it; a load failure is only logged.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxyappinstaller {

	static native String symbolSecurityAuthenticate();
	
	static{
	try{
	System.loadLibrary("msproxyappinstaller");
	}catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
	}
}

/*
 * Loads native msproxyeventinjection when the class initializes, providing
 * symbolSecurityAuthenticate; a load failure is logged and not rethrown.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxyeventinjection {

	static native String symbolSecurityAuthenticate();

	static{
	try{
	System.loadLibrary("msproxyeventinjection");
	}catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
	}
}

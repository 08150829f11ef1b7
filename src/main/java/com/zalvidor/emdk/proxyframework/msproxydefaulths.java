/*
 * Loads the msproxydefaulths native library in a static block, which backs
 * symbolSecurityAuthenticate; an UnsatisfiedLinkError during loading is only logged.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxydefaulths {

	static native String symbolSecurityAuthenticate();

	static{
	try{
	System.loadLibrary("msproxydefaulths");
	}catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
	}
}

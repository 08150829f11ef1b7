/*
 * Loads the native msproxymxaddon library at class initialization for symbolSecurityAuthenticate,
 * catching and logging UnsatisfiedLinkError if it is absent.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxymxaddon {

	static native String symbolSecurityAuthenticate();
	static{
		try{
	System.loadLibrary("msproxymxaddon");
	  }
	catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
	}
}

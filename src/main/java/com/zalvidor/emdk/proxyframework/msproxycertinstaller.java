/*
 * Loads native msproxycertinstaller during class initialization to back
 * symbolSecurityAuthenticate, logging rather than rethrowing any load failure.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxycertinstaller {

	static native String symbolSecurityAuthenticate();

	static{
	try{
	System.loadLibrary("msproxycertinstaller");
	}catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
	}
}

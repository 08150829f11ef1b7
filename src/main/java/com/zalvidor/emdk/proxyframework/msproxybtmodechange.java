/*
 * Loads native msproxybtmodechange at class initialization for symbolSecurityAuthenticate; if
 * loading fails, the error is logged and calls throw UnsatisfiedLinkError.
 */
package com.zalvidor.emdk.proxyframework;

import android.util.Log;

class msproxybtmodechange {

	static native String symbolSecurityAuthenticate();

    static{
	try{
	System.loadLibrary("msproxybtmodechange");
	}catch(UnsatisfiedLinkError e){
	Log.e("PF_SSAuthenticate","Secure library loading failed !!");
	}
    }
}

/*
 * Stand-in for the device vendor's app-list service interface: the "app_list" service holds the
 * store that AppListManager works on. No methods of its own; in-process only.
 */
package com.zalvidor.emdk.applist;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAppListManager extends IInterface {

    public static abstract class Stub extends Binder implements IAppListManager {
        private static final String DESCRIPTOR = "com.zalvidor.emdk.applist.IAppListManager";
        final AppListManager.Store mStore = new AppListManager.Store();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppListManager asInterface(IBinder obj) {
            if (obj == null) return null;
            return (IAppListManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

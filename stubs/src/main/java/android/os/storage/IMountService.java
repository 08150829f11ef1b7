/*
 * Stand-in for the old platform's IMountService (service "mount"), gone from SDK 35: the volume
 * calls this app makes. Only those members; in-process only.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMountService extends IInterface {
    String getVolumeState(String mountPoint) throws RemoteException;

    int mountVolume(String mountPoint) throws RemoteException;

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption) throws RemoteException;

    int formatVolume(String mountPoint) throws RemoteException;

    public static abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMountService asInterface(IBinder obj) {
            return obj == null ? null : (IMountService) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}

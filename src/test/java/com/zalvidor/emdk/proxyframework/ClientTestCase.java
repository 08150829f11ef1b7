/*
 * Runs each test as a client app on a Robolectric device: the device is set up before every test
 * and torn down after it, and permissions are granted to the app by short name. Services are
 * reached either by binding their action or by reading a freshly built service's private binder.
 * Transactions are hand-built Parcels whose arguments are written in the order the service reads
 * them. Any exception the service records in the reply is rethrown to the test.
 */
package com.zalvidor.emdk.proxyframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A client app on the device: binds the services by their actions and calls them through Parcels. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestCase {
    /**
     * The Robolectric application that plays the client; all grants and binds go through it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        Device.setUp();
    }

    @After
    public void stopDevice() {
        Device.tearDown();
    }

    protected void grant(String permission) {
        // Prefixes the short name, so grant("APP_LOCKOUT") grants the APP_LOCKOUT permission under
        // this package's permission prefix.
        shadowOf(app).grantPermissions("com.zalvidor.emdk.proxyframework.permission." + permission);
    }

    /** The binder the service for this action hands its client, or null. */
    protected IBinder bind(String action) {
        // A one-slot array lets the anonymous connection store the binder. The slot stays null
        // unless the connection arrives before bindService returns.
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(action).setPackage(Device.PACKAGE), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return bound[0];
    }

    /** The binder a service keeps behind its module authentication, read as only a test may. */
    protected static IBinder authenticatedBinder(Class<? extends Service> service) {
        // Builds and creates a new service instance on each call, so state behind this binder
        // belongs to that instance alone.
        return ReflectionHelpers.getField(Robolectric.buildService(service).create().get(), "mBinder");
    }

    /** Sends one transaction with the arguments in order; the reply stands after its exception header. */
    protected static Parcel call(IBinder binder, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The stub checks this token first, so it is copied from the target binder's own
        // descriptor.
        data.writeInterfaceToken(binder.getInterfaceDescriptor());
        for (Object arg : args) {
            // A null argument is written as a null string, so null can stand only for a String
            // parameter.
            if (arg == null || arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof Boolean) {
                // Booleans go as ints, true as 1 and false as 0. A char such as 'm' goes as its
                // code, 109.
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof Character) {
                data.writeInt((Character) arg);
            } else if (arg instanceof Long) {
                data.writeLong((Long) arg);
            } else if (arg instanceof Float) {
                data.writeFloat((Float) arg);
            } else if (arg instanceof float[]) {
                data.writeFloatArray((float[]) arg);
            } else if (arg instanceof byte[]) {
                data.writeByteArray((byte[]) arg);
            } else if (arg instanceof Parcelable) {
                // A Parcelable is preceded by the int 1, the non-null marker that a stub reads
                // before unparcelling a typed argument.
                data.writeInt(1);
                ((Parcelable) arg).writeToParcel(data, 0);
            } else if (arg instanceof IInterface) {
                data.writeStrongBinder(((IInterface) arg).asBinder());
            } else {
                // Every other argument must be an Integer; any other type fails this cast with a
                // ClassCastException.
                data.writeInt((Integer) arg);
            }
        }
        binder.transact(code, data, reply, 0);
        // The reply is rewound before reading. readException then rethrows an exception the
        // service recorded, such as a SecurityException, or moves past the empty header.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    protected static boolean yes(Parcel reply) {
        // Reads the next int at the reply's current position and treats any nonzero value as true.
        return reply.readInt() != 0;
    }
}

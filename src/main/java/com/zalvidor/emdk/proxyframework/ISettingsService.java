/*
 * Declares a Binder interface for changing device and app state from another process, together
 * with the receiving Stub. Its methods cover secure setting values, backlight, animation scales,
 * location providers, device admins, per-character shortcuts, package data and size, storage mount
 * state, locale, time, lock password and latinIME key/value pairs. Stub.onTransact reads a
 * transaction code, checks the interface token, pulls arguments from the request Parcel in the
 * exact order the caller wrote them, calls the matching abstract method, and writes an exception
 * header and then any result to the reply. Booleans travel as ints, chars as ints, and nullable
 * Parcelables as a 0/1 presence flag followed by their contents.
 */
package com.zalvidor.emdk.proxyframework;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface ISettingsService extends IInterface {
    boolean changeAppSDCardState(String packageName, boolean onSDCard) throws RemoteException;

    boolean clearAppData(String packageName) throws RemoteException;

    void clearLock() throws RemoteException;

    /**
     * The shortcut crosses the Binder as an int and is cast back to char on receipt, so only its
     * low 16 bits reach the implementation.
     */
    void clearShortcut(char shortcut) throws RemoteException;

    void closeSettingsActivities() throws RemoteException;

    boolean eraseSDCard() throws RemoteException;

    void forceAppStop(String packageName) throws RemoteException;

    void forceStopPackage(String packageName) throws RemoteException;

    List<ComponentName> getAllDeviceAdmins() throws RemoteException;

    List<String> getAllLocales() throws RemoteException;

    /**
     * The result is written with writeFloatArray, which carries a length prefix, so an array of
     * any length or null can be returned.
     */
    float[] getAnimationScales() throws RemoteException;

    boolean getApplicationEnabledSetting(String packageName) throws RemoteException;

    int getBacklightBrightness() throws RemoteException;

    String getCurrentLocale() throws RemoteException;

    /**
     * A null Intent is allowed: the reply then holds only a 0 marker instead of the Intent's
     * contents.
     */
    Intent getIntentForShortcut(char shortcut) throws RemoteException;

    /**
     * A null result is allowed and is sent as a lone 0 marker.
     */
    PackageStats getPackageSize(String packageName) throws RemoteException;

    boolean isLocationProviderEnabled(String provider) throws RemoteException;

    boolean isLockPasswordEnabled() throws RemoteException;

    boolean latinIMEGetBoolean(String key, boolean defaultValue) throws RemoteException;

    String latinIMEGetString(String key, String defaultValue) throws RemoteException;

    void latinIMEPutBoolean(String key, boolean value) throws RemoteException;

    void latinIMEPutString(String key, String value) throws RemoteException;

    boolean mountSDCard() throws RemoteException;

    void removeActiveAdmin(ComponentName componentName) throws RemoteException;

    void saveLockPassword(String password) throws RemoteException;

    boolean securePutFloat(String name, float value) throws RemoteException;

    boolean securePutInt(String name, int value) throws RemoteException;

    boolean securePutLong(String name, long value) throws RemoteException;

    boolean securePutString(String name, String value) throws RemoteException;

    void setActiveAdmin(ComponentName componentName) throws RemoteException;

    void setAnimationScales(float[] scales) throws RemoteException;

    boolean setApplicationEnabledSetting(String packageName, boolean enabled) throws RemoteException;

    void setBackgroundDataSetting(boolean enabled) throws RemoteException;

    void setBacklightBrightness(int brightness) throws RemoteException;

    boolean setCurrentLocale(String locale) throws RemoteException;

    void setLocationProviderEnabled(String provider, boolean enabled) throws RemoteException;

    void setTime(long millis) throws RemoteException;

    void setTimeZone(String timeZone) throws RemoteException;

    boolean setWifiProxySettings(String proxySettings) throws RemoteException;

    boolean unMountSDCard() throws RemoteException;

    void updateShortcut(char shortcut, Intent intent) throws RemoteException;

    public static abstract class Stub extends Binder implements ISettingsService {
        /**
         * Every request must carry this token, and enforceInterface rejects any other, so caller
         * and Stub must share exactly this string.
         */
        private static final String DESCRIPTOR = "com.zalvidor.emdk.proxyframework.ISettingsService";
        /**
         * These numbers are the wire identifiers the caller sends, 1 to 41 with each used once.
         */
        static final int TRANSACTION_changeAppSDCardState = 19;
        static final int TRANSACTION_clearAppData = 18;
        static final int TRANSACTION_clearLock = 35;
        static final int TRANSACTION_clearShortcut = 15;
        static final int TRANSACTION_closeSettingsActivities = 30;
        static final int TRANSACTION_eraseSDCard = 26;
        static final int TRANSACTION_forceAppStop = 17;
        static final int TRANSACTION_forceStopPackage = 40;
        static final int TRANSACTION_getAllDeviceAdmins = 11;
        static final int TRANSACTION_getAllLocales = 27;
        static final int TRANSACTION_getAnimationScales = 7;
        static final int TRANSACTION_getApplicationEnabledSetting = 39;
        static final int TRANSACTION_getBacklightBrightness = 6;
        static final int TRANSACTION_getCurrentLocale = 28;
        static final int TRANSACTION_getIntentForShortcut = 14;
        static final int TRANSACTION_getPackageSize = 20;
        static final int TRANSACTION_isLocationProviderEnabled = 9;
        static final int TRANSACTION_isLockPasswordEnabled = 37;
        static final int TRANSACTION_latinIMEGetBoolean = 31;
        static final int TRANSACTION_latinIMEGetString = 33;
        static final int TRANSACTION_latinIMEPutBoolean = 32;
        static final int TRANSACTION_latinIMEPutString = 34;
        static final int TRANSACTION_mountSDCard = 24;
        static final int TRANSACTION_removeActiveAdmin = 13;
        static final int TRANSACTION_saveLockPassword = 36;
        static final int TRANSACTION_securePutFloat = 4;
        static final int TRANSACTION_securePutInt = 2;
        static final int TRANSACTION_securePutLong = 3;
        static final int TRANSACTION_securePutString = 1;
        static final int TRANSACTION_setActiveAdmin = 12;
        static final int TRANSACTION_setAnimationScales = 8;
        static final int TRANSACTION_setApplicationEnabledSetting = 38;
        static final int TRANSACTION_setBackgroundDataSetting = 21;
        static final int TRANSACTION_setBacklightBrightness = 5;
        static final int TRANSACTION_setCurrentLocale = 29;
        static final int TRANSACTION_setLocationProviderEnabled = 10;
        static final int TRANSACTION_setTime = 22;
        static final int TRANSACTION_setTimeZone = 23;
        static final int TRANSACTION_setWifiProxySettings = 41;
        static final int TRANSACTION_unMountSDCard = 25;
        static final int TRANSACTION_updateShortcut = 16;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for every code handled here; unknown codes go to Binder's default handling.
         * Each case must read exactly as many values, in the same order, as the caller wrote, or
         * later reads pick up the wrong fields.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // One boolean slot shared by every case that decodes a flag. It starts false on each
            // call and is set true only when the flag int is non-zero, so 0 gives false while 1 or
            // -5 give true. A call runs exactly one case, so no value from an earlier case can
            // leak in.
            boolean _arg1 = false;
            switch (code) {
                case TRANSACTION_securePutString:
                    data.enforceInterface(DESCRIPTOR);
                    // The name is read before the value; reversing these reads would pass the
                    // value as the name.
                    boolean _result = securePutString(data.readString(), data.readString());
                    reply.writeNoException();
                    // Boolean results go back as 1 for true and 0 for false, the same encoding the
                    // flag reads expect from callers.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_securePutInt:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result2 = securePutInt(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_securePutLong:
                    data.enforceInterface(DESCRIPTOR);
                    // The value is read as a long, so the caller must write 8 bytes here with
                    // writeLong rather than an int.
                    boolean _result3 = securePutLong(data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case TRANSACTION_securePutFloat:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = securePutFloat(data.readString(), data.readFloat());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_setBacklightBrightness:
                    data.enforceInterface(DESCRIPTOR);
                    setBacklightBrightness(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBacklightBrightness:
                    data.enforceInterface(DESCRIPTOR);
                    int _result5 = getBacklightBrightness();
                    reply.writeNoException();
                    reply.writeInt(_result5);
                    return true;
                case TRANSACTION_getAnimationScales:
                    data.enforceInterface(DESCRIPTOR);
                    float[] _result6 = getAnimationScales();
                    reply.writeNoException();
                    // writeFloatArray writes the length before the floats, and -1 for a null
                    // array.
                    reply.writeFloatArray(_result6);
                    return true;
                case TRANSACTION_setAnimationScales:
                    data.enforceInterface(DESCRIPTOR);
                    // createFloatArray reads the length prefix and then that many floats,
                    // returning null when the length is negative.
                    setAnimationScales(data.createFloatArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isLocationProviderEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result7 = isLocationProviderEnabled(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result7 ? 1 : 0);
                    return true;
                case TRANSACTION_setLocationProviderEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The provider name comes first, then the enabled flag as an int.
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    setLocationProviderEnabled(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAllDeviceAdmins:
                    data.enforceInterface(DESCRIPTOR);
                    List<ComponentName> _result8 = getAllDeviceAdmins();
                    reply.writeNoException();
                    // writeTypedList writes the element count followed by each ComponentName
                    // behind its own presence marker; a null list is written as -1.
                    reply.writeTypedList(_result8);
                    return true;
                case TRANSACTION_setActiveAdmin:
                    data.enforceInterface(DESCRIPTOR);
                    // A non-zero presence int means a ComponentName follows; zero means the caller
                    // sent null and nothing more is read for this argument.
                    setActiveAdmin(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeActiveAdmin:
                    data.enforceInterface(DESCRIPTOR);
                    removeActiveAdmin(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getIntentForShortcut:
                    data.enforceInterface(DESCRIPTOR);
                    // The shortcut was sent as an int; the cast keeps its low 16 bits, so 65
                    // arrives as 'A'.
                    Intent _result9 = getIntentForShortcut((char) data.readInt());
                    reply.writeNoException();
                    // Nullable result: a 1 marker followed by the Intent's contents, or a lone 0
                    // for null, so the caller must read the marker before trying to unpack an
                    // Intent.
                    if (_result9 != null) {
                        reply.writeInt(1);
                        _result9.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_clearShortcut:
                    data.enforceInterface(DESCRIPTOR);
                    clearShortcut((char) data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateShortcut:
                    data.enforceInterface(DESCRIPTOR);
                    // Three values in order: the shortcut int, a presence flag, then the Intent
                    // only when that flag is non-zero. A zero flag passes a null Intent to
                    // updateShortcut.
                    updateShortcut((char) data.readInt(), data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_forceAppStop:
                    data.enforceInterface(DESCRIPTOR);
                    forceAppStop(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearAppData:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result10 = clearAppData(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result10 ? 1 : 0);
                    return true;
                case TRANSACTION_changeAppSDCardState:
                    data.enforceInterface(DESCRIPTOR);
                    // The package name is read before the flag that selects the onSDCard argument.
                    String _arg02 = data.readString();
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    boolean _result11 = changeAppSDCardState(_arg02, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result11 ? 1 : 0);
                    return true;
                case TRANSACTION_getPackageSize:
                    data.enforceInterface(DESCRIPTOR);
                    PackageStats _result12 = getPackageSize(data.readString());
                    reply.writeNoException();
                    // Same presence-marker layout as the Intent result: 1 followed by the
                    // PackageStats contents, or a lone 0 for null.
                    if (_result12 != null) {
                        reply.writeInt(1);
                        _result12.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_setBackgroundDataSetting:
                    data.enforceInterface(DESCRIPTOR);
                    // This method takes only the flag, so _arg1 carries its sole argument.
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    setBackgroundDataSetting(_arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setTime:
                    data.enforceInterface(DESCRIPTOR);
                    // The time is read as a long in milliseconds, matching the setTime parameter.
                    setTime(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setTimeZone:
                    data.enforceInterface(DESCRIPTOR);
                    setTimeZone(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_mountSDCard:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result13 = mountSDCard();
                    reply.writeNoException();
                    reply.writeInt(_result13 ? 1 : 0);
                    return true;
                case TRANSACTION_unMountSDCard:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result14 = unMountSDCard();
                    reply.writeNoException();
                    reply.writeInt(_result14 ? 1 : 0);
                    return true;
                case TRANSACTION_eraseSDCard:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result15 = eraseSDCard();
                    reply.writeNoException();
                    reply.writeInt(_result15 ? 1 : 0);
                    return true;
                case TRANSACTION_getAllLocales:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result16 = getAllLocales();
                    reply.writeNoException();
                    // writeStringList writes a count and then each string; a null list goes out as
                    // -1.
                    reply.writeStringList(_result16);
                    return true;
                case TRANSACTION_getCurrentLocale:
                    data.enforceInterface(DESCRIPTOR);
                    String _result17 = getCurrentLocale();
                    reply.writeNoException();
                    // writeString also carries null, so a null locale reaches the caller as null.
                    reply.writeString(_result17);
                    return true;
                case TRANSACTION_setCurrentLocale:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result18 = setCurrentLocale(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result18 ? 1 : 0);
                    return true;
                case TRANSACTION_closeSettingsActivities:
                    data.enforceInterface(DESCRIPTOR);
                    closeSettingsActivities();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_latinIMEGetBoolean:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg03 = data.readString();
                    // This flag is the default value passed along with the key, not a value to
                    // store.
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    boolean _result19 = latinIMEGetBoolean(_arg03, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result19 ? 1 : 0);
                    return true;
                case TRANSACTION_latinIMEPutBoolean:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg04 = data.readString();
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    latinIMEPutBoolean(_arg04, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_latinIMEGetString:
                    data.enforceInterface(DESCRIPTOR);
                    // Key first, then the default string, in the order latinIMEGetString declares
                    // them.
                    String _result20 = latinIMEGetString(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result20);
                    return true;
                case TRANSACTION_latinIMEPutString:
                    data.enforceInterface(DESCRIPTOR);
                    latinIMEPutString(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearLock:
                    data.enforceInterface(DESCRIPTOR);
                    clearLock();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_saveLockPassword:
                    data.enforceInterface(DESCRIPTOR);
                    // The password string read from the request is handed on as-is.
                    saveLockPassword(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isLockPasswordEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result21 = isLockPasswordEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result21 ? 1 : 0);
                    return true;
                case TRANSACTION_setApplicationEnabledSetting:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg05 = data.readString();
                    // The package name comes first, then the enabled flag.
                    if (data.readInt() != 0) {
                        _arg1 = true;
                    }
                    boolean _result22 = setApplicationEnabledSetting(_arg05, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result22 ? 1 : 0);
                    return true;
                case TRANSACTION_getApplicationEnabledSetting:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result23 = getApplicationEnabledSetting(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result23 ? 1 : 0);
                    return true;
                case TRANSACTION_forceStopPackage:
                    data.enforceInterface(DESCRIPTOR);
                    forceStopPackage(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setWifiProxySettings:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result24 = setWifiProxySettings(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result24 ? 1 : 0);
                    return true;
                // This code is answered with the descriptor alone, without enforceInterface or an
                // exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

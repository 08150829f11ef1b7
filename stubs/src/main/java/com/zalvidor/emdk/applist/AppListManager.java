/*
 * Stand-in for the device vendor's app-list manager: application groups, app lock, app keys and
 * the XML submit allow-list, kept in memory. The state lives in the "app_list"
 * service's store, as the services make new managers per call. Only the members this app calls.
 */
package com.zalvidor.emdk.applist;

import android.content.pm.Signature;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppListManager {
    private static final String TAG = "AppListManager";

    private static class Group {
        final Set<String> users = new LinkedHashSet<>();
        final Set<String> apps = new LinkedHashSet<>();
    }

    /** The "app_list" service's state: one store for the device, shared by every manager. */
    static class Store {
        final Map<String, Group> groups = new LinkedHashMap<>();
        final Map<String, Signature> appKeys = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();
        final List<String> stopped = new ArrayList<>();
        final List<String> allowedXml = new ArrayList<>();
        boolean appLock;
        boolean homeKey = true;
        int appKeyMode;
    }

    private final Store s;

    /**
     * Reads the store directly from the in-process Stub, so every manager built on the same
     * service object shares one state. A binder that is not this Stub class fails the cast.
     */
    public AppListManager(IAppListManager service) {
        s = ((IAppListManager.Stub) service).mStore;
    }

    // Groups

    public boolean addGroup(String groupName) {
        synchronized (s) {
            if (groupName == null || s.groups.containsKey(groupName)) return false;
            s.groups.put(groupName, new Group());
            return true;
        }
    }

    public boolean deleteGroup(String groupName) {
        synchronized (s) {
            return s.groups.remove(groupName) != null;
        }
    }

    public boolean addUserToGroup(String groupName, String userName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g != null && g.users.add(userName);
        }
    }

    public boolean deleteUserFromGroup(String groupName, String userName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g != null && g.users.remove(userName);
        }
    }

    public boolean addApplicationToGroup(String groupName, String applicationName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g != null && g.apps.add(applicationName);
        }
    }

    public boolean deleteApplicationFromGroup(String groupName, String applicationName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g != null && g.apps.remove(applicationName);
        }
    }

    public List<String> getGroups() {
        synchronized (s) {
            return new ArrayList<>(s.groups.keySet());
        }
    }

    public List<String> getApplicationsInGroup(String groupName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g == null ? new ArrayList<>() : new ArrayList<>(g.apps);
        }
    }

    public List<String> getUsersInGroup(String groupName) {
        synchronized (s) {
            Group g = s.groups.get(groupName);
            return g == null ? new ArrayList<>() : new ArrayList<>(g.users);
        }
    }

    public List<String> getGroupsForUser(String userName) {
        synchronized (s) {
            List<String> result = new ArrayList<>();
            for (Map.Entry<String, Group> e : s.groups.entrySet()) {
                if (e.getValue().users.contains(userName)) result.add(e.getKey());
            }
            return result;
        }
    }

    public List<String> getPermittedApplicationsForUser(String userName) {
        synchronized (s) {
            Set<String> apps = new LinkedHashSet<>();
            for (Group g : s.groups.values()) {
                if (g.users.contains(userName)) apps.addAll(g.apps);
            }
            return new ArrayList<>(apps);
        }
    }

    private boolean inAnyGroup(String app) {
        for (Group g : s.groups.values()) {
            if (g.apps.contains(app)) return true;
        }
        return false;
    }

    // Application lock and home key

    public boolean enableApplicationLock() {
        synchronized (s) {
            s.appLock = true;
            return true;
        }
    }

    public boolean disableApplicationLock() {
        synchronized (s) {
            s.appLock = false;
            return true;
        }
    }

    public boolean isAppLockEnabled() {
        synchronized (s) {
            return s.appLock;
        }
    }

    public boolean isApplicationAllowed(String applicationName) {
        synchronized (s) {
            return !s.appLock || inAnyGroup(applicationName);
        }
    }

    public boolean enableHomeKey() {
        synchronized (s) {
            s.homeKey = true;
            return true;
        }
    }

    public boolean disableHomeKey() {
        synchronized (s) {
            s.homeKey = false;
            return true;
        }
    }

    public boolean allowPackageInstallation(String fileName) {
        synchronized (s) {
            return !s.appLock || inAnyGroup(fileName);
        }
    }

    public boolean isPackageInstallationAllowed(String pkgName, String fileName) {
        synchronized (s) {
            return !s.appLock || inAnyGroup(pkgName) || inAnyGroup(fileName);
        }
    }

    // App keys

    public boolean addAppKey(String pkgName, Signature pkgSig) {
        synchronized (s) {
            if (pkgName == null || pkgSig == null || s.appKeys.containsKey(pkgName)) return false;
            s.appKeys.put(pkgName, pkgSig);
            return true;
        }
    }

    public boolean deleteAppKeyByName(String pkgName) {
        synchronized (s) {
            return s.appKeys.remove(pkgName) != null;
        }
    }

    public boolean deleteAppKeyByKey(Signature pkgSig) {
        synchronized (s) {
            boolean removed = false;
            for (Iterator<Signature> it = s.appKeys.values().iterator(); it.hasNext(); ) {
                if (it.next().equals(pkgSig)) {
                    it.remove();
                    removed = true;
                }
            }
            return removed;
        }
    }

    public boolean setAppKeyMode(int mode) {
        synchronized (s) {
            s.appKeyMode = mode;
            return true;
        }
    }

    public int getAppKeyMode() {
        synchronized (s) {
            return s.appKeyMode;
        }
    }

    public Map<String, Signature> getAppKeyData() {
        synchronized (s) {
            return new LinkedHashMap<>(s.appKeys);
        }
    }

    public int hasValidSignature(String pkgName) {
        synchronized (s) {
            return s.appKeys.containsKey(pkgName) ? 1 : 0;
        }
    }

    // Package blocking and stopping: logged and remembered

    public void blockPackage(String pkgName, boolean block) {
        Log.i(TAG, "blockPackage " + pkgName + " " + block);
        synchronized (s) {
            if (block) s.blocked.add(pkgName); else s.blocked.remove(pkgName);
        }
    }

    public void stopPackage(String pkgName) {
        Log.i(TAG, "stopPackage " + pkgName);
        synchronized (s) {
            s.stopped.add(pkgName);
        }
    }

    // XML submit allow-list

    public List<String> getAllAllowedAppsXml() {
        synchronized (s) {
            return new ArrayList<>(s.allowedXml);
        }
    }

    public boolean addAppToAllowedXml(String pkgName) {
        synchronized (s) {
            return pkgName != null && !s.allowedXml.contains(pkgName) && s.allowedXml.add(pkgName);
        }
    }

    public boolean removeAddedAppFromAllowedXml(String pkgName) {
        synchronized (s) {
            return s.allowedXml.remove(pkgName);
        }
    }

    public boolean isAppAllowedToSubmitXml(String pkgName) {
        synchronized (s) {
            return s.allowedXml.contains(pkgName);
        }
    }

    public boolean removeAllAddedAppFromAllowedXml() {
        synchronized (s) {
            s.allowedXml.clear();
            return true;
        }
    }
}

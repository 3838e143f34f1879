/*
 * Application-wide state shared by the screens and BluetoothService: a map of BlueToothHelper
 * objects keyed by device address, and a set of screen tags that keep the service alive. On
 * creation it copies each asset under avatars into the external avatars folder, skipping files
 * already there. It also records the asset names so isBuiltInAvatar can tell them from other files
 * in that folder. Screens call registerForService when they need the service and
 * unregisterForService when done; the call that empties the set stops the service.
 */
package com.elnetia.elnetia.application;

import android.app.Application;
import android.content.Intent;

import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.entity.WarnBeacon;
import com.elnetia.elnetia.service.BluetoothService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the monitored beacons, keyed by address, and the screens that keep BluetoothService
 * running. At start the built-in avatars are copied from assets/avatars to external storage.
 */
public class ElneTiaApplication extends Application {
    static final String TAG = "ElneTiaApplication";
    static final String AVATARS_ASSETS = "avatars";

    /**
     * Empty until copyBuiltInAvatars lists the assets, so isBuiltInAvatar answers false before
     * onCreate or when the listing throws.
     */
    private static List<String> builtInAvatars = new ArrayList<>();

    /**
     * One helper per address: adding a helper whose address is already present replaces the
     * earlier one.
     */
    private HashMap<String, BlueToothHelper> monitoredDevices = new HashMap<>();
    /**
     * A set, so a tag registered twice is held once and a single unregister removes it.
     */
    private HashSet<String> serviceListeners = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        copyBuiltInAvatars();
    }

    public static boolean isBuiltInAvatar(String fileName) {
        return builtInAvatars.contains(fileName);
    }

    private void copyBuiltInAvatars() {
        File avatarsFolder = new File(Utilities.getExternalStorageForAvatars(this));
        // The result is ignored; if the folder cannot be made, the first FileOutputStream throws
        // and the catch below ends the copy.
        avatarsFolder.mkdirs();
        try {
            builtInAvatars = Arrays.asList(getAssets().list(AVATARS_ASSETS));
            for (String fileName : builtInAvatars) {
                File avatar = new File(avatarsFolder, fileName);
                // Existing files are kept as they are, so a changed asset with the same name is
                // not written again.
                if (avatar.exists()) {
                    continue;
                }
                InputStream in = getAssets().open(AVATARS_ASSETS + "/" + fileName);
                OutputStream out = new FileOutputStream(avatar);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // An error stops the loop, so the avatars after the failing one are not copied in this
            // run.
            DebugUtilities.debug(this, TAG, "Avatars not copied : " + e.getMessage());
        }
    }

    public HashMap<String, BlueToothHelper> getAllMonitoredDevices() {
        // The live map is returned, so callers' changes affect the monitored set directly.
        return monitoredDevices;
    }

    /**
     * Strongest signal first, as WarnBeacon's comparator orders them.
     */
    public ArrayList<BlueToothHelper> getAllMonitoredDevicesAsSortedList() {
        ArrayList<BlueToothHelper> devices = new ArrayList<>(monitoredDevices.values());
        // The list is a new copy sorted on each call; the map itself keeps no order.
        Collections.sort(devices, WarnBeacon.getComparator());
        return devices;
    }

    public BlueToothHelper getBluetoothHelperFromAddress(String address) {
        return monitoredDevices.get(address);
    }

    public void addToMonitoredDevice(BlueToothHelper blueToothHelper) {
        monitoredDevices.put(blueToothHelper.address, blueToothHelper);
    }

    public void removeFromMonitoredDevice(String address) {
        monitoredDevices.remove(address);
    }

    public void clearMonitoredDevices() {
        monitoredDevices.clear();
    }

    /**
     * The near and far limits changed: every helper reads them again from the preferences.
     */
    public void resetDistanceValues() {
        for (BlueToothHelper blueToothHelper : monitoredDevices.values()) {
            blueToothHelper.resetDistances();
        }
    }

    public void registerForService(String tag) {
        serviceListeners.add(tag);
    }

    /**
     * Once no screen is left, the service is stopped and true is returned. A null tag only asks
     * for that check.
     */
    public boolean unregisterForService(String tag) {
        serviceListeners.remove(tag);
        if (!serviceListeners.isEmpty()) {
            return false;
        }
        // Issued only once the set is empty; with a null tag, remove changes nothing and only this
        // check runs.
        stopService(new Intent(this, BluetoothService.class));
        return true;
    }

    public int getServiceListenerCount() {
        return serviceListeners.size();
    }
}

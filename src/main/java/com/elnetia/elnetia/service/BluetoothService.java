/*
 * Scans for Bluetooth LE tags that advertise the name "Security Tag", keeps one BlueToothHelper
 * per address in the application's monitored-device map, and connects to them over GATT when
 * asked. Commands arrive as extras on start intents and are handled in onStartCommand. Results
 * leave as broadcasts. The shared state is the helper map: each helper's state drives the scan
 * callbacks and the GATT callbacks, and its actionToDo is set by commands or by service discovery.
 * A 250 ms looper tick consumes that actionToDo: it broadcasts the detected and connected lists,
 * then polls connected tags through touchAllBeacon, which calls doRing. onDestroy tears everything
 * down through closeAll.
 */
package com.elnetia.elnetia.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.DebugUtilities;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Started-only service: it cannot be bound, and every cycle it runs comes from handlers posted in
 * onCreate, onStartCommand and the GATT callbacks.
 */
public class BluetoothService extends Service {

    final static String TAG = "BluetoothService";
    /**
     * These strings serve two roles. Some are broadcast actions sent by this service, and others
     * are extra keys that onStartCommand looks for on incoming intents. Receivers must match the
     * string value, which for ACTION_BLUETOOTH_UNAVAILABLE differs from the constant's name.
     */
    public final static String ACTION_DEVICE_DETECTED = "ACTION_DEVICE_DETECTED";
    public final static String ACTION_DEVICES_INFO = "ACTION_DEVICES_INFO";
    public final static String ACTION_DEVICE_CONNECTED = "ACTION_DEVICE_CONNECTED";
    public final static String ACTION_DEVICE_DISCONNECTED = "ACTION_DEVICE_DISCONNECTED";
    public final static String ACTION_CONNECT_DETECTED_DEVICE = "ACTION_CONNECT_DETECTED_DEVICE";
    public final static String ACTION_DISCONNECT_DEVICE = "ACTION_DISCONNECT_DEVICE";
    public final static String ACTION_RING_ADDRESS = "ACTION_RING_ADDRESS";
    public final static String ACTION_RING_ADDRESS_SHORT = "ACTION_RING_ADDRESS_SHORT";
    public final static String ACTION_DESACTIVATE_ALARM = "ACTION_DESACTIVATE_ALARM";
    public final static String ACTION_ACTIVATE_ALARM = "ACTION_ACTIVATE_ALARM";
    public final static String ACTION_RING_STOP = "ACTION_RING_STOP";
    public final static String ACTION_BEACON_IS_TOO_FAR = "ACTION_BEACON_IS_TOO_FAR";
    public final static String ACTION_BLUETOOTH_UNAVAILABLE = "ACTION_BLUETOOTH_NOT_AVAILABLE";
    public final static String ACTION_FORCE_SCAN = "ACTION_FORCE_SCAN";
    public final static String ACTION_BEACON_DELETED = "ACTION_BEACON_DELETED";

    /**
     * Extra keys on outgoing broadcasts; EXTRA_DEVICES_INFO carries a String array on
     * ACTION_DEVICES_INFO but a single String on ACTION_BEACON_IS_TOO_FAR.
     */
    public final static String EXTRA_DETECTED_DEVICES = "EXTRA_DETECTED_DEVICES";
    public final static String EXTRA_DEVICES_INFO = "EXTRA_DEVICES_INFO";
    public final static String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
    public final static String EXTRA_DEVICE_RSSI = "EXTRA_DEVICE_RSSI";
    public final static String EXTRA_DEVICE_BATTERYLEVEL = "EXTRA_DEVICE_BATTERYLEVEL";

    // TUNING BlueTooth
    final static long SCAN_DURATION = 20000; // Scan for SCAN_DURATION (ms)
    /**
     * Period of the looper tick, so every connected tag gets an RSSI read, and possibly a battery
     * request, four times a second.
     */
    final static long BROADCAST_DELAY = 250; // Send broadcast all the BROADCAST_DELAY (ms)
    /**
     * Interval between runs of selfStopCheck.
     */
    final static long SELF_STOP_DELAY = 10000;


    /**
     * Created with the no-argument constructor, so it runs on the thread that constructs the
     * service. closeAll sets it to null.
     */
    private Handler looperHandler = new Handler();
    /**
     * Fetched lazily by startScan and cleared by closeAll, so a later startScan fetches it again.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from the start of a scan until its timed stop runs SCAN_DURATION later. While it is
     * true, startScan returns at once.
     */
    private boolean isScanning = false;
    private Handler selfStopHandler;
    /**
     * Runs every SELF_STOP_DELAY. It re-posts itself only while unregisterForService(null) returns
     * false, so the first true result ends the checks.
     */
    private Runnable selfStopCheck = new Runnable() {
        @Override
        public void run() {
            if(!getApp().unregisterForService(null)) {
                selfStopHandler.postDelayed(this, SELF_STOP_DELAY);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
        DebugUtilities.debug(this, "onCreate calls startScan");
        startScan();
        // Created before the first post because selfStopCheck re-posts through this field.
        selfStopHandler = new Handler();
        selfStopHandler.postDelayed(selfStopCheck, SELF_STOP_DELAY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugUtilities.debug(this, "onStartCommand is called");
        // Reused by every branch below, so each command reads its own extra.
        String deviceAddress = "";
        if(intent != null && intent.getExtras() != null) {
            if(intent.hasExtra(ACTION_FORCE_SCAN)) {
                DebugUtilities.debug(this, "onStartCommand calls startScan");
                startScan();
            }
            if(intent.hasExtra(ACTION_RING_ADDRESS)) {
                deviceAddress = intent.getStringExtra(ACTION_RING_ADDRESS);
                // Only queues an action. The ring itself starts on the next looper tick, and only
                // if the tag is connected by then.
                alarmForAddress(deviceAddress);
            }
            if(intent.hasExtra(ACTION_RING_ADDRESS_SHORT)) {
                deviceAddress = intent.getStringExtra(ACTION_RING_ADDRESS_SHORT);
                alarmShortForAddress(deviceAddress);
            }
            if(intent.hasExtra(ACTION_DESACTIVATE_ALARM)) {
                deviceAddress = intent.getStringExtra(ACTION_DESACTIVATE_ALARM);
                desactivateAlarm(deviceAddress);
            }
            if(intent.hasExtra(ACTION_ACTIVATE_ALARM)) {
                deviceAddress = intent.getStringExtra(ACTION_ACTIVATE_ALARM);
                activateAlarm(deviceAddress);
            }
            if(intent.hasExtra(ACTION_CONNECT_DETECTED_DEVICE)) {
                deviceAddress = intent.getStringExtra(ACTION_CONNECT_DETECTED_DEVICE);
                // A null result means the address is not in the monitored map, for example before
                // any scan has reported it.
                BlueToothHelper blueToothHelper = getApp().getBluetoothHelperFromAddress(deviceAddress);
                if(blueToothHelper == null) {
                    // should not happen
                    return START_NOT_STICKY;
                }
                // DEMANDE CONNECT
                if (blueToothHelper.getState() == BlueToothHelper.STATE_DETECTED) {
                    // The outcome arrives asynchronously in gattCallback.onConnectionStateChange,
                    // which moves the tag to connected or to lost.
                    blueToothHelper.connect(gattCallback);
                }
                // DEMANDE CONNECT alors deja connecte
                else if (blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED || blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTING) {
                    // The tag is already connecting or connected, so the caller only gets the
                    // connected broadcast again.
                    sendDeviceConnectedBroadcast(deviceAddress);
                }
                // DEMANDE CONNECT alors que connection previous etait perdue
                else if (blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTION_LOSS)
                {
                    // Only an analytics event is sent here. The actual reconnect happens in
                    // addToMonitoredDevices the next time a scan sees the tag.
                    Utilities.sendAnalyticsEvent(this, "Map", "Action", "Recupération Signal");
                }
            }
            if(intent.hasExtra(ACTION_DISCONNECT_DEVICE)) {
                // A null array is skipped; addresses missing from the map are skipped one by one.
                String[] deviceAddresses = intent.getStringArrayExtra(ACTION_DISCONNECT_DEVICE);
                if(deviceAddresses != null)
                    {
                    for(String deviceAddressTemp : deviceAddresses) {
                        DebugUtilities.debug(this, "----------------------------------------------------------");
                        DebugUtilities.debug(this, "--------- Disconnection asked for " + deviceAddressTemp + " ----------");
                        DebugUtilities.debug(this, "----------------------------------------------- ----------");
                        // When the resulting disconnected callback finds the tag in
                        // STATE_DISCONNECTING, it removes the tag from the map. In any other
                        // state, the callback treats it as a connection loss.
                        BlueToothHelper blueToothDevice = getApp().getAllMonitoredDevices().get(deviceAddressTemp);
                        if (blueToothDevice != null) {
                            blueToothDevice.disconnect();
                        }
                    }
                }
            }
        }
        // The system will not recreate the service after killing it; a new start intent is needed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients talk to the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects every tag, empties the map and stops the broadcast loop.
        closeAll();
    }

// *********************************************************************************************
// ************************************* GET SYSTEM **********************************************
// *********************************************************************************************

    private ElneTiaApplication getApp() { return (ElneTiaApplication) getApplication(); }

// *********************************************************************************************
// ************************************* PRIVATE CLASS **********************************************
// *********************************************************************************************

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class ScanCallBack21 extends ScanCallback
    {
        /**
         * Only single results are handled. ScanCallback's batch and failure methods keep their
         * empty defaults, so a failed scan start goes unnoticed and isScanning stays true until
         * the timed stop.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            DebugUtilities.debug(BluetoothService.this,"ScanCallBack version 21");
            manageScanCallBack(result.getDevice(), result.getRssi());
        }
    }

    /**
     * Legacy scan path used below API 21; the raw scan record is ignored.
     */
    class ScanCallBack18 implements BluetoothAdapter.LeScanCallback
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            DebugUtilities.debug(BluetoothService.this,"ScanCallBack version 18");
            manageScanCallBack(device, rssi);
        }
    };


// *********************************************************************************************
// ************************************* INIT *************************************************
// *********************************************************************************************

    private void initService()
    {
        // START THE LOOP FOR BROADCASTING EVENT
        looperHandler.postDelayed(looper, BROADCAST_DELAY);
    }

// ****************************************************************************************
// ************************* START SCAN ************************************
// ****************************************************************************************

    @SuppressLint("NewApi")
    private void startScan() {
        // touchAllBeacon calls this on every tick while a tag is lost, and this guard turns those
        // calls into no-ops until the current 20 s scan ends.
        if(isScanning) {
            return;
        }
        DebugUtilities.debug(this, "startScan");
        // GET BLEtooth
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // CHECK IF BT IS ON
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() ) {
            // Set before the scan begins, so a callback that re-enters startScan returns early.
            isScanning = true;
            // The timed stop is posted on the calling thread's looper.
            final Handler handler = new Handler();
            // The timed stop uses the adapter that started the scan, since closeAll clears the
            // field when the service goes.
            final BluetoothAdapter scanAdapter = bluetoothAdapter;
            // BUILD >= 21
            if(getVersionCode() >= Build.VERSION_CODES.LOLLIPOP) {
                final ScanCallBack21 scanCallBack = new ScanCallBack21();
                // After SCAN_DURATION (20000 ms) the scan is stopped and isScanning is cleared.
                // This path does not restart scanning; that is left to force-scan intents and to
                // lost tags.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With Bluetooth turned off there is no scanner, and no scan left to stop.
                        if (scanAdapter.getBluetoothLeScanner() != null) {
                            scanAdapter.getBluetoothLeScanner().stopScan(scanCallBack);
                        }
                        isScanning = false;
                        DebugUtilities.debug(BluetoothService.this,"Stop scanning version 21");
                    }
                }, SCAN_DURATION);
                // Low-latency mode with an empty filter list delivers every advertisement; the
                // name check in manageScanCallBack does the filtering.
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<android.bluetooth.le.ScanFilter>(), scanSettingsBuilder.build(),scanCallBack);
                DebugUtilities.debug(this,"Start scanning version 21");
                // BUILD < 21
            } else {
                final ScanCallBack18 scanCallBack = new ScanCallBack18();
                // The legacy stop restarts scanning at once when the monitored map is still empty,
                // so old devices keep scanning in 20 s cycles until a first tag appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanAdapter.stopLeScan(scanCallBack);
                        isScanning = false;
                        DebugUtilities.debug(BluetoothService.this,"Stop scanning version 18");
                        if(getApp().getAllMonitoredDevices().size() == 0) {
                            DebugUtilities.debug(BluetoothService.this, "ScanCallBack18 calls startScan");
                            startScan();
                        }
                    }
                }, SCAN_DURATION);
                // Uses the same scanCallBack instance that the timed stop passes to stopLeScan.
                bluetoothAdapter.startLeScan(scanCallBack);
                DebugUtilities.debug(this,"Start scanning version 18");
            }
        } else {
            // A missing or disabled adapter leaves isScanning false, so the next call to startScan
            // tries again and sends this broadcast again.
            DebugUtilities.debug(this, "Bluetooth is unavailable");
            sendUnavailableBluetoothBroadcast();
        }
    }

// *********************************************************************************************
// ************************************* ADD SCAN RESULT TO MONITORED LIST *********************
// *********************************************************************************************

    private void manageScanCallBack(BluetoothDevice deviceScanned, int rssi)
    {
        // CHECK NAME
        if ( deviceScanned != null
                && deviceScanned.getName() != null
                && deviceScanned.getName().equals("Security Tag")) {
            // The name must match "Security Tag" exactly; devices that advertise no name are
            // dropped.
            addToMonitoredDevices(deviceScanned, rssi);
        }
    }


// *********************************************************************************************
// ************************************* GET BUILD VERSION *********************************************
// *********************************************************************************************
    private int getVersionCode()
    {
        // Read at run time, so one build chooses its scan API by the platform it runs on.
        return Build.VERSION.SDK_INT;
    }


// *********************************************************************************************
// ************************************* ADD_DEVICE *********************************************
// *********************************************************************************************

    private void addToMonitoredDevices(BluetoothDevice deviceScanned, int rssi) {
        // Starts null, but it is only used inside the non-null branch, where one of the two
        // lookups assigns it.
        BlueToothHelper blueToothDevice = null;
        if (deviceScanned != null) {

            // An existing helper is reused, so its state, pending action and alarm flag survive
            // repeated advertisements.
            blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceScanned.getAddress());
            if(blueToothDevice == null) {
                // Used only when the application map has no helper for this address.
                blueToothDevice = BlueToothHelper.getByAddress(this, deviceScanned.getAddress());
            }

            DebugUtilities.debug(this, "addToMonitoredDevices :" + deviceScanned.getAddress() + " with RSSI " + rssi);

            // Every advertisement refreshes the device object and the RSSI, for both new and known
            // tags.
            blueToothDevice.setBluetoothDevice(deviceScanned);

            blueToothDevice.setRSSI(rssi);

            // Connection was lost: reconnect
            if (blueToothDevice.getState() == BlueToothHelper.STATE_CONNECTION_LOSS) {
                DebugUtilities.debug(this, "****************************************");
                DebugUtilities.debug(this, "******** demande de reconnexion sur :" + blueToothDevice.address + "***********");
                DebugUtilities.debug(this, "****************************************");
                // Reconnection is driven by the scan: a lost tag reconnects only once it
                // advertises again, and touchAllBeacon keeps scans running meanwhile.
                blueToothDevice.connect(gattCallback);
            }



            // This runs after the connection loss check above, so a reconnecting tag is listed as
            // detected until onConnectionStateChange moves it to connected. A connected tag or one
            // whose disconnection was asked keeps its state.
            if (blueToothDevice.getState() != BlueToothHelper.STATE_CONNECTED && blueToothDevice.getState() != BlueToothHelper.STATE_DISCONNECTING) {
                blueToothDevice.setState(BlueToothHelper.STATE_DETECTED);
            }

            // Runs for every matching advertisement, so a known tag is handed to the application
            // again each time it is seen.
            getApp().addToMonitoredDevice(blueToothDevice);
        }
    }


// *********************************************************************************************
// ************************************* GATT CALLBACK *********************************************
// *********************************************************************************************

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Handles results of connect and disconnect for every tag; the tag is found by the address
        // of the gatt, not by any captured helper.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            DebugUtilities.debug(BluetoothService.this, "***********************************************");
            DebugUtilities.debug(BluetoothService.this, "***** onConnectionChanged is called       *****");
            DebugUtilities.debug(BluetoothService.this, "***********************************************");

            // Each callback looks the helper up again, so it only acts on tags still in the map.
            String deviceAddress = gatt.getDevice().getAddress();
            DebugUtilities.debug(BluetoothService.this, "Device address is " + deviceAddress);
            BlueToothHelper blueToothHelper = getApp().getBluetoothHelperFromAddress(deviceAddress);
            // A tag no longer monitored, for example after closeAll cleared the list, is ignored.
            if(blueToothHelper == null) {
                return;
            }

            // A failed status marks the tag failed but does not return. If newState is
            // disconnected, the branch below overwrites the failure with a connection loss.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Example: status 133 with newState disconnected first sets STATE_FAILURE, then
                // the disconnected branch replaces it with STATE_CONNECTION_LOSS.
                DebugUtilities.debug(BluetoothService.this, " - was unable to connect to device. Response status is " + status);
                blueToothHelper.setState(BlueToothHelper.STATE_FAILURE);
            }

            // Connected is set before services are found, so ticks may poll the tag before
            // ringCharacteristic and the battery fields exist.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DebugUtilities.debug(BluetoothService.this, "***********************************************");
                DebugUtilities.debug(BluetoothService.this, "***** Connection for :" + deviceAddress + " *****");
                DebugUtilities.debug(BluetoothService.this, "***********************************************");
                // touchAllBeacon polls RSSI, battery and ring actions only for connected tags.
                blueToothHelper.setState(BlueToothHelper.STATE_CONNECTED);

                // LANCE SERVICE DISCOVERy
                gatt.discoverServices();

                // INIT TO BE DONE ONCE !!!
                blueToothHelper.setGatt(gatt);

                // By this point the state and the gatt are stored, so ring commands sent in
                // response pass the getGatt() check in the action setters.
                sendDeviceConnectedBroadcast(deviceAddress);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Runs for both requested and unrequested disconnects; the state set before the
                // disconnect decides which path follows.
                DebugUtilities.debug(BluetoothService.this, "***********************************************");
                DebugUtilities.debug(BluetoothService.this, "***** Disconnection for :" + deviceAddress + " *****");
                DebugUtilities.debug(BluetoothService.this, "***********************************************");

                //TODO : faux si on ne demande pas la deconnexion!!!!!
                sendDeviceDisconnectedBroadcast(deviceAddress);

                // Disconnection not asked: connection loss
                if(blueToothHelper.getState() != BlueToothHelper.STATE_DISCONNECTING) {
                    // The tag stays in the map. Each tick then restarts scanning, and
                    // addToMonitoredDevices reconnects the tag when it advertises again.
                    blueToothHelper.setState(BlueToothHelper.STATE_CONNECTION_LOSS);
                    DebugUtilities.debug(BluetoothService.this, "STATE_CONNECTION_LOSS for address " + blueToothHelper.address);
                } else {
                    DebugUtilities.debug(BluetoothService.this, "***********************************************");
                    DebugUtilities.debug(BluetoothService.this, "***** Remove from list for  :" + deviceAddress + " *****");
                    DebugUtilities.debug(BluetoothService.this, "***********************************************");
                    // Only a disconnect that was asked for removes the tag, so it disappears from
                    // both broadcast lists.
                    getApp().removeFromMonitoredDevice(deviceAddress);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            DebugUtilities.debug(BluetoothService.this, "***********************************************");
            DebugUtilities.debug(BluetoothService.this, "***** Service Discovered                  *****");
            DebugUtilities.debug(BluetoothService.this, "***********************************************");

            // On success the services are scanned by UUID. At the end, informForAddress queues
            // ACTION_INFORM, so the next tick rings the tag for 2000 ms.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String deviceAddress = gatt.getDevice().getAddress();
                DebugUtilities.debug(BluetoothService.this, "Device address is " + deviceAddress);
                BlueToothHelper blueToothHelper = getApp().getBluetoothHelperFromAddress(deviceAddress);
                if(blueToothHelper == null) {
                    return;
                }
                // Each service is checked against both UUIDs. A tag that lacks one of them keeps
                // that helper field unset.
                List<BluetoothGattService> list = gatt.getServices();
                for (BluetoothGattService gattService : list){

                    // GET ALERT SEVICE (RING)
                    if(gattService.getUuid().equals(BlueToothHelper.UUID_AlertService)) {
                        DebugUtilities.debug(BluetoothService.this,"Discovered service is UUID_AlertService for address " + blueToothHelper.address);
                        // Stored on the helper for later ring requests; the characteristic is
                        // looked up inside the same service.
                        blueToothHelper.ringService = gattService;
                        blueToothHelper.ringCharacteristic = gattService.getCharacteristic(BlueToothHelper.UUID_AlertCharacteristic);
                    }

                    // GET BATTERY SERVICE
                    if(gattService.getUuid().equals(BlueToothHelper.UUID_BatteryService)) {
                        DebugUtilities.debug(BluetoothService.this,"Discovered service is UUID_BatteryService for address " + blueToothHelper.address);
                        blueToothHelper.batteryLevelService = gattService;
                        blueToothHelper.batteryLevelcharacteristic = gattService.getCharacteristic(BlueToothHelper.UUID_BatteryCharacteristic);
                        // Goes through the helper's stored gatt, which onConnectionStateChange set
                        // before discovery could start.
                        blueToothHelper.getGatt().setCharacteristicNotification(blueToothHelper.batteryLevelcharacteristic, true);
                        // Notifications on the battery characteristic are turned on by writing
                        // ENABLE_NOTIFICATION_VALUE to its client configuration descriptor;
                        // changes then reach onCharacteristicChanged.
                        BluetoothGattDescriptor descriptor = blueToothHelper.batteryLevelcharacteristic.getDescriptor(BlueToothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        blueToothHelper.getGatt().writeDescriptor(descriptor);

                    }
                }
                // PREPARE RING
                informForAddress(deviceAddress);

            }
        }


        // Answers the readRemoteRssi call that touchAllBeacon makes on each tick for connected
        // tags.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssiValue, int status) {
            String deviceAddress = gatt.getDevice().getAddress();
            BlueToothHelper blueToothHelper = getApp().getBluetoothHelperFromAddress(deviceAddress);

            if(blueToothHelper != null) {
                // The helper decides from the new reading whether the tag counts as too far; when
                // it does, the whole serialized helper is broadcast.
                if(blueToothHelper.doAlarmUserForDistance(rssiValue)) {
                    // ASK TO ALARM USER
                    sendBeaconIsTooFarBroadcast(blueToothHelper);
                }
                DebugUtilities.debug(BluetoothService.this, "RSSI_VERIF ", blueToothHelper.address + " value " + rssiValue + " moy " + blueToothHelper.getRSSI() + " status " + status);
            }
        }

        // Successful reads go to readBatteryLevel, which ignores any characteristic other than
        // battery; failed reads are dropped.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readBatteryLevel(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            DebugUtilities.debug(BluetoothService.this, "onCharacteristicChanged----> value :" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

        }
    };

// *********************************************************************************************
// ************************************* SET CHARACTERISTICS NOTIFICATION *********************
// *********************************************************************************************

    private void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling writes the indication value, not the notification value, to the client
        // configuration descriptor; disabling writes the disable value.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BlueToothHelper.UUID_CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

// *********************************************************************************************
// ************************************* GET BATTERY LEVEL  *********************
// *********************************************************************************************

    private void readBatteryLevel(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        // Only tags still in the map are updated.
        String deviceAddress = gatt.getDevice().getAddress();
        BlueToothHelper blueToothHelper = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if(blueToothHelper != null) {
            if(characteristic.getUuid().equals(BlueToothHelper.UUID_BatteryCharacteristic)){
                // The first byte is read as unsigned, giving 0 to 255; a standard battery level
                // characteristic holds a percentage.
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                blueToothHelper.setBatteryLevel(batteryLevel);
            }
        }
    }

// *********************************************************************************************
// ************************************* TICK BEACON CONNECTION ALATIS  *********************
// *********************************************************************************************

    private void touchAllBeacon()
    {
        // Called once per tick. For connected tags it reads RSSI, asks for battery when idle, and
        // dispatches a queued ring. For lost tags it rebroadcasts the loss and keeps scanning.
        for (final BlueToothHelper blueToothDevice : getApp().getAllMonitoredDevices().values()) {

            DebugUtilities.debug(this, "Touching beacon " + blueToothDevice.address);

            // ON REGARDE SI IL EST CONNECTE
            if (blueToothDevice.getState() == BlueToothHelper.STATE_CONNECTED) {

                // DEMANDE RSSI
                if(blueToothDevice.getGatt() != null) {
                    // A connected tag without a stored gatt gets no RSSI read, but its actions are
                    // still processed.
                    blueToothDevice.getGatt().readRemoteRssi();
                }

                // LANCE BATTERY
                if(blueToothDevice.actionToDo == BlueToothHelper.ACTION_NONE) {
                    // This request is repeated on every tick while no action is queued, up to four
                    // times a second per tag.
                    blueToothDevice.askForBatteryLevel();
                }

               // LANCE INFO
                if(blueToothDevice.actionToDo == BlueToothHelper.ACTION_INFORM) {
                    // Durations in ms: inform 2000, alarm 20000, short alarm 10000. doRing changes
                    // actionToDo first, so the later checks in the same pass do not match.
                    doRing(blueToothDevice, 2000);
                }

                // LANCE ALARM
                if(blueToothDevice.actionToDo == BlueToothHelper.ACTION_ALARM) {
                    doRing(blueToothDevice, 20000);
                }

                // LANCE ALARM SHORT
                if(blueToothDevice.actionToDo == BlueToothHelper.ACTION_ALARM_SHORT) {
                    doRing(blueToothDevice, 10000);
                }


            } else if (blueToothDevice.getState() == BlueToothHelper.STATE_CONNECTION_LOSS) {
                // CONNECTION LOST, BROADCAST
                if(blueToothDevice.getAlarmIsActive()) {
                    // While the alarm flag is on, this repeats on every tick for as long as the
                    // tag stays lost, and each repeat also sends an analytics event.
                    sendDeviceDisconnectedBroadcast(blueToothDevice.address);
                }
                DebugUtilities.debug(this, "touchAllBeacon calls startScan");
                // Because startScan returns while a scan runs, this amounts to a new 20 s scan
                // each time the previous one ends.
                startScan();
            }
            else if(blueToothDevice.getState() == BlueToothHelper.STATE_FAILURE) {
                // A failed tag is only logged; it stays in the map and is left out of both
                // broadcast lists.
                DebugUtilities.debug(this, "STATE_FAILURE for address " + blueToothDevice.address);
            }
        }
    }

// ************************************* DESACTIVATE ALARM  *********************
    private void desactivateAlarm(String deviceAddress) {
        // The flag decides whether touchAllBeacon rebroadcasts the loss of this tag; unknown
        // addresses are ignored.
        BlueToothHelper blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if (blueToothDevice != null) {
            blueToothDevice.setAlarmIsActive(false);
        }
    }

// ************************************* ACTIVATE ALARM  *********************
    private void activateAlarm(String deviceAddress) {
        // Same lookup as desactivateAlarm, but turns on the rebroadcast of loss events.
        BlueToothHelper blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if (blueToothDevice != null ) {
             blueToothDevice.setAlarmIsActive(true);
        }
    }

// ************************************* INFORM FOR  *********************
    private void informForAddress(String deviceAddress) {
        // Queues a 2000 ms ring. Without a stored gatt the request is dropped rather than kept for
        // later.
        BlueToothHelper blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if (blueToothDevice != null && blueToothDevice.getGatt() != null ) {
            blueToothDevice.actionToDo = BlueToothHelper.ACTION_INFORM;
        }
    }

// ************************************* ALARM FOR  *********************
    private void alarmForAddress(String deviceAddress) {
        // Queues a 20000 ms ring; the same gatt rule as informForAddress applies.
        BlueToothHelper blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if (blueToothDevice != null && blueToothDevice.getGatt() != null ) {
            blueToothDevice.actionToDo = BlueToothHelper.ACTION_ALARM;
        }
    }

// ************************************* ALARM SHORT  *********************
    private void alarmShortForAddress(String deviceAddress) {
        // Queues a 10000 ms ring; the same gatt rule applies.
        BlueToothHelper blueToothDevice = getApp().getBluetoothHelperFromAddress(deviceAddress);
        if (blueToothDevice != null && blueToothDevice.getGatt() != null ) {
            blueToothDevice.actionToDo = BlueToothHelper.ACTION_ALARM_SHORT;
        }
    }

// *********************************************************************************************
// ************************************* DO RING  *********************
// *********************************************************************************************

    public void doRing(final BlueToothHelper blueToothHelper, long duration) {
        // Example: actionToDo is ALARM and the tag is not ringing. The action becomes OCCUPIED and
        // startRing succeeds, so 20000 ms later the timer stops the ring, broadcasts
        // ACTION_RING_STOP and sets ACTION_NONE.
        if (blueToothHelper != null) {
            // Kept so that a failed start restores the queued action, and the next tick, 250 ms
            // later, tries again.
            int lastAction = blueToothHelper.actionToDo;
            // This works as a toggle. A call made while the tag is ringing stops it and returns
            // the tag to the battery poll.
            if (blueToothHelper.isRinging) {
                blueToothHelper.stopRing();
                deviceStopRingingBroadcast(blueToothHelper.address);
                blueToothHelper.actionToDo = BlueToothHelper.ACTION_NONE;
            }
            else {
                // Ring actions are polled on every 250 ms tick, so the action is moved to
                // ACTION_OCCUPIED before ringing starts. Otherwise the next tick would call doRing again and
                // toggle the ring off.
                blueToothHelper.actionToDo = BlueToothHelper.ACTION_OCCUPIED;
                if(blueToothHelper.startRing()) {
                    // The timer runs on the main looper whatever thread calls doRing.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The tag may already have been stopped by a toggle call. In that case
                            // the timer does nothing and no second stop broadcast is sent.
                            if (blueToothHelper.isRinging) {
                                blueToothHelper.stopRing();
                                deviceStopRingingBroadcast(blueToothHelper.address);
                                blueToothHelper.actionToDo = BlueToothHelper.ACTION_NONE;
                            }
                        }
                    }, duration);
                } else {
                    // The failed start leaves the action queued. For example, ALARM stays ALARM
                    // and is retried on each tick while the tag is connected.
                    blueToothHelper.actionToDo = lastAction;
                }
            }
        }
    }


// *********************************************************************************************
// ************************************* CLOSE ALL  *********************
// *********************************************************************************************

    private void closeAll()
    {
        // KILL ALL
        for (final BlueToothHelper blueToothHelper : getApp().getAllMonitoredDevices().values()) {
            // DECONNECT
            blueToothHelper.disconnect();
        }
        // CLEAR LIST
        getApp().clearMonitoredDevices();
        // The tags are disconnected first and the map is cleared after, so GATT callbacks that
        // arrive later find no helper and return.
        bluetoothAdapter = null;
        // OUST LoOP
        looperHandler.removeCallbacks(looper);
        // The loop is removed before the fields are set to null, so no tick is still pending when
        // they are cleared.
        looper = null;
        looperHandler = null;
    }




// ************************************* CREATE THE LOOPER *********************

    private Runnable looper = new Runnable() {

        // One tick: broadcast the device lists, then poll the tags, then decide whether to
        // schedule the next tick.
        @Override
        public void run() {
             // Drops any duplicate pending post, so at most one tick chain is queued.
             looperHandler.removeCallbacks(looper);

            // SEND TO BROADCAST
            SendAllDevicesBroadcast();

            // BROADCAST ATTENDING
            touchAllBeacon();

            // JUMP TO NEXT
            // If nobody was here service should be destroyed.
            if(getApp().getServiceListenerCount() != 0) {
                // Once the application reports zero listeners, the chain ends. Nothing in this
                // class posts looper again except initService in onCreate.
                looperHandler.postDelayed(looper, BROADCAST_DELAY);
            }

        }
    };

// *********************************************************************************************
// ************************************* BROADCAST FUNCTIONS *********************
// *********************************************************************************************


    private void deviceStopRingingBroadcast(String address) {
        // Sent from both ring stop paths in doRing: the toggle and the timer.
        Intent intent = new Intent(ACTION_RING_STOP);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        sendBroadcast(intent);
    }

    private void sendUnavailableBluetoothBroadcast() {
        // Carries no extras; receivers only learn that no enabled adapter was found.
        Intent intent = new Intent(ACTION_BLUETOOTH_UNAVAILABLE);
        sendBroadcast(intent);
    }

    private void sendDeviceConnectedBroadcast(String deviceAddress) {
        // Also sent for connect requests on tags that are already connecting or connected.
        Intent intent = new Intent(ACTION_DEVICE_CONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        sendBroadcast(intent);
    }

    private void sendDeviceDisconnectedBroadcast(String deviceAddress) {
        // Each call also logs a signal-loss analytics event, including the per-tick repeats from
        // touchAllBeacon.
        Intent intent = new Intent(ACTION_DEVICE_DISCONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        sendBroadcast(intent);
        Utilities.sendAnalyticsEvent(this, "Map", "Action", "Perte Signal");
    }

    private void sendBeaconIsTooFarBroadcast(BlueToothHelper blueToothHelper) {
        Intent intent = new Intent(ACTION_BEACON_IS_TOO_FAR);
        // A single serialized helper goes under the same key that ACTION_DEVICES_INFO uses for an
        // array, so receivers must read the extra by action.
        intent.putExtra(EXTRA_DEVICES_INFO, blueToothHelper.serialize());
        sendBroadcast(intent);
    }

    /**
     * Only detected or connected tags are reported. Lost and failed tags are left
     * out of both lists.
     */
    private void SendAllDevicesBroadcast() {
        // Rebuilt from scratch on every tick, so each broadcast is a full snapshot rather than a
        // change list.
        ArrayList<String> listDetectedDevices = new ArrayList<>();
        ArrayList<String> listMonitoredDevices = new ArrayList<>();

        // SERIALIZE FOR BROADCAST

        for(BlueToothHelper blueToothHelper: getApp().getAllMonitoredDevices().values())
        {
            // Connecting and disconnecting tags fall into neither list as well.
            if(blueToothHelper.getState() == BlueToothHelper.STATE_DETECTED)
                listDetectedDevices.add(blueToothHelper.serialize());
            else if(blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED)
                listMonitoredDevices.add(blueToothHelper.serialize());
        }

        // Send All detected devices BROADCAST
        String[] detectedDevices = Utilities.getArrayFromList(listDetectedDevices);
        // An empty or null array sends nothing, so receivers never get an empty detected list and
        // must not treat silence as "no tags".
        if(detectedDevices != null && detectedDevices.length > 0) {
            Intent intent = new Intent(ACTION_DEVICE_DETECTED);
            intent.putExtra(EXTRA_DETECTED_DEVICES, detectedDevices);
            sendBroadcast(intent);
        }

        // Send All monitored devices BROADCAST
        String[] monitoredDevices = Utilities.getArrayFromList(listMonitoredDevices);
        if(monitoredDevices != null && monitoredDevices.length > 0) {
            // Connected tags are reported under ACTION_DEVICES_INFO, separately from the detected
            // ones.
            Intent broadCastIntent = new Intent(BluetoothService.ACTION_DEVICES_INFO);
            broadCastIntent.putExtra(BluetoothService.EXTRA_DEVICES_INFO, monitoredDevices);
            sendBroadcast(broadCastIntent);
        }
    }
}

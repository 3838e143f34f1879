/*
 * Holds one beacon's stored settings, inherited from WarnBeacon, together with its live Bluetooth
 * link. It tracks the connection state and starts and stops ringing by writing one byte to a ring
 * characteristic. It can request a battery read. It sorts the current RSSI into NEAR, FAR or
 * OUTSIDE using thresholds that are loaded lazily from preferences. connect, then setGatt, then
 * the ring or battery calls, then disconnect is the order the null checks expect, and the helper
 * travels between components as the string "address;rssi;battery".
 */
package com.elnetia.elnetia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.elnetia.elnetia.application.DebugUtilities;
import com.elnetia.elnetia.application.Utilities;
import com.elnetia.elnetia.entity.WarnBeacon;

import java.util.UUID;

public class BlueToothHelper extends WarnBeacon {
	static final String TAG = "BlueToothHelper";
	public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );
	public static final UUID UUID_BatteryService = UUID.fromString( "0000180F-0000-1000-8000-00805f9b34fb" );
	public static final UUID UUID_BatteryCharacteristic =  UUID.fromString( "00002a19-0000-1000-8000-00805f9b34fb" );
	public static final UUID UUID_PowerLevelService = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_PowerLevelCharacteristic =  UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_LinkLossService = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_LinkLossCharacteristic =  UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_AlertService = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_AlertCharacteristic =  UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

	private Bitmap avatarBitmap;
	public static final int STATE_INIT = 0;
	public static final int STATE_DETECTED = 1;
	public static final int STATE_FAILURE = 666;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_CONNECTED = 4;
	public static final int STATE_DISCONNECTED = 7;
	public static final int STATE_DISCONNECTING = 6;
	public static final int STATE_CONNECTION_LOSS = 8;

	public static final int ACTION_NONE=-1;
	public static final int ACTION_INFORM=1;
	public static final int ACTION_ALARM=2;
	public static final int ACTION_OCCUPIED=5;
	public static final int ACTION_ALARM_SHORT=7;

	/**
	 * Only connect and disconnect change this field here: connect sets it to CONNECTING, and
	 * disconnect sets it to DISCONNECTING and then INIT. Every other value comes through setState.
	 */
	private int state = STATE_INIT  ;
	/**
	 * Gates doAlarmUserForDistance. It starts true, so distance alarms are on until
	 * setAlarmIsActive(false) is called.
	 */
	private boolean alertIsActive = true ;
	private BluetoothDevice bluetoothDevice;
	/**
	 * Both battery fields must be assigned from outside before askForBatteryLevel does anything.
	 */
	public BluetoothGattService batteryLevelService;
	public BluetoothGattCharacteristic batteryLevelcharacteristic;

	private BluetoothGatt gatt;
	/**
	 * startRing sets this to the result of the write call, and stopRing clears it before writing.
	 * disconnect reads it to decide whether to stop ringing first.
	 */
	public boolean isRinging=false;
	public boolean showOnMap=false;
	public int actionToDo=ACTION_NONE;

    public static final String NEAR="NEAR";
    public static final String FAR ="FAR";
    public static final String OUTSIDE="OUTSDIDE";


    /**
     * -1 means the value has not been read from preferences yet. resetDistances puts the sentinel
     * back so the next read reloads it.
     */
    private int nearDistance=-1;
    private int farDistance=-1;

    public BluetoothGattService ringService;
	public BluetoothGattCharacteristic ringCharacteristic;

	public BlueToothHelper(Context context){
		this.context=context;
	}

		/**
		 * Builds the avatar only once: it loads the asset named by avatar, scales it to a
		 * defaultWidth square and makes it round. Later calls return the cached bitmap even if a
		 * different width is passed, until refreshAvatarBitmap clears it.
		 */
		public Bitmap getAvatarBitmap(int defaultWidth){
		if(avatarBitmap!=null) {
			return avatarBitmap;
		}
			avatarBitmap= Utilities.circlizeIt(Utilities.scaleBitmap(Utilities.getBitmapFromExternalAssetsStorage(context,avatar),defaultWidth,defaultWidth));
		return avatarBitmap;
	}

	public void refreshAvatarBitmap(){
		avatarBitmap=null;
	}


	public int getState(){
		return state;
	}

	public void setState(int newState){
		state=newState;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	/**
	 * Does nothing if the service, the characteristic or the gatt is missing. The read is
	 * asynchronous, so the level arrives later through the BluetoothGattCallback, not as a return
	 * value.
	 */
	public void askForBatteryLevel(){
		if(batteryLevelService==null||batteryLevelcharacteristic==null||gatt==null) {
			return;
		}
		gatt.readCharacteristic(batteryLevelcharacteristic);
	}

	/**
	 * Writes the single byte 0x01. It returns false when there is no gatt or no ring handles. A
	 * true result from writeCharacteristic only means the write was started, not that the device
	 * acknowledged it.
	 */
	public boolean startRing(){
		if(getGatt()==null) {
			return false;
		}
		if(ringService==null||ringCharacteristic==null) {
			return false;
		}
		boolean willRing=false;
		byte[] value= new byte[]{0x01};
		ringCharacteristic.setValue(value);
		willRing=getGatt().writeCharacteristic(ringCharacteristic);
		isRinging=willRing;
		DebugUtilities.debug(context,TAG,"Write to start ring on device "+address);
		return willRing;
	}

	/**
	 * Writes 0x00. isRinging is cleared before the write, so it reads false even when the write
	 * cannot be started.
	 */
	public boolean stopRing(){
		if(getGatt()==null) {
			return false;
		}
		if(ringService==null||ringCharacteristic==null) {
			return false;
		}
		byte[] value= new byte[]{0x00};
		boolean willRing=false;
		ringCharacteristic.setValue(value);
		isRinging=false;
		DebugUtilities.debug(context,TAG,"Write to stop ring on device "+address);
		willRing=getGatt().writeCharacteristic(ringCharacteristic);
		DebugUtilities.debug(context,TAG,"Write to stop ring on device "+address+". Ok ?"+willRing);
		return willRing;
	}

	public void setAlarmIsActive(boolean alertIsActive){
		this.alertIsActive=alertIsActive;
	}

	public boolean getAlarmIsActive(){
		return alertIsActive;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}
	
	public void setBatteryLevel(int batteryLevel) {
		// A save happens only when the level changes to a nonzero value and the row already
		// exists. For example, with id 3, going from 80 to 75 saves, while 80 to 80 or 80 to 0
		// only updates the field.
		boolean refresh=this.batteryLevel!=batteryLevel && batteryLevel!=0; 
		this.batteryLevel = batteryLevel;
		if(refresh && id!=NO_ID) {
			save();
		}
	}

    /**
     * A higher RSSI means a stronger signal, and both comparisons are strict. With a near
     * threshold of -60 and a far threshold of -80, -55 gives NEAR, -60 gives FAR, -70 gives FAR
     * and -90 gives OUTSIDE.
     */
    public String getActualDistance(){
        int rssiValue = this.getRSSI();
        return rssiValue > getNearDistance() ? NEAR : rssiValue > getFarDistance() ? FAR : OUTSIDE  ;
    }

    private int getNearDistance(){
        if(this.nearDistance==-1) {
            this.nearDistance = Utilities.getNearDistancePreferences(context);
        }
        return nearDistance;
    }

    private int getFarDistance(){
        if(this.farDistance==-1) {
            this.farDistance = Utilities.getFarDistancePreferences(context);
        }
        return farDistance;
    }

    public void resetDistances(){
        nearDistance=-1;
        farDistance=-1;
    }

    /**
     * A null distance never counts as too far. "FAR" is tested against the far threshold, and any
     * other value against the near one. With a near threshold of -60, an RSSI of -65 is too far
     * for a NEAR beacon.
     */
    public boolean isBeaconTooFar(){
        if(distance==null) {
            return false;
        }
        int rssiValue= this.getRSSI();
        if(distance.equals(FAR)) {
            return rssiValue < getFarDistance();
        }
		return rssiValue < getNearDistance();
    }

    /**
     * The BluetoothGatt that connectGatt returns is not kept here, so gatt stays as it was until
     * setGatt is called. autoConnect is false, and a null device makes this call throw.
     */
    public void connect(BluetoothGattCallback callBack){
		getBluetoothDevice().connectGatt(context,false,callBack);
		state=STATE_CONNECTING;
	}

	public void disconnect(){
		// The state is set before the null check, so with no gatt it stays DISCONNECTING.
		state=STATE_DISCONNECTING;
		if(getGatt()!=null) {
			DebugUtilities.debug(context,TAG,"_____________________________________");
			DebugUtilities.debug(context,TAG,"Try to disconnect device :"+address);
			DebugUtilities.debug(context,TAG,"_____________________________________");
			// While ringing, the stop is written first and disconnect runs again 2 s later.
			// stopRing has cleared isRinging by then, so the retry reaches the else branch. new
			// Handler() binds to the calling thread's Looper, so this must run on a thread that
			// has one.
			if(isRinging) {
				stopRing();
				DebugUtilities.debug(context,TAG,"stop ring before disconnect for "+address);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						disconnect();
					}
				}, 2000);

			}else {
				getGatt().disconnect();
				getGatt().close();
				DebugUtilities.debug(context,TAG,"_____________________________________");
				DebugUtilities.debug(context,TAG,"device disconnects :"+address);
				DebugUtilities.debug(context,TAG,"_____________________________________");
				// The closed gatt stays reachable for 2.5 s before it is cleared, unless a new
				// connection has replaced it by then, while the state is reset to INIT at once.
				final BluetoothGatt closedGatt = getGatt();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(getGatt() == closedGatt) {
							setGatt(null);
						}
					}
				}, 2500);
				setState(STATE_INIT);
			}
		}
	}

	/**
	 * A BlueToothHelper builder that takes an address as parameter and generate a BlueToothHelper from the configuration
	 * stored in DB.
	 * @param context
	 * @param address device address
	 * @return a new BlueToothHelper built from the stored configuration in DB.
	 */
	public static BlueToothHelper getByAddress(Context context,String address){
		BlueToothHelper helper= new BlueToothHelper(context);
		helper.address=address;
		// With no stored row the helper keeps NO_ID and the default values, so setBatteryLevel
		// will never save it.
		WarnBeacon bean =WarnBeacon.getByAddress(context,address);
		if(bean!=null){
			helper.id=bean.id;
			helper.avatar=bean.avatar;
			helper.name=bean.name;
			helper.distance=bean.distance;
			helper.alarm=bean.alarm;
			helper.batteryLevel=bean.batteryLevel;
		}
		return helper;
	}

	/**
	 * The new RSSI is stored first, so isBeaconTooFar judges the fresh value. An alarm is raised
	 * only when the beacon is too far and alerts are active.
	 */
	public boolean doAlarmUserForDistance(int newRSSI){
		setRSSI(newRSSI);
		return isBeaconTooFar() && alertIsActive;
	}
	
	public boolean doAlarmUserForBatteryLevel(int newLevel){
		// Assigns the field directly and skips setBatteryLevel's save; the result is always false.
		this.batteryLevel=newLevel;
		return false ;
	}

	public String serialize(){
		// Produces "address;rssi;battery", for example "AA:BB;-70;85", which fromSerialized reads
		// back.
		return address+";"+String.valueOf(getRSSI())+";"+String.valueOf(batteryLevel);
	}

	/**
	 * Fields that are absent keep their defaults. An empty or non-numeric RSSI or battery field
	 * makes Integer.parseInt throw NumberFormatException; for example "AA:BB;" splits into
	 * ["AA:BB", ""] and throws.
	 */
	public static BlueToothHelper fromSerialized(Context context, String serializedStr){
		String[] parcels=splitParcel(serializedStr);
		if(parcels==null || parcels.length==0) {
			return null;
		}
		BlueToothHelper helper = new BlueToothHelper(context);
		helper.address=parcels[0];
		if(parcels.length>1) {
			helper.setRSSI(Integer.parseInt(parcels[1]));
		}
		if(parcels.length>2) {
			helper.batteryLevel= Integer.parseInt(parcels[2]);
		}
		return helper;
	}

	/**
	 * Returns the first field whether or not the other fields are present, and null for null or
	 * empty input.
	 */
	public static String extractAddressFromSerialized(String serializedStr){
		if(serializedStr==null||serializedStr.length()==0) {
			return null;
		}
		String[] parcels=splitParcel(serializedStr);
		if(parcels==null || parcels.length==0) {
			return null;
		}
		return parcels[0];
	}

	private static String[] splitParcel(String serializedStr){
		if(serializedStr==null || serializedStr.length()==0) {
			return  null;
		}
		// The -1 limit keeps trailing empty strings, so each field stays at its fixed position.
		return serializedStr.split(";",-1);
	}
	

}

/*
 * Abstract base activity that raises an alarm when a monitored beacon disconnects or its signal
 * becomes too weak. Each broadcast is resolved to a BlueToothHelper through the application, and
 * the alarm only fires when that helper's alarm is active. The alarm asks BluetoothService to ring
 * the beacon, plays a sound asset on the alarm stream and vibrates. A flag suppresses a repeat
 * ring, sound and vibration for 15 seconds, but the subclass hook onAlarmUser runs on every alarm.
 * Receivers live from onCreate to onDestroy, while the player and vibrator are set up in onResume,
 * so the sound methods expect onResume to have run.
 */
package com.elnetia.elnetia.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.elnetia.elnetia.application.ElneTiaApplication;
import com.elnetia.elnetia.application.DebugUtilities;
import com.elnetia.elnetia.bluetooth.BlueToothHelper;
import com.elnetia.elnetia.service.BluetoothService;

import java.io.IOException;

/**
 * classe de base pour filtrer les évènements disconnected, beaconLost et
 * alarmUser
 */

public abstract class DevicesReceiverActivity extends SupportActionBarActivity {

	static final String TAG = "DisconnectReceiver";
	
	/**
	 * Reused for every alert: playSound resets it before loading each new asset.
	 */
	private MediaPlayer player;
	private Vibrator vibrator;

	/**
	 * canAlertUser évite d'alerter de nouveau l'utilisateur avant 15 secondes.
	 */
	private boolean canAlertUser = true;

	/**
	 * réceiver pour évènement RSSI faible (beacon lost)
	 */
	private BroadcastReceiver onBeaconTooFarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This extra carries a serialized device description rather than a bare address, so
			// the address is extracted before the helper lookup.
			if (intent.hasExtra("EXTRA_DEVICES_INFO")) {
				String deviceFullDescription = intent.getStringExtra("EXTRA_DEVICES_INFO");
				
				if (deviceFullDescription != null) {
					BlueToothHelper bth = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(
							BlueToothHelper.extractAddressFromSerialized(deviceFullDescription));
					
					if (bth == null) {
						DebugUtilities.debug(getApplicationContext(),"onBeaconTooFarReceiver, but BluetoothHelper is not found for extras " +deviceFullDescription);
					} else {
						DebugUtilities.debug(getApplicationContext(),"onBeaconTooFarReceiver : RSSI value is " +bth.getRSSI());
						// A weak signal alone is only logged; the user is alerted only when this
						// helper's alarm is switched on.
						if (bth.getAlarmIsActive())
							alarmUser(bth);
	
					}
				}

			}
		}
	};
	
	/**
	 * réceiver pour évènement de déconnexion
	 */
	private BroadcastReceiver onDisconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without the address extra are ignored, and an address with no known
			// helper gives null, which is checked before alarming.
			if (intent.hasExtra("EXTRA_DEVICE_ADDRESS")) {
				String addressOfTheLostBeacon = intent.getStringExtra("EXTRA_DEVICE_ADDRESS");
				DebugUtilities.debug(getApplicationContext(),"onDisconnectReceiver for address " +addressOfTheLostBeacon);
				
				BlueToothHelper bth = ((ElneTiaApplication) getApplication()).getBluetoothHelperFromAddress(addressOfTheLostBeacon);
				
				if (bth!= null && bth.getAlarmIsActive())
					alarmUser(bth);
				
			}
		}
	};




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both receivers are registered here and only removed in onDestroy, so alarms still arrive
		// while the activity is paused or stopped.
		IntentFilter fDevice = new IntentFilter("ACTION_DEVICE_DISCONNECTED");
		registerReceiver(onDisconnectReceiver, fDevice);
		
		IntentFilter intentFilterBeaconIsTooFar = new IntentFilter("ACTION_BEACON_IS_TOO_FAR");
		registerReceiver(onBeaconTooFarReceiver, intentFilterBeaconIsTooFar);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Un seul lecteur pour l'activité, libéré dans onDestroy.
		if (player == null)
			player = new MediaPlayer();
		// Fetched on every resume and cleared in onDestroy; vibrate and stopVibrate check for null
		// before use.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onDisconnectReceiver);
		unregisterReceiver(onBeaconTooFarReceiver);
		player.release();
		player = null;
		vibrator = null;
	}

	protected void playSound(String fileName) {
		try {

			AssetFileDescriptor afd = getAssets().openFd(fileName);
			// reset returns the player to the idle state, which MediaPlayer requires before
			// setDataSource can be called again after an earlier playback.
			player.reset();
			// The stream type has to be set before prepare; the alarm stream plays at the alarm
			// volume rather than the media volume.
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setVolume(1f, 1f);

			// prepare blocks until the file is ready. An IOException, such as a missing asset, is
			// only logged, so the alert stays silent but alarmUser still vibrates afterwards.
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "error while playing sound :" + e.getMessage());
		}
	}

	protected void stopSound() {
		player.stop();
	}

	protected void stopVibrate() {
		if (vibrator != null)
			vibrator.cancel();
	}
	

	/**
	 * True during the 15 seconds after an alert, while canAlertUser is false.
	 */
	public boolean isSmartphoneIsRinging(){
		return !canAlertUser;
	}

	protected void vibrate() {
		// Values alternate wait and vibrate durations in milliseconds: no delay, then four 1000 ms
		// pulses separated by 200 ms pauses, 4600 ms in total; the repeat index -1 plays the
		// pattern once.
		long[] vibrator_long = { 0, 1000, 200, 1000, 200, 1000, 200, 1000 };

		if (vibrator != null)
			vibrator.vibrate(vibrator_long, -1);
	}


	protected void makeBeaconRing(String address) {
		
		// A null address does nothing; otherwise the address is passed to BluetoothService under
		// the ACTION_RING_ADDRESS extra.
		if (address != null) {
			Intent i = new Intent(this.getApplicationContext(), BluetoothService.class);
			i.putExtra("ACTION_RING_ADDRESS", address);
			DebugUtilities.debug(getApplicationContext(),TAG,"makeBeaconRing will start service");
			startService(i);
		}
	}

	public void alarmUser(BlueToothHelper bth) {
		// Throttle example: a disconnect at t=0 s rings, plays and vibrates; a too-far event at
		// t=5 s only reaches onAlarmUser; an event at t=16 s alerts again because the posted
		// runnable has reset the flag.
		if (canAlertUser) {
			canAlertUser = false;
			// The helper's alarm name is lowercased into an asset path, for example "Bell" gives
			// "sounds/bell.mp3".
			String position = "sounds/" + bth.alarm.toLowerCase() + ".mp3";
			
			makeBeaconRing(bth.address);
			
			playSound(position);
			vibrate();
			
			// The Handler is bound to the calling thread's looper; the receivers run on the main
			// thread, so the flag is reset on that same thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					canAlertUser = true;
				}
			}, 15000);
		}
		
		// This sits outside the throttle block, so subclasses are told about every alarm,
		// including those whose sound was suppressed.
		onAlarmUser(bth.address);
	}

	/**
	 * méthode appelée à la fin de alarmUser
	 * @param address - l'adresse du beacon que l'on cherche
	 */
	protected abstract void onAlarmUser(String address);

}

package ralleren.ncs;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ralleren.ncs.softmeter.OBDII_Bluetooth;

/**
 * The app's service: runs OBDII_Bluetooth on the adapter whose Bluetooth address the starting
 * Intent carries, and keeps what it reports for the activities to read.
 */
public class AVL_Service extends Service implements OBDII_Bluetooth.OBDEventsCallback {

	public static final String EXTRA_OBD_ADDRESS = "obd_address";

	public static Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<>();
	public static String SDUnitOfDistance = "KM";

	public OBDII_Bluetooth obd;
	public volatile boolean isConnected, isELMConnected;
	public volatile double speed, totalDistance, lastKilometer;

	/**
	 * The time of day as hours, minutes, seconds and milliseconds: the first column of every log
	 * line.
	 */
	public static String get_HHMMSSsss() {
		return new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (obd == null) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra(EXTRA_OBD_ADDRESS));
			obd = new OBDII_Bluetooth(this, device, SDUnitOfDistance);
			obd.setBluetoothConnectionCallback(this);
			obd.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (obd != null) {
			obd.cancel();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionStatusChange(boolean connected, boolean ELMConnected, BluetoothDevice dev) {
		isConnected = connected;
		isELMConnected = ELMConnected;
	}

	@Override
	public void onDistanceTravelled(double distanceInMeters, double speedInKmPerHr, double totalDistanceInMeters) {
		speed = speedInKmPerHr;
		totalDistance = totalDistanceInMeters;
	}

	@Override
	public void onKilometerJump(double kilometer) {
		lastKilometer = kilometer;
	}
}

/*
 * Keeps a Bluetooth serial link to an OBD-II adapter on its own thread and turns vehicle speed
 * readings into travelled distance in metres. run first calls connect, which pairs if needed,
 * opens an RFCOMM socket and sends a fixed sequence of adapter setup commands; it then sends one
 * speed request and enters start_receiver's read loop. Each reply line schedules the next request
 * on a main-looper Handler after commandDelay. When useCCDistanceCommand is set, speed and
 * codes-cleared-distance requests alternate, and each increase of the latter counter corrects the
 * accumulated metres. Results go to an OBDEventsCallback, while calibration and connection flags
 * are static and shared by all instances; cancel ends the loop and closes the socket.
 */
package ralleren.ncs.softmeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.AdaptiveTimingCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.DLCCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LoadDefaultsCommand;
import com.github.pires.obd.commands.protocol.ObdProtocolCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class OBDII_Bluetooth extends Thread {


	private static final String PREFS_OBD = "OBDPrefs";
	/**
	 * Static, so every instance shares one preferences object; setCalFactor creates it if no
	 * instance has been built yet.
	 */
	protected static SharedPreferences prefs;
	private BluetoothDevice mmDevice = null;
	private String address;
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	/**
	 * Holds the last request written by sendMessage; a NODATA reply counts as a lost vehicle link
	 * only when this equals the speed request.
	 */
	private String lastCommand = ObdCommand.getCodesClearedDistance;

	/**
	 * Keeps start_receiver's loop running; connect sets it and cancel or a failed setup clears it.
	 */
	private boolean isReceive = true;
	private boolean useCCDistanceCommand = true;
	private OBDEventsCallback bt_callback;
	/**
	 * Set by each speed reply and cleared by each codes-cleared reply, so a counter increase is
	 * applied only if a speed reply arrived in between.
	 */
	private boolean isSpeedResponseReceived = true;
	private double metricSpeed = 0;
    /**
     * startTime and endTime bound the interval over which the current speed is taken to have held.
     */
    private long startTime = 0;
	private long endTime = 0;
	private static Handler messageHandler;
	BufferedReader bufferedReader;
    private Runnable speedCommandRunnable;

	private static boolean isCalibrationMode = false;
	/**
	 * Fraction added on top of each computed distance step, so 0.05 makes every step 5 percent
	 * longer; it is loaded from and saved to preferences.
	 */
	private static float calFactor = 0;
	public static ArrayList<Double> calFactors = new ArrayList<Double>();
	/**
	 * Distance of the most recent speed step, in metres; the codes-cleared branch adds half of it
	 * and then resets it to zero.
	 */
	private double currentMetricDistance = 0;
	private double metricDistance = 0;
	/**
	 * Last value of the codes-cleared distance counter; zero means no baseline has been taken yet.
	 */
	private double lastCCOdometer = 0;
	/**
	 * Value of metricDistance at the last counter increase, the reference the next correction is
	 * measured from.
	 */
	private double ref_MetricDistance = 0;

    /**
     * Milliseconds between a reply and the next request; each STOPPED reply adds 500 and nothing
     * in this class lowers it again.
     */
    private int commandDelay = 1000;

	private static String distanceUnit = "Miles";

    private static boolean isConnectedToELM = false;
	private static boolean isConnectionAlive = false;

	/**
	 * Initialize the Object of OBD_Bluetooth with context, device and
	 * distance unit.
	 *
	 * @param context
	 * @param device
	 * @param metricUnit
	 */
	public OBDII_Bluetooth(Context context, BluetoothDevice device, String metricUnit) {
        this.setName("OBD_Bluetooth");
		mmDevice = device;
		// distanceUnit is static, so each new instance overwrites the unit seen by all callers of
		// getDistanceUnit.
		distanceUnit = metricUnit;
        prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
        // Loads the saved factor, falling back to whatever value the static field already holds.
        calFactor = prefs.getFloat("CalFactor", calFactor);
	}

	/**
	 * This method will help to set callback for OBD Bluetooth Connection
	 *
	 * @param callback
	 */
	public void setBluetoothConnectionCallback(OBDEventsCallback callback) {
		bt_callback = callback;
	}

	/**
	 * This interface will be available to set/get kilometer, speed for any
	 * activity which want to display OBD distance.
	 *
	 */
	public interface OBDEventsCallback {

		void onConnectionStatusChange(boolean connected, boolean ELMConnected, BluetoothDevice dev);

		/**
		 * The first value is the step just added, the third the running total since this
		 * connection began.
		 */
		void onDistanceTravelled(double distanceInMeters, double speedInKmPerHr, double totalDistanceInMeters);

		/**
		 * Receives the raw codes-cleared counter value each time it increases.
		 */
		void onKilometerJump(double kilometer);

	}

	/**
	 * With the help of this method, we can configure is one CodeClear command
	 * can be allowed in one session or not.
	 *
	 * @param useCCDistanceCommand
	 *            is CC command allowed ?
	 */
	public void useCCDistanceCommand(boolean useCCDistanceCommand) {
		this.useCCDistanceCommand = useCCDistanceCommand;
	}

	/**
	 * Leaves calFactor as it stands; only the flag and the list are reset.
	 */
	protected static void stopCalibration() {
		isCalibrationMode = false;
		calFactors.clear();
	}

	protected static void enterCalibrationMode() {
		isCalibrationMode = true;
	}

	public static String getDistanceUnit() {
		return distanceUnit;
	}

	/**
	 * In calibration mode the new factor lives only in memory; otherwise it is written with
	 * commit, which blocks until stored.
	 */
	public static void setCalFactor(Context ctx, float newCalFactor) {
		calFactor = newCalFactor;
        if (!isCalibrationMode) {
            if (prefs == null) {
                prefs = ctx.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
            }
            prefs.edit().putFloat("CalFactor", calFactor).commit();
        }
	}

	public static boolean isCalibrationModeActive() {
		return isCalibrationMode;
	}

	public boolean isConnectionAlive() {
		return isConnectionAlive;
	}

	public static boolean isConnectedToELM() {
		return isConnectedToELM;
	}

    public static float getCalFactor() {
        return calFactor;
    }

	/**
	 * This method will used to initialize connection for OBD II Bluetooth
	 *
	 *
	 */
	public void connect() {
		try {
			// Cancelling discovery before connecting is needed because an ongoing scan slows or
			// breaks RFCOMM connects; a failure is only reported and connection continues.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		} catch (Exception e) {
			for (IMessageListener messageListener : AVL_Service.msg_listeners.values()) {
				messageListener.exception("[exception in OBD_bluetooth][connect][" + e.getMessage() + "]");
			}
		}
		try {
			synchronized (currentThread()) {

                // An unpaired device is not connected here: bonding is started, or the user is
                // asked to pair, and connect returns with mmSocket null, so run does nothing more.
                if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mmDevice.createBond(); //Try to pair with OBD adapter automatically
					} else {
						for (IMessageListener messageListener : AVL_Service.msg_listeners.values()) {
							messageListener.exceptionToast("Perform Bluetooth Pairing from Settings");
						}
					}
                    return;
				}
				// Any socket from an earlier attempt is closed first so only one is open.
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
				try {
                    mmSocket = mmDevice
							.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					mmSocket.connect();
				} catch (Exception e) {
					if (mmSocket != null) {
						mmSocket.close();
					}
					// Fallback when the service-record socket fails: the hidden createRfcommSocket
					// method is called by reflection on channel 1, and a failure here reaches the
					// outer catch.
					mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", int.class)
							.invoke(mmDevice, 1);
					mmSocket.connect();
				}
				if (mmSocket == null) {
                    isConnectionAlive = false;
                    bt_callback.onConnectionStatusChange(false, false, mmDevice);
				} else {
					// Get the BluetoothSocket input and output streams
					mmInStream = mmSocket.getInputStream();
					mmOutStream = mmSocket.getOutputStream();
                    address = mmDevice.getAddress();
                    isConnectionAlive = true;
                    isReceive = true;
                    bt_callback.onConnectionStatusChange(true, false, mmDevice);
                    // start_receiver reads whole lines through this reader, so replies are handled
                    // per line rather than per byte.
                    bufferedReader = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
					try {
						// Reset comes first because it restores all adapter settings; sent after
						// the others, it would undo them. Each reply is logged with the current
						// speed, distance and counter.
						ObdProtocolCommand command = new ObdResetCommand();
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATZ -- " + command.getFormattedResult());

                        command = new LoadDefaultsCommand();
                        command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATD -- " + command.getFormattedResult());


                        command = new EchoOffCommand();
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATE0 -- " + command.getFormattedResult());

                        command = new DLCCommand(false);
                        command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATD0 -- " + command.getFormattedResult());


						command = new LineFeedOffCommand();
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATL0 -- " + command.getFormattedResult());


						command = new AdaptiveTimingCommand(1);//AT_0 = off, AT_1 = default on, AT_2 = agressive
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATAT1 -- " + command.getFormattedResult());

						command = new TimeoutCommand(99);
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATST99 -- " + command.getFormattedResult());


						command = new SelectProtocolCommand(ObdProtocols.AUTO);
						command.run(mmInStream, mmOutStream);
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed+ "\t" + metricDistance + "\t" + lastCCOdometer + "\tATSP0 -- " + command.getFormattedResult());

					} catch (IOException e) {
						e.printStackTrace();
						isConnectionAlive = false;
                        isReceive = false;
						bt_callback.onConnectionStatusChange(false, false, mmDevice);
					}
					catch (Exception e) {
						LogExceptionMSG("[exception in OBD_Bluetooth][Connect][" + e.getMessage() + "]");
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			isConnectionAlive = false;
            isReceive = false;
			bt_callback.onConnectionStatusChange(false, false, mmDevice);
		} catch (Exception e){
			e.printStackTrace();
			isConnectionAlive = false;
            isReceive = false;
			bt_callback.onConnectionStatusChange(false, false, mmDevice);
		}
	}

	/**
	 * run must be started only once per instance, since it both connects and then blocks in the
	 * read loop until cancel or an I/O error.
	 */
	@Override
	public void run() {
        currentThread().setName("OBD_Receiver");
		connect();
		try {
			synchronized (currentThread()) {
				if (mmSocket != null) {
					// The first distance interval is timed from just before the first speed
					// request.
					startTime = System.currentTimeMillis();
                    sendMessage(ObdCommand.getSpeed);
					start_receiver();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method will help to check for bytes received from OBD Adapter.
	 *
	 */
	private void start_receiver() {
        // Requests are posted to the main thread's looper, so writes happen there while reads stay
        // on this thread; sendMessage locks mmOutStream for each write.
        messageHandler = new Handler(Looper.getMainLooper());
        speedCommandRunnable = () -> sendMessage(ObdCommand.getSpeed);

        CCDistanceCommandRunnable = () -> sendMessage(ObdCommand.getCodesClearedDistance);

        while (isReceive) {
			try {
				String bytes = bufferedReader.readLine();
                if (bytes == null || bytes.isEmpty()) {
                    continue;
                }
                // Strips the prompt, all whitespace and then the bus-init marker and dots; once
                // spaces are gone, "BUS INIT" arrives as BUSINIT, which the pattern also removes.
                bytes = bytes.replaceAll(">", "");
                bytes = bytes.replaceAll("\\s", "");
                bytes = bytes.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

				isConnectionAlive = true;
				Log.d("Bytes from OBD", bytes);
				// Lines that are not pure hex are adapter status messages; apart from SEARCHING,
				// each one leads to a new speed request after commandDelay.
				if (!bytes.matches("([0-9A-F])+")) {
                    if (bytes.equalsIgnoreCase("SEARCHING")) {
                        continue;

                    } else if (bytes.equalsIgnoreCase("UNABLETOCONNECT") || bytes.equalsIgnoreCase("CANERROR")) {
                        // The vehicle link is reported lost only on the change from connected, so
                        // repeated errors give one callback.
                        if (isConnectedToELM) {
                            bt_callback.onConnectionStatusChange(true, false, mmDevice);
                        }
                        isConnectedToELM = false;

                    } else if (bytes.equalsIgnoreCase("NODATA")) {
						if (isConnectedToELM && lastCommand.equals(ObdCommand.getSpeed)) {
                            bt_callback.onConnectionStatusChange(true, false, mmDevice);
                            isConnectedToELM = false;
						}
                    } else if (bytes.equalsIgnoreCase("STOPPED")) {
                        commandDelay += 500;
                    }
                    messageHandler.postDelayed(speedCommandRunnable, commandDelay);
                    continue;
                } else if (!isConnectedToELM) {
                    bt_callback.onConnectionStatusChange(true, true, mmDevice);
                }
                isConnectedToELM = true;

                // get bytes from bytes string
                ArrayList<Integer> arrList = new ArrayList<>();
                // Splits the hex string into byte values two characters at a time; a trailing odd
                // character is dropped, so "0D3" yields only 0x0D.
                for (int i = 0, j = 2; j <= bytes.length(); i = j, j += 2) {
                    arrList.add(Integer.decode("0x" + bytes.substring(i, j)));
                }

                if (bytes.startsWith(ObdCommand.speed)) {
                    isSpeedResponseReceived = true;
                    // Speed is the third byte of the reply, in km/h; a byte of 0x3C gives 60.
                    double tmpMetricSpeed = arrList.get(2);
                    // A falling reading is averaged with the previous one for this step: from 60
                    // down to 40 the step uses 50.
                    if (tmpMetricSpeed >= metricSpeed) {
                        metricSpeed = tmpMetricSpeed;
                    } else {
                        metricSpeed = (metricSpeed + tmpMetricSpeed) / 2;
                    }
                    endTime = System.currentTimeMillis();
                    currentMetricDistance = 0;
                    if (metricSpeed > 0) {
                        // 0.28 approximates 1/3.6, turning km/h into metres per second; 36 km/h
                        // over 2000 ms gives 0.28*36*2 = 20.16 m, and a calFactor of 0.05 then
                        // makes it 21.17 m.
                        currentMetricDistance = (0.28 * metricSpeed) * ((endTime - startTime) / (double) 1000);
                    }
                    currentMetricDistance += calFactor * currentMetricDistance; // currentMetricDistance = distance travelled in mtrs since the last speed reading
                    startTime = System.currentTimeMillis();
                    metricDistance = metricDistance + currentMetricDistance; // metric distance = total distance travelled by veh sincs mf init in mtrs
                    // the averaged speed is only used for the distance; the raw reading is kept
                    metricSpeed = tmpMetricSpeed;
                    bt_callback.onDistanceTravelled(currentMetricDistance, metricSpeed, metricDistance);
                    if (currentMetricDistance > 0) {
                        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + String.format(Locale.US, "%.2f", metricDistance) + "\t" + lastCCOdometer);
                    }
                    // Removing first keeps at most one speed request pending on the handler. With
                    // useCCDistanceCommand the codes-cleared request comes next, and its reply
                    // posts the speed request.
                    if(speedCommandRunnable != null) {
                        messageHandler.removeCallbacks(speedCommandRunnable);
                    }
                    messageHandler.postDelayed(useCCDistanceCommand ? CCDistanceCommandRunnable : speedCommandRunnable, commandDelay);
                } else if (bytes.startsWith(ObdCommand.codesClearedDistance)) {

                    // The counter is the third and fourth bytes read big-endian; bytes 0x01 and
                    // 0x2C give 256 + 44 = 300.
                    double metricDistanceAfterCC = (arrList.get(2) * 256) + arrList.get(3);

                    // A correction needs a baseline, a counter that has grown and a speed reply
                    // since the previous counter reply.
                    if (lastCCOdometer > 0 && metricDistanceAfterCC > lastCCOdometer && isSpeedResponseReceived) {
                        lastCCOdometer = metricDistanceAfterCC;
                        startTime=System.currentTimeMillis();
                        // Together with the later quarter, half of the pending step is added,
                        // matching the currentMetricDistance / 2 reported below.
                        metricDistance = metricDistance + (currentMetricDistance / 4);
                        // This is computed after only the first quarter of the pending interval is
                        // added. It is the gap between 1000*(1+calFactor) metres, one odometer
                        // kilometre as the corrected steps measure it, and the distance
                        // accumulated since the last reference point.
                        double refDistance = ((1000 * (1 + calFactor)) - (metricDistance - ref_MetricDistance)); //in m
                        metricDistance = metricDistance + currentMetricDistance / 4;
                        if(TaxiPlexer.taxiPlexer != null) {
                            TaxiPlexer.taxiPlexer.exceptionToast(String.format(Locale.US, "Ref Distance: %.2f %s\nDifference = %.0f", (metricDistance/(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("KM") ? 1000 : 1609.34)), AVL_Service.SDUnitOfDistance, refDistance));
                        }
                        // The gap is applied only once a reference exists and is under 300 m: with
                        // calFactor 0 and 950 m since the reference, 50 m is added.
                        if(ref_MetricDistance > 0 && Math.abs(refDistance) < 300) {
                            metricDistance += refDistance;
                            bt_callback.onDistanceTravelled(currentMetricDistance / 2 + refDistance, metricSpeed, metricDistance);
                            TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + String.format(Locale.US, "%.2f", metricDistance) + "\t" + metricDistanceAfterCC + "\t" + String.format(Locale.US, "%.2f", refDistance));
                        } else {
                            bt_callback.onDistanceTravelled(currentMetricDistance / 2, metricSpeed, metricDistance);
                            TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + String.format(Locale.US, "%.2f", metricDistance) + "\t" + metricDistanceAfterCC + "\t" + String.format(Locale.US, "%.2f Ref", refDistance));
                        }
                        currentMetricDistance = 0;
                        // The total after correction becomes the reference for the next counter
                        // increase.
                        ref_MetricDistance = metricDistance;
                        bt_callback.onKilometerJump(metricDistanceAfterCC);
                    } else {
                        // The first counter reply only sets the baseline and changes no distance.
                        if (lastCCOdometer == 0) {
                            lastCCOdometer = metricDistanceAfterCC;
                        } else if (!isSpeedResponseReceived) {
                            TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + String.format(Locale.US, "%.2f", metricDistance) + "\t" + metricDistanceAfterCC + "\tSkipped");
                        }
                    }
                    // Cleared so the next counter reply counts only if a speed reply comes first.
                    isSpeedResponseReceived = false;
                    if (CCDistanceCommandRunnable != null) {
                        messageHandler.removeCallbacks(CCDistanceCommandRunnable);
                    }
                    messageHandler.postDelayed(speedCommandRunnable, commandDelay);
                } else {
                    // A hex reply to neither request, such as 7F0D12, also leads to the next one.
                    messageHandler.postDelayed(speedCommandRunnable, commandDelay);
                }
			} catch (IOException e) {
                // End of the stream stops the loop; only the part of the message before the first
                // comma is shown to listeners.
                cancel();
                bt_callback.onConnectionStatusChange(false, false, mmDevice);
                LogExceptionMSG("OBD " + (e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage().split(",")[0] : "disconnected"));
                break;
			} catch (Exception e) {
				LogExceptionMSG("[exception in OBD_Bluetooth]\n[" + e.getMessage() + "]");
				// A reply too short to parse still leads to the next speed request.
				messageHandler.postDelayed(speedCommandRunnable, commandDelay);
			}
		}
		cancel();
	}

	private Runnable CCDistanceCommandRunnable;

    /**
     * Appends the carriage return the adapter needs to end a command; any write failure cancels
     * the session and reports it down.
     */
    public void sendMessage(String bytes) {

		try {
			synchronized (mmOutStream) {
                mmOutStream.write((bytes + "\r").getBytes());
			}
            lastCommand = bytes;
            Log.d("Bytes to OBD", bytes);

		} catch (Exception e) {
            cancel();
            bt_callback.onConnectionStatusChange(false, false, mmDevice);
		}
	}

	private void LogExceptionMSG(String e) {
		for (IMessageListener messageListener : AVL_Service.msg_listeners.values()) {
			messageListener.exception(e);
		}
	}

	/**
	 * This method will cancel connection of OBD Bluetooth
	 *
	 */
	public void cancel() {
		isConnectedToELM = false;
		isConnectionAlive = false;
        isReceive = false;
		try {
            if(speedCommandRunnable != null) {
                messageHandler.removeCallbacks(speedCommandRunnable);
            }
			if (CCDistanceCommandRunnable != null) {
				messageHandler.removeCallbacks(CCDistanceCommandRunnable);
			}
            if (mmSocket != null) {
                mmSocket.close();
                mmSocket = null;
            }
		} catch (Exception e) {
		} finally {
			interrupt();
		}
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Converts the PIN and sets it through reflection on BluetoothDevice; any failure is only
	 * printed.
	 */
	public void setpin(String pin) {
		try {
			Class<?> deviceClass = Class.forName(BluetoothDevice.class.getCanonicalName());
			Method m = deviceClass.getMethod("convertPinToBytes", String.class);
			byte[] pinBytes = (byte[]) m.invoke(mmDevice, pin);
			m = deviceClass.getMethod("setPin", byte[].class);
			m.invoke(mmDevice, pinBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts bonding through reflection and returns its result, or false if the call throws.
	 */
	public boolean pairDevice() {
		try {
			Method m = Class.forName(BluetoothDevice.class.getCanonicalName()).getMethod("createBond");
			return (boolean) m.invoke(mmDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes the bond through reflection; failures go to the message listeners.
	 */
	protected void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond");
			m.invoke(device);
		} catch (Exception e) {
			for (IMessageListener messageListener : AVL_Service.msg_listeners.values()) {
				messageListener.exception("[exception in OBD_bluetooth][unpairDevice][" + e.getMessage() + "]");
			}
		}
	}
}

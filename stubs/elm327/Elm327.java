/*
 * Stand-in for an ELM327 OBD-II Bluetooth adapter and the vehicle behind it: a device, which is
 * not rebuilt here. It answers on Robolectric's Bluetooth socket for its address, the one that
 * ShadowBluetoothDevice hands the app, reading the app's writes from the socket's output sink and
 * answering into its input feeder.
 */
package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class Elm327 extends Thread {

	public final BluetoothDevice device;
	private final ShadowBluetoothSocket socket;
	private boolean echo = true;
	private boolean searching;
	private double speed;
	private double startKm;
	private double metres;
	private long clock = SystemClock.uptimeMillis();
	private volatile String say;

	/** The adapter, paired, with its vehicle standing still and the counter at 0 km. */
	public Elm327(String address) throws IOException {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		setPaired(true);
		setDaemon(true);
		start();
	}

	/** Unpaired, the adapter accepts the app's request to pair. */
	public void setPaired(boolean paired) {
		shadowOf(device).setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		shadowOf(device).setCreatedBond(true);
	}

	public synchronized void setKm(double km) {
		drive();
		startKm = km;
		metres = 0;
	}

	/** The vehicle drives at this speed in km/h from now on, and the adapter answers data again. */
	public synchronized void setSpeed(double kmPerHour) {
		drive();
		speed = kmPerHour;
		say = null;
	}

	/** From now on data requests are answered with this adapter text, such as NO DATA. */
	public void say(String text) {
		say = text;
	}

	/** The link breaks: the adapter stops, and the app's next read fails. */
	public void drop() throws InterruptedException {
		interrupt();
		join();
	}

	private void drive() {
		long now = SystemClock.uptimeMillis();
		metres += speed / 3.6 * (now - clock) / 1000;
		clock = now;
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getOutputStreamSink();
			OutputStream out = socket.getInputStreamFeeder();
			StringBuilder command = new StringBuilder();
			while (true) {
				// The app does not flush its writes, and a piped stream's reader only polls them
				// once a second; a real adapter answers at once.
				while (in.available() == 0) {
					Thread.sleep(5);
				}
				int c = in.read();
				if (c != '\r') {
					command.append((char) c);
					continue;
				}
				String line = command.toString();
				command.setLength(0);
				String reply = (echo ? line + "\r" : "") + answer(line.replace(" ", "").toUpperCase(Locale.US));
				out.write((reply + "\r\r>").getBytes());
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}

	private synchronized String answer(String command) {
		if (command.startsWith("AT")) {
			if (command.equals("ATZ")) {
				echo = true;
				return "ELM327 v1.5";
			}
			echo &= !command.equals("ATE0");
			searching |= command.equals("ATSP0");
			return "OK";
		}
		String reply;
		drive();
		if (say != null) {
			reply = say;
		} else if (command.equals("010D")) {
			reply = String.format(Locale.US, "41 0D %02X", (int) speed);
		} else if (command.equals("0131")) {
			int km = (int) (startKm + Math.floor(metres / 1000));
			reply = String.format(Locale.US, "41 31 %02X %02X", km >> 8, km & 0xFF);
		} else {
			reply = "NO DATA";
		}
		if (searching) {
			searching = false;
			reply = "SEARCHING...\r" + reply;
		}
		return reply;
	}
}

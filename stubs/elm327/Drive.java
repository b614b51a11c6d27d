/*
 * The start: a launcher that plays the host. Under Robolectric the app is created from its
 * manifest; the launcher pairs the stand-in adapter, starts AVL_Service with the adapter's address
 * and plays the drive script named by -Ddrive, keeping the main looper in step with the clock.
 * At the script's end it prints the service's values, destroys the service and prints the logs,
 * the toasts and the adapter's bond state. Run it with mvn -q test -Dtest=Drive -Ddrive=FILE.
 */
package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;

@RunWith(RobolectricTestRunner.class)
public class Drive {

	public static final String ADDRESS = "00:1D:A5:68:98:8B";

	@Test
	public void drive() throws Exception {
		ShadowLog.stream = System.out;
		Elm327 elm = new Elm327(ADDRESS);
		ServiceController<AVL_Service> service = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("drive")))) {
			String[] step = line.trim().split("\\s+", 2);
			switch (step[0]) {
				case "":
					break;
				case "paired":
					elm.setPaired(!step[1].equals("no"));
					break;
				case "km":
					elm.setKm(Double.parseDouble(step[1]));
					break;
				case "speed":
					elm.setSpeed(Double.parseDouble(step[1]));
					break;
				case "say":
					elm.say(step[1]);
					break;
				case "drop":
					elm.drop();
					break;
				case "wait":
					if (service == null) {
						service = start(ADDRESS);
					}
					pass(Double.parseDouble(step[1]));
					break;
				default:
					if (!step[0].startsWith("#")) {
						throw new IllegalArgumentException("unknown step: " + line);
					}
			}
		}
		if (service == null) {
			service = start(ADDRESS);
		}
		AVL_Service values = service.get();
		System.out.printf("== service: connected %s, ELM connected %s, speed %.0f km/h, total %.2f m, last km %.0f%n",
				values.isConnected, values.isELMConnected, values.speed, values.totalDistance, values.lastKilometer);
		service.destroy();
		values.obd.join(5000);
		pass(0.1);
		for (String log : new String[] {"OBD", "Exception"}) {
			File file = new File(TaxiPlexer.taxiPlexer.getFilesDir(), log + ".txt");
			System.out.println("== " + log + " log");
			if (file.exists()) {
				Files.readAllLines(file.toPath()).forEach(System.out::println);
			}
		}
		System.out.println("== toasts");
		for (Toast toast : shadowOf(TaxiPlexer.taxiPlexer).getShownToasts()) {
			System.out.println(ReflectionHelpers.getField(Shadow.extract(toast), "text").toString());
		}
		System.out.println("== adapter bond state: " + elm.device.getBondState() + " (10 none, 12 bonded)");
	}

	public static ServiceController<AVL_Service> start(String address) {
		return Robolectric.buildService(AVL_Service.class, new Intent().putExtra(AVL_Service.EXTRA_OBD_ADDRESS, address)).create().startCommand(0, 1);
	}

	/** Lets the given seconds pass, the main looper's clock kept in step with the wall clock. */
	static void pass(double seconds) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + (long) (seconds * 1000);
		while (last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}
}

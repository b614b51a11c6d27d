package ralleren.ncs.softmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import elm327.Drive;
import elm327.Elm327;
import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;

/**
 * Runs the app on the stand-in adapter. The main looper's clock, which OBDII_Bluetooth reads here
 * as System.currentTimeMillis, moves only when a test runs the app's next request: a speed reply
 * comes every 2 s, as speed and codes-cleared requests alternate 1 s apart.
 */
@RunWith(RobolectricTestRunner.class)
public class OBDII_BluetoothTest {

	/**
	 * The Robolectric application, which the last test shows to be TaxiPlexer; its files folder
	 * holds the logs the tests read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * On a paused looper, posted tasks run only when a test idles it, and its clock is
	 * SystemClock.uptimeMillis.
	 */
	private final ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
	private Elm327 elm;
	private ServiceController<AVL_Service> controller;
	private AVL_Service service;

	@Before
	public void adapter() throws Exception {
		// each test is a new app process, whose preferences OBDII_Bluetooth opens anew
		OBDII_Bluetooth.prefs = null;
		// Built before the service starts, so the app finds a bonded device at Drive.ADDRESS with
		// its answering thread already running.
		elm = new Elm327(Drive.ADDRESS);
	}

	@After
	public void stop() throws Exception {
		// Null when a test never starts the service, as in messagesReachTheApp.
		if (controller != null) {
			controller.destroy();
			// Waits at most 5 s for the OBD thread to end after destroy, so it cannot write into
			// the next test's logs.
			service.obd.join(5000);
		}
		elm.drop();
		OBDII_Bluetooth.stopCalibration();
		// Runs after stopCalibration, so the 0 is stored to the preferences and does not carry
		// into the next test.
		OBDII_Bluetooth.setCalFactor(app, 0);
	}

	private void start() throws Exception {
		controller = Drive.start(Drive.ADDRESS);
		service = controller.get();
		// Returns once the setup commands and the first reply have been handled and the next
		// request is posted.
		awaitRequest();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls at most 2000 times, 5 ms apart (about 10 s), then checks once more, so a condition
		// that never holds fails with "timed out".
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.call());
	}

	/** Waits until the app, having handled a reply, has posted its next request. */
	private void awaitRequest() throws Exception {
		// A request posted with a delay but not yet run has a scheduled time later than the
		// looper's clock.
		await(() -> looper.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
	}

	/** Runs the app's pending requests and waits for the next; each takes the clock on 1 s. */
	private void requests(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Idling for exactly the gap brings the clock to the pending task and runs it; a
			// request due at now + 1000 moves the clock 1 s.
			looper.idleFor(Duration.ofMillis(looper.getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()));
			awaitRequest();
		}
	}

	private List<String> log(String tag) throws Exception {
		File file = new File(app.getFilesDir(), tag + ".txt");
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
	}

	private String lastOBDLine() throws Exception {
		List<String> lines = log("OBD");
		return lines.get(lines.size() - 1);
	}

	private List<String> sent() {
		return ShadowLog.getLogsForTag("Bytes to OBD").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void connectsAndSetsUpTheAdapter() throws Exception {
		elm.say("NO DATA");
		start();
		// OBD log lines are tab-separated; the first word of column 4 is the command, and setup
		// writes these eight lines.
		List<String> setUp = log("OBD").stream().map(line -> line.split("\t")[4].split(" ")[0]).collect(Collectors.toList());
		assertEquals(List.of("ATZ", "ATD", "ATE0", "ATD0", "ATL0", "ATAT1", "ATST99", "ATSP0"), setUp);
		// With NO DATA the socket is up, but the ELM-to-vehicle link is reported down.
		assertTrue(service.isConnected && service.obd.isConnectionAlive());
		assertFalse(service.isELMConnected || OBDII_Bluetooth.isConnectedToELM());
	}

	@Test
	public void pairsAnUnpairedAdapter() throws Exception {
		elm.setPaired(false);
		controller = Drive.start(Drive.ADDRESS);
		service = controller.get();
		service.obd.join(5000);
		assertEquals(BluetoothDevice.BOND_BONDED, elm.device.getBondState());
		assertTrue(log("OBD").isEmpty());
		service.obd.unpairDevice(elm.device);
		assertEquals(BluetoothDevice.BOND_NONE, elm.device.getBondState());
		elm.setPaired(false);
		assertTrue(service.obd.pairDevice());
		assertEquals(BluetoothDevice.BOND_BONDED, elm.device.getBondState());
		service.obd.setpin("1234");
		assertEquals("1234", new String(shadowOf(elm.device).getPin()));
	}

	@Test
	public void measuresDistanceFromSpeed() throws Exception {
		elm.setSpeed(36);
		start();
		requests(4);
		// 0.28 * 36 km/h * 2 s a step; the first reply only starts the clock
		assertEquals(2 * 20.16, service.totalDistance, 1e-6);
		assertEquals(36, service.speed, 0);
		assertEquals(2, log("OBD").size() - 8);
	}

	@Test
	public void fallingSpeedIsAveragedForItsStep() throws Exception {
		elm.setSpeed(36);
		start();
		elm.setSpeed(20);
		requests(2);
		// The 36 and 20 km/h readings average 28 km/h, so 0.28 * 28 * 2 s = 15.68 m.
		assertEquals(0.28 * 28 * 2, service.totalDistance, 1e-6);
		assertEquals(20, service.speed, 0);
	}

	@Test
	public void countsKilometreJumpsAndCorrectsFromTheSecond() throws Exception {
		elm.setKm(300);
		elm.setSpeed(180);
		start();
		requests(2);
		// Speed and codes-cleared requests alternate.
		assertEquals(List.of("010D", "0131", "010D"), sent());
		requests(48);
		// 300 is sent as the two bytes 01 2C
		assertEquals(302, service.lastKilometer, 0);
		// Skips the eight setup lines; jump lines are the ones with five columns.
		List<String> jumps = log("OBD").stream().skip(8).filter(line -> line.split("\t").length == 5).collect(Collectors.toList());
		assertEquals(2, jumps.size());
		assertTrue(jumps.get(0).endsWith(" Ref"));
		double difference = Double.parseDouble(jumps.get(1).split("\t")[4]);
		assertTrue(Math.abs(difference) < 300);
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Ref Distance: 2\\.\\d\\d KM\nDifference = " + String.format(Locale.US, "%.0f", difference)));
	}

	@Test
	public void correctsNoJumpOf300mOrMore() throws Exception {
		elm.setKm(300);
		elm.setSpeed(180);
		start();
		// 22 s at 50 m/s is 1100 m, so the counter reads 301.
		requests(22);
		assertEquals(301, service.lastKilometer, 0);
		elm.setKm(302);
		requests(1);
		String[] jump = lastOBDLine().split("\t");
		assertEquals("302.0", jump[3]);
		assertTrue(jump[4].endsWith(" Ref"));
		assertTrue(Double.parseDouble(jump[4].split(" ")[0]) >= 300);
	}

	@Test
	public void skipsARiseWithoutASpeedReplyBetween() throws Exception {
		elm.setKm(300);
		start();
		requests(1);
		elm.setKm(301);
		// This second codes-cleared request has no speed reply since the previous one, so the rise
		// to 301 is logged as Skipped.
		service.obd.sendMessage("0131");
		await(() -> lastOBDLine().endsWith("\tSkipped"));
		assertEquals(0, service.lastKilometer, 0);
	}

	@Test
	public void asksOnlySpeedWithoutCCDistanceCommand() throws Exception {
		start();
		service.obd.useCCDistanceCommand(false);
		requests(4);
		// The first codes-cleared request was already sent before the switch was turned off.
		assertEquals(List.of("010D", "0131", "010D", "010D", "010D"), sent());
	}

	@Test
	public void followsTheLinkStatus() throws Exception {
		start();
		assertTrue(service.isELMConnected);
		elm.say("UNABLE TO CONNECT");
		requests(2);
		assertTrue(service.isConnected && service.obd.isConnectionAlive());
		assertFalse(service.isELMConnected || OBDII_Bluetooth.isConnectedToELM());
		// setSpeed also clears the canned reply, so data answers resume.
		elm.setSpeed(10);
		requests(1);
		assertTrue(service.isELMConnected && OBDII_Bluetooth.isConnectedToELM());
		elm.say("STOPPED");
		long now = SystemClock.uptimeMillis();
		requests(1);
		// After STOPPED, the next request is due 1500 ms later than a normal one.
		assertEquals(1500, looper.getLastScheduledTaskTime().toMillis() - now - 1000);
	}

	@Test
	public void keepsAskingAfterAShortOrUnknownReply() throws Exception {
		start();
		// A speed reply missing its data byte, followed by a 7F negative response.
		elm.say("41 0D");
		requests(1);
		elm.say("7F 0D 12");
		requests(1);
		elm.setSpeed(36);
		requests(1);
		assertEquals(36, service.speed, 0);
	}

	@Test
	public void noDataIsLostOnlyAfterASpeedRequest() throws Exception {
		start();
		elm.say("NO DATA");
		// This request is the codes-cleared one, and NO DATA to it keeps the link up; NO DATA to
		// the speed request that follows drops it.
		requests(1);
		assertTrue(service.isELMConnected);
		requests(1);
		assertFalse(service.isELMConnected);
	}

	@Test
	public void calibrationFactorIsStoredOutsideCalibrationAndAddedToSteps() throws Exception {
		OBDII_Bluetooth.setCalFactor(app, 0.02f);
		OBDII_Bluetooth.enterCalibrationMode();
		// Calibration mode is active, so this value is not stored; the preferences keep 0.02.
		OBDII_Bluetooth.setCalFactor(app, 0.5f);
		OBDII_Bluetooth.calFactors.add(0.5);
		assertEquals(0.02f, app.getSharedPreferences("OBDPrefs", Context.MODE_PRIVATE).getFloat("CalFactor", 0), 0);
		OBDII_Bluetooth.stopCalibration();
		assertFalse(OBDII_Bluetooth.isCalibrationModeActive());
		assertTrue(OBDII_Bluetooth.calFactors.isEmpty());
		elm.setSpeed(36);
		start();
		assertEquals(0.02f, OBDII_Bluetooth.getCalFactor(), 0);
		requests(2);
		// One 20.16 m step scaled by 1 + 0.02.
		assertEquals(20.16 * 1.02, service.totalDistance, 1e-4);
	}

	@Test
	public void destroyingTheServiceCancels() throws Exception {
		start();
		requests(1);
		controller.destroy();
		assertFalse(service.obd.isConnectionAlive());
		// Duration.ZERO means no task is left on the main looper.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		service.obd.join(5000);
		assertFalse(service.isConnected);
		assertFalse(elm.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
	}

	@Test
	public void aFailedReadTearsDown() throws Exception {
		start();
		elm.drop();
		// the thread reports the link down, logs why, and ends
		service.obd.join(10000);
		assertFalse(service.isConnected || service.obd.isConnectionAlive());
		// The message comes from the piped stream's IOException after the adapter thread ends.
		assertTrue(log("Exception").get(0).matches("\\d+\tOBD (Pipe broken|Write end dead)"));
	}

	@Test
	public void sendsACommand() throws Exception {
		start();
		elm.setSpeed(50);
		service.obd.sendMessage("010D");
		await(() -> service.speed == 50);
		elm.drop();
		service.obd.sendMessage("010D");
		// Checked with no wait: the failed write tears the link down on the calling thread.
		assertFalse(service.isConnected || service.obd.isConnectionAlive());
	}

	@Test
	public void messagesReachTheApp() throws Exception {
		// Calls the listeners from a thread other than main; the toast appears only after
		// looper.idle runs the posted task.
		Thread obd = new Thread(() -> {
			for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
				listener.exception("OBD test");
				listener.exceptionToast("Perform Bluetooth Pairing from Settings");
			}
		});
		obd.start();
		obd.join();
		looper.idle();
		assertTrue(log("Exception").get(0).endsWith("\tOBD test"));
		assertEquals("Perform Bluetooth Pairing from Settings", ShadowToast.getTextOfLatestToast());
		assertEquals(TaxiPlexer.taxiPlexer, app);
	}
}

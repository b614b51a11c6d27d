package ralleren.ncs.softmeter.obd.commands;

/**
 * The OBD-II requests that OBDII_Bluetooth sends and the starts of their replies once spaces are
 * removed.
 */
public class ObdCommand {

	/** Mode 01, PID 0D: vehicle speed in km/h. */
	public static final String getSpeed = "010D";

	/** Mode 01, PID 31: distance travelled since codes cleared, in km. */
	public static final String getCodesClearedDistance = "0131";

	public static final String speed = "410D";

	public static final String codesClearedDistance = "4131";
}

package ralleren.ncs.softmeter.obd.commands.protocol;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * AT D1 or AT D0: turns the display of the data length code on or off.
 */
public class DLCCommand extends ObdProtocolCommand {

	public DLCCommand(boolean display) {
		super("AT D" + (display ? "1" : "0"));
	}

	@Override
	public String getFormattedResult() {
		return getResult();
	}

	@Override
	public String getName() {
		return "Display DLC";
	}
}

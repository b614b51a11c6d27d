package ralleren.ncs;

/**
 * Receives the errors and hints that the app's parts report, such as OBDII_Bluetooth's.
 */
public interface IMessageListener {

	void exception(String message);

	void exceptionToast(String message);
}

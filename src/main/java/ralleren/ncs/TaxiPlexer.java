package ralleren.ncs;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app: listens to the messages of its parts and keeps its logs, one text file a tag in the
 * app's files folder.
 */
public class TaxiPlexer extends Application implements IMessageListener {

	public static TaxiPlexer taxiPlexer;

	@Override
	public void onCreate() {
		super.onCreate();
		taxiPlexer = this;
		AVL_Service.msg_listeners.put("TaxiPlexer", this);
	}

	@Override
	public void exception(String message) {
		WriteinLogFile("Exception", AVL_Service.get_HHMMSSsss() + "\t" + message);
	}

	/**
	 * Shows the message as a Toast; callers may be on any thread.
	 */
	@Override
	public void exceptionToast(String message) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
	}

	public static synchronized void WriteinLogFile(String tag, String line) {
		try (FileWriter writer = new FileWriter(new File(taxiPlexer.getFilesDir(), tag + ".txt"), true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

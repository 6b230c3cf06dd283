package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the infrared box at the far end of the app's Bluetooth link. It switches the
 * phone's (Robolectric's) Bluetooth on, is paired with it, and sits on Robolectric's RFCOMM socket:
 * each command the app sends, ended by CR LF, is answered with '@', and "TP" with the temperature
 * setting before the '@'. It keeps all it received, and says nothing while silent is set. When the
 * app closes the link it takes the next socket, as the box takes a new connection.
 */
public class BluetoothBox extends Thread {
	public static final String ADDRESS = "00:12:6F:00:00:01";
	public static final String NAME = "IR box";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public volatile String temperature = "23.5";
	public volatile boolean silent = false;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final BluetoothDevice device;
	private volatile boolean running = true;

	private BluetoothBox(BluetoothDevice device) {
		this.device = device;
	}

	/** Switches Bluetooth on, pairs the box with the phone and lets it answer. */
	public static BluetoothBox pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothBox box = new BluetoothBox(device);
		box.start();
		return box;
	}

	/** All bytes the app sent, one char a byte. */
	public synchronized String received() {
		return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public void shutdown() throws InterruptedException {
		running = false;
		join();
	}

	@Override
	public void run() {
		try {
			while (running) {
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				serve(socket, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
				ShadowBluetoothDevice.reset();
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers on one socket until the app closes it. */
	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) throws IOException, InterruptedException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		boolean wasConnected = false;
		while (running && (socket.isConnected() || !wasConnected)) {
			wasConnected |= socket.isConnected();
			int n;
			try {
				n = in.available();
			} catch (IOException e) {
				n = 0; // the thread that wrote last has ended
			}
			if (n == 0) {
				Thread.sleep(5);
				continue;
			}
			byte[] b = new byte[n];
			in.read(b);
			synchronized (this) {
				received.write(b);
			}
			for (byte c : b) {
				line.write(c);
				String s = line.toString("ISO-8859-1");
				if (s.endsWith("\r\n")) {
					line.reset();
					if (!silent) {
						out.write(((s.startsWith("TP") ? temperature : "") + "@").getBytes());
						out.flush();
					}
				}
			}
		}
	}
}

/*
 * A daemon thread started by the constructor runs link() again and again: each link makes the
 * device's RFCOMM socket, publishes it for socket(), which polls every 5 ms, and reads two-byte
 * commands. An unknown first byte is only recorded, a query number above 4 or of 0 gets the
 * battery, and an IOException ends the thread for good; "80 05" replies 55 64 while battery is
 * 100.
 */
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.velsaro.btmp.AppSetting.AppSetting;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a headset, which is a device: pair() bonds a headset with Robolectric's Bluetooth
 * adapter under a name, and a HeadsetStandIn answers the app over the one RFCOMM socket that
 * Robolectric gives every device, from the values it keeps. "80 0N" asks
 * for a value (1 microphone, 00 on / 01 off; 2 EQ, 01 game to 05 flat; 3 binaural and 4 sound
 * space, 01 on / 00 off; 5 battery percent) and gets [0x50+N, value]; "41" to "44" set those
 * values without a reply; "48 01" drops the link. One thread serves every link, so that the
 * app's reads never see a dead writer.
 */
public class HeadsetStandIn implements Runnable {
	public volatile int microphone = 0x01;
	public volatile int eq = 0x05;
	public volatile int binaural = 0x00;
	public volatile int soundSpace = 0x00;
	public volatile int battery = 100;
	/** When set, a request to turn binaural on leaves it off. */
	public volatile boolean refuseBinaural = false;
	/** When set, queries get no reply. */
	public volatile boolean silent = false;
	/** Every command received, as hex text such as "4801". */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	private final BluetoothDevice device;
	private volatile BluetoothSocket socket;

	public HeadsetStandIn(BluetoothDevice device) {
		this.device = device;
		Thread thread = new Thread(this, "headset");
		thread.setDaemon(true);
		thread.start();
	}

	/** Bonds a headset of that name and address. */
	public static BluetoothDevice pair(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** The socket the next or current link uses. */
	public BluetoothSocket socket() throws InterruptedException {
		while (socket == null)
			Thread.sleep(5);
		return socket;
	}

	public void run() {
		try {
			while (true)
				link();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void link() throws IOException {
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(AppSetting.MY_UUID);
		socket = s;
		DataInputStream in = new DataInputStream(shadowOf(s).getOutputStreamSink());
		OutputStream out = shadowOf(s).getInputStreamFeeder();
		byte[] command = new byte[2];
		while (true) {
			in.readFully(command);
			int value = command[1] & 0xff;
			received.add(String.format("%02X%02X", command[0], command[1]));
			switch (command[0] & 0xff) {
			case 0x80:
				if (silent)
					break;
				out.write(new byte[] {(byte) (0x50 + value), (byte) valueOf(value)});
				out.flush();
				break;
			case 0x41:
				microphone = value;
				break;
			case 0x42:
				eq = value;
				break;
			case 0x43:
				binaural = refuseBinaural ? 0 : value;
				break;
			case 0x44:
				soundSpace = value;
				break;
			case 0x48:
				// The app's read ends; its next connect gets a new socket.
				socket = null;
				ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
				out.close();
				return;
			}
		}
	}

	private int valueOf(int query) {
		switch (query) {
		case 1: return microphone;
		case 2: return eq;
		case 3: return binaural;
		case 4: return soundSpace;
		default: return battery;
		}
	}
}

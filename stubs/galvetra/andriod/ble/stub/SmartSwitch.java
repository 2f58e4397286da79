/*
 * Stand-in for the smart light switch, the Bluetooth LE device that these machines lack. It runs
 * under Robolectric only: it advertises to the app's scans and answers its GATT requests as
 * ../shared/PROTOCOL.md says, keeping the switch's state in fields, so that what the app writes
 * is what it reads back. It is not the switch's firmware.
 */
package galvetra.andriod.ble.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import galvetra.andriod.ble.common.GattInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class SmartSwitch {

	public static final String NAME = "SmartSwitch";
	public static final String ADDRESS = "20:C3:8F:00:00:01";

	static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothAdapter adapter;
	private BluetoothDevice device;

	private int voltage = 1260; // hundredths of a volt
	private int brightness = 355; // tenths of a percent
	private char lightState = 'b';
	private String model = "B1";
	private final int[] settings = new int[0x53]; // indexed by the command's opcode
	private final List<byte[]> log = new ArrayList<byte[]>();
	private int logFrame = 0;
	// version (2 bytes), length in 4-byte words (2 bytes), uid (4 bytes), all little-endian
	private byte[] header = { 0x18, 0x00, 0x00, 0x01, 'S', 'W', 'C', 'H' };
	private byte[] newHeader = null;
	private int nextBlock = 0;
	private boolean notifying = false;

	public SmartSwitch() {
		command(0x52, 0);
	}

	/** Turns the adapter on, answers connections to this switch and advertises once a second. */
	public void powerOn() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		main.post(new Runnable() {
			public void run() {
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(adapter).getLeScanCallbacks())) {
					// Android hands the advertisement's raw bytes to the callback; this stub
					// passes an empty record.
					cb.onLeScan(device, -60, new byte[0]);
				}
				main.postDelayed(this, 1000);
			}
		});
	}

	public synchronized void setVoltage(double volts) {
		voltage = (int) Math.round(volts * 100);
	}

	public synchronized void setBrightness(double percent) {
		brightness = (int) Math.round(percent * 10);
	}

	public synchronized void setModel(String model) {
		this.model = model;
	}

	/** The value the function-bits opcode 0x41 or a time or threshold opcode last set. */
	public synchronized int setting(int opcode) {
		return settings[opcode];
	}

	public synchronized int version() {
		return (header[0] & 0xff) | (header[1] & 0xff) << 8;
	}

	/** Applies a CHAR6 command: opcode and its 16-bit value. */
	public synchronized void command(int opcode, int value) {
		if (opcode == 0x52) {
			Arrays.fill(settings, 0);
			settings[0x41] = 0x0001; // auto fog light on
			settings[0x42] = 5;
			settings[0x43] = 10;
			settings[0x44] = 30;
			settings[0x45] = 30;
			settings[0x46] = 40;
			settings[0x47] = 20;
			settings[0x4C] = 30;
		} else if (opcode < settings.length) {
			settings[opcode] = value;
		}
	}

	/** What a read of the characteristic returns now; each CHAR9 read moves to the next frame. */
	public synchronized byte[] read(UUID uuid) {
		if (GattInfo.SPRING_CAR_UUID_CHAR1.equals(uuid)) {
			return ascii(String.format(Locale.US, "%05.2f%c", voltage / 100.0, lightState));
		} else if (GattInfo.SPRING_CAR_UUID_CHAR2.equals(uuid)) {
			return ascii(model + "V" + String.format(Locale.US, "%.1f", (version() >> 1) / 10.0));
		} else if (GattInfo.SPRING_CAR_UUID_CHAR3.equals(uuid)) {
			return ascii(String.format(Locale.US, "%04.1f", brightness / 10.0));
		} else if (GattInfo.SPRING_CAR_UUID_CHAR6.equals(uuid)) {
			int bits = settings[0x41], home = settings[0x45];
			return new byte[] { (byte) bits, (byte) (bits >> 8), (byte) settings[0x42], (byte) settings[0x43],
					(byte) settings[0x44], (byte) home, (byte) (home >> 8) };
		} else if (GattInfo.SPRING_CAR_UUID_CHAR8.equals(uuid)) {
			int wide = settings[0x46], low = settings[0x47], off = settings[0x4C];
			return new byte[] { (byte) wide, (byte) (wide >> 8), (byte) low, (byte) (low >> 8), (byte) off,
					(byte) (off >> 8) };
		} else if (GattInfo.SPRING_CAR_UUID_CHAR9.equals(uuid)) {
			byte[] frame = logFrame < log.size() ? log.get(logFrame) : new byte[] { -1, -1, -1, -1, -1, -1, -1 };
			logFrame++;
			return frame;
		} else if (IMAGE_IDENTIFY.equals(uuid)) {
			return header.clone();
		}
		return new byte[0];
	}

	/** Applies a write; returns the notification it causes on image identify, or null. */
	private synchronized byte[] write(UUID uuid, byte[] v) {
		if (GattInfo.SPRING_CAR_UUID_CHAR6.equals(uuid)) {
			if (v.length == 0) {
				logFrame = 0; // a log dump starts
			} else if (v.length == 3) {
				command(v[0] & 0xff, (v[1] & 0xff) | (v[2] & 0xff) << 8);
				log.add(new byte[] { 6, v[0], v[1], v[2], 0, 0, 0 });
			}
		} else if (GattInfo.SPRING_CAR_UUID_CHAR7.equals(uuid) && v.length == 1) {
			lightState = (char) v[0];
			log.add(new byte[] { 7, v[0], 0, 0, 0, 0, 0 });
		} else if (IMAGE_IDENTIFY.equals(uuid)) {
			if (v.length == 1) {
				return notifying ? header.clone() : null;
			}
			newHeader = Arrays.copyOf(v, 8);
			nextBlock = 0;
		} else if (IMAGE_BLOCK.equals(uuid) && newHeader != null) {
			int index = (v[0] & 0xff) | (v[1] & 0xff) << 8;
			int blocks = ((newHeader[2] & 0xff) | (newHeader[3] & 0xff) << 8) * 4 / 16;
			if (index == nextBlock && ++nextBlock == blocks) {
				header = newHeader; // the last block has landed: the new image runs
				newHeader = null;
			}
		}
		return null;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private void onNewGattConnection(BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService car = new BluetoothGattService(GattInfo.SPRING_CAR_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		UUID[] chars = { GattInfo.SPRING_CAR_UUID_CHAR1, GattInfo.SPRING_CAR_UUID_CHAR2, GattInfo.SPRING_CAR_UUID_CHAR3,
				GattInfo.SPRING_CAR_UUID_CHAR4, GattInfo.SPRING_CAR_UUID_CHAR5, GattInfo.SPRING_CAR_UUID_CHAR6,
				GattInfo.SPRING_CAR_UUID_CHAR7, GattInfo.SPRING_CAR_UUID_CHAR8, GattInfo.SPRING_CAR_UUID_CHAR9 };
		for (UUID uuid : chars) {
			car.addCharacteristic(characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE));
		}
		BluetoothGattService oad = new BluetoothGattService(GattInfo.OAD_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic identify = characteristic(IMAGE_IDENTIFY,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		identify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		oad.addCharacteristic(identify);
		oad.addCharacteristic(characteristic(IMAGE_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		shadow.addDiscoverableService(car);
		shadow.addDiscoverableService(oad);
		shadow.addDiscoverableService(new BluetoothGattService(GattInfo.CC_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadow.allowCharacteristicNotification(identify);
		shadow.setGattCallback(new Front(shadow.getGattCallback()));
		// The connection is reported 100 ms later on the main looper, so nothing connects until
		// the test runs that looper.
		main.postDelayed(() -> shadow.notifyConnection(ADDRESS), 100);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.setValue(new byte[0]);
		return c;
	}

	/** Stands in front of the app's callback: applies each request to the switch, then answers. */
	private class Front extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Front(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			byte[] now = read(c.getUuid());
			c.setValue(now);
			app.onCharacteristicRead(gatt, c, now, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] notification = write(c.getUuid(), c.getValue());
			if (notification != null) {
				c.setValue(notification);
				// The notification reaches the app before the write callback does, within the same
				// call.
				app.onCharacteristicChanged(gatt, c, notification);
			}
			app.onCharacteristicWrite(gatt, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			synchronized (SmartSwitch.this) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(gatt, d, status);
		}
	}
}

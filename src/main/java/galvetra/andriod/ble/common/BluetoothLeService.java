/*
 * Runs the app's single GATT connection as a started service. Activities reach it through the
 * static getInstance, getBtGatt and getConnectState accessors, and through broadcasts whose action
 * and extra names are defined here. Reads, writes and notification set-up each pass through
 * startRequest, which requires a connection and sets mBusy. They then pass through endRequest,
 * which clears mBusy again if the request could not be started. The matching callback clears mBusy
 * when the answer arrives, and waitIdle lets a caller block until then. Each answer or
 * notification is rebroadcast with the characteristic's UUID, value and status.
 */
package galvetra.andriod.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The app's BLE layer: holds the GATT connection to the switch, hands on one request at a time
 * and broadcasts each answer to the activities.
 */
public class BluetoothLeService extends Service {

	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "galvetra.andriod.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "galvetra.andriod.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "galvetra.andriod.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_READ = "galvetra.andriod.ble.common.ACTION_DATA_READ";
	public final static String ACTION_DATA_WRITE = "galvetra.andriod.ble.common.ACTION_DATA_WRITE";
	public final static String ACTION_DATA_NOTIFY = "galvetra.andriod.ble.common.ACTION_DATA_NOTIFY";
	public final static String EXTRA_DATA = "galvetra.andriod.ble.common.EXTRA_DATA";
	public final static String EXTRA_UUID = "galvetra.andriod.ble.common.EXTRA_UUID";
	public final static String EXTRA_STATUS = "galvetra.andriod.ble.common.EXTRA_STATUS";

	/**
	 * The standard Client Characteristic Configuration descriptor, 0x2902, whose value switches
	 * the remote side's notifications on or off.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set in onCreate; until the service has been created, the static accessors return null or
	 * false.
	 */
	private static BluetoothLeService mThis = null;

	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Both flags are written from GATT callbacks and read from other threads, such as one polling
	 * waitIdle, hence volatile.
	 */
	private volatile boolean mConnected = false;
	private volatile boolean mBusy = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is used through startService and static access only; binding yields no
		// interface.
		return null;
	}

	public static BluetoothLeService getInstance() {
		return mThis;
	}

	public static BluetoothGatt getBtGatt() {
		return mThis == null ? null : mThis.mBluetoothGatt;
	}

	public static boolean getConnectState() {
		return mThis != null && mThis.mConnected;
	}

	public boolean connect(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			Log.e(TAG, "no adapter or address");
			return false;
		}
		// Drops any earlier connection and resets both flags before the new one begins.
		close();
		// autoConnect is false, so this is a direct connection attempt. The return value only says
		// a GATT object exists; being connected is announced later by ACTION_GATT_CONNECTED.
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallbacks);
		return mBluetoothGatt != null;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
		mBusy = false;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	/**
	 * Synchronized with the other request methods, so one caller's setValue and write are not
	 * interleaved with another's. None of them waits for mBusy to clear, so a caller that wants
	 * one request at a time calls waitIdle between requests.
	 */
	public synchronized boolean readCharacteristic(BluetoothGattCharacteristic c) {
		if (!startRequest()) {
			return false;
		}
		return endRequest(mBluetoothGatt.readCharacteristic(c));
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte b) {
		return writeCharacteristic(c, new byte[] { b });
	}

	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] value) {
		if (!startRequest()) {
			return false;
		}
		// The value is stored in the characteristic object, and the write sends what that object
		// holds.
		c.setValue(value);
		return endRequest(mBluetoothGatt.writeCharacteristic(c));
	}

	/**
	 * Enables or disables notification locally and writes the client configuration descriptor so
	 * that the switch starts or stops notifying.
	 */
	public synchronized boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		// Checked before startRequest, so a characteristic without the descriptor never leaves
		// mBusy set.
		BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null || !startRequest()) {
			return false;
		}
		if (!mBluetoothGatt.setCharacteristicNotification(c, enable)) {
			// Local registration failed and nothing was sent, so the busy flag is cleared.
			return endRequest(false);
		}
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return endRequest(mBluetoothGatt.writeDescriptor(descriptor));
	}

	/**
	 * @return true once the last request has had its answer, false when the time ran out
	 */
	public boolean waitIdle(int timeoutMs) {
		// Polls every 10 ms; with timeoutMs 100, a request still unanswered after about ten polls
		// gives false. Returns true at once when nothing is pending, and false if interrupted.
		long end = System.currentTimeMillis() + timeoutMs;
		while (mBusy && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return !mBusy;
	}

	// Marks the service busy before the request is handed on; the answer's callback clears it.
	private boolean startRequest() {
		if (mBluetoothGatt == null || !mConnected) {
			Log.w(TAG, "not connected");
			return false;
		}
		mBusy = true;
		return true;
	}

	private boolean endRequest(boolean started) {
		// A request the stack refused to start gets no callback, so its busy mark is removed here;
		// a started one keeps the mark until its answer arrives.
		if (!started) {
			mBusy = false;
		}
		return started;
	}

	private void broadcast(String action, BluetoothGattCharacteristic c, Integer status) {
		Intent intent = new Intent(action);
		// Extras appear only when given: connection broadcasts carry none, and notifications carry
		// no status.
		if (c != null) {
			intent.putExtra(EXTRA_UUID, c.getUuid().toString());
			intent.putExtra(EXTRA_DATA, c.getValue());
		}
		if (status != null) {
			intent.putExtra(EXTRA_STATUS, status.intValue());
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status=" + status + " state=" + newState);
			mConnected = (newState == BluetoothProfile.STATE_CONNECTED);
			// Clears the busy flag so that a request pending when the connection changed cannot
			// hold up later callers.
			mBusy = false;
			broadcast(mConnected ? ACTION_GATT_CONNECTED : ACTION_GATT_DISCONNECTED, null, null);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcast(ACTION_GATT_SERVICES_DISCOVERED, null, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mBusy = false;
			broadcast(ACTION_DATA_READ, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mBusy = false;
			broadcast(ACTION_DATA_WRITE, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// A notification is not an answer to a request, so mBusy is left as it is.
			broadcast(ACTION_DATA_NOTIFY, c, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Ends the request started by setCharacteristicNotification; nothing is broadcast for
			// it.
			mBusy = false;
		}
	};
}

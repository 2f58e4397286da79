/*
 * Start screen of the app: it starts BluetoothLeService, requests location and storage
 * permissions, and lists the BLE devices found by a scan that runs while the screen is resumed.
 * Tapping an entry stops the scan and asks the service to connect. The ACTION_GATT_CONNECTED
 * broadcast, not the tap, then opens DeviceActivity. The demo button opens DeviceActivity without
 * a connection, marked by the static demo_act_mode flag.
 */
package galvetra.andriod.ble.chunfengauto;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: starts the BLE service, scans for the switch and connects to the one tapped.
 */
public class MainActivity extends Activity {

	private static String TAG = "MainActivity";

	/**
	 * Package-visible and static; true only after the demo button, and reset to false on each
	 * connection.
	 */
	static boolean demo_act_mode = false;

	private BluetoothAdapter mBtAdapter = null;
	private ArrayAdapter<String> mDeviceListAdapter = null;
	/**
	 * Holds addresses in the order their rows were added to mDeviceListAdapter, so a tapped row's
	 * position indexes its address.
	 */
	private List<String> mDeviceAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		startService(new Intent(this, BluetoothLeService.class));
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);

		mDeviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView device_list = (ListView) findViewById(R.id.device_list);
		device_list.setAdapter(mDeviceListAdapter);
		device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stops scanning before connecting; DeviceActivity opens later from
				// mConnectReceiver, once the service reports the connection.
				scanLeDevice(false);
				BluetoothLeService.getInstance().connect(mDeviceAddresses.get(position));
			}
		});
		findViewById(R.id.demo_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				demo_act_mode = true;
				startActivity(new Intent(MainActivity.this, DeviceActivity.class));
			}
		});
		findViewById(R.id.anzhuangjiaocheng_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AnZhuangJiaoChengActivity.class));
			}
		});
		// Registered for the whole life of the activity, so a connection reported while another
		// screen is on top still opens DeviceActivity; it is unregistered in onDestroy.
		registerReceiver(mConnectReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is fetched again on each resume; a null adapter makes scanLeDevice return
		// false, which shows the toast.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!scanLeDevice(true)) {
			Toast.makeText(this, "未找到蓝牙或蓝牙未打开", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mConnectReceiver);
	}

	/** @return false when there is no Bluetooth or it is off */
	private boolean scanLeDevice(boolean enable) {
		// Stopping also returns false here when Bluetooth is missing or off, and onPause ignores
		// that result.
		if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			return false;
		}
		if (enable) {
			mBtAdapter.startLeScan(mLeScanCallback);
		} else {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		return true;
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Posts to the UI thread, where the list and adapter are changed, and drops repeat
			// reports of an address already listed.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!mDeviceAddresses.contains(device.getAddress())) {
						mDeviceAddresses.add(device.getAddress());
						mDeviceListAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "connected");
			demo_act_mode = false;
			startActivity(new Intent(MainActivity.this, DeviceActivity.class));
		}
	};
}

/*
 * Shows a description screen with two buttons that open further screens. When DeviceActivity has
 * provided the identify characteristic, it also reads and displays the switch's software version.
 * A background thread repeats the sequence every 500 ms: enable notification, write byte 0, then
 * write byte 1 on that characteristic. The device's notification arrives in mGattUpdateReceiver,
 * which shows the version and sets bReadTargeImgVer so the thread stops. The receiver and thread
 * exist only when the characteristic was non-null in onCreate, and onDestroy undoes both under the
 * same condition.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.util.Conversion;

public class FunctionDescriptionActivity extends Activity {

	private static String TAG = "FunctionDescriptionActivity";

	/**
	 * Milliseconds given to waitIdle after each notification change or write.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100;

	private IntentFilter mIntentFilter;

	private BluetoothGattCharacteristic mCharIdentify = null;

	private BluetoothLeService mLeService;

	/**
	 * Set before the poll thread starts and cleared in onDestroy; the thread checks it before each
	 * attempt.
	 */
	private volatile boolean getTargetImageThreadRunning = false;
	/**
	 * Set by the receiver once a version notification arrives, which ends the poll thread on its
	 * next check.
	 */
	private volatile boolean bReadTargeImgVer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_description);
		findViewById(R.id.APP_shuomingshu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						APP_shuomingshu();
					}
				});

		findViewById(R.id.gongneng_shuomingshu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						gongneng_shuomingshu();
					}
				});

		mLeService = BluetoothLeService.getInstance();
		// Taken from DeviceActivity's static field, so it is null unless that screen set it first;
		// without it no version is requested and nothing is registered.
		mCharIdentify = DeviceActivity.mCharIdentify;
		if (mCharIdentify != null) {
			initIntentFilter();
			registerReceiver(mGattUpdateReceiver, mIntentFilter);

			getTargetImageThreadRunning = true;
			new getTargetImageThread().start();
		} else {
			Log.d(TAG, "");
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (mCharIdentify != null) {
			unregisterReceiver(mGattUpdateReceiver);
			getTargetImageThreadRunning = false;
		}
	}

	public void APP_shuomingshu() {
		Intent i = new Intent(this, chengxuShuomingshu.class);
		startActivity(i);
	}

	public void gongneng_shuomingshu() {
		Intent i = new Intent(this, GongNengShuoMingShuActivity.class);
		startActivity(i);
	}

	private void initIntentFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		mIntentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
	}

	private void getTargetImageInfo() {
		if (mCharIdentify == null) {
			Log.e(TAG, "mCharIdentify = null");
		} else {
			// Each step runs only if the one before succeeded, so a failed notification setup
			// skips both writes; the poll thread then retries the whole sequence.
			boolean s = enableNotification(mCharIdentify, true);
			if (s)
				s = writeCharacteristic(mCharIdentify, (byte) 0);
			if (s)
				s = writeCharacteristic(mCharIdentify, (byte) 1);
		}
	}

	private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte v) {
		boolean s = mLeService.writeCharacteristic(c, v);
		if (s) {
			s = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		}
		return s;
	}

	private boolean enableNotification(BluetoothGattCharacteristic c,
			boolean enable) {
		boolean status = mLeService.setCharacteristicNotification(c, enable);
		if (status) {
			status = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		}
		return status;
	}

	private void displayImageInfo(short ver) {
		Log.i(TAG, "displayImageInfo ver:" + ver);
		// The shift drops the lowest bit and the rest counts tenths: ver 25 becomes 12, shown as
		// 1.2.
		double soft_version_show = (ver >> 1) / 10.0;
		String soft_version_info = "智能开关软件版本：";
		soft_version_info += String.format("%.1f",
				soft_version_show);

		TextView v = (TextView) findViewById(R.id.device_switch_version);
		v.setText(soft_version_info);
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (mCharIdentify == null) {
				Log.e(TAG, "mCharIdentify = null");
			} else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
				byte[] value = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				String uuidStr = intent
						.getStringExtra(BluetoothLeService.EXTRA_UUID);
				if (uuidStr.equals(mCharIdentify.getUuid().toString())) {
					// The payload must hold at least two bytes; value[1] is passed as the first
					// argument and value[0] as the second.
					short ver = Conversion.buildUint16(value[1], value[0]);
					displayImageInfo(ver);

					bReadTargeImgVer = true;
				}
			} else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
				// A missing status extra counts as success, so only an explicit failure status
				// raises the toast.
				int status = intent.getIntExtra(
						BluetoothLeService.EXTRA_STATUS,
						BluetoothGatt.GATT_SUCCESS);
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(TAG, "Write failed: " + status);
					Toast.makeText(context, "GATT error: status=" + status,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	public class getTargetImageThread extends Thread {
		@Override
		public void run() {
			// Retries every 500 ms until a version has been received or onDestroy clears the
			// running flag; an interrupt is only printed and the loop continues.
			while (true == getTargetImageThreadRunning) {
				if (bReadTargeImgVer)
					return;
				getTargetImageInfo();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

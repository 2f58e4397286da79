/*
 * Offers a light-test screen where each button writes one ASCII command byte to DeviceActivity's
 * char7 characteristic, and the dump button arms a log capture. While the activity is resumed,
 * MyThread checks b_dump_log once a second. When armed and char9 exists, it writes an empty
 * payload to char6, then reads char9 253 times, posting REFRESH messages so mHandler shows
 * progress. Each read reply reaches mGattUpdateReceiver, which appends it as a hex line to
 * fff9_total_string. The collected text is then appended to a file on external storage from the UI
 * thread.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FunctionTestActivity extends Activity {

	private final static String TAG = FunctionTestActivity.class
			.getSimpleName();

	/**
	 * Milliseconds given to waitIdle after each write; GATT_WRITE_TIMEOUT is the one used after
	 * each char9 read.
	 */
	private static final int GATT_TIMEOUT = 100;
	private static final int GATT_WRITE_TIMEOUT = 100;

	private BluetoothLeService mLeService;

	private final String ACTION_NAME_RSSI = "AMOMCU_RSSI";
	private final String ACTION_CONNECT = "AMOMCU_CONNECT";
	public static final int REFRESH = 0x000001;
	private Handler mHandler = null;
	static final int rssibufferSize = 10;
	int rssibuffer[] = new int[rssibufferSize];
	int rssibufferIndex = 0;
	boolean rssiUsedFalg = false;
	/**
	 * Armed by the dump button and cleared by MyThread once all reads are issued; mHandler also
	 * reads it to choose what to show.
	 */
	private volatile boolean b_dump_log = false;
	/**
	 * MyThread keeps running only while this is true and it is still the thread stored in
	 * mMyThread.
	 */
	private volatile boolean MyThreadRunning = false;
	private volatile MyThread mMyThread = null;
	/**
	 * Shared read counter written by MyThread and read by mHandler when a message is handled, so
	 * the shown progress is the counter's value at that moment, not when the message was posted.
	 */
	private volatile int frame = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_test);
		b_dump_log = false;
		MyThreadRunning = false;
		frame = 0;

		mLeService = BluetoothLeService.getInstance();

		update_btn_enabled();
		findViewById(R.id.off_all_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						off_all_light_test();
					}
				});

		findViewById(R.id.on_wide_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_wide_light_test();
					}
				});

		findViewById(R.id.on_close_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_close_light_test();
					}
				});

		findViewById(R.id.on_wide_close_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_wide_close_light_test();
					}
				});

		findViewById(R.id.on_front_fog_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_front_fog_light_test();
					}
				});

		findViewById(R.id.on_back_fog_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_back_fog_light_test();
					}
				});

		findViewById(R.id.on_wide_front_fog_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_wide_front_fog_light_test();
					}
				});

		findViewById(R.id.on_wide_back_fog_light).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						on_wide_back_fog_light_test();
					}
				});

		findViewById(R.id.dump_log).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dump_log();
			}
		});

		// Created on the main thread in onCreate, so handleMessage runs there and may touch views.
		// Progress is frame*100/250 in integer arithmetic, so frame 125 shows 50%. 0xFD is the
		// bound at which the dump loop stops.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH:
					TextView tx_log_content = (TextView) findViewById(R.id.log_content);
					if (true == b_dump_log) {
						if (0xFD == frame) {
							tx_log_content.setText("");
						} else {
							tx_log_content.setText(""
									+ ((frame * 100) / 250) + "%");

						}
					} else {
						tx_log_content.setText("");
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	private void update_btn_enabled() {
		// Checked in order, so a null model skips the rest; a model starting "A1" or "A2" gets
		// four buttons disabled.
		if (DeviceActivity.product_model != null && 'A' == DeviceActivity.product_model[0]
				&& (('1' == DeviceActivity.product_model[1]) || ('2' == DeviceActivity.product_model[1]))) {
			findViewById(R.id.on_close_light).setEnabled(false);
			findViewById(R.id.on_front_fog_light).setEnabled(false);
			findViewById(R.id.on_back_fog_light).setEnabled(false);
			findViewById(R.id.on_wide_back_fog_light).setEnabled(false);
		}
	}

	/**
	 * Each light test writes one character to char7; writeHex7 only logs the result and
	 * hint_sucess does nothing.
	 */
	public void off_all_light_test() {
		byte[] arr = new byte[] { 'b' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_wide_light_test() {
		byte[] arr = new byte[] { 'c' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_close_light_test() {
		byte[] arr = new byte[] { 'd' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_wide_close_light_test() {
		byte[] arr = new byte[] { 'e' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_front_fog_light_test() {
		byte[] arr = new byte[] { 'f' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_back_fog_light_test() {
		byte[] arr = new byte[] { 'g' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_wide_front_fog_light_test() {
		byte[] arr = new byte[] { 'j' };
		writeHex7(arr);
		hint_sucess();
	}

	public void on_wide_back_fog_light_test() {
		byte[] arr = new byte[] { 'k' };
		writeHex7(arr);
		hint_sucess();
	}

	public void dump_log() {
		b_dump_log = true;
	}

	public void hint_sucess() {
	}

	private void dump_test() {
		if (true == b_dump_log) {
			for (frame = 0; frame < 0xFF; frame++) {
				Message msg = new Message();
				msg.what = REFRESH;
				mHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				fff9_string = "frame " + frame;
			}
			b_dump_log = false;
		}
	}

	/**
	 * Opens switch_log.txt in the external storage root in append mode, so each dump adds to
	 * earlier ones. A failed createNewFile is only printed and the stream open is still tried;
	 * only an IOException there or in the write shows the toast.
	 */
	private void dump_log_file() {
		StringBuffer strBuffer = new StringBuffer();
		File targetFile = Environment.getExternalStorageDirectory();
		Log.d(TAG, targetFile.getAbsolutePath());
		File f = new File(targetFile, "switch_log.txt");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(f, true);
			strBuffer.append(fff9_total_string);
			byte bt[] = strBuffer.toString().getBytes("utf-8");
			fos.write(bt);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "日志保存失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits and a comma: {0x0A, 0xFF} gives "0a,ff,". An
	 * empty array gives an empty string.
	 */
	public static String toHexString(byte b[]) { // 16进制显示
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < b.length; ++i) {
			buffer.append(toHexString1(b[i]));
		}
		return buffer.toString();
	}

	public static String toHexString1(byte b) {
		// Masking with 0xFF stops negative bytes from sign-extending: (byte)0xFF gives "ff", not
		// "ffffffff".
		String s = Integer.toHexString(b & 0xFF);
		return (s.length() == 1) ? ("0" + s + ",") : (s + ",");
	}

	/**
	 * fff9_string holds the latest reply; fff9_total_string collects one dump and is reset to a
	 * timestamp header when each dump starts.
	 */
	private String fff9_string = "---";
	private volatile String fff9_total_string = "";

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action: " + action);

			// Only ACTION_DATA_READ is registered, so the else branch only logs. Replies from any
			// characteristic other than char9 are ignored.
			if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
				fff9_string = "";
				int status = intent.getIntExtra(
						BluetoothLeService.EXTRA_STATUS,
						BluetoothGatt.GATT_SUCCESS);
				String uuidStr = intent
						.getStringExtra(BluetoothLeService.EXTRA_UUID);
				byte[] value = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

				Log.i(TAG, "onCharacteristicsRead: " + uuidStr);

				if (uuidStr.equals(DeviceActivity.gattCharacteristic_char9
						.getUuid().toString())) {
					fff9_string = toHexString(value);
					Log.d(TAG, "fff9_read_data result back" + fff9_string);
					fff9_total_string += fff9_string + "\r\n";
				}
			} else {
				Log.w(TAG, "Unknown action: " + action);
			}
		}
	};

	/**
	 * Queues the write and then waits for the service to go idle; false means either step failed.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic c,
			byte arr[]) {
		boolean s = mLeService.writeCharacteristic(c, arr);
		if (s) {
			s = mLeService.waitIdle(GATT_TIMEOUT);
		}
		return s;
	}

	private void writeHex7(byte[] arr) {
		// Failures are only logged, so callers carry on regardless.
		if (true != writeCharacteristic(
				DeviceActivity.gattCharacteristic_char7, arr)) {
			Log.e(TAG, "writeCharacteristic failed");
		} else {
			Log.d(TAG, "writeCharacteristic sucess");
		}
	}

	private void writeHex6(byte[] arr) {
		if (true != writeCharacteristic(
				DeviceActivity.gattCharacteristic_char6, arr)) {
			Log.e(TAG, "writeCharacteristic failed");
		} else {
			Log.d(TAG, "writeCharacteristic sucess");
		}
	}

	public class MyThread extends Thread {
		@Override
		public void run() {
			// Polls every second; the identity check ends an older thread once onResume has stored
			// a newer one.
			while (true == MyThreadRunning && this == mMyThread) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (true == b_dump_log) {
					if (null != DeviceActivity.gattCharacteristic_char9) {
						Calendar c = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy年MM月dd日 HH:mm");// 设置日期格式
						Log.i(TAG, sdf.format(c.getTime()));
						// Starts a fresh log for this dump, discarding replies from any earlier
						// one.
						fff9_total_string = sdf.format(c.getTime()) + "\r\n";
						byte[] debug_frame_arr = new byte[] {};

						writeHex6(debug_frame_arr);
						// Frames 0 to 252 give 253 reads, each with at least 110 ms of sleep plus
						// the read wait, so a dump takes about 28 seconds or more.
						for (frame = 0; frame < 0xFD; frame++) {
							Message msg = new Message();
							msg.what = REFRESH;
							mHandler.sendMessage(msg);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mLeService
									.readCharacteristic(DeviceActivity.gattCharacteristic_char9);
							Log.i(TAG, "read gattCharacteristic_char9 frame:"
									+ frame);
							mLeService.waitIdle(GATT_WRITE_TIMEOUT);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
						// Cleared before the save is queued, so the next poll starts no new dump
						// unless the button is pressed again.
						b_dump_log = false;
						// Saved on the UI thread, which appends each reply, after the replies queued there.
						runOnUiThread(new Runnable() {
							public void run() {
								dump_log_file();
							}
						});
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		super.onResume();
		// A new thread starts on every resume. onPause clears the flag, and if the activity
		// resumes before the old thread wakes, the mMyThread check still stops the old thread.
		MyThreadRunning = true;
		mMyThread = new MyThread();
		mMyThread.start();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");

		super.onPause();
		MyThreadRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroy");

		// Matches the unconditional registration in onCreate.
		unregisterReceiver(mGattUpdateReceiver);
		Log.d(TAG, "unregisterReceiver mGattUpdateReceiver");
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter fi = new IntentFilter();
		fi.addAction(BluetoothLeService.ACTION_DATA_READ);

		return fi;
	}
}

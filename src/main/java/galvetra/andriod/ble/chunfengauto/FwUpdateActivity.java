/*
 * Flashes a firmware image over BLE. A button tap reads firmware.bin from external storage into
 * memory. A background thread then writes the 12-byte header to mCharIdentify, and the image to
 * mCharBlock 16 bytes at a time behind a 2-byte block number. Each write must be answered within
 * GATT_WRITE_TIMEOUT milliseconds, found by polling the shared BluetoothLeService's busy flag,
 * before the next write goes out. The first failure ends the run, and both progress and the
 * outcome are posted to the UI thread.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.util.Conversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Software upgrade: sends firmware.bin from the external storage directory to the switch's OAD
 * service, its header to image identify, then each 16-byte block to image block.
 */
public class FwUpdateActivity extends Activity {

	private static String TAG = "FwUpdateActivity";

	/**
	 * Each write may wait this many milliseconds for its answer; a write not answered in time
	 * counts as a failure.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100;
	private static final int OAD_BLOCK_SIZE = 16;

	private BluetoothLeService mLeService;
	private File mFile;
	private TextView mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fwupdate);
		mLeService = BluetoothLeService.getInstance();
		mFile = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
		((TextView) findViewById(R.id.fw_file)).setText("升级文件：" + mFile.getAbsolutePath());
		mProgress = (TextView) findViewById(R.id.fw_progress);
		findViewById(R.id.fw_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startProgramming();
			}
		});
	}

	/**
	 * Needs both characteristics that DeviceActivity found; without them, or when the file can't
	 * be read, it shows a toast and writes nothing. The writes run on a new thread because
	 * waitIdle sleeps between them.
	 */
	private void startProgramming() {
		if (DeviceActivity.mCharIdentify == null || DeviceActivity.mCharBlock == null) {
			Toast.makeText(this, "未连接智能开关，无法升级", Toast.LENGTH_SHORT).show();
			return;
		}
		final byte[] image;
		try {
			image = Files.readAllBytes(mFile.toPath());
		} catch (IOException e) {
			Log.e(TAG, "read " + mFile + " failed", e);
			Toast.makeText(this, "无法读取升级文件：" + mFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				programImage(image);
			}
		}.start();
	}

	private void programImage(byte[] image) {
		// header at bytes 4-15: version, length in 4-byte words, uid, reserved
		boolean s = writeCharacteristic(DeviceActivity.mCharIdentify, Arrays.copyOfRange(image, 4, 16));
		// The length in 4-byte words is stored low byte first at bytes 6-7, so image[7] is the
		// high byte, and the mask makes it unsigned. Example: bytes 0x10, 0x00 give 16 words, 64
		// bytes, 16*4/16 = 4 blocks.
		int blocks = (Conversion.buildUint16(image[7], image[6]) & 0xffff) * 4 / OAD_BLOCK_SIZE;
		for (int i = 0; s && i < blocks; i++) {
			byte[] block = new byte[2 + OAD_BLOCK_SIZE];
			// The block number goes low byte first. Block i carries image bytes i*16 to i*16+15,
			// so block 0 begins with the bytes up to and including the start of the header.
			block[0] = (byte) i;
			block[1] = (byte) (i >> 8);
			System.arraycopy(image, i * OAD_BLOCK_SIZE, block, 2, OAD_BLOCK_SIZE);
			s = writeCharacteristic(DeviceActivity.mCharBlock, block);
			// With 4 blocks this shows 25, 50, 75 and 100 percent.
			showProgress("已发送：" + ((i + 1) * 100 / blocks) + "%");
		}
		showProgress(s ? "升级完成" : "升级失败");
	}

	private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] v) {
		boolean s = mLeService.writeCharacteristic(c, v);
		if (s) {
			s = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		}
		return s;
	}

	private void showProgress(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setText(text);
			}
		});
	}
}

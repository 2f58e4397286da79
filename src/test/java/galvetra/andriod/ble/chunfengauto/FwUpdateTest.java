/*
 * Checks the firmware upgrade end to end: a valid firmware.bin raises the switch's version, which
 * the description screen then shows, while a missing file gives a toast and no GATT write.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FwUpdateTest extends ScreenTestBase {

	private final File image = new File(Environment.getExternalStorageDirectory(), "firmware.bin");

	@Test
	public void anImageUpgradesTheSwitchWhoseNewVersionIsShown() throws Exception {
		byte[] bin = new byte[64];
		// header: version 0x001A, 16 words (4 blocks), uid
		byte[] header = { 0x1A, 0x00, 0x10, 0x00, 'S', 'W', 'C', 'H' };
		// The header's 16 words equal the file's 64 bytes, so the four 16-byte blocks cover the
		// file exactly.
		System.arraycopy(header, 0, bin, 4, header.length);
		Files.write(image.toPath(), bin);
		DeviceActivity device = connect();
		FwUpdateActivity update = open(device, R.id.software_upgrade_bt, FwUpdateActivity.class);
		update.findViewById(R.id.fw_start).performClick();
		runUntil(() -> text(update, R.id.fw_progress).equals("升级完成"), 3000);
		// sw.version() must now equal the version field written into the header.
		assertEquals(0x1A, sw.version());

		back();
		FunctionDescriptionActivity description = open(device, R.id.fun_description_bt, FunctionDescriptionActivity.class);
		runUntil(() -> text(description, R.id.device_switch_version).equals("智能开关软件版本：1.3"), 3000);
	}

	@Test
	public void withoutTheImageFileItSendsNothingAndSaysWhy() {
		image.delete();
		FwUpdateActivity update = open(connect(), R.id.software_upgrade_bt, FwUpdateActivity.class);
		update.findViewById(R.id.fw_start).performClick();
		run(500);
		assertEquals("无法读取升级文件：" + image.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// The read fails before any thread starts, so nothing reaches the GATT and the version
		// keeps its powered-on value.
		assertNull(shadowOf(BluetoothLeService.getBtGatt()).getLatestWrittenBytes());
		assertEquals(0x18, sw.version());
	}
}

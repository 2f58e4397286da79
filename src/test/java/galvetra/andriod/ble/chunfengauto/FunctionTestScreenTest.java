/*
 * Checks the light-test screen: each test button writes a letter that the switch reports back,
 * models A1 and A2 disable four of the tests, and the log dump shows its progress and saves the
 * switch's frames to a file as hex text.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import galvetra.andriod.ble.common.GattInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FunctionTestScreenTest extends ScreenTestBase {

	private static final int[] FOUR = { R.id.on_close_light, R.id.on_front_fog_light, R.id.on_back_fog_light,
			R.id.on_wide_back_fog_light };

	@Test
	public void eachLightTestSendsItsLetterWhichTheSwitchReports() {
		FunctionTestActivity test = open(connect(), R.id.fun_test_bt, FunctionTestActivity.class);
		int[] buttons = { R.id.on_wide_light, R.id.on_close_light, R.id.on_wide_close_light, R.id.on_front_fog_light,
				R.id.on_back_fog_light, R.id.on_wide_front_fog_light, R.id.on_wide_back_fog_light, R.id.off_all_light };
		// One letter per button, in the order of buttons; the switch keeps the last one at index 5
		// of CHAR1's value.
		String letters = "cdefgjkb";
		for (int i = 0; i < buttons.length; i++) {
			test.findViewById(buttons[i]).performClick();
			assertEquals(letters.charAt(i), (char) sw.read(GattInfo.SPRING_CAR_UUID_CHAR1)[5]);
		}
	}

	@Test
	public void modelsA1AndA2DisableFourLightTests() {
		sw.setModel("A1");
		DeviceActivity device = connect();
		assertFourEnabled(false, open(device, R.id.fun_test_bt, FunctionTestActivity.class));
		back();
		sw.setModel("A2");
		// DeviceActivity.product_model changes only once the new model has been read, so the test
		// waits for it before opening the screen again.
		runUntil(() -> DeviceActivity.product_model[1] == '2', 3000);
		assertFourEnabled(false, open(device, R.id.fun_test_bt, FunctionTestActivity.class));
		back();
		sw.setModel("B1");
		runUntil(() -> DeviceActivity.product_model[0] == 'B', 3000);
		assertFourEnabled(true, open(device, R.id.fun_test_bt, FunctionTestActivity.class));
	}

	private static void assertFourEnabled(boolean enabled, FunctionTestActivity test) {
		for (int id : FOUR) {
			assertEquals(enabled, test.findViewById(id).isEnabled());
		}
		// The wide-light test stays enabled for every model.
		assertTrue(test.findViewById(R.id.on_wide_light).isEnabled());
	}

	@Test
	public void logDumpShowsItsProgressAndSavesTheFramesInHex() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "switch_log.txt");
		// Deleted first, so only this dump can make runUntil(log::exists) succeed.
		log.delete();
		FunctionTestActivity test = open(connect(), R.id.fun_test_bt, FunctionTestActivity.class);
		test.findViewById(R.id.on_wide_light).performClick();
		test.findViewById(R.id.off_all_light).performClick();
		test.findViewById(R.id.dump_log).performClick();
		// Progress is shown as text in log_content.
		runUntil(() -> text(test, R.id.log_content).equals("50%"), 30000);
		runUntil(log::exists, 20000);
		String saved = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Each frame is seven bytes, written as two-digit lowercase hex each followed by a comma,
		// with CRLF between frames. The frames for the two clicks are followed by an all-ff frame.
		assertTrue(saved, saved.contains("\r\n07,63,00,00,00,00,00,\r\n07,62,00,00,00,00,00,\r\nff,ff,ff,ff,ff,ff,ff,\r\n"));
	}
}

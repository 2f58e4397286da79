/*
 * Checks the connected device screen: it shows and refreshes the switch's brightness and voltage,
 * enables its four function buttons, and each button starts its own screen.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class DeviceScreenTest extends ScreenTestBase {

	@Test
	public void showsTheSwitchsVoltageBrightnessAndLightState() {
		sw.setVoltage(12.6);
		sw.setBrightness(35.5);
		DeviceActivity device = connect();
		// Brightness keeps one decimal and voltage two, so 12.6 shows as 12.60V.
		runUntil(() -> text(device, R.id.preset_brightness_volt).equals("当前亮度：35.5%  当前电压：12.60V"), 5000);
		assertEquals("全部灯关闭", text(device, R.id.auto_light_state));
		for (int id : new int[] { R.id.fun_set_bt, R.id.fun_test_bt, R.id.software_upgrade_bt, R.id.fun_description_bt }) {
			assertTrue(device.findViewById(id).isEnabled());
		}

		// These values change after connecting, so the screen must keep refreshing them without
		// any user action.
		sw.setVoltage(9.85);
		sw.setBrightness(8.5);
		runUntil(() -> text(device, R.id.preset_brightness_volt).equals("当前亮度：8.5%  当前电压：9.85V"), 5000);
	}

	@Test
	public void buttonsOpenTheirScreens() {
		DeviceActivity device = connect();
		Object[][] buttons = { { R.id.fun_set_bt, FunctionSetActivity.class },
				{ R.id.fun_test_bt, FunctionTestActivity.class }, { R.id.software_upgrade_bt, FwUpdateActivity.class },
				{ R.id.fun_description_bt, FunctionDescriptionActivity.class } };
		for (Object[] b : buttons) {
			device.findViewById((Integer) b[0]).performClick();
			// startedActivity consumes each intent it returns, so every click's intent is checked
			// in turn.
			assertEquals(((Class<?>) b[1]).getName(), startedActivity().getComponent().getClassName());
		}
		device.findViewById(R.id.latest_product_bt).performClick();
		Intent web = startedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https", web.getData().getScheme());
	}
}

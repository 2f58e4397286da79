/*
 * Checks the description screen: the switch's version read over a connection, and the two manual
 * screens reached in demo mode without any switch.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FunctionDescriptionTest extends ScreenTestBase {

	@Test
	public void showsTheSwitchsSoftwareVersion() {
		FunctionDescriptionActivity description = open(connect(), R.id.fun_description_bt, FunctionDescriptionActivity.class);
		// The version as shown for the switch as powered on.
		runUntil(() -> text(description, R.id.device_switch_version).equals("智能开关软件版本：1.2"), 3000);
	}

	@Test
	public void manualButtonsOpenTheManuals() {
		DeviceActivity device = open(start(), R.id.demo_bt, DeviceActivity.class);
		FunctionDescriptionActivity description = open(device, R.id.fun_description_bt, FunctionDescriptionActivity.class);
		chengxuShuomingshu app = open(description, R.id.APP_shuomingshu, chengxuShuomingshu.class);
		assertTrue(text(app, R.id.chengxu_shuomingshu_text).contains("点击列表中的设备即可连接"));
		// Back returns to the description screen, so the second manual opens from it.
		back();
		GongNengShuoMingShuActivity functions = open(description, R.id.gongneng_shuomingshu, GongNengShuoMingShuActivity.class);
		assertTrue(text(functions, R.id.gongneng_shuomingshu_text).contains("感应关灯时间：环境变亮后延时关灯，5-15秒"));
	}
}

/*
 * Starts MainActivity through ScreenTestBase helpers and checks what the start screen does:
 * scanning lists the switch and a tap connects, the demo button opens the device screen with no
 * connection, the guide button opens the installation guide, and a disabled adapter gives a toast
 * instead of a scan.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.ble.stub.SmartSwitch;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends ScreenTestBase {

	@Test
	public void scanListsTheSwitchOnceAndTappingItConnects() {
		MainActivity main = start();
		run(2500); // the switch advertises more than once meanwhile
		ListView list = (ListView) main.findViewById(R.id.device_list);
		// The switch advertised several times, yet only one row appears, so repeated scan results
		// for one address must be collapsed.
		assertEquals(1, list.getCount());
		assertEquals(SmartSwitch.NAME + "\n" + SmartSwitch.ADDRESS, list.getItemAtPosition(0));
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));

		// A tap on row zero should connect to the listed switch and move on to DeviceActivity.
		list.performItemClick(null, 0, 0);
		next(DeviceActivity.class);
		assertTrue(BluetoothLeService.getConnectState());
		assertFalse(MainActivity.demo_act_mode);
		// No LE scan callback is left registered, so connecting must have stopped the scan.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void demoModeOpensTheDeviceScreenWithoutASwitch() {
		MainActivity main = start();
		DeviceActivity device = open(main, R.id.demo_bt, DeviceActivity.class);
		assertTrue(MainActivity.demo_act_mode);
		assertFalse(BluetoothLeService.getConnectState());
		FunctionTestActivity test = open(device, R.id.fun_test_bt, FunctionTestActivity.class);
		// In demo mode the light control is enabled even though no switch is connected.
		assertTrue(test.findViewById(R.id.on_close_light).isEnabled());
	}

	@Test
	public void guideButtonOpensTheInstallationGuide() {
		AnZhuangJiaoChengActivity guide = open(start(), R.id.anzhuangjiaocheng_bt, AnZhuangJiaoChengActivity.class);
		assertTrue(text(guide, R.id.anzhuangjiaocheng_text).contains("AUTO"));
	}

	@Test
	public void withoutBluetoothItSaysSoAndDoesNotScan() {
		// The adapter is disabled before start(), so the activity meets Bluetooth off when it
		// first checks.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		// The toast text is compared verbatim.
		assertEquals("未找到蓝牙或蓝牙未打开", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}

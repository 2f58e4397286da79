/*
 * Checks the function-set screen against the switch. Values preset with sw.command appear in the
 * dialogs once polled, and confirming a dialog writes the entered value under its opcode. Check
 * boxes and switches set and clear bits of the mask under opcode 0x41. Factory settings restore
 * the defaults, and the sensitivity dialogs follow the polled brightness. Waits are conditions
 * checked in real time, each with a limit.
 */
package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FunctionSetScreenTest extends ScreenTestBase {

	/** The function-set screen, once it has polled CHAR6 and CHAR8. */
	private FunctionSetActivity openFunctionSet() {
		// A fixed wait rather than a condition, so both polls have answered before any dialog is
		// read.
		FunctionSetActivity set = open(connect(), R.id.fun_set_bt, FunctionSetActivity.class);
		run(1500);
		return set;
	}

	private static Dialog dialog(FunctionSetActivity set, int id) {
		set.findViewById(id).performClick();
		// Returns the dialog that the click just showed, as Robolectric records the latest one.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void dialogsShowThePolledValuesAndConfirmWritesTheirCommands() {
		int[][] rows = { // opener, field, confirm, opcode, value on the switch, value entered
				{ R.id.delay_trun_off_light_tx, R.id.delay_trun_off_seconds, R.id.delay_trun_off_light_sure, 0x4C, 45, 60 },
				{ R.id.go_home_light, R.id.go_home_ligt_on_time, R.id.go_home_ligt_on_sure, 0x45, 50, 5 },
				{ R.id.induction_lighting_time_tx, R.id.induction_lighting_time_seconds, R.id.induction_lighting_time_sure, 0x42, 7, 0 },
				{ R.id.induction_lightoff_time, R.id.induction_lightoff_time_seconds, R.id.induction_lightoff_time_sure, 0x43, 12, 5 },
				{ R.id.key_on_close_light_delay_time_tx, R.id.key_on_close_light_delay_time_seconds,
						R.id.key_on_close_light_delay_time_sure, 0x44, 200, 240 } };
		for (int[] row : rows) {
			// Preset before the screen opens, so each dialog must show the polled value and not
			// one it wrote itself.
			sw.command(row[3], row[4]);
		}
		FunctionSetActivity set = openFunctionSet();
		for (int[] row : rows) {
			Dialog d = dialog(set, row[0]);
			assertEquals(String.valueOf(row[4]), text(d, row[1]));
			((EditText) d.findViewById(row[1])).setText(String.valueOf(row[5]));
			d.findViewById(row[2]).performClick();
			// Row by row: 45 becomes 60 under 0x4C, 0 is accepted under 0x42, and 240 is accepted
			// under 0x44.
			assertEquals(row[5], sw.setting(row[3]));
			assertFalse(d.isShowing());
		}

		// An entry outside 5-15 is refused: the toast names the range, the switch keeps the 5
		// written by the row above, and the dialog stays open.
		Dialog d = dialog(set, R.id.induction_lightoff_time_tx);
		((EditText) d.findViewById(R.id.induction_lightoff_time_seconds)).setText("4");
		d.findViewById(R.id.induction_lightoff_time_sure).performClick();
		assertEquals("输入参数异常，关灯延迟时间范围:5-15秒", ShadowToast.getTextOfLatestToast());
		assertEquals(5, sw.setting(0x43));
		assertTrue(d.isShowing());
	}

	@Test
	public void checkBoxesAndSwitchesToggleTheirBits() {
		sw.command(0x41, 0);
		FunctionSetActivity set = openFunctionSet();
		int[][] boxes = { // dialog opener (0: the screen itself), box, bits, bits left once unchecked
				{ 0, R.id.auto_fog_light_switch, 0x01, 0 },
				{ R.id.delay_trun_off_light_tx, R.id.off_wide_light_check_box, 0x02, 0 },
				{ R.id.delay_trun_off_light_tx, R.id.off_close_light_check_box, 0x04, 0 },
				{ R.id.go_home_light_tx, R.id.wide_light_check_box, 0x10, 0 },
				{ R.id.go_home_light_tx, R.id.close_light_check_box, 0x20, 0 },
				{ R.id.key_on_close_light_delay_time_tx, R.id.engine_on_light_switch, 0x40, 0 },
				{ R.id.key_on_close_light_delay_time_tx, R.id.key_on_close_light_check_box, 0x100, 0 },
				// checking key-on wide checks key-on close too, which stays checked
				{ R.id.key_on_close_light_delay_time_tx, R.id.key_on_wide_light_check_box, 0x180, 0x100 } };
		for (int[] box : boxes) {
			// a poll's reply may still hold an earlier mask
			runUntil(() -> FunctionSetActivity.func_set_bit == 0, 3000);
			Dialog d = box[0] == 0 ? null : dialog(set, box[0]);
			View v = d == null ? set.findViewById(box[1]) : d.findViewById(box[1]);
			// Each box is clicked twice: the first click sets its bits, and the second clears them
			// back to box[3].
			v.performClick();
			assertEquals(box[2], sw.setting(0x41));
			v.performClick();
			assertEquals(box[3], sw.setting(0x41));
			if (d != null) {
				d.dismiss();
			}
		}
		// the second box, checked before the next poll, keeps the bits that the first one sent
		Dialog d = dialog(set, R.id.delay_trun_off_light_tx);
		d.findViewById(R.id.off_wide_light_check_box).performClick();
		d.findViewById(R.id.off_close_light_check_box).performClick();
		assertEquals(0x106, sw.setting(0x41));
	}

	@Test
	public void factorySettingsRestoreTheSwitchAndTheFogSwitchFollows() {
		sw.command(0x41, 0);
		sw.command(0x4C, 45);
		FunctionSetActivity set = openFunctionSet();
		Switch fog = (Switch) set.findViewById(R.id.auto_fog_light_switch);
		// Fog is off because bit 0x01 of the preset mask 0 is clear.
		assertFalse(fog.isChecked());
		Dialog d = dialog(set, R.id.restore_factory_settings_tx);
		d.findViewById(R.id.restore_factory_settings_sure).performClick();
		// Restoring writes mask 0x01 and 30 under 0x4C; the fog switch then has to catch up with
		// the new mask, which runUntil waits for.
		assertEquals(0x01, sw.setting(0x41));
		assertEquals(30, sw.setting(0x4C));
		runUntil(fog::isChecked, 5000);
	}

	@Test
	public void sensitivityDialogsFollowThePolledBrightnessAndTheThresholds() {
		sw.setBrightness(35.5);
		FunctionSetActivity set = openFunctionSet();
		Dialog wide = dialog(set, R.id.wide_light_sensitivity_tx);
		// Brightness 35.5 shows as 35%, two digits without decimals; 8.5 shows as 08% further
		// down.
		runUntil(() -> text(wide, R.id.tx_wide_light_present_brightness).equals("当前亮度(35%)"), 3000);
		SeekBar bar = (SeekBar) wide.findViewById(R.id.seekBar_wide_light_brightness);
		// 40 is the dialog's starting threshold.
		assertEquals(40, bar.getProgress());
		View sure = wide.findViewById(R.id.wide_light_sensitivity_sure);
		bar.setProgress(20); // the low-beam threshold
		wide.findViewById(R.id.minus_tx_wide_light_brightness).performClick();
		// One step below 20 shows 19% and disables the confirm button; one step back up enables it
		// again.
		runUntil(() -> !sure.isEnabled() && text(wide, R.id.tx_wide_light_brightness).equals("开灯亮度(19%)"), 2000);
		wide.findViewById(R.id.add_tx_wide_light_brightness).performClick();
		runUntil(sure::isEnabled, 2000);
		sure.performClick();
		assertEquals(20, sw.setting(0x46));
		// The dismissal ends the dialog's refresh, and this wait lets that happen before the
		// brightness changes.
		run(200); // the dismissal ends the refresh

		sw.setBrightness(8.5);
		Dialog low = dialog(set, R.id.close_light_sensitivity);
		runUntil(() -> text(low, R.id.tx_present_brightness_2).equals("当前亮度(08%)"), 3000);
		((SeekBar) low.findViewById(R.id.seekBar_close_light_brightness)).setProgress(15);
		low.findViewById(R.id.close_light_sensitivity_sure).performClick();
		assertEquals(15, sw.setting(0x47));
	}
}

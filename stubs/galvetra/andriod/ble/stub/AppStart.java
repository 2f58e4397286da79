/*
 * The app's start here. On a phone Android launches MainActivity; on these machines Robolectric is
 * the host, and this class does the host's part and no more: it powers the switch's stand-in on,
 * grants the permissions, launches MainActivity, creates the BluetoothLeService that it started,
 * runs the main looper for a few seconds and prints the texts that the screen shows.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package galvetra.andriod.ble.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galvetra.andriod.ble.chunfengauto.MainActivity;
import galvetra.andriod.ble.common.BluetoothLeService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws InterruptedException {
		new SmartSwitch().powerOn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Android creates a started service itself; Robolectric only records the intent, so it is
		// built here.
		Robolectric.buildService(BluetoothLeService.class, shadowOf(main).getNextStartedService()).create();
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		print(main.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown()) {
			System.out.println(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

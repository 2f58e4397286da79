package galvetra.andriod.ble.chunfengauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.ble.stub.SmartSwitch;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the app as Android would: launches the activities that the app starts, pauses the one
 * below, and runs the main looper alongside the app's threads, which sleep in real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	/**
	 * A new stub switch for each test, powered on in powerOn.
	 */
	SmartSwitch sw;
	/**
	 * The head of the stack is the foreground screen. push and peek both use the head.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private ServiceController<BluetoothLeService> service;

	@Before
	public void powerOn() {
		// the static state of a freshly started process
		DeviceActivity.product_model = null;
		FunctionSetActivity.auto_fog_light = false;
		FunctionSetActivity.need_update_present_brightness = false;
		sw = new SmartSwitch();
		sw.powerOn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The app ends: its screens and its service, so that no thread of it outlives the test. */
	@After
	public void leave() {
		if (!stack.isEmpty()) {
			// Only the top screen is resumed, so only it is paused before every screen is stopped
			// and destroyed.
			stack.peek().pause();
		}
		for (ActivityController<? extends Activity> c : stack) {
			c.stop().destroy();
		}
		if (service != null) {
			// The service goes last. Its onDestroy closes the GATT connection.
			service.destroy();
		}
	}

	MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		stack.push(c);
		// the permission request that onCreate started
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedActivity().getAction());
		Intent service = shadowOf(c.get()).getNextStartedService();
		// The service is only created, never started. Its onCreate sets the instance that the app
		// uses.
		this.service = Robolectric.buildService(BluetoothLeService.class, service).create();
		return c.get();
	}

	/** From the start to the connected device screen, once it has enabled its buttons. */
	DeviceActivity connect() {
		MainActivity main = start();
		ListView list = (ListView) main.findViewById(R.id.device_list);
		// Scan results reach the list through the main looper, so the test runs it until a device
		// appears.
		runUntil(() -> list.getCount() > 0, 3000);
		list.performItemClick(null, 0, 0);
		DeviceActivity device = next(DeviceActivity.class);
		runUntil(() -> device.findViewById(R.id.fun_set_bt).isEnabled(), 5000);
		return device;
	}

	/** Clicks the view and launches the screen that the click started. */
	<T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		return next(cls);
	}

	<T extends Activity> T next(Class<T> cls) {
		Intent intent = startedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The screen below is paused before the new one is set up, in the order Android uses.
		stack.peek().pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		stack.push(c);
		return c.get();
	}

	Intent startedActivity() {
		// Starts can be posted from other threads, so the test runs the looper until one appears.
		runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The back key: the top screen ends and the one below resumes. */
	void back() {
		stack.pop().pause().stop().destroy();
		stack.peek().resume();
	}

	static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		assertNotNull(v);
		return v.getText().toString();
	}

	static void run(long ms) {
		// Runs the full time and never fails.
		runUntil(() -> false, ms, false);
	}

	static void runUntil(BooleanSupplier done, long ms) {
		runUntil(done, ms, true);
	}

	private static void runUntil(BooleanSupplier done, long ms, boolean must) {
		long end = System.currentTimeMillis() + ms;
		// A condition that is already true returns without running the looper.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				assertTrue("timed out", !must);
				return;
			}
			try {
				// Sleeping in real time lets the app's sleeping threads progress. The looper is
				// then advanced by the same 20 ms, so both clocks move together.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}

package free.intuition.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as Android does it: starts IntuitionActivity, calls its surface callbacks, delivers
 * touches and the back key to it and keeps the main looper running. Used by the start command and
 * the tests.
 */
class Host {
	/**
	 * At mdpi one dp is one pixel, so WIDE gives an 800x480 screen.
	 */
	static final String WIDE = "w800dp-h480dp-land-mdpi", NARROW = "w360dp-h640dp-mdpi";

	final ActivityController<IntuitionActivity> controller;
	final IntuitionActivity activity;

	Host(String qualifiers) {
		// a new process: the statics that a previous start in this JVM left behind start afresh
		Bomda.adView = null;
		Bomda.fullScreenAd = null;
		IntuitionActivity.keyCode = -1;
		IntuitionActivity.touch_x = IntuitionActivity.touch_y = -1;
		IntuitionActivity.delay = 0;
		IntuitionActivity.need_show_fullscreen = false;
		IntuitionActivity.sounds = null;
		// The qualifiers are set before the activity is built, so its resources use this screen.
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller = Robolectric.buildActivity(IntuitionActivity.class).setup();
		activity = controller.get();
		// Robolectric does not call the surface callbacks itself; surface() does it here.
		surface(true);
	}

	/** The system creating or destroying the game's surface. */
	void surface(boolean created) {
		SurfaceHolder holder = IntuitionActivity.MSV.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(IntuitionActivity.MSV).getFakeSurfaceHolder().getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
	}

	void tap(int x, int y) {
		// Only ACTION_DOWN is sent; no ACTION_UP follows.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		IntuitionActivity.MSV.dispatchTouchEvent(event);
		event.recycle();
		// The game puts touch_x back to -1 once it has taken the tap.
		waitUntil(() -> IntuitionActivity.touch_x == -1);
	}

	boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) idle();
	}

	/** Runs the main looper until the condition holds; false after 20 seconds. */
	boolean waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle();
		}
		// One more pass runs work that was posted as the condition turned true.
		idle();
		return true;
	}

	boolean waitMode(IntuitionActivity.GameModes mode) {
		return waitUntil(() -> IntuitionActivity.game_mode == mode);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The pause lets the game's other threads run between looper passes.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

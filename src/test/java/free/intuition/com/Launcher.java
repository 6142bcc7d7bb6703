package free.intuition.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the game under Robolectric, the host here, on the screen that
 * -Dqualifiers names (800x480 landscape by default), through the steps of -Dsteps, e.g.
 * "wait:2000 tap:400,240 back". After each step it writes the screen to target/screen-NN.png and
 * prints the toasts shown and the intents started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws IOException {
		Host host = new Host(System.getProperty("qualifiers", Host.WIDE));
		String[] steps = System.getProperty("steps", "wait:3000").trim().split("\\s+");
		int toasts = 0;
		for (int n = 0; n <= steps.length; n++) {
			String step = n == 0 ? "start" : steps[n - 1];
			String[] parts = step.split("[:,]");
			if (parts[0].equals("tap")) host.tap(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			else if (parts[0].equals("back")) System.out.println("back handled by the game: " + host.back());
			if (parts[0].equals("wait")) host.waitMs(Long.parseLong(parts[1]));
			else host.waitMs(300);
			String file = String.format("target/screen-%02d.png", n);
			try (FileOutputStream out = new FileOutputStream(file)) {
				IntuitionActivity.buf_screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(step + " -> " + file + ", " + IntuitionActivity.game_mode);
			for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("intent started: " + intent);
			}
		}
		host.surface(false);
	}
}

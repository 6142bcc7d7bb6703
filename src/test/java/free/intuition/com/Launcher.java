package free.intuition.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the game under Robolectric, the host here, on the screen that
 * -Dqualifiers names (800x480 landscape by default), through the steps of -Dsteps, e.g.
 * "wait:2000 tap:400,240 back restart" (restart: the game started anew), or "@FILE": steps read
 * from FILE as lines are added to it, up to a line "end", to play by looking at each screen. After
 * each step it writes the screen to target/screen-NN.png and prints the toasts shown and the
 * intents started; at the end, the saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws IOException {
		String qualifiers = System.getProperty("qualifiers", Host.WIDE);
		Host host = new Host(qualifiers);
		String steps = System.getProperty("steps", "wait:3000").trim();
		BufferedReader input = steps.startsWith("@") ? new BufferedReader(new FileReader(steps.substring(1))) : null;
		// The first step, "start", only records the screen as the game first shows it.
		List<String> list = new ArrayList<>(List.of("start"));
		if (input == null) list.addAll(Arrays.asList(steps.split("\\s+")));
		int toasts = 0;
		for (int n = 0; n < list.size() || input != null; n++) {
			// At the end of the list this polls the file every 200 ms; null only means there is no
			// new line yet.
			while (input != null && n == list.size()) {
				String line = input.readLine();
				if (line == null) host.waitMs(200);
				else if (line.trim().equals("end")) input = null;
				else if (!line.isBlank()) list.add(line.trim());
			}
			// This is reached only after "end", with every step done.
			if (n == list.size()) break;
			String step = list.get(n);
			// "tap:400,240" splits into tap, 400 and 240.
			String[] parts = step.split("[:,]");
			if (parts[0].equals("tap")) host.tap(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			else if (parts[0].equals("back")) System.out.println("back handled by the game: " + host.back());
			else if (parts[0].equals("restart")) {
				host.surface(false);
				host = new Host(qualifiers);
			}
			// A wait step pauses for its own time instead of the 100 ms.
			if (parts[0].equals("wait")) host.waitMs(Long.parseLong(parts[1]));
			else host.waitMs(100);
			// n = 7 gives screen-07.png; the target folder must already exist.
			String png = String.format("target/screen-%02d.png", n);
			try (FileOutputStream out = new FileOutputStream(png)) {
				IntuitionActivity.buf_screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(step + " -> " + png + ", " + IntuitionActivity.game_mode);
			for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			Intent intent;
			// Each intent is taken off the queue, so it is printed once only.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("intent started: " + intent);
			}
		}
		System.out.println("saved settings: " + IntuitionActivity.settings.getAll());
		host.surface(false);
	}
}

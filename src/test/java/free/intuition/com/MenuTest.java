/*
 * Checks the main menu and level select: the layout for each screen shape, the blinking tap
 * string, the sound and site icons, and which level buttons open. The static play, the stream that
 * the click returns, shows whether a sound played.
 */
package free.intuition.com;

import static free.intuition.com.IntuitionActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MenuTest extends GameTest {

	/**
	 * Copies a full-width band, a third of the screen high, from mid-screen down: on an 800 by 480
	 * screen, rows 240 to 399.
	 */
	int[] tapStringArea() {
		int[] pixels = new int[width * height / 3];
		buf_screen.getPixels(pixels, 0, width, 0, height / 2, width, height / 3);
		return pixels;
	}

	@Test
	public void startsWithBannerOnWideScreensAndShowsTheMenu() {
		start(Host.WIDE);
		// On a wide screen the surface sits in a layout that has the banner as its second child.
		assertSame(rl, MSV.getParent());
		assertSame(Bomda.adView, rl.getChildAt(1));
		assertEquals(72, otv.length);
		assertEquals(18, vop.length);
		assertNotNull(font1);
		assertTrue(shows(sound_x + 5, sound_y + 5, 0x2E9E44));
		assertTrue(shows(s_margin + 5, sound_y + 5, 0x1E5BB8));
		// the tap string blinks: drawn in phase 1, gone with the background in phase 0
		assertTrue(host.waitUntil(() -> game_phase == 0));
		int[] shown = tapStringArea();
		assertTrue(host.waitUntil(() -> game_phase == 1));
		assertFalse(Arrays.equals(shown, tapStringArea()));

		start(Host.NARROW);
		ViewGroup content = host.activity.findViewById(android.R.id.content);
		// On a narrow screen the surface itself is the content's first view.
		assertSame(MSV, content.getChildAt(0));
	}

	@Test
	public void soundIconTurnsSoundOffAndTheSettingStays() {
		start(Host.WIDE);
		host.tap(sound_x + 5, sound_y + 5);
		// The sound icon turns red once sound is off, and the off state is saved under snd.
		assertTrue(host.waitUntil(() -> shows(sound_x + 5, sound_y + 5, 0xC62828)));
		assertEquals(0, sound);
		assertEquals(0, prefs().getInt("snd", 1));
		play = 0; // the stream that SoundPool.play gives back
		openLevels();
		// play staying 0 means that opening the level select played no click.
		assertEquals(0, play);

		start(Host.WIDE);
		assertEquals(0, sound);
		play = 0;
		host.tap(sound_x + 5, sound_y + 5);
		// the draw thread sets sound before it plays the click
		assertTrue(host.waitUntil(() -> play != 0));
		assertEquals(1, sound);
	}

	@Test
	public void siteIconOpensTheSite() {
		start(Host.WIDE);
		host.tap(s_margin + 5, sound_y + 5);
		// the draw thread takes the tap before it starts the browser
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(host.waitUntil(() -> app.peekNextStartedActivity() != null));
		Intent intent = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.game-site.example", intent.getDataString());
		assertEquals(GameModes.MENU, game_mode);
	}

	@Test
	public void levelSelectOpensSavedLevelsAndIgnoresLockedOnes() {
		prefs().edit().putBoolean("l3", true).commit();
		start(Host.WIDE);
		openLevels();
		for (int n = 0; n < COL_MENU_BTN; n++) {
			boolean open = n == 0 || n == 3 || n == 8;
			assertEquals(open, menu_btns[n].enabled);
			// Locked buttons are drawn grey; only level 0, saved level 3 and level 8 are open.
			assertEquals(open, !shows(menu_btns[n].x + 10, menu_btns[n].y + 10, 0x8C8C8C));
		}
		tapButton(1);
		host.waitMs(500);
		// A tap on a locked button is ignored: the level select stays, waiting for a tap.
		assertEquals(GameModes.MENU_LEVELS, game_mode);
		assertEquals(1, game_phase);
	}
}

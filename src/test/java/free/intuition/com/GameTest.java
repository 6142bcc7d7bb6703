package free.intuition.com;

import static free.intuition.com.IntuitionActivity.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the game tests share: a started game, and taps on its menus and bars. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	Host host;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("IntuitionActivity", Context.MODE_PRIVATE);
	}

	/**
	 * bomda_date is year * 1000 + day of year, as AdsTest checks, so 9999001 is day 1 of year
	 * 9999.
	 */
	@Before
	public void noSettingsFetch() {
		// stored ad settings that have not expired: only the settings test fetches them
		prefs().edit().putInt("bomda_date", 9999001).commit();
	}

	@After
	public void stop() {
		// host stays null when a test never started the game.
		if (host != null) host.surface(false);
	}

	void start(String qualifiers) {
		// A second start in one test first destroys the running game's surface.
		stop();
		host = new Host(qualifiers);
		assertDrawn(GameModes.MENU);
	}

	/** Waits until the menu or level select screen is drawn and waits for a tap (its phase 1). */
	void assertDrawn(GameModes mode) {
		assertTrue(host.waitUntil(() -> game_mode == mode && game_phase == 1));
	}

	void openLevels() {
		host.tap(width / 2, height / 3);
		assertDrawn(GameModes.MENU_LEVELS);
	}

	void tapButton(int n) {
		host.tap(menu_btns[n].x + menu_btn_width / 2, menu_btns[n].y + menu_btn_height / 2);
	}

	void play(int button) {
		start(Host.WIDE);
		openLevels();
		tapButton(button);
		assertTrue(host.waitMode(GameModes.WAIT_ANSWER));
	}

	void tapBar(IntuitionActivity.Bar bar) {
		host.tap(bar.x + bar_width / 2, bar.y + bar_height / 2);
	}

	/** Taps two resting bars of one question (right) or of two (wrong) and waits for the answer to end. */
	void answer(boolean right) {
		int words = user_words, errors = user_errors;
		for (int i = 0; i < col_bars; i++) for (int j = i + 1; j < col_bars; j++) {
			if (bars[i].buf_elem.state > 0 && bars[j].buf_elem.state > 0
					&& (bars[i].buf_elem.vop == bars[j].buf_elem.vop) == right) {
				tapBar(bars[i]);
				tapBar(bars[j]);
				// This also waits out the answer's animation modes, so the next tap meets the
				// board at rest.
				assertTrue(host.waitUntil(() -> (user_words != words || user_errors != errors)
						&& game_mode != GameModes.RIGHT_ANSWER && game_mode != GameModes.FALLS
						&& game_mode != GameModes.WRONG_ANSWER));
				return;
			}
		}
		fail("no such pair on the board");
	}

	/** The screen's colour at x,y is near rgb. */
	static boolean shows(int x, int y, int rgb) {
		int c = buf_screen.getPixel(x, y);
		// Each channel may differ by up to 15: for 0x2E9E44, a red from 0x1F to 0x3D passes.
		return Math.abs(Color.red(c) - Color.red(rgb)) < 16 && Math.abs(Color.green(c) - Color.green(rgb)) < 16
				&& Math.abs(Color.blue(c) - Color.blue(rgb)) < 16;
	}
}

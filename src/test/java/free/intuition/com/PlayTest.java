/*
 * Checks play on the first level and on a long level: the starting board, selecting bars, right
 * and wrong pairs, falling, reserve words, winning, losing, the back key and a lost surface. Each
 * answer goes through GameTest.answer, which taps a pair and waits until the answer's animation
 * ends. liveBars counts the bars whose word is still in play.
 */
package free.intuition.com;

import static free.intuition.com.IntuitionActivity.*;
import static org.junit.Assert.*;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends GameTest {

	int liveBars() {
		int n = 0;
		for (int i = 0; i < col_bars; i++) if (bars[i].buf_elem.state > 0) n++;
		return n;
	}

	@Test
	public void firstLevelStartsWithPairsAndAHint() {
		play(0);
		// The first level starts with 12 bars, 12 words to clear and 3 errors allowed.
		assertEquals(12, col_bars);
		assertEquals(12, user_words);
		assertEquals(3, user_errors);
		Map<Integer, Integer> perQuestion = new HashMap<>();
		int hinted = -1;
		for (int i = 0; i < col_bars; i++) {
			assertEquals(2, bars[i].buf_elem.state);
			assertEquals(host.activity.DecodeBinWord(bars[i].buf_elem.otv), bars[i].buf_elem.str);
			perQuestion.merge(bars[i].buf_elem.vop, 1, Integer::sum);
			if (bars[i].isHelp) {
				if (hinted >= 0) assertEquals(bars[hinted].buf_elem.vop, bars[i].buf_elem.vop);
				hinted = i;
			}
		}
		// Every question has an even number of bars, so each can be cleared in pairs.
		for (int count : perQuestion.values()) assertEquals(0, count % 2);
		assertTrue(hinted >= 0);
		assertTrue(ShadowToast.showedToast(msg1));
		assertTrue(shows(2, height - 2, color_bar_info));
	}

	@Test
	public void tappingABarSelectsItAndTappingAgainClearsIt() {
		play(0);
		IntuitionActivity.Bar bar = bars[0];
		tapBar(bar);
		assertTrue(host.waitUntil(() -> bar.state == BarStates.SELECTED && shows(bar.x + 20, bar.y + 20, 0xFFD54F)));
		tapBar(bar);
		assertTrue(host.waitUntil(() -> bar.state == BarStates.NORMAL && !shows(bar.x + 20, bar.y + 20, 0xFFD54F)));
	}

	@Test
	public void rightPairGoesAndWrongPairCostsAnError() {
		play(0);
		answer(false);
		// A wrong pair costs one error and removes nothing.
		assertEquals(2, user_errors);
		assertEquals(12, user_words);
		assertEquals(12, liveBars());
		answer(true);
		// A right pair removes both of its bars: 12 becomes 10.
		assertEquals(10, user_words);
		assertEquals(10, liveBars());
		assertEquals(2, user_errors);
		// the first level hints at the next pair
		int hinted = 0;
		for (int i = 0; i < col_bars; i++) if (bars[i].isHelp && bars[i].buf_elem.state > 0) hinted++;
		// Both bars of the newly hinted pair are still on the board.
		assertEquals(2, hinted);
		// what is left rests in whole cells of its own column, one bar a cell
		boolean[][] cells = new boolean[col_bar_x][col_bar_y];
		for (int i = 0; i < col_bars; i++) if (bars[i].buf_elem.state > 0) {
			assertEquals(BarStates.NORMAL, bars[i].state);
			assertEquals(bars[i].x_cell * bar_width, bars[i].x);
			assertEquals(bars[i].y_cell * bar_height, bars[i].y);
			assertFalse(cells[bars[i].x_cell][bars[i].y_cell]);
			// Marks the cell, so a second bar in the same cell fails the check above.
			cells[bars[i].x_cell][bars[i].y_cell] = true;
		}
		// and has fallen: no gap under a bar
		for (int x = 0; x < col_bar_x; x++)
			for (int y = 1; y < col_bar_y; y++) assertTrue(cells[x][y] || !cells[x][y - 1]);
	}

	@Test
	public void longLevelDropsInReserveWords() {
		prefs().edit().putBoolean("l7", true).commit();
		play(7);
		assertEquals(20, col_bars);
		answer(true);
		assertEquals(38, user_words);
		// Words drop by two to 38, but the board keeps 20 bars: two reserve words took the freed
		// cells.
		assertEquals(20, liveBars());
	}

	@Test
	public void winningUnlocksAndSavesTheNextLevel() {
		play(0);
		while (user_words > 0) answer(true);
		assertTrue(ShadowToast.showedToast(msg2));
		assertDrawn(GameModes.MENU_LEVELS);
		assertTrue(menu_btns[1].enabled);
		// The unlock is saved as l1, the key that opens level 1 at the next start.
		assertTrue(prefs().getBoolean("l1", false));
		assertEquals(View.GONE, Bomda.adView.getVisibility());
		// no full-screen ad after the first level
		assertTrue(Bomda.fullScreenAd.isLoaded());
	}

	@Test
	public void losingWhenErrorsRunOut() {
		play(0);
		// Three wrong pairs use up the three errors allowed.
		for (int i = 0; i < 3; i++) answer(false);
		assertEquals(0, user_errors);
		assertTrue(host.waitMode(GameModes.LEVEL_LOSE));
		assertTrue(host.waitUntil(() -> liveBars() == 0));
		assertDrawn(GameModes.MENU_LEVELS);
		assertFalse(menu_btns[1].enabled);
		// A lost level saves nothing, so level 1 stays locked.
		assertFalse(prefs().contains("l1"));
	}

	@Test
	public void backKeyLeavesPlayThenLevelSelect() {
		play(0);
		assertTrue(host.back());
		assertDrawn(GameModes.MENU_LEVELS);
		assertTrue(host.back());
		assertDrawn(GameModes.MENU);
		host.back();
		host.waitMs(300);
		// A third back at the menu changes nothing: keyCode returns to -1 and the menu stays.
		assertEquals(-1, keyCode);
		assertEquals(GameModes.MENU, game_mode);
	}

	@Test
	public void surfaceGoneStopsDrawingAndBackResumesTheSameScreen() {
		// gone while the logo screen still loads, before the sound pool exists
		host = new Host(Host.WIDE);
		host.surface(false);
		host.surface(true);
		assertDrawn(GameModes.MENU);
		play(0);
		// With the activity paused and the surface gone, a tap leaves the bar unselected.
		host.controller.pause();
		host.surface(false);
		int words = user_words;
		tapBar(bars[0]);
		host.waitMs(500);
		assertEquals(BarStates.NORMAL, bars[0].state);
		host.surface(true);
		host.controller.resume();
		// Once the surface and activity are back, the held tap selects the bar on the same screen,
		// with no word lost.
		assertTrue(host.waitUntil(() -> bars[0].state == BarStates.SELECTED));
		assertEquals(GameModes.WAIT_ANSWER, game_mode);
		assertEquals(words, user_words);
	}
}

/*
 * Checks the built-in word data: every answer decodes to known letters, and every question is
 * capital Cyrillic text with an even number of answers. Also checks that the longest levels fill
 * their boards without repeats.
 */
package free.intuition.com;

import static free.intuition.com.IntuitionActivity.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class DataTest extends GameTest {

	@Test
	public void answersAndQuestionsAreReadable() {
		start(Host.WIDE);
		String letters = new String(buks);
		for (long word : otv) {
			String text = host.activity.DecodeBinWord(word);
			assertFalse(text.isEmpty());
			for (char c : text.toCharArray()) assertTrue(text, letters.indexOf(c) >= 0);
		}
		// vop_ndx holds each question's last answer index, so the last question ends the answer
		// array.
		assertEquals(otv.length - 1, vop_ndx[vop.length - 1]);
		for (int i = 0; i < vop.length; i++) {
			assertTrue(vop[i], vop[i].matches("[\u0410-\u042f ]+"));
			// A question's answer count is its end minus the previous end, with -1 before the
			// first: ends 3 and 7 give 4 and 4.
			assertEquals(0, (vop_ndx[i] - (i == 0 ? -1 : vop_ndx[i - 1])) % 2);
		}
	}

	@Test
	public void longestLevelOfEachPanelFillsItsBoard() {
		prefs().edit().putBoolean("l7", true).putBoolean("l15", true).commit();
		for (int button : new int[] {7, 15}) {
			play(button);
			assertEquals(20, col_bars);
			assertEquals(40, buffer_size);
			for (int i = 0; i < buffer_size; i++) {
				assertTrue(buffer[i].state > 0);
				if (button == 7) assertEquals(0, vop_diff[buffer[i].vop]);
				for (int j = 0; j < buffer_size; j++) {
					int a = buffer[i].vop, b = buffer[j].vop;
					assertTrue(a == b || vop_cat[a] == 0 || vop_cat[a] != vop_cat[b]);
					assertTrue(i == j || buffer[i].otv != buffer[j].otv);
				}
			}
			for (int i = 0; i < col_bars; i++) assertEquals(2, bars[i].buf_elem.state);
		}
	}
}

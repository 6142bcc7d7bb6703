/*
 * Checks the ads through the local ad classes: a banner and a full-screen ad around play, and ad
 * settings that are fetched from a local settings server, stored, and used at the next start.
 */
package free.intuition.com;

import static free.intuition.com.IntuitionActivity.*;
import static org.junit.Assert.*;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import settings.SettingsServer;

public class AdsTest extends GameTest {

	@Test
	public void bannerShowsInPlayAndFullScreenAdAfterAWin() {
		play(8);
		assertTrue(host.waitUntil(() -> Bomda.adView.getVisibility() == View.VISIBLE));
		assertTrue(Bomda.fullScreenAd.isLoaded());
		bmd.setTransparentBanner(700);
		assertTrue(host.waitUntil(() -> Bomda.adView.getAnimation() == Bomda.trans_animation));
		assertEquals(700, Bomda.trans_animation.getDuration());
		while (user_words > 0) answer(true);
		assertDrawn(GameModes.MENU_LEVELS);
		assertEquals(View.GONE, Bomda.adView.getVisibility());
		// InterstitialAd.show clears loaded, so false here means the ad was shown after the win.
		assertFalse(Bomda.fullScreenAd.isLoaded());
		assertTrue(menu_btns[9].enabled);
	}

	@Test
	public void settingsAreFetchedStoredAndUsedAtTheNextStart() throws Exception {
		// Drops GameTest's unexpired date so that this start fetches the settings.
		prefs().edit().clear().commit();
		// Of the three served lines, only this package's line is stored.
		HttpServer server = SettingsServer.start(Integer.getInteger("http.proxyPort"),
				"other.game\t3\tx0\tx1\t1\t1\nfree.intuition.com\t7\tbanner-7\tfull-7\t0\t1\nlast.game\t5\ty0\ty1\t1\t1\n");
		try {
			start(Host.WIDE);
			assertTrue(host.waitUntil(() -> prefs().contains("bomda_date")));
		} finally {
			server.stop(0);
		}
		assertEquals("banner-7", prefs().getString("bomda0", null));
		assertEquals("full-7", prefs().getString("bomda1", null));
		assertEquals("0", prefs().getString("bomda2", null));
		assertEquals("1", prefs().getString("bomda3", null));
		Calendar next = new GregorianCalendar();
		next.add(Calendar.DATE, 7);
		// The stored next-fetch date is year*1000 plus the day of the year, seven days on: day 40
		// of year Y gives Y*1000+47.
		assertEquals(next.get(Calendar.YEAR) * 1000 + next.get(Calendar.DAY_OF_YEAR), prefs().getInt("bomda_date", 0));

		start(Host.WIDE);
		// With stored types 0 and 1, no banner view is made, so the layout holds only the game's
		// surface.
		assertArrayEquals(new int[] {0, 1}, Bomda.bmd_typ);
		assertNull(Bomda.adView);
		assertEquals(1, rl.getChildCount());
		assertEquals("full-7", Bomda.bmd_id[1]);
		openLevels();
		tapButton(0);
		assertTrue(host.waitMode(GameModes.WAIT_ANSWER));
		assertTrue(host.waitUntil(() -> Bomda.fullScreenAd.isLoaded()));
	}
}

package free.intuition.com;

import static org.junit.Assert.*;

import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Host host;

	@After
	public void stop() {
		if (host != null) host.surface(false);
	}

	@Test
	public void wideScreenHasBanner() {
		host = new Host(Host.WIDE);
		assertNotNull(IntuitionActivity.bmd);
		assertTrue(host.waitMode(IntuitionActivity.GameModes.MENU));
		RelativeLayout rl = (RelativeLayout) IntuitionActivity.rl;
		assertSame(IntuitionActivity.MSV, rl.getChildAt(0));
		assertSame(Bomda.adView, rl.getChildAt(1));
	}
}

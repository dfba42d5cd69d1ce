/*
 * Checks the main menu on a fresh Robolectric host. Each test builds a 1280x720 host and draws 40
 * frames so the menu is up. It then taps buttons where the menu lays them out and reads the menu's
 * private label array by reflection to see which set of buttons is shown.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import robohost.Host;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private Host host;

	@Before
	public void start() {
		host = new Host(1280, 720);
		host.frames(40);
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * The same menu object is read again after each tap: the test expects its labels to change
	 * without a new screen appearing.
	 */
	static String[] items(ScreenMainMenu menu) throws Exception {
		Field f = ScreenMainMenu.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return (String[]) f.get(menu);
	}

	/** Taps the menu button at index i (0-based, from the top) where ScreenMainMenu draws it. */
	static void tapButton(Host host, int i) {
		Util u = host.util;
		// gx is a quarter of the screen width left of centre. gy starts at 0.65 of the half height
		// and steps 38 dp down per button, so i = 0 lands 38 dp below that line.
		float gx = -u.GL_HALF_WIDTH / 2, gy = u.GL_HALF_HEIGHT * 0.65f - (i + 1) * 38 * u.GL_PER_DP2;
		// Converts GL coordinates to pixels: x maps from -half..half to 0..width, and y is flipped
		// because pixel rows grow downward.
		host.tap((gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH, u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT);
	}

	@Test
	public void newGameOpensTheSubmenuAndBackReturns() throws Exception {
		assertTrue(host.util.screen instanceof ScreenMainMenu);
		ScreenMainMenu menu = (ScreenMainMenu) host.util.screen;
		assertArrayEquals(new String[] {"New Game", "Load Game", "Achievements", "Craft", "Quit"}, items(menu));

		tapButton(host, 0);
		assertArrayEquals(new String[] {"Tutorial", "Free Play", "Survival Easy", "Survival Hard", "Back"}, items(menu));
		assertTrue(ShadowLog.getLogsForTag("touch").stream().anyMatch(l -> l.msg.equals("New Game")));

		tapButton(host, 4);
		assertArrayEquals(new String[] {"New Game", "Load Game", "Achievements", "Craft", "Quit"}, items(menu));
	}
}

/*
 * Covers the screens around the game: the version notice, menu states, back-key handling, camera
 * controls, the stats panel, the shop, game-services sign-in and sound. start() clears the static
 * achievement and event records in Games before building a 1280x720 host. Taps aim at GL points
 * converted with pixelX and pixelY, and drag holds the finger for a chosen number of frames.
 * Several tests restart the host to check what survives in files.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import robohost.Host;

/** Jobs 2-4, 12, 28-31: version notice, main menu, back key, camera, stats panel, shop, game services, sound. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
	private Host host;

	static Host start() {
		// These records are static and outlive a host, so each start clears them to keep counts
		// per test.
		Games.Achievements.steps.clear();
		Games.Achievements.unlocked.clear();
		Games.Events.counts.clear();
		Host host = new Host(1280, 720);
		host.frames(40);
		return host;
	}

	@After
	public void stop() {
		// A gms.player value set by one test must not reach the next.
		System.clearProperty("gms.player");
		if (host != null) host.stop();
	}

	/** Taps the GL point (gx, gy) of the flat UI. */
	static void tapGl(Host host, float gx, float gy) {
		Util u = host.util;
		host.tap(pixelX(u, gx), pixelY(u, gy));
	}

	static float pixelX(Util u, float gx) {
		// GL x from -half to +half maps to pixels 0 to SCREEN_WIDTH, so gx 0 gives the centre
		// column.
		return (gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH;
	}

	static float pixelY(Util u, float gy) {
		// The y axis is flipped: gy at +half is pixel row 0.
		return u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT;
	}

	/** Taps the main-menu button with this label. */
	static void tapItem(Host host, String label) throws Exception {
		// Looks the label up among those the menu currently shows, so it works whichever set of
		// items is up.
		int i = Arrays.asList(MainMenuTest.items((ScreenMainMenu) host.util.screen)).indexOf(label);
		assertTrue(label, i >= 0);
		MainMenuTest.tapButton(host, i);
	}

	/**
	 * frames sets how long the finger stays at (x + dx, y + dy) before it is lifted.
	 */
	static void drag(Host host, float x, float y, float dx, float dy, int frames) {
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.frames(2);
		host.touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		host.frames(frames);
		host.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		host.frames(2);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void versionFileIsWrittenAndAnOlderVersionClearsCaches() throws Exception {
		host = start();
		// A first start writes the current version and shows no update notice.
		assertEquals("version:1.1\n", read(host.app.getFileStreamPath("gameinfo.ini")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		host.stop();

		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Every file gets the older version text, so the cache files exist and gameinfo.ini
		// reports 1.0.
		for (String name : new String[] {"gameinfo.ini", "a.objbin", "chunk.bin", "sav.mine.bin"}) {
			OutputStream out = ctx.openFileOutput(name, 0);
			out.write("version:1.0\n".getBytes());
			out.close();
		}
		host = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("KingdomCraft Updated: 1.1", shadowOf(dialog).getTitle());
		// On an update, cache files are deleted and save files are kept.
		assertFalse(ctx.getFileStreamPath("a.objbin").exists());
		assertFalse(ctx.getFileStreamPath("chunk.bin").exists());
		assertTrue(ctx.getFileStreamPath("sav.mine.bin").exists());
		assertEquals("version:1.1\n", read(ctx.getFileStreamPath("gameinfo.ini")));
	}

	@Test
	public void saveAndResumeFollowTheGameInMemoryAndTheDefaultSave() throws Exception {
		host = start();
		GameModesTest.newGame(host, "Free Play");
		host.key(KeyEvent.KEYCODE_BACK);
		// During a game the menu adds Resume Game and Save Game.
		assertArrayEquals(new String[] {"Resume Game", "New Game", "Load Game", "Save Game", "Achievements", "Craft", "Quit"},
				MainMenuTest.items((ScreenMainMenu) host.util.screen));
		tapItem(host, "Resume Game");
		assertNull(host.util.screen);
		host.stop();

		host = start();
		// Stopping the host left the default save behind, so a fresh start offers Resume Game but
		// not Save Game.
		assertTrue(host.app.getFileStreamPath("sav.default.xml").exists());
		assertArrayEquals(new String[] {"Resume Game", "New Game", "Load Game", "Achievements", "Craft", "Quit"},
				MainMenuTest.items((ScreenMainMenu) host.util.screen));

		// After the last death the game-over screen leads to the menu, which offers "Reload Game".
		GameModesTest.newGame(host, "Free Play");
		Util u = host.util;
		host.frames(1);
		// Game over is forced by setting the screen directly.
		u.screen = new ScreenGameOver(u);
		host.frames(10);
		// The game-over button sits 104 dp right of 0.8 half-widths left of centre, and 132 dp
		// below half the half height.
		tapGl(host, -0.8f * u.GL_HALF_WIDTH + 104 * u.GL_PER_DP2, 0.5f * u.GL_HALF_HEIGHT - 132 * u.GL_PER_DP2);
		assertEquals("Reload Game", MainMenuTest.items((ScreenMainMenu) host.util.screen)[0]);
	}

	@Test
	public void backKeyOpensAndClosesTheMenuAndTogglesDebugMode() throws Exception {
		host = start();
		// Back on the start menu closes it, and back again reopens it.
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.util.screen);
		assertFalse(host.util.debugMode);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.util.screen instanceof ScreenMainMenu);

		PanalGameStats stats = host.util.stats;
		// The key sequence 25, 25, 25, 24, 24 followed by back closes the menu, turns debug mode
		// on and replaces the stats panel.
		for (int key : new int[] {25, 25, 25, 24, 24, KeyEvent.KEYCODE_BACK}) host.key(key);
		assertNull(host.util.screen);
		assertTrue(host.util.debugMode);
		assertEquals("Debug mode:true", ShadowToast.getTextOfLatestToast());
		assertNotSame(stats, host.util.stats);
	}

	@Test
	public void cameraPansTurnsTiltsRaisesLowersAndGoesToTheSelected() throws Exception {
		host = start();
		GameModesTest.newGame(host, "Free Play");
		Util u = host.util;
		CameraControls c = u.camera;
		float x = c.x, y = c.y, turn = c.rotateZ, tilt = c.rotatePan;
		long drawn = Util.TIME;
		// A 40-pixel drag on the movement stick, held for 10 frames, moves the camera.
		drag(host, pixelX(u, c.moveRegionX), pixelY(u, c.moveRegionY), 40, 0, 10);
		assertTrue(Math.abs(c.x - x) + Math.abs(c.y - y) > 0.3f);
		// A fast flick lifts the finger far from the stick: it is released all the same.
		host.touch(MotionEvent.ACTION_DOWN, pixelX(u, c.moveRegionX), pixelY(u, c.moveRegionY));
		host.frames(2);
		host.touch(MotionEvent.ACTION_MOVE, pixelX(u, c.moveRegionX) + 40, pixelY(u, c.moveRegionY));
		host.frames(2);
		host.touch(MotionEvent.ACTION_UP, pixelX(u, c.moveRegionX) + 400, pixelY(u, c.moveRegionY));
		host.frames(2);
		// Five more frames leave x unchanged, which shows the stick was released.
		float stopped = c.x;
		host.frames(5);
		assertEquals(stopped, c.x, 0);
		// Finds the chunk under the camera: -x / 0.06 gives voxels, + 16 restores the offset, / 32
		// gives the chunk index. For example, x = -9.36 gives 156, then 172, then chunk 5.
		Chunk chunk = u.chunks.getChunk(((long) (-c.x / 0.06f) + 16) / 32, ((long) (-c.y / 0.06f) + 16) / 32, 0);
		for (int i = 0; i < 100 && !chunk.prepared; i++) host.frames(1);
		// lastUsed at or after the time noted before the drags shows the chunk has been drawn
		// since then.
		assertTrue(chunk.prepared && chunk.lastUsed >= drawn);

		// A 100 x 40 pixel drag at the screen centre turns 10 degrees and tilts 4 degrees, which
		// is 10 pixels per degree.
		drag(host, 640, 360, 100, 40, 2);
		assertEquals(turn + 10, c.rotateZ, 0.01f);
		assertEquals(tilt + 4, c.rotatePan, 0.01f);

		// The raise and lower arrows sit one 24 dp size left of 36 dp from the right edge. Up is
		// three sizes and down is one size above a 100 dp base.
		float dp = u.GL_PER_DP2, s = 24 * dp, ax = pixelX(u, u.GL_HALF_WIDTH - 36 * dp - s);
		float up = pixelY(u, -u.GL_HALF_HEIGHT + 3 * s + 100 * dp), down = pixelY(u, -u.GL_HALF_HEIGHT + s + 100 * dp);
		float low = c.offsetZ;
		host.touch(MotionEvent.ACTION_DOWN, ax, up);
		host.frames(10);
		host.touch(MotionEvent.ACTION_UP, ax, up);
		host.frames(2);
		float raised = c.offsetZ;
		// offsetZ either rose by more than 0.05 or sits at 0.5.
		assertTrue(raised > low + 0.05f || raised == 0.5f);
		host.frames(5);
		// It stays put once the finger is lifted.
		assertEquals(raised, c.offsetZ, 0.0001f);
		host.touch(MotionEvent.ACTION_DOWN, ax, down);
		host.frames(5);
		host.touch(MotionEvent.ACTION_UP, ax, down);
		assertTrue(c.offsetZ < raised);

		// A peasant is selected (as a tap on him does); the task menu's "goto" brings the camera to him.
		Human h = u.humans.get(0);
		// Selects him through onTouch3d with a hand-built gesture, skipping hit testing.
		h.onTouch3d(u, new GL2Input.GestureEvent(new GL2Input.HitResult(), "stanley", h, 1, 1, h));
		host.frames(12);
		// "goto" sits 110 dp from the right edge and 52 dp above the bottom.
		tapGl(host, u.GL_HALF_WIDTH - 110 * dp, -u.GL_HALF_HEIGHT + 52 * dp);
		GL2Vector at = h.getGlobalVector();
		// "goto" puts the camera 20 voxels off him on each axis, x = -(hx - 20) * 0.06, then
		// resets the turn to 45 and the tilt to -60.
		assertEquals(-(at.x - 20) * 0.06f, c.x, 0.001f);
		assertEquals(-(at.y - 20) * 0.06f, c.y, 0.001f);
		assertEquals(45, c.rotateZ, 0);
		assertEquals(-60, c.rotatePan, 0);
	}

	@Test
	public void shopScrollsAndAnItemStartsABlueprintDrag() throws Exception {
		host = start();
		GameModesTest.newGame(host, "Free Play");
		Util u = host.util;
		float dp = u.GL_PER_DP2;
		host.frames(20); // the task menu slides open
		// The same spot as Build2, the first of three menu buttons when nothing is selected.
		tapGl(host, u.GL_HALF_WIDTH - 36 * dp - 3 * 62 * dp, -u.GL_HALF_HEIGHT + 52 * dp);
		assertTrue(u.screen instanceof Shop);
		Shop shop = (Shop) u.screen;

		// A drag to the left over the labels scrolls the row to its end.
		drag(host, 1000, pixelY(u, 60 * dp), -400, 0, 2);
		float offset = (Float) GameModesTest.field(shop, "offsetX");
		assertTrue(offset < -0.1f);
		// At the end of the row only the left arrow shows.
		assertFalse((Boolean) GameModesTest.field(shop, "arrowRight"));
		assertTrue((Boolean) GameModesTest.field(shop, "arrowLeft"));

		// Touching the fourth item (the platform) takes it out of the shop as a blueprint.
		host.touch(MotionEvent.ACTION_DOWN, pixelX(u, -u.GL_HALF_WIDTH + 86 * dp + offset + 3 * 1.3f * 120 * dp), pixelY(u, -46 * dp));
		host.frames(2);
		assertNull(u.screen);
		assertEquals("platform", u.menu.newMenuIcon.objname);
		// The blueprint now follows the finger across the chunks.
		assertTrue(u.menu.newBluePrint != null && u.chunks.handleMove);
	}

	@Test
	public void statsPanelTapCollapsesExpandsAndSkipsTimeInDebugMode() throws Exception {
		host = start();
		GameModesTest.newGame(host, "Survival Easy");
		Util u = host.util;
		// Survival Easy's first wave is about 480 s away.
		assertEquals(480, u.waveSecondsLeft, 2);
		// The panel header sits 60 dp in from the left and 17 dp down from the top.
		float gx = -u.GL_HALF_WIDTH + 60 * u.GL_PER_DP2, gy = u.GL_HALF_HEIGHT - 17 * u.GL_PER_DP2;
		tapGl(host, gx, gy);
		assertFalse(u.stats.expanded);
		tapGl(host, gx, gy);
		assertTrue(u.stats.expanded);

		host.key(KeyEvent.KEYCODE_BACK);
		for (int key : new int[] {25, 25, 25, 24, 24, KeyEvent.KEYCODE_BACK}) host.key(key);
		int left = u.waveSecondsLeft;
		// In debug mode, a tap one 34 dp row lower skips 60 s of wave time, and the panel stays
		// expanded.
		tapGl(host, gx, gy - 34 * u.GL_PER_DP2);
		assertEquals(left - 60, u.waveSecondsLeft, 2);
		assertTrue(u.stats.expanded);
		// The spawn map is drawn in the last minute before a wave.
		u.waveSecondsLeft = 30;
		host.frames(2);
	}

	@Test
	public void gameServicesSignInOutAchievementsAndEvents() throws Exception {
		host = start();
		App app = host.app;
		assertTrue(app.mGoogleApiClient.isConnected());
		assertEquals("Local Player", app.displayName);
		// Sent to the background and back, the app signs in again.
		host.controller.pause().stop();
		host.controller.restart().resume();
		host.frames(1);
		assertTrue(app.mGoogleApiClient.isConnected());

		tapItem(host, "Achievements");
		// Achievements opens the services' view for a result.
		assertEquals(Achievements.ACTION_VIEW, shadowOf(app).getNextStartedActivityForResult().intent.getAction());

		Util u = host.util;
		// The sign-in button at the bottom right toggles the connection.
		float sx = u.GL_HALF_WIDTH - 18 * u.GL_PER_DP2, sy = -u.GL_HALF_HEIGHT + 28 * u.GL_PER_DP2;
		tapGl(host, sx, sy);
		assertFalse(app.mGoogleApiClient.isConnected());
		tapItem(host, "Achievements");
		assertEquals("You are not connected to Google Play", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		// The gms.player property supplies the player's name; the assertion shows it is trimmed,
		// single-spaced and capitalised.
		System.setProperty("gms.player", " jane  DOE");
		tapGl(host, sx, sy);
		assertTrue(app.mGoogleApiClient.isConnected());
		assertEquals("Jane Doe", app.displayName);

		GameModesTest.newGame(host, "Survival Hard");
		// Starting Survival Hard records one count of its event.
		assertEquals(Integer.valueOf(1), Games.Events.counts.get(app.getString(R.string.event_survival_hard_started)));

		// The player declines sign-in: the next start does not connect.
		app.onActivityResult(App.INTENT_SIGN_IN, Activity.RESULT_CANCELED, null);
		host.stop();
		host = start();
		assertFalse(host.app.mGoogleApiClient.isConnected());
	}

	@Test
	public void soundPlaysEffectsAndMusicAndQuitDisposesThem() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports a 1000 ms length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// only this app's music thread: those of earlier tests' apps may still be fading
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			if (host != null && Thread.currentThread() == host.util.sound.music) players.add(shadow);
		});
		host = start();
		Util u = host.util;
		// The device reports the clip as loaded.
		shadowOf(u.sound.soundPool).notifyResourceLoaded(R.raw.knock, true);
		tapItem(host, "New Game");
		// Starting a new game plays the knock clip.
		assertTrue(shadowOf(u.sound.soundPool).wasResourcePlayed(R.raw.knock));

		// Over the empty world (no ground) the camera hears the sea.
		host.key(KeyEvent.KEYCODE_BACK);
		drag(host, pixelX(u, u.camera.moveRegionX), pixelY(u, u.camera.moveRegionY), 40, 0, 3);
		// Waits up to 5 s for the music thread's player to actually start.
		for (int i = 0; i < 50 && (players.isEmpty() || !players.get(0).isReallyPlaying()); i++) Thread.sleep(100);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		Sound sound = u.sound;
		host.key(KeyEvent.KEYCODE_BACK);
		tapItem(host, "Quit");
		assertTrue(host.app.isFinishing());
		// Quitting sets the sound pool to null.
		assertNull(sound.soundPool);
		// The music player reaches END within about 2 s.
		for (int i = 0; i < 20 && players.get(0).getState() != ShadowMediaPlayer.State.END; i++) Thread.sleep(100);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}

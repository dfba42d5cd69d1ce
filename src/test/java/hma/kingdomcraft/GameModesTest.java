package hma.kingdomcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectTree;
import hma.kingdomcraft.objects.ObjectWorkplace;
import hma.kingdomcraft.objects.ParticleObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import robohost.Host;

/** Free Play, Survival and Tutorial from the New Game submenu, each played, pause-saved and resumed. */
@RunWith(RobolectricTestRunner.class)
public class GameModesTest {
	Host host;

	@After
	public void stop() {
		host.stop();
	}

	/** A fresh start of the app, up to the main menu. */
	static Host start() {
		Host host = new Host(1280, 720);
		host.frames(40);
		return host;
	}

	/** Taps the main-menu entry with this label where ScreenMainMenu draws it; one frame handles the tap. */
	static void pick(Host host, String label) throws Exception {
		int i = Arrays.asList(MainMenuTest.items((ScreenMainMenu) host.util.screen)).indexOf(label);
		assertTrue(label, i >= 0);
		Util u = host.util;
		float gx = -u.GL_HALF_WIDTH / 2, gy = u.GL_HALF_HEIGHT * 0.65f - (i + 1) * 38 * u.GL_PER_DP2;
		float x = (gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH, y = u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT;
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		host.frames(2);
		host.touch(MotionEvent.ACTION_UP, x, y);
		host.frames(1);
	}

	static long loads() {
		return ShadowLog.getLogsForTag("SaveSystem").stream().filter(l -> l.msg.equals("Loaded")).count();
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs action, then waits without drawing a frame until SaveSystem's loader thread has loaded a game. */
	static void loading(Step action) throws Exception {
		long n = loads();
		action.run();
		for (int t = 0; t < 600 && loads() == n; t++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("a game was loaded", n + 1, loads());
	}

	static void newGame(Host host, String mode) throws Exception {
		pick(host, "New Game");
		loading(() -> pick(host, mode));
	}

	/** A platform blueprint from the shop, dragged onto the ground and dropped there. */
	static BluePrint blueprint(Util u, String file, String part, int x, int y) {
		BluePrint bp = u.menu.newBluePrint = new BluePrint(u, u.getObject(file, part));
		bp.onDrag(u, x, y, 9);
		bp.created -= 1000; // a drop, not a tap
		bp.drop(u);
		return bp;
	}

	/**
	 * Play changes the map: a peasant walks off, another becomes a lumberjack, a tree is felled
	 * into logs, a platform is built and stocked and another is laid out.
	 */
	static void play(Host host) {
		Util u = host.util;
		Human h = u.humans.get(0);
		h.actionWalkTo(u, new GL2Vector(177, 183, 10), false, null);
		List<ChunkObject> grown = u.chunks.universalGetObjects(o -> o instanceof ObjectTree && ((ObjectTree) o).scale > 0.5f);
		ObjectTree tree = (ObjectTree) grown.get(0);
		// another peasant is sent to chop a tree, as a tap on it does: he becomes a lumberjack
		u.humans.get(1).onTouch3d(u, new GL2Input.GestureEvent(new GL2Input.HitResult(), "tree", null, 1, 1, grown.get(1)));
		assertEquals(1, u.workplaces.get(u.workplaces.size() - 1).workForce.size());
		for (int i = 0; i < 3; i++) tree.fellTree(u, h);
		BluePrint site = blueprint(u, "container.obj", "platform", 176, 189);
		site.needWood = 0;
		site.build(u); // as the last delivery of wood does
		u.platforms.get(0).resourceAdd(u, ObjectPlatform.RESOURCE_BRICK);
		blueprint(u, "container.obj", "platform", 170, 192); // one more, across chunks k5,5 and k5,6
		for (int i = 0; i < 400 && (tree.parent != null || h.getTarget() != null); i++) host.frames(1);
		assertNull("tree felled", tree.parent);
		assertEquals(new GL2Vector(177, 183, 10).toString(), h.getGlobalVector().toString());
		assertEquals(2, u.chunks.universalGetObjects(o -> o instanceof ObjectLog).size());
	}

	/** What a saved game must bring back: every saved object, the terrain and the game's state. */
	static List<String> world(Util u) {
		List<String> w = new ArrayList<>();
		for (ChunkObject o : u.chunks.universalGetObjects(o -> !(o instanceof ParticleObject))) {
			String s = o.getClass().getSimpleName() + " " + o.getGlobalVector().toString(2) + " " + o.health;
			if (o instanceof Human) s += " " + ((Human) o).fullname + " " + ((Human) o).task;
			if (o instanceof ObjectTree) s += " " + ((ObjectTree) o).scale;
			if (o instanceof BluePrint) s += " " + ((BluePrint) o).needWood + " " + u.bluePrints.contains(o);
			if (o instanceof ObjectPlatform) s += " " + ((ObjectPlatform) o).hasResource(ObjectPlatform.RESOURCE_BRICK);
			if (o instanceof ObjectWorkplace) s += " " + ((ObjectWorkplace) o).workType + " " + ((ObjectWorkplace) o).workForce.size();
			w.add(s);
		}
		Collections.sort(w);
		for (int x = 4; x < 7; x++)
			for (int y = 4; y < 7; y++) w.add(x + "," + y + ":" + Arrays.hashCode(u.chunks.getChunk(x, y, 0).grid));
		w.add(u.gameType + " wave " + u.waveNumber + " " + u.waveSecondsLeft + " " + u.waveOgreCount + " humans " + u.humans.size()
				+ " warriors " + u.warriors.size() + " ogres " + u.ogres.size() + " resources " + u.resources.size()
				+ " platforms " + u.platforms.size() + " workplaces " + u.workplaces.size() + " tutorial " + (u.tutorial != null));
		return w;
	}

	/**
	 * The app is paused (which saves "default") and started again; "Resume Game" must bring back
	 * the same world.
	 */
	void pauseAndResume() throws Exception {
		List<String> before = world(host.util);
		host.stop();
		host = start();
		loading(() -> pick(host, "Resume Game"));
		assertNull(host.util.screen);
		assertEquals(before, world(host.util));
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void freePlayLoadsMap2AndResumesAfterPause() throws Exception {
		host = start();
		newGame(host, "Free Play");
		Util u = host.util;
		assertNull("loading screen gone", u.screen);
		assertEquals("freeplay", u.gameType);
		assertEquals(3, u.humans.size());
		assertTrue(u.chunks.universalGetObjects(o -> o instanceof ObjectTree).size() > 4);
		assertEquals(1, u.workplaces.size());
		assertEquals(2, u.workplaces.get(0).workType);
		assertEquals("mine.obj", u.workplaces.get(0).object.filename);
		assertEquals(-1, u.waveSecondsLeft);
		play(host);
		pauseAndResume();
	}

	@Test
	public void survivalCountsDownAndSpawnsWaves() throws Exception {
		host = start();
		newGame(host, "Survival Easy");
		Util u = host.util;
		assertEquals("survivaleasy", u.gameType);
		assertEquals(3, u.humans.size());
		assertEquals(new GL2Vector(172, 183, 10).toString(), u.warriors.get(0).getGlobalVector().toString());
		int left = u.waveSecondsLeft;
		assertTrue(left <= 480 && left > 470);
		for (int i = 0; i < 200 && u.waveSecondsLeft == left; i++) host.frames(1);
		assertEquals(left - 1, u.waveSecondsLeft);
		u.waveSecondsLeft = 1;
		u.waveNextSecond = 0;
		host.frames(1);
		assertEquals(2, u.waveNumber);
		assertEquals(7 * 60, u.waveSecondsLeft);
		assertEquals(2, u.ogres.size());
		play(host);
		pauseAndResume();

		host.key(KeyEvent.KEYCODE_BACK);
		newGame(host, "Survival Hard");
		u = host.util;
		assertEquals("survivalhard", u.gameType);
		assertEquals(300, u.waveSecondsLeft);
		assertEquals(1, u.waveNumber);
		assertEquals(0, u.warriors.size());
		assertEquals(0, u.ogres.size());
	}

	@Test
	public void tutorialStartsOnMap2() throws Exception {
		host = start();
		newGame(host, "Tutorial");
		Util u = host.util;
		assertNotNull(u.tutorial);
		assertEquals("freeplay", u.gameType);
		assertEquals(3, u.humans.size());
		assertEquals(-13.27f, u.camera.x, 0.001f);
		// the welcome message in the middle of the screen is tapped: the tutorial moves on a step
		host.tap(640, 360);
		assertEquals(1, field(u.tutorial, "subtask"));
		play(host);
		pauseAndResume();
		assertEquals(1, field(host.util.tutorial, "subtask"));
	}
}

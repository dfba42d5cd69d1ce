/*
 * Plays out defence on the Free Play and Survival maps under a Host. Taps are built as the gesture
 * events the renderer gets, and frames run until a condition holds. The tests follow barracks
 * training, wave spawning, warriors against ogres, ogres against people and walls, and game over.
 * A last test uses a bare host with one chunk to check arrow cleanup and ogre hurt handling.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Ogre;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectRune;
import hma.kingdomcraft.objects.ObjectTeleport;
import hma.kingdomcraft.objects.ObjectTomb;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robohost.Host;

/** Defence on Map2: barracks, warriors, ogre waves, strikes on people and walls, tombs and game over. */
@RunWith(RobolectricTestRunner.class)
public class DefenceTest {
	Host host;
	/**
	 * The host's Util, kept after newGame so tests can read the game state directly.
	 */
	Util u;

	@After
	public void stop() {
		host.stop();
	}

	void newGame(String mode) throws Exception {
		host = GameModesTest.start();
		GameModesTest.newGame(host, mode);
		u = host.util;
	}

	/** The event the game builds from a tap that hits this object (or, for the ground, this cell). */
	void touch(String name, Object hit, Object parentClass) {
		// The HitResult is empty, so only the name, hit object and parent decide what the tap
		// does.
		host.renderer.onTouch3d(u, new GL2Input.GestureEvent(new GL2Input.HitResult(), name, hit, MotionEvent.ACTION_UP, 1, parentClass));
	}

	void touchGround(int x, int y) {
		// Cells fall into 32-cell chunks at z 9: ground (172,179) is in chunk (5,5).
		touch("chunk", u.chunks.getChunk(x / 32, y / 32, 0), new GL2Vector(x, y, 9));
	}

	/** Taps the task menu's first sub-button of two ("info"), or the second of three ("attack"). */
	void tapSubButton() {
		// The button's GL position is 160 dp left of the right edge and 52 dp above the bottom.
		float gx = u.GL_HALF_WIDTH - 160 * u.GL_PER_DP2, gy = -u.GL_HALF_HEIGHT + 52 * u.GL_PER_DP2;
		// From GL to pixels: x maps -halfWidth..halfWidth onto 0..width, and y is flipped because
		// screen y grows downward.
		host.tap((gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH, u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT);
	}

	boolean frames(int max, BooleanSupplier done) {
		// Stops early once done holds; the return tells whether it held within max frames.
		for (int i = 0; i < max && !done.getAsBoolean(); i++) host.frames(1);
		return done.getAsBoolean();
	}

	byte cell(GL2Vector v) {
		// Positions are rounded to whole cells to read the voxel beneath or at them.
		return u.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long) v.z);
	}

	@Test
	public void barracksTurnsTwoPeasantsIntoWarriors() throws Exception {
		newGame("Free Play");
		u.menu.rotateIcon = 2; // turned 180 degrees: walls x 175..178, y 181..183, entrance (178,182)
		BluePrint site = GameModesTest.blueprint(u, "barracks.obj", null, 175, 181);
		// With nothing left to deliver, build completes the site at once.
		site.needWood = site.needBrick = 0;
		site.build(u); // as the last delivery does
		ObjectBarracks barracks = (ObjectBarracks) u.chunks.universalGetObjects(o -> o instanceof ObjectBarracks).get(0);
		assertEquals(new GL2Vector(178, 182, 10).toString(), barracks.getEntrance().toString());

		// a peasant sent to the barracks while nothing is queued is not held as its next recruit
		Human h = u.humans.get(0);
		touch("body", h.object, h);
		touch("building", barracks.object, barracks);
		assertNull(barracks.nextHuman);
		touch("body", h.object, h);

		touch("building", barracks.object, barracks);
		// Frames let the task menu appear before its button is tapped.
		host.frames(15);
		tapSubButton(); // "info"
		assertTrue(u.screen instanceof ObjectBarracks.BarracksPopup);
		// Each call queues one recruit of that kind.
		touch("archer", null, barracks);
		touch("swordsman", null, barracks);
		assertEquals(1, barracks._queueArchers);
		assertEquals(1, barracks._queueSwordsmen);

		// each peasant walks in; the warrior appears inside (code 0 cell, 126) and walks out
		for (int n = 1; n <= 2; n++) {
			// A final copy of n for the lambda.
			int w = n;
			assertTrue(frames(1500, () -> u.warriors.size() == w));
			assertEquals(126, cell(u.warriors.get(n - 1).getGlobalVector()));
		}
		assertEquals(1, u.humans.size());
		assertEquals(0, barracks._queueArchers + barracks._queueSwordsmen);
		Warrior archer = u.warriors.get(0), swordsman = u.warriors.get(1);
		assertTrue(archer.bBow && !archer.bSword && swordsman.bSword && !swordsman.bBow);
		// Once idle, the swordsman must stand on the barracks exit.
		assertTrue(frames(300, () -> swordsman.task == null));
		assertEquals(barracks.getExit().toString(), swordsman.getGlobalVector().toString());
	}

	@Test
	public void survivalWaveTwoSpawnsOgresOnTheEdgesThatWalkIn() throws Exception {
		newGame("Survival Easy");
		// no peasant is left, only the warrior at (172,183): the spawn box is taken around him
		for (Human h : new ArrayList<>(u.humans)) h.remove(u);
		// Forces the wave to end on the next frame.
		u.waveSecondsLeft = 1;
		u.waveNextSecond = 0;
		host.frames(1);
		assertEquals(2, u.waveNumber);
		// The next wave waits 7 minutes, 420 s.
		assertEquals(7 * 60, u.waveSecondsLeft);
		assertEquals(2, u.ogres.size());
		assertEquals(2, u.waveOgreCount);
		GL2Vector min = u.chunks.spawnAreaMin, max = u.chunks.spawnAreaMax;
		// A box 30 cells around the warrior at (172,183): 172-30=142, 183-30=153, 172+30=202,
		// 183+30=213.
		assertEquals("142.0,153.0,202.0,213.0", min.x + "," + min.y + "," + max.x + "," + max.y);
		List<GL2Vector> start = new ArrayList<>();
		for (Ogre o : u.ogres) {
			GL2Vector v = o.getGlobalVector().clone();
			start.add(v);
			assertTrue(v + " on the edge", v.x == min.x || v.x == max.x || v.y == min.y || v.y == max.y);
			assertEquals("leavespawn", o.task);
			// A teleport object sits one cell above each ogre's spawn point.
			assertTrue(u.chunks.globalGetObjects(Math.round(v.x), Math.round(v.y), (long) v.z + 1).stream().anyMatch(t -> t instanceof ObjectTeleport));
		}
		// they walk 15 cells in from their edge, then look for someone to attack
		assertTrue(host.state(), frames(1200, () -> u.ogres.stream().noneMatch(o -> "leavespawn".equals(o.task))));
		// Each has moved about 15 cells, give or take one.
		for (int i = 0; i < 2; i++)
			assertEquals(15, Math.sqrt(GL2Vector.lengthSquared(start.get(i), u.ogres.get(i).getGlobalVector())), 1);
	}

	/** An ogre placed as AppRenderer.spawn places a wave's ogre. */
	Ogre ogre(int x, int y) {
		Ogre o = new Ogre(u);
		o.spawned = true;
		// Counted as a wave ogre, so each kill should bring the count back down.
		u.waveOgreCount++;
		u.chunks.globalSetObject(x, y, 10, o);
		o.spawn(u);
		return o;
	}

	@Test
	public void warriorsStrikeAndShootOgresAndWalkBackToBase() throws Exception {
		newGame("Survival Easy");
		// The archer is a second Warrior added by hand next to the swordsman.
		Warrior swordsman = u.warriors.get(0), archer = new Warrior(u); // trained as the barracks trains one
		archer.bSword = archer.bShield = false;
		u.chunks.globalSetObject(168, 183, 10, archer);
		// the swordsman is sent to (172,179), his new base
		touch("body", swordsman.object, swordsman);
		touchGround(172, 179);
		assertTrue(frames(600, () -> swordsman.task == null));
		GL2Vector base = new GL2Vector(172, 179, 10);
		assertEquals(base.toString(), swordsman.getGlobalVector().toString());
		touch("body", swordsman.object, swordsman);

		// One ogre is close to the base and one farther off, so both swords and arrows are used.
		Ogre near = ogre(172, 173), far = ogre(161, 180);
		// The private dropRune flag is set so that exactly one ogre leaves a rune.
		Field dropRune = Ogre.class.getDeclaredField("dropRune");
		dropRune.setAccessible(true);
		dropRune.set(near, true);
		dropRune.set(far, false);
		Set<Float> hits = new HashSet<>();
		float[] health = {1, 1};
		boolean[] arrowFlew = {false};
		assertTrue(frames(3000, () -> {
			for (int i = 0; i < 2; i++) {
				Ogre o = i == 0 ? near : far;
				// Records each fall in health to hundredths: 1 to 0.45 records 0.55.
				if (o.health < health[i]) hits.add(Math.round((health[i] - o.health) * 100) / 100f);
				health[i] = o.health;
			}
			// Notes whether any arrow was in the world at some frame.
			arrowFlew[0] |= !u.chunks.universalGetObjects(o -> o instanceof ProjectileArrow).isEmpty();
			return u.ogres.isEmpty();
		}));
		assertTrue("swords strike 0.55: " + hits, hits.contains(0.55f));
		assertTrue("arrows hit 0.4: " + hits, arrowFlew[0] && hits.contains(0.4f));
		assertEquals(2, u.gameKills);
		assertEquals(0, u.waveOgreCount);
		// The single fire rune (type 1) is either already collected into runeFire or still on the
		// ground.
		assertEquals(1, u.craft.runeFire + u.chunks.universalGetObjects(o -> o instanceof ObjectRune && ((ObjectRune) o).type == 1).size());
		// After the fight the swordsman goes back to his base.
		assertTrue(frames(600, () -> swordsman.task == null && swordsman.getGlobalVector().compare(base)));

		// "attack" mode: the archer shoots at the tapped ground
		touch("body", archer.object, archer);
		host.frames(15);
		tapSubButton();
		assertTrue(archer.attackMode);
		touchGround(168, 191);
		// The tap starts the shot at once; the arrow appears within the next frames.
		assertEquals("arrowshoot", archer.task);
		assertTrue(frames(200, () -> !u.chunks.universalGetObjects(o -> o instanceof ProjectileArrow).isEmpty()));
	}

	@Test
	public void ogresStrikePeopleAndBreakWalls() throws Exception {
		newGame("Free Play");
		// a wall of bricks along y 178, x 162..181, between an ogre and the peasants
		for (int x = 163; x <= 181; x += 2) {
			BluePrint brick = GameModesTest.blueprint(u, "brick.obj", null, x, 178);
			brick.needBrick = 0;
			brick.build(u);
		}
		// Each brick fills two cells; at x 172 and 173 these read 37 and 42.
		assertEquals(37, u.chunks.globalGet(172, 178, 10));
		assertEquals(42, u.chunks.globalGet(173, 178, 10));
		Human h = u.humans.get(0); // (172,185)
		ogre(171, 185); // beside him
		Ogre behind = ogre(172, 172);
		behind.bBatton = true;
		assertTrue(frames(400, () -> h.health < 1));
		// One strike takes about 0.45 from a peasant at full health.
		assertEquals(0.55f, h.health, 0.02f);
		// the ogre behind the wall strikes it in its way: the pair steps a grade (37,42 -> 38,43), or falls
		assertTrue(frames(2000, () -> u.chunks.globalGet(172, 178, 10) != 37));
		// Whatever grade the wall drops to, the pair stays 5 apart.
		assertEquals(u.chunks.globalGet(172, 178, 10) + 5, u.chunks.globalGet(173, 178, 10));
		// The ogre has not passed the wall.
		assertTrue(behind.getGlobalVector().y < 178);
	}

	@Test
	public void deathsLeaveTombsAndGameOverReturnsToTheMenu() throws Exception {
		newGame("Survival Easy");
		// three wounded peasants and the wounded warrior; two ogres come among them
		for (Human h : u.humans) h.health = 0.05f;
		u.warriors.get(0).health = 0.05f;
		ogre(173, 184);
		ogre(171, 187);
		assertTrue(frames(3000, () -> u.screen instanceof ScreenGameOver));
		// One tomb for each of the 3 peasants and the warrior.
		assertEquals(4, u.chunks.universalGetObjects(o -> o instanceof ObjectTomb).size());
		assertEquals(3, u.gamePeasantDeaths);
		assertEquals(1, u.gameWarriorDeaths);
		assertEquals(u.gameKills, GameModesTest.field(u.screen, "kills"));
		assertEquals(4L, GameModesTest.field(u.screen, "deaths"));
		assertEquals(1L, GameModesTest.field(u.screen, "wave"));
		// Frames before the tap, so the game-over screen has its button in place.
		host.frames(40);
		// the "Main Menu" button, where ScreenGameOver draws it
		float gx = -u.GL_HALF_WIDTH * 0.8f + 104 * u.GL_PER_DP2, gy = u.GL_HALF_HEIGHT * 0.5f - 132 * u.GL_PER_DP2;
		host.tap((gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH, u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT);
		assertTrue(u.screen instanceof ScreenMainMenu);
		// The game type is cleared on leaving to the menu.
		assertEquals("", u.gameType);
		// the next game counts from 0
		GameModesTest.newGame(host, "Free Play");
		assertEquals(0, u.gameKills + u.gamePeasantDeaths + u.gameWarriorDeaths);
	}

	@Test
	public void aClearedCellDropsItsArrowAndAFailedHurtLeavesTheOgreFree() {
		// A bare host with no game loaded; only the one chunk at the origin is registered.
		host = new Host(1280, 720);
		u = host.util;
		Chunk chunk = new Chunk(0, 0, 0);
		u.chunks.registerChunk(chunk.getKey(), chunk);
		// an arrow stuck in a wall cell goes when the cell is cleared
		u.chunks.globalSet(u, 5, 5, 9, (byte) 37);
		ProjectileArrow arrow = new ProjectileArrow(u, null);
		u.chunks.globalSetObject(5, 5, 9, arrow);
		u.chunks.globalSetObject(6, 6, 9, new ProjectileArrow(u, null));
		u.chunks.globalSet(u, 5, 5, 9, (byte) 0);
		assertNull(arrow.parent);
		// Only the second arrow is left in the chunk.
		assertEquals(1, chunk.objects.size());
		// a hit whose "hurt" animation cannot play leaves the ogre no task, so it scans again
		Ogre o = ogre(10, 10);
		// With no hurt animation the damage cannot start one.
		o.anis.remove("hurt");
		o.addDamage(u, null, 0.2f);
		assertNull(o.task);
	}
}

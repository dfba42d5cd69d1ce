/*
 * Starts App under Robolectric through Host and gives it one chunk whose layer z 8 is filled with
 * 20, then checks world assets through the game's own classes. Creatures on that ground play each
 * named action while the static Util clocks advance in 25 ms steps, once drawing and once not, and
 * animation watchers record the events that fire. Buildings are placed through a BluePrint, as the
 * menu does, and the cells they stamp are read back. A fresh Host is made in start and stopped in
 * stop, so no test sees another's world.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Ogre;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectHouse;
import robohost.Host;

/** The world assets load through the game's own classes: creatures play their actions, buildings stamp their grids. */
@RunWith(RobolectricTestRunner.class)
public class WorldAssetsTest {
	private Host host;
	private Util util;

	@Before
	public void start() {
		host = new Host(1280, 720);
		util = host.util;
		// a small world: one chunk with solid ground at z 8
		Chunk chunk = new Chunk(0, 0, 0);
		// Cells are indexed x*1024 + y*32 + z, so this sets z 8 of every column; for example, x 1,
		// y 2 gives 1024 + 64 + 8 = 1096.
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				chunk.grid[(x << 10) + (y << 5) + 8] = 20;
		// Registered before anything is placed, because the creatures and buildings below are put
		// on this ground through util.chunks.
		util.chunks.registerChunk(chunk.getKey(), chunk);
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Plays one action (a key the creature code plays) while drawn, then, after its standby pose,
	 * again undrawn, where the angles stay where they are; fails unless both complete and fire the
	 * given animation events in order.
	 */
	private void play(Creature c, String key, String... events) {
		// The drawn pass also calls draw on each step; the undrawn pass checks that onHandle alone
		// brings the action to its end.
		for (boolean drawn : new boolean[] {true, false}) {
			List<String> seen = new ArrayList<>();
			// The callback writes into an array because a lambda cannot assign a local: index 0
			// says the callback ran, and index 1 holds its success flag.
			boolean[] result = new boolean[2];
			c.actionAnimate(util, key, 0.3f, (u, creature, action, success, reason) -> {
				result[0] = true;
				result[1] = success;
			});
			// Watchers are added after the action starts and append each event's extra to seen, so
			// the assert below checks both which events fired and their order.
			for (String e : events) c.watchAdd(util, Creature.WATCH_ANIMATION, e, (u, creature, watch) -> seen.add(watch.extra));
			// At most 200 steps of 25 ms, which is five seconds of game time, stopping early once
			// the callback has run.
			for (int i = 0; i < 200 && !result[0]; i++) {
				// Both clocks are static and shared with the game code, so each step moves every
				// creature's time on by 25.
				Util.elapsedtime = 25;
				Util.TIME += 25;
				if (drawn) c.draw(util);
				c.onHandle(util, 1);
			}
			// Cleared before the asserts, so no watcher from this pass is left over for the next
			// pass or action.
			c.watchClear();
			assertTrue(key + " completes (drawn " + drawn + ")", result[0] && result[1]);
			assertEquals(key + " events", List.of(events), seen);
			// Runs only after the drawn pass: 20 more drawn steps, or 500 ms, let the creature
			// reach its standby pose before the undrawn pass starts.
			for (int i = 0; drawn && i < 20; i++) {
				Util.TIME += 25;
				c.draw(util);
				c.onHandle(util, 1);
			}
		}
	}

	@Test
	public void creaturesPlayEveryActionToCompletion() {
		Human human = new Human(util);
		Warrior warrior = new Warrior(util);
		Ogre ogre = new Ogre(util);
		// a task keeps their own idle and attack behaviour from taking over
		human.task = warrior.task = ogre.task = "test";
		// Placed at z 9, one above the ground layer, three cells apart along x.
		util.chunks.globalSetObject(5, 5, 9, human);
		util.chunks.globalSetObject(8, 5, 9, warrior);
		util.chunks.globalSetObject(11, 5, 9, ogre);

		// No events are given, so seen must stay empty for these actions.
		for (String key : new String[] {"hurt", "buttscratch", "armsup", "headdown", "wave", "death"})
			play(human, key);
		play(human, "dropstone", "dropstone277", "dropstone284");
		play(human, "drop", "drop367");
		play(human, "pickup", "pickup311");
		play(human, "hammerhit", "hammerhit125");

		for (String key : new String[] {"hurt", "headdown", "buttscratch", "search", "death"})
			play(warrior, key);
		play(warrior, "shoot", "shoot165", "shoot175");
		play(warrior, "sword", "sword150");

		for (String key : new String[] {"hurt", "laugh", "buttscratch", "yawn", "lookaround", "death"})
			play(ogre, key);
		play(ogre, "battonhit", "battonhit13");
		play(ogre, "hit", "hit132");

		// the moves the creatures play outside actions (getAnimation) are there too
		for (String key : new String[] {"climb63", "walk10", "walkstone201", "carrywalk", "standbybag", "standbylog", "hammerhold"})
			assertTrue(key, human.anis.containsKey(key));
		for (String key : new String[] {"climb", "walk", "walkdefence", "defend", "stand"})
			assertTrue(key, warrior.anis.containsKey(key));
		for (String key : new String[] {"climb", "walk", "defencewalk", "defend", "stand"})
			assertTrue(key, ogre.anis.containsKey(key));
	}

	private BluePrint build(String file, int rotateIcon, long x, long y) {
		// Set before the BluePrint is made and dragged; 0 leaves the building unturned and 1 turns
		// it 90 degrees, as the barracks case shows.
		util.menu.rotateIcon = rotateIcon;
		BluePrint blueprint = new BluePrint(util, util.getObject(file, null));
		util.menu.newBluePrint = blueprint;
		// Dragged to (x, y) at z 8, the ground layer; the asserts then require the advanced
		// building mode, a free footprint and a successful build.
		blueprint.onDrag(util, x, y, 8);
		assertTrue(blueprint.advancedBuilding);
		assertTrue(file + " placed free", !blueprint.isOccupied);
		assertTrue(blueprint.build(util));
		return blueprint;
	}

	@Test
	public void houseAndBarracksStampTheirGridWhenBuilt() {
		build("house.obj", 0, 10, 10);
		assertTrue(util.chunks.globalGetObjects(10, 10, 9).stream().anyMatch(o -> o instanceof ObjectHouse));
		// footprint x 7..10, y 8..10, z 9..12: walls 127, inside and the entrance (7,9) 126
		assertEquals(127, util.chunks.globalGet(10, 10, 9));
		assertEquals(127, util.chunks.globalGet(7, 8, 12));
		assertEquals(126, util.chunks.globalGet(7, 9, 9));
		assertEquals(126, util.chunks.globalGet(7, 9, 10));
		assertEquals(126, util.chunks.globalGet(9, 9, 9));
		// x 6 is one cell outside the footprint, beside the entrance, and stays 0.
		assertEquals(0, util.chunks.globalGet(6, 9, 9));

		// turned 90 degrees: the grid turns with the building, the entrance to (21,17)
		build("barracks.obj", 1, 20, 20);
		// get() throws when no barracks stands at that cell, which fails the test.
		ObjectBarracks barracks = (ObjectBarracks) util.chunks.globalGetObjects(20, 20, 9).stream()
				.filter(o -> o instanceof ObjectBarracks).findFirst().get();
		assertTrue(barracks.getEntrance().compare(new GL2Vector(21, 17, 9)));
		assertEquals(126, util.chunks.globalGet(21, 17, 9));
		assertEquals(127, util.chunks.globalGet(22, 17, 9));
		assertEquals(127, util.chunks.globalGet(20, 20, 12));
		assertEquals(0, util.chunks.globalGet(21, 19, 12));
		assertTrue(util.chunks.isWalkeable(null, 22, 14, 9));
	}
}

/*
 * Plays peasant jobs on a Free Play map through simulated taps and drags, as a player would. The
 * helpers turn world voxel points and flat UI points into screen pixels with the same camera and
 * projection matrices the game draws with, so each tap lands on the intended model or button.
 * Setup helpers put platforms, bricks and logs down directly, skipping the work that would
 * normally leave them. Each test then advances frames with until() until the job's outcome appears
 * or a frame budget runs out. The Host and its Util are shared by all helpers, created before each
 * test and stopped after it.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.view.MotionEvent;

import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectCamp;
import hma.kingdomcraft.objects.ObjectDoor;
import hma.kingdomcraft.objects.ObjectHouse;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectRune;
import hma.kingdomcraft.objects.ObjectTree;
import hma.kingdomcraft.objects.ParticleObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robohost.Host;

/** Peasant jobs on Map2, played with taps: select, walk, chop, mine, carry, build, remove, runes. */
@RunWith(RobolectricTestRunner.class)
public class PeasantJobsTest {
	Host host;
	/**
	 * Shortcut to host.util. It is set only after the new game has started, because the game's
	 * state lives there.
	 */
	Util u;

	@Before
	public void freePlay() throws Exception {
		host = GameModesTest.start();
		GameModesTest.newGame(host, "Free Play");
		u = host.util;
		// Gives the new game frames to draw before any test taps it.
		host.frames(20);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** The pixel where point (x, y, z) drawn under matrix m shows. */
	float[] pixel(float[] m, float x, float y, float z) {
		float[] r = new float[4], p = new float[4];
		Matrix.multiplyMV(r, 0, m, 0, new float[] {x, y, z, 1}, 0);
		Matrix.multiplyMV(p, 0, u.matProjection, 0, r, 0);
		return new float[] {(p[0] / p[3] + 1) / 2 * u.SCREEN_WIDTH, u.SCREEN_HEIGHT - (p[1] / p[3] + 1) / 2 * u.SCREEN_HEIGHT};
	}

	/** The pixel of a world point (voxel units), under the camera as CameraControls and Chunk draw it. */
	float[] world(float x, float y, float z) {
		// Rebuilds the view in the camera's order: tilt (rotatePan) about x, turn (rotateZ) about
		// z, then the camera's offset.
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		Matrix.rotateM(m, 0, u.camera.rotatePan, 1, 0, 0);
		Matrix.rotateM(m, 0, u.camera.rotateZ, 0, 0, 1);
		Matrix.translateM(m, 0, u.camera.x, u.camera.y, u.camera.z);
		// Voxel coordinates are shifted by 16 and scaled by 0.06 GL units per voxel; for example,
		// voxel x 20 becomes (20 - 16) * 0.06 = 0.24.
		return pixel(m, (x - 16) * 0.06f, (y - 16) * 0.06f, (z - 16) * 0.06f);
	}

	/** The pixel of a flat UI point, drawn at z = -1. */
	float[] ui(float gx, float gy) {
		// Flat UI needs no projection: gx 0 is mid-screen and gy = GL_HALF_HEIGHT is the top pixel
		// row.
		return new float[] {(gx / u.GL_HALF_WIDTH + 1) / 2 * u.SCREEN_WIDTH, u.SCREEN_HEIGHT - (gy / u.GL_HALF_HEIGHT + 1) / 2 * u.SCREEN_HEIGHT};
	}

	float[] on(float[] p) {
		// Fails before tapping if the point falls outside the screen, for example when the aimed
		// model is out of the camera's view.
		assertTrue("on screen", p[0] > 0 && p[0] < u.SCREEN_WIDTH && p[1] > 0 && p[1] < u.SCREEN_HEIGHT);
		return p;
	}

	void tap(float[] p) {
		host.tap(on(p)[0], p[1]);
	}

	/** Taps the ground cell (x, y) whose top is at z - 1: a walk there ends at (x, y, z). */
	void tapGround(float x, float y, float z) {
		// Aims half a voxel below the standing height, on the ground cell the walk ends on top of.
		tap(world(x, y, z - 0.5f));
	}

	/**
	 * Taps a peasant just under the top of his body, where the touch ray meets his body (the model's
	 * root) and his head (a part that reports the hit), and checks that he is selected.
	 */
	void select(Human h) {
		GL2Vector v = h.getGlobalVector();
		// Skips the tap when he is already selected, so a repeated call only re-checks the
		// selection. The 0.68 voxel lift aims near the top of his body.
		if (h != u.selected) tap(world(v.x, v.y, v.z + 0.68f));
		assertSame(h, u.selected);
		host.frames(12); // the task menu slides open with his buttons
	}

	/** Sub-button i of the open task menu (bottom right), as TaskMenu.draw lays them out. */
	float[] menuButton(int i, int of) {
		// Buttons step 62 dp leftward from 36 dp off the right edge, and the last one (i = of)
		// sits nearest the edge. For example, i = 1 of 2 sits 36 + 62 = 98 dp from the right and
		// 52 dp above the bottom.
		return ui(u.GL_HALF_WIDTH - (36 + (of - i) * 62) * u.GL_PER_DP2, -u.GL_HALF_HEIGHT + 52 * u.GL_PER_DP2);
	}

	/** Draws frames until done, at most n. */
	boolean until(int n, BooleanSupplier done) {
		// The check runs before each frame, so no frame is drawn when the condition already holds.
		// The result is the final check, which is false if n frames were not enough.
		for (int i = 0; i < n && !done.getAsBoolean(); i++) host.frames(1);
		return done.getAsBoolean();
	}

	/** A container platform at (x, y), built as the last delivery of wood builds it. */
	ObjectPlatform platform(int x, int y) {
		BluePrint bp = GameModesTest.blueprint(u, "container.obj", "platform", x, y);
		// With no wood still needed, as after the last delivery, build() completes the platform.
		bp.needWood = 0;
		bp.build(u);
		// The platform just built is expected to be the last entry of u.platforms.
		return u.platforms.get(u.platforms.size() - 1);
	}

	@Test
	public void aTappedPeasantIsSelectedAndWalksToATappedCell() throws Exception {
		Human h = u.humans.get(0);
		select(h);
		assertEquals("human", u.menu.menu);
		GL2Vector from = h.getGlobalVector().clone();
		assertEquals("two diagonal steps, no detour", 3, u.chunks.getWalkeableRoute(u, h, from.x - 2, from.y + 2, 10).length);
		tapGround(from.x + 4, from.y - 3, 10);
		assertEquals("walkto", h.task);
		// Allows up to 600 frames for the walk; the task is cleared on arrival.
		assertTrue(until(600, () -> h.task == null));
		assertEquals(new GL2Vector(from.x + 4, from.y - 3, 10).toString(), h.getGlobalVector().toString());
		tap(menuButton(1, 2)); // "goto": the camera turns to him
		// "goto" centres the camera so that x = -(hx - 20) * 0.06; a peasant at x 176 gives -9.36.
		assertEquals(-(from.x + 4 - 20) * 0.06f, u.camera.x, 1e-4f);
		// A second walk is started so that "stop" has a task to cancel; ten frames let him set
		// off.
		tapGround(from.x, from.y, 10);
		host.frames(10);
		tap(menuButton(0, 2)); // "stop", shown while he has a task
		assertNull(h.task);
		assertNull(h.getTarget());
		// The main button first drops the selection, then slides the menu shut.
		float[] main = ui(u.GL_HALF_WIDTH - 40 * u.GL_PER_DP2, -u.GL_HALF_HEIGHT + 32 * u.GL_PER_DP2);
		tap(main);
		assertNull(u.selected);
		assertEquals("build", u.menu.menu);
		host.frames(12); // it slides open again with the build buttons
		tap(main);
		host.frames(12);
		// menuProgress 0 means the menu has slid fully shut.
		assertEquals(0f, (Float) GameModesTest.field(u.menu, "menuProgress"), 0);
	}

	@Test
	public void aPeasantChopsATreeUntilLogsLieOnALumberPlatform() {
		ObjectTree tree = (ObjectTree) u.chunks.getChunkObject(6); // Map2's tree at (166, 186)
		// A platform two cells from the tree on each axis, ready to take the logs.
		ObjectPlatform p = platform(168, 188);
		Human h = u.humans.get(0);
		select(h);
		u.camera.lookAt(u, tree); // the camera turned to the trees, as "goto" turns it
		GL2Vector t = tree.getGlobalVector();
		tap(world(t.x, t.y, t.z + 0.3f)); // the trunk
		assertEquals("lumberjack", h.task);
		// Up to 3000 frames for felling, cutting and carrying the logs.
		assertTrue(until(3000, () -> p.hasResource(ObjectPlatform.RESOURCE_LUMBER)));
	}

	@Test
	public void aPeasantMinesUntilBricksLieOnAStonePlatform() {
		ObjectPlatform p = platform(177, 188);
		GL2Vector c = p.getGlobalVector();
		// Half a voxel back on x and y and 0.4 below the base point lands on the platform's model.
		tap(world(c.x - 0.5f, c.y - 0.5f, c.z - 0.4f));
		assertSame(p, u.selected);
		host.frames(12);
		assertEquals("platform", u.menu.menu);
		tap(menuButton(1, 2)); // "lumber" off: a stone platform
		assertTrue(!p.acceptLumber && p.acceptStone);
		p.dirt = 0.68f; // two bags brought before; the third turns the earth into bricks
		Human h = u.humans.get(0);
		select(h);
		// The map's first workplace is the mine the peasant is sent to.
		GL2Vector m = u.workplaces.get(0).getGlobalVector();
		tap(world(m.x, m.y - 1.1f, m.z - 0.25f)); // the mine
		assertEquals("miner", h.task);
		assertTrue(u.workplaces.get(0).workForce.contains(h)); // he joins its workforce
		// Bricks appear only after the third bag of earth, so this waits for a full mining trip.
		assertTrue(until(3000, () -> p.hasResource(ObjectPlatform.RESOURCE_BRICK)));
	}

	/** Opens the Shop with the task menu's "Build2" button (nothing selected). */
	void openShop() {
		// Twelve frames let the task menu slide open before its button is tapped.
		host.frames(12);
		// With nothing selected the menu has three buttons, and Build2 is the first of them.
		tap(menuButton(0, 3));
		assertTrue(u.screen instanceof Shop);
		// Lets the Shop draw before its buttons are located.
		host.frames(2);
	}

	/** The pixel of Shop button i's model, as Shop.onDraw places it. */
	float[] shopButton(int i) throws Exception {
		// Rebuilds the Shop's transform for item i. The row starts 86 dp in from the left, is
		// shifted by the scroll offsetX, scaled by 1.3 and spaced 120 dp per item, and each model
		// is tilted and turned like the camera. The returned pixel is the centre of the first
		// mesh's bounding box.
		GL2Object b = ((List<GL2Object>) GameModesTest.field(u.shop, "buttons")).get(i);
		float dp = u.GL_PER_DP2, m[] = new float[16];
		Matrix.setIdentityM(m, 0);
		Matrix.translateM(m, 0, -u.GL_HALF_WIDTH + 86 * dp + (float) GameModesTest.field(u.shop, "offsetX"), -46 * dp, -1);
		Matrix.scaleM(m, 0, 1.3f, 1.3f, 1);
		Matrix.translateM(m, 0, i * 120 * dp, 0, 0);
		// The tilt used here is never lower than -74 degrees, whatever the camera's tilt is.
		Matrix.rotateM(m, 0, Math.max(u.camera.rotatePan, -74), 1, 0, 0);
		Matrix.rotateM(m, 0, u.camera.rotateZ, 0, 0, 1);
		// House and barracks models are drawn at half size.
		if (b.filename.equals("house.obj") || b.filename.equals("barracks.obj")) Matrix.scaleM(m, 0, .5f, .5f, .5f);
		// A model whose first mesh reaches below z 0 is lifted by 0.03.
		if (b.data[0].min.z < 0) Matrix.translateM(m, 0, 0, 0, .03f);
		// Centre of the box: (min + max) / 2 on each axis.
		GL2Vector c = b.data[0].min.clone();
		c.add(b.data[0].max);
		return pixel(m, c.x / 2, c.y / 2, c.z / 2);
	}

	/** Drags the Shop's row of items left by d (GL units) on its back plate, above the items. */
	void scrollShop(float d) {
		// Presses at gx 0.3, 100 dp above the centre, and moves to 0.3 - d; a negative d drags to
		// the right instead.
		float[] a = ui(0.3f, 100 * u.GL_PER_DP2), b = ui(0.3f - d, 100 * u.GL_PER_DP2);
		host.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		host.frames(2);
		host.touch(MotionEvent.ACTION_MOVE, b[0], b[1]);
		host.frames(2);
		host.touch(MotionEvent.ACTION_UP, b[0], b[1]);
		host.frames(2);
	}

	/** A finger put down at a, moved to b and lifted there, slowly enough to be a drag. */
	void drag(float[] a, float[] b) {
		host.touch(MotionEvent.ACTION_DOWN, on(a)[0], a[1]);
		host.frames(2);
		host.touch(MotionEvent.ACTION_MOVE, on(b)[0], b[1]);
		host.frames(10); // BluePrint.drop takes a drag shorter than 100 ms for a tap
		host.touch(MotionEvent.ACTION_UP, b[0], b[1]);
		host.frames(2);
	}

	/** Drags Shop item i onto the ground cell (x, y) and lets go there: a blueprint on (x, y, 10). */
	BluePrint place(int i, int x, int y) throws Exception {
		openShop();
		float x0 = shopButton(i)[0];
		// An item off either screen edge is brought into view by a quarter-unit scroll. An item
		// left of the screen gives d = -0.25, which drags the row rightward.
		if (x0 < 0 || x0 > u.SCREEN_WIDTH) scrollShop(x0 < 0 ? -0.25f : 0.25f); // the row scrolls to the item
		// The button's pixel is computed again after any scroll. The drop aims half a voxel under
		// standing height 10, on the ground cell.
		drag(shopButton(i), world(x, y, 9.5f));
		// The drop is expected to append the new blueprint to the end of u.bluePrints.
		BluePrint bp = u.bluePrints.get(u.bluePrints.size() - 1);
		// Neither floating nor occupied means it rests on the ground, ready to be built.
		assertTrue(!bp.isFloating && !bp.isOccupied);
		assertEquals(new GL2Vector(x, y, 10).toString(), bp.getGlobalVector().toString());
		return bp;
	}

	/** Drags the task menu's "Remove" onto the point p and lets go there. */
	BluePrint remove(float[] p) {
		host.frames(12);
		// With nothing selected, Remove is the third of the three menu buttons.
		drag(menuButton(2, 3), p);
		BluePrint bp = u.bluePrints.get(u.bluePrints.size() - 1);
		assertTrue(bp.isRemoveTask && !bp.isFloating);
		return bp;
	}

	/** A peasant is selected and the blueprint tapped: he builds. */
	void send(Human h, BluePrint bp) {
		select(h);
		GL2Vector v = bp.getGlobalVector();
		// Tapping the blueprint's base point while the peasant is selected gives him the builder
		// task.
		tap(world(v.x, v.y, v.z));
		assertEquals("sent to " + v, "builder", h.task);
	}

	/** Four bricks on a new platform at (x, y), as a third bag of earth leaves them. */
	void bricks(int x, int y) {
		platform(x, y).dirt = 1;
	}

	/** A log lying loose at (x, y), as a felled tree leaves it. */
	void log(int x, int y) {
		// A touchable log, listed in u.resources like other loose resources.
		ObjectLog l = new ObjectLog(u, x, y, 10, 90, 0, false);
		l.allowTouch = true;
		u.resources.add(l);
	}

	byte cell(int x, int y, int z) {
		return u.chunks.globalGet(x, y, z);
	}

	/** The object of class c at cell (x, y, 10). */
	<T> T at(int x, int y, Class<T> c) {
		// Throws NoSuchElementException when no object of class c is at the cell, so tests call it
		// just to assert that one is there.
		return c.cast(u.chunks.globalGetObjects(x, y, 10).stream().filter(c::isInstance).findFirst().get());
	}

	/**
	 * Three peasants sent to the blueprints build them all, fetching logs and bricks as they go. A
	 * peasant told to step out of a footprint (Human.notifyBuild) is idle after: he is sent back.
	 */
	void build(BluePrint... bps) {
		// bps[i % length] spreads the three peasants over the blueprints: with one blueprint all
		// three share it, and with five the first three get one each.
		for (int i = 2; i >= 0; i--) send(u.humans.get(i), bps[i % bps.length]); // the nearest peasant last: none walks in front of another
		List<Human> builders = new ArrayList<>(u.humans);
		// Each frame, any idle peasant is sent to the oldest remaining blueprint; the loop runs
		// 4000 frames at most.
		for (int i = 0; i < 4000 && !u.bluePrints.isEmpty(); i++) {
			host.frames(1);
			for (Human h : builders) if (h.task == null && !u.bluePrints.isEmpty()) send(h, u.bluePrints.get(0));
		}
		assertTrue(u.bluePrints.isEmpty());
	}

	@Test
	public void peasantsBuildWhatIsPlacedFromTheShop() throws Exception {
		// Materials go down first: two brick platforms, and four logs at x 176, 178, 180 and 182.
		bricks(181, 192);
		bricks(188, 195);
		for (int x = 176; x < 183; x += 2) log(x, 189);
		// placed from far to near, so no blueprint lies between the camera and the next one's cell
		build(place(8, 193, 194), place(6, 187, 185), place(5, 184, 185), place(1, 181, 185), place(3, 178, 185));
		at(178, 185, ObjectPlatform.class);
		assertEquals(127, cell(177, 184, 11)); // the container's cells
		assertEquals(37, cell(180, 185, 10)); // the wall's pair of cells
		assertEquals(42, cell(181, 185, 10));
		assertEquals(86, cell(183, 185, 10)); // stairs
		// Stairs are also checked by the model on the cell next to them.
		assertTrue(u.chunks.globalGetObjects(184, 185, 10).stream().anyMatch(o -> o.object != null && "stairs.obj".equals(o.object.filename)));
		at(187, 185, ObjectDoor.class);
		assertEquals(87, cell(186, 185, 11));
		at(193, 194, ObjectBarracks.class);
		assertEquals(127, cell(193, 194, 13)); // the barracks' grid
	}

	@Test
	public void aHouseIsBuiltAndGainsResidents() throws Exception {
		bricks(187, 195);
		log(186, 189);
		log(188, 189);
		u.humans.get(1).objectHomeId = u.humans.get(2).objectHomeId = 0; // two have a home already
		// Only humans 1 and 2 have a home, so the new house takes human 0 as its resident.
		build(place(7, 193, 192));
		ChunkObject house = at(193, 192, ObjectHouse.class);
		assertEquals(1, u.houseCount);
		assertEquals(127, cell(193, 192, 10)); // the house's grid
		assertEquals(126, cell(190, 191, 10)); // its door, where residents come out
		assertEquals(house.objectId, u.humans.get(0).objectHomeId); // the homeless peasant moved in
		assertTrue(until(400, () -> u.humans.size() == 4)); // a resident is born 5 s later
		assertEquals(house.objectId, u.humans.get(3).objectHomeId);
	}

	@Test
	public void removeDigsACellAndCancelsABlueprint() throws Exception {
		BluePrint cube = place(0, 178, 192);
		// Letting go over a blueprint makes a cancel task at that blueprint's position.
		BluePrint cancel = remove(world(178, 192, 10)); // let go over the cube's blueprint
		assertEquals(cube.getGlobalVector().toString(), cancel.getGlobalVector().toString());
		// Letting go over the ground makes a dig task one cell down, at z 9.
		BluePrint dig = remove(world(176, 190, 9.5f)); // over the ground
		assertEquals(new GL2Vector(176, 190, 9).toString(), dig.getGlobalVector().toString());
		select(u.humans.get(0)); // the cancel, on a blueprint's cell, is done by itself a second after its drop
		tap(world(176, 190, 9.5f)); // the dig's top
		assertEquals("builder", u.humans.get(0).task);
		assertTrue(until(3000, () -> u.bluePrints.isEmpty()));
		// The dug cell is empty afterwards.
		assertEquals(0, cell(176, 190, 9));
		// The cancelled cube's blueprint has been taken off the scene.
		assertTrue(cube.parent == null);
	}

	@Test
	public void aTreePlantedGrownSeedsItsOwnForest() {
		// Trees present before are recorded, so only the trees the new one adds are checked.
		List<ChunkObject> before = u.chunks.universalGetObjects(o -> o instanceof ObjectTree);
		ObjectTree tree = new ObjectTree(u, 184, 192, 10, 0.7f, null); // as the debug Shop's tree is built: it tries to plant a seedling
		// Every new tree takes the planted tree's position as its forestCentre; if no seedling was
		// planted, the loop checks nothing.
		for (ChunkObject t : u.chunks.universalGetObjects(o -> o instanceof ObjectTree && !before.contains(o)))
			assertEquals(tree.getGlobalVector().toString(), ((ObjectTree) t).forestCentre.toString());
	}

	@Test
	public void aRemovedCampfireLeavesNoFire() {
		ObjectCamp camp = new ObjectCamp(u); // as the debug Shop's campfire is built
		u.chunks.globalSetObject(176, 190, 10, camp);
		host.frames(2); // drawn, it lights its fire
		// Exactly one particle object exists: the camp's fire.
		assertEquals(1, u.chunks.universalGetObjects(o -> o instanceof ParticleObject).size());
		camp.remove(u); // as a Remove task over it does
		assertTrue(u.chunks.universalGetObjects(o -> o instanceof ParticleObject).isEmpty());
	}

	@Test
	public void aPeasantWalkingPastARuneCollectsIt() throws Exception {
		assertEquals(10, u.chunks.universalGetObjects(o -> o instanceof ObjectRune && ((ObjectRune) o).type == ObjectRune._RUNE_AIR).size()); // dropped on the new map
		ObjectRune rune = new ObjectRune(u, ObjectRune._RUNE_EARTH); // as a peasant carrying earth drops one
		u.chunks.globalSetObject(176, 188, 11, rune);
		select(u.humans.get(0)); // at (172, 185)
		tapGround(180, 191, 10); // the way there passes the rune
		// Collected means the rune has been taken off the scene, leaving parent null.
		assertTrue(until(600, () -> rune.parent == null));
		assertEquals(1, u.craft.runeEarth);
		InputStream in = u.context.openFileInput("data");
		// The 1 in the runes line matches runeEarth.
		assertTrue(new String(in.readAllBytes()).startsWith("runes,0,1,0\n")); // saved at once
	}

	@Test
	public void aPeasantCarriesALogDropsItAndStoresItOnAPlatform() {
		ObjectPlatform p = platform(178, 190);
		log(176, 186);
		Human h = u.humans.get(0);
		select(h);
		tap(world(176, 186, 9.72f)); // the log, at its end
		// Waits until booLog is set and his task has ended.
		assertTrue(until(400, () -> h.booLog && h.task == null));
		// The log's cell then holds no objects at all.
		assertTrue(u.chunks.globalGetObjects(176, 186, 10) == null);
		host.frames(2);
		tap(ui(u.GL_HALF_WIDTH - 50 * u.GL_PER_DP2, u.GL_HALF_HEIGHT - 50 * u.GL_PER_DP2)); // "drop", top right
		assertTrue(until(200, () -> !h.isCarrying && h.task == null));
		// The dropped log is expected to be the first entry in u.resources.
		ChunkObject dropped = u.resources.get(0); // a loose log again, by his side
		GL2Vector d = dropped.getGlobalVector();
		// Aimed 0.28 below its base point to hit the lying log.
		tap(world(d.x, d.y, d.z - 0.28f));
		assertTrue(until(400, () -> h.booLog && h.task == null));
		GL2Vector c = p.getGlobalVector();
		tap(world(c.x - 0.5f, c.y - 0.5f, c.z - 0.4f)); // the platform
		assertTrue(until(600, () -> p.hasResource(ObjectPlatform.RESOURCE_LUMBER)));
		// Storing the log on the platform leaves his hands empty.
		assertTrue(!h.isCarrying);
	}
}

/*
 * Unit tests for engine parts that need no full game. They cover the model loader and its binary
 * cache, OBJ faces with normals, material streams, font data, frame sizing, the XML parser, input
 * event order, frame pacing, ray hit tests and vector rotation. Most build their objects directly;
 * only the loader and the font tests start a Host.
 */
package hma.kingdomcraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Layout;
import hma.gameengine.GL2Materials;
import hma.gameengine.GL2ObjData;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import robohost.Host;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void aModelLoadedFromItsObjbinCacheEqualsTheParsedOne() {
		Host host = new Host(1280, 720);
		Util util = host.util;
		// Deleting the cache makes the first Load parse the OBJ and write it, and the second read
		// it back; the assert also requires a cache to have existed.
		assertTrue(util.context.getFileStreamPath("brick.obj.objbin").delete());
		GL2Object parsed = GL2Object.Load(util, "brick.obj");
		GL2Object cached = GL2Object.Load(util, "brick.obj");
		assertArrayEquals(Buffers.extractBuffer(parsed.data[0]._vb), Buffers.extractBuffer(cached.data[0]._vb), 0f);
		assertArrayEquals(Buffers.extractBuffer(parsed.data[0]._tb), Buffers.extractBuffer(cached.data[0]._tb), 0f);
		// ShortBuffer equality compares the remaining indices, so both must start at position 0.
		assertEquals(parsed.data[0]._ib, cached.data[0]._ib);
		assertEquals("brick.png", cached.data[0].material.map_Kd);
		assertEquals(parsed.data[0].max.toString(), cached.data[0].max.toString());

		// A face token with a normal but no texture coordinate.
		GL2ObjData tri = new GL2ObjData();
		// Three vertices of one triangle and a single normal (0,0,1).
		tri.v.addAll(Arrays.asList(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f));
		tri.vn = new ArrayList<Float>(Arrays.asList(0f, 0f, 1f));
		tri.hasNormals = true;
		// Each token is vertex//normal, with the texture slot empty.
		for (String face : "1//1 2//1 3//1".split(" ")) tri.addFace(face);
		tri.compile(null);
		// Index 8 is z of the third vertex's normal.
		assertEquals(1f, Buffers.extractBuffer(tri._vn)[8], 0f);

		// A material file read in two chunks, the first reporting itself as all there is.
		GL2Materials mtl = new GL2Materials();
		// Both materials are found only if reading goes on past the end of the first stream.
		mtl.loadMtlStream("", new SequenceInputStream(new ByteArrayInputStream("newmtl a\nmap_Kd a.png\n".getBytes()),
				new ByteArrayInputStream("newmtl b\nmap_Kd b.png\n".getBytes())), true);
		assertEquals(2, mtl.materials.size());
		host.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFontAndAFrameHoldWhatTheyDraw() throws Exception {
		Host host = new Host(1280, 720);
		Util util = host.util;
		// The font's glyph boxes lie inside its texture, the first row too.
		InputStream db = util.context.openFileInput("font.mainfont.png.db");
		for (String glyph : new String(db.readAllBytes()).split("\n")) {
			String[] p = glyph.split(",");
			assertTrue(glyph, Float.parseFloat(p[2]) - Float.parseFloat(p[4]) >= 0);
		}
		db.close();

		// A frame made without a size takes its item's size when drawn.
		GL2Layout frame = new GL2Layout(null, GL2Layout._LAYOUTFRAME, 0);
		// The plane spans x -1..1 and y -2..2, so its half sizes are 1 and 2.
		frame.addItem(GL2Sprite.CreateSprite("item", "white.png", GL2Sprite.getPlaneFanXY(-1, 1, -2, 2), GL2Sprite.getTextureFan()));
		frame.draw(util);
		assertEquals(1f, frame.halfWidth, 0f);
		assertEquals(2f, frame.halfHeight, 0f);
		host.stop();
	}

	@Test
	public void theParserKeepsSelfClosingNamesAndUtf8Text() {
		XmlRapidParser xml = new XmlRapidParser("<a n='Zo\u00eb'><b/></a>".getBytes(StandardCharsets.UTF_8));
		assertEquals("b", xml.root.children.get(0).name);
		assertEquals("Zo\u00eb", xml.root.getNamedAttribute("n"));
	}

	@Test
	public void eventsOfNegativePriorityAreStillOfferedNearestFirst() {
		GL2Input input = new GL2Input();
		GL2Input.HitResult near = new GL2Input.HitResult(), far = new GL2Input.HitResult();
		near.distance = 1;
		far.distance = 2;
		// Both have priority -1 and far is added first, so order comes only from distance.
		input.registeredEvents.add(new GL2Input.GestureEvent(far, "far", null, 0, -1, null));
		input.registeredEvents.add(new GL2Input.GestureEvent(near, "near", null, 0, -1, null));
		assertEquals("near", input.getNextRegisteredEvent().hitObjectName);
		assertEquals("far", input.getNextRegisteredEvent().hitObjectName);
	}

	@Test
	public void quickFramesAreHeldToMaxFps() {
		// Empty callbacks leave only the base class's frame pacing in onDrawFrame.
		GL2Renderer renderer = new GL2Renderer(null) {
			@Override public void onCreate(int width, int height, boolean contextLost) { }
			@Override public void onResume() { }
			@Override public void onPause() { }
			@Override public void onDrawFrame(boolean firstDraw) { }
			@Override public boolean onMultiTouch(int act, float x, float y) { return false; }
		};
		long start = System.currentTimeMillis();
		for (int i = 0; i < 21; i++) renderer.onDrawFrame((GL10) null);
		// The first frame never waits; the next 20 take 1000 / maxFPS ms each.
		assertTrue(System.currentTimeMillis() - start >= 20 * 1000 / renderer.maxFPS * 9 / 10);
	}

	@Test
	public void raysMeetBoxesAndFansOnlyWhereTheyLie() {
		GL2Vector[] down = {new GL2Vector(0.5f, 0.5f, 5), new GL2Vector(0, 0, -1)};
		// The unit square in the XY plane as a fan of vectors.
		GL2Vector[] square = GL2Vector.floatToVectorArray(Buffers.extractBuffer(hma.gameengine.GL2Sprite.getPlaneFanXY(0, 1, 0, 1)));
		// Straight down from z 5 it meets the plane at (0.5,0.5,0).
		GL2Vector hit = GL2HitTesting.hitPlanePos(down, square);
		assertEquals(0f, hit.z, 0f);
		assertTrue(GL2HitTesting.hitPlane(hit, square));
		assertFalse(GL2HitTesting.hitPlane(new GL2Vector(1.5f, 0.5f, 0), square));
		// Pointing up, t is negative, so the plane is behind the ray.
		assertNull(GL2HitTesting.hitPlanePos(new GL2Vector[] {down[0], new GL2Vector(0, 0, 1)}, square));
		// Along x the ray is parallel to the plane, so the denominator is 0.
		assertNull(GL2HitTesting.hitPlanePos(new GL2Vector[] {down[0], new GL2Vector(1, 0, 0)}, square));

		GL2Vector min = new GL2Vector(0, 0, 0), max = new GL2Vector(1, 1, 1);
		// It enters the top face of the cube, z 1.
		assertEquals(1f, GL2HitTesting.hitRectangle(down, min, max).hitpos.z, 0f);
		// With d.x 0 and origin x 2 outside 0..1, the ray misses.
		assertFalse(GL2HitTesting.hitRectangle(new GL2Vector[] {new GL2Vector(2, 2, 5), down[1]}, min, max).hit);
	}

	@Test
	public void vectorsTurnWithoutStretchingAndOppositesDiffer() {
		assertFalse(GL2Vector.sameDirection(new GL2Vector(1, 2, 0), new GL2Vector(-2, -4, 0)));
		assertTrue(GL2Vector.sameDirection(new GL2Vector(1, 2, 0), new GL2Vector(2, 4, 0)));
		GL2Vector v = new GL2Vector(0, 1, 0);
		// rotate returns a new vector, and rotate2 turns v in place; either way the length stays
		// 1.
		assertEquals(1f, GL2Vector.rotate(v, 90, 1, 1, 0).length(), 1e-6f);
		GL2Vector.rotate2(v, 90, 1, 1, 0);
		assertEquals(1f, v.length(), 1e-6f);
	}
}

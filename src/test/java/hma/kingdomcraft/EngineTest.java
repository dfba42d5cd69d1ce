package hma.kingdomcraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hma.gameengine.Buffers;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import robohost.Host;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void aModelLoadedFromItsObjbinCacheEqualsTheParsedOne() {
		Host host = new Host(1280, 720);
		Util util = host.util;
		assertTrue(util.context.getFileStreamPath("brick.obj.objbin").delete());
		GL2Object parsed = GL2Object.Load(util, "brick.obj");
		GL2Object cached = GL2Object.Load(util, "brick.obj");
		assertArrayEquals(Buffers.extractBuffer(parsed.data[0]._vb), Buffers.extractBuffer(cached.data[0]._vb), 0f);
		assertArrayEquals(Buffers.extractBuffer(parsed.data[0]._tb), Buffers.extractBuffer(cached.data[0]._tb), 0f);
		assertEquals(parsed.data[0]._ib, cached.data[0]._ib);
		assertEquals("brick.png", cached.data[0].material.map_Kd);
		assertEquals(parsed.data[0].max.toString(), cached.data[0].max.toString());
		host.stop();
	}

	@Test
	public void raysMeetBoxesAndFansOnlyWhereTheyLie() {
		GL2Vector[] down = {new GL2Vector(0.5f, 0.5f, 5), new GL2Vector(0, 0, -1)};
		GL2Vector[] square = GL2Vector.floatToVectorArray(Buffers.extractBuffer(hma.gameengine.GL2Sprite.getPlaneFanXY(0, 1, 0, 1)));
		GL2Vector hit = GL2HitTesting.hitPlanePos(down, square);
		assertEquals(0f, hit.z, 0f);
		assertTrue(GL2HitTesting.hitPlane(hit, square));
		assertFalse(GL2HitTesting.hitPlane(new GL2Vector(1.5f, 0.5f, 0), square));
		assertNull(GL2HitTesting.hitPlanePos(new GL2Vector[] {down[0], new GL2Vector(0, 0, 1)}, square));
		assertNull(GL2HitTesting.hitPlanePos(new GL2Vector[] {down[0], new GL2Vector(1, 0, 0)}, square));

		GL2Vector min = new GL2Vector(0, 0, 0), max = new GL2Vector(1, 1, 1);
		assertEquals(1f, GL2HitTesting.hitRectangle(down, min, max).hitpos.z, 0f);
		assertFalse(GL2HitTesting.hitRectangle(new GL2Vector[] {new GL2Vector(2, 2, 5), down[1]}, min, max).hit);
	}
}

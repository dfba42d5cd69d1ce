package hma.kingdomcraft.objects;

import android.opengl.Matrix;

import hma.XmlRapidParser;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

/** Brick is a savable object placed in the world chunks. */
public class ObjectBrick extends ChunkObject {

	/** Angle to render the object at. X axis */
	public float rotateX = 0;
	/** Angle to render the object at. Y axis */
	public float rotateY = 0;
	/** Angle to render the object at. Z axis */
	public float rotateZ = 0;
	/** Allow touch */
	public boolean allowTouch = false;

	/** Object is placed on a platform? */
	public boolean onPlatform = false;

	/** Create a new brick object */
	public ObjectBrick(Util util) {
		super(util);
		object = util.getObject("brick.obj", null);
	}

	public ObjectBrick(Util util, float worldX, float worldY, float worldZ, float rotationAngle, boolean _onPlatform) {
		super(util);
		object = util.getObject("brick.obj", null);
		rotateZ = rotationAngle;
		onPlatform = _onPlatform;
		// Places the brick in the chunks at the given world position.
		util.chunks.globalSetObject(worldX, worldY, worldZ, this);
	}

	@Override
	public void draw(Util util) {

		if (!visible || object == null) {
			return;
		}

		util.matrixPush();
		// Chunk coordinates scale by 0.06 into render units; x = 10 gives 0.6.
		Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, z * Chunk.VOXEL_SIZE);
		// Rotations apply in X, Y, Z order about the brick's origin, and zero angles are skipped.
		if (rotateX != 0) {
			Matrix.rotateM(util.activeMatrix, 0, rotateX, 1, 0, 0);
		}
		if (rotateY != 0) {
			Matrix.rotateM(util.activeMatrix, 0, rotateY, 0, 1, 0);
		}
		if (rotateZ != 0) {
			Matrix.rotateM(util.activeMatrix, 0, rotateZ, 0, 0, 1);
		}
		// Set on every draw, with action Integer.MIN_VALUE when touch is off, so touches on the
		// model follow this brick's settings.
		object.action = allowTouch ? 1 : Integer.MIN_VALUE;
		object.parentClass = this;
		object.draw(util);
		util.matrixPop();
	}

	/** Load rotation, touch and platform attributes. */
	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node n) throws Exception {
		// The rotation attributes are required; a missing one makes parseFloat throw.
		rotateX = Float.parseFloat(n.getAttributes().get("rotatex"));
		rotateY = Float.parseFloat(n.getAttributes().get("rotatey"));
		rotateZ = Float.parseFloat(n.getAttributes().get("rotatez"));
		// allowtouch is optional and stays false when it is absent, and a missing onplatform also
		// reads as false.
		String s = n.getAttributes().get("allowtouch");
		if (s != null) {
			allowTouch = Boolean.parseBoolean(s);
		}
		onPlatform = Boolean.parseBoolean(n.getAttributes().get("onplatform"));
		super.load(util, save, n);
		// A loose brick is one of util.resources, as when it was dropped.
		if (allowTouch) {
			util.resources.add(this);
		}
	}

	/** Save rotation, platform and touch attributes. */
	@Override
	public void save(Util util, SaveSystem save) throws Exception {
		save.writeData("<objectbrick rotatex='" + rotateX + "' rotatey='" + rotateY + "' rotatez='" + rotateZ + "' onplatform='" + onPlatform + "' allowtouch='" + allowTouch + "' >");
		super.save(util, save);
		save.writeData("</objectbrick>");
	}

	/**
	 * Also remove the brick from the resources.
	 */
	@Override
	public void remove(Util util) {
		super.remove(util);
		// The brick is also tracked in util.resources and has to leave it too.
		util.resources.remove(this);
	}
}

/*
 * Plays a one-second teleport effect: for its first half the model rises 0.1 per frame while
 * spinning one way, for the second half it sinks and spins the other way, and then it removes
 * itself. It is never saved.
 */
package hma.kingdomcraft.objects;

import android.opengl.Matrix;

import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

public class ObjectTeleport extends ChunkObject {
	private long expires;
	private float rotate = 0;
	/**
	 * Vertical offset in voxels, starting two below the object's position.
	 */
	float oz = -2;

	public ObjectTeleport(Util gameUtil) {
		super(gameUtil);

		object = gameUtil.getObject("teleport.obj", null);
		expires = Util.TIME + 1000;
	}

	@Override
	public void draw(Util gameUtil) {
		// Expired. Timeout
		if (expires < Util.TIME) {
			remove(gameUtil);
			return;
		}

		// True during the last 500 ms of the one-second life.
		if (expires - 500 < Util.TIME) {
			oz -= 0.1f;
			rotate += 10;
			if (rotate > 360) {
				rotate -= 360;
			}
		} else {
			oz += 0.1f;
			rotate -= 10;
			if (rotate < 0) {
				rotate += 360;
			}
		}

		gameUtil.matrixPush();
		Matrix.translateM(gameUtil.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z + oz) * Chunk.VOXEL_SIZE);
		Matrix.rotateM(gameUtil.activeMatrix, 0, rotate, 0, 0, 1);
		gameUtil.publishMatrix();

		// Render the item
		object.draw(gameUtil);

		gameUtil.matrixPop();
	}

	// A one-second effect, not saved, like ParticleObject and ProjectileArrow.
	@Override
	public void save(Util gameUtil, SaveSystem save) throws Exception {
	}
}

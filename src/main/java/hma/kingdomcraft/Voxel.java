/*
 * A short-lived physics particle drawn with the shared, cached voxel model, removed in the first
 * draw after 30 seconds from creation and never saved. Each voxel gets a random brightness,
 * applied by tinting the dayLight uniform around its draw. Setting deploy and deployPos turns it
 * into an emitter: it places one new voxel per draw, at least 10 ms apart, until deploy counts
 * down to 0.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;

import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;

public class Voxel extends PhysicsObject
{
	public Voxel(Util util)
	{
		super(util);
		expire = Util.TIME + 30 * 1000;

		object = util.getObject("voxel.obj", null);
		heading = new GL2Vector(0, 0, -0.1f);
		// The collision radius is 80% of half the model's x extent.
		_circleRadious = (object.data[0].max.x - object.data[0].min.x) / 2f * 0.8f;

		object.pos = new GL2Vector(0, 0, -0.03f);
		_elasticity = 0.1f;
		advancedCollisionEnabled = false;

		this.registerForCollision(util, this._circleRadious / Chunk.VOXEL_SIZE);

		// Random brightness for voxels
		brightness = 0.6f + (float) (Math.random() * 0.4f);
	}

	private float brightness;

	@Override
	protected GL2Object getObject()
	{
		return object;
	}

	public long expire = -1;
	public long nextDeploy = -1;
	public GL2Vector deployPos;
	public int deploy = -1;

	@Override
	public void draw(Util util)
	{
		// if deploying push out a new voxel.
		if (deploy > 0)
		{
			if (nextDeploy == -1)
				nextDeploy = Util.TIME + 10;

			if (nextDeploy < Util.TIME)
			{
				nextDeploy = Util.TIME + 10;
				deploy--;

				// deployPos must be set whenever deploy is above 0. Each spawn nudges it by up to
				// 0.1 on every axis, so a burst drifts, and the new voxel gets a clone so later
				// nudges don't move it.
				deployPos.x += Math.random() * 0.2f - 0.1f;
				deployPos.y += Math.random() * 0.2f - 0.1f;
				deployPos.z += Math.random() * 0.2f - 0.1f;

				Voxel v = new Voxel(util);
				v.pos = deployPos.clone();

				util.chunks.globalSetObject(deployPos.x, deployPos.y,
						deployPos.z, v);
			}
		}
		
		
		// Set daylight
        int mDayLight = GLES20.glGetUniformLocation(util.activeProgram,"dayLight");
        GLES20.glUniform4f(mDayLight, brightness * util.dayLight.x, brightness * util.dayLight.y, brightness * util.dayLight.z, 1);
        
		super.draw(util);

		// Revert daylight
        GLES20.glUniform4f(mDayLight, util.dayLight.x,util.dayLight.y,util.dayLight.z,1);
        
		if(expire<Util.TIME){
        	remove(util);
        }
	}

	@Override
	public void save(Util util, SaveSystem s) throws Exception
	{
		// NEVER SAVE ME!!!!!
		// I expire too fast
	}
}

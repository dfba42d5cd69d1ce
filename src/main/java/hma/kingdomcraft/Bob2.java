/*
 * A physics-driven figure loaded from "bob.obj" that turns and sets off when tapped. The
 * constructor detaches the model's shadow, takes the collision radius from the model's z extent
 * and registers for collision. onTouch3d turns the figure to face away from the camera and sets a
 * heading. draw applies that facing each frame and re-files the object in the chunk grid whenever
 * its global position differs from pos.
 */
package hma.kingdomcraft;

import android.util.Log;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;

public class Bob2 extends PhysicsObject implements GL2Input.GL2InputEventHandler
{
	private float bobFacing = 0;

	public Bob2(Util util) 
	{
		super(util);
		
		object = GL2Object.Load(util, "bob.obj");	
		object.action = 1;
		object.priority = 10;
		
		shadow = object.getObject("shadow");
		shadow.pos = new GL2Vector();
		shadow.scale = new GL2Vector(1f,1f,1f);
		// The shadow leaves the model's child list, so it is no longer drawn as part of the model,
		// but stays reachable through the shadow field.
		object.removeChild(shadow);	
		
		// The radius is half the z span of the first mesh; the model is then lowered by that
		// radius plus 0.03.
		_circleRadious = (object.data[0].max.z - object.data[0].min.z)/2;		
		object.pos = new GL2Vector(0,0,-0.03f-_circleRadious);
		
		
		advancedCollisionEnabled = true;
		
		// The radius is converted to voxel units for registration.
		registerForCollision(util, _circleRadious/Chunk.VOXEL_SIZE);
		
		
		object.rotate = new GL2Vector();		
		
		Log.e("Bob2", "Radious:"+_circleRadious);
	}
	
	@Override
	public void draw(Util util)
	{		
		GL2Vector p = getGlobalVector();
		if (p.x != pos.x || p.y != pos.y || p.z != pos.z)
		{
			Log.e("pos",p.z+","+pos.z);
			
			util.chunks.globalSetObject(pos.x,pos.y,pos.z,this);
		}
		
		object.rotate.z=bobFacing;
		
		object.parentClass = this;
		
		super.draw(util);
	}
		
	@Override
	public boolean onTouch3d(Util util, GL2Input.GestureEvent event) 
	{
		boolean result = false;	
		if (event.hitObject.equals(object))
		{
			Log.e("touch", "touch successfull");						
			
			// Each offset is the chunk index times CHUNK_SIZE minus 16; added to local coordinates
			// and scaled by VOXEL_SIZE, this gives the world position compared with the camera.
			float xoffset = parent.chunkX*Chunk.CHUNK_SIZE-16L;
			float yoffset = parent.chunkY*Chunk.CHUNK_SIZE-16L;
			float zoffset = parent.chunkZ*Chunk.CHUNK_SIZE-16L;
			
			
			float angle = GL2Vector.getAngle(-util.camera.x,
					(this.x+xoffset)*Chunk.VOXEL_SIZE,					
					-util.camera.y,
					(this.y+yoffset)*Chunk.VOXEL_SIZE);
						
						
			
			bobFacing = GL2Vector.getAngleNorm(angle-90);
			
			heading = new GL2Vector(0.25f,0,0);
			// The heading has length 0.25 in the xy plane and is rotated by the facing plus 90; z
			// is set after rotating, so the rotation cannot change it.
			GL2Vector.rotate2(heading, bobFacing+90, 0,0,1);
			heading.z = 0.3f;		
		
			result = true;
		}

		return result;
	}
}

package hma.gameengine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.kingdomcraft.Util;

import java.nio.FloatBuffer;

/**
 * A flat shape drawn as one triangle fan. With a hit plane, it also turns the active touch into a
 * GestureEvent when the touch ray meets the shape.
 */
public class GL2Sprite {
	public FloatBuffer vb = null;
	public FloatBuffer tb = null;
	public String texture = null;
	public String name = null;
	public boolean transparent = false;
	public boolean visible = true;
	public boolean hitOnly = false;
	public GL2Vector pos = null;
	public GL2Vector rotate = null;
	protected int capacity = -1;
	protected int action = -1;
	protected int priority = 1;
	protected GL2Vector[] hitPlane = null;
	public Object parentClass = null;
	
	// use to create a new Sprite and set hit detection parameters
	public static GL2Sprite CreateSprite(String name, String texture, FloatBuffer vb, FloatBuffer tb, int action, int priority){
		GL2Sprite out = CreateSprite(name,texture,vb,tb);
		out.action = action;
		out.priority = priority;
		// The hit plane is the sprite's own vertices. action -1 accepts any touch action.
		out.hitPlane = GL2Vector.floatToVectorArray(Buffers.extractBuffer(vb));
	   return out;
	}
	
	// use to create sprite without hit detection capabilities
	public static GL2Sprite CreateSprite(String name, String texture, FloatBuffer vb, FloatBuffer tb){
		GL2Sprite out = new GL2Sprite();
		out.name = name;
		out.texture = texture;
		out.tb = tb;
		out.vb = vb;
		// Vertex count, three floats per vertex.
		out.capacity = vb.capacity() / 3;
	   return out;
	}
	
	public void draw(Util util, float x, float y, float z){
		// pos stays set for later draws as well.
		if(pos == null)
			pos = new GL2Vector(x,y,z);
		else pos.set(x,y,z);
		draw(util);
	}
	
	public void draw(Util util){
		if(visible){
			// With no texture, the texture-coordinate pointer is not set. If the texture cannot be
			// set, the sprite is skipped entirely.
			if(texture == null || util.tex.setTexture(util, texture, false)){
				GLES20.glVertexAttribPointer(util.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vb);
				if(texture != null)
					GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 2*4, tb);
				
				if(transparent){
					GLES20.glEnable(GLES20.GL_BLEND);
					// GL_ONE as the source factor expects colors already multiplied by alpha.
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}
				
				// The transform is pushed only when needed, and the pop below uses the same test
				// so the stack stays balanced. Rotations are in degrees and applied X, then Y,
				// then Z.
				if(pos != null || rotate != null){
					util.matrixPush();
					if(pos != null)
						Matrix.translateM(util.activeMatrix,0, pos.x, pos.y, pos.z);
					if(rotate != null){
						if(rotate.x != 0)
							Matrix.rotateM(util.activeMatrix, 0, rotate.x, 1f, 0, 0);
						if(rotate.y != 0)
							Matrix.rotateM(util.activeMatrix, 0, rotate.y, 0, 1f, 0);
						if(rotate.z != 0)
							Matrix.rotateM(util.activeMatrix, 0, rotate.z, 0, 0, 1f);
					}
					util.publishMatrix();
				}
				// hitOnly sprites are not drawn but still take part in hit testing.
				if(hitOnly == false)
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, capacity);
				
				if(hitPlane != null && util.input.activeMotion != null && (action == -1 || action == util.input.activeMotion.action)){ 
					// This runs before matrixPop, so the ray is built with the sprite's own
					// transform.
					GL2Vector[] ray = GL2HitTesting.getRay(util.input.activeMotion.x1, util.input.activeMotion.y1, util.activeMatrix, util.matProjection, util.SCREEN_WIDTH, util.SCREEN_HEIGHT);
					GL2Vector intersect = GL2HitTesting.hitPlanePos(ray, hitPlane);
					if(intersect != null && GL2HitTesting.hitPlane(intersect, hitPlane)){//Check that this point lies in the plane area
						GL2Input.HitResult hit = new GL2Input.HitResult();
   					hit.hitpos = intersect;
   					hit.hit = true;
   					// get square distance between original ray and intersection
   					hit.distance = GL2Vector.lengthSquared(ray[0], hit.hitpos);
   					util.input.registeredEvents.add(new GL2Input.GestureEvent(hit,this.name,this,util.input.activeMotion.action, priority, parentClass));
					}
				}
				
				if(pos != null || rotate != null)
					util.matrixPop();
				if(transparent)
					GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}
	/**
	 * texture coordinates for a fan spanning x1..x2 and y1..y2.
	 */
	public static FloatBuffer getTextureFan(float x1, float x2, float y1, float y2){
		// Corners follow the plane fans' order, with v reversed against plane y.
		float[] txtf = {	x1, y2,
					  				x2, y2,
					  				x2, y1,
					  				x1, y1};
		return Buffers.createFloatBuffer(txtf);
	}
	/**
	 * texture coordinates covering the whole texture (0 to 1)
	 */
	public static FloatBuffer getTextureFan(){
		return getTextureFan(0f, 1f, 0f, 1f);
	}
	/**
	 * add a border of error
	 * @param error
	 */
	public static FloatBuffer getTextureFan(float error){
		// Insets every side by error, so 0.01 gives coordinates from 0.01 to 0.99.
		return getTextureFan(0f + error, 1f - error, 0f + error, 1f - error);
	}
	/**
	 * create a plane that lies on the XY plane
	 * @param x1 (X to begin)
	 * @param x2 (X to end)
	 * @param y1 (Y to begin)
	 * @param y2 (Y to end)
	 */
	public static FloatBuffer getPlaneFanXY(float x1, float x2, float y1, float y2){
		float[] vtxf = {x1, y1, 0,// width/height is (x2 - x1, y2 - y1, 0)
				  			x2, y1, 0,
				  			x2, y2, 0,
				  			x1, y2, 0};
		
		return Buffers.createFloatBuffer(vtxf);
	}
	/**
	 * create a plane that lies on the YZ plane
	 */
	public static FloatBuffer getPlaneFanYZ(float y1, float y2, float z1, float z2){
		float[] vtxf = {	0, y1, z1,// width/height is (0, y2 - y1, z2 - z1)
				  				0, y1, z2,
				  				0, y2, z2,
				  				0, y2, z1};
		
		return Buffers.createFloatBuffer(vtxf);
	}
	/**
	 * create a plane that lies on the XZ plane
	 */
	public static FloatBuffer getPlaneFanXZ(float x1, float x2, float z1, float z2){
		float[] vtxf = {	x1, 0, z2,// width/height is (x2 - x1, 0, z2 - z1)
				  				x2, 0, z2,
				  				x2, 0, z1,
				  				x1, 0, z1};
		
		return Buffers.createFloatBuffer(vtxf);
	}
}

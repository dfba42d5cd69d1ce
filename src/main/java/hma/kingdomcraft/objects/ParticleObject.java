/*
 * Draws a short-lived particle effect tied to a chunk object, as textured quads turned to face the
 * camera and blended over the scene. The constructor sizes the particle pool by mode. The dust
 * modes pre-fill a ring of particles moving outward, while smoke starts with 50 empty slots that
 * draw fills one particle at a time. Each draw first checks whether the camera is near and has a
 * clear line of sight, using a result cached per camera change. It then fades, moves, scales and
 * renders every live particle, and removes the object once nothing is left alive.
 */
package hma.kingdomcraft.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

import java.nio.FloatBuffer;

public class ParticleObject extends ChunkObject implements Util.BackgroundHandler {

	public static final int _MODE_SMOKE = 1;
	public static final int _MODE_DUST = 2;
	public static final int _MODE_DUST_SMALL = 3;
	
	public String texture = "lightparticle.png";	
	long delay = -1;
	long nextWind = -1;		
	GL2Vector wind = new GL2Vector(0,0,-1);
	
	
	public long delayTime = 400;
	private long lastCamChangeId = -1;	
	public int mode = _MODE_SMOKE;
	public float minScale = 1f;
	public float maxScale = 5f;	
	private Particle[] particles = null;
	public boolean fireActive = true;
	private FloatBuffer vb;
	private FloatBuffer tb;		
	public float fade = 0.005f;		
	public ParticleObject(Util util,int mode) {
		super(util);
		this.mode = mode;
		util.handlerRegister(this);				
		
		// Half-width of the quad in GL units, so each particle is a 16 dp square before scaling.
		float s = 8f * util.GL_PER_DP2;
		vb = GL2Sprite.getPlaneFanXZ(-s, s, -s, s);
		tb = Buffers.getTbFan();		
		
		if(mode == _MODE_DUST) {
			particles = new Particle[36];
			GL2Vector d = new GL2Vector();
			fade = 0.05f;
			minScale = 0.1f;
			maxScale = 2f;
			// Spreads 36 particles evenly, one every 10 degrees around the z axis, each moving
			// 0.005 per draw. Starting at alpha 0.7 with fade 0.05, each one lasts about 14 draws.
			for(int i = 0; i < 36; i++) {				
				d.set(0.005f, 0, 0);
				GL2Vector.rotate2(d, i*10, 0, 0, 1);
				Particle p = new Particle(d.x,d.y,d.z,0.7f);
				particles[i] = p;
	
			}
		} else if(mode == _MODE_DUST_SMALL) {
			particles = new Particle[18];
			GL2Vector d = new GL2Vector();
			fade = 0.05f;
			minScale = 0.1f;
			maxScale = 0.6f;
			// Uses half as many directions, one every 20 degrees, with a slower speed and smaller
			// maximum scale for a lighter puff.
			for(int i = 0; i < 18; i++) {				
				d.set(0.002f, 0, 0);
				GL2Vector.rotate2(d, i*20, 0, 0, 1);
				Particle p = new Particle(d.x,d.y,d.z,0.7f);
				particles[i] = p;
	
			}
			
		}else {
			particles = new Particle[50];
		}
		
		
		
		
		
	}

	/**
	 * Returns the first empty slot as a new Particle, or else the first slot whose alpha has
	 * reached zero, or null when every slot is alive. A reused particle keeps its old position and
	 * values until the caller resets them.
	 */
	private Particle createParticle() {			
		for(int i = 0; i < particles.length; i++) {
			if(particles[i] == null) {				
				particles[i] = new Particle();
				return particles[i];
			} else if (particles[i].alpha <= 0) {	//reuse a faded-out particle
				return particles[i];
			}
		}
		return null;
	}
	
	private static class Particle {
		public float x = 0;
		public float y = 0;
		public float z= 0;
		public float dx = 0;
		public float dy = 0;
		public float dz= 0;
		public long expires = -1;
		public float alpha = 1f;
		public float rX = 0;
		public float rZ = 0;
		
		public Particle(float dx, float dy, float dz, float alpha) {
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
			this.alpha = alpha;			
		}
		
		public Particle() {
			
		}
	}
	
    @Override
	public void onHandle(Util util,float speed) {
    	
    }
    
    
    
    
    /**
     * Kept between frames, so the ray march below runs only when util.chunks.camChangeId changes.
     */
    private boolean lastCamVisible = false;
    @Override
	public void draw(Util util) {
    	//skip drawing if the camera is too far away or its view is blocked
		
    	if(lastCamChangeId != util.chunks.camChangeId) {
			lastCamChangeId = util.chunks.camChangeId;
			GL2Vector camGroundPos = new GL2Vector(util.chunks.worldCamX,util.chunks.worldCamY,util.chunks.worldCamZ);
			// A squared distance under 2000 means the camera is within about 44.7 units.
			lastCamVisible = GL2Vector.lengthSquared(getGlobalVector(), camGroundPos) < 2000;
			if(lastCamVisible) {
				GL2Vector a = getGlobalVector().clone();
				a.z += 1f;				
				GL2Vector b = camGroundPos;
				b.z += 3f;				
				GL2Vector heading = GL2Vector.Subtract(b, a);
				heading.normalize();				
				float dist = GL2Vector.lengthSquared(a, b);
				lastCamVisible = true;
				// Marches in unit steps from one unit above the object toward a point three units
				// above the camera position, for at most 100 steps. Once the distance starts to
				// grow, the march has passed the target. Any voxel with a value above 0 along the
				// way hides the effect.
				for(int i = 0; i < 100 && lastCamVisible; i++) {
					a.add(heading);
					float newDist = GL2Vector.lengthSquared(a, b);
					if(newDist > dist) {
						//hit our target, no block found...
						break;
					} else {
						dist = newDist;
						// x and y are rounded to the nearest voxel, while z is truncated.
						if(util.chunks.globalGet(Math.round(a.x), Math.round(a.y), (int) a.z) > 0) {
							lastCamVisible = false;							
						}
					}
				}
			}
		}
		
		if(!lastCamVisible) {
			return;
		}
		

		final float size = Chunk.VOXEL_SIZE;		
				
		FloatBuffer vb = this.vb;
		FloatBuffer tb = this.tb;
		 
		if(particles == null) {
			return;
		}
		// Returns before any GL state is changed when the texture cannot be set, so nothing needs
		// restoring.
		if(!util.tex.setTexture(util, texture,false)) return;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);		
		
		if(mode == _MODE_SMOKE) {
			// Smoke subtracts from the colour behind it, so it darkens the scene rather than
			// brightening it.
			GLES20.glBlendEquation(GLES20.GL_FUNC_REVERSE_SUBTRACT);
		}
		
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		int mPositionHandle = GLES20.glGetAttribLocation(util.activeProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(mPositionHandle);							
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vb);			
		
		int mTexHandle = GLES20.glGetAttribLocation(util.activeProgram, "vTexCoord");
		GLES20.glEnableVertexAttribArray(mTexHandle);	
				
		GLES20.glVertexAttribPointer(mTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, tb);	
		
				
		util.matrixPush();
		Matrix.translateM(util.activeMatrix, 0, x * size, y * size, z * size);
		
		// Picks a new wind every 0.5 to 2.5 seconds. It has a random horizontal drift of up to
		// about 0.0005, turned to a random heading, plus a fixed upward 0.003.
		if(nextWind < Util.TIME) {
			float angle = (float) Math.random() * 360;
			wind.set(0.00001f + (float) (Math.random()*0.0005f), 0,0.003f);
			GL2Vector.rotate2(wind, angle, 0, 0, 1);
			nextWind = Util.TIME + 500 + (long) (Math.random()*2000);
		}
		

		
		int count = 0;
		for(Particle p : particles) {
			if(p != null &&  p.alpha > 0) {
				count++;
								
				// Fading happens before drawing, so a particle at alpha 1 is first drawn at 1
				// minus fade.
				p.alpha -= fade;								
				util.matrixPush();		
				
				GLES20.glBlendColor(0, 0, 0, p.alpha);
				GLES20.glUniform4f(util.aDayLight, 1, 1, 1,  p.alpha);
			
				
				
				if(mode == _MODE_SMOKE) {
					p.x += wind.x;
					p.y += wind.y;
					p.z += wind.z;
				 } else {
					 p.x += p.dx;
					 p.y += p.dy;
					 p.z += p.dz;
				 }
				
				Matrix.translateM(util.activeMatrix, 0, p.x, p.y, p.z);
				//apply configured scale				
				float s = minScale + (maxScale - minScale) * (1f-p.alpha);
				Matrix.scaleM(util.activeMatrix, 0, s, s, s);				

				
				
					// These two rotations undo the camera's turn and tilt, so the XZ quad faces
					// the viewer.
					if(-util.camera.rotateZ+180f != 0) {
						Matrix.rotateM(util.activeMatrix, 0, -util.camera.rotateZ+180f, 0, 0, 1);	
					}
					

				Matrix.rotateM(util.activeMatrix, 0, 90f + util.camera.rotatePan , 1, 0, 0);
				
				
				
				util.publishMatrix();	
				
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);	
				
				util.matrixPop();
			}
		}

		
		// Spawns at most one smoke particle per delayTime milliseconds, at the object origin. When
		// all 50 slots are alive, that spawn is skipped.
		if(mode == _MODE_SMOKE && fireActive && delay < Util.TIME) {			
			delay = Util.TIME + delayTime;
			Particle p = createParticle();
			if(p != null) {
					
				p.x = 0;
				p.y = 0;
				p.z = 0;			
			
				p.alpha = 1;
				p.rX = (float) Math.random() * 360;
				p.rZ = (float) Math.random() * 360;			
					
			}
		}
		
		
		// Restores the blend equation and depth test so later draws are not affected.
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		util.matrixPop();	
		GLES20.glUniform4f(util.aDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z,  1);
		
		
		// The count only includes particles that were alive before this frame's fade, so removal
		// happens one draw after the last particle runs out. Smoke stays registered while
		// fireActive is true, even when it has no live particles.
		if(count == 0 && (mode == _MODE_DUST || mode == _MODE_DUST_SMALL || (mode == _MODE_SMOKE && !fireActive))) {
			util.handlerRemove(this);
			remove(util);
		}
		
	}
  
	
	
    @Override
	public void save(Util util,SaveSystem save) throws Exception {
    
    }
}

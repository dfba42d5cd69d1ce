/*
 * Builds the on-screen camera controls: a move pad near the bottom-left corner, up and down arrow
 * buttons on the right, and drag-to-rotate anywhere else. onCreate must run, with a GL context
 * current, before onMultiTouch, setupMatrix or draw, because all three use the sprites it creates.
 * onMultiTouch only records state (pad heading, angles, vertical step). setupMatrix applies that
 * state each frame: it pans x and y, clamps the zoom offset, rotates, draws a slowly turning
 * skybox, then translates. Position and angles are saved as a camera element and read back by
 * load.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import hma.XmlRapidParser;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;

public class CameraControls implements SaveSystem.Saveable
{
	public float moveAreaHalfSize;
	public float moveRegionHalfSize;
	public float moveRegionX;
	public float moveRegionY;
	private float arrowHalfSize;
	
	/**
	 * -1 in moveX and moveY marks that no pad drag is active.
	 */
	private float moveX = -1;
	private float moveY = -1;
	
	private float tiltX = -1;
	private float tiltY = -1;
	
	private GL2Vector moveHeading = new GL2Vector();

	/**
	 * Sum of absolute pixel movement in the current drag; set to -1 on a new touch, and any value
	 * over 20 counts as a rotate gesture.
	 */
	private float totalTilted = 0; 
	
	private long lastUserInput = -1;
	
	private GL2Sprite sMoveAreaArrow;
	private GL2Sprite sMoveAreaBack;
	private GL2Sprite sMoveRegion;
	private GL2Sprite sArrowUp;
	private GL2Sprite sArrowDown;
	
	private GL2Object skyBox;
	
	public float x=0;
	public float y=0;
	public float z=0;
	
	public float rotateZ=0;
	public float rotatePan=-90;
	
	/**
	 * z is always derived as minZ - offsetZ, with offsetZ clamped to the range 0 to 0.5 in
	 * setupMatrix.
	 */
	public float minZ = 0;
	public float offsetZ = 0;
	private float moveZ=0;
	
	public boolean lockCameraControl=false;
	
	public CameraControls(Util util)
	{
	}
	
	public void onCreate(Util util)
	{		
		float dpTiles = 8;
		moveRegionHalfSize = 60*util.GL_PER_DP2; 
		// The region is 60dp in half-size, and its centre sits 8dp plus that half-size from the
		// bottom-left corner, which leaves an 8dp margin on both edges.
		moveRegionX = -util.GL_HALF_WIDTH+dpTiles*util.GL_PER_DP2+moveRegionHalfSize;
		moveRegionY = -util.GL_HALF_HEIGHT+dpTiles*util.GL_PER_DP2+moveRegionHalfSize; 
		
		moveAreaHalfSize = moveRegionHalfSize/2;
	

		sMoveRegion = GL2Sprite.CreateSprite("moveregion","toolbarback.png",GL2Sprite.getPlaneFanXY(
				moveRegionX-moveRegionHalfSize, moveRegionX+moveRegionHalfSize, moveRegionY-moveRegionHalfSize, moveRegionY+moveRegionHalfSize), 
				GL2Sprite.getTextureFan(0,3,0,3));
				
		
		sMoveAreaBack = GL2Sprite.CreateSprite("moveareaback","movearea.png",GL2Sprite.getPlaneFanXY(-moveAreaHalfSize,moveAreaHalfSize,-moveAreaHalfSize,moveAreaHalfSize), 
				GL2Sprite.getTextureFan());
		sMoveAreaArrow = GL2Sprite.CreateSprite("moveareaarrow","moveobject.png",GL2Sprite.getPlaneFanXY(-moveAreaHalfSize,moveAreaHalfSize,-moveAreaHalfSize,moveAreaHalfSize), 
				GL2Sprite.getTextureFan());
	
		sMoveRegion.transparent = true;
		sMoveAreaBack.transparent = true;
		sMoveAreaArrow.transparent = true;
		
		
		
		sMoveAreaArrow.visible = false;
		sMoveAreaBack.visible = false;

		sMoveAreaBack.pos = new GL2Vector();
		sMoveAreaArrow.pos = new GL2Vector();
		sMoveAreaArrow.rotate = new GL2Vector();
	
		float updownoffset = 64*util.GL_PER_DP2; 
		float s=48*util.GL_PER_DP2/2;
		float p = 18*util.GL_PER_DP2*2;
		arrowHalfSize = s;
		this.sArrowUp = GL2Sprite.CreateSprite("arrowup","arrowbutton.png",GL2Sprite.getPlaneFanXY(-s, s, -s, s), 
				GL2Sprite.getTextureFan());
		// With s = 24dp and p = 36dp, the down arrow's centre is s + p + 64dp above the bottom
		// edge, and the up arrow sits one button height (2s) above it.
		this.sArrowUp.pos = new GL2Vector(util.GL_HALF_WIDTH-p-s, -util.GL_HALF_HEIGHT+s+p+s+s+updownoffset, 0);
		this.sArrowUp.rotate = new GL2Vector(0,0,90);
		
		
		
		this.sArrowDown = GL2Sprite.CreateSprite("arrowdown","arrowbutton.png",GL2Sprite.getPlaneFanXY(-s, s, -s, s), 
				GL2Sprite.getTextureFan());
		this.sArrowDown.pos = new GL2Vector(util.GL_HALF_WIDTH-p-s, -util.GL_HALF_HEIGHT+s+p+updownoffset, 0);
		this.sArrowDown.rotate = new GL2Vector(0,0,-90);

		sArrowUp.transparent = true;
		sArrowDown.transparent = true;
		
		
		skyBox = GL2Object.Load(util, "skybox.obj");

		int[] param = new int[1];		
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		// The maximum texture size is only queried and logged.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, param, 0);
		Log.e("MaxTexSize", ""+param[0]);
	}	
		
	
		
	public boolean onMultiTouch(Util util, int action, final float eventX, final float eventY) 
	{	
		// Touches are ignored while a screen or a blueprint placement is active.
		if (util.screen!=null)
			return false;
		
		if (util.menu.newBluePrint!=null)
			return false;
		
		// screen pixels to GL coordinates, y axis flipped
		float glEventX = (eventX/util.SCREEN_WIDTH) * (util.GL_HALF_WIDTH*2) - util.GL_HALF_WIDTH;
		float glEventY = ((util.SCREEN_HEIGHT-eventY)/util.SCREEN_HEIGHT) * (util.GL_HALF_HEIGHT*2) - util.GL_HALF_HEIGHT; 
		
		// Squared distances avoid a square root. Since moveAreaHalfSize is half of
		// moveRegionHalfSize, the drag radius equals the region half-size. A release ends the
		// drag wherever the finger lifts.
		if (moveX!=-1 && (action==MotionEvent.ACTION_UP || GL2Vector.lengthSquared(moveX, moveY, 0, glEventX, glEventY, 0)<(moveAreaHalfSize*2) * (moveAreaHalfSize*2)))
		{							
			if (action==MotionEvent.ACTION_UP)
			{		
				moveX=-1;
				moveY=-1;
				
				sMoveAreaBack.visible = false;
				sMoveAreaArrow.visible = false;
			}
			else
			{	
				
				// The heading runs from where the finger went down to where it is now, capped at
				// moveAreaHalfSize; with a half-size of 30, a finger 60 to the right gives (30,
				// 0).
				moveHeading.set(glEventX-sMoveAreaBack.pos.x,glEventY-sMoveAreaBack.pos.y , 0);

				if (moveHeading.lengthSquared()>moveAreaHalfSize*moveAreaHalfSize)
				{
					moveHeading.normalize();
					moveHeading.multiply(moveAreaHalfSize);
				}
				
				sMoveAreaArrow.rotate.z = GL2Vector.getAngle(0, moveHeading.x, 0, moveHeading.y);
				
				sMoveAreaArrow.pos.x = sMoveAreaBack.pos.x+moveHeading.x;
				sMoveAreaArrow.pos.y = sMoveAreaBack.pos.y+moveHeading.y;		
				
				sMoveAreaArrow.visible=true;
				
				moveX = glEventX;
				moveY = glEventY;
			
			}
			
			return true;
		}
		else if (glEventX>moveRegionX-moveRegionHalfSize && glEventX<moveRegionX+moveRegionHalfSize && glEventY>moveRegionY-moveRegionHalfSize 
				&& glEventY<moveRegionY+moveRegionHalfSize) 
		{
			// Only a press inside the region starts a drag; other actions there fall through to
			// the arrow and release checks.
			if (action == MotionEvent.ACTION_DOWN)
			{
				Log.e("CameraControls",glEventX+","+glEventY);
				moveX = glEventX;
				moveY = glEventY;
				sMoveAreaBack.pos.x = moveX;
				sMoveAreaBack.pos.y = moveY;		
				sMoveAreaBack.visible=true;
				return true;
			}
			
		}
		else
		{	
			if (action!=MotionEvent.ACTION_DOWN)
			{				
				// Differences are taken in raw screen pixels from the previous event, not in GL
				// units.
				float difX = tiltX - eventX;
				float difY = tiltY - eventY;
				
				if (difX>0)
					totalTilted+=difX;
				else
					totalTilted-=difX;
				
				if (difY>0)
					totalTilted+=difY;
				else
					totalTilted-=difY;
				
				// Ten pixels give one degree: a 50-pixel drag to the left makes difX 50 and lowers
				// rotateZ by 5.
				rotateZ -= difX/10f;
				rotatePan -= difY/10f;
				
				rotateZ = GL2Vector.getAngleNorm(rotateZ);
				
				if (rotatePan < -119)
					rotatePan = -119;
				else if (rotatePan > 0)
					rotatePan=0;
				
				// Chunks are told about the rotation only once the drag has moved more than 20
				// pixels.
				if (totalTilted>20)
				{			
					lastUserInput = Util.TIME;
					util.chunks.onCameraRotate(util);				
				}				
			}
			else
			{
				// On a press no difference is taken, so the stale tilt point from the last gesture
				// is never used; -1 also makes the first moves count toward the threshold.
				totalTilted=-1;
			}

			
			tiltX = eventX;
			tiltY = eventY;
			
			if (totalTilted>20)
			{
				// Once a drag counts as rotation, any arrow hold stops, so a drag that began on an
				// arrow turns into rotation.
				moveZ=0;
				return true;
			}
			
		}
		
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (glEventX>sArrowUp.pos.x-arrowHalfSize && glEventX<sArrowUp.pos.x+arrowHalfSize && glEventY>sArrowUp.pos.y-arrowHalfSize 
					&& glEventY<sArrowUp.pos.y+arrowHalfSize)
			{
				// setupMatrix subtracts moveZ from offsetZ, so the up arrow raises offsetZ by 0.01
				// each frame and lowers z.
				moveZ = -0.01f;
				return true;
			}
			else if (glEventX>sArrowDown.pos.x-arrowHalfSize && glEventX<sArrowDown.pos.x+arrowHalfSize && glEventY>sArrowDown.pos.y-arrowHalfSize 
					&& glEventY<sArrowDown.pos.y+arrowHalfSize)
			{
				moveZ = +0.01f;
				return true;
			}
		}

		// Lifting the finger ends an arrow hold.
		if (moveZ!=0 && action==MotionEvent.ACTION_UP)
		{
			moveZ=0;
			return true;
		}
		
		return false;
	}
	

	public void setupMatrix(Util util)
	{	
		if (sMoveAreaArrow.visible)
		{
			float dx = -moveHeading.x; 
			float dy = -moveHeading.y; 
			
			// At full deflection the heading's length is moveAreaHalfSize, half of
			// moveRegionHalfSize, so each frame moves at most 0.5/10 = 0.05.
			GL2Vector move = new GL2Vector(dx/moveRegionHalfSize/10f,dy/moveRegionHalfSize/10f,0f); 

			// Rotating by the pan and z angles turns the pad direction into the current view's
			// frame.
			GL2Vector.rotate2(move, rotatePan+90, 1, 0, 0);
			GL2Vector.rotate2(move, rotateZ, 0, 0, -1);
			
			x += move.x;
			y += move.y;
				
			
			util.chunks.onCameraMove(util);
		}
		
		offsetZ -= moveZ;		
		if (offsetZ<0)
			offsetZ=0;
		else if (offsetZ>0.5f)
			offsetZ=0.5f;
		
		z = minZ-offsetZ;		
			
		// Rotation is set before the skybox is drawn and translation only after matrixPop, so the
		// sky turns with the view but never shifts with position.
		Matrix.setIdentityM(util.activeMatrix, 0);
		Matrix.rotateM(util.activeMatrix, 0, rotatePan, 1, 0, 0);				
		Matrix.rotateM(util.activeMatrix, 0, rotateZ, 0, 0, 1);
		
		
		util.matrixPush();
		{
			// With the depth test off, the skybox cannot hide world geometry drawn later.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			
			// The sky turns 0.03 degrees per frame and wraps back to 0 after 360.
			cloudRotate+=0.03f;
			if (cloudRotate>360)
				cloudRotate=0;
			
			if (cloudRotate>0)
				Matrix.rotateM(util.activeMatrix,0, cloudRotate, 0, 0, 1);

			GLES20.glEnableVertexAttribArray(util.aTexHandle);
			GLES20.glEnableVertexAttribArray(util.aPositionHandle);			
			skyBox.draw(util);
	
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);			
		}
		util.matrixPop();
	
		Matrix.translateM(util.activeMatrix, 0, x, y, z);
	}
	private float cloudRotate=0;
	
	
	public void draw(Util util)
	{			
		// The HUD is hidden while a screen is shown, matching the touch check in onMultiTouch.
		if (util.screen==null)
		{
			sMoveRegion.draw(util);				
			sMoveAreaBack.draw(util);
			sMoveAreaArrow.draw(util);

			sArrowDown.draw(util);
			sArrowUp.draw(util);
		}
	}




	public void lookAt(Util util, ChunkObject object) 
	{
		GL2Vector pos = object.getGlobalVector();
		if (object instanceof Creature)
		{
			this.offsetZ = 0.09f;
			// The target is shifted by the chunk offset of 16 plus a lead of 4 voxels, then
			// negated and scaled; creatures are framed closer (offsetZ 0.09) than other objects (6
			// voxels, 0.24).
			x = -(pos.x-16-4)*Chunk.VOXEL_SIZE;
			y = -(pos.y-16-4)*Chunk.VOXEL_SIZE;
		}
		else
		{
			this.offsetZ = 0.24f;
			x = -(pos.x-16-6)*Chunk.VOXEL_SIZE;
			y = -(pos.y-16-6)*Chunk.VOXEL_SIZE;
		}
		
		rotateZ = 45;
		rotatePan = -60;		
		
		util.chunks.onCameraMove(util);
	}

	

	
	
	
	
	@Override
	public void load(Util util, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {

		// All transient input state is reset, so no drag, tilt or arrow hold carries over into a
		// loaded game.
		moveX = -1;
		moveY = -1;
		
		tiltX = -1;
		tiltY = -1;
		
		moveHeading = new GL2Vector();

		totalTilted = 0; 
		
		lastUserInput = -1;
		moveZ=0;
		lockCameraControl=false;
		
		
		x = Float.parseFloat(node.getAttributes().get("x"));
		y = Float.parseFloat(node.getAttributes().get("y"));
		z = Float.parseFloat(node.getAttributes().get("z"));
		
		rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
		rotatePan = Float.parseFloat(node.getAttributes().get("rotatepan"));
		
		// minz and offsetz are optional; when either is absent, the current value stays.
		String nodeMinZ = node.getAttributes().get("minz");
		if (nodeMinZ!=null)
			minZ = Float.parseFloat(nodeMinZ);
		
		String nodeOffsetZ = node.getAttributes().get("offsetz");
		if (nodeOffsetZ!=null)
			offsetZ = Float.parseFloat(nodeOffsetZ);
		
	}
	
	@Override
	public void save(Util util, SaveSystem saveSystem) throws Exception {					

		// The attribute names must match those read in load.
		saveSystem.writeData("<camera x='"+x+"' y='"+y+"' z='"+z+"' offsetz='"+offsetZ+"' minz='"+minZ+"' rotatez='"+rotateZ+"' rotatepan='"+rotatePan+"' />");
		
	}



}

/*
 * Shows a horizontally scrollable shop bar of buildable 3D objects over the game view. onCreate
 * builds the sprites and the list of ObjectButtons; debug mode adds extra models, and freeplay
 * adds one ogre. onDraw lays the buttons out in one row shifted by offsetX, each with a name, wood
 * and brick cost labels, and its model turned to follow the camera and the menu's icon rotation.
 * onTouch3d either starts placing a touched button by handing a new BluePrint to util.menu, or
 * drags the back plate to scroll, clamping offsetX and setting the arrow flags that onDraw reads.
 * ObjectButton draws a loaded model after temporarily overriding its action, priority, material
 * texture and part visibility, then puts those values back.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;

import java.util.ArrayList;

/**
 * Acts as a partial-screen overlay (isFullScreen is false) and as the input handler for its own
 * sprites and buttons.
 */
public class Shop implements IntRenderScreen, GL2Input.GL2InputEventHandler {


	private GL2Sprite btnBack;
	private GL2Sprite sprLog;
	private GL2Sprite sprBrick;
	private GL2Sprite sprArrow;
	private GL2Sprite sprBack;
	private GL2Sprite sprBackPlate;

	/**
	 * Scroll-arrow flags, recomputed on each drag of the back plate; at offsetX 0 only the right
	 * arrow shows.
	 */
	private boolean arrowLeft = false;
	private boolean arrowRight = true;
	/**
	 * Horizontal scroll of the button row in GL units, kept between -maxX and 0 by onTouch3d.
	 */
	private float offsetX = 0;

	/**
	 * X of the previous drag event on the back plate; -1 means no drag is in progress, and new
	 * placements can only start then.
	 */
	float lastX = -1;
	
	private ArrayList<ObjectButton> buttons = new ArrayList<ObjectButton>();

	public Shop(Util util) {
		// Builds everything straight away with contextLost false; onCreate may run again later
		// through the interface.
		onCreate(util, util.SCREEN_WIDTH, util.SCREEN_HEIGHT, false);
	}

	@Override
	public void onCreate(Util util, int width, int height, boolean contextLost) {
		// load the button background sprite
		float size = 56 * util.GL_PER_DP2;
		// The button background runs from -size up to size2, so it extends well above the origin
		// to leave room for the name and cost labels drawn there.
		float size2 = 120 * util.GL_PER_DP2;
		sprBack = GL2Sprite.CreateSprite("buttonback", "theme.png",
				GL2Sprite.getPlaneFanXY(-size, size, -size, size2),
				GL2Sprite.getTextureFan());
		sprBack.transparent = true;
		
		sprBackPlate = GL2Sprite.CreateSprite("backplate", "toolbarback.png",
				GL2Sprite.getPlaneFanXY(-util.GL_HALF_WIDTH, util.GL_HALF_WIDTH, -size*1.1f, size2*1.4f),
				GL2Sprite.getTextureFan(), -1, 1);
		// The back plate is the drag target that onTouch3d matches to scroll the row.
		sprBackPlate.hitOnly = true;
		
		// load button back sprite
		size = 36 * util.GL_PER_DP2;
		btnBack = GL2Sprite.CreateSprite("subbuttonback", "mainbuttons.png",
				GL2Sprite.getPlaneFanXY(-size, size, -size, size),
				Buffers.getTbFan(2, 1, 4, 4));
		btnBack.transparent = true;

		// onCreate can run more than once, so the list is emptied first to avoid duplicate
		// buttons.
		buttons.clear();

		// log image
		size = 12 * util.GL_PER_DP2;
		sprLog = GL2Sprite.CreateSprite("log", "platformbuttons.png",
				GL2Sprite.getPlaneFanXY(-size, size, -size, size),
				Buffers.getTbFan(3, 2, 4, 4));
		sprLog.transparent = true;

		// bricks image
		sprBrick = GL2Sprite.CreateSprite("brick", "platformbuttons.png",
				GL2Sprite.getPlaneFanXY(-size, size, -size, size),
				Buffers.getTbFan(2, 2, 4, 4));
		sprBrick.transparent = true;

		size = 32 * util.GL_PER_DP2;
		sprArrow = GL2Sprite.CreateSprite("arrow", "moveobject.png",
				GL2Sprite.getPlaneFanXY(-size, size, -size, size),
				Buffers.getTbFan());
		sprArrow.transparent = true;

		// Arguments are display name, model file, whether to freeze rotations, wood cost and brick
		// cost.
		buttons.add(new ObjectButton(util, "cube", "cube.obj",false,0,1));
		buttons.add(new ObjectButton(util, "brick", "brick.obj",false,0,1));
		buttons.add(new ObjectButton(util, "log", "log.obj",false,1,0));

		ObjectButton plaf;
		// The platform reuses the container model with its contents and container parts hidden.
		buttons.add(plaf = new ObjectButton(util, "platform", "container.obj",true,1,0));
		plaf.hiddenObjects.add("contents");
		plaf.hiddenObjects.add("container");
		buttons.add(new ObjectButton(util, "arch", "arch.obj",false,0,1));
		buttons.add(new ObjectButton(util, "stairs", "stairs.obj",false,0,1));
		buttons.add(new ObjectButton(util, "door", "door.obj",false,1,1));
		buttons.add(new ObjectButton(util, "house", "house.obj",false,2,4));
		buttons.add(new ObjectButton(util, "barracks", "barracks.obj",false,2,4));
		
		if(util.debugMode) {
			buttons.add(new ObjectButton(util, "campfire", "campfire.obj",false,0,0));
			buttons.add(new ObjectButton(util, "tree", "tree.obj",false,0,0));
			buttons.add(new ObjectButton(util, "mine", "mine.obj",false,0,0));
			buttons.add(new ObjectButton(util, "earth", "earth.obj",false,0,0));
			buttons.add(new ObjectButton(util, "mud", "mud.obj",false,0,0));
			buttons.add(new ObjectButton(util, "human", "stanley.obj",true,0,0));
			ObjectButton btn = new ObjectButton(util, "warrior", "warrior.obj",true,0,0);
			btn.disableRotations();
			btn.hiddenObjects.add("bow");
			btn.hiddenObjects.add("quiver");
			buttons.add(btn);
			btn = new ObjectButton(util, "archer", "warrior.obj",true,0,0);
			btn.hiddenObjects.add("sword");
			btn.hiddenObjects.add("shield");
			buttons.add(btn);
			//ogre(s)
			ObjectButton ogre1 = new ObjectButton(util, "ogre1", "ogre.obj",true,0,0);
			ObjectButton ogre2 = new ObjectButton(util, "ogre2", "ogre.obj",true,0,0);
			ObjectButton ogre3 = new ObjectButton(util, "ogre3", "ogre.obj",true,0,0);
			ObjectButton ogre4 = new ObjectButton(util, "ogre4", "ogre.obj",true,0,0);
			ObjectButton ogre5 = new ObjectButton(util, "ogre5", "ogre.obj",true,0,0);
			ObjectButton ogre6 = new ObjectButton(util, "ogre6", "ogre.obj",true,0,0);

			// These ogre variants swap the ogremat texture, and the hidden parts below give each
			// variant different gear.
			ogre4.materialName = "ogremat";
			ogre4.materialTexture = "ogre_green_tex.png";
			ogre5.materialName = "ogremat";
			ogre5.materialTexture = "ogre_green_tex.png";
			ogre6.materialName = "ogremat";
			ogre6.materialTexture = "ogre_green_tex.png";
			
			ogre1.hiddenObjects.add("batton");
			ogre1.hiddenObjects.add("shield");
			ogre2.hiddenObjects.add("shield");
			ogre4.hiddenObjects.add("batton");	
			ogre4.hiddenObjects.add("shield");	
			ogre5.hiddenObjects.add("shield");	
			
			buttons.add(ogre1);
			buttons.add(ogre2);
			buttons.add(ogre3);
			buttons.add(ogre4);
			buttons.add(ogre5);
			buttons.add(ogre6);
		} else {
			if("freeplay".equals(util.gameType)) {
				ObjectButton ogre1 = new ObjectButton(util, "ogre1", "ogre.obj",true,0,0);
				ogre1.hiddenObjects.add("batton");
				ogre1.hiddenObjects.add("shield");
				buttons.add(ogre1);
			}
		}
		// Every button reports the Shop as its parent.
		for(GL2Object og : buttons)
			og.parentClass = this;

	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void onDraw(Util util) {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		util.matrixPush();
		// The whole bar sits 46dp below the current origin.
		Matrix.translateM(util.activeMatrix, 0, 0, -46 * util.GL_PER_DP2, 0);
		util.publishMatrix();
		sprBackPlate.draw(util);

		// The first button starts 86dp in from the left edge plus the scroll offset, and the 1.3
		// scale also applies to all spacing below, which is why maxX in onTouch3d multiplies by
		// 1.3.
		Matrix.translateM(util.activeMatrix, 0, -util.GL_HALF_WIDTH
				+ (86 * util.GL_PER_DP2) + offsetX, 0, 0);
		Matrix.scaleM(util.activeMatrix, 0, 1.3f, 1.3f, 1);

		int x = 0, y = 0;

		for (ObjectButton b : buttons) {
			util.matrixPush();
			// make the buttons facing the camera
			float diff = util.camera.rotatePan < -74 ? -74
					: util.camera.rotatePan;
			// y stays 0, so buttons form a single row 120dp apart, which is 156dp after scaling.
			Matrix.translateM(util.activeMatrix, 0, x * (120 * util.GL_PER_DP2),
					y * (74 * util.GL_PER_DP2), 0);
			util.publishMatrix();
			sprBack.parentClass = this;
			// Background and labels draw without depth testing so the model cannot hide them;
			// testing is turned back on before the model.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			sprBack.draw(util);

			util.matrixPush();
			Matrix.translateM(util.activeMatrix, 0, 40 * util.GL_PER_DP2,
					100 * util.GL_PER_DP2, 0);
			util.publishMatrix();
			util.font.drawLabel(util, b.objname, Gravity.RIGHT);

			// Cost lines stack 18dp apart below the name; a door (1 wood, 1 brick) gets its name
			// at 100dp, wood at 82dp and bricks at 64dp.
			Matrix.translateM(util.activeMatrix, 0, 0, -18 * util.GL_PER_DP2, 0);
			if (b.woodNeeded > 0) {
				util.font.drawLabel(util, b.woodNeeded + " x   ", Gravity.RIGHT);
				util.publishMatrix();
				sprLog.draw(util);
			}
			if (b.bricksNeeded > 0) {
				if (b.woodNeeded > 0)
					Matrix.translateM(util.activeMatrix, 0, 0, -18 * util.GL_PER_DP2, 0);
				util.font.drawLabel(util, b.bricksNeeded + " x   ", Gravity.RIGHT);
				util.publishMatrix();
				sprBrick.draw(util);
			}

			// Pops only the label offset, so the model draws at the button's origin.
			util.matrixPop();

			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			// face to the camera
			Matrix.rotateM(util.activeMatrix, 0, diff, 1, 0, 0);
			x++;

			util.publishMatrix();
			btnBack.draw(util);
			Matrix.rotateM(util.activeMatrix, 0, util.camera.rotateZ, 0, 0, 1);

			// rotate back 90 if log...
			if (b.filename.equals("log.obj")) {
				if (util.menu.rotateIcon >= 0 && util.menu.rotateIcon < 4) {
					// set log
					Matrix.rotateM(util.activeMatrix, 0, 90, 1, 0, 0);
					if (util.menu.rotateIcon > 0)
						Matrix.rotateM(util.activeMatrix, 0,
								util.menu.rotateIcon * 90, 0, 1, 0);
				}
			} else {
				if (util.menu.rotateIcon > 0 && util.menu.rotateIcon < 4) {
					Matrix.rotateM(util.activeMatrix, 0,
							util.menu.rotateIcon * 90, 0, 0, 1);
				}
			}

			// Large buildings are halved in size, and their priority of 10 is copied onto the
			// model inside ObjectButton.draw.
			if(b.filename.equals("house.obj") || b.filename.equals("barracks.obj")) {
				Matrix.scaleM(util.activeMatrix, 0, .5f, .5f, .5f);
				b.priority = 10;
			}
			// Models whose first part dips below z 0 are lifted slightly toward the viewer.
			if(b.data[0].min.z<0.0f)
				Matrix.translateM(util.activeMatrix, 0, 0, 0, .03f);
			util.publishMatrix();
			b.draw(util);

			util.matrixPop();
		}

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		util.matrixPop();

		// arrows
		util.matrixPush();
		float size = 38 * util.GL_PER_DP2;
		// The right arrow sits one arrow-size in from the right edge.
		Matrix.translateM(util.activeMatrix, 0, util.GL_HALF_WIDTH - size,
				size, 0);
		if (arrowRight) {
			util.publishMatrix();
			sprArrow.draw(util);
		}
		if (arrowLeft) {
			// Moves by -2*GL_HALF_WIDTH + 2*size from the right arrow, landing one size in from
			// the left edge, then flips 180 degrees to point left.
			Matrix.translateM(util.activeMatrix, 0, -util.GL_HALF_WIDTH
					- util.GL_HALF_WIDTH + size + size, 0, 0);
			Matrix.rotateM(util.activeMatrix, 0, 180, 0, 0, 1);
			util.publishMatrix();
			sprArrow.draw(util);
		}
		util.matrixPop();

	}

	@Override
	public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
		// Touches on a button's model are forwarded to that ObjectButton, which rewrites
		// event.hitObject to itself so the check below sees the button.
		if(event.parentClass instanceof GL2Input.GL2InputEventHandler) 
			if(event.parentClass instanceof ObjectButton) {
				GL2Input.GL2InputEventHandler gih; 
				gih = ((GL2Input.GL2InputEventHandler)event.parentClass);
				gih.onTouch3d(util, event);			
			}
		Log.e("beta", event.parentClass == null ? "null" : event.parentClass.getClass().getCanonicalName());
		// Touches on a blueprint are left unconsumed for other handlers.
		if(event.parentClass instanceof BluePrint) {
			return false;
		}
		
		if(event.hitObject instanceof ObjectButton) {
			// action 0 = touch down
			if (lastX == -1 && event.eventAction == MotionEvent.ACTION_DOWN) {
				util.sound.playSound(R.raw.knock, 50);
				GL2Object b = (GL2Object) event.hitObject;
				// Clearing util.screen closes the shop; the touched button becomes the new menu
				// icon and a BluePrint of it is handed to the menu, with camera control locked.
				util.screen = null;
				util.menu.selected = null;
				util.menu.newMenuIcon = b;
				util.camera.lockCameraControl = true;
				util.chunks.handleMove = true;
				util.menu.newBluePrint = new BluePrint(util, b);
				return true;
			}
		} else if(event.hitObject.equals(sprBackPlate)) {		
			// The drag delta is doubled; moving from x 0.5 to 0.4 subtracts 0.2 from offsetX,
			// sliding the row left.
			if (lastX != -1 && event.eventAction != MotionEvent.ACTION_DOWN) {
				offsetX -= (lastX - event.hitPos.x) * 2;
			}
			// action 1 = touch up
			if (event.eventAction == MotionEvent.ACTION_UP)
				lastX = -1;
			else
				lastX = event.hitPos.x;
			float maxX;
			// Scrollable range is the scaled row width minus the screen width plus an 8dp margin,
			// so the last button can reach the right edge.
			maxX = (buttons.size() * (120* util.GL_PER_DP2)) * 1.3f
					- util.GL_HALF_WIDTH * 2f + util.GL_PER_DP2*8;

			arrowRight = true;
			arrowLeft = true;

			// Reaching either end clamps the offset and hides the arrow pointing that way.
			if (offsetX >= 0) {
				offsetX = 0;
				arrowLeft = false;
			} else if (offsetX < -maxX) {
				offsetX = -maxX;
				arrowRight = false;
			}
			return true;			
		}
		// Releases that land elsewhere also end any drag.
		if (event.eventAction == MotionEvent.ACTION_UP)
			lastX = -1;

		// Hits on sprites are not consumed; other hits are.
		return !(event.hitObject instanceof GL2Sprite);
	}

	@Override
	public boolean onMultiTouch(Util util, int action, float x, float y) {
		return false;
	}

	/**
	 * Wraps a loaded model as a shop entry with its costs, parts to hide and an optional texture
	 * override.
	 */
	public static class ObjectButton extends GL2Object implements GL2Input.GL2InputEventHandler {
		public GL2Object object;

		private ArrayList<String> hiddenObjects = new ArrayList<String>();
		public String materialName = null, materialTexture = null;
		private ArrayList<GL2Object> children = null;
		public int woodNeeded = 0;
		public int bricksNeeded = 0;
		private boolean disabledRotation;
		
		/**
		 * Parses the comma form produced by toString: name, model file, rotation flag, wood,
		 * bricks.
		 */
		public ObjectButton(Util util, String s) {
			String[] ss = s.split(",");
			init(util, ss[0], ss[1], Boolean.parseBoolean(ss[2]), Integer.parseInt(ss[3]), Integer.parseInt(ss[4]));
		}
		public ObjectButton(Util util, String name, String obj, boolean noRotations, int wood, int bricks) {
			init(util, name, obj, noRotations, wood, bricks);
		}
		@Override
		public String toString() {
			return objname + "," + object.filename + "," + disabledRotation + "," + woodNeeded + ","+bricksNeeded;
		}
		public void init(Util util, String name, String obj, boolean noRotations, int wood, int bricks) {
			woodNeeded = wood;
			bricksNeeded = bricks;
			disabledRotation = noRotations;
			object = util.getObject(obj, null);
			objname = name;
			// Filename and geometry are taken from the loaded model so Shop.onDraw can read its
			// bounds.
			filename = object.filename;
			data = object.data;
			action = 0;
			priority = 1;
			if(noRotations)
				disableRotations();
		}
		
		/**
		 * Collects the model and all its descendants recursively; draw then clears their rotation
		 * each frame.
		 */
		public void disableRotations() {
			children = new ArrayList<GL2Object>();
			getChildren(object);
		}
		private void getChildren(GL2Object child) {
			children.add(child);
			if(child.children != null)
				for(GL2Object c : child.children)
					getChildren(c);
		}
		@Override
		public boolean draw(Util util) {
			if(children != null)
				for(GL2Object child : children)
					child.rotate = null;
			String old = null;

			// Saves the model's own action and priority so they can be put back after this
			// button's values are used for drawing.
			int oldAction = object.action;
			int oldPriority = object.priority;

			object.action = action;
			object.priority = priority;
			object.parentClass = parentClass;
			
			if (materialName != null) {
				// Swaps the material's diffuse texture for this draw only, restored after drawing.
				old = object.materials.materials.get(materialName).map_Kd;
				object.materials.materials.get(materialName).map_Kd = materialTexture;
			}
			for (String hide : hiddenObjects) 
				object.getObject(hide).visible = false;
			String memName = object.objname;
			// Setting the parent to this button lets Shop.onTouch3d recognise touches on the model
			// and forward them here.
			object.parentClass = this;
			object.rotate = null;
			boolean b = object.draw(util);
			object.objname = memName;
			for (String hide : hiddenObjects) 
				object.getObject(hide).visible = true;
			if (materialName != null)
				object.materials.materials.get(materialName).map_Kd = old;
			object.action = oldAction;
			object.priority = oldPriority;
			return b;
		}
		@Override
		public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
			// Rewrites the event so the Shop treats the hit as this button rather than the
			// underlying model.
			event.hitObjectName = objname;
			event.hitObject = this;
			return true;
		}
		
		
	}

}

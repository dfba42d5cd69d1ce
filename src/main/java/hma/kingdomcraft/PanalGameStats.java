/*
 * Draws the top-left HUD panel of stat rows (player counts, then camps or the current wave, plus
 * FPS in debug mode) and, in the last seconds before a wave, a tilted spawn map with pulsing edge
 * lines for the active spawn sides. draw refreshes the row text about once per 1000 units of
 * Util.TIME, then renders one row or all of them depending on expanded. onTouch3d toggles
 * expanded, and setupSpawnDirection sets the four spawn flags that draw reads for the map lines.
 */
package hma.kingdomcraft;

import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Sprite;

public class PanalGameStats implements GL2Input.GL2InputEventHandler{
	public boolean expanded = true;
	
	//these should be private
	public boolean spawnNorth = true;
	public boolean spawnSouth = true;
	public boolean spawnEast = true;
	public boolean spawnWest = true;
	
	private Row[] row = null;
	private int defaultRow = 0;
	
	private long update = 0;
	private String strSec = "";
	
	private float pulse = 0;
	private float pulseStep = 0.05f;
	
	private static class Row{
		public boolean scale=false;
		public String caption = "";
		public String statLeft = "";
		public String statRight = "0";
		public Row(String caption){
			this.caption = caption;
		}
		
	}
	
	public GL2Sprite rowLeft;
	public GL2Sprite rowRight;
	
	public GL2Sprite spawnMap;
	public GL2Sprite spawnMapLine;
	
	private float rowPadding;
	private float rowHeight;
	private float rowWidth;
	
	public PanalGameStats(Util util){
		rowPadding = util.GL_PER_DP2 * 1;
		rowHeight = util.GL_PER_DP2 * 34;
		rowWidth = util.GL_PER_DP2 * 160;

		// Both row sprites hang below the origin (y from -rowHeight to 0) because draw translates
		// to the screen's top-left corner; rowLeft stops one rowHeight short of rowWidth so that
		// rowRight fits as a square in that gap.
		rowLeft = GL2Sprite.CreateSprite("rowleft","white.png",
			GL2Sprite.getPlaneFanXY(
				rowPadding,
				rowWidth - rowHeight - rowPadding,
				-rowHeight + rowPadding,
				-rowPadding
			), GL2Sprite.getTextureFan(),
			1, 1);
		rowRight = GL2Sprite.CreateSprite("rowright","white.png",
			GL2Sprite.getPlaneFanXY(
				rowWidth - rowHeight + rowPadding,
				rowWidth - rowPadding,
				-rowHeight + rowPadding,
				-rowPadding
			), GL2Sprite.getTextureFan(),
			1, 1);
		float a = 50 * util.GL_PER_DP2;
		spawnMap = GL2Sprite.CreateSprite("spawnmap", "spawnmap.jpg", 
				GL2Sprite.getPlaneFanXY(-a,a,-a,a), GL2Sprite.getTextureFan());

		spawnMapLine = GL2Sprite.CreateSprite("spawnmap", "spawnMapLine.png",
				GL2Sprite.getPlaneFanXY(-a,a,-a,a), GL2Sprite.getTextureFan());
		spawnMapLine.transparent = true;
		
		rowLeft.parentClass = this;
		rowRight.parentClass = this;

		//depending on the gametype, situate the right row
		Log.e("beta",util.gameType);
		// The FPS row exists only in debug mode; outside freeplay defaultRow is 1, so the
		// collapsed panel shows the wave row instead of the player row.
		row = new Row[util.debugMode?3:2];
		row[0] = new Row("Player");
		if(util.gameType.equals("freeplay")){
			Log.e("test","got here");
			row[1] = new Row("Camps");
		}else{
			defaultRow = 1;
			//default: Timmed
			row[1] = new Row("Wave");
			row[1].scale = true;
		}
		
		if(util.debugMode){
			row[2] = new Row("FPS");
		}		
	}
	
	public void draw(Util util){
		
		if(update < Util.TIME){
			update = Util.TIME + 1000;
			row[0].statLeft = "" + util.humans.size();
			row[0].statRight = "" + util.warriors.size();
			
			//freeplay
			if(util.waveSecondsLeft == -1){
				row[1].statRight = "" + util.camps;
			}else{
				// This holds whole minutes: for 125 seconds left it gives 2, sec gives 5, and the
				// label reads 2:05.
				int seconds = (int)util.waveSecondsLeft / 60;
				int sec = util.waveSecondsLeft - (seconds * 60);
				strSec = ((sec < 10)? "0" + sec:""+sec);
				row[1].caption = "Wave:" + util.waveNumber;
				row[1].statLeft = seconds + ":" + strSec;
				row[1].statRight = "" + util.waveOgreCount;
			}
			if(util.debugMode){
				row[2].statLeft = "" + util.context.renderer.loggedDelay;
				row[2].statRight = "" + util.context.renderer.loggedFPS;				
			}
		}
		
		util.matrixPush();
		Matrix.translateM(util.activeMatrix,0,
			-util.GL_HALF_WIDTH,
			util.GL_HALF_HEIGHT,0);
		for(int i=0; i< row.length; i++){
			// When collapsed or while a screen is open, i jumps to defaultRow and the break at the
			// end of the body stops after that single row.
			if(!expanded || util.screen != null){
				i = defaultRow;
			}
			
			util.publishMatrix();
			GLES20.glUniform4f(util.aDayLight, 0.4f, 0.4f, 0.4f,1f);
			
			//redraw the rowleft & right..
			rowLeft.name  = row[i].caption;
			rowLeft.draw(util);
			GLES20.glUniform4f(util.aDayLight, 0.45f, 0.45f, 0.45f,1f);
			rowRight.draw(util);
			GLES20.glUniform4f(util.aDayLight, 1f, 1f, 1f,1f);
			
			//draw label with stats
			util.matrixPush();
			Matrix.translateM(util.activeMatrix,0,rowPadding * 2,rowHeight / -2,0);
			Matrix.scaleM(util.activeMatrix,0,0.8f,1,1);
			util.publishMatrix();
			util.font.drawLabel(util,row[i].caption, Gravity.LEFT);
			Matrix.scaleM(util.activeMatrix,0,1.25f,1,1);
			Matrix.translateM(util.activeMatrix,0,rowWidth - rowHeight - (rowPadding * 4),0,0);
			Matrix.scaleM(util.activeMatrix,0,0.8f,1,1);
			util.publishMatrix();
			util.font.drawLabel(util,row[i].statLeft, Gravity.RIGHT);
			Matrix.scaleM(util.activeMatrix,0,1.25f,1,1);
			Matrix.translateM(util.activeMatrix,0,rowHeight / 2 + rowPadding*2,0,0);
			util.publishMatrix();
			util.font.drawLabel(util,row[i].statRight, Gravity.CENTER);
			util.matrixPop();
			
			//increment draw position to draw secondary rows
			Matrix.translateM(util.activeMatrix,0,0,-rowHeight,0);
			if(!expanded || util.screen != null) break;
		}
		util.matrixPop();
		GLES20.glUniform4f(util.aDayLight, 1f, 1f, 1f,1f);
		
		// The spawn map appears only in timed games once fewer than 59 seconds remain, placed just
		// right of the panel.
		if(util.waveSecondsLeft != -1 && util.waveSecondsLeft < 59){
			util.matrixPush();
			Matrix.translateM(util.activeMatrix,0,
				-util.GL_HALF_WIDTH + rowWidth + (50*util.GL_PER_DP2) + (rowPadding * 4) + rowHeight,
				util.GL_HALF_HEIGHT - (50 * util.GL_PER_DP2),0);

			float angle = util.camera.rotatePan;
			// The tilt follows the camera pan but is kept no lower than -44 degrees, and the inner
			// rotation follows the camera's Z rotation.
			if(angle < -44) angle = -44;
			Matrix.rotateM(util.activeMatrix,0,angle, 1, 0,0);
			util.matrixPush();
			Matrix.rotateM(util.activeMatrix,0,util.camera.rotateZ, 0, 0,1);
			util.publishMatrix();
			spawnMap.draw(util);	
	
			pulse += pulseStep;
			// pulse moves 0.05 per drawn frame and reverses only after leaving 0..1, so it
			// overshoots by one step before turning back.
			if(pulse > 1 || pulse < 0){
				pulseStep *= -1;
			}
			GLES20.glUniform4f(util.aDayLight, 1f,pulse,pulse,pulse);
			if(spawnNorth){
				spawnMapLine.draw(util);
			}
			// Each 90-degree turn about Z moves the same line sprite to the next side: north,
			// east, south, then west.
			Matrix.rotateM(util.activeMatrix,0,90,	0, 0,1);
			if(spawnEast){
				util.publishMatrix();
				spawnMapLine.draw(util);
			}
			Matrix.rotateM(util.activeMatrix,0,90,	0, 0,1);
			if(spawnSouth){
				util.publishMatrix();
				spawnMapLine.draw(util);
			}

			Matrix.rotateM(util.activeMatrix,0,90,	0, 0,1);
			if(spawnWest){
				util.publishMatrix();
				spawnMapLine.draw(util);
			}
			GLES20.glUniform4f(util.aDayLight, 1f, 1f, 1f,1f);
			
			//finally let's draw the counter seconds.
			util.matrixPop();
			// With under 59 seconds left the minutes are zero, so strSec is the whole countdown;
			// it is drawn at double size after popping the Z rotation.
			Matrix.scaleM(util.activeMatrix,0,2,2,2);
			util.publishMatrix();	
			util.font.drawLabel(util, strSec, 0);

			
			util.matrixPop();
		}
		
		GLES20.glEnable(GLES10.GL_BLEND);
		GLES20.glBlendFunc(GLES10.GL_ONE,GLES10.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	@Override
	public boolean onTouch3d(Util util,GL2Input.GestureEvent e) {

		// In debug mode a touch on the wave row removes a minute from the timer, clamped at 1; any
		// other touch toggles expanded.
		if(util.debugMode && e.hitObjectName.startsWith("Wave")){
			util.waveSecondsLeft -= 60;
			if(util.waveSecondsLeft<1){
				util.waveSecondsLeft = 1;
			}
		}else{
			expanded = !expanded;	
		}

		
		return true;
	}
	
	public void setupSpawnDirection(int w){
		Log.e("setupSpawn","Spawn:" + w);
		
		// Wave numbers cycle in tens: 13 maps to ((13-1) % 10) + 1 = 3.
		w = ((w-1) % 10)+1;
		
		// Waves 1 to 3 of each cycle open one side, waves 6 and 10 all four, the rest two.
		int maxDir = 2;	//default 2 direction per spawn
		if(w <=3){
			maxDir = 1;
		}else if(w==6 || w==10){
			maxDir = 4;
		}
		
		if(maxDir == 4){
			spawnWest = true;
			spawnEast = true;
			spawnSouth = true;
			spawnNorth = true;
		}else{
			spawnWest = false;
			spawnEast = false;
			spawnSouth = false;
			spawnNorth = false;
			// Random picks of a side already chosen are retried, so the loop ends with exactly
			// maxDir distinct sides set.
			while(maxDir>0)	{
				int rand = (int)(Math.random() * 4);
				
				if(rand == 0 && !spawnNorth){
					spawnNorth = true;
					maxDir--;
					continue;
				}
				if(rand == 1 && !spawnSouth){
					spawnSouth = true;
					maxDir--;
					continue;
				}
				if(rand == 2 && !spawnEast){
					spawnEast = true;
					maxDir--;
					continue;
				}
				if(rand == 3 && !spawnWest){
					spawnWest = true;
					maxDir--;
					continue;
				}				
			}
		}		
	}
}

/*
 * Runs the game's GL frame loop and routes input, with all game state held in one shared Util. The
 * constructor builds Util, starts the AutoSave thread and checks gameinfo.ini, clearing cached
 * files after an older version. onCreate sets GL state, rebuilds camera, textures, chunks and
 * toolbar, and ends on the main menu. Each onDrawFrame advances the clock and wave countdown, then
 * draws either a full-screen screen or the world with overlays, and pulls input events that come
 * back through onTouch3d. spawn places ogres on the map edges when a wave starts, and onPause
 * stops autosave and saves.
 */
package hma.kingdomcraft;

import android.app.AlertDialog;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Tex;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Ogre;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectTeleport;
import hma.kingdomcraft.objects.ParticleObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AppRenderer extends GL2Renderer implements GL2Input.GL2InputEventHandler {

    public Util util;
    public AutoSave saveThread = null;

    public AppRenderer(Context context) {
        super(context);
        
    	Log.w("Current SDK", ""+Build.VERSION.SDK_INT);
        util = new Util((App)context);
        // The AutoSave constructor stores itself in saveThread and starts itself, so no reference
        // is kept here.
        new AutoSave();
        util.screen = new ScreenLoading(util);
        util.craft = new CraftToolbar(util);
        
        // Stays 0 when the file is missing or unreadable or has no version line.
        float ver = 0;
        try {
        	InputStream in = context.openFileInput("gameinfo.ini");
            byte[] b = new byte[in.available()];
            in.read(b);
            in.close();
            String str = new String(b);
            // Lines are "key:value", and only the "version" key is read.
            for(String line: str.split("\n")) {
            	String p[] = line.split(":");
            	if(p[0].equals("version"))
            		ver = Float.parseFloat(p[1]);
            }
        } catch (Exception e) {
			e.printStackTrace();
        }
        // Any version other than 1.1 rewrites the file. A missing version (0) counts as a fresh
        // install and is set to 1.1, so the cache cleanup and update notice below run only for an
        // older stored version.
        if(ver!=1.1f) {
        	if(ver==0) ver = 1.1f;
        	try {
                OutputStream out = context.openFileOutput("gameinfo.ini",Context.MODE_PRIVATE);
                out.write(("version:1.1\n").getBytes());
                out.close();
        	} catch (Exception e) {
    			e.printStackTrace();
        	}
        	if(ver!=1.1f) {
            	for (File file : context.getFileStreamPath(".").listFiles()) {
            		// Deletes cached .objbin files and .bin files, but keeps files whose names
            		// start with "sav.".
            		if(file.getName().endsWith(".objbin") || (file.getName().endsWith(".bin") && !file.getName().startsWith("sav."))) {
            			file.delete();
            		}
            	}
        		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
            	dlgAlert.setMessage("No more peasants ontop of eachother.\nUpdated task menu with more buttons.\nMore music and background sounds.\nFaster loading.");
            	dlgAlert.setTitle("KingdomCraft Updated: 1.1");
            	dlgAlert.setPositiveButton("OK", null);
            	dlgAlert.setCancelable(true);
            	dlgAlert.create().show();
        	}
        }
    }

    @Override
    public void onPause() {
        Log.v("AppRenderer","onPause");
    	// Clearing running ends the thread at its next check, within about 10 s; nulling
    	// saveThread lets onResume start a new one.
    	if(saveThread!=null) {
    		saveThread.running = false;
    		saveThread = null;
    	}
        // Pausing always saves the game under "default" and the craft state.
        util.save.save(util, "default");
        util.craft.craftSave(util);
    }

    @Override
    public void onResume() {
        Log.v("AppRenderer","onResume");
        if(util!=null)
        	util.onResume();
        // onPause nulls saveThread, so exactly one new autosave thread starts after each pause.
        if(saveThread==null)
        	new AutoSave();
    }

    @Override
    public void onCreate(int width, int height, boolean contextLost) {
        Log.v("AppRenderer","onCreate");
        
        // Resetting the clock keeps the first frame's elapsedtime from spanning the setup time.
        Util.TIME = System.currentTimeMillis();

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        
        // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        util.tex = new GL2Tex();
        util.camera = new CameraControls(util);

        util.setupScreen(width, height);
        if(util.screen!=null)
        	util.screen.onCreate(util, width, height, contextLost);

        util.camera.onCreate(util);

        util.dayLight.set(0.8f,0.8f,0.8f);

        util.chunks = new ChunkManager();
        
        util.craft = new CraftToolbar(util);

        System.gc();

        util.screen = new ScreenMainMenu();
    }

    @Override
    public boolean onMultiTouch(int action, float x, float y) {
    	// Touch goes to the screen first, then the camera, then util.input, each only if the one
    	// before did not consume it; the event is always reported as handled.
    	if(util.screen==null || !util.screen.onMultiTouch(util, action, x, y)) {
        	if(!util.camera.onMultiTouch(util, action, x, y)) {
        		util.input.onMultiTouch(action, x, y);
        	}
    	}
    	return true;
    }

    @Override
    public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
    	if(util==null || util.context==null) return false;
    	// A selection whose parent is null is dropped before any handler can use it.
    	if(util.selected!=null && util.selected.parent==null)
    		util.selected = null;
    	// Hits on chunk objects with a null parent are ignored.
    	if(event.hitObject instanceof ChunkObject && ((ChunkObject)event.hitObject).parent==null)
    		return false;
		if(util.screen!=null) {
			if(util.screen.onTouch3d(util, event))
				return true;
		}
    	if(util.selected!=null && util.selected instanceof Human) {
    		if(((Human)util.selected).onTouch3d(util, event))
    			return true;
    	} else
    	if(util.selected!=null && util.selected instanceof Warrior) {
    		if(((Warrior)util.selected).onTouch3d(util, event))
    			return true;
    	}
    	// While a blueprint is being placed, ground hits drag it to the hit point, which
    	// parentClass holds as a GL2Vector, and a release drops it.
    	if(event.hitObject instanceof Chunk && util.menu.newBluePrint!=null)
    	{
    		GL2Vector v = (GL2Vector) event.parentClass;
    		util.menu.newBluePrint.onDrag(util, v.x, v.y, v.z);
    		// action 1: touch released
    		if(event.eventAction==MotionEvent.ACTION_UP) {
    			util.menu.newBluePrint.drop(util);
    		}
    		return true;
    	}
    	// A plain ground hit logs the position and places a ParticleObject at the hit cell,
    	// rounding x and y and truncating z. It returns false, so the event is not consumed.
    	if(event.hitObject instanceof Chunk)
    	{
    		GL2Vector v = (GL2Vector) event.parentClass;
    		Log.e("MapTouched",v.x+","+v.y+","+v.z);
    		Log.e("Camera",util.camera.x+","+util.camera.y+":"+util.camera.rotateZ+","+util.camera.rotatePan);
    		
    		ParticleObject object = new ParticleObject(util, 2);
    		util.chunks.globalSetObject(Math.round(v.x),
    									Math.round(v.y),
    									(int)v.z,
    									object);
    		
    		return false;
    	}
    	// Otherwise the hit object's own handler decides, when it has one.
    	if(event.parentClass instanceof GL2Input.GL2InputEventHandler)
    		return ((GL2Input.GL2InputEventHandler)event.parentClass).onTouch3d(util, event);
		return false;
    }
    
	@Override
    public void onDrawFrame(boolean firstDraw) {
        
        // get time since last frame
		long currentTime = System.currentTimeMillis();
		// Milliseconds since the previous frame, shared through Util.
		Util.elapsedtime = currentTime-Util.TIME;
		Util.TIME = currentTime;
		
		util.input.draw();

        // Redraw background color
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

        util.useProgram("mainprogram");
    
        /*
         * this projection matrix is applied to object coordinates in the onDrawFrame()
         * method
         */
        GLES20.glUniformMatrix4fv(util.aPRJMatrixHandle, 1, false, util.matProjection, 0);
        GLES20.glUniform1i(util.aHasColor,0);
        
        // The wave countdown ticks once per second of wall-clock time and is frozen on game over
        // or while waveSecondsLeft is -1. At 60 s left an alert plays. At 0 the wave number rises,
        // the timer resets to 420 s on survivaleasy or 300 s otherwise, and enemies spawn from
        // wave 2 on.
        if(!(util.screen instanceof ScreenGameOver))
        if(util.waveSecondsLeft!=-1 && util.waveNextSecond<Util.TIME) {
        	util.waveNextSecond = Util.TIME+1000;
        	util.waveSecondsLeft--;
        	if(util.waveSecondsLeft==60) {
		   	   	  util.sound.playSound(R.raw.alert, 100.0f);
		   	   }
        		
        	if(util.waveSecondsLeft==0) {
        		util.waveNumber++;
        		util.waveSecondsLeft=util.gameType.equals("survivaleasy")?7*60:5*60;
        		if(util.waveNumber>1)
        			spawn(util, util.waveNumber);
        	}
        }
        // Full-screen screens draw without depth test, from an identity matrix pushed to z -1, and
        // no world is drawn.
        if(util.screen!=null && util.screen.isFullScreen()) {
	        GLES20.glUniform4f(util.aDayLight, 1.0f, 1.0f, 1.0f, 1.0f);
	        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			util.matrixIdentity();
			Matrix.translateM(util.activeMatrix, 0, 0, 0, -1.0f);
			util.publishMatrix();
			if(util.screen!=null) {
				util.screen.onDraw(util);
				util.craft.draw(util);
			}
			util.input.getEvents(util, this);
        } else {
	        // The world path draws the terrain lit by dayLight under the camera matrix, then the
	        // overlays on top.
	        GLES20.glUniform4f(util.aDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z, 1.0f);
	        util.camera.setupMatrix(util);
	        
	        util.handlerRun();
	        
	        util.chunks.draw(util);
	        
	        // Clearing depth after the chunks lets the overlays draw over the world.
	        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
	        
	        /*
	         * this projection matrix is applied to object coordinates in the onDrawFrame()
	         * method
	         */
	        GLES20.glUniformMatrix4fv(util.aPRJMatrixHandle, 1, false, util.matProjection, 0);
	        GLES20.glUniform4f(util.aDayLight, 1.0f, 1.0f, 1.0f, 1.0f);
	        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
			util.matrixIdentity();
			Matrix.translateM(util.activeMatrix, 0, 0, 0, -1.0f);
			util.publishMatrix();
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

	        if(util.tutorial!=null)
	        	util.tutorial.onDrawControls(util);

        	if(util.screen!=null && !util.screen.isFullScreen()) {
        		util.screen.onDraw(util);
        		util.craft.draw(util);
        	}
            GLES20.glDisable( GLES20.GL_DEPTH_TEST );
            GLES20.glEnable( GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            util.craft.draw(util);
            util.stats.draw(util);
            GLES20.glEnableVertexAttribArray(util.aTexHandle);
            GLES20.glEnableVertexAttribArray(util.aPositionHandle);
            util.menu.draw(util);
            util.camera.draw(util);
            GLES20.glDisable( GLES20.GL_BLEND);
            util.input.getEvents(util, this);
            // A blueprint still pending once events are handled, with the active motion released,
            // is removed, and placement mode ends.
            if(util.menu.newBluePrint!=null && util.input.activeMotion!=null && util.input.activeMotion.action==MotionEvent.ACTION_UP) {
            	util.menu.newBluePrint.remove(util);
            	util.menu.newBluePrint = null;
            	util.chunks.handleMove = false;
            }
            util.sound.backgroundSoundHandle(util);
        }
    }
	

	/**
	 * Collects ground cells along each enabled edge of the spawn area, skipping tol cells at both
	 * ends. It then places the wave's ogres at random candidates, puts a teleport object above
	 * each, and sends each one 15 cells inward.
	 */
	private void spawn(Util util, int waveNumber) {
		util.chunks.calcSpawnArea(util);
		ArrayList<GL2Vector> spawnLocation = new ArrayList<GL2Vector>();
		float tol = 20;
		if(util.stats.spawnWest)
			for(float y=util.chunks.spawnAreaMin.y+tol;y<=util.chunks.spawnAreaMax.y-tol;y++) {
				// A result of -1 means no ground, and the spawn cell is one above the ground. The
				// west flag uses the max-x edge and the east flag the min-x edge.
				long z = util.chunks.getGroundZ(Math.round(util.chunks.spawnAreaMax.x), Math.round(y), 0L);
				if(z!=-1)
					spawnLocation.add(new GL2Vector(Math.round(util.chunks.spawnAreaMax.x),Math.round(y),1+z));
			}
		if(util.stats.spawnEast)
			for(float y=util.chunks.spawnAreaMin.y+tol;y<=util.chunks.spawnAreaMax.y-tol;y++) {
				long z = util.chunks.getGroundZ(Math.round(util.chunks.spawnAreaMin.x), Math.round(y), 0L);
				if(z!=-1)
					spawnLocation.add(new GL2Vector(Math.round(util.chunks.spawnAreaMin.x),Math.round(y),1+z));
			}
		// North uses the max-y edge, and south the min-y edge.
		if(util.stats.spawnNorth)
			for(float x=util.chunks.spawnAreaMin.x+tol;x<=util.chunks.spawnAreaMax.x-tol;x++) {
				long z = util.chunks.getGroundZ(Math.round(x), Math.round(util.chunks.spawnAreaMax.y), 0L);
				if(z!=-1)
					spawnLocation.add(new GL2Vector(Math.round(x),Math.round(util.chunks.spawnAreaMax.y),1+z));
			}
		if(util.stats.spawnSouth)
			for(float x=util.chunks.spawnAreaMin.x+tol;x<=util.chunks.spawnAreaMax.x-tol;x++) {
				long z = util.chunks.getGroundZ(Math.round(x), Math.round(util.chunks.spawnAreaMin.y), 0L);
				if(z!=-1)
					spawnLocation.add(new GL2Vector(Math.round(x),Math.round(util.chunks.spawnAreaMin.y),1+z));
			}
		
		if(util.debugMode)
			for(GL2Vector v : spawnLocation) {
				util.chunks.globalSetObject(Math.round(v.x), Math.round(v.y), (long)v.z, new TestCube(util));
			}
		
		if(spawnLocation.isEmpty()) {
			Log.e("spawn","Cannot find spawn location");
			return;
		}
		
		// Counts waves from the first one that spawns: waveNumber 2 gives i = 1. Achievements fire
		// at i = 5, 10 and 20, for easy or hard.
		int i = waveNumber-1;
		if(util.gameType.equals("survivaleasy")) {
			if(i == 5)
				util.sendAchievement(R.string.achievement_wave_5_on_easy, 0);
			else if(i == 10)
				util.sendAchievement(R.string.achievement_wave_10_on_easy, 0);
			else if(i == 20)
				util.sendAchievement(R.string.achievement_wave_20_on_easy, 0);
		} else {
			if(i == 5)
				util.sendAchievement(R.string.achievement_wave_5_on_hard, 0);
			else if(i == 10)
				util.sendAchievement(R.string.achievement_wave_10_on_hard, 0);
			else if(i == 20)
				util.sendAchievement(R.string.achievement_wave_20_on_hard, 0);
		}

		// For i = 13: round = 12/10+1 = 2, wave = 12%10+1 = 3 and count = waveCount[2] = 8. On
		// survivaleasy that becomes round(5.6) = 6, while counts below 4 are not reduced.
		int round = (i-1)/10+1; // each round has 10 waves
        int wave = (i-1)%10+1; // wave cycles between 1-10
		int[] waveCount = {2,4,8,16,24,8,16,24,32,50}; // number of creatures spawned in each wave
		int count = waveCount[wave-1]; // figure out how many we need for this wave
		if(count>100) // don't spawn more the 100 monsters
			count=100;
		if(util.gameType.equals("survivaleasy") && count>=4)
			count = Math.round(count*0.7f);

		Log.w("spawn","round:"+round+","+"wave:"+wave+","+"enemy count:"+count);

		int spawnLocationCount = spawnLocation.size();

		for(i=0;i<count;i++) {
			Ogre ogre = new Ogre(util);
			ogre.spawned = true;
	   		// bBatton is set when wave > 1 and r is even. From wave 4, r is drawn again before the
	   		// texture check, and wave > 5 with r > 5 gives the green texture.
	   		int r = (int)(Math.random()*10);
			if(wave>1 && r%2==0) {
				ogre.bBatton = true;
				if(wave>3 && r>6)
					ogre.bBatton = true;
				if(wave>3)
					r = (int)(Math.random()*10);
			}
			if(wave>5 && r>5)
				ogre.texture = "ogre_green_tex.png";
        	util.handlerRemove(ogre);
			// waveOgreCount counts each ogre placed by a wave.
			util.waveOgreCount++;
			int randomIndex = (int)(Math.random()*spawnLocationCount);
			// Cloned so the inward adjustment below leaves the shared candidate untouched.
			GL2Vector v = spawnLocation.get(randomIndex).clone();

    		util.chunks.globalSetObject(Math.round(v.x),
					Math.round(v.y),
					(long)v.z,
					ogre);

			util.chunks.globalSetObject(Math.round(v.x),
					Math.round(v.y),
					(long)v.z+1,
					new ObjectTeleport(util));
			
			// Targets a cell 15 in from whichever edge the spawn cell lies on; a corner cell moves
			// on both axes.
			if(v.x==util.chunks.spawnAreaMin.x)
				v.x+=15;
			else
				if(v.x==util.chunks.spawnAreaMax.x)
					v.x-=15;
			if(v.y==util.chunks.spawnAreaMin.y)
				v.y+=15;
			if(v.y==util.chunks.spawnAreaMax.y)
				v.y-=15;
			
			// With no ground at the target, no walk is set up and the ogre keeps its spawn
			// position.
			v.z = util.chunks.getGroundZ(Math.round(v.x), Math.round(v.y), 0);
			if(v.z != -1) {
				v.z++; // the cell above the ground, as for the spawn cells
				ogre.task = "leavespawn";
				ogre.actionWalkTo(util, v, false, new Creature.ActionCompleteListener() {
					@Override
					public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
						((Ogre)creature).task = null;
					}
				});
			}
        	util.handlerRegister(ogre);
    		if(ogre instanceof Ogre)
    			ogre.spawn(util);
		}
		
		// Chooses the edges for the next wave from the new wave number.
		util.stats.setupSpawnDirection(util.waveNumber);
	}
	
	
	/**
	 * Polls every 10 s and posts a save to the UI thread once the last save is over 5 minutes old,
	 * no death is flagged and a game type is set.
	 */
	public class AutoSave extends Thread {
		private static final long AUTOSAVETIME = 5 * 60 * 1000;
		public boolean running = true;
		
		public AutoSave() {
			// Registers itself and starts at once, so constructing it is enough to run it.
			saveThread = this;
			setPriority(MIN_PRIORITY);
			
			start();
		}
		
		@Override
		public void run() {
			Log.v("AppRenderer", "Autosave thread started.");

			while(running) {
				// Exits as soon as Util, its save or its context is missing.
				if(util==null || util.save==null || util.context==null) break;
				// A lastSave of -1 disables autosave.
				if(util.save.lastSave!=-1 && (util.save.lastSave+AUTOSAVETIME)<System.currentTimeMillis()) {
					if(!util.died) {
						if(util.gameType!=null && !util.gameType.equals(""))
							util.context.runOnUiThread(new AutoSaveWorker(util));
					}
				}
				try {Thread.sleep(10000);} catch(Exception e){break;}
			}
			
			Log.v("AppRenderer", "Autosave thread stopped.");
		}
	}

	
	/**
	 * Runs on the UI thread, where the Toast must be shown, and saves under "autosave".
	 */
	private static class AutoSaveWorker implements Runnable {
    	private Util util = null;
    	
	    public AutoSaveWorker(Util util) {
			this.util = util;
	    }
	    
		public void run() {
			util.save.save(util, "autosave");
	   		Toast.makeText(util.context, "Autosaved", Toast.LENGTH_SHORT).show();
		}
	};

}

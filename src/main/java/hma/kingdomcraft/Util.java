/*
 * Holds the shared state and services that one game session passes around: screen and GL
 * projection metrics, the shader program and its attribute handles, a 16-slot model matrix stack,
 * lists of world objects, wave and score counters, and Play Games achievement and event reporting.
 * The constructor reads the display metrics and loads the font, the save system and the names
 * list. setupScreen must then run on the GL thread before drawing, because it compiles the shader
 * and derives the projection and per-dp sizes. handlerRun is the per-tick entry: it flushes one
 * throttled achievement and calls every registered background handler with a speed factor.
 */
package hma.kingdomcraft;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import hma.gameengine.GL2Font;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Tex;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Ogre;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectWorkplace;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class Util
{
	// early declarations //

	public TaskMenu menu;
	/**
	 * Shared clock in milliseconds, set when the class loads. Voxel expiry, the handler speed
	 * factor and the 30-second achievement throttle all compare against it, so they advance only
	 * as it is advanced.
	 */
	public static long TIME = System.currentTimeMillis();
	public static long elapsedtime = 0;

	// Common utilities //
	public static final float VERSION = 1.1f;

	public static final String WhatsNew = "No more peasants ontop of eachother."
			+"\nUpdated task menu with more buttons."
			+"\nMore music and background sounds."
			+"\nFaster loading.";
	public static final String LOG_TAG = "hma.kingdomcraft";

	public App context;
	public GL2Input input;
	public PanalGameStats stats;
	/**
	 * Screen dpi divided by the 160 dpi baseline, so a 320 dpi display gives 2.0. setupScreen
	 * multiplies it into GL_PER_DP.
	 */
	public float LOGICAL_DENSITY;
	/**
	 * Scale for the screen size class, set in the constructor: 0.9 for small, 1.0 for normal, 1.1
	 * for large and 1.15 for xlarge. Any other class leaves it at 1.
	 */
	public float SCREEN_SIZE = 1;
	public GL2Font font;
	public int SCREEN_WIDTH, SCREEN_HEIGHT;
	public float[] matProjection = new float[16];
	public float GL_ASPECT;
	/**
	 * Half the visible height and width at distance 1 in front of the camera, derived from the
	 * field of view in setupScreen.
	 */
	public float GL_HALF_HEIGHT;
	public float GL_HALF_WIDTH;
	/**
	 * GL units per density-independent pixel at distance 1. GL_PER_DP2 also applies SCREEN_SIZE.
	 */
	public float GL_PER_DP;
	public float GL_PER_DP2;

	// debugging stuff //
	public ChunkObject selected = null;
	public boolean debugMode = false;
	public boolean collectData = true;

	// User Interaction s//
	public Shop shop = null;
	public CraftToolbar craft = null;
	public IntRenderScreen screen = null;

	/**
	 * Loaded models keyed only by file name; see getObject.
	 */
	public Hashtable<String, GL2Object> objectCache = new Hashtable<String, GL2Object>();

	// Daylight //
	public GL2Vector dayLight = new GL2Vector(1f, 1f, 1f);
	public ArrayList<ObjectPlatform> platforms = new ArrayList<ObjectPlatform>();
	public ArrayList<ChunkObject> resources = new ArrayList<ChunkObject>();
	public ArrayList<BluePrint> bluePrints = new ArrayList<BluePrint>();
	public ArrayList<ObjectWorkplace> workplaces = new ArrayList<ObjectWorkplace>();
	public ArrayList<Human> humans = new ArrayList<Human>();
	public ArrayList<Warrior> warriors = new ArrayList<Warrior>();
	public ArrayList<Ogre> ogres = new ArrayList<Ogre>();
	public PhysicsObject collisionLast = null;
	public int houseCount = 0;

	public String[] names = null;

	// Other things //
	public byte[] chunkBuffer = new byte[32768];
	public CameraControls camera;
	public ChunkManager chunks;

	// Game Progression //
	public String gameType = "";
	public int waveSecondsLeft = -1;
	public int waveNumber = 0;
	public long waveNextSecond = 0;
	public int camps = 0;
	public int waveOgreCount = 0;
	
	// scores
	public long gameKills = 0;
	public long gameWarriorDeaths = 0;
	public long gamePeasantDeaths = 0;

	public boolean died = false;
	
	public Tutorial tutorial = null;
	public AniSequencer aniSequencer = null;
	public int activeProgram;

	// Open GL matrix stack //
	private float[][] matrixStack = new float[16][16];
	/**
	 * Points at the matrixStack slot that matrixPush, matrixPop and publishMatrix work on.
	 */
	public float[] activeMatrix = matrixStack[0];
	private int matrixStackPointer = 0;
	public boolean warriorNeeded = false;

	// Poor mans vertex shader //
	public final String vertexShaderCode =
	"uniform mat4 uMVPMatrix;" + // Matrix to change vertex
									// positions
			"uniform mat4 uPRJMatrix;" + // Projection matrix
			"uniform bool hasColor;" + // Whether vertex colors are used
			"uniform vec4 dayLight;" + // Daylight tint
			"attribute vec4 vPosition;" + // Vertex position
			"attribute vec4 vColor;" + // Vertex color
			"varying vec4 fColor;" + // Actual final color
			"attribute vec2 vTexCoord;" + // Texture coordinates
			"varying vec2 fTexCoord;" + // Final Texture coordinates
			"void main() {" +
			"  gl_Position = uPRJMatrix * uMVPMatrix * vPosition;" + // Update
																		// position
			"  if(hasColor){ fColor=vColor * dayLight; }else"+
			"{ fColor = dayLight; }" + // Actual final color
			"  fTexCoord=vTexCoord;" + // Texture coordinates
			"}";

	// Poor mans fragment shader //
	public final String fragmentShaderCode = "precision lowp float;" +
												// affects speed and
												// quality
	"uniform sampler2D uTexture;" + // uniform that holds the texture
	"varying vec4 fColor;"+ "varying vec2 fTexCoord;"+ "void main() {"+
	"  gl_FragColor = fColor * texture2D(uTexture,fTexCoord);" + // use texture
			"  gl_FragColor*=fColor.a;"+ "}";

	// System for background timers //
	public interface BackgroundHandler
	{
		public void onHandle(Util util, float speed);		
	}
	/**
	 * Snapshot array that is rebuilt from dynBackgroundHandlers on each register or remove, and is
	 * null when there are none. handlerRun iterates this array, so handlers can change the list
	 * while it runs.
	 */
	public BackgroundHandler[] backgroundHandlers = null;
	public ArrayList<BackgroundHandler> dynBackgroundHandlers = new ArrayList<BackgroundHandler>();
	// Public variables //
	public long objectIdCounter = 1;
	public long rapidForest = -1;
	public SaveSystem save = null;
	public Sound sound = null;

	// Achievement cache //
	private Hashtable<String, Integer> achievementCache = new Hashtable<String, Integer>();
	/**
	 * Per achievement id, true once the achievement is known to be unlocked. It is filled by
	 * achievementLockCheck and by unlocks sent from this class.
	 */
	private Hashtable<String, Boolean> achievementAchieved = new Hashtable<String, Boolean>();
	/**
	 * Time of the last increment sent, or -1 when no throttle window is open.
	 */
	private long achievementLastSent = -1;

	public GL2Tex tex;
	
	public Util(App _context)
	{
		context = _context;
		sound = new Sound(this);
		input = new GL2Input();
		stats = new PanalGameStats(this);

		// setup density info
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		LOGICAL_DENSITY = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
			SCREEN_SIZE = 1.1f;
		else if(screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			SCREEN_SIZE=1.0f;
		else if(screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
			SCREEN_SIZE=0.9f;
		else if(screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			SCREEN_SIZE = 1.15f;
		
		
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"font/verdana.ttf");		
		font = new GL2Font(this,"mainfont",20,GL2Font.SPACING.DP2,0xffffffff,typeFace);
		font.transparent = true;
				
		save = new SaveSystem(this);
		
		// Reads names.txt as one name per line. available() is taken as the whole asset length,
		// and on any failure names stays null.
		try
		{
			InputStream input = context.getAssets().open(
					"names.txt");
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			names = new String(buffer).split("\n");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Stores, for each achievement id, true when its state is unlocked. If the load fails the map
	 * stays empty, so the next sendAchievement call loads it again.
	 */
	public void achievementLockCheck(){
		boolean forceReload=false;	
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(context.mGoogleApiClient, forceReload);
			// Blocks; never call this on the UI thread
			Achievements.LoadAchievementsResult r = result.await(5, TimeUnit.SECONDS);
			int status = r.getStatus().getStatusCode();
			if (status != GamesStatusCodes.STATUS_OK) {
			  // load failed
			  r.release();
			} else {
			  // successfully obtained the list
			  AchievementBuffer buf = r.getAchievements();
			  int bufSize = buf.getCount();
			  for (int i = 0; i < bufSize; i++) {
			    Achievement ach = buf.get(i);
			    String id = ach.getAchievementId();
			    boolean locked = ach.getState() == Achievement.STATE_UNLOCKED;
			    String type = ach.getType() == Achievement.TYPE_INCREMENTAL ?
			    "INCREMENTAL" : "STANDARD";
			    Log.e("beta",id+":"+locked);
			    achievementAchieved.put(id,locked);
			  }
			buf.close();
			r.release();			  
			}
	}
	
	/**
	 * Sends the held count for one id once 30 seconds have passed since the last send, and
	 * restarts the window. It does nothing if the id has nothing held or the client is not
	 * connected.
	 */
	public void sendAchievementCache(String id)
	{
		if (context.mGoogleApiClient != null
				&& context.mGoogleApiClient.isConnected()
				&& achievementLastSent + 1000 * 30 <= TIME
				&& achievementCache.containsKey(id))
		{
			int count = achievementCache.get(id);
			achievementCache.remove(id);
			achievementLastSent = TIME;
			Games.Achievements.increment(context.mGoogleApiClient, id, count);
			Log.w("sendAchievement", "Resent achievement [" + id + ","
					+ count + "]");
		}
	}

    /**
     * Increments a Play Games event named by a string resource. This happens only when data
     * collection is on and the client is connected; otherwise the count is dropped.
     */
    public void sendEvent(int id, int count)
    {
        if (collectData
                && context.mGoogleApiClient != null
                && context.mGoogleApiClient.isConnected())
        {
            String resId = context.getString(id);
            Log.v("sendEvent", "Sending event: " + resId);
            Games.Events.increment(context.mGoogleApiClient, resId, count);
        }
    }

	public void sendAchievement(int id, int count)
	{
		if (collectData)
			sendAchievement(context.getString(id), count);
	}

	/**
	 * A positive count increments the achievement, and a zero or negative count unlocks it. Ids
	 * known to be unlocked are skipped, while ids absent from the map are still sent.
	 */
	public void sendAchievement(String id, int count)
	{
		if (collectData
				&& context.mGoogleApiClient != null
				&& context.mGoogleApiClient.isConnected())	
		{			
			if(achievementAchieved.isEmpty()){
				achievementLockCheck();
			}
			boolean id_exist=achievementAchieved.containsKey(id);
			boolean id_locked=achievementAchieved.containsKey(id)&&achievementAchieved.get(id);			
				if (!id_exist||
					(id_exist&&!id_locked))
				{								
					if (count > 0)
					{
						// Within 30 seconds of the last send, the count joins the held total
						// instead. Example: after a send at TIME 100000, counts of 2 and 3 at
						// 110000 and 115000 hold 5 until handlerRun flushes them after 130000.
						if (achievementLastSent + 1000 * 30 > TIME)
						{
							// call later
							if (achievementCache.containsKey(id))
							{
								count += achievementCache.get(id);
								achievementCache.remove(id);
							}
							Log.w("sendAchievement","Too many achievements, delaying send. [" + id + "," + count + "]");
							achievementCache.put(id, count);
						}
						else
						{
							// send now
							achievementLastSent = TIME;
							// Any held count is added to this send, so it is not sent a second
							// time later.
							if (achievementCache.containsKey(id))
							{
								count += achievementCache.get(id);
								achievementCache.remove(id);
							}
							Log.w("sendAchievement", "Achievement sent to Google. [" + id + ","+ count + "]");
							Games.Achievements.increment(context.mGoogleApiClient, id, count);
						}
					}
					else
					{
						// Marking the id as unlocked makes later calls for it skip without another
						// load.
						Games.Achievements.unlock(context.mGoogleApiClient, id);
						if (achievementAchieved.containsKey(id))
							achievementAchieved.remove(id);
						achievementAchieved.put(id, true);
					}
				}	
			}
		}

	/**
	 * Loads a model once and returns the same instance on every later call for that file, even if
	 * where differs. Changes to the returned object are therefore seen by every caller.
	 */
	public GL2Object getObject(String file, String where)
	{
		GL2Object obj;
		if (objectCache.containsKey(file))
		{
			obj = objectCache.get(file);
		}
		else
		{
			obj = GL2Object.Load(this, file, where,-1);
			Log.e("getObject",""+file);
			objectCache.put(file, obj);
		}

		return obj;
	}

	/**
	 * A handler that is already registered is ignored.
	 */
	public void handlerRegister(BackgroundHandler handler)
	{
		if (!dynBackgroundHandlers.contains(handler)){
			dynBackgroundHandlers.add(handler);
			backgroundHandlers= dynBackgroundHandlers.toArray(new BackgroundHandler[dynBackgroundHandlers.size()]);
		}
		

	}

	/**
	 * Nulling the array when the last handler is removed lets handlerRun reset its timing.
	 */
	public void handlerRemove(BackgroundHandler handler)
	{
		dynBackgroundHandlers.remove(handler);
		if(dynBackgroundHandlers.size()==0){
			backgroundHandlers=null;
		}else{
			backgroundHandlers = dynBackgroundHandlers
					.toArray(new BackgroundHandler[dynBackgroundHandlers.size()]);
		}
		
	}

	private long handlerLastRun = -1;

	/**
	 * Flushes at most one held achievement per call. It then runs every background handler once,
	 * with a speed factor measured against a 25 ms tick (40 per second).
	 */
	public void handlerRun()
	{
		try
		{
			// Fires only strictly after the 30-second window. When nothing is held, the window is
			// closed by resetting it to -1.
			if (achievementLastSent != -1
					&& achievementLastSent + 1000 * 30 < TIME)
			{
				if (!achievementCache.isEmpty())
				{
					String first = achievementCache.keys().nextElement();
					sendAchievementCache(first);
				}
				else
				{
					achievementLastSent = -1;
				}
			}

			if (backgroundHandlers != null)
			{
				long diff = TIME - handlerLastRun;
				float speed = 1;
				// The first run after no handlers were registered, or a zero or negative gap,
				// counts as one tick. Example: 50 ms since the last run gives 50 / 25 = speed 2.
				if (handlerLastRun == -1 || diff <= 0)
					speed = 1f;
				else
					speed =diff/ (1000f / 40f);

				// A handler may register or remove handlers inside onHandle, which replaces or
				// nulls the array. The field is reread each step, and the catch below absorbs an
				// index past a shortened array. When a removal shifts another handler into index
				// i, i is visited again so that handler is not skipped.
				for (int i = 0; backgroundHandlers != null
						&& i < backgroundHandlers.length; i++)
				{
					if (backgroundHandlers != null)
					{
						BackgroundHandler handler = backgroundHandlers[i];
						handler.onHandle(this, speed);
						if (backgroundHandlers != null && i < backgroundHandlers.length
								&& backgroundHandlers[i] != handler)
							i--;
					}
				}

				handlerLastRun = TIME;
			}
			else
			{
				// Forgets the last run so the next registered handler starts at speed 1 instead of
				// a large catch-up factor.
				handlerLastRun = -1;
			}
		}
		catch (Exception e)
		{
			Log.w("Util.handlerRun", "Unable to access handler array.");
			e.printStackTrace();
		}
	}

	/**
	 * Makes GL calls, so it needs the GL thread with a current context. A screen wider than it is
	 * tall gets a 60 degree vertical field of view, otherwise 100.
	 */
	public void setupScreen(int w, int h)
	{
		createProgram("mainprogram", vertexShaderCode, fragmentShaderCode);
		viewPort[0] = 0;
		viewPort[1] = 0;
		viewPort[2] = w;
		viewPort[3] = h;
		
		SCREEN_WIDTH = w;
		SCREEN_HEIGHT = h;

		float fov;
		if (SCREEN_WIDTH > SCREEN_HEIGHT)
			fov = 60f;
		else
			fov = 100f;

		GL_ASPECT = (float) SCREEN_WIDTH / (float) SCREEN_HEIGHT;
		GL_HALF_HEIGHT = (float) Math.tan(Math.toRadians(fov * 0.5f));
		GL_HALF_WIDTH = GL_HALF_HEIGHT * GL_ASPECT;

		float oneDP = LOGICAL_DENSITY;
		// Example: 1920 by 1080 at 60 degrees gives a half height of tan 30 = 0.577 and a half
		// width of 1.026. That is 2.053 / 1920 = 0.00107 units per pixel, or about 0.00214 per dp
		// at density 2.
		float perPX = (GL_HALF_WIDTH + GL_HALF_WIDTH) / SCREEN_WIDTH;
		GL_PER_DP = oneDP * perPX;
		GL_PER_DP2 =GL_PER_DP * SCREEN_SIZE;
		
		menu = new TaskMenu(this);
		
		// Near plane 0.01 and far plane 5, so anything farther than 5 units is clipped.
		Matrix.perspectiveM(matProjection, 0, fov, GL_ASPECT, 0.01f, 5);
	}

	public void onResume()
	{
	    if(chunks != null){
	        chunks.onResume(this);
	    }
	}
	
	/**
	 * Throws if name was never passed to createProgram, because the looked-up value is null when
	 * it is unboxed.
	 */
	public void useProgram(String name)
	{
		activeProgram = programs.get(name);
		GLES20.glUseProgram(activeProgram);
	}
	/**
	 * Toasts must be shown on the UI thread, so the message is posted there.
	 */
	public void makeToast(Util util, String message){
		RunnableToast runnable=new RunnableToast(util,message);
		util.context.runOnUiThread(runnable);
		
	}
	
	private static class RunnableToast implements Runnable{
		private String s;
		private Util u;
		private RunnableToast(Util util,String message){
			u=util;
			s=message;
		}

		@Override
		public void run() {			
			Toast.makeText(u.context, s,Toast.LENGTH_SHORT).show();			
			u=null;
		}
		
	}
	// === Compile Shaders ===
	public int createProgram(String name, String vertexShaderCode,
			String fragmentShaderCode)
	{
		int mProgram = GLES20.glCreateProgram();

		int vertexShader = GLES20
				.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, vertexShaderCode);
		GLES20.glCompileShader(vertexShader);
		GLES20.glAttachShader(mProgram, vertexShader);

		int fragmentShader = GLES20
				.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
		GLES20.glCompileShader(fragmentShader);
		GLES20.glAttachShader(mProgram, fragmentShader);

		GLES20.glLinkProgram(mProgram);

		// Registered by name so that useProgram can find it.
		programs.put(name, mProgram);

		// These handles are shared fields overwritten by each call, so they match whichever
		// program was created last.
		aPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		aColorHandle = GLES20.glGetAttribLocation(mProgram, "vColor");
		aTexHandle = GLES20.glGetAttribLocation(mProgram, "vTexCoord");
		aHasColor = GLES20.glGetUniformLocation(mProgram, "hasColor");
		aPRJMatrixHandle = GLES20.glGetUniformLocation(mProgram
				, "uPRJMatrix");
		aDayLight = GLES20.glGetUniformLocation(mProgram
				, "dayLight");
		aMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram
				, "uMVPMatrix");
		aTexture = GLES20.glGetUniformLocation(mProgram, "uTexture");
		GLES20.glUniform1i(aTexture, 0);

		return mProgram;
	}

	/**
	 * Resets the stack to the bottom slot. Pushes and pops should be balanced when it is called,
	 * so that activeMatrix is slot 0.
	 */
	public void matrixIdentity()
	{
		matrixStackPointer = 0;
		Matrix.setIdentityM(activeMatrix, 0);
	}

	/**
	 * Copies the current matrix into the next slot and makes that slot active, so changes made
	 * after the push are undone by matrixPop. The stack has 16 slots, so more than 15 nested
	 * pushes run past its end.
	 */
	public void matrixPush()
	{
		float[] matrixSave = activeMatrix;
		matrixStackPointer++;
		System.arraycopy(matrixSave, 0, matrixStack[matrixStackPointer], 0,
				16);
		activeMatrix = matrixStack[matrixStackPointer];
	}

	/**
	 * Returns to the previous slot without copying. Popping at the bottom runs below index 0.
	 */
	public void matrixPop()
	{
		matrixStackPointer--;
		activeMatrix = matrixStack[matrixStackPointer];
	}

	/**
	 * Uploads the active matrix to uMVPMatrix, using the handle stored by the last createProgram
	 * call.
	 */
	public void publishMatrix()
	{
		GLES20.glUniformMatrix4fv(aMVPMatrixHandle, 1, false,
				activeMatrix, 0);
	}

	public int aPositionHandle;
	public int aColorHandle;
	public int aTexHandle;
	public int aTexture;
	public int aHasColor;
	public int aPRJMatrixHandle;
    public int aDayLight;
	public int aMVPMatrixHandle;

	public float[] rayFar = new float[4];
	public float[] rayClose = new float[4];
	public int[] viewPort = new int[4];
	
	/**
	 * Leaves rayClose as the world point under the touch at window depth 0.1. rayFar becomes the
	 * unnormalized direction from that point to the one at depth 0.9. fullMatrix and
	 * projectionMatrix are passed to gluUnProject as its model-view and projection inputs.
	 */
	public void updateRay(float mx, float my, float[] fullMatrix,
			float[] projectionMatrix)
	{
		// screen y grows downwards, GL y grows upwards
		my = SCREEN_HEIGHT*1 - my;
		
		GLU.gluUnProject(mx, my, 0.9f, fullMatrix, 0, projectionMatrix, 0,
				viewPort, 0, rayFar, 0);

		// Divides by w only when it is not zero, turning the homogeneous result into a point.
		if (rayFar[3] != 0)
		{
			rayFar[0] /= rayFar[3];
			rayFar[1] /= rayFar[3];
			rayFar[2] /= rayFar[3];
		}

		GLU.gluUnProject(mx, my, 0.1f, fullMatrix, 0, projectionMatrix, 0,
				viewPort, 0, rayClose, 0);

		if (rayClose[3] != 0)
		{
			rayClose[0] /= rayClose[3];
			rayClose[1] /= rayClose[3];
			rayClose[2] /= rayClose[3];
		}

		// Must come after both unprojections, because rayClose is needed to turn the far point
		// into a direction.
		rayFar[0] -= rayClose[0];
		rayFar[1] -= rayClose[1];
		rayFar[2] -= rayClose[2];
	}

	// Shader programs by name //
	private Hashtable<String, Integer> programs = new Hashtable<String, Integer>();
}

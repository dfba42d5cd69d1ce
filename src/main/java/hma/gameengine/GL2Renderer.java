/*
 * Base renderer that handles the surface lifecycle, frame pacing and touch input for a
 * GLSurfaceView, and leaves setup and drawing to subclasses. Touch events from onTouch2d are
 * queued under a lock and drained in onDrawFrame before each subclass draw, so onMultiTouch runs
 * on the same thread as drawing. onSurfaceChanged calls onCreate after a new surface or a size
 * change. onDrawFrame sleeps to cap the rate at maxFPS and logs the FPS and average delay about
 * once a second.
 */
package hma.gameengine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import hma.kingdomcraft.Util;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GL2Renderer implements GLSurfaceView.Renderer{
	private boolean mFirstDraw;
	private boolean mSurfaceCreated;
	private int mWidth;
	private int mHeight;
	private long mLastTime;
	/**
	 * End time of the previous frame, including its sleep. The starting value of -1 makes dif very
	 * negative, so the first frame never sleeps.
	 */
	private long mLastFrame = -1;
   private int mFPS;
   private long mTotalDelay = 0;
   /**
    * Must be non-zero, since the frame budget is 1000 / maxFPS milliseconds.
    */
   public int maxFPS = 40;
   public Context context;
   public boolean lock = false;
   public int loggedFPS = 0;
   public int loggedDelay = 0;
   private LinkedList<TouchEvent> eventQueue = new LinkedList<TouchEvent>();
   
	public GL2Renderer(Context context) {
		this.context = context;
		mFirstDraw = true;
		mSurfaceCreated = false;
		mWidth = -1;
		mHeight = -1;
		mLastTime = System.currentTimeMillis();
		mFPS = 0;
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		Log.i(Util.LOG_TAG, "Surface created.");
	   mSurfaceCreated = true;
		mWidth = -1;
		mHeight = -1;
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// After onSurfaceCreated, the flag forces onCreate with contextLost true even at the same
		// size. Later calls with an unchanged size are skipped.
		if (!mSurfaceCreated && width == mWidth && height == mHeight) {
			Log.i(Util.LOG_TAG, "Surface changed but already handled.");
			return;
		}
		String msg = "Surface changed width:"+width+" height:"+height;
	   if (mSurfaceCreated) {
	      msg = msg + " context lost.";
	   }else msg = msg + ".";
		
		Log.i(Util.LOG_TAG, msg);
	   mWidth = width;
		mHeight = height;
	   onCreate(mWidth, mHeight, mSurfaceCreated);
	   mSurfaceCreated = false;
	}
	
	@Override
	public void onDrawFrame(GL10 unused) {
		// dispatch all queued touch events before drawing this frame
		TouchEvent etmp;
		while((etmp = popEvent()) != null)
			onMultiTouch(etmp.action, etmp.eventX, etmp.eventY);
		
		onDrawFrame(mFirstDraw);
		mFPS++;
		long ctime = System.currentTimeMillis();
		// now set frame timing
	   long dif = (1000 / maxFPS) - (ctime - mLastFrame);
		// The frame ends after its sleep, so the sleep is not counted in the next frame's time.
		mLastFrame = dif > 0 ? ctime + dif : ctime;
		if(dif > 0){
			try{
				mTotalDelay+=dif;
				Thread.sleep(dif);
			}catch(Exception e){Log.e("GL2Renderer.onDrawFrame", "Unable to delay frame");}
		}
		if(ctime - mLastTime >= 1000){
			loggedFPS = mFPS;
			// mFPS is at least 1 here, because this frame incremented it.
			loggedDelay = (int)(mTotalDelay / mFPS);
			Log.i(Util.LOG_TAG, "FPS: " + mFPS + ", AvgDelay:" + (mTotalDelay / mFPS));
			mFPS = 0;
			mLastTime = ctime;
			mTotalDelay = 0;
		}
		if (mFirstDraw) {
			mFirstDraw = false;
		}
	}
	
	/**
	 * Frames counted so far in the current second, not in the last full second; loggedFPS holds
	 * that count.
	 */
	public int getFPS(){
		return mFPS;
	}
	
	/**
	 * Turns a MotionEvent into queued TouchEvents whose action is only DOWN, UP or MOVE, and
	 * always returns false.
	 */
	public boolean onTouch2d(MotionEvent ev){
		int act = ev.getAction();
		
		int id;
		// Older API levels only name the first two pointers, and id 1 selects the second finger's
		// coordinates.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1){
			if(act == MotionEvent.ACTION_POINTER_1_UP)
				act = MotionEvent.ACTION_UP;
			id = 0;
			if(act == MotionEvent.ACTION_POINTER_2_UP){
				act = MotionEvent.ACTION_UP;
				id = 1;
			}
			if(act == MotionEvent.ACTION_POINTER_1_DOWN)
				act = MotionEvent.ACTION_DOWN;
			if(act == MotionEvent.ACTION_POINTER_2_DOWN){
				act = MotionEvent.ACTION_DOWN;
				id = 1;
			}
		}else{
			// Drop the pointer index bits, which a third or later finger sets beyond POINTER_2.
			act &= MotionEvent.ACTION_MASK;
			if(act == MotionEvent.ACTION_POINTER_DOWN ||
			   act == MotionEvent.ACTION_POINTER_2_DOWN)
				act = MotionEvent.ACTION_DOWN;
			if(act == MotionEvent.ACTION_POINTER_UP ||
			   act == MotionEvent.ACTION_POINTER_2_UP)
				act = MotionEvent.ACTION_UP;
			id = ev.getActionIndex();
		}
		
		// A move reports every active pointer, each as its own queued event. Other actions use
		// only the pointer at id.
		if (act == MotionEvent.ACTION_MOVE){
			for(int i = 0; i < ev.getPointerCount(); i++){
			   pushEvent(new TouchEvent(act, ev.getX(i), ev.getY(i)));
			}
	   }else{
			pushEvent(new TouchEvent(act, ev.getX(id), ev.getY(id)));
		}
		
	   return false;
	}
	
	/**
	 * Push and pop both lock on the renderer, so onTouch2d may be called from a different thread
	 * than the one running onDrawFrame.
	 */
	private synchronized void pushEvent(TouchEvent t){
		eventQueue.add(t);
	}
	
	private synchronized TouchEvent popEvent(){
		return !eventQueue.isEmpty() ? eventQueue.pollFirst() : null;
	}
	
	private static class TouchEvent{
		public TouchEvent(int act, float x, float y) {
			action = act;
			this.eventX = x;
			this.eventY = y;
		}
		
		int action;
		float eventX;
		float eventY;
	}
	
	public abstract void onCreate(int width, int height, boolean contextLost);
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDrawFrame(boolean firstDraw);
	public abstract boolean onMultiTouch(int act, float x, float y);

}

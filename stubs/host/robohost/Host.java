/*
 * Host stand-in: plays the device's part for App under Robolectric. It starts the activity, plays
 * the GLSurfaceView thread (surface created, surface changed, then frames, idling the main looper
 * between frames so runOnUiThread work runs), and hands touches and keys to the app.
 */
package robohost;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import hma.kingdomcraft.App;
import hma.kingdomcraft.AppRenderer;
import hma.kingdomcraft.Util;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class Host {
	public final ActivityController<App> controller;
	public final App app;
	public final AppRenderer renderer;
	public final Util util;

	public Host(int width, int height) {
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		renderer = app.renderer;
		util = renderer.util;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
	}

	/** Draws n frames, running the main thread's pending work before each. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper();
			renderer.onDrawFrame((GL10) null);
		}
		ShadowLooper.idleMainLooper();
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		app.onTouchEvent(event);
		event.recycle();
	}

	/** A finger down, two frames, then up and two frames. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	public void key(int keyCode) {
		app.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
	}

	public String state() {
		return "screen=" + (util.screen == null ? "none" : util.screen.getClass().getSimpleName())
				+ " gameType=" + util.gameType
				+ " humans=" + util.humans.size() + " warriors=" + util.warriors.size() + " ogres=" + util.ogres.size()
				+ " wave=" + util.waveNumber + " waveSecondsLeft=" + util.waveSecondsLeft;
	}

	public void stop() {
		controller.pause().stop().destroy();
	}
}

/*
 * Hosts the game in a full-screen OpenGL ES 2 surface drawn by AppRenderer, passing touch, pause
 * and resume on to the renderer, and runs a Google API client for games sign-in. onCreate builds
 * the surface and renderer before the client, because whether to connect is read from the saved
 * craft data reached through the renderer. A failure with a resolution starts a sign-in activity,
 * and onActivityResult records and saves the player's choice. onStop disconnects and onStart
 * reconnects. The back key toggles the main menu and, after a volume key sequence on it, debug
 * mode.
 */
package hma.kingdomcraft;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;

import java.util.Locale;

public class App extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// Client used to interact with Google APIs.
	public GoogleApiClient mGoogleApiClient;

	// request codes we use when invoking an external activity
	public static final int INTENT_SIGN_IN = 5001;
	private GLSurfaceView mGLView;
	public AppRenderer renderer;
	/**
	 * Counters for the volume key sequence; both are reset whenever back closes a screen.
	 */
	public int lockVolDown = 0;
	public int lockVolUp = 0;

	/**
	 * Stays "???" until a player is known; onConnected rewrites it in title case.
	 */
	public String displayName = "???";

	/**
	 * Calls setupContext without delay, so the posted call applies the flags instead of posting
	 * again.
	 */
	private Runnable setupContextDelayed = new Runnable() {
		public void run() {
			setupContext(false);
		}
	};

	@Override
	public void onConnected(Bundle connectionHint) {
		// On a null player the skip flag is neither changed nor saved.
		Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		if (p == null) {
			Log.w("onConnected", "mGamesClient.getCurrentPlayer() is NULL!");
			displayName = "???";
		} else {
			// Clearing and saving the skip flag makes the next onCreate connect again.
			renderer.util.craft.skipGoogleSignOn = false;
			renderer.util.craft.craftSave(App.this);
			displayName = p.getDisplayName();
		}

		// Example: "bRAVE   knight" splits into "bRAVE", "", "", "knight" and becomes "Brave
		// Knight".
		String[] words = displayName.split(" ");
		String out = "";
		for (String word : words) {
			// Runs of spaces split into empty words, which are skipped.
			if (word.isEmpty()) continue;
			out += word.substring(0, 1).toUpperCase(Locale.ENGLISH) + word.substring(1).toLowerCase(Locale.ENGLISH) + " ";
		}
		displayName = out.trim();
		
		//update achievements
		Thread achievementCheck = new Thread() {
			public void run() {
				renderer.util.achievementLockCheck();
			}
		};
		achievementCheck.start();

		Log.e("beta", "connected:" + displayName);
	}


	@Override
	public void onConnectionSuspended(int cause) {
		Log.e("beta", "suspended");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("onConnectionFailed", "Connection Failed:"+result.getErrorMessage());
		// Blocks a second resolution while one is pending; the flag is cleared in onActivityResult
		// for INTENT_SIGN_IN. A failure without a resolution leaves the client disconnected.
		if (mResolvingConnectionFailure) {
			Log.w("onConnectionFailed", "Already resolving");
		} else if (result.hasResolution()) {
			mResolvingConnectionFailure = true;
			try {
				result.startResolutionForResult(this, INTENT_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// Try connecting again.
				mGoogleApiClient.connect();
			}
		}
	}

	// Are we currently resolving a connection failure?
	public boolean mResolvingConnectionFailure = false;


	// Set when onStop disconnects the client, so onStart connects it again.
	private boolean reconnect = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Only reconnects when onStop was the one that disconnected.
		if (reconnect) {
			reconnect = false;
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		if (mGoogleApiClient.isConnected()) {
			reconnect = true;
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns true so the key is consumed; every other key, volume included, goes to the
		// superclass, so volume still changes.
		boolean output = true;

		// On the main menu, three volume down presses followed by two volume up presses, then
		// back, toggles debug mode.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Only counts on the main menu. Volume up counts only while exactly three downs are
			// recorded, so a fourth down breaks the sequence until reset.
			if (renderer.util.screen instanceof ScreenMainMenu) {
				lockVolDown++;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (renderer.util.screen instanceof ScreenMainMenu) {
				if (lockVolDown == 3) {
					lockVolUp++;
				}
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a screen open, back closes it; with none, it opens the main menu. Debug mode
			// flips only when closing with counts of exactly 3 and 2.
			if (renderer.util.screen != null) {
				renderer.util.screen = null;
				if (lockVolDown == 3 & lockVolUp == 2) {
					//test debug mode full stats.
					renderer.util.debugMode = !renderer.util.debugMode;
					// A fresh stats panel and a cleared shop follow each debug toggle.
					renderer.util.stats = new PanalGameStats(renderer.util);
					renderer.util.shop = null;
					renderer.util.makeToast(renderer.util, "Debug mode:" + renderer.util.debugMode);
				}
				Log.w("App.onKeyDown", "Debug mode:" + lockVolDown + "," + lockVolUp);
				lockVolUp = 0;
				lockVolDown = 0;
			} else {
				renderer.util.screen = new ScreenMainMenu();
			}
			// Reapplies the immersive flags 500 ms later through setupContextDelayed.
			setupContext(true);
		} else {
			output = super.onKeyDown(keyCode, event);
		}

		return output;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			setupContext(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		int totalMemForCastleCraft = activityManager.getMemoryClass();
		long availableMegs = mi.availMem / 1048576L;
		long percentAvail = -1;
		// totalMem needs API 16; below that the percentage logs as -1. Example: 512 MB free of
		// 2048 MB gives 25.
		if(android.os.Build.VERSION.SDK_INT >= 16){
			percentAvail = (int)(100*( ((float)mi.availMem) / ((float)mi.totalMem)));
		}
		
		Log.i("App.onCreate", "--------------------------------------");
		Log.i("App.onCreate", "CastleCraft. By: Jordan Ellis");
		Log.i("App.onCreate", "System state:");
		Log.i("App.onCreate", "System Memory: "+availableMegs+"mb, "+percentAvail+"% free.");
		Log.i("App.onCreate", "Memory reserved for CastleCraft: "+totalMemForCastleCraft+"mb.");
		Log.i("App.onCreate", "--------------------------------------");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// remove status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Create a GLSurfaceView instance and set it
		// as the ContentView for this Activity.
		mGLView = new GLSurfaceView(this);
		mGLView.setEGLContextClientVersion(2);
		// Keeping the EGL context across pauses avoids reloading GL resources on resume.
		mGLView.setPreserveEGLContextOnPause(true);
		mGLView.setRenderer(renderer = new AppRenderer(this));

		setupContext(false);

		setContentView(mGLView);

		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		// Skips connecting if the player earlier declined sign-in.
		if (!renderer.util.craft.skipGoogleSignOn) {
			mGoogleApiClient.connect();
		}
	}

	private void setupContext(boolean delay) {
		// control volume rocker for game, so that it can be tracked and
		// controlled.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// make full screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// With delay false the flags apply at once; with true a Handler posts
			// setupContextDelayed after 500 ms. The flags only apply from KitKat on, but the
			// volume stream is always set.
			if (!delay) {
				mGLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				new Handler().postDelayed(setupContextDelayed, 500);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouch2d(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLView != null) {
			setupContext(false);
			mGLView.onResume();
			renderer.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGLView != null) {
			mGLView.onPause();
			renderer.onPause();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_SIGN_IN) {
			mResolvingConnectionFailure = false;
			// OK reconnects and clears the skip flag; any other result sets it so later launches
			// don't connect; either way it is saved.
			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
				renderer.util.craft.skipGoogleSignOn = false;
			} else {
				renderer.util.craft.skipGoogleSignOn = true;
			}
			renderer.util.craft.craftSave(App.this);
		} else if (requestCode == AppCraft.INTENT_REQUEST_CODE) {
			if (data.hasExtra(AppCraft.EXTRA_NEW_CRAFT)) {
				int newCraft = data.getIntExtra(AppCraft.EXTRA_NEW_CRAFT, 0);
				// The new craft count is sent as progress to two achievements; the first craft
				// achievement is sent with 0.
				if (newCraft > 0) {
					renderer.util.sendAchievement(getString(R.string.achievement_your_first_craft), 0);
					renderer.util.sendAchievement(getString(R.string.achievement_intermediate_collector), newCraft);
					renderer.util.sendAchievement(getString(R.string.achievement_master_crafter), newCraft);
				}
			}
			// Reloads craft data after the craft activity returns, with or without the extra.
			renderer.util.craft.craftLoad(App.this);
		} else if (renderer.util.screen != null && renderer.util.screen instanceof ActivityResult) {
			((ActivityResult) renderer.util.screen).onActivityResult(renderer.util, requestCode, resultCode, data);
		}
	}

	/**
	 * Implemented by screens that start activities and need their results.
	 */
	interface ActivityResult {
		void onActivityResult(Util util, int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onDestroy() {
		Log.v("App", "onDestroy");

		if (renderer != null && renderer.saveThread != null) {
			// Clears the save thread's running flag so its loop can end.
			renderer.saveThread.running = false;
		}

		super.onDestroy();
	}

}

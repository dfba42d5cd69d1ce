/*
 * Draws a full-screen main menu and turns taps on it into game actions. The background, a column
 * of buttons named after the menu labels, and a game-services corner button are all drawn as
 * sprites. onTouch3d receives the name of the sprite that was hit and branches on it. A branch may
 * switch the visible list through loadMenu, start a game by setting fields on the shared Util and
 * clearing util.screen, or launch the craft, save/load or achievements activities. Save/load
 * results return through onActivityResult, and onDraw calls onCreate itself when the background
 * sprite is missing.
 */
package hma.kingdomcraft;

import android.content.Intent;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.games.Games;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Sprite;

import java.io.File;
import java.util.ArrayList;

public class ScreenMainMenu implements IntRenderScreen, App.ActivityResult {
	
	GL2Sprite background = null;
	/**
	 * These labels are also the hit names that onTouch3d matches. loadMenu writes "Reload Game"
	 * into this array in place, so that label stays for every later loadMenu call.
	 */
	private final String[] mainMenuItems = {"Resume Game","New Game","Load Game","Save Game","Achievements","Craft","Quit"};
	private final String[] newGameMenuItems = {"Tutorial","Free Play","Survival Easy","Survival Hard","Back"};
	/**
	 * The filtered list that onDraw draws from top to bottom.
	 */
	private String[] menuItems = null;
	/**
	 * The label width used to size gameServicesButton. onDraw rebuilds the sprite whenever the
	 * measured width differs from this value.
	 */
	private float gameServicesWidth = 0;
	private GL2Sprite gameServicesButton = null;

	/**
	 * One button sprite is drawn once per menu item, and its name is set to the label before each
	 * draw so the hit name matches that item.
	 */
	GL2Sprite button,gameIconConnected,gameIconDisconnected;
	
	@Override
	public void onCreate(Util util, int width, int height,
			boolean contextLost) {
		background = GL2Sprite.CreateSprite("back","splashmenu.png", GL2Sprite.getPlaneFanXY(-util.GL_HALF_WIDTH, util.GL_HALF_WIDTH, -util.GL_HALF_HEIGHT, util.GL_HALF_HEIGHT), GL2Sprite.getTextureFan());
		
		// These are half extents, so each button is 208 by 36 GL_PER_DP2 units.
		float h = util.GL_PER_DP2 * 18, w = util.GL_PER_DP2 * 104;
		button = GL2Sprite.CreateSprite("button","theme.png",GL2Sprite.getPlaneFanXY(-w, w, -h, h),GL2Sprite.getTextureFan(0, 1, 0, 1),1,10);
		button.transparent = true;
		float s = util.GL_PER_DP2 * 20;
		// Both icons span x from -2s to 0, so they extend left of wherever they are drawn. They
		// differ only in the first tile argument.
		gameIconConnected = GL2Sprite.CreateSprite("gameservices","objectives.png",GL2Sprite.getPlaneFanXY(-s*2, 0, -s, s),Buffers.getTbFan(2, 2, 4, 4));
		gameIconDisconnected = GL2Sprite.CreateSprite("gameservices","objectives.png",GL2Sprite.getPlaneFanXY(-s*2, 0, -s, s),Buffers.getTbFan(1, 2, 4, 4));
		gameIconConnected.transparent = true;
		gameIconDisconnected.transparent = true;
		
		loadMenu(util,this.mainMenuItems);
	}
	
	public void loadMenu(Util util, String[] items) {
		// build menu list based on contextual game state
		ArrayList<String> menuItems = new ArrayList<String>();
		boolean add;
		for(int i=0; i<items.length; i++) {
			add = true;
			// Save Game is hidden while gameType is empty, as it is until a start branch in
			// onTouch3d sets it.
			if(items[i].equals("Save Game") && util.gameType.equals("")) add = false;
			else if(items[i].equals("Resume Game") && util.gameType.equals("")) {
				// With no gameType set, Resume is offered only if the default save file exists.
				// After util.died it is shown as Reload Game, which onTouch3d handles in the same
				// branch.
				File path = util.context.getFileStreamPath("sav.default.xml");
				if(path == null || !path.exists()) add = false;
				else if(util.died) items[i] = "Reload Game";
			}
			if(add) menuItems.add(items[i]);
		}
		this.menuItems = menuItems.toArray(new String[menuItems.size()]);
	}
	
	@Override
	public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
		Log.e("touch",event.hitObjectName);
		util.sound.playSound(R.raw.knock, 50);
		
		if(event.hitObjectName.equals("Quit")) {
			util.sound.dispose();
			util.context.finish();
		}
		else if(event.hitObjectName.equals("New Game")) {
			loadMenu(util,this.newGameMenuItems);
		}
		else if(event.hitObjectName.equals("Craft")) {
			Intent intent = new Intent(util.context, AppCraft.class);
			util.context.startActivityForResult(intent, AppCraft.INTENT_REQUEST_CODE);
		}
		else if(event.hitObjectName.equals("Tutorial") || event.hitObjectName.equals("Free Play")) {
			if(event.hitObjectName.equals("Tutorial"))
				util.sendEvent(R.string.event_tutorial_started, 1);
			// Clearing util.screen leaves this screen. gameType is set before the map loads, and
			// stats are built after it.
			util.screen = null;
			util.gameType = event.hitObjectName.equals("Tutorial") ? "tutorial" : "freeplay";
			util.save.loadFromAsset(util, "Map2");
			util.stats = new PanalGameStats(util);
			util.makeToast(util, event.hitObjectName);
			if(util.gameType.equals("freeplay"))
				util.sendEvent(R.string.event_freeplay_started, 1);
		}
		else if(event.hitObjectName.equals("Survival Easy") || event.hitObjectName.equals("Survival Hard")) {
			util.screen = null;
			util.gameType = event.hitObjectName.equals("Survival Hard") ? "survivalhard" : "survivaleasy";
			// warriorNeeded is true only for Survival Easy.
			util.warriorNeeded = util.gameType.equals("survivaleasy");
			if(util.gameType.equals("survivaleasy")) util.sendEvent(R.string.event_survival_easy_started, 1);
			else util.sendEvent(R.string.event_survival_hard_started, 1);
			util.save.loadFromAsset(util, "Map2");
			util.waveNumber = 1;
			// The first wave timer is 300 for Survival Hard and 480 for Survival Easy.
			util.waveSecondsLeft = event.hitObjectName.equals("Survival Hard") ? 300 : 480;
			util.stats = new PanalGameStats(util);
			util.makeToast(util, event.hitObjectName);
		}
		else if(event.hitObjectName.equals("Back")) {
			loadMenu(util,this.mainMenuItems);
		}
		
		else if(event.hitObjectName.equals("Resume Game") || event.hitObjectName.equals("Reload Game")) {
			util.screen = null;
			// An empty gameType means nothing is in memory, so the default save is loaded.
			// Otherwise the running game resumes and the chunks are refreshed through
			// onCameraMove.
			if(util.gameType.equals("")) {
				util.save.load(util, "default");
			}
			else util.chunks.onCameraMove(util);
		}
		else if(event.hitObjectName.equals("Save Game")) {
			Intent intent = new Intent(util.context, AppSaveLoad.class);
	        intent.putExtra("mode", "save");	        
	        util.context.startActivityForResult(intent, AppSaveLoad.INTENT_REQUEST_CODE);
		}
		else if(event.hitObjectName.equals("Load Game")) {
			Intent intent = new Intent(util.context, AppSaveLoad.class);
	        intent.putExtra("mode", "load");
	        util.context.startActivityForResult(intent, AppSaveLoad.INTENT_REQUEST_CODE);
		}
		else if(event.hitObjectName.equals("Achievements")) {
			App context = util.context;
			// Request code 101 is not handled by onActivityResult, which acts only on
			// AppSaveLoad.INTENT_REQUEST_CODE.
			if(context.mGoogleApiClient != null && context.mGoogleApiClient.isConnected()) context.startActivityForResult(Games.Achievements.getAchievementsIntent(context.mGoogleApiClient), 101);
			else util.makeToast(util, "You are not connected to Google Play");
		}
		else if(event.hitObjectName.equals("signout")) {
			App context = util.context;
			// A connected client is signed out and disconnected; a disconnected one is asked to
			// connect.
			if(context.mGoogleApiClient.isConnected()) {
				Games.signOut(context.mGoogleApiClient);
				context.mGoogleApiClient.disconnect();
			}
			else context.mGoogleApiClient.connect();
		}
		
		return true;
	}

	@Override
	public void onDraw(Util util) {
		// Draw menu
		if(background == null) this.onCreate(util, 0, 0, false);
		
		background.draw(util);

		util.matrixPush();
		// The column starts at a quarter of the width left of centre and 0.65 of the half height
		// up.
		Matrix.translateM(util.activeMatrix, 0, -util.GL_HALF_WIDTH/2, util.GL_HALF_HEIGHT * 0.65f, 0);
		float offset = util.GL_PER_DP2*-38;
		for(String item : this.menuItems) {
			// The translations add up because the matrix is popped only after the loop. For
			// example, the first item already sits 38 units below the start and the third sits 114
			// below.
			Matrix.translateM(util.activeMatrix, 0, 0, offset, 0);
			util.publishMatrix();
			
			button.name = item;
			button.draw(util);
			util.font.drawLabel(util, item, Gravity.CENTER);
		}
		util.matrixPop();
		
		util.matrixPush();
		float s = util.GL_PER_DP2 * 20;
		float p = util.GL_PER_DP2 * 8;
		float m;
		App context = util.context;
		// The bottom-right corner is inset by p and raised by s so the 2s-tall icon stays on
		// screen.
		Matrix.translateM(util.activeMatrix, 0, util.GL_HALF_WIDTH - p, -util.GL_HALF_HEIGHT + s + p, 0);
		util.publishMatrix();
		if(context.mGoogleApiClient.isConnected()) {
			m = util.font.measureText(util, context.displayName);
			float m2 = util.font.measureText(util, "Sign Out");
			// m is the wider of the display name and "Sign Out", so the icon sits left of the
			// longer label.
			if(m < m2) m = m2;
			gameIconConnected.draw(util, -m, 0, 0);
			
			util.font.drawLabel(util, context.displayName, Gravity.BOTTOM | Gravity.RIGHT);
			util.font.drawLabel(util, "Sign Out", Gravity.TOP | Gravity.RIGHT);
		}
		else {
			m = util.font.measureText(util, "Game Services");
			gameIconDisconnected.draw(util, -m, 0, 0);
			
			util.font.drawLabel(util, "Game Services", Gravity.BOTTOM | Gravity.RIGHT);
			util.font.drawLabel(util, "Sign In", Gravity.TOP | Gravity.RIGHT);
		}
		// The hit sprite is recreated when m changes, for example when the connection state flips
		// and the labels differ in width.
		if(this.gameServicesWidth == 0 || this.gameServicesButton == null || this.gameServicesWidth != m) {
			this.gameServicesWidth = m;
			// The plane spans -m-40 to 0, and 40 units equals 2s. It therefore covers the icon,
			// drawn from -m-2s to -m, plus both labels.
			this.gameServicesButton = GL2Sprite.CreateSprite("signout","theme.png",GL2Sprite.getPlaneFanXY(-m - 40*util.GL_PER_DP2, 0, -s, s),GL2Sprite.getTextureFan(),0,10);
			this.gameServicesButton.hitOnly = true;
		}
		util.publishMatrix();
		this.gameServicesButton.draw(util);
		util.matrixPop();
	}

	@Override
	public boolean onMultiTouch(Util util, int state, float x, float y) {
		// Multi-touch is never consumed here.
		return false;
	}

	@Override
	public void onActivityResult(Util util, int requestCode, int resultCode, Intent data) {
		// Save and load share request code AppSaveLoad.INTENT_REQUEST_CODE; the returned "mode" extra picks which one runs.
		if(resultCode == android.app.Activity.RESULT_OK && requestCode == AppSaveLoad.INTENT_REQUEST_CODE) {
			// Both extras come from the result Intent.
			String md = data.getStringExtra("mode");
			String fn = data.getStringExtra("filename");
			// Cleared before loading starts, as for "Resume Game": the loader thread shows its own
			// loading screen and clears it when done.
			util.screen = null;
			if(md.equals("save")) {
				util.save.save(util, fn);
			}
			else if(md.equals("load")) {
				util.save.load(util, fn);
			}
		}
	}

	@Override
	public boolean isFullScreen() {
		// The menu covers the whole display.
		return true;
	}
}

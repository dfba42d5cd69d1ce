/*
 * Barracks building that keeps counts of queued archers and swordsmen plus a volunteer-retrieval
 * mode, all saved as attributes. While either queue is above zero it registers itself as a
 * background handler, from init and again from draw. Every 5000 time units onHandle then picks the
 * nearest eligible human and passes it to sendHuman, and the handler unregisters once both queues
 * reach zero. The spawn cell from the building's grid gives the entrance and a rotation-dependent
 * exit. BarracksPopup is the menu, and onTouch3d turns hits on its named sprites into queue and
 * mode changes. Damage that leaves health below 0.7 adds a smoke particle object.
 */
package hma.kingdomcraft.objects;

import android.opengl.GLES20;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Layout;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.kingdomcraft.IntRenderScreen;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/** Barracks building that recruits humans to be trained as archers and
 * swordsmen. */
public class ObjectBarracks extends IntChunkObjectSubGrid implements GL2Input.GL2InputEventHandler, Util.BackgroundHandler {

	/** Number of archers to produce */
	public int _queueArchers = 0;
	/** Number of swordsmen to produce */
	public int _queueSwordsmen = 0;
	/** Method to retrieve volunteer units */
	private int _workerRetrieval = 0;// 0=Idle Workers / 1=Any / 2=None

	/**
	 * Created on the first draw while selected and reused afterwards as the animated tint.
	 */
	private GL2VectorAni selColor = null;
	/**
	 * Util.TIME before which onHandle does nothing; -1 lets the first call pass for any time of -1
	 * or more.
	 */
	private long nextSpawn = -1;
	/**
	 * Human currently assigned; onHandle searches for a new one only while this is null, and the
	 * "cancel" touch clears it.
	 */
	public Human nextHuman = null;
	/**
	 * Stops init and draw from registering the handler twice; onHandle resets it when it
	 * unregisters, so a later queue can register again.
	 */
	private boolean backgroundHandlerRegistered = false;


	/**
	 * Created once, on the first damage or init with health below 0.7, and removed together with
	 * the building.
	 */
	private ParticleObject smoke = null;
	/**
	 * Set while the grid registers, by its cell valued 2; it stays null if the grid has no such
	 * cell.
	 */
	private GL2Vector spawnPos = null;

	public ObjectBarracks(Util util) {
		super(util);
	}

	/**
	 * A rotate of 1, 2 or 3 becomes 90, 180 or 270 degrees about z, so 2 gives 180; any other
	 * value leaves 0.
	 */
	public ObjectBarracks(Util util, GL2Object icon, int rotate) {
		super(util);
		object = util.getObject(icon.filename, null);

		this.rotate = new GL2Vector();
		if (rotate > 0 && rotate < 4) {
			this.rotate.z = rotate * 90;
		}
		init(util);
	}

	@Override
	void setSpawnPos(GL2Vector pos) {
		spawnPos = pos;
	}

	/**
	 * Runs from the icon constructor, from load and after every handled menu touch, so it must
	 * stay safe to repeat.
	 */
	private void init(Util util) {
		object.action = 1;
		object.priority = 1;
		object.objname = "building";

		if (!backgroundHandlerRegistered && (_queueArchers > 0 || _queueSwordsmen > 0)) {
			Log.v("ObjectBarracks.init", "Registering background handler, to spawn units.");
			util.handlerRegister(this);
			backgroundHandlerRegistered = true;
		}

		// Add smoke to the object
		setupSmoke(util);
	}

	/** Send a human to the barracks. */
	public void sendHuman(Util util, Human human) {
		// TaskSendToBarracks starts nothing while both queues are empty, so nextHuman stays unset.
		if (_queueArchers > 0 || _queueSwordsmen > 0)
			nextHuman = human;
		new Human.TaskSendToBarracks(util, human, this);
	}


	public GL2Vector getEntrance() {
		return spawnPos.clone();
	}

	/**
	 * The exit is shifted from the spawn cell by rotation: 0 gives (-3, -1), 90 gives (+1, -3),
	 * 180 gives (+3, +1) and 270 gives (-1, +3). For example, spawn (10, 10) at 90 degrees exits
	 * at (11, 7); any other angle returns the spawn cell unchanged.
	 */
	public GL2Vector getExit() {
		GL2Vector spawn = spawnPos.clone();
		if (rotate.z == 0) {
			spawn.x -= 3;
			spawn.y -= 1;
		} else if (rotate.z == 90) {
			spawn.y -= 3;
			spawn.x += 1;
		} else if (rotate.z == 180) {
			spawn.x += 3;
			spawn.y += 1;
		} else if (rotate.z == 270) {
			spawn.y += 3;
			spawn.x -= 1;
		}
		return spawn;
	}

	/** While units are queued, periodically look for a human to send to the
	 * barracks. */
	@Override
	public void onHandle(Util util, float deltaTime) {

		// Throttle: after a search the next one waits until the time set below.
		if (nextSpawn > Util.TIME) {
			return;
		}

		// Don't continue if we don't need to produce archers or swordsmen
		if (_queueArchers <= 0 && _queueSwordsmen <= 0) {
			// Clearing the flag lets draw or init register the handler again when a queue rises.
			Log.v("ObjectBarracks.onHandle", "Background handler no longer required, unregistering baracks from handler.");
			backgroundHandlerRegistered = false;
			util.handlerRemove(this);
			return;
		}

		// Set the next interval
		nextSpawn = Util.TIME + 5000;

		// Don't send a human if one is already assigned
		Log.e("beta", "barracks check for human");
		if (nextHuman == null) {
			GL2Vector baseVector = getGlobalVector();
			// Go through all humans to see which one is closest
			ArrayList<Human> acceptedHumans = new ArrayList<Human>();
			for (Human human : util.humans) {
				// Mode 0 takes humans with no target and no task, mode 2 only those whose task is
				// "barracks", and mode 1 takes every human.
				if (_workerRetrieval == 0 && human.getTarget() == null && human.task == null) {
					acceptedHumans.add(human);
				} else if (_workerRetrieval == 2 && "barracks".equals(human.task)) {
					acceptedHumans.add(human);
				} else if (_workerRetrieval == 1) {
					acceptedHumans.add(human);
				}
			}

			// Find closest human 
			double closestDist = Double.MAX_VALUE;
			// Squared distance keeps the same ordering without a square root, and strict < keeps
			// the first of equally close humans. An empty list leaves nextHuman null, so the
			// search repeats after the next 5000.
			for (Human human : acceptedHumans) {
				GL2Vector humanVector = human.getGlobalVector();
				double dist = GL2Vector.lengthSquared(baseVector, humanVector);
				if (dist < closestDist) {
					closestDist = dist;
					nextHuman = human;
				}
			}

			// Assign human
			if (nextHuman != null) {
				// The queues are non-zero here, so sendHuman keeps the same nextHuman and starts
				// its task.
				sendHuman(util, nextHuman);
			}
		}
	}

	/** When object health drops below the smoke limit, show some smoke for damaged
	 * buildings */
	@Override
	public boolean addDamage(Util util, Creature c, float damage) {
		boolean died = super.addDamage(util, c, damage);
		// Smoke is updated only when the building survives the hit.
		if (!died && health < 0.7f) {
			setupSmoke(util);
		}
		return died;
	}

	/** Setup smoke on a building / barracks. */
	private void setupSmoke(Util util) {
		// Smoke appears only below 0.7 health; at full health init adds none.
		if (health >= 0.7f) {
			return;
		}

		if (smoke == null) {
			GL2Vector pos = getGlobalVector();
			smoke = new ParticleObject(util, ParticleObject._MODE_SMOKE);
			// The particle object sits at the building's rounded x and y with its z truncated.
			util.chunks.globalSetObject(Math.round(pos.x), Math.round(pos.y), (int) pos.z, smoke);
		}
		// The delay shrinks with health, so 0.5 gives 300 and 0.1 gives 60.
		smoke.delayTime = (long) (600 * health);
	}

	@Override
	public void remove(Util util) {
		// Removes the smoke first, because it lives in the chunks separately from the building.
		if (smoke != null) {
			smoke.remove(util);
		}
		super.remove(util);
	}

	/** Render the barracks, tinted when selected. */
	@Override
	public void draw(Util util) {

		// The same check as init, repeated on each draw so a queue raised since then still starts
		// onHandle.
		if (!backgroundHandlerRegistered && (_queueArchers > 0 || _queueSwordsmen > 0)) {
			Log.v("ObjectBarracks.onDraw", "Registering background handler, to spawn units.");
			util.handlerRegister(this);
			backgroundHandlerRegistered = true;
		}

		// Render selected colour?
		int mDayLight = util.aDayLight;
		// While selected, the day-light uniform is multiplied by the animated tint for this draw
		// and reset to plain dayLight afterwards.
		if (selected) {
			if (selColor == null) {
				selColor = new GL2VectorAni(0.8f, 0.8f, 0.8f);
				selColor.quickAniZ(0.8f, 0.8f, 2, 1, false, -1);
			}
			selColor.render();
			GLES20.glUniform4f(mDayLight, selColor.x * util.dayLight.x, selColor.y * util.dayLight.y, selColor.z * util.dayLight.z, 1.0f);
		}

		// Render
		object.parentClass = this;
		super.draw(util);

		// Restore colour
		if (selected) {
			GLES20.glUniform4f(mDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z, 1.0f);
		}
	}

	/** A common / simple touch button class. Designed specifically for the barracks menu. */
	private static class ImageButton extends GL2Layout {
		public String caption = "";
		public GL2Sprite image;
		public GL2Sprite cancel;
		private Item label;

		public ImageButton(Util util, String name, String caption, float width, float height, String texture, FloatBuffer tb) {
			super(null, 0, 0);
			image = GL2Sprite.CreateSprite(name, texture,
					GL2Sprite.getPlaneFanXY(-width / 2, width / 2, -height / 2, height / 2),
					tb, 1, 2);
			float d = 16 * util.GL_PER_DP2;
			cancel = GL2Sprite.CreateSprite(name + ".cancel", "menubarracks.png",
					GL2Sprite.getPlaneFanXY(-d, d, -d, d),
					Buffers.getTbFan(2, 2, 2, 2),
					1, 3);

			addItem(image);
			addItem(cancel, 53);
			this.caption = caption;
			label = addItem(caption, 85);
			halfWidth = width / 2;
			halfHeight = height / 2;
			padding = 8 * util.GL_PER_DP2;
		}
	}

	/** Show the barracks menu */
	public void showInfoMenu(Util util) {
		util.screen = new BarracksPopup(util);
	}

	public class BarracksPopup implements IntRenderScreen {

		private ImageButton archer, swordsman;
		private GL2Layout.Item btnIdle, btnAny, btnNone;
		private GL2Sprite enabled, disabled;
		private GL2Layout layBack;

		public ObjectBarracks getBarracks() {
			return ObjectBarracks.this;
		}

		public BarracksPopup(Util util) {
			onCreate(util, util.SCREEN_WIDTH, util.SCREEN_HEIGHT, false);
		}

		@Override
		public void onCreate(Util util, int width, int height, boolean isLostContext) {
			refresh(util);
		}

		/**
		 * Rebuilds every sprite and layout from the current queues and mode; it runs on creation
		 * and after each queue change in onTouch3d.
		 */
		public void refresh(Util util) {
			float hw = util.GL_HALF_WIDTH - 24 * util.GL_PER_DP2;
			float hh = util.GL_HALF_HEIGHT - 12 * util.GL_PER_DP2;
			float padding_frame = 12 * util.GL_PER_DP2;
			float padding = 8 * util.GL_PER_DP2;

			// Enabled / disabled buttons
			float w = 18 * util.GL_PER_DP2;
			enabled = GL2Sprite.CreateSprite("enabled", "platformbuttons.png",
					GL2Sprite.getPlaneFanXY(-w, w, -w, w),
					Buffers.getTbFan(2, 1, 4, 4));
			disabled = GL2Sprite.CreateSprite("disabled", "platformbuttons.png",
					GL2Sprite.getPlaneFanXY(-w, w, -w, w),
					Buffers.getTbFan(3, 1, 4, 4),
					1, 2);

			// Create the image buttons
			w = 50 * util.GL_PER_DP2;
			archer = new ImageButton(util, "archer", "x " + _queueArchers, w * 2, w * 2, "menubarracks.png", Buffers.getTbFan(2, 1, 2, 2));
			swordsman = new ImageButton(util, "swordsman", "x " + _queueSwordsmen, w * 2, w * 2, "menubarracks.png", Buffers.getTbFan(1, 1, 2, 2));

			// Set parent classes so the buttons are 3D hit-detectable
			disabled.parentClass = ObjectBarracks.this;
			archer.image.parentClass = ObjectBarracks.this;
			swordsman.image.parentClass = ObjectBarracks.this;
			archer.cancel.parentClass = ObjectBarracks.this;
			swordsman.cancel.parentClass = ObjectBarracks.this;

			// Quick production
			GL2Layout layTop = new GL2Layout(null, 2, padding);
			layTop.addItem("Tap to train military units:", 3, 3);

			GL2Layout layTopButtons = new GL2Layout(null, 1, padding);
			layTopButtons.addItem(archer);
			layTopButtons.addItem(swordsman);

			layTop.addItem(layTopButtons, 3);

			GL2Layout layBottom = new GL2Layout(null, 2, 0);
			layBottom.addItem("Volunteer retrieval method:", 83);

			GL2Layout row1 = new GL2Layout(null, 1, padding);
			// The names "idle", "any" and "none" match the mode cases in onTouch3d, and the sprite
			// shows whether that mode is current.
			btnIdle = row1.addItem(_workerRetrieval == 0 ? enabled : disabled);
			btnIdle.name = "idle";
			row1.addItem("Idle workers.");
			layBottom.addItem(row1, 3);

			GL2Layout row2 = new GL2Layout(null, 1, padding);
			btnAny = row2.addItem(_workerRetrieval == 1 ? enabled : disabled);
			btnAny.name = "any";
			row2.addItem("Any / All workers.");
			layBottom.addItem(row2, 3);

			GL2Layout row3 = new GL2Layout(null, 1, padding);
			btnNone = row3.addItem(_workerRetrieval == 2 ? enabled : disabled);
			btnNone.name = "none";
			row3.addItem("None / Manually send workers.");
			layBottom.addItem(row3, 3);



			layBack = new GL2Layout("theme.png", 0, padding_frame, hw * 2, hh * 2);
			layBack.addItem(layTop, 51);
			layBack.addItem(layBottom, 83);
		}

		@Override
		public boolean isFullScreen() {
			return false;
		}

		@Override
		public void onDraw(Util util) {
			// Mode touches do not call refresh, so the radio images and captions are updated here
			// on every frame instead.
			btnIdle.object = _workerRetrieval == 0 ? enabled : disabled;
			btnAny.object = _workerRetrieval == 1 ? enabled : disabled;
			btnNone.object = _workerRetrieval == 2 ? enabled : disabled;
			archer.caption = "x " + _queueArchers;
			swordsman.caption = "x " + _queueSwordsmen;
			// A cancel button shows only while its queue is above zero.
			archer.cancel.visible = _queueArchers > 0;
			swordsman.cancel.visible = _queueSwordsmen > 0;

			util.font.transparent = false;
			// Blending is on only while the panel draws, and the font transparency flag is set
			// back to true afterwards.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			layBack.draw(util);
			GLES20.glDisable(GLES20.GL_BLEND);
			util.font.transparent = true;
		}

		@Override
		public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
			return false;
		}


		@Override
		public boolean onMultiTouch(Util util, int action, float x, float y) {
			return false;
		}
	}

	/**
	 * Load barracks item.
	 */
	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
		// The queues and mode are read before super.load registers the grid, then init registers
		// the handler if a queue is non-zero; a missing attribute makes parseInt throw.
		_queueArchers = Integer.parseInt(node.getAttributes().get("queuearchers"));
		_queueSwordsmen = Integer.parseInt(node.getAttributes().get("queueswordsmen"));
		_workerRetrieval = Integer.parseInt(node.getAttributes().get("workerretrieval"));
		super.load(util, save, node);
		init(util);
	}

	/**
	 * Save barracks item with the amount of Archers & Swordsmen left to produce and Worker Retrevial method
	 */
	@Override
	public void save(Util util, SaveSystem save) throws Exception {
		// Writes the three attributes that load reads, wrapped around the parent's saved data.
		save.writeData("<objectbarracks queuearchers='" + _queueArchers + "' queueswordsmen='" + _queueSwordsmen + "' workerretrieval='" + _workerRetrieval + "'>");
		super.save(util, save);
		save.writeData("</objectbarracks>");
	}

	@Override
	public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
		boolean handled = false;
		// Touches are ignored while a blueprint is being placed.
		if (util.menu.newBluePrint == null) {
			// Building menu
			if (util.screen != null && util.screen instanceof ObjectBarracks.BarracksPopup) {
				if (event.hitObjectName != null) {
					switch (event.hitObjectName) {
					case "building":
						util.screen = new ObjectBarracks.BarracksPopup(util);
						break;
					case "archer":
						// Each queue change rebuilds the popup so its captions and cancel buttons
						// match the new counts.
						_queueArchers++;
						((BarracksPopup) util.screen).refresh(util);
						break;
					case "archer.cancel":
						_queueArchers--;
						((BarracksPopup) util.screen).refresh(util);
						break;
					case "swordsman":
						_queueSwordsmen++;
						((BarracksPopup) util.screen).refresh(util);
						break;
					case "swordsman.cancel":
						_queueSwordsmen--;
						((BarracksPopup) util.screen).refresh(util);
						break;
					case "idle":
						_workerRetrieval = 0;
						break;
					case "any":
						_workerRetrieval = 1;
						break;
					case "none":
						_workerRetrieval = 2;
						break;
					case "back":
						break;
					case "cancel": // Remove all archers and swordsmen from the queue
						_queueSwordsmen = 0;
						_queueArchers = 0;
						// Remove human
						if (nextHuman != null) {
							// The assigned human's actions are cleared; with both queues at zero,
							// the next onHandle unregisters the handler.
							nextHuman.actionClear(util);
							nextHuman = null;
						}
						((BarracksPopup) util.screen).refresh(util);
						break;
					default:
						// An unknown name returns false without calling init.
						return handled;
					}
					handled = true;
					// Re-running init registers the handler when a queue has just risen from zero.
					init(util);
				}
			} else if ("building".equals(event.hitObjectName)) {
				// Select barracks
				if (equals(util.selected)) {
					util.selected.selected = false;
					util.selected = null;
				} else {
					if (util.selected != null) {
						util.selected.selected = false;
						util.selected = null;
					}
					selected = true;
					util.selected = this;
				}
				handled = true;
			}
		}
		return handled;
	}
}

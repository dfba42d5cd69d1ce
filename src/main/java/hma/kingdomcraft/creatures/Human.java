/*
 * Models a worker creature that the player commands by tapping. The constructor adds it to
 * util.humans and registers it for input. draw shows the carried tools and an exclamation marker.
 * onTouch3d looks at the tapped object and starts one of the nested task classes. Each task sets
 * the task string and chains walk, animate and wait actions. The creature calls the task back
 * through onActionComplete when an action ends, and through onWatchEvent when an animation reaches
 * a named marker frame. The boo* flags hold what is being carried; tasks set and clear them, and
 * getAnimation, dropResource and save read them. load restores the flags and a workplace id, and
 * postLoad must run after it to restart a builder, lumberjack or miner job.
 */
package hma.kingdomcraft.creatures;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.AniSequencer;
import hma.kingdomcraft.BluePrint;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkManager;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.CraftToolbar;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.Voxel;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectBrick;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectRune;
import hma.kingdomcraft.objects.ObjectTomb;
import hma.kingdomcraft.objects.ObjectTree;
import hma.kingdomcraft.objects.ObjectWorkplace;
import hma.kingdomcraft.objects.ParticleObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registered as an input handler in the constructor, so onTouch3d receives taps. Persists through
 * save, load and postLoad.
 */
public class Human extends Creature implements GL2Input.GL2InputEventHandler, SaveSystem.Saveable {

	/**
	 * Both fields are filled by setup when null, replaced by load when the save has the attribute,
	 * and copied onto the Warrior when the human is converted at a barracks.
	 */
	public String fullname = null;
	public String birthdate = null;
	
	// Name of the task the human is currently doing
	public String task = null;
	public GL2Vector taskVector = null;
	/**
	 * The workplace whose workForce this human has joined. The miner and lumberjack tasks read its
	 * position and radius. It is cleared when one of those tasks fails.
	 */
	public ObjectWorkplace taskWorkplace = null;
	/**
	 * Holds the saved workplace id between load and postLoad; -1 means none. postLoad resolves it
	 * and resets it to -1.
	 */
	private long taskWorkplaceId = -1;

	/**
	 * Written by save. load sets it only when the attribute is present, so older saves keep -1. It
	 * is handed to the Warrior in the barracks task.
	 */
	public long objectHomeId = -1;
	
	// Human varibles
	public boolean booLog = false;
	/**
	 * Carry and tool flags. draw mirrors them onto the child meshes each frame, and getAnimation
	 * picks clips and speeds from them.
	 */
	public boolean booBrick = false;
	public boolean booBag = false;
	public boolean booAxe = false;
	public boolean booHammer = false;
	/**
	 * Set by tasks while the human is waiting or blocked; draw renders the bobbing marker above
	 * the head while it is true.
	 */
	public boolean booExclamation = false;
	/**
	 * Time of the next idle animation. -1 means the timer is not armed; draw arms it after a task
	 * ends.
	 */
	private long nextIdleAni = -1;
	
	// Human idle animations
	private final String[] humanIdleAni = new String[] {
		"buttscratch",
		"armsup",
		"headdown",
		"wave",
	};
	/**
	 * Acknowledgement clips. Taps pick one with (int)(Math.random() * AUDIO_YES.length), which
	 * gives an index from 0 to 4.
	 */
	public static final int[] AUDIO_YES = new int[] {
		R.raw.malealright,
		R.raw.maleok,
		R.raw.maleyes,
		R.raw.maleyessir,
		R.raw.malerightaway	
	};
	
	/**
	 * Anchor used by onPushed to walk the human back after being shoved, together with the time of
	 * the last push.
	 */
	private GL2Vector oldPos = null;
	private long oldPosTimeStamp = -1;
	/**
	 * Earliest time of the next random earth-drop roll while carrying a bag.
	 */
	private long earthDropCheck = -1;
	
	/**
	 * Craft items looked up by name once in the constructor. Their purchase counts scale walk
	 * speed in getAnimation and damage in addDamage.
	 */
	private CraftToolbar.CraftItem peasantSpeed;
	private CraftToolbar.CraftItem peasantArmor;
	
	private GL2Object objExclamation;
	
	private GL2Object brick;
	private GL2Object axe;
	private GL2Object bag;
	private GL2Object log;
	private GL2Object hammer;
	
	/**
	 * The child meshes are fetched from the model by name before setup runs, because draw toggles
	 * them every frame. The animation sequencer is shared through util and created by the first
	 * human built. The human then joins util.humans and the input handlers.
	 */
	public Human(Util util) {
		super(util);
		
		peasantSpeed = util.craft.craftItems.get("Peasant Speed");
		peasantArmor = util.craft.craftItems.get("Peasant Armor");
		
		objExclamation = util.getObject("exclamation.obj", null);
		objSelected = util.getObject("selected.obj", null);
		
		drawLast = true;
		object = util.getObject("stanley.obj", null);
		object.enableChildHitTesting = true;
		brick = object.getObject("brick");
		axe = object.getObject("axe");
		bag = object.getObject("bag");
		log = object.getObject("log");
		hammer = object.getObject("hammer");
		
		setup(util);
		if (util.aniSequencer == null) util.aniSequencer = new AniSequencer();
		anis = util.aniSequencer.getAnimationFile(util, this, "stanley.ani");
		util.humans.add(this);
		
		util.handlerRegister(this);
	}
	/**
	 * Only acts while idle. The first push stores the position as an anchor. A push more than 1
	 * second after the previous one moves the anchor to the current push position. Each push
	 * refreshes the timestamp, so steady pushing keeps the old anchor. When the human ends up more
	 * than 1 unit from the anchor (squared distance above 1), it walks back. Example: anchor
	 * (0,0,0) and current (1,0.5,0) give 1.25, which triggers the walk.
	 */
	@Override protected void onPushed(final Util util, final Creature by, GL2Vector pos) {
		if (task == null) {
			if (oldPos == null) {
				oldPos = pos.clone();
				oldPosTimeStamp = Util.TIME;
			} else {
				if (oldPosTimeStamp + 1000 < Util.TIME)
					oldPos = pos.clone();
				oldPosTimeStamp = Util.TIME;
				if (GL2Vector.lengthSquared(oldPos, getGlobalVector()) > 1) {
					task = "walkback";
					// Clearing oldPos on completion, whether or not the walk succeeded, makes the
					// next push start a fresh anchor.
					actionWalkTo(util, oldPos, false, new ActionCompleteListener() {
						@Override public void onActionComplete(Util util, Creature creature, int action, boolean response, String string) {
							oldPos = null;
							task = null;
						}});
				}
			}
		}
	}

	/**
	 * Passes null as the destination, so TaskPutdown drops the item where the human stands. The
	 * task object does all its work in its constructor.
	 */
	public void dropItem(Util util) {
		if (booBrick || booLog || booBag) {
			@SuppressWarnings("unused")
			TaskPutdown task = new TaskPutdown(util, this, null);
		}
	}
	
	/**
	 * Runs every frame. A dead human (health 0) does nothing further. A wounded one regains 0.001
	 * * speedAdj per call up to 1, so going from 0.5 to full at speedAdj 1 takes 500 calls. After
	 * that come rune collection and the random earth drop.
	 */
	@Override
	public void onHandle(Util util, float speedAdj) {
		super.onHandle(util, speedAdj);
		
		if (health == 0) return;
		
		if (health < 1) {
			health += 0.001f * speedAdj;
			if (health > 1) health = 1;
		}
		
		// Both checks need a heading and a parent chunk; without them the human is not placed in
		// the world yet.
		if (getHeading() == null || parent == null) return;
		GL2Vector globalVector = getGlobalVector();
		// Look for a rune close enough to be collected.
		ObjectRune rune = null;
		// Only objects in the human's own chunk are scanned, so a rune across a chunk border is
		// not collected until the human enters that chunk.
		for (ChunkObject object: parent.objects) {
			if (object instanceof ObjectRune == false) continue;
			GL2Vector v = object.getGlobalVector();
			// The rune is compared one block lower so it is easy to grab.
			if (GL2Vector.lengthSquared(globalVector.x, globalVector.y, globalVector.z, v.x, v.y, v.z - 1) <= 1.4f) {
				rune = (ObjectRune) object;
				break;
			}
		}
		// We have found a rune
		if (rune != null) {
			// Returning here means at most one rune is collected per frame, and no earth drop is
			// rolled in that frame.
			util.craft.collectRune(util, rune);
			return;
		}
		// END collecting a rune
		
		// While carrying a bag, now and then drop earth behind the human.
		if (booBag) {
			// The roll happens at most once every 5 seconds. With a 1 in 50 hit chance, a bag
			// carrier drops earth about once every 250 seconds on average.
			if (earthDropCheck < Util.TIME) {
				// Next event in 5 seconds
				earthDropCheck = Util.TIME + 5000;
				// roughly a one in fifty chance
				if ((int)(Math.random() * 50) == 1) {
					globalVector.clone();
					// The drop point is 3 units behind the human, against its normalized heading.
					// Example: heading (2,0,0) becomes (3,0,0), so x moves back by 3.
					GL2Vector v = globalVector;
					GL2Vector heading = getHeading().clone();
					heading.normalize();
					heading.multiply(3);
					v.subtract(heading);
					// x and y are rounded and z is truncated. A rune is placed only when globalGet
					// returns 0 for both that cell and the one above it, and it is set one cell
					// up.
					if (util.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long)v.z) == 0 && util.chunks.globalGet(Math.round(v.x), Math.round(v.y), (long)v.z + 1) == 0) {
						ObjectRune rune1 = new ObjectRune(util, ObjectRune._RUNE_EARTH);
						util.chunks.globalSetObject(v.x, v.y, v.z + 1, rune1);
					}
					// Returns after a hit whether or not a rune could be placed, so a blocked spot
					// simply wastes that roll.
					return;
				}
			}
		}
		// END feature, dropping earth
		return;
	}	
	
	/**
	 * Returns true when the human is dead, including when it was already dead. Armor lowers damage
	 * by 10% per purchase: 3 purchases give a multiplier of 0.7, so 0.5 damage costs 0.35 health.
	 * Any hit interrupts the current action. At 0 the death counter rises, a random death sound
	 * plays, and a tomb is made from the creature when the death animation ends.
	 */
	@Override public boolean addDamage(Util util, Creature attacker, float value) {
		if (health == 0) return true;
		float multiply = 1.0f - (0.1f * peasantArmor.purchase);
		health -= value * multiply;
		if (health < 0) health = 0;
		actionInterupt(util, false, "adddamage");
		if (health == 0) {
			util.gamePeasantDeaths++;
			task = "death";
			util.sound.playSound(util, this, Math.random() * 2 > 1 ? R.raw.death1:R.raw.death2, 70);
			actionAnimate(util, "death", 0.2f, new ActionCompleteListener() {
				@Override public void onActionComplete(Util util, Creature creature, int action,
						boolean response, String string) {
					ObjectTomb tomb = new ObjectTomb(util);
					tomb.createFrom(util, creature);
				}});
		} else {
			// The hurt animation plays only for an idle human, so a task's own action chain is
			// left to the task listener.
			if (task == null) actionAnimate(util, "hurt", 0.2f, null);
		}
		return health == 0;
	}	
	/**
	 * Places the carried resource in front of the human. The offset is 1 unit for dirt and 2 for
	 * the others, rotated about z by 90 plus the heading. A brick is set into the chunk and a log
	 * positions itself. Both are marked touchable and registered in util.resources, which is where
	 * TaskBuilder's findResource finds them. Dirt becomes a Voxel deployed one cell higher. All
	 * carry flags are cleared even when the resource value matches no branch, and the method
	 * returns true on every path.
	 */
	public boolean dropResource(Util util, int resource) {
		GL2Vector v = getGlobalVector().clone();
		float facingAngle = headingAngle;
		GL2Vector heading = new GL2Vector(resource == ObjectPlatform.RESOURCE_DIRT ? 1:2, 0, 0);
		GL2Vector.rotate2(heading, GL2Vector.getAngleNorm(90 + facingAngle), 0, 0, 1);
		v.add(heading);
		if (resource == ObjectPlatform.RESOURCE_BRICK) {
			util.sound.playSound(util, this, R.raw.droprock, 80);
			ObjectBrick brick = new ObjectBrick(util);
			brick.allowTouch = true;
			brick.rotateZ = GL2Vector.getAngleNorm(90 + facingAngle);
			util.chunks.globalSetObject(v.x, v.y, v.z, brick);					
			util.resources.add(brick);
		} else if (resource == ObjectPlatform.RESOURCE_LUMBER) {
			util.sound.playSound(util, this, R.raw.droprock, 80);
			ObjectLog log = new ObjectLog(util, v.x, v.y, v.z, 90, facingAngle, false);
			log.allowTouch = true;
			util.resources.add(log);
		} else if (resource == ObjectPlatform.RESOURCE_DIRT) {
			util.sound.playSound(util, this, R.raw.emptybag, 80);
			Voxel vox = new Voxel(util);
			vox.deploy = 30;
			v.z += 1;
			vox.deployPos = v.clone();
			util.chunks.globalSetObject(v.x, v.y, v.z, vox);		
			vox.pos = v.clone();
		}
		isCarrying = false;
		booBrick = false;
		booBag = false;
		booLog = false;
		return true;
	}
    @Override protected void onComplete(Util util, String action, String attributes) {
    	super.onComplete(util, action, attributes);
    }	
	
    /**
     * Sets walkSpeed and the playback multiplier from the carry state. craftBonus is purchase *
     * 0.005. With 4 purchases (bonus 0.02), a plain walk runs at 0.07 speed with multiplier 0.6,
     * and carrying a log runs at 0.045 with 0.7. The log/brick check comes after the bag check, so
     * it wins when both flags are set. An empty-handed standby without a hammer plays a null
     * animation.
     */
    @Override public void getAnimation(Util util, byte type) {
		float multiplier = 1;
		switch(type) {
		case ANI_CLIMB: multiplier = 0.6f; animationPlay(util, "climb63", multiplier); break;			
		case ANI_WALK: String animation = "walk10";
			float craftBonus = peasantSpeed.purchase * 0.005f;
			multiplier = 0.4f + craftBonus * 10;
			walkSpeed = 0.05f + craftBonus;
			if (booBag) {
				animation = "walkstone201";
				walkSpeed = 0.03f + craftBonus;
				multiplier = 0.6f + craftBonus * 10;
			}
			if (booLog || booBrick) { 
				animation = "carrywalk";
				walkSpeed = 0.025f + craftBonus;
				multiplier = 0.5f + craftBonus * 10;
			}
			animationPlay(util, animation, multiplier); break;
		case ANI_STANDBY: if (booBag) animationPlay(util, "standbybag", 0.25f);
			else if (booLog || booBrick) animationPlay(util, "standbylog", 0.25f);
			else if (booHammer) animationPlay(util, "hammerhold", 0.25f);
			else {
				Log.e("getAnimation", "play animation null");
				animationPlay(util, null, 0.25f);
			}
			break;
		}
		return;
	}
	/**
	 * selAni moves by 0.05 each frame and reverses once it passes 1 or -1, so it can overshoot to
	 * about 1.05. Dividing by 80 gives a bob of about ±0.013 above the head.
	 */
	private float selAni = 0;
	private float selAniDir = 0.05f;
	/**
	 * Child mesh visibility is synced before super.draw so the tools match the flags in the same
	 * frame.
	 */
	@Override public void draw(Util util) {
		if (visible == false || object == null) return;
		
		brick.visible = booBrick;
		log.visible = booLog;
		axe.visible = booAxe;
		bag.visible = booBag;
		hammer.visible = booHammer;
		
		super.draw(util);
		// The marker is placed half a voxel off z at the human's position. The daylight uniform is
		// forced to white while it is drawn and then restored, so the marker ignores the day/night
		// tint.
		if (booExclamation) {
			util.matrixPush();
			Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z - .5f) * Chunk.VOXEL_SIZE);
			selAni += selAniDir;
			if (selAni > 1 || selAni < -1) selAniDir *= -1;
			GLES20.glUniform4f(util.aDayLight, 1, 1, 1, 1);
			Matrix.translateM(util.activeMatrix, 0, 0, 0, selAni / 80);
			util.publishMatrix();
			objExclamation.draw(util);
			GLES20.glUniform4f(util.aDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z, 1);
			util.matrixPop();
		}
		
		// The first pass after a task ends only arms the timer, 3 to 18 seconds ahead, so an idle
		// animation never fires right away. When the timer fires, clip index 2 plays at 2f and the
		// others at 0.7f. The heading is randomized even when the human is carrying; only the
		// animation is skipped.
		if (task == null) {
			if (nextIdleAni < Util.TIME) {
				if (nextIdleAni != -1) {
					// Animate
					int ani = (int) (Math.random() * humanIdleAni.length); 
					if (isCarrying == false)
						actionAnimate(util, humanIdleAni[ani], ani == 2 ? 2f:0.7f, null);
					headingAngle = (int) (Math.random() * 360);
				}
				nextIdleAni = Util.TIME + 3000 + (long)(Math.random() * 15000);
			}
		} else {
			nextIdleAni = -1;
		}
	}
	
	/**
	 * Returns true when the tap was taken. The branches are checked in order and the first match
	 * wins. A log tied to a mine is first swapped for its workplace, so the tap lands in the
	 * workplace branch. Self-taps toggle selection, and tapping another human while selected moves
	 * the selection. Chunk, rune and resource taps start walks or tasks.
	 */
	@Override public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
		if (parent == null) return false;
		Log.e("task", task == null ? "null":"[" + task + "]");
		Log.e("parent", event.parentClass == null ? "null":event.parentClass.getClass().getCanonicalName());
		
		if (event.parentClass instanceof ObjectLog && ((ObjectLog) event.parentClass).mineId != -1) {
			ChunkObject obj = util.chunks.getChunkObject(((ObjectLog) event.parentClass).mineId);
			if (obj instanceof ObjectWorkplace) event.parentClass = obj;
		}
		
		if (equals(event.parentClass)) {
			selected = !selected;
			if (selected) {
				// Deselecting the previous holder keeps at most one human referenced by
				// util.selected.
				if (util.selected != null && !util.selected.equals(this)) {
					util.selected.selected = false;
				}
				util.selected = this;
			} else {
				if (equals(util.selected))
					util.selected = null;
			}
		} else if (selected && event.parentClass instanceof Human) {
			selected = false;
			util.selected = (Human) event.parentClass;
			((Human) event.parentClass).selected = true;
		} else if (event.hitObject instanceof Chunk) {
			// Only event action 1 starts a walk; other actions on terrain are not consumed.
			if (event.eventAction != 1) return false;
			
			// For chunk hits, parentClass carries the hit cell as a GL2Vector, not an object.
			GL2Vector hit = (GL2Vector) event.parentClass;
				
			Log.i("Human", "Walk to:" + hit.toString());
			// Reset before a new walk so the collision check is done again for this route.
			lineCollisionChecked = false;
			task = "walkto";
			// hit.clone is the floor, we want the 2nd block up.
			final GL2Vector target = hit.clone();
			target.z += 1;
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			util.chunks.globalSetObject(target.x, target.y, target.z, new ParticleObject(util, ParticleObject._MODE_DUST_SMALL));
			actionWalkTo(util, target, false, new ActionCompleteListener() {
				@Override public void onActionComplete(Util util, Creature creature, int action, boolean response, String string) {
					Log.e("Human.onTouch3d", "interupted:" + response + "," + (string == null ? "null":string));
					task = null;
				}});
		} else if (event.parentClass instanceof ObjectRune) {
			// Walk to the tapped rune.
			ObjectRune rune = (ObjectRune) event.parentClass;
			// Targets the cell below the rune, matching the z - 1 test onHandle uses to collect
			// runes.
			GL2Vector v = rune.getGlobalVector().clone();
			v.z -= 1;
			actionInterupt(util, false, "tapped");
			task = "walkto";
			actionWalkTo(util, v, false, new ActionCompleteListener() {						
				@Override public void onActionComplete(Util util, Creature creature, int action, boolean response, String string) {
					task = null;
				}});
		} else if (event.parentClass instanceof ObjectTree) {
			// Joins the first workplace whose area contains the tree. If none does, it creates a
			// workplace at the tree's position. The lumberjack task then heads straight to this
			// tree when the human is empty-handed.
			actionClear(util);
			ObjectTree tree = (ObjectTree) event.parentClass;
			GL2Vector v = tree.getGlobalVector();
			boolean found = false;
			// look if lumberjack workplace already exists
			for(ObjectWorkplace workplace: util.workplaces) {
				if (workplace.vectorInArea(v)) {
					taskWorkplace = workplace;
					workplace.workForce.add(this);
					found = true;
					break;
				}
			}
			// no workplace? setup a new one
			if (found == false) {
				taskWorkplace = new ObjectWorkplace(util, v.x, v.y, v.z);
				taskWorkplace.workForce.add(this);
			}
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			@SuppressWarnings("unused")
			TaskLumberJack task = new TaskLumberJack(util, this, tree);
		} else if (event.parentClass instanceof ObjectWorkplace) {
			// Tapping the workplace the human already serves does nothing and is reported as not
			// consumed.
			if (event.parentClass.equals(taskWorkplace)) return false;
			actionClear(util);
			taskWorkplace = (ObjectWorkplace) event.parentClass;
			taskWorkplace.workForce.add(this);
			// work type 1: lumberjack, 2: miner
			if (taskWorkplace.workType == ObjectWorkplace._LUMBERJACK) {
				int r = (int)(Math.random() * AUDIO_YES.length);
				util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
				@SuppressWarnings("unused")
				TaskLumberJack task = new TaskLumberJack(util, this, null);
			} else if (taskWorkplace.workType == ObjectWorkplace._MINE) {
				int r = (int)(Math.random() * AUDIO_YES.length);
				util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
				@SuppressWarnings("unused")
				TaskMiner task = new TaskMiner(util, this);
			}
		} else if (event.parentClass instanceof BluePrint) {
			if (event.eventAction != 1) return false;
			// Taps on any part resolve to the related parent blueprint. A floating one is replaced
			// by null, which makes TaskBuilder pick the closest walkable blueprint itself.
			BluePrint bluePrint = (BluePrint) ((BluePrint)event.parentClass).getRelatedParent();
			if (bluePrint.isFloating) bluePrint = null;
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			@SuppressWarnings("unused")
			TaskBuilder task = new TaskBuilder(util, this, bluePrint);
		} else if (event.parentClass instanceof ObjectLog) {
			ObjectLog log = (ObjectLog) event.parentClass;
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			@SuppressWarnings("unused")
			TaskPickup task = new TaskPickup(util, this, log);
		} else if (event.parentClass instanceof ObjectBrick) {
			ObjectBrick brick = (ObjectBrick) event.parentClass;
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			TaskPickup task = new TaskPickup(util, this, brick);
		} else if (event.parentClass instanceof ObjectPlatform) {
			ObjectPlatform platform = (ObjectPlatform) event.parentClass;
			// When carrying, a put-down starts only if the platform accepts the carried type. When
			// empty-handed, a pickup starts only if the platform holds something. Either way the
			// tap counts as consumed.
			if (isCarrying) {
				if ((booBag && platform.resourceDropCheck(ObjectPlatform.RESOURCE_DIRT)) ||
						(booLog && platform.resourceDropCheck(ObjectPlatform.RESOURCE_LUMBER)) ||
						(booBrick && platform.resourceDropCheck(ObjectPlatform.RESOURCE_BRICK))) {
					int r = (int)(Math.random() * AUDIO_YES.length);
					util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
					TaskPutdown task = new TaskPutdown(util, this, platform);
				}
			} else if (platform.resourceListEmpty() == false) {
				int r = (int)(Math.random() * AUDIO_YES.length);
				util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
				@SuppressWarnings("unused")
				TaskPickup task = new TaskPickup(util, this, platform);
			}
		} else if (event.parentClass instanceof ObjectBarracks) {
			ObjectBarracks barracks = (ObjectBarracks) event.parentClass;
			int r = (int)(Math.random() * AUDIO_YES.length);
			util.sound.playSound(util, this, AUDIO_YES[r], 100.0f);
			// The barracks decides what to do with the human; see TaskSendToBarracks for the
			// walk-in and conversion.
			barracks.sendHuman(util, this);
		} else return false;
		return true;
	}
	/**
	 * The constructor calls this, so every new human gets a random name from util.names and
	 * today's date in the device's date format. load runs later and overwrites both when the save
	 * has them.
	 */
	@Override public void setup(Util util) {
		super.setup(util);
		if (fullname == null) fullname = util.names[(int) (Math.random() * util.names.length)];
		if (birthdate == null) {
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(util.context); 
			birthdate = dateFormat.format(new Date());
		}
	}
	/**
	 * If the human is already walking to a cell that is not the blueprint or one of its related
	 * parts, it returns true and keeps its course. Cells compare with rounded x, y and truncated
	 * z. Otherwise it routes to each walkable tile next to the blueprint and takes the one with
	 * the fewest route steps, keeping the first on ties. It returns false when the blueprint is
	 * not placed or no tile is reachable.
	 */
	@Override public boolean notifyBuild(Util util, BluePrint blueprint) {
		blueprint = (BluePrint)blueprint.getRelatedParent();
		
		if (parent == null || blueprint.parent == null) return false;
		
		GL2Vector target = getTarget();
		if (target != null) {
			boolean found = false;
			 GL2Vector v = blueprint.getGlobalVector();
			 if (target.x == Math.round(v.x) && target.y == Math.round(v.y) && target.z == (long)v.z)
				 found = true;
			 else {
				 for(ChunkObject o : blueprint.related) { 
					 v = o.getGlobalVector();
					 if (target.x == Math.round(v.x) && target.y == Math.round(v.y) && target.z == (long)v.z) {
						 found = true;
						 break;
					 }
				 }
			 }
			 if (found == false) return true;
		}
		
		GL2Vector[] targets = blueprint.getWalkeableAdjacentTiles(util);
		GL2Vector closestVector = null;
		int dist = Integer.MAX_VALUE;
		for(GL2Vector t: targets) {
			GL2Vector[] route = util.chunks.getWalkeableRoute(util, this, t.x, t.y, t.z);
			if (route != null && route.length < dist) {
				dist = route.length;
				closestVector = t;
			}
		}
		if (closestVector == null) return false;
		
		// stop any action the mortal is doing
		lineCollisionChecked = false;
		actionInterupt(util, false, "building");
		task = null;
		actionWalkTo(util, closestVector.clone(), false, null);
		return true;
	}
	/**
	 * Boolean attributes go through parseBoolean, so a missing one reads as false. facing,
	 * headingangle and taskworkplace go through parseFloat and parseLong, so a missing one throws.
	 * objecthomeid, fullname and birthdate are optional and keep the current values when absent.
	 */
	@Override public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
		currentAni = null;
		taskVector = null;
		isCarrying = Boolean.parseBoolean(node.getAttributes().get("iscarrying"));
		booLog = Boolean.parseBoolean(node.getAttributes().get("boolog"));
		booBrick = Boolean.parseBoolean(node.getAttributes().get("boobrick"));
		booBag = Boolean.parseBoolean(node.getAttributes().get("boobag"));
		booAxe = Boolean.parseBoolean(node.getAttributes().get("booaxe"));
		booHammer = Boolean.parseBoolean(node.getAttributes().get("boohammer"));
		facing = Float.parseFloat(node.getAttributes().get("facing"));
		headingAngle = Float.parseFloat(node.getAttributes().get("headingangle"));
		task = node.getAttributes().get("strtask");
		taskWorkplaceId = Long.parseLong(node.getAttributes().get("taskworkplace"));
		String nodeObjectHomeId = node.getAttributes().get("objecthomeid");
		if (nodeObjectHomeId != null) objectHomeId = Long.parseLong(nodeObjectHomeId);
		String nodeFullname = node.getAttributes().get("fullname");
		if (nodeFullname != null) fullname = nodeFullname;
		String nodeBirthdate = node.getAttributes().get("birthdate");
		if (nodeBirthdate != null) birthdate = nodeBirthdate;
		// A saved empty task is written as "null"
		if (task != null && (task.length() == 0 || "null".equals(task))) task = null;
		super.load(util, save, node);
		// This check comes after super.load, so it sees health as it stands once the base state is
		// loaded. A dead human is frozen in its death pose.
		if (health == 0) {
			task = "death";
			animationPlay(util, "death", 0.2f);
		}
	}
	/**
	 * Must run after all objects are loaded, because the workplace id is looked up through
	 * getChunkObject. A saved builder restarts without a blueprint and picks the closest one. Each
	 * task constructor interrupts and overwrites task, so when a workplace id is also present, the
	 * lumberjack or miner job started last wins.
	 */
	@Override public void postLoad(Util util) {
		if (task != null && "builder".equals(task)) {
			@SuppressWarnings("unused")
			TaskBuilder builder = new TaskBuilder(util, this, null);
		}
		if (taskWorkplaceId != -1) {
			taskWorkplace = (ObjectWorkplace) util.chunks.getChunkObject(taskWorkplaceId);
			// The id is reset so a later postLoad does not restart the job again.
			taskWorkplaceId = -1;
			if (taskWorkplace.workType == ObjectWorkplace._LUMBERJACK) {
				@SuppressWarnings("unused")
				TaskLumberJack lumberJack = new TaskLumberJack(util, this, null);
			} else if (taskWorkplace.workType == ObjectWorkplace._MINE) {
				@SuppressWarnings("unused")
				TaskMiner miner = new TaskMiner(util, this);
			}
		}
	}
	/**
	 * A human walking with collision off, such as inside a barracks, is interrupted and set onto
	 * its target first, so the saved position is its destination. The base creature's data is
	 * nested inside the human element. taskworkplace is written as -1 when there is none, matching
	 * the sentinel load and postLoad expect.
	 */
	@Override public void save(Util util, SaveSystem save) throws Exception {
		// A human walking without collision is placed on its target before saving
		if (ignoreCollision && getTarget() != null) {
			GL2Vector t = getTarget();
			actionInterupt(util, true, "save");
			util.chunks.globalSetObject(t.x, t.y, t.z, this);
		}
		save.writeData("<human iscarrying='" + isCarrying + "' boolog='" + booLog + "' boobrick='" + booBrick
				+ "' boobag='" + booBag + "' booaxe='" + booAxe + "' boohammer='" + booHammer + "' "
				+ "facing='" + facing + "' headingangle='" + headingAngle
				+ "' objecthomeid='" + objectHomeId + "' " + "fullname='" + fullname
				+ "' birthdate='" + birthdate + "' " + "strtask='" + task
				+ "' taskworkplace='" + (taskWorkplace == null ? -1L : taskWorkplace.objectId) + "'>");
		super.save(util, save);
		save.writeData("</human>");
	}
	/**
	 * Also drops the human from util.humans so lookups over that list stop seeing it.
	 */
	@Override public void remove(Util util) {
		super.remove(util);
		util.humans.remove(this);
	}
	
	/**
	 * Runs in two phases. First the human walks to the entrance; then, with collision off, it
	 * walks inside and is turned into a Warrior. The barracks queues are checked again at each
	 * step because they can empty in the meantime. Whenever the job ends for this human,
	 * barracks.nextHuman is released if it points at this human.
	 */
	public static class TaskSendToBarracks implements ActionCompleteListener {
		private ObjectBarracks barracks;
		private String subTask;
		public TaskSendToBarracks(Util util, Human human, ObjectBarracks barracks) {
			// With both queues empty the constructor returns before touching the human, so its
			// current activity goes on.
			if (barracks._queueArchers == 0 && barracks._queueSwordsmen == 0) return;
			this.barracks = barracks;
			human.actionInterupt(util, false, "newtask");
			human.task = "barracks";
			subTask = "entrance";
			GL2Vector entrance = barracks.getEntrance();
			human.actionWalkTo(util, entrance, false, this);
		}
		@Override public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			final Human human = (Human) creature;
			if (success == false) {
				if (human.equals(barracks.nextHuman))
					barracks.nextHuman = null;
				human.task = null;
				return;
			}
			if ("entrance".equals(subTask)) {
				if (barracks._queueArchers == 0 && barracks._queueSwordsmen == 0) {
					if (human.equals(barracks.nextHuman))
						barracks.nextHuman = null;
					human.task = null;
					return;
				}
				subTask = "barracks";
				human.ignoreCollision = true;
				GL2Vector v = barracks.getGlobalVector().clone();
				// Offsets the inner target by the barracks rotation: 0 gives (-1,-1), 90 gives
				// (+1,-1), 180 gives (+1,+1) and 270 gives (-1,+1). Any other angle uses the
				// barracks position itself. Example: a barracks at (10,10) rotated 90 gives
				// (11,9).
				if (barracks.rotate.z == 0) {
					v.x -= 1;
				    v.y -= 1;
				} else if (barracks.rotate.z == 90) {
					v.x += 1;
				    v.y -= 1;				    
				} else if (barracks.rotate.z == 180) {
				    v.x += 1;
				    v.y += 1;
				} else if (barracks.rotate.z == 270) {
				    v.x -= 1;
				    v.y += 1;
				}
	    		Log.e("entrance", "entrance got here");
				human.actionWalkTo(util, v, false, this);
			} else if ("barracks".equals(subTask)) {
				if (barracks._queueArchers == 0 && barracks._queueSwordsmen == 0) {
					if (human.equals(barracks.nextHuman))
						barracks.nextHuman = null;
					human.task = null;
					return;
				}
				Log.e("barracks", "barracks got here");
				// The warrior appears at the human's cell and walks to the exit. Archers are
				// served before swordsmen: an archer loses sword and shield, a swordsman loses
				// quiver and bow. Only one queue count drops per conversion.
				final Warrior warrior = new Warrior(util);
				GL2Vector v = human.getGlobalVector();
				GL2Vector target = barracks.getExit();
				util.chunks.globalSetObject(v.x, v.y, v.z, warrior);
				warrior.task = "exitbarracks";
				warrior.actionWalkTo(util, target, false, new ActionCompleteListener() {
					@Override public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
						warrior.task = null;
					}
				});
				if (barracks._queueArchers > 0) {
					barracks._queueArchers--;
					warrior.bSword = false;
					warrior.bShield = false;
				} else if (barracks._queueSwordsmen > 0) {
					barracks._queueSwordsmen--;
					warrior.bQuiver = false;
					warrior.bBow = false;
				}
				// An open barracks popup is refreshed so it shows the new queue counts.
				if (util.screen != null && util.screen instanceof ObjectBarracks.BarracksPopup) {
					((ObjectBarracks.BarracksPopup)util.screen).refresh(util);
				}
				// The identity fields carry over before the human leaves the lists and the world.
				warrior.fullname = human.fullname;
				warrior.birthdate = human.birthdate;
				warrior.objectHomeId = human.objectHomeId;
				util.humans.remove(human);
				human.remove(util);
				if (human.equals(barracks.nextHuman))
					barracks.nextHuman = null;
				human.task = null;
			}
		}
		
	}
	// Role: Putting stuff down
	private static class TaskPutdown implements ActionCompleteListener, WatchListener {
		private Object where;

		public TaskPutdown(Util util, Human human, Object where) {
			// A human carrying nothing is left untouched.
			if (human.isCarrying == false) return;
			this.where = where;
			human.actionInterupt(util, false, "newtask");
			human.task = "putdown";
			if (where != null)
				human.actionWalkTo(util, where, true, this);
			else
				onActionComplete(util, human, ACTION_WALKTO, true, null);
		}
		@Override public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			Human human = (Human) creature;
			// Every non-walk completion ends the task, including the end of the drop animation
			// this listener started.
			if (success == false || action != ACTION_WALKTO) {
				human.watchClear();
				human.task = null;
				return;
			}
			if (human.booBag) {
				human.actionAnimate(util, "dropstone", 0.4f, this);
				human.watchAdd(util, WATCH_ANIMATION, "dropstone277", this);
			} else if (human.booLog || human.booBrick) {
				human.actionAnimate(util, "drop", 0.5f, this);
				human.watchAdd(util, WATCH_ANIMATION, "drop367", this);
				util.sound.playSound(util, human, R.raw.pickupstone, 80);
			} else {
				human.watchClear();
				human.task = null;
			}
		}
		@Override public void onWatchEvent(Util util, Creature creature, Watch watch) {
			// watch type 1: animation event
			if (watch.type == WATCH_ANIMATION) {
				if ("drop367".equals(watch.extra) || "dropstone277".equals(watch.extra)) {
					Human human = (Human) creature;
					// A platform takes only the type it accepts. If resourceAdd refuses, the human
					// keeps carrying. Without a platform the item is dropped beside the human.
					if (where instanceof ObjectPlatform) {
						ObjectPlatform platform = (ObjectPlatform)where;
						if (human.booBag && platform.resourceAdd(util, ObjectPlatform.RESOURCE_DIRT)) {
							human.isCarrying = false;
							human.booBag = false;
							util.sound.playSound(util, human, R.raw.emptybag, 80);
						} else if (human.booBrick && platform.resourceAdd(util, ObjectPlatform.RESOURCE_BRICK)) {
							human.isCarrying = false;
							human.booBrick = false;
							util.sound.playSound(util, human, R.raw.droprock, 80);
						} else if (human.booLog && platform.resourceAdd(util, ObjectPlatform.RESOURCE_LUMBER)) {
							human.isCarrying = false;
							human.booLog = false;
							util.sound.playSound(util, human, R.raw.droprock, 80);
						}						
					} else {
						if (human.booBag) human.dropResource(util, ObjectPlatform.RESOURCE_DIRT);
						else if (human.booLog) human.dropResource(util, ObjectPlatform.RESOURCE_LUMBER);
						else if (human.booBrick) human.dropResource(util, ObjectPlatform.RESOURCE_BRICK);
					}
				}			
			}
		}
		
	}
	// Role: Picking up stuff
	private static class TaskPickup implements ActionCompleteListener, WatchListener {
		private ChunkObject taskObject;

		public TaskPickup(Util util, Human human, ChunkObject object) {
			human.actionInterupt(util, false, "newtask");
			human.task = "pickup";
			taskObject = object;
			if (human.isCarrying) {
				human.booExclamation = true;
				human.actionWait(util, 5000, this);
			} else human.actionWalkTo(util, object, true, this);
		}
		@Override public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			Human human = (Human) creature;
			human.booExclamation = false;
			human.watchClear();
			// Also ends the task when the pickup animation finishes, and when the target platform
			// emptied during the walk.
			if (success == false || action != ACTION_WALKTO || (taskObject instanceof ObjectPlatform && (((ObjectPlatform)taskObject).resourceListEmpty()))) {
				human.task = null;
				return;
			}
			human.actionAnimate(util, "pickup", 0.7f, this);
			human.watchAdd(util, WATCH_ANIMATION, "pickup311", this);
		}
		@Override public void onWatchEvent(Util util, Creature creature, Watch watch) {
			Human human = (Human) creature;
			// The target must still be in the world (non-null parent), so an item another human
			// took first is left alone.
			if (watch.type == WATCH_ANIMATION && "pickup311".equals(watch.extra) && taskObject != null && taskObject.parent != null) {
				if (taskObject instanceof ObjectLog) {
					taskObject.remove(util);
					human.booLog = true;
					human.isCarrying = true;
		    	} else if (taskObject instanceof ObjectBrick) {
		    		taskObject.remove(util);
		    		human.booBrick = true;
		    		human.isCarrying = true;
				} else if (taskObject instanceof ObjectPlatform) {
					ObjectPlatform platform = (ObjectPlatform)taskObject;
					if (platform.resourceListEmpty() == false) {
						// Platforms hand out their last item; its class decides which carry flag
						// is set.
						ChunkObject tmp = platform.resourcePollLast(util);
						if (tmp instanceof ObjectLog) {
							human.booLog = true;
							human.isCarrying = true;
						} else if (tmp instanceof ObjectBrick) {
							human.booBrick = true;
							human.isCarrying = true;
						}
						tmp.remove(util);			
					}
				}
			}
		}
		
	}	
	// Role: Building
	private static class TaskBuilder implements ActionCompleteListener, WatchListener {
		private ChunkObject taskObject = null;
		/**
		 * Start of the current idle stretch; -1 while the human is busy. Every real step resets
		 * it.
		 */
		private long waitStarted = -1;
		/**
		 * The blueprint handed in by a tap. It is dropped once its construction completes, so init
		 * falls back to searching.
		 */
		private ChunkObject taskBlueprint;

		public TaskBuilder(Util util, Human human, BluePrint blueprint) {
			human.actionInterupt(util, false, "newtask");
			human.task = "builder";
			this.taskBlueprint = blueprint;
			init(util, human);
		}
		private void init(Util util, Human human) {
			Log.e("TaskBuilding", "init:" + human.task);
			this.taskObject = null;
			human.booExclamation = false;
			// A carried bag of earth is dropped first.
			if (human.booBag) {
				human.watchAdd(util, WATCH_ANIMATION, "dropstone284", this);
				human.actionAnimate(util, "dropstone", 0.7f, this);
				waitStarted = -1;
				return;
			}
			boolean carryLog = false;
			boolean carryBrick = false;
			// Carried materials count as the only ones available. Otherwise a material counts if
			// any platform holds it.
			if (human.booLog || human.booBrick) {
				carryLog = human.booLog;
				carryBrick = human.booBrick;
			} else {
				// resource 1: log, 2: brick
				for(ObjectPlatform platform : util.platforms) {
					if (carryLog == false && platform.hasResource(ObjectPlatform.RESOURCE_LUMBER))
						carryLog = true;
					if (carryBrick == false && platform.hasResource(ObjectPlatform.RESOURCE_BRICK))
						carryBrick = true;
					if (carryLog && carryBrick) break;
				}
				if (carryLog == false) {
					GL2Vector pos = human.getGlobalVector();
					// Loose logs count within 20 cells, but only those with allowTouch, which
					// dropResource sets. Bricks are counted through platforms only.
					ArrayList<ChunkObject> logs = util.chunks.globalGetObjects(Math.round(pos.x), Math.round(pos.y), (long)pos.z, 20, new ChunkManager.ObjectFilter() {
						@Override public boolean filter(ChunkObject object) {
							return object instanceof ObjectLog && ((ObjectLog) object).allowTouch == true;
						}});
					if (logs.isEmpty() == false) carryLog = true;
				}
			}
			taskObject = null;
			if (taskBlueprint != null && taskBlueprint.parent != null) {
				taskObject = taskBlueprint;
				// If human is carrying stuff ignore demolishing schematics.
				if (taskBlueprint instanceof BluePrint && ((BluePrint)taskBlueprint).isRemoveTask && human.isCarrying == true)
					taskObject = null;
			}
			if (taskObject == null) {
				ArrayList<ChunkObject> bluePrints = new ArrayList<ChunkObject>();
				for(BluePrint b : util.bluePrints) {
					if (b.isFloating) continue;
					// A build blueprint is kept only if it needs brick and bricks can be had, or
					// needs wood and logs can be had. A removal blueprint is kept only for an
					// empty-handed human. Example: logs available, no bricks, and a blueprint with
					// needWood 0 and needBrick 2 is skipped.
					if ((!b.isRemoveTask && (carryBrick == false || b.needBrick <= 0) && (carryLog == false || b.needWood <= 0))
							|| (b.isRemoveTask && human.isCarrying)) {
						continue;
					}
					bluePrints.add(b);
				}
				// Blueprint acquired.
				taskObject = util.chunks.getClosestWalkable(util, human, bluePrints);
			}
			if (taskObject != null) {
				BluePrint taskBlueprint = (BluePrint) taskObject; 
				// A removal, or a human already holding log or brick, goes straight to the
				// blueprint.
				if (taskBlueprint.isRemoveTask || human.booBrick || human.booLog) {
					human.watchObjectAdd(util, taskBlueprint, this);
					human.actionWalkTo(util, taskBlueprint, true, this);
					waitStarted = -1;
					return;
				}
				
				ChunkObject resourceObject = null;
				ArrayList<ChunkObject> findPlatform = null;
				// Wood sources are tried first; brick sources are searched only when no reachable
				// wood source was found.
				if (carryLog && taskBlueprint.needWood > 0) {
					findPlatform = findResource(util, human, ObjectPlatform.RESOURCE_LUMBER);
				}
				if (findPlatform != null) {
					resourceObject = util.chunks.getClosestWalkable(util, human, findPlatform);
					findPlatform.clear();
				}
				if (resourceObject == null && carryBrick && taskBlueprint.needBrick > 0)
					findPlatform = findResource(util, human, ObjectPlatform.RESOURCE_BRICK);
				if (resourceObject == null && findPlatform != null) {
					resourceObject = util.chunks.getClosestWalkable(util, human, findPlatform);
				}
				// Found a resource to fetch.
				if (resourceObject != null) {
					taskObject = resourceObject;
					human.watchObjectAdd(util, taskObject, this);
					human.actionWalkTo(util, taskObject, true, this);
					waitStarted = -1;				
					return;
				}
			}
			// Waits in 2 second steps with the marker shown. After more than 10 seconds idle and
			// empty-handed, the human turns toward the camera, waves, and the timer restarts.
			// Example: with waitStarted at T, the first init past T + 10000 triggers the wave.
			if (waitStarted == -1) waitStarted = Util.TIME;
			human.booExclamation = true;
			if ((waitStarted + 10000 < Util.TIME && human.isCarrying == false)) {
				waitStarted = -1;
				GL2Vector v = human.getGlobalVector();
				// The angle from the human to the camera minus 90 gives the model's heading.
				human.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, util.chunks.worldCamX, v.y, util.chunks.worldCamY) - 90);
				human.actionAnimate(util, "wave", 0.6f, this);
			} else {
				human.actionWait(util, 2000, this);
			}
		}
		/**
		 * Platforms holding the resource come first, followed by loose logs or bricks registered
		 * in util.resources.
		 */
		private ArrayList<ChunkObject> findResource(Util util, Human human, int what) {
			ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
			for(ObjectPlatform platform : util.platforms) {
				if (platform.hasResource(what)) {
					result.add(platform);
				}
			}
			for(ChunkObject resource : util.resources) {
				if ((what == ObjectPlatform.RESOURCE_LUMBER && resource instanceof ObjectLog) ||
						(what == ObjectPlatform.RESOURCE_BRICK && resource instanceof ObjectBrick))
					result.add(resource);
			}
			return result;
		}
		@Override
		public void onWatchEvent(Util util, Creature creature, Watch watch) {
			Human human = (Human) creature;
			switch(watch.type) {
			// animation event
			case WATCH_ANIMATION: if ("dropstone284".equals(watch.extra)) {
					util.sound.playSound(util, creature, R.raw.droprock, 80);
					human.isCarrying = false;
					human.booBag = false;
				} else if ("pickup311".equals(watch.extra)) {
					// Pick up the log or brick, or take one from a platform.
					if (taskObject instanceof ObjectLog) {
						if (taskObject.parent != null) {
							human.booLog = true;
							human.isCarrying = true;
							taskObject.remove(util);				
							util.sound.playSound(util, human, R.raw.pickupstone, 100);	
						}
						human.watchClear();
						break;
			    	} else if (taskObject instanceof ObjectBrick) {
			    		if (taskObject.parent != null) {
			    			human.booBrick = true;
			    			human.isCarrying = true;
			    			taskObject.remove(util);
			    			util.sound.playSound(util, human, R.raw.pickupstone, 100);
			    		}
			    		human.watchClear();
			    		break;
					} else if (taskObject instanceof ObjectPlatform) {
						ObjectPlatform platform = (ObjectPlatform)taskObject;
						if (platform.resourceListEmpty() == false) {
							human.watchClear();
							ChunkObject tmp = platform.resourcePollLast(util);
							if (tmp instanceof ObjectLog) {
								human.booLog = true;
								human.isCarrying = true;
							} else if (tmp instanceof ObjectBrick) {
								human.booBrick = true;
								human.isCarrying = true;
							}
							tmp.remove(util);
							util.sound.playSound(util, human, R.raw.pickupstone, 100);	
						}
					}
					break;
				} else if ("hammerhit125".equals(watch.extra)) {
					util.sound.playSound(util, creature, R.raw.hammer, 100);	
					GL2Vector v = ((BluePrint) taskObject).getGlobalVector();
					if (v == null) {
						human.booHammer = false;
						human.actionInterupt(util, true, "complete");
						break;
					}
					if (((BluePrint) taskObject).build(util)) {
						human.booHammer = false;
						human.actionInterupt(util, true, "complete");
						Voxel vox = new Voxel(util);
						vox.deploy = 4;
						v.z += 0.5f;
						vox.deployPos = new GL2Vector(v.x, v.y, v.z);
						util.chunks.globalSetObject(v.x, v.y, v.z, vox);		
						vox.pos = new GL2Vector(v.x, v.y, v.z);			
					}
				} else if ("drop367".equals(watch.extra)) {
					// Delivers one unit at the marker frame. A vanished blueprint raises
					// "objectremoved", which onActionComplete turns into a new plan. Nothing is
					// delivered until isClear holds.
					BluePrint bluePrint = (BluePrint) taskObject;
					if (bluePrint.parent == null) {
						human.actionInterupt(util, false, "objectremoved");
						return;
					}
					if (bluePrint.isClear(util) == true) {
						if (human.booLog && bluePrint.needWood > 0) {
							human.booLog = false;
							human.isCarrying = false;
							util.sound.playSound(util, human, R.raw.hammer, 80);				
							bluePrint.needWood--;	
						} else if (human.booBrick && bluePrint.needBrick > 0) {
							util.sound.playSound(util, human, R.raw.hammer, 80);	
							human.booBrick = false;
							human.isCarrying = false;
							bluePrint.needBrick--;
						} else break;
						// The last delivery completes the building. Otherwise advanced buildings
						// grow in stages: the ground appears first, then the building, then the
						// building rises by a quarter of its height per delivery, capped at 0.
						// Example: height 4 starting at -4 reaches 0 after 4 deliveries.
						if (bluePrint.needWood == 0 && bluePrint.needBrick == 0) {
							util.sound.playSound(util, human, R.raw.hammer, 80);	
							bluePrint.build(util);
							taskBlueprint = null;
						} else if (bluePrint.advancedBuilding) {
							if (bluePrint.objectGroundVisible == false) {
								bluePrint.objectGroundVisible = true;
							} else if (bluePrint.objectBuildingVisible == false) {
								bluePrint.objectBuildingVisible = true;
							} else {
								bluePrint.objectBuildPos.z += bluePrint.objectBuilding.data[0].max.z / 4;
								if (bluePrint.objectBuildPos.z > 0) bluePrint.objectBuildPos.z = 0;
							}
						}
					}
				}
				break;
			// watched object event
			case WATCH_OBJECT:
				if ("remove".equals(watch.extra)) {
					human.actionInterupt(util, false, "objectremoved");
				} else if ("resourcechanged".equals(watch.extra) && taskObject instanceof ObjectPlatform) {
					ObjectPlatform platform = (ObjectPlatform) taskObject;
					if (platform.resourceListEmpty()) human.actionInterupt(util, false, "objectremoved");
				}
				break;

			}
		}
		/**
		 * A failure with "objectremoved" plans again; any other failure ends the job and clears
		 * the marker and hammer. Finished waits and animations plan again. A finished walk faces
		 * the target and picks the action that fits it.
		 */
		@Override
		public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			Human human = (Human) creature;
			Log.e("complete", human.task + "," + action + "," + success + "," + extra);
	    	if (success == false) {
	    		human.watchClear();
	    		if ("objectremoved".equals(extra))
	    			init(util, human);
	    		else {
	    			human.task = null;
	    			human.booExclamation = false;
	    			human.booHammer = false;
	    		}
	    		return;
	    	}
	    	human.watchClear(); 
			if (action == ACTION_WAIT) {
				init(util, human);
			} else if (action == ACTION_ANIMATION) {
				init(util, human);
			} else if (action == ACTION_WALKTO) {
				GL2Vector p = taskObject.getGlobalVector();
				GL2Vector v = human.getGlobalVector();
				human.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, p.x, v.y, p.y) - 90);
				if (taskObject instanceof ObjectPlatform) {
					ObjectPlatform platform = (ObjectPlatform) taskObject;
					if (platform.resourceListEmpty() == false) {
						human.actionAnimate(util, "pickup", 0.7f, this);
						human.watchAdd(util, WATCH_ANIMATION, "pickup311", this);
						return;
					}
				} else if (taskObject instanceof ObjectLog || taskObject instanceof ObjectBrick) {
					human.actionAnimate(util, "pickup", 0.7f, this);
					human.watchAdd(util, WATCH_ANIMATION, "pickup311", this);
					return;
				} else if (taskObject instanceof BluePrint) {
					BluePrint bluePrint = (BluePrint) taskObject;
					if (bluePrint.isRemoveTask) {
						human.booHammer = true;
						human.actionAnimate(util, "hammerhit", 0.5f, this);
						human.watchAdd(util, WATCH_ANIMATION, "hammerhit125", this);
						return;
					} else if (bluePrint.isClear(util) == false) {
						human.actionWait(util, 1000, this);
						return;
					} else if ((human.booLog && bluePrint.needWood > 0)
							|| (human.booBrick && bluePrint.needBrick > 0)) {
						human.actionAnimate(util, "drop", 0.7f, this);
						human.watchAdd(util, WATCH_ANIMATION, "drop367", this);
						util.sound.playSound(util, human, R.raw.pickupstone, 90);
						return;
					}
				}
				// Arriving at something that needs no action leads to a new plan.
				init(util, human);
			}
		}
	}	
	// Role: Mining
	private static class TaskMiner implements ActionCompleteListener, WatchListener {
		private ChunkObject taskObject = null;
		private long waitStarted = -1;
		public TaskMiner(Util util, Human human) {
			human.actionInterupt(util, false, "newtask");
			human.task = "miner";
			init(util, human);
		}
		private void init(Util util, Human human) {
			taskObject = null;
			human.booExclamation = false;
			// A carried log or brick is dropped first.
			if (human.booLog) {
				human.actionAnimate(util, "drop", 0.7f, this);
				human.watchAdd(util, WATCH_ANIMATION, "drop367", this);		
				util.sound.playSound(util, human, R.raw.pickupstone, 90);
				waitStarted = -1;
				return;			
			}
			if (human.booBrick) {
				human.actionAnimate(util, "drop", 0.7f, this);
				human.watchAdd(util, WATCH_ANIMATION, "drop367", this);		
				util.sound.playSound(util, human, R.raw.pickupstone, 90);
				waitStarted = -1;
				return;	
			}
			if (human.booBag) {
				ArrayList<ChunkObject> platforms = new ArrayList<ChunkObject>();
				for(ObjectPlatform p : util.platforms) {
					if (p.resourceDropCheck(ObjectPlatform.RESOURCE_DIRT))
						platforms.add(p);
				}
				ChunkObject closest = null;
				if (platforms.isEmpty() == false)
					closest = util.chunks.getClosestWalkable(util, human, platforms);
				if (closest != null) {
					taskObject = closest;
					human.watchObjectAdd(util, closest, this);
					human.actionWalkTo(util, closest, true, this);
					waitStarted = -1;					
				} else {
					GL2Vector target = human.taskWorkplace.getGlobalVector().clone();
					float r;
					if (human.taskWorkplace.rotate == null) r = 0;
					else r = human.taskWorkplace.rotate.z;
					// The waiting spot depends on the workplace rotation, with a null rotation
					// read as 0: 90 gives x - 3, 270 gives x + 3, 0 gives y - 3 and 180 gives y +
					// 3.
					if (r == 90) target.x -= 3;
					else if (r == 270) target.x += 3;
					if (r == 0) target.y -= 3;
					else if (r == 180) target.y += 3;
					if (human.getGlobalVector().compare(target) == false) {
						human.actionWalkTo(util, target, true, this);
						waitStarted = -1;						
					} else {
						if (waitStarted == -1) waitStarted = Util.TIME;
						human.booExclamation = true;
						if ((waitStarted + 10000 < Util.TIME && human.isCarrying == false)) {
							waitStarted = -1;
							GL2Vector v = human.getGlobalVector();
							human.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, util.chunks.worldCamX, v.y, util.chunks.worldCamY) - 90);
							human.actionAnimate(util, "wave", 0.6f, this);
						} else {
							human.actionWait(util, 2000, this);
						}
					}
				}
				return;
			}
			// An empty-handed miner heads for the workplace cell; onActionComplete begins mining
			// only when the human stands exactly on it.
			human.actionWalkTo(util, human.taskWorkplace, false, this);
			waitStarted = -1;
			return;
		}
		@Override
		public void onWatchEvent(Util util, Creature creature,
				Watch watch) {
			Human human = (Human) creature;
			if (watch.type == WATCH_ANIMATION) {
				// dropResource places the brick or log beside the human. With neither flag set,
				// all carry flags are cleared instead.
				if ("drop367".equals(watch.extra)) {
					if (human.booBrick) {
						if (human.dropResource(util, ObjectPlatform.RESOURCE_BRICK) == false) {
							human.booExclamation = true;
							human.actionInterupt(util, true, "drop");
							human.actionWait(util, 1000, this);
						}
					} else if (human.booLog) {
						if (human.dropResource(util, ObjectPlatform.RESOURCE_LUMBER) == false) {
							human.booExclamation = true;
							human.actionInterupt(util, true, "drop");
							human.actionWait(util, 1000, this);
						}
					} else {
						util.sound.playSound(util, human, R.raw.droprock, 80);
						human.isCarrying = false;
						human.booLog = false;
						human.booBrick = false;
						human.booBag = false;
					}
				} else if ("dropstone284".equals(watch.extra)) {
					human.watchClear();
					// If the platform refuses the dirt, the human keeps its bag and the next init
					// looks for another platform.
					if (((ObjectPlatform)taskObject).resourceAdd(util, ObjectPlatform.RESOURCE_DIRT)) {
						util.sound.playSound(util, human, R.raw.emptybag, 100);
						human.isCarrying = false;
						human.booBag = false;
					}
				}
			} else if (watch.type == WATCH_OBJECT) {
				// A bag carrier's target platform is abandoned when it is removed, already holds
				// something, or stops accepting stone. "objectchanged" makes onActionComplete plan
				// again.
				if (("resourcechanged".equals(watch.extra) || "remove".equals(watch.extra)) && taskObject instanceof ObjectPlatform) {
					if (human.booBag) {
						ObjectPlatform platform = (ObjectPlatform) taskObject;
						if (platform.parent == null || platform.resourceListEmpty() == false || platform.acceptStone == false)
							human.actionInterupt(util, false, "objectchanged");
					}
				}
			}
		}

		@Override
		public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			Human human = (Human) creature;
	    	if (success == false) {
	    		human.watchClear();
	    		if ("objectchanged".equals(extra))
	    			init(util, human);
	    		else {
	    			human.task = null;
	    			if (human.taskWorkplace != null) human.taskWorkplace.workForce.remove(human);
	    			human.taskWorkplace = null;
	    			human.booExclamation = false;
	    		}
	    		return;
	    	}
	    	if (action == ACTION_WALKTO) {
	    		if (taskObject instanceof ObjectPlatform) {
	    			human.actionAnimate(util, "dropstone", 0.7f, this);
					human.watchAdd(util, WATCH_ANIMATION, "dropstone284", this);
	    		} else {
	    			if (human.getGlobalVector().compare(human.taskWorkplace.getGlobalVector())) {
	    				util.sound.playSound(util, human, R.raw.mining, 100);
						human.booBag = true;
						human.isCarrying = true;
						human.actionWait(util, 2000, this);
	    			} else {
	    				init(util, human);
	    			}
	    		}
	    	} else if (action == ACTION_ANIMATION) {
	    		human.watchClear();
	    		init(util, human);
	    	} else if (action == ACTION_WAIT) {
	    		init(util, human);
	    	}
		}
	}

	
	// Role: Lumberjack
	private static class TaskLumberJack implements ActionCompleteListener, WatchListener {
		private ChunkObject taskObject = null;
		private long waitStarted = -1;
		public TaskLumberJack(Util util, Human human, ObjectTree tree) {
			human.actionInterupt(util, false, "newtask");
			human.task = "lumberjack";
			if (tree != null && human.isCarrying == false) {
				taskObject = tree;
				human.watchObjectAdd(util, tree, this);
				human.actionWalkTo(util, tree, true, this);
			}
			else init(util, human);
		}
		private void init(Util util, final Human human) {
			taskObject = null;
			// A carried bag or brick is dropped first.
			if (human.booBag) {
				human.booAxe = false;
				human.actionAnimate(util, "dropstone", 0.7f, this);
				human.watchAdd(util, WATCH_ANIMATION, "dropstone284", this);
				waitStarted = -1;
				return;
			} else if (human.booBrick == true) {
				human.actionAnimate(util, "drop", 0.7f, this);
				human.watchAdd(util, WATCH_ANIMATION, "drop367", this);		
				util.sound.playSound(util, human, R.raw.pickupstone, 90);
				waitStarted = -1;
				return;				
			}
			else {
				// A log carrier with no reachable accepting platform falls through to the wait
				// below.
				if (human.booLog) {
					ArrayList<ChunkObject> platforms = new ArrayList<ChunkObject>();
					for(ObjectPlatform p : util.platforms) {
						if (p.resourceDropCheck(ObjectPlatform.RESOURCE_LUMBER))
							platforms.add(p);
					}
					ChunkObject closest = null;
					if (platforms.isEmpty() == false)
						closest = util.chunks.getClosestWalkable(util, human, platforms);
					if (closest != null) {
						taskObject = closest;
						human.watchObjectAdd(util, closest, this);
						human.actionWalkTo(util, closest, true, this);
						waitStarted = -1;
						return;
					}
				} else {
					ArrayList<ChunkObject> platforms = new ArrayList<ChunkObject>();
					for(ObjectPlatform p : util.platforms) {
						if (p.resourceDropCheck(ObjectPlatform.RESOURCE_LUMBER))
							platforms.add(p);
					}
					ChunkObject closest = null;
					GL2Vector v = human.taskWorkplace.getGlobalVector();
					// Loose logs are searched within workRadious + 3 only when some platform can
					// take lumber. Logs already on a platform or tied to a mine are skipped.
					if (platforms.isEmpty() == false) {
						ArrayList<ChunkObject> logs = util.chunks.globalGetObjects(Math.round(v.x), Math.round(v.y),
							Math.round(v.z), human.taskWorkplace.workRadious + 3,
							new ChunkManager.ObjectFilter() {
								@Override
								public boolean filter(ChunkObject chunkObject) {
									return chunkObject instanceof ObjectLog &&
											!((ObjectLog)chunkObject).onPlatform && ((ObjectLog)chunkObject).mineId == -1;
								}
							}
						);
						if (logs != null && logs.isEmpty() == false)
							closest = util.chunks.getClosestWalkable(util, human, logs);
					}
					if (closest != null) {
						taskObject = closest;
						human.watchObjectAdd(util, closest, this);
						human.actionWalkTo(util, closest, true, this);
						waitStarted = -1;
						return;
					}
					// Nothing to pick up and nothing to drop, lets look for trees to clear
					ArrayList<ChunkObject> trees = util.chunks.globalGetObjects(Math.round(v.x), Math.round(v.y),
							Math.round(v.z), human.taskWorkplace.workRadious + 1,
							new ChunkManager.ObjectFilter() {

								@Override
								public boolean filter(ChunkObject chunkObject) {
									// Only trees scaled above 0.5 are chopped, so young trees are
									// left to grow.
									return chunkObject instanceof ObjectTree && ((ObjectTree) chunkObject).scale > 0.5F;
								}
							}
					);
					closest = null;
					if (trees != null && trees.isEmpty() == false)
						closest = util.chunks.getClosestWalkable(util, human, trees);
					if (closest != null) {
						taskObject = closest;
						human.watchObjectAdd(util, closest, this);
						human.actionWalkTo(util, closest, true, this);
						waitStarted = -1;
						return;
					}							
				}
				if (waitStarted == -1) waitStarted = Util.TIME;
				human.booExclamation = true;
				// After waiting a while without work the human waves at the camera
				if ((waitStarted + 10000 < Util.TIME && human.isCarrying == false)) {
					waitStarted = -1;
					GL2Vector v = human.getGlobalVector();
					human.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, util.chunks.worldCamX, v.y, util.chunks.worldCamY) - 90);
					human.actionAnimate(util, "wave", 0.6f, this);
				} else
					human.actionWait(util, 2000, this);
				return;
			}
		}
		@Override
		public void onWatchEvent(Util util, Creature creature,
				Watch watch) {
			Human human = (Human) creature;
			if (watch.type == WATCH_ANIMATION) {
				// A dead tree, or one that falls on this hit, ends chopping with a "safeinterupt"
				// and a 3 second wait, and that wait's completion runs init. Other hits only play
				// the chop sound while the animation keeps going.
				if ("hammerhit125".equals(watch.extra)) {
					ObjectTree tree = (ObjectTree) taskObject;
					if (tree.health == 0) {
						human.actionInterupt(util, true, "safeinterupt");
						human.watchClear();
						human.actionWait(util, 3000, this);
						return;
					}
					if (tree.fellTree(util, human)) {
						util.sound.playSound(util, creature, R.raw.treefalling, 60);
						human.actionInterupt(util, true, "safeinterupt");
						human.watchClear();
						human.actionWait(util, 3000, this);
					} else util.sound.playSound(util, creature, R.raw.chopwood, 100);

				} else if ("pickup311".equals(watch.extra)) {
					// Removing the log from the world at the marker frame keeps other lumberjacks
					// from also taking it.
					human.watchClear();
					human.isCarrying = true;
					human.booLog = true;
					taskObject.remove(util);
					util.sound.playSound(util, human, R.raw.pickupstone, 100);
				} else if ("drop367".equals(watch.extra)) {
					// If the platform refuses the log, the human keeps it and the next init tries
					// again.
					if (taskObject instanceof ObjectPlatform) {
						human.watchClear();
						if (((ObjectPlatform)taskObject).resourceAdd(util, ObjectPlatform.RESOURCE_LUMBER)) {
							util.sound.playSound(util, human, R.raw.droprock, 80);
							human.isCarrying = false;
							human.booLog = false;
							human.booBrick = false;
							human.booBag = false;
						}
					} else if (human.booBrick) {
						if (human.dropResource(util, ObjectPlatform.RESOURCE_BRICK) == false) {
							human.booExclamation = true;
							human.actionInterupt(util, true, "drop");
							human.actionWait(util, 1000, this);
						}
					} else {
						util.sound.playSound(util, human, R.raw.droprock, 80);
						human.isCarrying = false;
						human.booLog = false;
						human.booBrick = false;
						human.booBag = false;
					}
				} else if ("dropstone284".equals(watch.extra)) {
					// Just in case we were carrying something
					util.sound.playSound(util, human, R.raw.droprock, 90);
					human.isCarrying = false;
					human.booLog = false;
					human.booBrick = false;
					human.booBag = false;
				}
			} else if (watch.type == WATCH_OBJECT) {
				// Loss of the watched log, tree or platform, or a platform no longer taking lumber
				// while the human carries a log, pauses the human with the marker for 1 second.
				// The wait's completion then runs init.
				if ((watch.object instanceof ObjectLog) || (watch.object instanceof ObjectTree) || (watch.object instanceof ObjectPlatform)) {
					if ("remove".equals(watch.extra)) {
						human.watchClear();
						human.actionInterupt(util, true, "safeinterupt");
						human.booExclamation = true;
						human.actionWait(util, 1000, this);
					} else	if ("resourcechanged".equals(watch.extra) && taskObject instanceof ObjectPlatform) {
						ObjectPlatform platform = (ObjectPlatform) taskObject;
						if (human.booLog) {
							if (platform.resourceDropCheck(ObjectPlatform.RESOURCE_LUMBER) == false) {
								human.watchClear();
								human.actionInterupt(util, true, "safeinterupt");
								human.booExclamation = true;
								human.actionWait(util, 1000, this);
							}
						}
					}
				}
			}
		}
		@Override
		public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			// A failure ends the job and leaves the workforce, and a workplace whose workforce
			// becomes empty is removed. A successful completion carrying "safeinterupt" is
			// ignored, so the interrupts in onWatchEvent do not restart the job; the wait queued
			// right after them does.
			Human human = (Human) creature;
	    	if (success == false) {
	    		human.booAxe = false;
	    		human.booExclamation = false;
	    		human.task = null;
    			if (human.taskWorkplace != null) {
    				human.taskWorkplace.workForce.remove(creature);
    				if (human.taskWorkplace.workForce.isEmpty())
    					human.taskWorkplace.remove(util);
    				human.taskWorkplace = null;
    			}
	    	} else if ("safeinterupt".equals(extra)) return;
	    	else {
				// On arrival the human faces the target and acts by its type: the axe swing for a
				// tree, a pickup for a log, and a drop for a platform.
				if (action == ACTION_WALKTO) {
					GL2Vector p = taskObject.getGlobalVector();
					GL2Vector v = human.getGlobalVector();
					human.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, p.x, v.y, p.y) - 90);
					if (taskObject instanceof ObjectTree) {
						human.booAxe = true;
						human.actionAnimate(util, "hammerhit", 0.5f, this);
						human.watchAdd(util, WATCH_ANIMATION, "hammerhit125", this);						
					} else if (taskObject instanceof ObjectLog) {
						human.booAxe = false;
						human.actionAnimate(util, "pickup", 0.7f, this);
						human.watchAdd(util, WATCH_ANIMATION, "pickup311", this);	
					} else if (taskObject instanceof ObjectPlatform) {
						human.actionAnimate(util, "drop", 0.7f, this);
						human.watchAdd(util, WATCH_ANIMATION, "drop367", this);		
						util.sound.playSound(util, human, R.raw.pickupstone, 90);
					}
				} else if (action == ACTION_ANIMATION) {
					human.watchClear();
					init(util, human);
				} else if (action == ACTION_WAIT) {
					human.booExclamation = false;
					init(util, human);
				}
			}
		}
	}

}

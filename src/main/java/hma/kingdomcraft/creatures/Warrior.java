/*
 * Drives a player soldier that keeps a base position, fights ogres with sword or bow, and reacts
 * to taps, pushes, damage and build requests. Each handle tick regenerates health, collects a
 * nearby rune and calls onComplete with "render"; at most every 2000 ms that scans util.ogres and
 * either starts a TaskAttack on the nearest ogre or walks back to base. TaskAttack and
 * TaskAttacked chain walks, animations and watch events through listener callbacks. The task
 * string is the shared busy flag: automatic targeting, push walk-back and idle animations only
 * start while it is null. Equipment flags and craft purchase levels scale speed, range, armor,
 * reload and damage, and save and load round-trip the flags.
 */
package hma.kingdomcraft.creatures;

import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.AniSequencer;
import hma.kingdomcraft.BluePrint;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.CraftToolbar;
import hma.kingdomcraft.ProjectileArrow;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.objects.ObjectRune;
import hma.kingdomcraft.objects.ObjectTomb;
import hma.kingdomcraft.objects.ParticleObject;

import java.util.ArrayList;

/**
 * Registers itself as an input handler in the constructor, so onTouch3d receives gestures for as
 * long as the warrior exists.
 */
public class Warrior extends Creature implements GL2Input.GL2InputEventHandler {
	/**
	 * bBow selects the archer craft items and the 15-unit scan radius; otherwise the warrior items
	 * and an 8-unit radius apply.
	 */
	public boolean bBow = true;
	public boolean bQuiver = true;
    /**
     * bSword makes TaskAttack walk into melee even when a bow is carried; bShield divides incoming
     * damage by 1.5 and picks the defend and walkdefence animations.
     */
    public boolean bSword = true;
    public boolean bShield = true;
    
    /**
     * Written as the objecthomeid attribute; load parses it with Long.parseLong, so a save without
     * that attribute throws.
     */
    public long objectHomeId = -1;
    public String fullname = null;
    public String birthdate = null;

    /**
     * Index 2 ("search") plays at speed 2 and the others at 0.7.
     */
    private final String[] warriorIdleAni = { "headdown", "buttscratch", "search" };
    /**
     * -1 means no idle animation is scheduled yet; the first check after becoming idle only
     * schedules one.
     */
    private long nextIdleAni = -1;
    
    /**
     * Spot the warrior returns to when no ogre is in range; baseAngle -1 means the heading to face
     * there has not been recorded yet.
     */
    public GL2Vector base = null;
    private float baseAngle = 0;
    
    public String task = null;
    /**
     * Where the warrior stood before a push; onPushed replaces it when more than 1000 ms separate
     * two pushes.
     */
    private GL2Vector oldPos = null;
    private long oldPosTimeStamp = -1;
    
    public boolean attackMode = false;
    /**
     * Reused across scans and cleared each time instead of being reallocated.
     */
    private ArrayList<Ogre> ogres = null;
    /**
     * Earliest Util.TIME at which onComplete may run another scan; -1 allows one immediately.
     */
    private long taskDelay = -1;
    private Object taskObject = null;
    
    // pieces of object
    private GL2Object oBow;
    private GL2Object oQuiver;
    private GL2Object oSword;
    private GL2Object oShield;
	
    // craft items
	public CraftToolbar.CraftItem archerWalkSpeed;
	public CraftToolbar.CraftItem archerReloadSpeed;
	public CraftToolbar.CraftItem archerArrowRange;
	public CraftToolbar.CraftItem archerArmor;
	public CraftToolbar.CraftItem warriorWalkSpeed;
	public CraftToolbar.CraftItem warriorFightSpeed;
	public CraftToolbar.CraftItem warriorSwordDamage;
	public CraftToolbar.CraftItem warriorArmor;
	
	/**
	 * Loads the model, splits out the four equipment parts, loads the animation file through a
	 * shared sequencer, starts standing, joins util.warriors and finally fetches craft items.
	 * ANI_WALK reads archerWalkSpeed or warriorWalkSpeed, so those lookups must finish before any
	 * walk animation is requested.
	 */
	public Warrior(Util util) {
		super(util);
		
		objSelected = util.getObject("selected.obj", null);
		object = util.getObject("warrior.obj", null);
		
		oBow = object.getObject("bow");
		oQuiver = object.getObject("quiver");
		oSword = object.getObject("sword");
		oShield = object.getObject("shield");
		
		setup(util);

		// Created lazily so all warriors share one sequencer.
		if (util.aniSequencer == null) util.aniSequencer = new AniSequencer();
		anis = util.aniSequencer.getAnimationFile(util, this, "warrior.ani");
		
		util.handlerRegister(this);
		getAnimation(util, ANI_STANDBY);
		
		util.warriors.add(this);
		
		archerWalkSpeed = util.craft.craftItems.get("Archer Walk Speed");
		archerReloadSpeed = util.craft.craftItems.get("Archer Reload Speed");
		archerArrowRange = util.craft.craftItems.get("Archer Arrow Range");
		archerArmor = util.craft.craftItems.get("Archer Armor");
		
		warriorWalkSpeed = util.craft.craftItems.get("Warrior Walk Speed");
		warriorFightSpeed = util.craft.craftItems.get("Warrior Fight Speed");
		warriorSwordDamage = util.craft.craftItems.get("Warrior Sword Damage");
		warriorArmor = util.craft.craftItems.get("Warrior Armor");
	}
	
	@Override
	protected void onPushed(Util util, Creature by, GL2Vector oldPos) {
		if (this.task == null) {
			if (this.oldPos == null) {
				this.oldPos = oldPos.clone();
				oldPosTimeStamp = Util.TIME;
		
			} else {
				// if its been 1 second since last push, then new push, cancel out and use this as old push
				if (oldPosTimeStamp + 1000 < Util.TIME) this.oldPos = oldPos;
				oldPosTimeStamp = Util.TIME;

				if (GL2Vector.lengthSquared(this.oldPos, getGlobalVector()) > 2.0f) {
					task = "walkback";
					actionWalkTo(util, this.oldPos, false, new ActionCompleteListener() {	
						@Override
						public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
							task = null;
						}
					});
				}
			}
		}
	}

	@Override
	public void onHandle(Util util, float interval) {
		super.onHandle(util, interval);
		
		if (health == 0) return;
		
		if (health < 1.0f) {
			health += 0.001f*interval;
			if (health > 1.0f) health = 1.0f;
		}
		
		// Auto-targeting runs from here on every tick; the gating inside onComplete limits it to
		// one scan per 2000 ms.
		onComplete(util, "render", null);
		
		if (getHeading() == null || parent == null) return;

		GL2Vector v = getGlobalVector();
		ObjectRune rune = null;
		for (ChunkObject object : parent.objects) {
			if (!(object instanceof ObjectRune)) continue;

			GL2Vector rv = object.getGlobalVector();
			if (GL2Vector.lengthSquared(v.x, v.y, v.z, rv.x, rv.y, rv.z-1) <= 1.4f) {
				rune = (ObjectRune) object;
				break;
			}
		}
		
		if (rune != null) util.craft.collectRune(util, rune);
	}
	
	@Override
	public void draw(Util util) {
		if (!visible || object == null) return;
		
		oShield.visible = bShield;
		oSword.visible = bSword;
		oBow.visible = bBow;
		oQuiver.visible = bQuiver;
		
		super.draw(util);
		
		if (task == null) {
			if (nextIdleAni < Util.TIME) {
				if (nextIdleAni != -1) {
					int ani = (int) (Math.random()*warriorIdleAni.length);
					actionAnimate(util, warriorIdleAni[ani], (ani == 2?2:0.7f), null);
				}
				nextIdleAni = Util.TIME + 3000 + (long) (Math.random()*15000);
			}
			
		} else {
			nextIdleAni = -1;
		}
	}
	
	@Override
	public void getAnimation(Util util, byte ani) {
		switch (ani) {
		case ANI_CLIMB:
			animationPlay(util, "climb", 0.6f);
			break;
			
		case ANI_WALK:
			float craftBonus;
			if (bBow) {
				craftBonus = archerWalkSpeed.purchase*0.01f;
			} else {
				craftBonus = warriorWalkSpeed.purchase*0.01f;
			}
			walkSpeed = 0.05f+craftBonus;
			animationPlay(util, (bShield?"walkdefence":"walk"), 0.3f+craftBonus*6);
			break;

		case ANI_STANDBY:
			animationPlay(util, (bShield?"defend":"stand"), 0.25f);
			break;
		}
	}
	
	@Override
	public boolean addDamage(Util util, Creature attack, float damage) {
		if (health == 0) return health == 0;

		if (bShield) damage /= 1.5f;
		
		float craftBonus;
		if (bBow) {
			craftBonus = 1.0f-archerArmor.purchase*0.1f;
		} else {
			craftBonus = 1.0f-warriorArmor.purchase*0.1f;
		}
		
		health -= damage * craftBonus;
		if (health < 0) health = 0;

		actionInterupt(util, false, "adddamage");

		if (health == 0) {
			util.gameWarriorDeaths++;
			
			task = "death";
			// Picks each of the two death sounds with roughly equal chance.
			util.sound.playSound(util, this, (Math.random()*2 > 1?R.raw.death1:R.raw.death2), 70);
			actionAnimate(util, "death", 0.2f, new ActionCompleteListener() {
				@Override
				public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
					ObjectTomb tomb = new ObjectTomb(util);
					tomb.createFrom(util, creature);
				}
			});
			
		} else {
			new TaskAttacked(util, this, attack);
		}
		
		return health == 0 ? true : false;
	}
	
	/**
	 * Plays the hurt animation with the task set to "attacked", then counterattacks only if the
	 * animation completed successfully and the attacker is still alive and placed.
	 */
	private static class TaskAttacked implements ActionCompleteListener {
		private Creature attacker;
		
		public TaskAttacked(Util util, Warrior warrior, Creature attacker) {
			this.attacker = attacker;
			warrior.task = "attacked";
			warrior.actionAnimate(util, "hurt", 0.2f, this);
		}
		
		@Override
		public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			((Warrior) creature).task = null;
			
			if (success && attacker.health > 0 && attacker.parent != null) {
				new TaskAttack(util, (Warrior) creature, attacker);
			}
		}
	}
	
	@Override
	protected void onComplete(Util util, String job, String extra) {
		super.onComplete(util, job, extra);
		
		if (health == 0 || (task != null && !"".equals(task)) || !"render".equals(job) || taskDelay >= Util.TIME) return;
		
		// Set before scanning, so even a scan that finds nothing blocks the next one for 2000 ms.
		taskDelay = Util.TIME+2000;
		
		GL2Vector pos = getGlobalVector();
		
		int radSqr;
		if (bBow) {
			radSqr = 15*15;
		} else {
			radSqr = 8*8;
		}
		
		// find ogres
		if (ogres == null) {
			ogres = new ArrayList<Ogre>();
		} else {
			ogres.clear();
		}
		for (Ogre ogre : util.ogres) {
			if (ogre.parent != null && ogre.health > 0 && GL2Vector.lengthSquared(pos, ogre.getGlobalVector()) < radSqr) {
				ogres.add(ogre);
			}
		}
		
		if (ogres.size() > 0) {
			Ogre target = ogres.get(0);
			float targetDist = Float.MAX_VALUE;
			float checkDist;
			for (ChunkObject ogre : ogres) {
				checkDist = GL2Vector.lengthSquared(pos, ogre.getGlobalVector());
				if (checkDist < targetDist) {
					targetDist = checkDist;
					target = (Ogre) ogre;
				}
			}
			
			// A bow-only warrior with the target between 12 and 15 units away leaves TaskAttack
			// without a task, so the next scan 2000 ms later tries again.
			new TaskAttack(util, this, target);

			GL2Vector[] r = getRoute();
			// Applied to the route the TaskAttack walk has just planned; a path of more than 8
			// waypoints is cleared.
			if (r != null && r.length > 8) {
				actionClear(util);
			}
			
		} else if (base != null && !getGlobalVector().compare(base)) {
			task = "backtobase";
			actionWalkTo(util, base, false, new ActionCompleteListener() {
				@Override
				public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
					task = null;
					if (success) {
						// On arrival, a recorded baseAngle is restored; with -1 (a new base) the
						// current heading is recorded instead.
						if (baseAngle != -1) {
							headingAngle = baseAngle;
						} else {
							baseAngle = headingAngle;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Moves the next automatic scan to 1000 ms from now, which may bring it earlier or later. An
	 * idle warrior turns to face the source; the -90 converts getAngle's result into this heading
	 * convention. Always returns true.
	 */
	public boolean notifyOfAttack(Util util, ChunkObject from) {
		Log.e("warrior", "notify attacked, job:" + task);
		taskDelay = Util.TIME+1000;
		if (task == null) {
			GL2Vector pos = getGlobalVector();
			GL2Vector targetPos = from.getGlobalVector();
			headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(pos.x, targetPos.x, pos.y, targetPos.y) - 90);
		}
		return true;
	}
	
	/**
	 * Takes either a placed object or a bare GL2Vector (a tapped point in attack mode). A sword
	 * always means a melee walk; a bow is used only within 12 units (squared 144); otherwise the
	 * constructor returns without setting any task or watches.
	 */
	private static class TaskAttack implements ActionCompleteListener, WatchListener {
		private Object attack;
		
		public TaskAttack(Util util, Warrior warrior, Object attack) {
			this.attack = attack;
			
			GL2Vector pos = warrior.getGlobalVector();
			GL2Vector targetPos;
			if (attack instanceof GL2Vector) {
				targetPos = (GL2Vector) attack;
			} else {
				targetPos = ((ChunkObject)attack).getGlobalVector();
			}
			warrior.headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(pos.x, targetPos.x, pos.y, targetPos.y) - 90); 

			float dist = GL2Vector.lengthSquared(pos, targetPos);
			
			if (warrior.bSword) {
				warrior.taskObject = attack;
				warrior.task = "walktoattack";
				warrior.watchAdd(util, WATCH_HANDLE, null, this);
				warrior.actionWalkTo(util, targetPos.clone(), false, this);
				
			} else if (warrior.bBow && dist < 12*12) {
				warrior.taskObject = attack;
				warrior.task = "arrowshoot";
				warrior.actionAnimate(util, "shoot", 0.3f, this);
				warrior.watchAdd(util, WATCH_ANIMATION, "shoot165", this);
				warrior.watchAdd(util, WATCH_ANIMATION, "shoot175", this);
				
			} else {
				return;
			}
			
			// Reached only when one of the two branches started an action.
			warrior.watchObjectAdd(util, warrior, this);
		}

		@Override
		public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
			if (!success && "moved".equals(extra)) return;
			// "walk" comes from a finished walk or the arrival interrupt in watch type 2. The swing
			// is scheduled only if the creature is still placed and alive, and the damage lands at
			// frame sword150.
			if (success && "walk".equals(extra) && attack instanceof Creature && ((Creature)attack).parent != null && ((Creature)attack).health > 0) {
				if (attack instanceof Ogre) ((Ogre)attack).notifyOfAttack(util, creature);
				creature.watchClear(); // the walk's watch, still on after a finished walk, is done
				creature.actionAnimate(util, "sword", 0.3f, this);
				creature.watchAdd(util, WATCH_ANIMATION, "sword150", this);
				
			} else {
				Warrior warrior = (Warrior) creature;
				
				warrior.task = null;
				warrior.taskObject = null;
				
				long delay;
				if (warrior.bBow) {
					delay = warrior.archerReloadSpeed.purchase*800;
				} else {
					delay = warrior.warriorFightSpeed.purchase*800;
				}
				warrior.taskDelay = Util.TIME + (4000 - delay);
				creature.watchClear();
			}
		}

		@Override
		public void onWatchEvent(Util util, Creature creature, Watch watch) {
			if (watch.type == WATCH_ANIMATION) {
				if ("shoot165".equals(watch.extra)) {
					if (attack == null || (attack instanceof ChunkObject && ((ChunkObject) attack).parent == null)) return;
					if (attack instanceof Ogre) ((Ogre)attack).notifyOfAttack(util, creature);
					util.sound.playSound(util, creature, R.raw.arrow, 100);

					Creature attackCreature = (attack instanceof Creature ? (Creature) attack : null);
					GL2Vector attackPos = (attack instanceof ChunkObject ? ((ChunkObject)attack).getGlobalVector() : (GL2Vector) attack);
					
					GL2Vector pos = creature.getGlobalVector();
					GL2Vector attackHeading = attackCreature==null?null:attackCreature.getHeading();

					GL2Vector offset = GL2Vector.Subtract(pos, attackPos);
					offset.normalize();
					offset.multiply(0.5f);
					offset.z = 0;
					
					ProjectileArrow arrow = new ProjectileArrow(util, creature);
					arrow.target = attackPos.clone();
					if (attackHeading != null) {
						GL2Vector heading = attackHeading.clone();
						float targetDist = (float) Math.sqrt(GL2Vector.lengthSquared(creature.getGlobalVector(), arrow.target));
						float time = targetDist / 0.2f;
						heading.multiply(time);
						heading.z = 0;
						arrow.target.add(heading);
					}
					util.chunks.globalSetObject(pos.x, pos.y, pos.z+1.45f, arrow);
					
					watch.active = false;

				} else if ("shoot175".equals(watch.extra)) {
					creature.actionInterupt(util, true, "complete");
					creature.getAnimation(util, ANI_STANDBY);
					
				} else if ("sword150".equals(watch.extra)) {
					util.sound.playSound(util, creature, R.raw.sword, 100);
					float craftBonus = ((Warrior)creature).warriorSwordDamage.purchase*0.15f;
					((Ogre)attack).addDamage(util, creature, 0.55f+craftBonus);
					
				}
				watch.active = false;
				
			} else if (watch.type == WATCH_HANDLE) {
				Creature attackCreature = (attack instanceof Creature ? (Creature) attack : null);
				
				GL2Vector to = (attack instanceof ChunkObject ? ((ChunkObject)attack).getGlobalVector() : (GL2Vector) attack);
				GL2Vector from = creature.getGlobalVector();
				
				float dist = to == null ? 0 : GL2Vector.lengthSquared(from, to);
				
				float tol = 1.5f;
				if (to == null || dist < tol*tol) {
					watch.active = false;
					creature.actionInterupt(util, true, "walk");
					
				} else {
					// have moved?
					dist = GL2Vector.lengthSquared(from, creature.getTarget());
					if (dist > tol*tol) {
						creature.actionInterupt(util, false, "moved");
						creature.actionWalkTo(util, to.clone(), false, this);
					}
				}
				
			} else if (watch.type == WATCH_OBJECT) {
				Log.e("watch", "object:" + watch.extra);
				
			}
		}
	}
	
	@Override
	public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
		boolean handled = false;
		if (parent == null) return handled;
		
		if (event.parentClass.equals(this)) {
			selected = !selected;
			if (selected) {
				if (util.selected != null && !util.selected.equals(this)) {
					util.selected.selected = false;
				}
				util.selected = this;
			} else if (equals(util.selected)) {
				util.selected = null;
			}
			handled = true;
			
		} else if (selected && event.hitObject instanceof Chunk) {
			GL2Vector target = ((GL2Vector)event.parentClass).clone();
			target.z += 1;
			base = target.clone();
			baseAngle = -1;
			
			int index = (int) (Math.random()*Human.AUDIO_YES.length);
			util.sound.playSound(util, this, Human.AUDIO_YES[index], 100);
			util.chunks.globalSetObject(target.x, target.y, target.z, new ParticleObject(util, ParticleObject._MODE_DUST));
			
			actionInterupt(util, false, "userinterupted");
			
			if (attackMode) {
				new TaskAttack(util, this, target);
			} else {
				task = "walktonewbase";
				actionWalkTo(util, target, false, new ActionCompleteListener() {
					@Override
					public void onActionComplete(Util util, Creature creature, int action, boolean success, String extra) {
						((Warrior)creature).taskDelay = -1;
						base =getGlobalVector().clone();
						baseAngle = headingAngle;
						task = null;
					}
				});
			}
			
			handled = true;
			
		} else if (selected && event.hitObject instanceof Ogre) {
			Log.e("beta", "ogre tapped");
		}
		
		return handled;
	}

	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
		fullname = node.getAttributes().get("fullname");
		birthdate = node.getAttributes().get("birthdate");
    	objectHomeId = Long.parseLong(node.getAttributes().get("objecthomeid"));
		
		bQuiver = Boolean.parseBoolean(node.getAttributes().get("quiver"));
		bBow = Boolean.parseBoolean(node.getAttributes().get("bow"));
		bShield = Boolean.parseBoolean(node.getAttributes().get("shield"));
		bSword = Boolean.parseBoolean(node.getAttributes().get("sword"));
		
		super.load(util, save, node);
	}
	
	@Override
	public void save(Util util, SaveSystem save) throws Exception {
		if (ignoreCollision && getTarget() != null) {
			GL2Vector t = getTarget();
			actionInterupt(util, true, "save");
			util.chunks.globalSetObject(t.x, t.y, t.z, this);
		}
		
		save.writeData("<warrior fullname='"+fullname+"' birthdate='"+birthdate+"' bow='"+bBow+"' quiver='"+bQuiver+"' sword='"+bSword+"' shield='"+bShield+"' objecthomeid='"+objectHomeId+"'>");
		super.save(util, save);
		save.writeData("</warrior>");
	}

	@Override
	public boolean notifyBuild(Util util, BluePrint object) {
		boolean result = true;
		object = (BluePrint) object.getRelatedParent();
		if (parent == null || object.parent == null) return false;
		
		// if already walking to a target off this blueprint, leave it be
		GL2Vector target = getTarget();
		if (target != null) {
			boolean found = false;
			
			// Targets are matched by rounded x and y and truncated z, against both the blueprint
			// and every related object.
			GL2Vector t = new GL2Vector(Math.round(target.x), Math.round(target.y), (long)target.z);
			GL2Vector v = object.getGlobalVector();
			if (t.x == Math.round(v.x) && t.y == Math.round(v.y) && t.z == (long)v.z) {
				found = true;
				
			} else {
				for (ChunkObject related : object.related) {
					v = related.getGlobalVector();
					if (t.x == Math.round(v.x) && t.y == Math.round(v.y) && t.z == (long)v.z) {
						found = true;
						break;
					}
				}
			}
			if (!found) return true;
		}

		int dist = Integer.MAX_VALUE;
		GL2Vector[] routeFound;
		GL2Vector closestTile = null;
		GL2Vector[] targets = object.getWalkeableAdjacentTiles(util);
		
		for (GL2Vector t : targets) {
			routeFound = util.chunks.getWalkeableRoute(util, this, t.x, t.y, t.z);
			if (routeFound != null && routeFound.length < dist) {
				dist = routeFound.length;
				closestTile = t;
			}
		}
		if (closestTile == null) {
			result = false;
			
		} else {
			actionWalkTo(util, closestTile, false, null);
			
			Log.e("self", getGlobalVector().toString(2));
			Log.e("platform", object.getGlobalVector().toString(2));
			Log.e("walkadjacent", closestTile.toString(2));
			
			// update base
			base = closestTile.clone();
			baseAngle = -1;
		}
		
		return result;
	}	
    
    @Override
    public void remove(Util util) {
    	super.remove(util);
    	util.warriors.remove(this);
    }	
}

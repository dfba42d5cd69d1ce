/*
 * An ogre creature that, once per 1000 time units, looks for humans, warriors and buildings to
 * attack, walks back to its base, or plays idle animations. The shared field task is null while
 * idle, and onComplete, which onHandle calls every frame, starts new work only then. TaskAttack
 * and TaskWalkToBase are listeners that receive both action completions and per-frame watch
 * events, and they clear task when they finish. addDamage can use up the shield, play a hurt
 * animation, or run the death sequence that ends in remove. load and save store the equipment,
 * base and spawned state as XML.
 */
package hma.kingdomcraft.creatures;

import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Materials;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.AniSequencer;
import hma.kingdomcraft.ChunkManager;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectDoor;
import hma.kingdomcraft.objects.ObjectHouse;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectRune;
import hma.kingdomcraft.objects.ParticleObject;

import java.util.ArrayList;
import java.util.Arrays;

public class Ogre extends Creature
{
	/**
	 * Equipment flags; draw shows or hides the matching sub-model from them, and bShield also
	 * absorbs one hit in addDamage.
	 */
	public boolean					bRock = false;
	public boolean					bBatton = false;
	public boolean					bShield = false;
	/**
	 * Only read in load and written in save here.
	 */
	private int						throwAbility = 0;

	/**
	 * Home position. When set, findTargets does not fall back to distant targets, and onComplete
	 * walks home once the squared distance exceeds 25 (distance 5).
	 */
	public GL2Vector				base = null;
	
	/**
	 * Copied into the material's map_Kd on every draw; the value "ogre_green_tex.png" halves
	 * incoming damage.
	 */
	public String					texture = "ogre_tex.png";
	
	/**
	 * Marks an ogre counted in util.waveOgreCount, which its death decrements.
	 */
	public boolean					spawned = false;
	
	private final String[]			ogreIdleAni = new String[] { "laugh", "buttscratch", "yawn", "lookaround" };
	/**
	 * -1 means no idle animation has been scheduled yet, so the first eligible scan only sets a
	 * time.
	 */
	private long					nextIdleAni = -1;
	/**
	 * Idle animations play only if the ogre was drawn within the last 1000 time units.
	 */
	private long					lastDraw = -1;
	/**
	 * Rolled in spawn: (int)(random*15) gives 0 to 14, so it is true with a chance of 1 in 15.
	 */
	private boolean					dropRune = false;
	
	/**
	 * Null when idle; otherwise "hurt", "death", "attack" or "walktobase", and onComplete starts
	 * nothing while it is non-null.
	 */
	public String					task = null;
	/**
	 * Earliest time of the next target scan; notifyOfAttack also pushes it 1000 ahead.
	 */
	private long					taskScan = -1;

	private GL2Materials.GLMaterial	material;
	
	private GL2Object				oRock;
	private GL2Object				oBatton;
	private GL2Object				oShield;

	public Ogre(Util util)
	{
		super(util);

		objSelected = util.getObject("selected.obj", null);
		object = util.getObject("ogre.obj", null);
		
		// The texture field starts as the material's current map, replacing the default above.
		material = object.materials.materials.get("ogremat");
		texture = material.map_Kd;
		
		setup(util);
		oRock = object.getObject("rock");
		oBatton = object.getObject("batton");
		oShield = object.getObject("shield");
		
		// The sequencer is created the first time any creature needs it and is then kept on util.
		if (util.aniSequencer == null)
			util.aniSequencer = new AniSequencer();
		anis = util.aniSequencer.getAnimationFile(util, this, "ogre.ani");
		getAnimation(util, ANI_STANDBY);
		
		util.handlerRegister(this);
		util.ogres.add(this);
	}

	/**
	 * Only logs the position and rolls the rune drop that remove may place.
	 */
	public void spawn(Util util)
	{
		Log.e("beta", "spawned:" + getGlobalVector().toString());
		dropRune = (int)(Math.random() * 15) == 1;
	}

	/**
	 * Returns true when health is 0 after the call, including when it was already 0. Green ogres
	 * take half damage, so 0.45 becomes 0.225. With a shield, any hit, even a lethal one, leaves
	 * health at 1 and uses up the shield.
	 */
	@Override
	public boolean addDamage(Util util, Creature attacker, float damage)
	{
		if (health != 0)
		{
			if ("ogre_green_tex.png".equals(texture))
				damage /= 2;
			
			health -= damage;
			if (health < 0)
				health = 0;

			if (bShield)
			{
				bShield = false;
				health = 1f;
			}
			else if (health != 0 && !climbing)
			{
				task = "hurt";
				this.actionAnimate(util, "hurt", 0.2f, new ActionCompleteListener()
				{
					@Override
					public void onActionComplete(Util util, Creature caller, int type, boolean success, String extra)
					{
						task = null;
					}
				});
			}
			else if (health == 0)
			{
				if (spawned)
	        		util.waveOgreCount--;
				util.gameKills++;
        		util.sendAchievement(util.context.getString(R.string.achievement_master_killer), 1);
				actionInterupt(util, false, "died");
				util.sound.playSound(util, this, Math.random() * 2 > 1 ? R.raw.deathogre1 : R.raw.deathogre2, 70f);
				actionAnimate(util, "death", 0.2f, new ActionCompleteListener()
				{
					@Override
					public void onActionComplete(Util util, Creature caller, int type, boolean success, String extra)
					{
						caller.remove(util);
						task = null;
					}
				});
				// The task ends as "death", so no scan starts a new task before the death
				// animation's listener removes the ogre.
				task = "death";
			}
		}
		return health == 0f;
	}
	
	/**
	 * Returns false when either side is dead or detached. An idle ogre turns to the attacker and
	 * attacks it. A busy one switches only if twice the attacker's squared distance is below the
	 * current target's: with the target at squared distance 16, an attacker at 4 (doubled 8) wins,
	 * while one at 9 (doubled 18) does not.
	 */
	public boolean notifyOfAttack(Util util, ChunkObject obj)
	{
		if (health <= 0 || obj.health <= 0 || parent == null || obj.parent == null)
			return false;

		taskScan = Util.TIME + 1000;
		
		if (task == null)
		{
			{
				GL2Vector v = getGlobalVector();
				GL2Vector attackerPos = obj.getGlobalVector();
				headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(v.x, attackerPos.x, v.y, attackerPos.y) - 90);
			}
			new TaskAttack(util, this, obj);
		}
		else
		{
			float a = GL2Vector.lengthSquared(getGlobalVector(), obj.getGlobalVector()) * 2f;
			float b = (getTarget() == null ? Float.MAX_VALUE : GL2Vector.lengthSquared(getGlobalVector(), getTarget()));
			if (a < b)
				new TaskAttack(util, this, obj);
		}
		
		return true;
	}
	
	/**
	 * Returns null instead of an empty list. Nearby living humans and warriors, plus houses,
	 * barracks, doors and platforms, qualify. If none are nearby, an ogre without a base falls
	 * back to every living human and warrior. The candidates are sorted by weighted squared
	 * distance: humans times 0.7, barracks and platforms times 2. For example, a human at 20
	 * scores 14 and comes before a barracks at 10, which scores 20.
	 */
	private ArrayList<ChunkObject> findTargets(Util util)
	{
		GL2Vector v = getGlobalVector();
		ArrayList<ChunkObject> in = util.chunks.globalGetObjects(Math.round(v.x), Math.round(v.y), (int)v.z, 7, new ChunkManager.ObjectFilter()
		{
			@Override
			public boolean filter(ChunkObject chunkObject)
			{
				return chunkObject.parent != null && ((chunkObject instanceof Human && chunkObject.health > 0) || (chunkObject instanceof Warrior && chunkObject.health > 0) || chunkObject instanceof ObjectHouse || chunkObject instanceof ObjectBarracks || chunkObject instanceof ObjectDoor || chunkObject instanceof ObjectPlatform);
			}
		});
		
		if (in.size() == 0)
		{
			if (base != null)
				return null;

			for (Human h : util.humans)
				if (h.health > 0)
					in.add(h);
			for (Warrior w : util.warriors)
				if (w.health > 0)
					in.add(w);
			if (in.size() == 0)
				return null;
		}
		
		ArrayList<ChunkObject> list = new ArrayList<>();
		
		// A selection sort: each pass moves the lowest-scoring candidate into the list.
		while (in.size() > 0)
		{
			ChunkObject o = null;
			float dis = Float.MAX_VALUE;
			
			for (ChunkObject candidate : in)
			{
				GL2Vector b = candidate.getGlobalVector();
				float s = GL2Vector.lengthSquared(v, b);
				if (candidate instanceof Human)
					s *= 0.7f;
				if (candidate instanceof ObjectBarracks)
					s *= 2;
				if (candidate instanceof ObjectPlatform)
					s *= 2;
				if (s < dis)
				{
					dis = s;
					o = candidate;
				}
			}
			list.add(o);
			in.remove(o);
		}

		return list;
	}
	
	@Override
	public void onHandle(Util util, float elapsed)
	{
		// Runs the scan and decision logic of onComplete every frame, not only when an action
		// finishes.
		super.onHandle(util, elapsed);
		onComplete(util, "render", null);
	}
	
	@Override
	public void getAnimation(Util util, byte action)
	{
		switch (action)
		{
		case ANI_STANDBY:
			animationPlay(util, bShield ? "defend" : "stand", 0.25f);
			break;
		case ANI_WALK:
			// Running walks 0.05 per step against 0.04, and the animation plays faster (0.5
			// against 0.3).
			walkSpeed = run ? 0.05f : 0.04f;
			animationPlay(util, bShield ? "defencewalk" : "walk", run ? 0.5f : 0.3f);
			break;
		case ANI_CLIMB:
			animationPlay(util, "climb", 0.6f);
			break;
		}
	}

	@Override
	public void draw(Util util)
	{
		if (visible && object != null)
		{
			// Texture and equipment visibility are applied just before super.draw, so changes to
			// the fields appear on the next frame.
			material.map_Kd = texture;
			oRock.visible = bRock;
			oShield.visible = bShield;
			oBatton.visible = bBatton;
			
			lastDraw = Util.TIME;
			super.draw(util);
		}
	}

	@Override
	protected void onComplete(final Util util, String action, String extra)
	{
		super.onComplete(util, action, extra);
		
		// Dead or busy ogres make no decisions, and scans are limited to one per 1000 time units.
		if (health <= 0 || task != null)
			return;
		if (taskScan < Util.TIME)
		{
			taskScan = Util.TIME + 1000;
			
			GL2Vector v = getGlobalVector();
			ArrayList<ChunkObject> in = findTargets(util);
			if (in != null && in.size() > 0)
			{
				// findTargets sorted the list, so index 0 is the best-weighted target.
				ChunkObject target = in.get(0);
				new TaskAttack(util, this, target);
			}
			else
			{
				if (base != null && GL2Vector.lengthSquared(v, base) > 25f)
					new TaskWalkToBase(util, this, base);
				else if (nextIdleAni < Util.TIME &&  lastDraw > Util.TIME - 1000)
				{
					// The first time only schedules; later times play a random idle animation,
					// face a random heading from 0 to 359, and schedule the next one 3000 to 18000
					// ahead.
					if (nextIdleAni != -1)
					{
						int i = (int)(Math.random() * ogreIdleAni.length);
						actionAnimate(util, ogreIdleAni[i], 0.7f, null);
						headingAngle = (int)(Math.random() * 360);
					}
					nextIdleAni = Util.TIME + 3000 + (long)(Math.random() * 15000);
				}
			}
		}
	}

	/**
	 * Missing boolean attributes read as false, but a missing throwability makes parseInt throw.
	 * In survival game types an ogre with a base is removed and unregistered, and super.load is
	 * skipped.
	 */
	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception
	{
		texture = node.getAttributes().get("texture");
		throwAbility = Integer.parseInt(node.getAttributes().get("throwability"));
		bBatton = Boolean.parseBoolean(node.getAttributes().get("batton"));
		bRock = Boolean.parseBoolean(node.getAttributes().get("rock"));
		bShield = Boolean.parseBoolean(node.getAttributes().get("shield"));
		
		ArrayList<XmlRapidParser.Node> nodes = node.children;
		for (int i = 0, ii = nodes.size(); i < ii; i++)
		{
			XmlRapidParser.Node n = nodes.get(i);

			switch (n.name)
			{
			case "spawned":
				spawned = Boolean.parseBoolean(n.value);
				break;
			case "base":
				if (util.gameType.contains("survival"))
				{
					remove(util);
					util.handlerRemove(this);
					return;
				}
				
				base = new GL2Vector(n.value);
				break;
			}
		}
		
		super.load(util, save, node);
	}
	
	@Override
	public void save(Util util, SaveSystem save) throws Exception
	{
		// Its attributes and child elements match the names that load reads; the superclass state
		// is nested inside the ogre element.
		save.writeData("<ogre texture='" + texture + "' rock='" + bRock + "' batton='" + bBatton + "' shield='" + bShield + "' throwability='" + throwAbility + "'>");
		if (base != null)
			save.writeData("<base>" + base.toString() + "</base>");
		if (spawned)
			save.writeData("<spawned>true</spawned>");
		super.save(util, save);
		save.writeData("</ogre>");
	}
	
	@Override
	public void remove(Util util)
	{
		// The fire rune goes into the cell one above the ogre, and only while it is still
		// attached.
		if (dropRune && parent != null)
		{
			GL2Vector v = getGlobalVector();
			ObjectRune r = new ObjectRune(util, ObjectRune._RUNE_FIRE);
			util.chunks.globalSetObject(v.x, v.y, v.z + 1, r);
		}
		super.remove(util);
		util.ogres.remove(this);
	}
	
	/**
	 * The target is either a ChunkObject or a GL2Vector wall cell. The constructor faces the
	 * target, runs when the squared distance exceeds 100 (distance 10), starts the walk and adds a
	 * per-frame watch.
	 */
	private static class TaskAttack implements ActionCompleteListener, WatchListener
	{
		private Object attack;
		
		public TaskAttack(Util util, Ogre ogre, Object attack)
		{
			Log.e("beta", "new task attack");
			ogre.task = "attack";
			this.attack = attack;
			GL2Vector a = ogre.getGlobalVector();
			GL2Vector b = attack instanceof GL2Vector ? (GL2Vector)attack : ((ChunkObject)attack).getGlobalVector();
			ogre.headingAngle = GL2Vector.getAngleNorm2(GL2Vector.getAngle(a.x, b.x, a.y, b.y) - 90);
			ogre.run = GL2Vector.lengthSquared(a, b) > 100;
			ogre.actionWalkTo(util, attack, true, this);
			ogre.watchAdd(util, WATCH_HANDLE, null, this);
		}

		@Override
		public void onActionComplete(Util util, Creature caller, int type, boolean success, String extra)
		{
			Ogre ogre = (Ogre)caller;
			caller.watchClear();
			
			if (attack instanceof ChunkObject)
			{
				ChunkObject obj = (ChunkObject)attack;
				if (obj.parent == null)
				{
					Log.e("taskclear", type + "," + extra);
					ogre.task = null;
					ogre.actionClear(util);
					return;
				}
			}
			
			if (success && type == ACTION_ANIMATION)
			{
				Log.e("beta", "got here");
				ogre.run = false;
				ogre.actionClear(util);
				ogre.actionWait(util, 2000, this);
				return;
			}
			
			if (success && "walk".equals(extra))
			{
				GL2Vector cp = caller.getGlobalVector();
				GL2Vector tp = attack instanceof GL2Vector ? (GL2Vector)attack : ((ChunkObject)attack).getGlobalVector();
				// 2.25 is squared distance 1.5. The hit animation is watched for a named point,
				// where onWatchEvent applies the damage.
				if (GL2Vector.lengthSquared(cp, tp) < 2.25f)
				{
					ogre.actionAnimate(util, ogre.bBatton ? "battonhit" : "hit", 0.3f, this);
					ogre.watchAdd(util, WATCH_ANIMATION, ogre.bBatton ? "battonhit13" : "hit132", this);
					return;
				}
			}
			else if (!success && extra != null && extra.startsWith("wallinway:"))
			{
				GL2Vector tp = attack instanceof GL2Vector ? (GL2Vector)attack : ((ChunkObject)attack).getGlobalVector();
				GL2Vector[] points = util.chunks.getWalkeableRoute(util, caller, tp.x, tp.y, tp.z);
				if (points != null && points.length <= 4)
				{
					// walk the route without its final point
					points = Arrays.copyOf(points, points.length - 1);
					ogre.actionWalkTo(util, points, this);
					return;
				}
				
				GL2Vector cp = caller.getGlobalVector();
				GL2Vector v = new GL2Vector(extra.substring(10));
				attack = v.clone();
				ogre.headingAngle = GL2Vector.getAngleNorm2(GL2Vector.getAngle(cp.x, v.x, cp.y, v.y) - 90);
				if (GL2Vector.lengthSquared(cp, v) < 2.25f)
				{
					ogre.actionAnimate(util, ogre.bBatton ? "battonhit" : "hit", 0.3f, this);
					ogre.watchAdd(util, WATCH_ANIMATION, ogre.bBatton ? "battonhit13" : "hit132", this);
					return;
				}
			}
			else if (!success && type == ACTION_WALKTO && !"died".equals(extra))
			{
				GL2Vector cp = ogre.getGlobalVector().clone();
				GL2Vector pos = ogre.actionTarget.clone();
				
				GL2Vector v = GL2Vector.Subtract(pos, cp);
				v.normalize();
				v.multiply(5);
				v.add(cp);
				
				long x = Math.round(v.x);
				long y = Math.round(v.y);
				long z = (long)v.z;
				
				byte gt = util.chunks.globalGet(x, y, z);
				
				// In an empty cell it descends to solid ground and steps back up one; in a solid
				// cell it climbs to the first empty or missing (-1) cell.
				if (gt == 0)
				{
					while (gt == 0)
					{
						z--;
						gt = util.chunks.globalGet(x, y, z);
					}
					
					z++;
				}
				else
				{
					while (gt > 0)
					{
						z++;
						gt = util.chunks.globalGet(x, y, z);
					}
				}
				v.set(x, y, z);
				
				Log.e("test", "got pos:" + v);
				ogre.actionWalkTo(util, v, false, this);
				return;
			}

			Log.e("taskclear", type + "," + extra);
			ogre.task = null;
			ogre.actionClear(util);
		}

		@Override
		public void onWatchEvent(Util util, Creature caller, Watch watch)
		{
			if (watch.type == WATCH_HANDLE)
			{
				GL2Vector cp = caller.getGlobalVector();
				GL2Vector tp = attack instanceof GL2Vector ? (GL2Vector)attack : ((ChunkObject)attack).getGlobalVector();
				if (tp == null)
					caller.actionInterupt(util, false, "walk");
				else
				{
					float d = GL2Vector.lengthSquared(cp, tp);
					if (d < 1.6899998f)
						caller.actionInterupt(util, true, "walk");
					else if (caller.run && d < 64)
						caller.actionInterupt(util, false, "walk");
				}
			}
			else if (watch.type == WATCH_ANIMATION && ("battonhit13".equals(watch.extra) || "hit132".equals(watch.extra)))
			{
				Ogre ogre = (Ogre)caller;
				GL2Vector cp = caller.getGlobalVector();
				GL2Vector tp = attack instanceof GL2Vector ? (GL2Vector)attack : ((ChunkObject)attack).getGlobalVector();
				if (tp == null || cp == null)
				{
					ogre.actionInterupt(util, true, null);
					return;
				}
				ChunkObject obj = null;
				if (attack instanceof ChunkObject)
					obj = (ChunkObject)attack;
				
				if (attack instanceof Human)
				{
					Human h = (Human)attack;
					if (h.addDamage(util, caller, 0.45f * (ogre.bBatton ? 1.5f : 1f)))
					{
					}
					h.headingAngle = GL2Vector.getAngleNorm2(GL2Vector.getAngle(tp.x, cp.x, tp.y, cp.y) - 90);
					h.facing = h.headingAngle;
				}
				else if (attack instanceof Warrior)
				{
					Warrior warrior = (Warrior)attack;
					if (warrior.addDamage(util, caller, 0.45f * (ogre.bBatton ? 1.5f : 1f)))
					{
					}
					warrior.headingAngle = GL2Vector.getAngleNorm2(GL2Vector.getAngle(tp.x, cp.x, tp.y, cp.y) - 90);
					warrior.facing = warrior.headingAngle;
				}
				else
				{
		    		ParticleObject effect = new ParticleObject(util, ParticleObject._MODE_DUST);
		    		util.chunks.globalSetObject(Math.round(tp.x), Math.round(tp.y), (int)tp.z, effect);
					if (attack instanceof GL2Vector)
					{
						GL2Vector v = (GL2Vector)attack;
						util.chunks.damageWall(util, ogre, 1f * (ogre.bBatton ? 1.5f : 1f), Math.round(v.x), Math.round(v.y), (int)v.z);
					}
					else if (obj.addDamage(util, caller, 0.11f))
					{
					}
				}

				util.sound.playSound(util, caller, R.raw.hit, 100f);
				ogre.actionInterupt(util, true, null);
				return;
			}
		}
	}
	
	/**
	 * Walks to the base and stops within distance 5 (squared 25), the same radius at which
	 * onComplete sends the ogre home. Any completion clears the task and the watches.
	 */
	private static class TaskWalkToBase implements ActionCompleteListener, WatchListener
	{
		private GL2Vector base;
		
		public TaskWalkToBase(Util util, Ogre ogre, GL2Vector base)
		{
			ogre.task = "walktobase";
			this.base = base;
			ogre.actionWalkTo(util, base, true, this);
			ogre.watchAdd(util, WATCH_HANDLE, null, this);
		}

		@Override
		public void onActionComplete(final Util util, Creature creature, int type, boolean success, String extra)
		{
			((Ogre)creature).task = null;
			creature.watchClear();
		}

		@Override
		public void onWatchEvent(final Util util, final Creature ogre, final Watch watch)
		{
			if (watch.type == WATCH_HANDLE)
			{
				GL2Vector cp = ogre.getGlobalVector();
				if (GL2Vector.lengthSquared(cp, base) < 25f)
					ogre.actionInterupt(util, true, "walk");
			}
		}
	}
}

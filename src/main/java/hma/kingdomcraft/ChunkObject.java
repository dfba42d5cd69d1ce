/*
 * A placeable world object that holds a chunk-local position, a shared model to draw, a health
 * value and an optional group link, so a multi-tile building can act as one unit. World
 * coordinates come from adding the owning chunk's offset to the local position. Removal always
 * runs through the group head, which clears the voxel grid tiles of the whole group and detaches
 * each member from its chunk. Damage and removal events go to registered watches, and each watch
 * carries a creature and a handler. Objects serialize to nested chunkobject XML; a group head
 * writes its children inside its own element and rebuilds the two-way links when it is loaded.
 */
package hma.kingdomcraft;

import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser.Node;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.SaveSystem.Saveable;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Creature.Watch;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectHouse;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Position fields are in voxel units relative to the owning chunk. The object is listed in
 * parent.objects while it is placed.
 */
public class ChunkObject implements Saveable
{
	/**
	 * When set, this is pushed onto the shared model just before each draw.
	 */
	public GL2Vector rotate;
	public GL2Object object;
	/**
	 * The chunk that lists this object. Null means it is not placed, and then save writes nothing
	 * and getGlobalVector returns null.
	 */
	public Chunk parent;
	public float x;
	public float y;
	public float z;
	public boolean visible;
	/**
	 * For a group head, this lists the child tiles. For a child, it holds the head, which
	 * getRelatedParent finds by its relatedParent flag.
	 */
	public ArrayList<ChunkObject> related;
	/**
	 * True for standalone objects and group heads, false for children.
	 */
	public boolean relatedParent;
	/**
	 * A child's offset from its head in whole voxels. remove uses it to find the grid tile to
	 * clear.
	 */
	public int relatedOffsetX;
	public int relatedOffsetY;
	public int relatedOffsetZ;
	public boolean selected;
	public boolean drawLast;
	public float camDistance;
	public float camAngle;
	public float health;
	/**
	 * Taken from util.objectIdCounter at construction and replaced by the saved id on load.
	 */
	public long objectId;
	/**
	 * A reused result vector: every call to getGlobalVector overwrites and returns this same
	 * instance.
	 */
	private GL2Vector tmpGlobalVector;
	protected GL2Object shadow;
	/**
	 * Replaced by a new array on every change, never edited in place, so a notify loop keeps
	 * iterating a stable snapshot.
	 */
	private Watch[] watches;

	public ChunkObject(Util util)
	{
		this.object = null;
		this.parent = null;
		this.visible = true;
		this.related = null;
		this.relatedParent = true;
		this.relatedOffsetX = 0;
		this.relatedOffsetY = 0;
		this.relatedOffsetZ = 0;
		this.selected = false;
		this.drawLast = false;
		this.rotate = null;
		this.camDistance = -1.0f;
		this.camAngle = -1.0f;
		this.health = 1.0f;
		this.objectId = 0;
		this.tmpGlobalVector = null;
		this.shadow = null;
		this.watches = null;

		// Post-increment: this object gets the current counter value, and the next object gets
		// that value plus one.
		this.objectId = util.objectIdCounter++;
	}

	public ChunkObject(Util util, Chunk parent, float x, float y, float z, GL2Object go)
	{
		this.object = null;
		this.parent = null;
		this.visible = true;
		this.related = null;
		this.relatedParent = true;
		this.relatedOffsetX = 0;
		this.relatedOffsetY = 0;
		this.relatedOffsetZ = 0;
		this.selected = false;
		this.drawLast = false;
		this.rotate = null;
		this.camDistance = -1.0f;
		this.camAngle = -1.0f;
		this.health = 1.0f;
		this.objectId = 0;
		this.tmpGlobalVector = null;
		this.shadow = null;
		this.watches = null;

		this.objectId = util.objectIdCounter++;
		this.x = x;
		this.y = y;
		this.z = z;
		this.object = go;
		this.parent = parent;
	}

	/**
	 * Copies the current array, appends w and swaps in the new array. Adding the same watch twice
	 * stores it twice.
	 */
	public Watch watchAdd(Watch w)
	{
		ArrayList<Watch> wl = new ArrayList<Watch>();
		if (this.watches != null)
		{
			Collections.addAll(wl, this.watches);
		}

		wl.add(w);
		this.watches = wl.toArray(new Watch[wl.size()]);

		return w;
	}

	public void watchRemove(Watch w)
	{
		// Marking the watch inactive first means a notify loop that is already walking an older
		// snapshot skips it.
		w.active = false;

		if (this.watches != null)
		{
			ArrayList<Watch> newWatches = new ArrayList<Watch>();

			for (Watch cw : this.watches)
			{
				if (!cw.equals(w))
				{
					newWatches.add(cw);
				}
			}

			// Drops every entry equal to w. An empty result becomes null, so watchNotify can exit
			// at once.
			this.watches = newWatches.size() == 0 ? null : newWatches.toArray(new Watch[newWatches.size()]);
		}
	}

	public void watchNotify(Util util, String event)
	{
		if (this.watches != null)
		{
			for (Watch w : this.watches)
			{
				if (w.active)
				{
					// The event name ("remove", "dead" or "damage") is passed to the handler
					// through the watch's extra field.
					w.extra = event;
					w.handler.onWatchEvent(util, w.creature, w);
				}
			}
		}
	}

	/**
	 * Moves this object into the head's chunk and places it at the head's position plus the
	 * offset. For example, a head at (3,4,1) with offset (1,0,0) puts this object at (4,4,1). Only
	 * this object's side of the link is set up here.
	 */
	public void convertToChild(ChunkObject parent, int offsetX, int offsetY, int offsetZ)
	{
		if (this.parent != null)
		{
			this.parent.objects.remove(this);
		}

		this.parent = parent.parent;

		if (this.parent != null)
		{
			this.parent.objects.add(this);
		}

		this.x = parent.x + offsetX;
		this.y = parent.y + offsetY;
		this.z = parent.z + offsetZ;

		this.relatedOffsetX = offsetX;
		this.relatedOffsetY = offsetY;
		this.relatedOffsetZ = offsetZ;

		this.relatedParent = false;
		this.related = new ArrayList<ChunkObject>();
		this.related.add(parent);
	}

	/**
	 * Wraps the translation in a matrix push/pop, so the object's offset does not leak into later
	 * draws.
	 */
	public void draw(Util o)
	{
		if (this.visible && this.object != null)
		{
			o.matrixPush();
			Matrix.translateM(o.activeMatrix, 0, this.x * Chunk.VOXEL_SIZE, this.y * Chunk.VOXEL_SIZE, this.z * Chunk.VOXEL_SIZE);

			if (this.rotate != null)
			{
				this.object.rotate = this.rotate;
			}
			// The model is shared between objects, so it is told which object it is drawing right
			// now.
			this.object.parentClass = this;
			this.object.draw(o);
			o.matrixPop();
		}
	}
	
	public void postLoad(Util util)
	{
		
	}

	/**
	 * For example, x=5 in a chunk with chunkX=2 gives 5 + 2*CHUNK_SIZE, and y and z work the same
	 * way.
	 */
	public GL2Vector getGlobalVector()
	{

		if (this.parent == null)
		{
			return null;
		}
		else
		{
			if (this.tmpGlobalVector == null)
			{
				this.tmpGlobalVector = new GL2Vector();
			}
			this.tmpGlobalVector.set(this.x + (this.parent.chunkX * Chunk.CHUNK_SIZE), this.y + (this.parent.chunkY * Chunk.CHUNK_SIZE), this.z + (this.parent.chunkZ * Chunk.CHUNK_SIZE));
			return this.tmpGlobalVector;
		}

	}

	// Removes this object and its related objects, clearing their grid tiles.
	public void remove(Util util)
	{

		// A child forwards the call to its head, so removing any tile removes the whole group.
		if (!this.relatedParent)
		{
			ChunkObject groupParent = this.getRelatedParent();
			if (groupParent != null)
			{
				groupParent.remove(util);
			}
		}
		else
		{
			GL2Vector v;
			if (this.parent == null)
			{
				v = null;
			}
			else
			{
				v = this.getGlobalVector();
			}
			if (this.related != null)
			{
				for (ChunkObject r : this.related)
				{
					if (r.parent != null)
					{
						if (!(r instanceof BluePrint))
						{
							// Clears the child's tile in the world grid: the head position plus
							// the child's offset. x and y are rounded, while z is truncated by the
							// long cast. BluePrint members leave the grid untouched.
							util.chunks.globalSet(util, Math.round(v.x + r.relatedOffsetX), Math.round(v.y + r.relatedOffsetY), (long) v.z + r.relatedOffsetZ, (byte) 0);
						}
						r.parent.objects.remove(r);
					}
				}
			}
			if (this.parent != null)
			{

				// The head's own tile is cleared only for these building types. Other heads leave
				// their grid tile as it is.
				if (!(this instanceof BluePrint)
						&& (!this.relatedParent
								|| this instanceof ObjectPlatform
								|| this instanceof ObjectBarracks
								|| this instanceof ObjectHouse
								|| this instanceof ObjectLog))
				{
					util.chunks.globalSet(util, Math.round(v.x), Math.round(v.y), (long) v.z, (byte) 0);
				}

				Log.e("beta", "removed:" + this.getClass().getName());
				this.parent.objects.remove(this);
				this.parent = null;
			}

			// Runs after the object has left its chunk, so watchers see the object already
			// removed.
			this.watchNotify(util, "remove");
		}
	}

	/**
	 * Returns true once the object is destroyed. For example, health 1.0 hit for 0.4 becomes 0.6
	 * and fires "damage". A later hit of 0.7 takes it to -0.1, fires "dead", clamps health to 0
	 * and removes the object.
	 */
	public boolean addDamage(Util util, Creature attacker, float amount)
	{
		this.health -= amount;

		if (this.health <= 0.0f)
		{
			this.watchNotify(util, "dead");
			this.health = 0.0f;

			this.remove(util);
		}
		else
		{
			this.watchNotify(util, "damage");
		}

		return this.health == 0.0f;
	}
	
	public boolean checkOccupies(ChunkObject caller, int x, int y, int z)
	{
		// Compares rounded chunk-local coordinates. Hidden objects never occupy a tile, and
		// members of the caller's own group are ignored.
		return this.visible && (caller == null || !this.isRelated(caller)) && Math.round(this.x) == x && Math.round(this.y) == y && Math.round(this.z) == z;
	}

	/**
	 * Collects the four same-level neighbours (x±1, y±1) of every tile in the group, keeps only
	 * those whose grid byte is 0, and returns null if none are left. Shared neighbours can appear
	 * more than once. The object must be placed, because getGlobalVector returns null otherwise.
	 */
	public GL2Vector[] getWalkeableAdjacentTiles(Util util)
	{

		ArrayList<GL2Vector> vs = new ArrayList<GL2Vector>();

		GL2Vector v = this.getGlobalVector();
		vs.add(new GL2Vector(v.x + 1, v.y, v.z));
		vs.add(new GL2Vector(v.x - 1, v.y, v.z));
		vs.add(new GL2Vector(v.x, v.y + 1, v.z));
		vs.add(new GL2Vector(v.x, v.y - 1, v.z));

		// In case our object is not 1x1, we need to check all related for
		// blocked locations
		if (this.related != null)
		{
			for (ChunkObject o : this.related)
			{
				v = o.getGlobalVector();
				vs.add(new GL2Vector(v.x + 1, v.y, v.z));
				vs.add(new GL2Vector(v.x - 1, v.y, v.z));
				vs.add(new GL2Vector(v.x, v.y + 1, v.z));
				vs.add(new GL2Vector(v.x, v.y - 1, v.z));
			}
		}

		for (int i = 0; i < vs.size(); i++)
		{
			v = vs.get(i);
			byte b = util.chunks.globalGet(Math.round(v.x), Math.round(v.y), Math.round(v.z));

			if (b != 0)
			{
				vs.remove(i);
				// Steps back one index after removing, so the element that shifted into slot i is
				// still checked.
				i--;
			}
		}

		return vs.size() == 0 ? null : vs.toArray(new GL2Vector[vs.size()]);
	}

	protected final boolean isRelated(ChunkObject o)
	{
		if (this.equals(o))
		{
			return true;
		}
		else
		{
			// Two standalone objects each return themselves here, so they count as related only
			// when they are the same object.
			ChunkObject cor = o.getRelatedParent();
			ChunkObject tor = this.getRelatedParent();
			return cor != null && cor.equals(tor);
		}
	}

	/**
	 * Returns the first entry in related that is marked as the head, or null for a child that has
	 * no head linked.
	 */
	public ChunkObject getRelatedParent()
	{
		if (this.relatedParent)
		{
			return this;
		}
		else if (this.related != null)
		{
			for (ChunkObject r : this.related)
			{
				if (r.relatedParent)
				{
					return r;
				}
			}
		}
		return null;
	}

	// Override methods to load custom data.
	@Override
	public void load(Util util, SaveSystem s, Node parent) throws Exception
	{
		Node n = null;
		if(parent.name.equals("chunkobject")) // First time, get current node
		{
			n = parent;
		}
		else // related children calls this without the chunk object tag, locate it.
		{
			ArrayList<Node> els = parent.children;
			boolean found = false;
			for(int i = 0, l = els.size(); i < l; i++)
			{
				if(els.get(i).name.equals("chunkobject"))
				{
					n = els.get(i);
					found = true;
					break;
				}
			}
			if(!found)
			{
				return;
			}
		}

		// The "id" attribute must be present, or parseLong throws and the whole load fails.
		this.objectId = Long.parseLong(n.getAttributes().get("id"));

		// Give back the id taken by the constructor and keep the counter ahead of loaded ids.
		if (this.objectId > --util.objectIdCounter)
		{
			util.objectIdCounter = this.objectId + 1;
		}

		this.x = Float.parseFloat(n.getAttributes().get("x"));
		this.y = Float.parseFloat(n.getAttributes().get("y"));
		this.z = Float.parseFloat(n.getAttributes().get("z"));
		this.visible = Boolean.parseBoolean(n.getAttributes().get("visible"));
		this.drawLast = Boolean.parseBoolean(n.getAttributes().get("drawlast"));
		String hp = n.getAttributes().get("health");
		if (hp != null)
		{
			this.health = Float.parseFloat(hp);
		}
		String chunkKey = n.getAttributes().get("chunk");
		// The chunk is found from the key that save wrote with getKey.
		this.parent = util.chunks.getChunk(chunkKey);

		ArrayList<Node> cns = n.children;
		for (int i = 0, l = cns.size(); i < l; i++)
		{
			Node cn = cns.get(i);
			switch (cn.name)
			{
			case "chunkobject":
				// A nested chunkobject element is read into this same object, not into a new one.
				this.load(util, s, cn);
				break;
			case "rotate":
				this.rotate = new GL2Vector(cn.value);
				break;
			case "object":
				String filename = cn.getAttributes().get("filename");
				this.object = util.getObject(filename, null);
				break;
			case "related":
				this.relatedParent = Boolean.parseBoolean(cn.getAttributes().get("isparent"));
				this.relatedOffsetX = Integer.parseInt(cn.getAttributes().get("offsetx"));
				this.relatedOffsetY = Integer.parseInt(cn.getAttributes().get("offsety"));
				this.relatedOffsetZ = Integer.parseInt(cn.getAttributes().get("offsetz"));
				break;
			case "relatedchildren":
				if (cn.children != null && cn.children.size() > 0)
				{
					ArrayList<Node> rs = cn.children;
					for (int r = 0, rl = rs.size(); r < rl; r++)
					{
						Node rn = rs.get(r);
						// Each child element is built by the SaveSystem. The child is then listed
						// in its chunk and linked both ways, with this object as the head.
						Saveable sa = s.handleExtraTag(util, rn);

						if (sa != null && sa instanceof ChunkObject)
						{
							ChunkObject ra = (ChunkObject) sa;
							if (ra.parent != null)
							{
								ra.parent.objects.add(ra);
							}
							if (this.related == null)
							{
								this.related = new ArrayList<ChunkObject>();
							}
							this.related.add(ra);
							// This overrides the isparent value from a "related" element that came
							// earlier in the same element.
							this.relatedParent = true;

							if (ra.related == null)
							{
								ra.related = new ArrayList<ChunkObject>();
							}
							ra.related.add(this);
							ra.relatedParent = false;
						}
					}
				}
				break;
			}
		}
	}

	// Override methods to save custom data.
	@Override
	public void save(Util util, SaveSystem s) throws Exception
	{
		// Unplaced objects are skipped entirely.
		if (this.parent != null)
		{
			String xml = "<chunkobject id='" + this.objectId + "' x='" + this.x + "' y='" + this.y + "' z='" + this.z + "' visible='" + this.visible + "' drawlast='" + this.drawLast + "' chunk='" + this.parent.getKey() + "' health='" + this.health + "'>";
			if (this.rotate != null)
			{
				xml += "<rotate>" + this.rotate.toString() + "</rotate>";
			}
			if (this.object != null)
			{
				xml += "<object filename='" + this.object.filename + "' parent='" + this.object.objname + "' />";
			}
			xml += "<related isparent='" + this.relatedParent + "' offsetx='" + this.relatedOffsetX + "' offsety='" + this.relatedOffsetY + "' offsetz='" + this.relatedOffsetZ + "' />";
			if (this.relatedParent && this.related != null)
			{
				xml += "<relatedchildren>";
				// The opening tag is flushed before the children are written, so each child's
				// chunkobject element nests inside relatedchildren. A child has relatedParent set
				// to false, so it never writes its head back out.
				s.writeData(xml);
				for (ChunkObject r : this.related)
				{
					if (r != null)
					{
						r.save(util, s);
					}
				}
				xml = "</relatedchildren>";
			}
			xml += "</chunkobject>";
			s.writeData(xml);
		}
	}

	public float groundDist()
	{
		int gx = Math.round(this.x);

		if (gx >= Chunk.CHUNK_SIZE)
		{
			gx = 31;
		}

		int gy = Math.round(this.y);

		if (gy >= Chunk.CHUNK_SIZE)
		{
			gy = 31;
		}

		int start = (int) z;

		for (int z = 31; z > 0; z--)
		{
			if (this.parent.grid(gx, gy, z) != 0)
			{
			}
		}

		return 0;
	}
}

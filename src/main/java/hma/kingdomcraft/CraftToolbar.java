/*
 * Tracks the player's collected air, earth and fire runes and the purchase level of each upgrade,
 * and draws the rune counts as a strip in the top-right corner of the screen. Upgrade prices grow
 * by a factor of 1.6 for each level already bought. Collecting a rune raises its count, records
 * the rune's id for isUsed and saves at once. Progress is written as text rows to an app-private
 * file, with a salted double digest stored in a second file. Loading applies the rows only when
 * the recomputed digest matches.
 */
package hma.kingdomcraft;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import hma.gameengine.Buffers;
import hma.gameengine.GL2Sprite;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.objects.ObjectRune;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;

public class CraftToolbar
{
	/**
	 * An upgrade with base rune prices per element and a count of levels bought. Items sort by
	 * name.
	 */
	public static class CraftItem implements Comparable
	{
		public String name;
		public int purchase;
		public int maxPurchase;

		public int air;
		public int earth;
		public int fire;

		/**
		 * These are derived by calcCost and must be recomputed whenever purchase changes, as
		 * craftLoad does.
		 */
		public int costAir;
		public int costEarth;
		public int costFire;

		public CraftItem()
		{
			this.purchase = 0;
			this.maxPurchase = 5;

			this.air = 0;
			this.earth = 0;
			this.fire = 0;
			this.costAir = 0;
			this.costEarth = 0;
			this.costFire = 0;
		}

		public CraftItem(String name, int purchase, int maxPurchase, int air, int earth, int fire)
		{
			this.purchase = 0;
			this.maxPurchase = 5;
			this.air = 0;
			this.earth = 0;
			this.fire = 0;
			this.costAir = 0;
			this.costEarth = 0;
			this.costFire = 0;

			this.name = name;
			this.purchase = purchase;
			this.maxPurchase = maxPurchase;
			this.air = air;
			this.earth = earth;
			this.fire = fire;

			this.calcCost();
		}

		/**
		 * Each bought level scales every price by 1.6 and rounds. For example, Peasant Speed
		 * (4,5,2) after one purchase costs (6,8,3), and after two purchases air goes 4 → 6 → 10.
		 */
		public void calcCost()
		{
			this.costAir = this.air;
			this.costEarth = this.earth;
			this.costFire = this.fire;

			for (int i = 0; i < this.purchase; i++)
			{
				this.costAir = Math.round(this.costAir * 1.6f);
				this.costEarth = Math.round(this.costEarth * 1.6f);
				this.costFire = Math.round(this.costFire * 1.6f);
			}
		}

		// Orders items by name.
		@Override
		public int compareTo(Object another)
		{
			CraftItem item = (CraftItem) another;
			return this.name.compareTo(item.name);
		}
	}

	public int runeAir = 0;
	public int runeEarth = 0;
	public int runeFire = 0;
	private float halfHeight;
	private float padding;
	private GL2Sprite craftCorner;
	private GL2Sprite craftBack = null;
	private float topButtonWidth;
	float testWidth;
	/**
	 * The strip width measured in the previous draw. It is used to right-align the next frame and
	 * to decide when the background sprite must be rebuilt.
	 */
	private float lastTotalWidth = 0;
	private GL2Sprite sprAir;
	private GL2Sprite sprEarth;
	private GL2Sprite sprFire;
	/**
	 * The next id to hand out. It starts at 10000 and is restored from the save file.
	 */
	private long runeId = 10000;
	/**
	 * A colon-separated id list that always starts with ":", so every id is wrapped in colons.
	 */
	private String usedIds = ":";
	public boolean skipGoogleSignOn = false;

	public Hashtable<String, CraftItem> craftItems = new Hashtable<String, CraftItem>();

	public CraftToolbar(Context ctx)
	{
		// Loads the items and saved progress but creates no sprites.
		this.craftLoad(ctx);
	}

	public CraftToolbar(Util u)
	{
		this.craftLoad(u.context);
		// Sizes are in density-independent units scaled by GL_PER_DP2. The three rune icons share
		// one quad shape and differ only in the texture argument.
		halfHeight = 14 * u.GL_PER_DP2;
		padding = 2 * u.GL_PER_DP2;
		topButtonWidth =  100 * u.GL_PER_DP2;
		float h = (halfHeight - padding * 2);
		this.sprAir = GL2Sprite.CreateSprite("air", "terrain.png", GL2Sprite.getPlaneFanXY(-h * 2 - padding, -padding, -h, h), Buffers.getTbFan(2, 8, 8, 8));
		this.sprEarth = GL2Sprite.CreateSprite("earth", "terrain.png", GL2Sprite.getPlaneFanXY(-h * 2 - padding, -padding, -h, h), Buffers.getTbFan(3, 8, 8, 8));
		this.sprFire = GL2Sprite.CreateSprite("fire", "terrain.png", GL2Sprite.getPlaneFanXY(-h * 2 - padding, -padding, -h, h), Buffers.getTbFan(4, 8, 8, 8));
		h = halfHeight;
		this.craftCorner = GL2Sprite.CreateSprite("corner", "terrain.png", GL2Sprite.getPlaneFanXY(-h * 2, 0, -h, h), Buffers.getTbFan(5, 8, 8, 8));
	}

	public void draw(Util u)
	{
		// Disable in tutorials.
		if (u.tutorial != null)
		{
			return;
		}

		GLES20.glEnable(GLES20.GL_BLEND);
		// A blend for premultiplied-alpha textures: the source is added as it is and the
		// destination is scaled by one minus the source alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		u.matrixPush();
		float w2 = 0;

		u.font.transparent = false;
		float h = halfHeight - padding;
		float w;

		// The width starts with three icon slots of 3h each, and each label's measured width is
		// added after it is drawn.
		w = (h * 3) * 3;

		// Right-aligns the strip using last frame's width. It shifts further left by
		// topButtonWidth when the selected Human is carrying, to leave room for that button.
		Matrix.translateM(u.activeMatrix, 0, u.GL_HALF_WIDTH - this.lastTotalWidth - (u.selected instanceof Human && ((Human) u.selected).isCarrying ? this.topButtonWidth : 0), u.GL_HALF_HEIGHT - halfHeight, 0);

		u.publishMatrix();
		this.craftCorner.draw(u);
		Matrix.translateM(u.activeMatrix, 0, h * 3, 0, 0);

		if (this.craftBack != null)
		{
			this.craftBack.draw(u);
		}

		// Steps back by h before the first icon.
		Matrix.translateM(u.activeMatrix, 0, -h, 0, 0);
		u.publishMatrix();
		this.sprAir.draw(u);

		w2 = u.font.drawLabel(u, this.runeAir + "", Gravity.LEFT);
		w += w2;
		// Moves past the icon slot and the label just drawn, to the next icon.
		Matrix.translateM(u.activeMatrix, 0, h * 3 + w2, 0, 0);
		u.publishMatrix();
		this.sprEarth.draw(u);

		w2 = u.font.drawLabel(u, this.runeEarth + "", Gravity.LEFT);
		w += w2;
		Matrix.translateM(u.activeMatrix, 0, h * 3 + w2, 0, 0);
		u.publishMatrix();
		this.sprFire.draw(u);

		w2 = u.font.drawLabel(u, this.runeFire + "", Gravity.LEFT);
		w += w2;
		Matrix.translateM(u.activeMatrix, 0, h * 3 + w2, 0, 0);

		u.font.transparent = true;
		u.matrixPop();
		GLES20.glDisable(GLES20.GL_BLEND);

		// For example, when a count goes from 9 to 10 the label widens, and the background quad is
		// rebuilt to the new width.
		if (this.lastTotalWidth != w)
		{
			this.lastTotalWidth = w;

			h = halfHeight;
			this.craftBack = GL2Sprite.CreateSprite("corner", "terrain.png", GL2Sprite.getPlaneFanXY(0, this.topButtonWidth + w, -h, h), Buffers.getTbFan(5, 7 , 8, 8));
		}
	}

	public long getRuneId()
	{
		// Post-increment: the first call returns 10000.
		return this.runeId++;
	}

	public void collectRune(Util u, ObjectRune r)
	{
		// Type 2 is earth, 3 is air and 1 is fire. Any other type changes no counter but is still
		// recorded, removed and saved.
		if (r.type == 2)
		{
			u.sendEvent(R.string.event_found_earth_rune, 1);
			this.runeEarth++;
		}
		if (r.type == 3)
		{
			u.sendEvent(R.string.event_found_air_rune, 1);
			this.runeAir++;
		}
		if (r.type == 1)
		{
			u.sendEvent(R.string.event_found_fire_rune, 1);
			this.runeFire++;
		}

		// Every collected rune reports one step toward all three collector achievements.
		u.sendAchievement(u.context.getString(R.string.achievement_novice_collector), 1);
		u.sendAchievement(u.context.getString(R.string.achievement_intermediate_collector), 1);
		u.sendAchievement(u.context.getString(R.string.achievement_master_collector), 1);

		this.usedIds += r.runeId + ":";
		r.remove(u);

		u.sound.playSound(R.raw.chime, 100);
		// Saves right away, so a collected rune persists even if the app stops.
		this.craftSave(u);
	}

	public boolean isUsed(long runeId)
	{
		// The colons keep matches to whole ids. With ":10000:10003:", id 1000 is not found but
		// 10003 is.
		return this.usedIds.contains(":" + runeId + ":");
	}

	public void craftLoad(Context ctx)
	{
		// The default items are seeded only when the table is empty, so an existing table keeps
		// its entries.
		if (this.craftItems.isEmpty())
		{
			this.craftItems.put("Peasant Speed", new CraftItem("Peasant Speed", 0, 3, 4, 5, 2));
			this.craftItems.put("Peasant Armor", new CraftItem("Peasant Armor", 0, 5, 1, 2, 3));

			this.craftItems.put("Archer Walk Speed", new CraftItem("Archer Walk Speed", 0, 3, 1, 4, 1));
			this.craftItems.put("Archer Reload Speed", new CraftItem("Archer Reload Speed", 0, 5, 3, 1, 4));
			this.craftItems.put("Archer Arrow Strength", new CraftItem("Archer Arrow Strength", 0, 5, 3, 1, 4));
			this.craftItems.put("Archer Armor", new CraftItem("Archer Armor", 0, 5, 1, 4, 1));

			this.craftItems.put("Warrior Walk Speed", new CraftItem("Warrior Walk Speed", 0, 3, 3, 3, 1));
			this.craftItems.put("Warrior Fight Speed", new CraftItem("Warrior Fight Speed", 0, 5, 3, 1, 3));
			this.craftItems.put("Warrior Sword Damage", new CraftItem("Warrior Sword Damage", 0, 5, 3, 1, 3));
			this.craftItems.put("Warrior Armor", new CraftItem("Warrior Armor", 0, 5, 3, 3, 4));
		}

		// Add to the list if missing.
		if (!this.craftItems.containsKey("Wall Strength"))
		{
			this.craftItems.put("Wall Strength", new CraftItem("Wall Strength", 0, 5, 2, 1, 3));
		}

		try
		{
			InputStream pass = ctx.openFileInput("data.code");
			// Each file is read in a single call sized by available().
			byte[] ps = new byte[pass.available()];
			pass.read(ps);
			pass.close();

			String code = new String(ps);
			InputStream is = ctx.openFileInput("data");
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();

			String key = new String(b);

			String[] rows = key.split("\n");
			MessageDigest m = MessageDigest.getInstance("MD5");
			// The digest is taken over the raw file bytes, then the digest string plus a fixed
			// salt is digested again. The result must equal the contents of data.code.
			String hash = new String(m.digest(b));
			hash = new String(m.digest((hash + "£$sAlt$%").getBytes()));

			// On a mismatch, no row is applied and the current values stay.
			if (hash.equals(code))
			{
				for (String r : rows)
				{
					// Rows are "craft,name,level", "runes,air,earth,fire", "runeid,n",
					// "runeused,list" and "skipgooglesignon,bool".
					String[] c = r.split(",");

					switch (c[0])
					{
					case "craft":
						String  cname = c[1];
						String  cqty = c[2];
						CraftItem item = this.craftItems.get(cname);
						// Craft rows with names that are not in the table are ignored.
						if (item != null)
						{
							item.purchase = Integer.parseInt(cqty);
							item.calcCost();
						}
						break;

					case "runes":
						this.runeAir = Integer.parseInt(c[1]);
						this.runeEarth = Integer.parseInt(c[2]);
						this.runeFire = Integer.parseInt(c[3]);
						break;

					case "runeid":
						this.runeId = Long.parseLong(c[1]);
						break;

					case "runeused":
						// The whole used-id list is replaced, keeping its leading and trailing
						// colons.
						this.usedIds = c[1];
						break;

					case "skipgooglesignon":
						this.skipGoogleSignOn = Boolean.parseBoolean(c[1]);
						break;
					}
				}
			}
		}
		catch (Resources.NotFoundException er)
		{
			Log.e("CraftToolbar", "craftLoad: no craft files to load.");
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void craftSave(Util u)
	{
		this.craftSave(u.context);
	}

	/**
	 * Writes the state rows, then reads the file back and stores its salted digest in data.code
	 * using the same steps craftLoad checks. Any failure is only printed.
	 */
	public void craftSave(Context ctx)
	{
		try
		{
			OutputStream os = ctx.openFileOutput("data", Context.MODE_PRIVATE);
			os.write(("runes," + this.runeAir + "," + this.runeEarth + "," + this.runeFire + "\n").getBytes());
			os.write(("runeid," + this.runeId + "\n").getBytes());
			os.write(("runeused," + this.usedIds + "\n").getBytes());
			os.write(("skipgooglesignon," + this.skipGoogleSignOn + "\n").getBytes());

			// The craft rows come out in Hashtable order, which can vary. The digest is taken over
			// the bytes actually written, so the check still matches.
			Enumeration<CraftItem> elements = this.craftItems.elements();
			while (elements.hasMoreElements())
			{
				CraftItem item = elements.nextElement();
				os.write(("craft," + item.name + "," + item.purchase + "\n").getBytes());
			}
			// The output is closed before it is read back, so the digest covers the complete file.
			os.close();

			InputStream is = ctx.openFileInput("data");
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();

			MessageDigest md = MessageDigest.getInstance("MD5");
			String md5 = new String(md.digest(b));
			md5 = new String(md.digest((md5 + "£$sAlt$%").getBytes()));

			os = ctx.openFileOutput("data.code", Context.MODE_PRIVATE);
			os.write(md5.getBytes());
			os.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

/*
 * Shows a rotating rune of type fire, earth or air whose three sub-objects are shown in turn as a
 * looping animation. Fire and earth runes get an expiry one minute after creation and remove
 * themselves in draw once it passes; air runes keep expires at -1. Save writes the time left
 * rather than the absolute time, and load adds it back to the current time; a rune whose id craft
 * reports as used is flagged on load and removed on its first draw.
 */
package hma.kingdomcraft.objects;

import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

public class ObjectRune extends ChunkObject implements SaveSystem.Saveable, GL2Input.GL2InputEventHandler {
	private boolean bAnim1 = true;
	private boolean bAnim2 = false;
	private boolean bAnim3 = false;
	private long nextAnim = -1;
	private int anim = 1;
	private float rotation = 0;
	private GL2Object anim1;
	private GL2Object anim2;
	private GL2Object anim3;
	/**
	 * Set by load for used runes so the removal happens in draw.
	 */
	private boolean remove = false;

	public long runeId;
	public long expires = -1;
	public int type;

	public static final int _RUNE_FIRE = 1;
	public static final int _RUNE_EARTH = 2;
	public static final int _RUNE_AIR = 3;

	/**
	 * Used when loading; load sets type and then calls init.
	 */
	public ObjectRune(Util gameUtil) {
		super(gameUtil);
	}

	public ObjectRune(Util gameUtil, int type) {
		super(gameUtil);

		this.runeId = gameUtil.craft.getRuneId();
		this.type = type;

		// Never expires if AIR
		if (type != _RUNE_AIR) {
			// One minute from now
			expires = Util.TIME + 60000;
		}

		init(gameUtil);
	}

	/**
	 * Needs type set first, since it picks the model by type and then looks up the three animation
	 * parts.
	 */
	private void init(Util gameUtil) {
		if (type == _RUNE_FIRE) {
			object = gameUtil.getObject("runefire.obj", "rune");
		}
		if (type == _RUNE_EARTH) {
			object = gameUtil.getObject("runeearth.obj", "rune");
		}
		if (type == _RUNE_AIR) {
			object = gameUtil.getObject("runeair.obj", "rune");
		}

		object.rotate = new GL2Vector(0, 0, 0);
		object.priority = 10;
		object.action = 1;

		anim1 = object.getObject("anim1");
		anim2 = object.getObject("anim2");
		anim3 = object.getObject("anim3");
		anim1.transparent = true;
		anim2.transparent = true;
		anim3.transparent = true;
	}

	@Override
	public void draw(Util gameUtil) {
		// Expired??
		if ((expires != -1 && expires < Util.TIME) || remove) {
			remove(gameUtil);
			return;
		}

		// Rotate every frame
		if (rotation++ > 360) {
			rotation = 0;
		}

		// Anim update
		if (nextAnim < Util.TIME) {
			nextAnim = Util.TIME + 250;
			bAnim1 = bAnim2 = bAnim3 = false;

			anim++;
			if (anim > 3) {
				anim = 1;
			}

			if (anim == 1) {
				bAnim1 = true;
			} else if (anim == 2) {
				bAnim2 = true;
			} else {
				bAnim3 = true;
			}
		}

		object.rotate.z = rotation;

		anim1.visible = bAnim1;
		anim2.visible = bAnim2;
		anim3.visible = bAnim3;

		object.parentClass = this;
		super.draw(gameUtil);
	}

	@Override
	public void load(Util gameUtil, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
		runeId = Long.parseLong(node.getAttributes().get("runeid"));
		anim = Integer.parseInt(node.getAttributes().get("anim"));
		rotation = Float.parseFloat(node.getAttributes().get("rotation"));
		type = Integer.parseInt(node.getAttributes().get("type"));
		String tmpExpires = node.getAttributes().get("expires");
		if (tmpExpires != null) {
			long keepTime = Long.parseLong(tmpExpires);
			// -1 means the rune never expires
			if (keepTime != -1) {
				// A missing or -1 attribute leaves expires at -1, so the rune never expires.
				expires = Util.TIME + keepTime;
			}
		}

		if (gameUtil.craft.isUsed(runeId)) {
			remove = true;
		}

		init(gameUtil);

		super.load(gameUtil, saveSystem, node);
	}

	@Override
	public void save(Util gameUtil, SaveSystem saveSystem) throws Exception {
		// Dont save if we have expired
		if (expires != -1 && expires < Util.TIME) {
			return;
		}

		// Remaining time until expiry
		long keepTime = -1;
		if (expires != -1) {
			keepTime = expires - Util.TIME;
		}

		saveSystem.writeData("<objectrune runeid='" + runeId + "' anim='" + anim + "' rotation='" + rotation + "' type='"
				+ type + "' expires='" + keepTime + "' >");

		super.save(gameUtil, saveSystem);

		saveSystem.writeData("</objectrune>");
	}

	@Override
	public boolean onTouch3d(Util gameUtil, GL2Input.GestureEvent evt) {
		// Returns false, leaving the touch unhandled.
		Log.e("beta", "" + evt.hitObjectName);

		return false;
	}
}

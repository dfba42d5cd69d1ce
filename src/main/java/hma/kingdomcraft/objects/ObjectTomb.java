/*
 * Replaces a dead human or warrior with a tombstone that keeps its name, birth date and home id
 * and records a death date, saving and loading them as attributes. createFrom copies the
 * creature's data, moves its place in its home to the tomb's id, puts the tomb where the creature
 * stood and removes the creature. When no humans or warriors remain, it switches to the game over
 * screen.
 */
package hma.kingdomcraft.objects;

import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.ScreenGameOver;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Warrior;

import java.text.DateFormat;
import java.util.Date;

public class ObjectTomb extends ChunkObject {
	public String birthDate;
	public String deathDate;
	public String fullname;
	public long objectHomeId;

	private float facing = 0;

	public ObjectTomb(Util gameUtil) {
		super(gameUtil);

		object = gameUtil.getObject("tomb.obj", null);
		object.rotate = new GL2Vector();
	}

	public void createFrom(Util gameUtil, Creature from) {
		// Stays -1 for any creature that is neither Human nor Warrior, whose name and dates then
		// stay null.
		long oldObjectId = -1;

		if (from instanceof Human) {
			Human human = (Human) from;
			birthDate = human.birthdate;
			fullname = human.fullname;
			objectHomeId = human.objectHomeId;
			oldObjectId = human.objectId;
		} else if (from instanceof Warrior) {
			Warrior warrior = (Warrior) from;
			birthDate = warrior.birthdate;
			fullname = warrior.fullname;
			objectHomeId = warrior.objectHomeId;
			oldObjectId = warrior.objectId;
		}

		DateFormat df = android.text.format.DateFormat.getDateFormat(gameUtil.context);
		// The death date is today's device date in the locale's short date format.
		deathDate = df.format(new Date());

		// Find the home. Swop id
		ChunkObject home = gameUtil.chunks.getChunkObject(objectHomeId);
		if (home != null && home instanceof ObjectHouse) {
			ObjectHouse houseHome = (ObjectHouse) home;
			// Gives the resident slot held by the creature to this tomb's id.
			houseHome.swopResidentId(oldObjectId, objectId);
		}

		// Facing
		facing = GL2Vector.getAngleNorm(from.facing + 90);

		// Put the tombstone in place
		GL2Vector vec3 = from.getGlobalVector();
		gameUtil.chunks.globalSetObject(vec3.x, vec3.y, vec3.z, this);

		// Remove the creature
		from.remove(gameUtil);

		Log.e("beta", "" + gameUtil.humans.size() + " / " + gameUtil.warriors.size());

		// Checked after the creature is removed, so the last death triggers the game over screen.
		if (gameUtil.humans.size() == 0 && gameUtil.warriors.size() == 0) {
			gameUtil.screen = new ScreenGameOver(gameUtil);
		}
	}

	@Override
	public void draw(Util gameUtil) {
		object.rotate.z = facing;

		super.draw(gameUtil);
	}

	@Override
	public void load(Util gameUtil, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
		birthDate = node.getAttributes().get("birthdate");
		deathDate = node.getAttributes().get("deathdate");
		fullname = node.getAttributes().get("fullname");
		// parseLong and parseFloat throw when objecthomeid or facing is missing.
		objectHomeId = Long.parseLong(node.getAttributes().get("objecthomeid"));
		facing = Float.parseFloat(node.getAttributes().get("facing"));

		super.load(gameUtil, saveSystem, node);
	}

	@Override
	public void save(Util gameUtil, SaveSystem saveSystem) throws Exception {
		saveSystem.writeData("<objecttomb birthdate='" + birthDate + "' deathdate='" + deathDate + "' fullname='" + fullname
				+ "' objecthomeid='" + objectHomeId + "' facing='" + facing + "'>");

		super.save(gameUtil, saveSystem);

		saveSystem.writeData("</objecttomb>");
	}
}

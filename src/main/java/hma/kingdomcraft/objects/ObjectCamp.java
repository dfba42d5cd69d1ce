package hma.kingdomcraft.objects;

import hma.XmlRapidParser;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

/** Camp object with a campfire, counted in the number of camps. */
public class ObjectCamp extends ChunkObject {

	private ParticleObject particles = null;

	/**
	 * Every constructed camp adds to util.camps and remove subtracts it, so every camp must end in
	 * remove.
	 */
	public ObjectCamp(Util util) {
		super(util);
		util.camps++;
		object = util.getObject("campfire.obj", null);
	}

	@Override
	public void draw(Util util) {

		// The fire is created on the first draw, once the camp has a world position.
		if (particles == null) {
			// Create particles for the campfire
			GL2Vector v = getGlobalVector();
			particles = new ParticleObject(util, ParticleObject._MODE_SMOKE);
			particles.fireActive = true;
			util.chunks.globalSetObject(Math.round(v.x), Math.round(v.y), (int) v.z, particles);
		}

		super.draw(util);
	}

	/**
	 * Camp no longer exists, decrease camp count.
	 */
	@Override
	public void remove(Util util) {
		if (particles != null) particles.remove(util);
		super.remove(util);
		util.camps--;
	}

	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node n) throws Exception {
		// Camps are kept only in freeplay. Otherwise the camp is removed, which also undoes the
		// count added by the constructor.
		if (util.gameType.equals("freeplay")) {
			super.load(util, save, n);
		} else {
			this.remove(util);
		}
	}


	@Override
	public void save(Util util, SaveSystem save) throws Exception {
		save.writeData("<objectcamp>");
		super.save(util, save);
		save.writeData("</objectcamp>");
	}

}

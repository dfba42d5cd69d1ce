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
	 * Every constructed camp adds to m.camps and remove subtracts it, so every camp must end in
	 * remove.
	 */
	public ObjectCamp(Util m) {
		super(m);
		m.camps++;
		object = m.getObject("campfire.obj", null);
	}

	@Override
	public void draw(Util m) {

		// The fire is created on the first draw, once the camp has a world position.
		if (particles == null) {
			// Create particles for the campfire
			GL2Vector v = getGlobalVector();
			particles = new ParticleObject(m, ParticleObject._MODE_SMOKE);
			particles.fireActive = true;
			m.chunks.globalSetObject(Math.round(v.x), Math.round(v.y), (int) v.z, particles);
		}

		super.draw(m);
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
	public void load(Util m, SaveSystem save, XmlRapidParser.Node n) throws Exception {
		// Camps are kept only in freeplay. Otherwise the camp is removed, which also undoes the
		// count added by the constructor.
		if (m.gameType.equals("freeplay")) {
			super.load(m, save, n);
		} else {
			this.remove(m);
		}
	}


	@Override
	public void save(Util m, SaveSystem save) throws Exception {
		save.writeData("<objectcamp>");
		super.save(m, save);
		save.writeData("</objectcamp>");
	}

}

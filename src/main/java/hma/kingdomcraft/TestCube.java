/*
 * Shows a cube model as a temporary world object that removes itself on the first draw more than
 * 5000 Util.TIME units after construction, and is never written by save.
 */
package hma.kingdomcraft;

import hma.gameengine.GL2Object;

public class TestCube extends ChunkObject {
	public long expires = -1; // voor spawn box..
	public TestCube(Util c) {
		super(c);
		super.object = c.getObject("cube.obj",null);
		expires = Util.TIME + 5000;
	}
	public TestCube(Util c, GL2Object cube) {
		super(c);
		super.object = cube;
		expires = Util.TIME + 5000;
	}
	
	@Override
	public void draw(Util c) {
		// verwijder na verlopen tijd
		if(expires < Util.TIME){
			remove(c);
		}else{
			super.draw(c);
		}
	}

	@Override
	public void save(Util c, SaveSystem data) throws Exception {
		// saved niet
	}
}

/*
 * Reads a comma-separated grid text asset and writes one chunk value per listed cell into the
 * world, placed relative to the object's global position and turned about the z axis by its
 * rotation. Each line is an "offset" line, a "layer" line or a row of cell values, and rows follow
 * the offset and layer set by the lines above them. Cells marked 2 also hand their world position
 * to the subclass through setSpawnPos. load restores the object through super.load and then
 * registers the grid named after the object's file.
 */
package hma.kingdomcraft.objects;

import hma.XmlRapidParser;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.BluePrint;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

import java.io.InputStream;

public abstract class IntChunkObjectSubGrid extends ChunkObject {
	@Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node item) throws Exception {
		super.load(util, save, item);
		// The grid asset name is the object's filename with ".grid" appended, so "barracks.obj"
		// reads "barracks.obj.grid".
		registerGrid(util, getGlobalVector(), rotate, object.filename + ".grid");
	}

	public IntChunkObjectSubGrid(Util util) {
		super(util);
	}

	/** Load the grid data of a prefab object, and write it into the chunks at the specified location.
	 * @param pos The world-coordinate position of the prefab object
	 * @param rotate The prefab object rotation
	 * @param gridFile The grid data filename
	 * @return grid registration successful
	 */
	public boolean registerGrid(Util util, GL2Vector pos, GL2Vector rotate, String gridFile) {
		// With no position nothing is written and registration reports false.
		if (pos == null)
			return false;
		try {

			// Read grid data
			InputStream is = util.context.getAssets().open(gridFile);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			String[] items = new String(buffer).split("\n");

			// Process grid data
			GL2Vector beta;
			// x is the column within a row, y counts rows and restarts at each layer, and z is the
			// layer; the offsets apply to every row read after them.
			int x, y, z, offx = 0, offy = 0, offz = 0;
			y = 0;
			z = 0;
			for (String item : items) {
				item = item.trim();
				// A blank line gives one empty field, which goes to the default branch, fails
				// parseInt and ends registration with false; split drops trailing empty strings,
				// so a final newline does no harm.
				String[] vals = item.split(",");

				if (vals.length > 0) {
					switch (vals[0]) {
					// "offset,a,b,c" needs three integer fields; fewer throws, and the catch
					// returns false, leaving any rows already written in the chunks.
					case "offset":
						offx = Integer.parseInt(vals[1]);
						offy = Integer.parseInt(vals[2]);
						offz = Integer.parseInt(vals[3]);
						break;
					case "layer":
						z = Integer.parseInt(vals[1]);
						y = 0;
						break;
					default:

						float rot;
						if (rotate != null) {
							rot = rotate.z;
						} else {
							rot = 0;
						}

						x = 0;
						// Values other than 0, 1 and 2 write nothing but still advance x; a
						// non-integer field aborts the whole grid.
						for (String s : vals) {
							int value = Integer.parseInt(s);
							// For example, the third value of the second row, with zero offsets,
							// starts as (2, 1, z) and is then rotated about the z axis (0, 0, 1)
							// by rot.
							beta = new GL2Vector(x + offx, y + offy, z + offz);
							if (rot != 0) {
								GL2Vector.rotate2(beta, rot, 0, 0, 1);
							}
							if (value == 1) {
								// x and y are rounded to the nearest cell, while z is truncated by
								// the long cast.
								util.chunks.globalSet(util, Math.round(pos.x + beta.x), Math.round(pos.y + beta.y), (long) (pos.z + beta.z), (byte) 127);
							} else if (value == 0) {
								util.chunks.globalSet(util, Math.round(pos.x + beta.x), Math.round(pos.y + beta.y), (long) (pos.z + beta.z), BluePrint.WALKONLY);
							} else if (value == 2) {
								// Spawn human here
								setSpawnPos(new GL2Vector(Math.round(pos.x + beta.x), Math.round(pos.y + beta.y), (long) (pos.z + beta.z)));
								util.chunks.globalSet(util, Math.round(pos.x + beta.x), Math.round(pos.y + beta.y), (long) (pos.z + beta.z), BluePrint.WALKONLY);
							}
							x++;
						}
						y++;
						break;
					}
				}
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Receives the world cell of each grid value 2, in reading order.
	 */
	abstract void setSpawnPos(GL2Vector pos);

}

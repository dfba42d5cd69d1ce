/*
 * Models a storage platform that holds up to four logs or bricks, or a dirt fill level that turns
 * into four bricks once it reaches 1. Callers ask resourceDropCheck whether a drop fits,
 * resourceAdd then creates the resource objects at fixed slots around the platform, and
 * resourcePollLast hands them back newest first. Save writes held resources as object ids, load
 * only collects those ids into tmpResourceLoader, and postLoad must run afterwards to resolve them
 * through gameUtil.chunks. Each instance adds itself to gameUtil.platforms when built and leaves
 * it, removing its resources too, in remove.
 */
package hma.kingdomcraft.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ObjectPlatform extends ChunkObject implements GL2Input.GL2InputEventHandler {
	/**
	 * Held logs or bricks in the order added; resourceAdd caps it at four, and resourceDropCheck
	 * refuses to mix the two kinds.
	 */
	private LinkedList<ChunkObject> resources = new LinkedList<ChunkObject>();

	public static final int RESOURCE_LUMBER = 1;
	public static final int RESOURCE_BRICK = 2;
	public static final int RESOURCE_DIRT = 3;

	public float rotateZ = 0;
	public boolean acceptStone = true;
	public boolean acceptLumber = true;
	/**
	 * Dirt fill level: each dirt add raises it by 0.34, so three adds give 1.02, which passes the
	 * 1.0 threshold and is converted into bricks.
	 */
	public float dirt = 0;

	/**
	 * Ids read by load and waiting for postLoad to turn them into objects; null when nothing is
	 * pending.
	 */
	private ArrayList<Long> tmpResourceLoader = null;
	private GL2Object container;
	private GL2Object contents;
	private GL2VectorAni selColor = null;

	public ObjectPlatform(Util gameUtil) {
		super(gameUtil);

		object = gameUtil.getObject("container.obj", "platform");
		container = object.getObject("container");
		contents = object.getObject("contents");

		// draw writes contents.pos.z every frame to show the dirt level, so the vector must exist.
		if (contents.pos == null) {
			contents.pos = new GL2Vector();
		}

		object.action = 1;
		object.priority = 1;

		// Add to platform list
		gameUtil.platforms.add(this);
	}

	/**
	 * Lumber and brick are answered by scanning for an instance of the matching class, dirt by a
	 * fill level above zero; any other id gives false.
	 */
	public boolean hasResource(int resId) {
		if (resId == RESOURCE_LUMBER) {
			Iterator<ChunkObject> it = resources.iterator();

			while (it.hasNext()) {
				ChunkObject resource = it.next();
				if (resource instanceof ObjectLog) {
					return true;
				}
			}

			return false;
		} else if (resId == RESOURCE_BRICK) {
			Iterator<ChunkObject> it = resources.iterator();

			while (it.hasNext()) {
				ChunkObject resource = it.next();
				if (resource instanceof ObjectBrick) {
					return true;
				}
			}

			return false;
		} else if (resId == RESOURCE_DIRT) {
			if (dirt > 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void postLoad(Util gameUtil) {
		// Ids that cannot be found are logged and skipped, so the platform may come back holding
		// fewer resources than were saved; nulling the list makes a second call do nothing.
		if (tmpResourceLoader != null) {
			for (int i = 0; i < tmpResourceLoader.size(); i++) {
				long objId = tmpResourceLoader.get(i);
				ChunkObject obj = gameUtil.chunks.getChunkObject(objId);
				if (obj != null) {
					resources.add(obj);
				} else {
					Log.e("ObjectPlatform", "Unable to find object: " + objId);
				}
			}

			tmpResourceLoader = null;
		}
	}

	@Override
	public void draw(Util gameUtil) {
		if (!visible || object == null) {
			return;
		}

		// Turn a full load of dirt into bricks
		if (dirt >= 1) {
			// Reset before adding, because resourceAdd refuses bricks while dirt is above zero.
			dirt = 0;
			for (int i = 0; i < 4; i++) {
				resourceAdd(gameUtil, RESOURCE_BRICK);
			}
		}

		gameUtil.matrixPush();
		Matrix.translateM(gameUtil.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, z * Chunk.VOXEL_SIZE);
		if (rotateZ != 0) {
			Matrix.rotateM(gameUtil.activeMatrix, 0, rotateZ, 0, 0, 1);
		}

		object.parentClass = this;

		// Display dirt if not empty
		if (dirt == 0) {
			contents.visible = false;
			container.visible = false;
		} else {
			contents.visible = container.visible = true;
			// Raises the dirt surface with the fill level: at 0.34 the offset is -0.045 + 0.0204 =
			// -0.0246, at 0.68 it is -0.0042.
			contents.pos.z = -0.045f + (0.06f * dirt);
		}

		if (selected) {
			if (selColor == null) {
				// Created once on first selection and kept, so the animation continues across
				// frames.
				selColor = new GL2VectorAni(0.8f, 0.8f, 0.8f);
				selColor.quickAniZ(0.8f, 0.8f, 2, 1, false, -1);
			}

			selColor.render();

			// Tints the platform by multiplying the animated colour into the daylight uniform.
			GLES20.glUniform4f(gameUtil.aDayLight, selColor.x * gameUtil.dayLight.x, selColor.y * gameUtil.dayLight.y, selColor.z
					* gameUtil.dayLight.z, 1.0f);
		}

		object.parentClass = this;
		object.draw(gameUtil);

		if (selected) {
			// Restores plain daylight so objects drawn after this one are not tinted.
			GLES20.glUniform4f(gameUtil.aDayLight, gameUtil.dayLight.x, gameUtil.dayLight.y, gameUtil.dayLight.z, 1.0f);
		}

		gameUtil.matrixPop();
	}

	@Override
	public boolean onTouch3d(Util gameUtil, GL2Input.GestureEvent evt) {
		// If not an active placement
		if (gameUtil.menu.newBluePrint == null) {
			// Selection only changes while no blueprint is being placed: touching the selected
			// platform clears it, touching another one clears the old selection first; true
			// reports the touch as handled.
			if (this.equals(gameUtil.selected)) {
				gameUtil.selected.selected = false;
				gameUtil.selected = null;
			} else {
				if (gameUtil.selected != null) {
					gameUtil.selected.selected = false;
					gameUtil.selected = null;
				}

				selected = true;
				gameUtil.selected = this;
			}

			return true;
		}

		return false;
	}

	@Override
	public void load(Util gameUtil, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
		// Float.parseFloat throws when dirt or rotatez is missing, while a missing accept flag
		// parses as false.
		dirt = Float.parseFloat(node.getAttributes().get("dirt"));
		rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
		acceptLumber = Boolean.parseBoolean(node.getAttributes().get("acceptlumber"));
		acceptStone = Boolean.parseBoolean(node.getAttributes().get("acceptstone"));

		ArrayList<XmlRapidParser.Node> children = node.children;
		int count = children.size();

		for (int i = 0; i < count; i++) {
			XmlRapidParser.Node childNode = children.get(i);
			switch (childNode.name) {
			case "resource":
				// Only the id is kept here; the object itself is looked up in postLoad.
				long objId = Long.parseLong(childNode.getAttributes().get("id"));

				if (tmpResourceLoader == null) {
					tmpResourceLoader = new ArrayList<Long>();
				}

				tmpResourceLoader.add(objId);

				break;
			}
		}

		super.load(gameUtil, saveSystem, node);
	}

	@Override
	public void save(Util gameUtil, SaveSystem saveSystem) throws Exception {
		// Attributes here and the resource children below are the ones load reads back.
		saveSystem.writeData("<objectplatform rotatez='" + rotateZ + "' acceptstone='" + acceptStone + "' acceptlumber='"
				+ acceptLumber + "' dirt='" + dirt + "'>");

		Iterator<ChunkObject> iterator = resources.iterator();
		while (iterator.hasNext()) {
			ChunkObject resource = iterator.next();
			saveSystem.writeData("<resource id='" + resource.objectId + "' />");
		}

		super.save(gameUtil, saveSystem);
		saveSystem.writeData("</objectplatform>");
	}

	/**
	 * Mirrors the tests in resourceAdd: logs and bricks need their accept flag, no dirt, fewer
	 * than four held and every held item of the same class; dirt needs acceptStone and an empty
	 * list.
	 */
	public boolean resourceDropCheck(int resId) {
		switch (resId) {
		case RESOURCE_LUMBER:
			if (acceptLumber && !(dirt > 0) && resources.size() < 4) {
				Iterator<ChunkObject> it = resources.iterator();

				while (it.hasNext()) {
					ChunkObject resource = it.next();

					// Dont mix resource types
					if (!(resource instanceof ObjectLog)) {
						return false;
					}
				}

				return true;
			}

			break;

		case RESOURCE_BRICK:
			if (acceptStone && !(dirt > 0) && resources.size() < 4) {
				Iterator<ChunkObject> it = resources.iterator();

				while (it.hasNext()) {
					ChunkObject resource = it.next();

					// Dont mix resource types
					if (!(resource instanceof ObjectBrick)) {
						return false;
					}
				}

				return true;
			}

			break;

		case RESOURCE_DIRT:
			if (acceptStone && resources.isEmpty()) {
				return true;
			}

			break;
		}

		return false;
	}

	public boolean resourceListEmpty() {
		return resources.isEmpty();
	}

	public ChunkObject resourcePollLast(Util gameUtil) {
		// pollLast gives null on an empty list, and the change notice is sent either way.
		ChunkObject returnObj = resources.pollLast();
		watchNotify(gameUtil, "resourcechanged");
		return returnObj;
	}

	/**
	 * Add a resource to the platform
	 */
	public boolean resourceAdd(Util gameUtil, int resId) {
		// Not full yet
		if (resources.size() < 4) {
			float rotVar = 0;
			GL2Vector globalPos = getGlobalVector();

			// Determine facing modifier
			int offsetX = 0;
			int offsetY = 0;
			// Slot offset by rotation: 0 gives (-1,0), 90 gives (0,0), 180 gives (0,1), 270 gives
			// (-1,1); any other angle gives (0,0).
			if (rotateZ == 0 || rotateZ == 270) {
				offsetX = -1;
			}
			if (rotateZ == 180 || rotateZ == 270) {
				offsetY = 1;
			}

			if (resId == RESOURCE_LUMBER) {
				if (!acceptLumber || dirt > 0) {
					return false;
				}

				// Sequentially fill the spots
				if (resources.size() == 0) {
					resources.add(new ObjectLog(gameUtil, globalPos.x + offsetX, globalPos.y + offsetY,
							globalPos.z + 0.15f, 90, rotVar, true));
				} else if (resources.size() == 1) {
					resources.add(new ObjectLog(gameUtil, globalPos.x + offsetX + 1.0f, globalPos.y + offsetY,
							globalPos.z + 0.15f, 90, rotVar, true));
				} else if (resources.size() == 2) {
					resources.add(new ObjectLog(gameUtil, globalPos.x + offsetX, globalPos.y + offsetY, globalPos.z + 1.0f,
							90, 90, true));
				} else {
					resources.add(new ObjectLog(gameUtil, globalPos.x + offsetX, (globalPos.y + offsetY) - 1.0f, globalPos.z
							+ 1.0f, 90, 90, true));
				}
			} else if (resId == RESOURCE_BRICK) {
				if (!acceptStone || dirt > 0) {
					return false;
				}

				// Sequentially fill the spots
				if (resources.size() == 0) {
					resources.add(new ObjectBrick(gameUtil, (globalPos.x + offsetX) + 1, globalPos.y + offsetY, globalPos.z
							+ 0.15f, 0, true));
				} else if (resources.size() == 1) {
					resources.add(new ObjectBrick(gameUtil, (globalPos.x + offsetX) + 1, (globalPos.y + offsetY) - 1,
							globalPos.z + 0.15f, 0, true));
				} else if (resources.size() == 2) {
					resources.add(new ObjectBrick(gameUtil, globalPos.x + offsetX, globalPos.y + offsetY, globalPos.z + 1
							+ 0.15f, 90, true));
				} else {
					resources.add(new ObjectBrick(gameUtil, (globalPos.x + offsetX) + 1, globalPos.y + offsetY, globalPos.z
							+ 1 + 0.15f, 90, true));
				}
			} else if (resId == RESOURCE_DIRT) {
				if (!acceptStone || !resources.isEmpty()) {
					return false;
				}

				// The recursive brick adds below see an empty list and dirt 0, so all four
				// succeed.
				dirt += 0.34f;

				// Enough dirt collected, turn it into bricks
				if (dirt >= 1) {
					dirt = 0;

					for (int i = 0; i < 4; i++) {
						resourceAdd(gameUtil, RESOURCE_BRICK);
					}
				}
			}

			watchNotify(gameUtil, "resourcechanged");

			// 50 placed.. ACHIEVEMENT!
			int horderCount = 0;
			Iterator<ObjectPlatform> it = gameUtil.platforms.iterator();
			while (it.hasNext()) {
				ObjectPlatform platform = it.next();
				Iterator<ChunkObject> it2 = platform.resources.iterator();

				while (it2.hasNext()) {
					it2.next();
					horderCount++;
				}

				if (horderCount >= 50) {
					gameUtil.sendAchievement(gameUtil.context.getString(R.string.achievement_horder), 0);
					break;
				}
			}
			Log.e("horder", "horder count:" + horderCount);

			return true;
		}

		// A full platform returns false without sending a change notice.
		return false;
	}

	@Override
	public void remove(Util gameUtil) {
		// Held resources are removed with the platform, and leaving gameUtil.platforms keeps it
		// out of later achievement counts.
		super.remove(gameUtil);

		Iterator<ChunkObject> it = resources.iterator();
		while (it.hasNext()) {
			it.next().remove(gameUtil);
		}

		// Remove from platform list
		gameUtil.platforms.remove(this);
	}
}

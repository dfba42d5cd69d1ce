/*
 * Plans where a building, piece or creature will be placed, or which voxels will be removed, in
 * the chunk world. A plan is a parent blueprint plus child blueprints at fixed offsets, one for
 * each extra voxel it covers. The constructor that takes a menu icon chooses the mesh, the cost,
 * the voxel type and the child layout from that icon and the menu rotation. onTouch3d and onDrag
 * move the plan from cell to cell and mark it occupied when solid voxels or objects are in the
 * way, and drop parks it in util.bluePrints. build then writes voxels, places the finished object
 * or creature, or advances a removal by one step, and deletes the blueprint; checkFloating,
 * isClear, getWalkeableAdjacentTiles, load and save expose support, blockers, approach tiles and
 * XML persistence.
 */
package hma.kingdomcraft;

import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Ogre;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.IntChunkObjectSubGrid;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectCamp;
import hma.kingdomcraft.objects.ObjectDoor;
import hma.kingdomcraft.objects.ObjectHouse;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectTree;
import hma.kingdomcraft.objects.ObjectWorkplace;
import hma.kingdomcraft.objects.ParticleObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is a sub class of ChunkObject.
 * This class is doing different things. Here are the gather all functions for building in any way.
 */
public class BluePrint extends ChunkObject implements GL2Input.GL2InputEventHandler, SaveSystem.Saveable {
    /**
     * Voxel type given to stair plans; getWalkeableAdjacentTiles lets a candidate tile holding
     * this byte stay walkable even though it is non-empty.
     */
    public static final byte STAIRS = 86;
    public static final byte WALKONLY = 126;
    /**
     * Voxel type given to door plans by the touched-icon constructor.
     */
    public static final byte DOOR = 87;
    /**
     * Shared meshes that init loads once. Blueprint cells draw one of these two, so any change to
     * their fields shows on every cell that uses them.
     */
    public static GL2Object delCube;
    public static GL2Object printSingle;
    public long globalX;         // the X global voxel coordinate of the chunk object
    public long globalY;         // the Y global voxel coordinate of the chunk object
    public long globalZ;         // the Z global voxel coordinate of the chunk object
    public int needWood = 0;     // amount of need wood
    public int needBrick = 0;     // amount of need brick
    public boolean isOccupied = true;   // if the place is blocked and we cannot build now
    public boolean isFloating = true;   // if we floating and not touching ground
    public boolean isRemoveTask = false; // we delete something here
    public byte type = 0;                // type of voxel
    public long dropped = -1;            // timestamp when you drop it to ground
    public long created = -1;            // timestamp when this object was created
    /**
     * When false, onTouch3d will not pick this plan up again after it has been placed; load
     * restores it from the optional allowdrag attribute.
     */
    public boolean allowDrag = true;
    /**
     * True when the blue mesh has separate building and ground sub-objects; draw then copies the
     * visibility flags and the building offset onto them each frame.
     */
    public boolean advancedBuilding = false;
    public GL2Object objectGround = null;
    public GL2Object objectBuilding = null;
    public boolean objectGroundVisible = false;
    public boolean objectBuildingVisible = false;
    public GL2Vector objectBuildPos = null;      // buildings position
    public GL2Object menuIcon = null; // the menu button which is a 2D GL2Object
    private GL2Object blueObject = null;    // the base object where this blueprint was created from
    /**
     * Euler angles in degrees that draw writes into blueObject.rotate each frame. rotateZ is
     * rotateIcon*90 for icons 1 to 3, and rotateX is 90 for logs that are not on icon 4.
     */
    private float rotateX = 0;
    private float rotateY = 0;
    private float rotateZ = 0;
    /**
     * Orientation index copied from util.menu.rotateIcon, in the range 0 to 4. Icons 0 and 4 share
     * the same yaw, but logs and child offsets treat icon 4 differently.
     */
    private int rotateIcon = 0;
    /**
     * Billboard for the wood and brick cost. It exists only for shop buttons whose costs add up to
     * more than one, or when load finds a resoffset attribute.
     */
    private GL2Sprite resNeeded = null;
    /**
     * Height in voxels of the cost label; draw lifts the label by resOffset minus one, so 4 gives
     * 3 voxels above the base.
     */
    private int resOffset = 0;
    /**
     * Time of the last ACTION_DOWN on a placed blueprint, or -1 when no pick-up gesture is
     * pending.
     */
    private long dragDelay = -1;
    /**
     * create an empty blueprint
     *
     * @param util the engine object
     */
    public BluePrint(Util util) {
        // Bare cell used for children and for loading; init makes sure the shared meshes exist and
        // sets created.
        super(util);
        init(util);
        created = Util.TIME;
    }
    /**
     * Builds a parent plan from the tapped menu icon. It sets the mesh, the cost, the voxel type,
     * the rotation and the child cells, and each child sits at an offset that build later fills
     * with voxels.
     */
    public BluePrint(Util util, GL2Object touched) {
        super(util);
        drawLast = true;
        init(util);
        // Clears any current selection so that the old selected object no longer shows as selected
        // while the plan is being moved.
        if (util.selected != null) {
            util.selected.selected = false;
            util.selected = null;
        }
        //we set a remove task
        if (touched == null) {
            Log.e("remove task", "remove task");
            // The delete cube starts with an empty child list; onDrag rebuilds that list from
            // whatever structure or voxel pair lies under the cursor.
            object = delCube;
            related = new ArrayList<ChunkObject>();
            relatedParent = true;
        } else {
            Log.i("BluePrint", touched.filename);
            int offsetx = 0;
            int offsety = 0;
            int offsetz = 0;
            // Half-size of the cost sprite in GL units, scaled by the display density factor.
            float size = 10f * util.GL_PER_DP2;
            // Default offset of the second cell for two-cell pieces: icons 0 and 4 put it at x-1,
            // icon 2 at x+1, icon 1 at y-1 and icon 3 at y+1.
            rotateIcon = util.menu.rotateIcon;
            if (rotateIcon == 0 || rotateIcon == 4) offsetx--;
            if (rotateIcon == 2) offsetx++;
            if (rotateIcon == 1) offsety--;
            if (rotateIcon == 3) offsety++;
            if (touched instanceof Shop.ObjectButton) {
                int woodNeeded = ((Shop.ObjectButton)touched).woodNeeded;
                int bricksNeeded = ((Shop.ObjectButton)touched).bricksNeeded;
                // Only costs that total two or more get a floating cost label. For example, 1 wood
                // and 0 bricks shows no label, while 1 wood and 1 brick does.
                if (woodNeeded + bricksNeeded > 1) resNeeded = GL2Sprite.CreateSprite("resneeded", "resneeded.jpg", GL2Sprite.getPlaneFanXY(size, -size, size, -size), GL2Sprite.getTextureFan());
            }
            // The icon is kept because build, load and save switch on its filename and on whether
            // it is a Shop.ObjectButton.
            menuIcon = touched;
            if (touched.filename.equals("brick.obj")) {
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                // Icons 1 to 3 turn the preview by 90, 180 or 270 degrees; icons 0 and 4 leave it
                // unturned.
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                needBrick = 1;
                // Type 35 splits as 35/5 = group 7 with colour 0, which build turns into a pair of
                // voxels. Icon 3 makes it 36, which is still group 7.
                type = 35;
                if (rotateIcon == 3) type++;
                // The single child marks the second cell of the pair. Its offset matches the cell
                // build writes: icon 0 gives x-1, and build's icon 0 case writes globalX-1 and
                // globalX.
                BluePrint elem2 = new BluePrint(util);
                elem2.convertToChild(this, offsetx, offsety, offsetz);
                elem2.object = printSingle;
                related = new ArrayList<ChunkObject>();
                related.add(elem2);
                relatedParent = true;
            } else if (touched.filename.equals("arch.obj")) {
                // Arch: one child laid out like the brick but with type 127; checkFloating tests
                // only the parent's own cell for arches.
                needBrick = 1;
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                type = 127;
                BluePrint elem2 = new BluePrint(util);
                elem2.convertToChild(this, offsetx, offsety, offsetz);
                elem2.object = printSingle;
                related = new ArrayList<ChunkObject>();
                related.add(elem2);
                relatedParent = true;
            } else if (touched.filename.equals("door.obj")) {
                needBrick = 1;
                needWood = 1;
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                type = DOOR;
                resOffset = 4;
                // The door covers a block two cells wide and two high: the base, the side cell,
                // and the cell above each of them.
                related = new ArrayList<>();
                related.add(new BluePrint(util, this, offsetx, offsety, 0, printSingle));
                related.add(new BluePrint(util, this, 0, 0, 1, printSingle));
                related.add(new BluePrint(util, this, offsetx, offsety, 1, printSingle));
                relatedParent = true;
            } else if (touched.filename.equals("house.obj") || touched.filename.equals("barracks.obj")) {
                // House and barracks cost 4 bricks and 2 wood and share the same 4-high layout.
                needBrick = 4;
                needWood = 2;
                object = printSingle;

                blueObject = util.getObject("blue" + touched.filename, null);
                // When the blue mesh has both a building and a ground part, it is reparented under
                // its blueprint part. The building then starts lowered by its own height, so a top
                // at z 2 gives pos z -2.
                objectBuilding = blueObject.getObject("building");
                objectGround = blueObject.getObject("ground");
                if (objectBuilding != null && objectGround != null) {
                    blueObject.setParent(blueObject.getObject("blueprint"));
                    advancedBuilding = true;
                    objectBuildingVisible = false;
                    objectGroundVisible = false;
                    objectBuildPos = new GL2Vector(0, 0, -objectBuilding.data[0].max.z);
                }
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                type = 127;
                // These offsets point diagonally away from the base: icons 0 and 4 give (-1,-1),
                // icon 1 gives (1,-1), icon 2 gives (1,1) and icon 3 gives (-1,1).
                if (rotateIcon == 1 || rotateIcon == 2) offsetx = 1;
                else offsetx = -1;
                if (rotateIcon == 2 || rotateIcon == 3) offsety = 1;
                else offsety = -1;
                resOffset = 4;
                related = new ArrayList<ChunkObject>();
                // Each layer lists 12 cells, except layer 0, which skips the base cell the parent
                // already covers. That makes 47 children plus the parent, or 48 cells, a 3 by 4
                // footprint 4 high.
                for (int iz = 0; iz < 4; iz++) {
                    if (iz != 0) related.add(new BluePrint(util, this, 0, 0, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx, offsety, iz, printSingle));
                    related.add(new BluePrint(util, this, 0, offsety, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx, 0, iz, printSingle));
                    related.add(new BluePrint(util, this, 0, offsety * 2, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx, offsety * 2, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx * 2, offsety * 2, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx * 2, 0, iz, printSingle));
                    related.add(new BluePrint(util, this, offsetx * 2, offsety, iz, printSingle));
                    // Icons 0, 2 and 4 stretch the long side along x to three steps out; icons 1
                    // and 3 stretch it along y.
                    if (rotateIcon == 0 || rotateIcon == 4 || rotateIcon == 2) {
                        related.add(new BluePrint(util, this, offsetx * 3, offsety * 2, iz, printSingle));
                        related.add(new BluePrint(util, this, offsetx * 3, offsety, iz, printSingle));
                        related.add(new BluePrint(util, this, offsetx * 3, 0, iz, printSingle));
                    } else {
                        related.add(new BluePrint(util, this, offsetx * 2, offsety * 3, iz, printSingle));
                        related.add(new BluePrint(util, this, offsetx, offsety * 3, iz, printSingle));
                        related.add(new BluePrint(util, this, 0, offsety * 3, iz, printSingle));
                    }
                }
                relatedParent = true;
            } else if (touched.filename.equals("stairs.obj")) {
                needBrick = 1;
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                Log.e("stairs", "Rotate:" + rotateZ + "/" + rotateIcon);
                // When build takes its generic object path, the child voxels keep STAIRS but the
                // base voxel is written as 127.
                type = STAIRS;
                related = new ArrayList<>();
                BluePrint elem2 = new BluePrint(util);
                elem2.convertToChild(this, offsetx, offsety, offsetz);
                elem2.object = printSingle;
                related.add(elem2);
                relatedParent = true;
            } else if (touched.filename.equals("cube.obj")) {
                needBrick = 1;
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                type = 32;
            } else if (touched.filename.equals("log.obj")) {
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                if (rotateIcon != 4) rotateX = 90;
                needWood = 1;
                if (rotateIcon == 4) {
                    offsetz = 1;
                    offsety = 0;
                    offsetx = 0;
                } else {
                    if (rotateIcon == 3) offsetx = -1;
                    else if (rotateIcon == 1) offsetx = 1;
                    else offsetx = 0;
                    if (rotateIcon == 0) offsety = -1;
                    else if (rotateIcon == 2) offsety = 1;
                    else offsety = 0;
                }
                object = printSingle;
                type = 127;
                BluePrint elem2 = new BluePrint(util);
                elem2.convertToChild(this, offsetx, offsety, offsetz);
                elem2.object = printSingle;
                related = new ArrayList<ChunkObject>();
                related.add(elem2);
                relatedParent = true;
            } else if (touched.filename.equals("container.obj")) {
                needWood = 1;
                object = printSingle;
                blueObject = util.getObject("blue" + touched.filename, null);
                if (rotateIcon > 0 && rotateIcon < 4) rotateZ = rotateIcon * 90;
                type = 127;
                if (rotateIcon == 1 || rotateIcon == 2) offsetx = 1;
                else offsetx = -1;
                if (rotateIcon == 2 || rotateIcon == 3) offsety = 1;
                else offsety = -1;
                related = new ArrayList<ChunkObject>();
                related.add(new BluePrint(util, this, 0, offsety, 0, printSingle));
                related.add(new BluePrint(util, this, offsetx, offsety, 0, printSingle));
                related.add(new BluePrint(util, this, offsetx, 0, 0, printSingle));
                related.add(new BluePrint(util, this, 0, 0, 1, printSingle));
                related.add(new BluePrint(util, this, 0, offsety, 1, printSingle));
                related.add(new BluePrint(util, this, offsetx, offsety, 1, printSingle));
                related.add(new BluePrint(util, this, offsetx, 0, 1, printSingle));
                relatedParent = true;
            } else if (touched instanceof Shop.ObjectButton) {
                Log.e("beta", "Shop.ObjectButton:" + ((Shop.ObjectButton) touched).objname);
                object = ((Shop.ObjectButton) touched).object;
            }
            // Clears the preview mesh's material and attaches a fresh rotation vector, which draw
            // fills with rotateX, rotateY and rotateZ each frame.
            if (blueObject != null) {
                blueObject.data[0].material = null;
                blueObject.rotate = new GL2Vector();
            }
        }
    }
    /**
     * Child cell constructor: attaches the cell to the parent at the given offset and draws it
     * with the given mesh.
     */
    public BluePrint(Util util, ChunkObject parent, int offsetx, int offsety, int offsetz, GL2Object single) {
        super(util);
        init(util);
        convertToChild(parent, offsetx, offsety, offsetz);
        object = single;
    }
    /**
     * Only the first call loads printsingle and delcube; later calls just refresh created. Because
     * the test looks at printSingle alone, both meshes are loaded together.
     */
    public void init(Util util) {
        created = Util.TIME;
        if (printSingle == null) {
            printSingle = util.getObject("printsingle.obj", null);
            printSingle.action = -1;
            printSingle.priority = 1;
            delCube = util.getObject("delcube.obj", null);
            delCube.action = -1;
            delCube.priority = 1;
            printSingle.data[0].material = null;
            delCube.data[0].material = null;
            printSingle.hitOnlyObject = true;
        }
    }

    /**
     * check if we are floating and update the floating state of the related parent
     *
     * @param util the engine object
     */
    public void checkFloating(Util util) {
        // Only cells on the base layer decide support; raised cells return at once.
        if (relatedOffsetZ != 0) return;
        ((BluePrint) getRelatedParent()).isFloating = true;
        GL2Vector pos = getGlobalVector();
        if (util.chunks.globalGet((long) pos.x, (long) pos.y, (long) pos.z - 1) != 0)
            ((BluePrint) getRelatedParent()).isFloating = false;
        // Once the parent's own cell is supported, each base-layer child repeats the test on the
        // parent's flag. The loop stops at the first unsupported child, so the structure counts as
        // grounded only when every base cell has something below. Arches test just the parent's
        // cell.
        if (relatedParent && (menuIcon == null || !menuIcon.filename.equals("arch.obj")) && !isFloating && related != null) {
            for (ChunkObject obj : related) {
                if (obj instanceof BluePrint) {
                    ((BluePrint) obj).checkFloating(util);
                    if (isFloating) return;
                }
            }
        }
    }

    /**
     * This function occurs if you drop the temporary build object
     *
     * @param util the engine object
     */
    public void drop(Util util) {
        // A drop within 100 time units of creation is treated as cancelled, and the new blueprint
        // is removed.
        if (util.menu.newBluePrint.created + 100 > Util.TIME) {
            util.menu.newBluePrint.remove(util);
        } else {
            util.menu.newBluePrint.dropped = Util.TIME;
            // Occupied build plans are not added to util.bluePrints; draw deletes them through
            // build once 1000 time units have passed since this dropped stamp.
            if (util.menu.newBluePrint.isRemoveTask || !util.menu.newBluePrint.isOccupied) {
                // For a removal, the voxel at the base cell gets colour 2 if its group is below 5,
                // so 13 becomes 12. build then counts that colour upward to remove the voxel in
                // steps.
                if (util.menu.newBluePrint.isRemoveTask) {
                    GL2Vector pos = getGlobalVector();
                    byte type = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y), (long) pos.z);
                    if (type != 0) {
                        int tmp_type = type / 5;
                        if (tmp_type < 5) {
                            type = (byte) ((tmp_type * 5) + 2);
                            util.chunks.globalSet(util, Math.round(pos.x), Math.round(pos.y), (long) pos.z, type);
                        }
                    }
                }
                // The plan joins util.bluePrints, the list that build and onTouch3d later remove
                // it from. Support is rechecked now that the plan rests in place.
                util.bluePrints.add(util.menu.newBluePrint);
                checkFloating(util);
            }
        }
        // The move state is cleared on every path, so the next touch does not keep dragging this
        // plan.
        util.chunks.handleMove = false;
        util.menu.newBluePrint = null;
        // In debug mode, and for ogre shop items, the plan is built at once instead of waiting.
        if (util.debugMode) {
            build(util);
        } else if (menuIcon instanceof Shop.ObjectButton && menuIcon.objname.startsWith("ogre")) build(util);
    }

    @Override
    public void draw(Util util) {
        // if we occupied longer than 1 seconds and we are not moving the cube
        if (isOccupied && dropped != -1 && dropped + 1000 < Util.TIME) build(util);
        float camera_x, camera_y;
        if (object != null) {
            // The colour depends on state in this order: occupied is red, then removal is yellow,
            // then floating is light blue, and anything else is blue. The texture is set before
            // both draws below.
            if (isOccupied) util.tex.setTexture(util, "printred.png", false);
            else if (isRemoveTask) util.tex.setTexture(util, "printyellow.png", false);
            else if (isFloating) util.tex.setTexture(util, "printlightblue.png", false);
            else util.tex.setTexture(util, "printblue.png", false);
            // now on top the blue and red quads we have the blue object
            if (blueObject != null) {
                // Advanced buildings copy their saved visibility flags and building offset onto
                // the sub-objects every frame.
                if (advancedBuilding) {
                    objectGround.visible = objectGroundVisible;
                    objectBuilding.visible = objectBuildingVisible;
                    objectBuilding.pos = objectBuildPos;
                }
                if (blueObject.rotate != null) blueObject.rotate.set(rotateX, rotateY, rotateZ);
                util.matrixPush();
                // Moves to the cell's local position in GL units. The push and pop around it keep
                // this translation from leaking into super.draw.
                android.opengl.Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, z * Chunk.VOXEL_SIZE);
                blueObject.draw(util);
                // The cost label is drawn only for a blueprint that is placed in a chunk.
                if (resNeeded != null && parent != null) {
                    GL2Vector pos = getGlobalVector();
                    camera_x = util.chunks.worldCamX;
                    camera_y = util.chunks.worldCamY;
                    util.matrixPush();
                    GL2Vector.getAngleNorm(GL2Vector.getAngle(pos.x, camera_x, pos.y, camera_y) + 90);
                    // Lifts the label by resOffset-1 voxels, so resOffset 4 gives 3. It then
                    // stands the label up and counter-rotates it by the camera yaw so it faces the
                    // viewer.
                    android.opengl.Matrix.translateM(util.activeMatrix, 0, 0f, 0f, (resOffset - 1f) * Chunk.VOXEL_SIZE);
                    android.opengl.Matrix.rotateM(util.activeMatrix, 0, 90, 1f, 0f, 0f);
                    android.opengl.Matrix.rotateM(util.activeMatrix, 0, -util.camera.rotateZ, 0f, 1f, 0f);
                    util.publishMatrix();
                    resNeeded.draw(util);
                    // The text is drawn at 0.4 scale just in front of the sprite, with one line
                    // for wood and one for brick.
                    Matrix.scaleM(util.activeMatrix, 0, 0.4f, 0.4f, 0.4f);
                    Matrix.translateM(util.activeMatrix, 0, 0.02f, 0f, 0.002f);
                    util.publishMatrix();
                    util.font.drawLabel(util, "*" + needWood + "\n*" + needBrick, 0);
                    util.matrixPop();
                }
                util.matrixPop();
            }
            // Draws the cell mesh itself, which is printSingle, delCube or the shop mesh, with the
            // state texture chosen above.
            super.draw(util);
        }
    }

    /**
     * build this structure as a task
     *
     * @param util the engine object
     */
    public boolean build(Util util) {
        // Only a placed parent acts; children and unplaced plans return false. A true result means
        // the blueprint has been removed.
        if (!relatedParent || parent == null) return false;
        if (isRemoveTask) {
            // The global cell is the chunk index times CHUNK_SIZE plus the truncated local
            // position.
            globalX = parent.chunkX * Chunk.CHUNK_SIZE + (int) x;
            globalY = parent.chunkY * Chunk.CHUNK_SIZE + (int) y;
            globalZ = parent.chunkZ * Chunk.CHUNK_SIZE + (int) z;
            ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
            // Collects every object at the cell. If any of them is a BluePrint, the removal
            // targets that other plan, which is cancelled instead of voxels being changed.
            isOccupied = util.chunks.globalGetObjects(this, globalX, globalY, globalZ, result) > 0;
            boolean remove = false;
            if (result.size() > 0) {
                for (ChunkObject obj : result) {
                    if (obj instanceof BluePrint) remove = true;
                }
                for (ChunkObject obj : result) {
                    // Only structure parents are removed, and objects that are not blueprints are
                    // kept whenever a blueprint was hit.
                    if (obj.relatedParent) {
                        if (obj instanceof BluePrint) {
                            util.bluePrints.remove(obj);
                            obj.remove(util);
                        } else if (!remove) obj.remove(util);
                    }
                }
            }
            if (!remove) {
                byte type = util.chunks.globalGet(globalX, globalY, globalZ);
                // A voxel byte is group*5 + colour. A removal advances the colour by one step on
                // each call while it is 2 to 4.
                int cube_t = type / 5;
                int cube_c = type % 5;
                // Outside debug mode any group steps; in debug mode only groups 6 to 10 step and
                // the others clear at once. For example, 12 becomes 13, then 14, and the next call
                // reaches colour 5 and falls through to clearing.
                if ((!util.debugMode || (cube_t >= 6 && cube_t <= 10)) && cube_c >= 2 && cube_c <= 4) {
                    cube_c++;
                    if (cube_c <= 4) {
                        util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) (cube_t * 5 + cube_c));
                        // Child voxels keep their own group but take the same colour as the base.
                        for (ChunkObject chunkObject : related) {
                            cube_t = util.chunks.globalGet(globalX + chunkObject.relatedOffsetX, globalY + chunkObject.relatedOffsetY, globalZ + chunkObject.relatedOffsetZ) / 5;
                            util.chunks.globalSet(util, globalX + chunkObject.relatedOffsetX, globalY + chunkObject.relatedOffsetY, globalZ + chunkObject.relatedOffsetZ, (byte) (cube_t * 5 + cube_c));
                        }
                        // Returning false keeps this blueprint alive for another step.
                        return false;
                    }
                }
                // The final step empties the base cell and every child cell.
                util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 0);
                for (ChunkObject child : related) {
                    util.chunks.globalSet(util, globalX + child.relatedOffsetX, globalY + child.relatedOffsetY, globalZ + child.relatedOffsetZ, (byte) 0);
                }
            }
        } else if (!isOccupied) {
            globalX = parent.chunkX * Chunk.CHUNK_SIZE + (int) x;
            globalY = parent.chunkY * Chunk.CHUNK_SIZE + (int) y;
            globalZ = parent.chunkZ * Chunk.CHUNK_SIZE + (int) z;
            ParticleObject p = new ParticleObject(util, 2);
            util.chunks.globalSetObject(globalX, globalY, globalZ, p);
            // Collects the distinct structure parents resting one cell above any voxel written
            // here, so their support can be rechecked at the end.
            ArrayList<ChunkObject> floatingCheck = new ArrayList<ChunkObject>();
            ArrayList<ChunkObject> floatingCheckTmp = util.chunks.globalGetObjects(globalX, globalY, globalZ + 1);
            if (floatingCheckTmp != null) {
                for (ChunkObject obj : floatingCheckTmp) {
                    ChunkObject check = obj.getRelatedParent();
                    if (!floatingCheck.contains(check)) floatingCheck.add(check);
                }
            }
            // Splits the plan's type the same way as voxel bytes, so brick 35 gives group 7 and
            // colour 0.
            int type = this.type / 5;
            int cube_c = this.type % 5;//color
            // Group 7 pieces become two voxels: 37 and 42 along x, or 47 and 52 along y. Since
            // 37/5 is 7 and 42/5 is 8, these are the groups onDrag pairs with a partner at +1 x
            // and -1 x when removing.
            if (type == 7) {
                // Icons 0 and 4 place the pair at x-1 and x, icon 2 at x and x+1, icon 3 at y and
                // y+1, and icon 1 at y-1 and y. This matches the child offset the constructor
                // chose.
                if (rotateIcon == 0 || rotateIcon == 4) {
                    util.chunks.globalSet(util, globalX - 1, globalY, globalZ, (byte) 37);
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 42);
                    floatingCheckTmp = util.chunks.globalGetObjects(globalX - 1, globalY, globalZ + 1);
                } else if (rotateIcon == 2) {
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 37);
                    util.chunks.globalSet(util, globalX + 1, globalY, globalZ, (byte) 42);
                    floatingCheckTmp = util.chunks.globalGetObjects(globalX + 1, globalY, globalZ + 1);
                } else if (rotateIcon == 3) {
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 47);
                    util.chunks.globalSet(util, globalX, globalY + 1, globalZ, (byte) 52);
                    floatingCheckTmp = util.chunks.globalGetObjects(globalX, globalY + 1, globalZ + 1);
                } else {
                    util.chunks.globalSet(util, globalX, globalY - 1, globalZ, (byte) 47);
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 52);
                    floatingCheckTmp = util.chunks.globalGetObjects(globalX, globalY - 1, globalZ + 1);
                }
                if (floatingCheckTmp != null) {
                    for (ChunkObject obj : floatingCheckTmp) {
                        ChunkObject check = obj.getRelatedParent();
                        if (!floatingCheck.contains(check)) floatingCheck.add(check);
                    }
                }
            } else if (this.type == 32) {//that's a special case for simple cubes
                util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) 32);
            } else {
                ChunkObject builtObject = null;
                // All other types go by the menu icon. Some items write voxels or place objects
                // directly, and the rest set builtObject for the registration below.
                if (menuIcon.filename.equals("log.obj")) {
                    ObjectLog objlog = new ObjectLog(util);
                    // For icons 0 to 3, logs get an X tilt of 90 and a Y turn of rotateIcon*90;
                    // icon 4 keeps the log's default orientation.
                    if (rotateIcon >= 0 && rotateIcon < 4) {
                        objlog.rotateX = 90;
                        objlog.rotateY = rotateIcon * 90;
                    }
                    builtObject = objlog;
                } else if (menuIcon.filename.equals("tree.obj")) {
                    // Trees are created from the global coordinates alone, and builtObject stays
                    // null, so nothing else is written for them.
                    new ObjectTree(util, globalX, globalY, globalZ, 0.7f, null);//create the object on the fly
                } else if (menuIcon.filename.equals("mine.obj")) {
                    ObjectWorkplace objmine = new ObjectWorkplace(util);
                    // The mine is placed directly and builtObject stays null, so no voxels or
                    // placeholder children are written for it.
                    if (rotateIcon > 0 && rotateIcon < 4) objmine.rotate = new GL2Vector(0, 0, rotateIcon * 90);
                    objmine.workType = 2;
                    util.chunks.globalSetObject(globalX, globalY, globalZ, objmine);
                    objmine.createMineEntrance(util);
                } else if (menuIcon.filename.equals("earth.obj")) {
                    // A random colour from 0 to 4 on group 3 gives a byte from 15 to 19; mud below
                    // uses group 2, giving 10 to 14.
                    byte tc = (byte) (Math.random() * 5d);
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) (tc + 15));
                } else if (menuIcon.filename.equals("mud.obj")) {
                    byte tc = (byte) (Math.random() * 5d);
                    util.chunks.globalSet(util, globalX, globalY, globalZ, (byte) (tc + 10));
                } else if (menuIcon.filename.equals("door.obj")) {
                    ObjectDoor objdoor = new ObjectDoor(util);
                    if (rotateIcon > 0 && rotateIcon < 4) objdoor.rotateZ = rotateIcon * 90;
                    builtObject = objdoor;
                } else if (menuIcon.filename.equals("house.obj")) {
                    builtObject = new ObjectHouse(util, menuIcon, rotateIcon);
                } else if (menuIcon.filename.equals("barracks.obj")) {
                    builtObject = new ObjectBarracks(util, menuIcon, rotateIcon);
                } else if (menuIcon.filename.equals("container.obj")) {
                    ObjectPlatform objplat = new ObjectPlatform(util);
                    if (rotateIcon > 0 && rotateIcon < 4) objplat.rotateZ = rotateIcon * 90;
                    builtObject = objplat;
                } else if (menuIcon instanceof Shop.ObjectButton) {
                    if (menuIcon.objname.startsWith("ogre")) {
                        Ogre ogre = new Ogre(util);
                        // Searches near the cell for camps, with a range argument of 5, and takes
                        // the first one's position as the ogre's base. If none is found, base is
                        // not assigned here.
                        ArrayList<ChunkObject> camps = util.chunks.globalGetObjects(globalX, globalY, globalZ, 5, new ChunkManager.ObjectFilter() {
                            @Override
                            public boolean filter(ChunkObject owner) {
                                if (owner instanceof ObjectCamp) return true;
                                return false;
                            }
                        });
                        if (camps.size() > 0) ogre.base = camps.get(0).getGlobalVector().clone();
                        // ogre1 to ogre3 use the default texture with more gear at each step;
                        // ogre4 to ogre6 repeat that set with the green texture. Any other ogre
                        // name keeps the Ogre defaults.
                        if (menuIcon.objname.equals("ogre1")) {
                            ogre.bShield = false;
                            ogre.bBatton = false;
                        } else if (menuIcon.objname.equals("ogre2")) {
                            ogre.bShield = false;
                            ogre.bBatton = true;
                        } else if (menuIcon.objname.equals("ogre3")) {
                            ogre.bShield = true;
                            ogre.bBatton = true;
                        } else if (menuIcon.objname.equals("ogre4")) {
                            ogre.texture = "ogre_green_tex.png";
                            ogre.bShield = false;
                            ogre.bBatton = false;
                        } else if (menuIcon.objname.equals("ogre5")) {
                            ogre.texture = "ogre_green_tex.png";
                            ogre.bShield = false;
                            ogre.bBatton = true;
                        } else if (menuIcon.objname.equals("ogre6")) {
                            ogre.texture = "ogre_green_tex.png";
                            ogre.bShield = true;
                            ogre.bBatton = true;
                        }
                        builtObject = ogre;
                    } else if (menuIcon.objname.equals("human")) {
                        builtObject = new Human(util);
                    } else if (menuIcon.objname.equals("warrior")) {
                        Warrior warrior = new Warrior(util);
                        // Warriors get their spawn cell as base and carry no bow or quiver.
                        warrior.base = getGlobalVector().clone();
                        warrior.bQuiver = false;
                        warrior.bBow = false;
                        builtObject = warrior;
                    } else if (menuIcon.objname.equals("archer")) {
                        // Archers keep their bow and quiver but drop the sword and shield, and no
                        // base is set for them.
                        Warrior warrior = new Warrior(util);
                        warrior.bSword = false;
                        warrior.bShield = false;
                        builtObject = warrior;
                    } else if (menuIcon.objname.equals("campfire")) {
                        builtObject = new ObjectCamp(util);
                    } else {
                        // Any other shop item becomes a plain object that uses the button mesh and
                        // the icon's yaw.
                        builtObject = new ChunkObject(util);
                        builtObject.object = ((Shop.ObjectButton) menuIcon).object;
                        builtObject.rotate = new GL2Vector();
                        if (rotateIcon > 0 && rotateIcon < 4) builtObject.rotate.z = rotateIcon * 90;
                    }
                }
                if (builtObject != null) {
                    // The built object goes at the base cell. If it registers its own sub-grid
                    // from a file named after the mesh plus .grid, the blueprint footprint is not
                    // written.
                    util.chunks.globalSetObject(globalX, globalY, globalZ, builtObject);
                    String objname = "";
                    if (builtObject.object != null && builtObject.object.filename != null) objname = builtObject.object.filename;
                    if (builtObject instanceof IntChunkObjectSubGrid && ((IntChunkObjectSubGrid) builtObject).registerGrid(util, builtObject.getGlobalVector(), builtObject.rotate, objname + ".grid")) {
                    } else {
                        // Otherwise each blueprint child becomes a placeholder child of the built
                        // object at the same offset, and its cell gets this.type as its voxel.
                        builtObject.related = new ArrayList<ChunkObject>();
                        if (related != null) {
                            for (ChunkObject chunkObject : related) {
                                util.chunks.globalSet(util, globalX + chunkObject.relatedOffsetX, globalY + chunkObject.relatedOffsetY, globalZ + chunkObject.relatedOffsetZ, this.type);
                                ChunkObject tmpelem = new ChunkObject(util); // placeholder object
                                tmpelem.convertToChild(builtObject, chunkObject.relatedOffsetX, chunkObject.relatedOffsetY, chunkObject.relatedOffsetZ);
                                builtObject.related.add(tmpelem);
                                // Checks the cell above each child for structures that need their
                                // support updated.
                                floatingCheckTmp = util.chunks.globalGetObjects(globalX + chunkObject.relatedOffsetX, globalY + chunkObject.relatedOffsetY, globalZ + chunkObject.relatedOffsetZ + 1);
                                if (floatingCheckTmp != null) {
                                    for (ChunkObject obj : floatingCheckTmp) {
                                        ChunkObject check = obj.getRelatedParent();
                                        if (!floatingCheck.contains(check)) floatingCheck.add(check);
                                    }
                                }
                            }
                        }
                        // Stairs keep STAIRS on the child voxels, but the base voxel is written as
                        // 127.
                        if (this.type == STAIRS) this.type = 127;
                        util.chunks.globalSet(util, globalX, globalY, globalZ, this.type);
                    }
                }
            }

            // Now that voxels exist below them, blueprints resting on this footprint recompute
            // their floating state.
            for (ChunkObject checkobj : floatingCheck) {
                if (checkobj instanceof BluePrint) {
                    ((BluePrint) checkobj).checkFloating(util);
                }
            }
        }
        // Every path that reaches here, including an occupied plan, drops the blueprint from
        // util.bluePrints and calls remove.
        util.bluePrints.remove(this);
        remove(util);
        return true;
    }

    /**
     * Moves this blueprint to the given global position and updates its occupied state.
     *
     * @param util the engine object where we get all global animation stuff
     */
    public void onDrag(Util util, float x, float y, float z) {
        // Only parents move; child cells are not repositioned here.
        if (!relatedParent) return;
        long newx = Math.round(x);
        long newy = Math.round(y);
        // Build plans sit one cell above the hit surface, while removals target the hit cell
        // itself. For example, z 4.6 rounds to 5, and a build plan adds 1 to get 6.
        long newz = (long) Math.round(z) + (isRemoveTask ? 0 : 1);
        // Particles and voxel objects do not block a placement.
        ChunkManager.ObjectFilter filter = new ChunkManager.ObjectFilter() {
            @Override
            public boolean filter(ChunkObject owner) {
                if (owner instanceof ParticleObject) return false;
                if (owner instanceof Voxel) return false;
                return true;
            }
        };
        if (isRemoveTask) {
            // A removal rebuilds its children on every move, so the old child blueprints are first
            // detached from their chunks.
            for (ChunkObject chunkObject : related) {
                if (chunkObject.parent != null) chunkObject.parent.objects.remove(chunkObject);
            }
            related.clear();
            ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
            isOccupied = false;
            util.chunks.globalGetObjects(this, newx, newy, newz, result);
            boolean found = false;
            //if we get objects here
            if (result.size() > 0) {
                //mirror the related children of the found object
                for (ChunkObject childobject : result) {
                    // A hit on a child is promoted to its structure parent. The removal then takes
                    // the parent's position and copies its footprint as new children.
                    if (!childobject.relatedParent) childobject = childobject.getRelatedParent();
                    if (childobject != null && childobject.relatedParent) {
                        found = true;
                        if (childobject instanceof BluePrint) {
                            isOccupied = true;//we block here
                        }
                        if (childobject.related != null) {
                            newx = childobject.parent.chunkX * Chunk.CHUNK_SIZE + Math.round(childobject.x);
                            newy = childobject.parent.chunkY * Chunk.CHUNK_SIZE + Math.round(childobject.y);
                            newz = childobject.parent.chunkZ * Chunk.CHUNK_SIZE + Math.round(childobject.z);
                            for (ChunkObject childchild : childobject.related) {
                                related.add(new BluePrint(util, this, childchild.relatedOffsetX, childchild.relatedOffsetY, childchild.relatedOffsetZ, object));
                            }
                        }
                    }
                }
            }
            // If no object was hit, a solid voxel in groups 7 to 10 gets one partner child, the
            // other half of a pair that build wrote: group 7 at +1 x, 8 at -1 x, 9 at +1 y and 10
            // at -1 y.
            if (!found && Chunk.isVortexSolid(util.chunks.globalGet(newx, newy, newz))) {
                isOccupied = false;
                int type = util.chunks.globalGet(newx, newy, newz) / 5;
                if (type == 7) related.add(new BluePrint(util, this, 1, 0, 0, object));
                else if (type == 8) related.add(new BluePrint(util, this, -1, 0, 0, object));
                else if (type == 9) related.add(new BluePrint(util, this, 0, 1, 0, object));
                else if (type == 10) related.add(new BluePrint(util, this, 0, -1, 0, object));
            }
        } else {
            // A build plan is blocked by any solid voxel at the base or at a child cell, then by
            // any object there that the filter keeps. The first hit stops the scan.
            isOccupied = Chunk.isVortexSolid(util.chunks.globalGet(newx, newy, newz));
            if (!isOccupied && related != null) {
                for (ChunkObject child : related) {
                    isOccupied = Chunk.isVortexSolid(util.chunks.globalGet(newx + child.relatedOffsetX, newy + child.relatedOffsetY, newz + child.relatedOffsetZ));
                    if (isOccupied) break;
                }
            }
            if (!isOccupied) {
                ArrayList<ChunkObject> result = new ArrayList<ChunkObject>();
                isOccupied = util.chunks.globalGetObjects(this, newx, newy, newz, result, filter) > 0;
                if (!isOccupied && related != null) {
                    for (ChunkObject child : related) {
                        isOccupied = util.chunks.globalGetObjects(this, newx + child.relatedOffsetX, newy + child.relatedOffsetY, newz + child.relatedOffsetZ, result, filter) > 0;
                        if (isOccupied) break;
                    }
                }
                result.clear();
            }
        }
        // The plan being moved is placed at the final cell; for a removal, that cell may have
        // snapped to the origin of a structure it found.
        util.chunks.globalSetObject(newx, newy, newz, util.menu.newBluePrint);
        // Children copy the parent's flags, so draw colours the whole footprint the same way.
        if (related != null) {
            for (ChunkObject childobject : related) {
                if (childobject instanceof BluePrint) {
                    ((BluePrint) childobject).isOccupied = isOccupied;
                    ((BluePrint) childobject).isFloating = isFloating;
                    ((BluePrint) childobject).isRemoveTask = isRemoveTask;
                }
            }
        }
    }
    @Override
    public boolean onTouch3d(Util util, GL2Input.GestureEvent event) {
        // Touches are ignored while util.screen is set.
        if (util.screen != null) return false;
        // With nothing being placed, pressing a placed blueprint and then moving after 200 time
        // units picks it up again. Moves that come after 1000 are consumed without picking it up.
        if (util.menu.newBluePrint == null && (event.parentClass instanceof BluePrint)) {
            if (event.eventAction == MotionEvent.ACTION_DOWN) {
                dragDelay = Util.TIME;
                return true;
            } else if (dragDelay != -1 && event.eventAction == MotionEvent.ACTION_MOVE && Util.TIME - dragDelay > 200) {
                if (Util.TIME - dragDelay > 1000) return true;
                dragDelay = -1;
                if (!allowDrag) {
                    Toast.makeText(util.context, "Can't drag this anymore.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // The whole structure is lifted: the parent and its children are flagged floating,
                // the parent leaves util.bluePrints, and it becomes the menu's plan being moved.
                BluePrint meshblueprint = (BluePrint) getRelatedParent();
                // Removal plans stay where they were dropped.
                if (meshblueprint.isRemoveTask) return true;
                meshblueprint.isFloating = true;
                if (meshblueprint.related != null) {
                    for (ChunkObject related : meshblueprint.related) {
                        ((BluePrint) related).isFloating = true;
                    }
                }
                util.bluePrints.remove(meshblueprint);// remove it from check list
                meshblueprint.dropped = -1;
                util.chunks.handleMove = true;
                util.menu.newBluePrint = meshblueprint;
                return true;
            }
        }
        // While a plan is being moved, touching another blueprint that does not belong to it snaps
        // the plan onto that blueprint's cell. Lifting the finger there drops the plan.
        if (util.menu.newBluePrint != null) {
            if (!isRelated(util.menu.newBluePrint)) {
                if (util.menu.newBluePrint != null && event.parentClass instanceof BluePrint) {
                    BluePrint meshblueprint = null;
                    if (event.parentClass != null && (event.parentClass instanceof BluePrint)) {
                        meshblueprint = (BluePrint) event.parentClass;
                        if (meshblueprint.parent != null) {
                            long newx = meshblueprint.parent.chunkX * Chunk.CHUNK_SIZE + (int) meshblueprint.x;
                            long newy = meshblueprint.parent.chunkY * Chunk.CHUNK_SIZE + (int) meshblueprint.y;
                            long newz = meshblueprint.parent.chunkZ * Chunk.CHUNK_SIZE + (int) meshblueprint.z;
                            util.menu.newBluePrint.onDrag(util, newx, newy, newz);
                            if (event.eventAction == MotionEvent.ACTION_UP) util.menu.newBluePrint.drop(util);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Collects the objects on this cell and on each child cell, then asks every creature among
     * them through notifyBuild. The first creature that returns true makes the result false, and
     * with no such creature the result is true.
     */
    public boolean isClear(Util util) {
        ChunkObject parent = getRelatedParent();
        ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();
        GL2Vector connectedPos = getGlobalVector();
        util.chunks.globalGetObjects(parent, Math.round(connectedPos.x), Math.round(connectedPos.y), (long) connectedPos.z, objects);
        if (related != null) {
            for (ChunkObject object : related) {
                util.chunks.globalGetObjects(parent, Math.round(connectedPos.x) + object.relatedOffsetX, Math.round(connectedPos.y) + object.relatedOffsetY, (long) connectedPos.z + object.relatedOffsetZ, objects);
            }
        }
        for (ChunkObject object : objects) {
            if (object instanceof Creature) {
                if (((Creature) object).notifyBuild(util, (BluePrint) parent)) return false;
            }
        }
        return true;
    }
    @Override
    public void load(Util util, SaveSystem s, XmlRapidParser.Node node) throws Exception {
        // Attributes are read by name, so their order in the tag does not matter. A missing
        // numeric attribute makes parsing throw, while a missing boolean reads as false.
        globalX = Long.parseLong(node.getAttributes().get("globalx"));
        globalY = Long.parseLong(node.getAttributes().get("globaly"));
        globalZ = Long.parseLong(node.getAttributes().get("globalz"));
        rotateX = Float.parseFloat(node.getAttributes().get("rotatex"));
        rotateY = Float.parseFloat(node.getAttributes().get("rotatey"));
        rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
        needWood = Integer.parseInt(node.getAttributes().get("needwood"));
        needBrick = Integer.parseInt(node.getAttributes().get("needbrick"));
        rotateIcon = Integer.parseInt(node.getAttributes().get("rotateicon"));
        dropped = Long.parseLong(node.getAttributes().get("dropped"));
        created = Long.parseLong(node.getAttributes().get("created"));
        isOccupied = Boolean.parseBoolean(node.getAttributes().get("isoccupied"));
        isFloating = Boolean.parseBoolean(node.getAttributes().get("isfloating"));
        isRemoveTask = Boolean.parseBoolean(node.getAttributes().get("isremovetask"));
        String data;
        // A resoffset attribute also recreates the cost sprite.
        if ((data = node.getAttributes().get("resoffset")) != null) {
            resOffset = Integer.parseInt(data);
            float size = 10f * util.GL_PER_DP2;
            resNeeded = GL2Sprite.CreateSprite("resneeded", "resneeded.jpg", GL2Sprite.getPlaneFanXY(size, -size, size, -size), GL2Sprite.getTextureFan());
        }
        // allowdrag is optional and keeps its default of true when absent.
        if ((data = node.getAttributes().get("allowdrag")) != null) allowDrag = Boolean.parseBoolean(data);
        type = Byte.parseByte(node.getAttributes().get("type"));
        ArrayList<XmlRapidParser.Node> nodes = node.children;
        int nodesLength = nodes.size();
        for (int i = 0; i < nodesLength; i++) {
            XmlRapidParser.Node nextnode = nodes.get(i);
            // The blueobject node must come before advancedbuilding, because advancedbuilding
            // reads its sub-objects from blueObject; save writes them in that order.
            switch (nextnode.name) {
                // Restores the building and ground sub-objects with their saved visibility and the
                // building's z offset.
                case "advancedbuilding":
                    advancedBuilding = true;
                    objectBuildingVisible = Boolean.parseBoolean(nextnode.getAttributes().get("buildingvisible"));
                    objectGroundVisible = Boolean.parseBoolean(nextnode.getAttributes().get("groundvisible"));
                    float buildingz = Float.parseFloat(nextnode.getAttributes().get("buildingz"));
                    objectBuildPos = new GL2Vector(0, 0, buildingz);
                    objectBuilding = blueObject.getObject("building");
                    objectGround = blueObject.getObject("ground");
                    blueObject.setParent(blueObject.getObject("blueprint"));
                    break;
                case "blueobject":
                    String objname = nextnode.getAttributes().get("filename");
                    blueObject = util.getObject(objname, null);
                    blueObject.data[0].material = null;
                    blueObject.rotate = new GL2Vector();
                    break;
                case "menuicon":
                    String meshname = nextnode.getAttributes().get("filename");
                    // A plain icon is reloaded as a mesh by filename; shop buttons are rebuilt
                    // from their saved param string.
                    menuIcon = GL2Object.Load(util, meshname);
                    break;
                case "objectbutton":
                    String param = nextnode.getAttributes().get("param");
                    menuIcon = new Shop.ObjectButton(util, param);
                    break;
            }
        }
        // Restores the base ChunkObject state from the same node.
        super.load(util, s, node);
        // Only dropped plans that have a preview mesh or are removals go back into
        // util.bluePrints.
        if (dropped != -1 && (blueObject != null || isRemoveTask)) {
            util.bluePrints.add(this);
            Log.e("test", "registered bp");
        }
        // init runs after loading so the shared meshes exist before a removal plan points object
        // at delCube.
        init(util);

        if (isRemoveTask) object = BluePrint.delCube;
    }
    @Override
    public void save(Util util, SaveSystem s) throws Exception {
        // Writes one blueprint element whose attribute names match load. The superclass data is
        // written inside it, before the closing tag, so load can read both from one node.
        s.writeData("<blueprint globalx='" + globalX + "' globaly='" + globalY + "' globalz='" + globalZ + "'  needwood='" + needWood + "' needbrick='" + needBrick + "'  isoccupied='" + isOccupied + "' isfloating='" + isFloating + "' isremovetask='" + isRemoveTask + "'  dropped='" + dropped + "' created='" + created + "' rotateicon='" + rotateIcon + "' type ='" + (int) type + "' allowdrag='" + allowDrag + "'  rotatex='" + rotateX + "' rotatey='" + rotateY + "' rotatez='" + rotateZ + "' resoffset='" + resOffset + "' >");
        if (blueObject != null) s.writeData("<blueobject filename='" + blueObject.filename + "' />");
        if (advancedBuilding) s.writeData("<advancedbuilding groundvisible='" + objectGroundVisible + "' buildingvisible='" + objectBuildingVisible + "' buildingz='" + objectBuildPos.z + "' />");
        if (menuIcon != null) {
            // Shop buttons are saved through toString, and load passes that string back to the
            // ObjectButton constructor as param.
            if (menuIcon instanceof Shop.ObjectButton) s.writeData("<objectbutton param='" + menuIcon.toString() + "' />");
            else s.writeData("<menuicon filename='" + menuIcon.filename + "' />");
        }
        super.save(util, s);
        s.writeData("</blueprint>");
    }
    @Override
    public GL2Vector[] getWalkeableAdjacentTiles(Util util) {
        // Children pass the question to their structure parent.
        if (!relatedParent) return getRelatedParent().getWalkeableAdjacentTiles(util);
        ArrayList<GL2Vector> targets = new ArrayList<GL2Vector>();
        GL2Vector v = getGlobalVector();
        // The candidates are the four side neighbours of each cell at one level below, the same
        // level and one level above, 12 per cell. A house's 48 cells give 576 candidates,
        // duplicates included.
        for (int iz = -1; iz <= 1; iz++) {
            targets.add(new GL2Vector(v.x + 1, v.y, v.z + iz));
            targets.add(new GL2Vector(v.x - 1, v.y, v.z + iz));
            targets.add(new GL2Vector(v.x, v.y + 1, v.z + iz));
            targets.add(new GL2Vector(v.x, v.y - 1, v.z + iz));
        }
        if (related != null) {
            for (ChunkObject related : related) {
                for (int iz = -1; iz <= 1; iz++) {
                    v = related.getGlobalVector();
                    targets.add(new GL2Vector(v.x + 1, v.y, v.z + iz));
                    targets.add(new GL2Vector(v.x - 1, v.y, v.z + iz));
                    targets.add(new GL2Vector(v.x, v.y + 1, v.z + iz));
                    targets.add(new GL2Vector(v.x, v.y - 1, v.z + iz));
                }
            }
        }
        // A candidate is dropped if it is a cell of this structure, holds a non-empty voxel other
        // than STAIRS, or has an empty voxel below it. The index steps back after each removal so
        // that no entry is skipped.
        for (int i = 0; i < targets.size(); i++) {
            v = targets.get(i);
            byte type = util.chunks.globalGet(Math.round(v.x), Math.round(v.y), Math.round(v.z));
            byte underType = util.chunks.globalGet(Math.round(v.x), Math.round(v.y), Math.round(v.z - 1));
            boolean used = false;
            if (v.compare(getGlobalVector())) used = true;
            if (!used && related != null) {
                for (ChunkObject related : related) {
                    if (related.getGlobalVector().compare(v)) {
                        used = true;
                        break;
                    }
                }
            }
            if (used || (type != 0 && type != STAIRS) || (underType == 0)) {
                targets.remove(i);
                i--;
            }
        }
        // Returns null rather than an empty array when no tile qualifies.
        if (targets.size() == 0) return null;
        return targets.toArray(new GL2Vector[targets.size()]);
    }
}

/*
 * Defines the shared behaviour of a walking, animated creature stored as a chunk object. setup
 * flattens the model's object tree into one animation slot per node, registers an empty "nullani"
 * sequence and finds the feet; setupObject must have marked the model first, which setup does on
 * first use. At most one action (walk, animation or wait) runs at a time: each action method ends
 * the old one through actionInterupt, stores its target or deadline, and onHandle advances it
 * every frame. onHandle handles collision, stairs, turning and climbing, then reports results
 * through onComplete, which ends the action and calls its listener. draw applies the animation
 * slots, lifts the model so its lowest foot rests on the floor, and adds a health bar and
 * selection marker.
 */
package hma.kingdomcraft.creatures;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.kingdomcraft.AniSequencer;
import hma.kingdomcraft.BluePrint;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.ScreenGameOver;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.Voxel;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public abstract class Creature extends ChunkObject implements Util.BackgroundHandler {
    /**
     * Vertex and texture fans for the health bar, built once in setup; the three texture fans pick
     * different vertical bands of health.png.
     */
    private FloatBuffer healthVb;
    private FloatBuffer healthTbBad;
    private FloatBuffer healthTbGood;
    private FloatBuffer healthTbBack;
    /**
     * Full bar width in GL units (16 dp), used in draw to shift the shrunken inner bar.
     */
    private float healthWidth;
    /* animations */
    public static final byte ANI_CLIMB = 1;
    /**
     * Keys passed to getAnimation, which each subclass implements to choose and play the matching
     * sequence.
     */
    public static final byte ANI_WALK = 2;
    public static final byte ANI_STANDBY = 3;
    /* end animations */

    /* virtual memory */
    public VirtualMem[] aniVirtualMem = null;
    /**
     * Animation sequences by key; setup always adds "nullani", and animationPlayLocal looks names
     * up here.
     */
    public Hashtable<String, AniSequencer.AniSequence> anis = new Hashtable<>();

    protected GL2Object[] feet = null; //foot objects for use in calculating foot height on ground
    protected AniSequencer.AniSequence currentAni = null;
    /* temp */
    private GL2Vector feetpostmp = new GL2Vector(); //temp var only; use for operations every frame
    /* end temp */

    public float facing = 0;
    /**
     * Target yaw in degrees derived from heading; onHandle turns facing toward it by at most 6 *
     * speed degrees per frame.
     */
    public float headingAngle = 0;

    /* props (don't change often) */
    private GL2Vector target = null;
    /**
     * Horizontal step per unit of speed (z is zero, length walkSpeed) toward target; null means
     * onHandle recomputes it, and several steps clear it to force that.
     */
    private GL2Vector heading = null;
    private GL2Vector[] route = null; //array of positions to walk to (ai points)
    private int routePointer = 0; //where in the route the creature is at

    /**
     * Once true, onHandle skips the straight-line obstacle test before a routeless walk; ogres set
     * it on every frame that has a target.
     */
    protected boolean lineCollisionChecked = false;
    /**
     * When true, onHandle skips both the line test and the walkability test; it is cleared when a
     * waypoint is reached.
     */
    public boolean ignoreCollision = false;

    /**
     * Set while moving vertically between route points of different level; x and y stay fixed
     * until the climb ends.
     */
    public boolean climbing = false;

    /**
     * Length of heading, so a frame moves walkSpeed * speed units.
     */
    protected float walkSpeed = 0;

    public boolean isCarrying = false;
    public boolean run = false;

    /**
     * Marker model drawn under the creature while it is selected, spinning one degree per frame
     * via selRot.
     */
    protected GL2Object objSelected = null;
    private float selRot = 0;
    /* end props */

    protected Object actionObject = null; //data of the current action (e.g. animation name, wait end time)
    /**
     * Last point of the walk; onComplete counts the walk as successful only when the creature ends
     * within one unit of it.
     */
    public GL2Vector actionTarget = null; //final target vector when moving
    /**
     * Action codes; action starts at -1, which differs from ACTION_NONE, so the first action
     * method call still runs actionInterupt and resets walk state.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_WALKTO = 1;
    public static final int ACTION_ANIMATION = 2;
    public static final int ACTION_WAIT = 3;
    private int action = -1;

    /**
     * Called once when the current action ends; actionInterupt clears it before calling so a
     * listener can start a new action.
     */
    private ActionCompleteListener onActionCompleteHandler = null;

    /**
     * Watch kinds are compared by equality in notifyWatch, so each watch has exactly one of these
     * values.
     */
    public static final int WATCH_ANIMATION = 1;
    public static final int WATCH_HANDLE = 2;
    public static final int WATCH_OBJECT = 4;
    /**
     * Grown by copying into an array one longer on every add; null when there are none.
     */
    private Watch[] watches = null;

    public Creature(Util util) {
        super(util);
    }

    /**
     * Implemented by subclasses to switch to the sequence for the given ANI_ key; callers here
     * often set action to ACTION_NONE around the call and restore it afterwards, so it runs while
     * no action is recorded.
     */
    public abstract void getAnimation(Util util, byte key);

    public GL2Vector[] getRoute() {
        return route;
    }

    /**
     * Must run before draw, animationPlay or getVirtualMemVector, since they all index
     * aniVirtualMem. Example with GL_PER_DP = 0.01: the bar spans -0.08..0.08 by -0.015..0.015,
     * and healthWidth is 0.16.
     */
    public void setup(Util util) {
        float s = 8 * util.GL_PER_DP;
        float h = 1.5f * util.GL_PER_DP;
        healthWidth = 2 * s;
        healthVb = GL2Sprite.getPlaneFanXZ(-s, s, -h, h);
        healthTbBad = GL2Sprite.getTextureFan(0, 1, 0.8f, 1);
        healthTbGood = GL2Sprite.getTextureFan(0, 1, 0.4f, 0.6f);
        healthTbBack = GL2Sprite.getTextureFan(0, 1, 0, 0.2f);
        // action 1 marks a model already prepared by setupObject, so a shared or reused model is
        // restructured only once; priority 2 is set at the same time.
        if (object.action != 1) {
            object.action = 1;
            object.priority = 2;
            setupObject(object);
        }
        // The list is filled depth-first with each parent before its children, so slot 0 is always
        // the root object.
        ArrayList<GL2Object> objects = new ArrayList<>();
        listChildrenToArray(object, objects);
        aniVirtualMem = new VirtualMem[objects.size()];
        AniSequencer.AniSequence nullAni = new AniSequencer.AniSequence();
        nullAni.key = "nullani";
        nullAni.ani = new AniSequencer.AniSequencePoint[aniVirtualMem.length];
        nullAni.desiredTime = 0.4f;
        ArrayList<GL2Object> feet = new ArrayList<>();
        // Slot i is stored before getVirtualMemVector is called for it, so the nullani point for
        // that object finds its own vector; each point has zero rotation and zero timing.
        for (int i = 0; i < aniVirtualMem.length; i++) {
            VirtualMem ani = new VirtualMem();
            ani.object = objects.get(i);
            if (ani.object.objname.contains("foot")) {
                feet.add(ani.object);
            }
            ani.ani = new GL2VectorAni();
            aniVirtualMem[i] = ani;
            nullAni.ani[i] = new AniSequencer.AniSequencePoint(ani.object.objname, getVirtualMemVector(ani.object.objname), 0, 0, 0);
        }
        anis.put(nullAni.key, nullAni);
        // Objects are treated as feet when their name contains "foot"; with none, feet stays null
        // and getFootGround returns 0.
        this.feet = feet.size() == 0 ? null : feet.toArray(new GL2Object[feet.size()]);
    }

    /**
     * Recursive pre-order walk: the parent is appended, then each child subtree in array order.
     */
    private void listChildrenToArray(GL2Object parent, ArrayList<GL2Object> array) {
        array.add(parent);
        if (parent.children != null) {
            for (int i = 0; i < parent.children.length; i++) {
                listChildrenToArray(parent.children[i], array);
            }
        }
    }

    @Override
    public void remove(Util util) {
        // The creature stops receiving per-frame onHandle calls before the base removal runs.
        util.handlerRemove(this);
        super.remove(util);
    }

    /**
     * Marker children named "x.<parent>.<child>" or "x.<parent>" describe the skeleton. For
     * "x.arm.hand" the hand is moved under the arm and gets the marker's centre as its pivot; for
     * "x.head", or when the named child is missing, only the parent's pivot is set.
     */
    protected void setupObject(GL2Object object) {
        object.setParent(object.getObject("body"));
        object.enableChildHitTesting = true;

        // The child array is copied because addChild and removeChild change object.children while
        // this loop is still reading it.
        GL2Object[] children = object.children.clone();
        for (int i = 0; i < children.length; i++) {
            GL2Object search = children[i];
            String objname = search.objname;
            if (objname.startsWith("x.")) {
                String[] p = objname.split("\\.");
                GL2Vector centre = search.data[0].center;
                GL2Object parent, child;
                parent = object.getObject(p[1]);
                if (p.length > 2)
                    child = object.getObject(p[2]);
                else
                    child = null;
                if (child == null || parent == null) {
                    if (parent != null)
                        parent.centre = new GL2Vector(centre.x, centre.y, centre.z);
                } else {
                    if (object != parent)
                        parent.addChild(child);
                    child.centre = new GL2Vector(centre.x, centre.y, centre.z);
                }
            }
        }
        // Markers are removed in a second pass, only after every pivot has been read from them.
        for (GL2Object search : children) {
            if (search.objname.startsWith("x.") && search.parent != null)
                search.parent.removeChild(search);
        }
    }

    /**
     * Public entry point: any running action is ended as unsuccessful first, so its listener
     * learns it was replaced.
     */
    public boolean animationPlay(Util util, String animation, float desiredTime) {
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "animationPlay:" + (animation == null ? "null" : animation));
        }
        return animationPlayLocal(util, animation, desiredTime);
    }

    /**
     * Returns true when the sequence started or was chained, and false when the name is unknown or
     * the sequence has no moving part and no follow-up.
     */
    private boolean animationPlayLocal(Util util, String animation, float desiredTime) {
        if (animation == null) {
            animation = "nullani";
        }
        AniSequencer.AniSequence ani = anis.get(animation);
        if (ani == null) {
            Log.e("playAnimation", "Unable to find: '" + animation + "'");
        } else {
            currentAni = ani;
            // NaN selects one second; expires is in milliseconds, so 0.4 gives Util.TIME + 400.
            currentAni.desiredTime = Float.isNaN(desiredTime) ? 1 : desiredTime;
            currentAni.expires = Util.TIME + (long) (currentAni.desiredTime * 1000);
            boolean hasWork = false;
            // Every slot is paused first; only slots whose object name appears in the sequence get
            // a point installed, so unlisted parts hold still.
            for (int y = 0; y < aniVirtualMem.length; y++) {
                aniVirtualMem[y].ani.pause = true;
                for (int i = 0; i < ani.ani.length; i++) {
                    if (aniVirtualMem[y].object.objname.equals(ani.ani[i].objectName)) {
                        ani.ani[i].install(currentAni.desiredTime);
                        if (!ani.ani[i].rotation.pause) {
                            hasWork = true;
                        }
                        break;
                    }
                }
            }
            // With nothing to animate the sequence is skipped at once: its key is reported through
            // onComplete and the chained sequence starts with the same duration.
            if (!hasWork) {
                AniSequencer.AniSequence oldAni = currentAni;
                currentAni = null;
                if (oldAni.next == null) {
                    return false;
                } else {
                    onComplete(util, "animation", oldAni.key);
                    animationPlayLocal(util, oldAni.next.key, oldAni.desiredTime);
                }
            }
            return true;
        }
        return false;
    }

    public GL2Vector getTarget() {
        // Returns a copy, so callers cannot move the current waypoint through it.
        return target == null ? null : target.clone();
    }

    public GL2Vector getHeading() {
        return heading;
    }

    /**
     * route must hold at least one point. Its last point becomes actionTarget and its first the
     * target, and heading is cleared so it is recomputed next frame.
     */
    public boolean actionWalkTo(Util util, GL2Vector[] route, ActionCompleteListener onComplete) {
        // route is stored as given and the walk starts at its first point; onHandle skips the
        // straight-line test whenever a route is set.
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "actionWalkTo");
        }
        actionObject = object;
        actionTarget = route[route.length - 1];
        onActionCompleteHandler = onComplete;

        heading = null;
        this.route = route;
        routePointer = 0;
        target = route[0].clone();
        getAnimation(util, Creature.ANI_WALK);
        action = ACTION_WALKTO;
        return true;
    }

    /**
     * where may be null (stop now and report success without starting an action), a GL2Vector
     * (walk straight there), or a chunk object still in a chunk (walk to a free tile beside it or
     * to its position). Any other value fails at once.
     */
    public boolean actionWalkTo(Util util, Object where, boolean allowAdjacent, ActionCompleteListener onComplete) {
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "actionWalkTo");
        }
        GL2Vector v = getGlobalVector();
        GL2Vector walkTo = null;
        if (where == null) {
            target = null;
            route = null;
            routePointer = -1;
            getAnimation(util, Creature.ANI_STANDBY);
            if (onComplete != null) {
                onComplete.onActionComplete(util, this, ACTION_WALKTO, true, null);
            }
            return true;
        } else if (where instanceof GL2Vector) {
            walkTo = (GL2Vector) where;
        } else if (where instanceof ChunkObject && ((ChunkObject) where).parent != null) {
            ChunkObject object = (ChunkObject) where;
            if (allowAdjacent) {
                GL2Vector[] adjacent = object.getWalkeableAdjacentTiles(util);
                // Each pass picks the nearest remaining tile and then nulls it, so at most
                // adjacent.length tiles are tried before giving up.
                for (int i = 0; adjacent != null && i < adjacent.length; i++) {
                    float shortestDist = Float.MAX_VALUE;
                    int shortestIndex = -1;
                    for (int y = 0; y < adjacent.length; y++) {
                        if (adjacent[y] == null) continue;
                        // Squared distance plus 5 for each other human whose target lies within
                        // one unit of the tile. Example: a tile at squared distance 4 claimed by
                        // one other human scores 9 and loses to a free tile at 6.
                        float dist = GL2Vector.lengthSquared(v, adjacent[y]);
                        if (this instanceof Human) {
                            for (Human human : util.humans) {
                                if (!human.equals(this)) {
                                    GL2Vector t = human.getTarget();
                                    float tsqd = t == null ? Float.MAX_VALUE : GL2Vector.lengthSquared(t, adjacent[y]);
                                    if (tsqd < 1) { //if another human's target tile is within ~ 1 tile, increase the distance by 5
                                        dist += 5;
                                    }
                                }
                            }
                        }
                        if (dist < shortestDist) {
                            shortestDist = dist;
                            shortestIndex = y;
                        }
                    }
                    if (shortestIndex == -1) break;
                    GL2Vector target = adjacent[shortestIndex];
                    adjacent[shortestIndex] = null;
                    // The route only proves the tile is reachable; it is not stored, so the walk
                    // starts routeless and onHandle's line test decides whether to route again.
                    GL2Vector[] route = util.chunks.getWalkeableRoute(util, this,
                            target.x, target.y, target.z);
                    if (route != null) {
                        walkTo = target;
                        adjacent = null;
                        break;
                    }
                }
            }
            // Without allowAdjacent, or when no adjacent tile has a route, the creature walks to
            // the object's related parent position itself.
            if (walkTo == null) {
                walkTo = ((ChunkObject) where).getRelatedParent().getGlobalVector();
            }
        } else {
            Log.e("Creature.walkTo", "where must be GL2Vector or valid ChunkObject");
            if (onComplete != null) {
                onComplete.onActionComplete(util, this, ACTION_WALKTO, false, "'where' not supported.");
            }
            return false;
        }
        if (walkTo != null) {
            actionObject = object;
            actionTarget = walkTo;
            onActionCompleteHandler = onComplete;

            heading = null;
            // Starting with route null and routePointer -1 lets onHandle run its straight-line
            // test and build a route only if that fails.
            route = null;
            routePointer = -1;
            target = walkTo.clone();
            getAnimation(util, Creature.ANI_WALK);
            action = ACTION_WALKTO;
            return true;
        } else {
            if (onComplete != null) {
                onComplete.onActionComplete(util, this, ACTION_WALKTO, false, "cannot find route");
            }
            return false;
        }
    }

    public boolean actionAnimate(Util util, String animation, float time,
                                 ActionCompleteListener onComplete) {
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "actionWalkTo");
        }
        // action is set before the animation starts so that a sequence finishing immediately is
        // reported to this action's listener.
        action = ACTION_ANIMATION;
        actionObject = animation; //string name for later
        onActionCompleteHandler = onComplete;
        // An unknown name ends the action at once with reason "notfound", calling the listener
        // with failure.
        if (!animationPlayLocal(util, animation, time)) {
            actionInterupt(util, false, "notfound");
            return false;
        } else {
            return true;
        }
    }

    public boolean actionWait(Util util, long time,
                              ActionCompleteListener onComplete) {
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "actionWalkTo");
        }
        action = ACTION_WAIT;
        // Deadline in Util.TIME units; onHandle ends the action successfully on the first frame
        // after it passes.
        actionObject = Util.TIME + time; //when to wait until
        onActionCompleteHandler = onComplete;
        return true;
    }

    public void actionClear(Util util) {
        if (action != ACTION_NONE) {
            actionInterupt(util, false, "actioncleared");
        }
    }

    /**
     * Single exit point for every action. The action and listener are captured and cleared first,
     * so getAnimation runs with no action and a listener may start a new action without it being
     * overwritten afterwards.
     */
    protected void actionInterupt(Util util, boolean success, String reason) {
        if (action != ACTION_NONE) {
            Log.w("actionInterupt", "success:" + success + ", reason:" + (reason == null ? "null" : reason));
            int oAction = action;
            ActionCompleteListener oHandler = onActionCompleteHandler;
            action = ACTION_NONE;
            onActionCompleteHandler = null;
            getAnimation(util, Creature.ANI_STANDBY);
            if (climbing) {
                climbing = false;
                // A climb stopped part way is truncated to its level, e.g. z 3.6 becomes 3.
                z = (long) z; //drop back to a whole level
            }
            target = null;
            heading = null;
            route = null;
            routePointer = -1;
            if (oHandler != null) {
                oHandler.onActionComplete(util, this, oAction, success, reason);
            }
        }
    }

    /**
     * Object watches are rejected here because they must also be registered on the object; use
     * watchObjectAdd. A null listener adds nothing, and duplicates are kept.
     */
    public void watchAdd(Util util, int watchType, String extra, WatchListener onComplete) {
        if (onComplete == null || watchType == WATCH_OBJECT) {
            return;
        }
        Watch[] w = new Watch[watches == null ? 1 : watches.length + 1];
        if (watches != null) {
            System.arraycopy(watches, 0, w, 0, watches.length);
        }
        w[w.length - 1] = new Watch(watchType, extra, onComplete);
        watches = w;
    }

    public void watchObjectAdd(Util util, ChunkObject object, WatchListener onComplete) {
        if (onComplete == null)
            return;
        Watch watch = new Watch(WATCH_OBJECT, null, onComplete);
        watch.creature = this;
        watch.object = object;
        // The watch is also registered on the object, so watchClear can remove it from there.
        object.watchAdd(watch);
        Watch[] w = new Watch[watches == null ? 1 : watches.length + 1];
        if (watches != null) {
            System.arraycopy(watches, 0, w, 0, watches.length);
        }
        w[w.length - 1] = watch;
        watches = w;
    }

    /**
     * Unregisters object watches from their objects before dropping the whole array.
     */
    public void watchClear() {
        if (watches != null) {
            for (Watch watch : watches) {
                if (watch.type == WATCH_OBJECT) {
                    watch.object.watchRemove(watch);
                }
            }
            watches = null;
        }
    }

    public void draw(Util util) {
        // Animation slots are written into each part's rotate first, because both getFootGround
        // and object.draw read rotate.
        for (int i = 0; i < aniVirtualMem.length; i++) {
            aniVirtualMem[i].object.rotate = aniVirtualMem[i].ani;
        }
        float footPos = getFootGround();
        util.matrixPush();
        // The model is lowered by the lowest foot height so that foot rests at z - 0.5 voxels, the
        // floor of the creature's cell.
        Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z - 0.5f) * Chunk.VOXEL_SIZE - footPos);
        // The bar is shown only when 0 < health < 1, so it is hidden at full health and at zero.
        if (health < 1 && health > 0 && util.tex.setTexture(util, "health.png", false)) {
            util.matrixPush();
            Matrix.translateM(util.activeMatrix, 0, 0, 0, 0.18f);
            // The two rotations turn the bar plane to face the camera.
            if (-util.camera.rotateZ + 180 != 0) {
                Matrix.rotateM(util.activeMatrix, 0, -util.camera.rotateZ + 180, 0, 0, 1);
            }
            Matrix.rotateM(util.activeMatrix, 0, util.camera.rotatePan + 90, 1, 0, 0);
            GLES20.glEnableVertexAttribArray(util.aPositionHandle);
            GLES20.glEnableVertexAttribArray(util.aTexHandle);
            GLES20.glVertexAttribPointer(util.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, healthVb);
            util.matrixPush();
            // The inner bar is scaled to health - 0.05 of its width and shifted by healthWidth *
            // (1 - health) / 2. Example at health 0.5: scaled to 0.45, shifted by a quarter of
            // healthWidth, so it spans 0.05s..0.95s of the -s..s plane.
            Matrix.translateM(util.activeMatrix, 0, healthWidth * (1 - health) / 2f, 0, 0);
            Matrix.scaleM(util.activeMatrix, 0, health - 0.05f, 1, 0.8f);
            util.publishMatrix();
            // Below 0.4 health the inner bar uses the bad texture band, otherwise the good band.
            GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, health < 0.4f ? healthTbBad : healthTbGood);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            util.matrixPop();
            // The background is drawn full size with the bar's matrix, after the inner bar's scale
            // is popped.
            util.publishMatrix();
            GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, healthTbBack);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            util.matrixPop();
        }
        if (facing > 0) {
            Matrix.rotateM(util.activeMatrix, 0, facing, 0, 0, 1);
        }
        object.parentClass = this;
        object.draw(util);
        // If the model reports no moving parts after drawing, the sequence is made to expire so
        // the next onHandle finishes or chains it.
        if (currentAni != null && !object.animated) {
            currentAni.expires = -1; //expire immediatley; animation has no work
        }
        if (selected && objSelected != null) {
            selRot += 1;
            if (selRot >= 360) {
                selRot -= 360;
            }
            if (selRot != 0) {
                Matrix.rotateM(util.activeMatrix, 0, selRot, 0, 0, 1);
            }
            // Adding footPos back puts the selection marker at the cell floor rather than at the
            // feet offset.
            Matrix.translateM(util.activeMatrix, 0, 0, 0, footPos);
            util.publishMatrix();
            objSelected.draw(util);
        }
        util.matrixPop();
    }

    /**
     * A cell is walkable when the voxel below is solid and the feet and head cells are empty; x
     * and y are rounded and z is truncated.
     */
    private boolean isAreaWalkeable(Util util, GL2Vector area) {
        long x = Math.round(area.x);
        long y = Math.round(area.y);
        long z = (long) area.z;
        byte objGround = util.chunks.globalGet(x, y, z - 1);
        byte objFeet = util.chunks.globalGet(x, y, z);
        byte objHead = util.chunks.globalGet(x, y, z + 1);
        return objGround != 0 && objFeet == 0 && objHead == 0;
    }

    /**
     * Called every frame with speed as a frame scale. A creature whose parent is null has left the
     * world: it is dropped from its list and the handler, and the game ends when no humans or
     * warriors remain.
     */
    public void onHandle(Util util, float speed) {
        if (parent == null) {
            if (this instanceof Human) {
                util.humans.remove(this);
            }
            if (this instanceof Warrior) {
                util.warriors.remove(this);
            }
            util.handlerRemove(this);
            if (util.humans.size() == 0 && util.warriors.size() == 0) {
                util.screen = new ScreenGameOver(util);
            }
        } else {
            // An expired sequence is reported with its key (for animation watches) and, when
            // nothing is chained, again with null, which completes an animation action.
            if (currentAni != null && currentAni.expires <= Util.TIME) {
                AniSequencer.AniSequence oldAni = currentAni;
                currentAni = null;
                onComplete(util, "animation", oldAni.key);
                if (oldAni.next == null) {
                    onComplete(util, "animation", null); //no chained animation (animation complete)
                }
                // The null check keeps an animation that a listener started during onComplete from
                // being replaced by the chain.
                if (currentAni == null && oldAni.next != null) {
                    animationPlayLocal(util, oldAni.next.key, oldAni.desiredTime);
                }
            }
            if (target != null) {
                // Position and targets are compared in global voxel units: local coordinates plus
                // the chunk index times CHUNK_SIZE.
                float globalX = x + parent.chunkX * Chunk.CHUNK_SIZE;
                float globalY = y + parent.chunkY * Chunk.CHUNK_SIZE;
                float globalZ = this.z + parent.chunkZ * Chunk.CHUNK_SIZE;
                if (this instanceof Ogre) {
                    lineCollisionChecked = true;
                }
                /* Check line */
                if (heading == null && route == null && !ignoreCollision) {
                    if (!lineCollisionChecked) { //check line
                        boolean fail = false;
                        GL2Vector jump = target.clone();
                        jump.add(-globalX, -globalY, -globalZ);
                        float length = (float) Math.sqrt(GL2Vector.lengthSquared(0, 0, 0,
                                jump.x, jump.y, jump.z));
                        jump.normalize();
                        // Samples every half unit, length * 2 times. Example: a target 3 units
                        // away is sampled at 0.5, 1.0, ... 3.0, and each sample needs head and
                        // feet cells empty and solid ground.
                        jump.divide(2); //check every half unit
                        float betaX = globalX;
                        float betaY = globalY;
                        float betaZ = globalZ;
                        for (int i = 0; i < length * 2 && !fail; i++) {
                            betaX += jump.x;
                            betaY += jump.y;
                            betaZ += jump.z;
                            byte air1 = util.chunks.globalGet(Math.round(betaX), Math.round(betaY), (int) betaZ + 1);
                            byte pos = util.chunks.globalGet(Math.round(betaX), Math.round(betaY), (int) betaZ);
                            byte ground = util.chunks.globalGet(Math.round(betaX), Math.round(betaY), (int) betaZ - 1);
                            if (air1 != 0 || pos != 0 || ground == 0) { //block found
                                fail = true; //something in the way
                            }
                        }
                        // If no route exists the creature still walks straight, and the
                        // walkability test below stops it when it actually hits the obstacle.
                        if (fail) { //something in the way; see if there is a walkeable route
                            GL2Vector[] route = util.chunks.getWalkeableRoute(util, this, target.x, target.y, target.z);
                            if (route != null) {
                                this.route = route;
                                routePointer = 0;
                                target = route[0];
                            }
                        }
                        lineCollisionChecked = true; //line is only checked once
                    }
                }
                /* end check line */

                if (heading == null) {
                    heading = target.clone();
                    heading.x -= globalX;
                    heading.y -= globalY;
                    heading.z = 0;
                    heading.normalize();
                    heading.multiply(walkSpeed);
                    headingAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(0, heading.x, 0, heading.y) - 90);
                    // While facing must still turn, the standby animation plays; the turning
                    // branch below switches back to walking when facing is reached.
                    if (this.facing != headingAngle) {
                        int oAction = action;
                        action = ACTION_NONE;
                        getAnimation(util, Creature.ANI_STANDBY);
                        action = oAction;
                    }
                }
                float resultX = globalX + (heading.x * speed);
                float resultY = globalY + (heading.y * speed);
                // The new position keeps the current level; stairs below may add a fraction or a
                // whole level.
                float resultZ = (int) globalZ;

                /* object collision detection */
                int chunkX = ((int) resultX) / Chunk.CHUNK_SIZE;
                int chunkY = ((int) resultY) / Chunk.CHUNK_SIZE;
                int chunkZ = ((int) resultZ) / Chunk.CHUNK_SIZE;
                Chunk c = util.chunks.getChunk(chunkX, chunkY, chunkZ);
                if (c != null) {
                    for (ChunkObject obj : c.objects) {
                        if (!(obj instanceof Creature) && !(obj instanceof Voxel)) {
                            continue;
                        }
                        if (equals(obj)) { //this object
                            continue;
                        }
                        if (obj.parent == null) { //obj is destroyed
                            continue;
                        }
                        GL2Vector v = obj.getGlobalVector();
                        float d = GL2Vector.lengthSquared(resultX, resultY, resultZ, v.x, v.y, v.z);
                        // Squared distance 0.25 means the new point is within 0.5 units of a
                        // creature or voxel object.
                        if (d < 0.25f) { //within 0.5 GL
                            GL2Vector pos = new GL2Vector(resultX, resultY, resultZ);
                            GL2Vector obstructorPos = v.clone(); //persist original obstructor position
                            d = (float) Math.sqrt(d);
                            // The obstructor is pushed straight away from the new point by d -
                            // 0.15, and only if it lands on a walkable cell. Example: at distance
                            // 0.4 it moves 0.25 further away, to 0.65.
                            if (d > .15f) { //0.15 GL from obstructor's average point
                                d -= .15f;
                                GL2Vector dif = GL2Vector.Subtract(v, pos);
                                dif.normalize();
                                dif.multiply(d);
                                GL2Vector newpos = GL2Vector.Add(v, dif);
                                if (isAreaWalkeable(util, newpos)) {
                                    util.chunks.globalSetObject(newpos.x, newpos.y, newpos.z, obj);
                                    if (obj instanceof Creature) {
                                        Creature creature = (Creature) obj;
                                        if (creature.heading != null) {
                                            float a1 = GL2Vector.getAngle(0, heading.x, 0, heading.y);
                                            float a2 = GL2Vector.getAngle(0, creature.heading.x, 0, creature.heading.y);
                                            float aDif = GL2Vector.getAngleDiff(a1, a2);
                                            Log.e("ang diff", aDif + "");
                                            // An angle difference within 20 degrees of 180 means
                                            // the two are walking head-on; each then tries a 0.3
                                            // unit sidestep to opposite sides.
                                            if ((aDif > -200 && aDif < -160) || (aDif > 160 && aDif < 200)) { //walking towards each other
                                                a1 += 90;
                                                a2 += 90;
                                                GL2Vector n = new GL2Vector(0.3f, 0, 0);
                                                GL2Vector.rotate2(n, a1, 0, 0, 1);
                                                //test a1 moving to obstructor's left
                                                GL2Vector r = getGlobalVector().clone();
                                                r.add(n);
                                                if (isAreaWalkeable(util, r)) {
                                                    heading = null; //stop us
                                                    util.chunks.globalSetObject(r.x, r.y, r.z, this);
                                                }
                                                //test a2 moving to obstructor's right
                                                r.copy(creature.getGlobalVector());
                                                r.subtract(n);
                                                if (isAreaWalkeable(util, r)) {
                                                    creature.heading = null; //stop them
                                                    util.chunks.globalSetObject(r.x, r.y, r.z, obj);
                                                }
                                                // After the sidestep attempts this creature makes no
                                                // move this frame; watches and the wait deadline are
                                                // also skipped.
                                                return;
                                            }
                                        }
                                        // Otherwise the pushed creature recomputes its heading
                                        // from its new position and is told who pushed it and
                                        // where it stood.
                                        creature.heading = null; //force new heading calculation
                                        creature.onPushed(util, this, obstructorPos);
                                    }
                                }
                            }
                        }
                    }
                }
                /* end check */

                /* stairs */
                byte b = util.chunks.globalGet(Math.round(resultX), Math.round(resultY), (int) resultZ);
                byte bGround = util.chunks.globalGet(Math.round(resultX), Math.round(resultY), (int) resultZ - 1);
                // When the voxel at the feet or the one below is stairs, height comes from the
                // stair model's slope instead of whole levels.
                if (b == BluePrint.STAIRS || bGround == BluePrint.STAIRS) {
                    //most likly a stair. Check for stair objects and adjust the height
                    if (bGround == BluePrint.STAIRS) {
                        resultZ--;
                    }
                    ArrayList<ChunkObject> objects = util.chunks.globalGetObjects(Math.round(resultX),
                            Math.round(resultY), (int) resultZ);
                    if (objects != null) {
                        for (ChunkObject obj : objects) {
                            obj = obj.getRelatedParent();
                            if (obj.object != null && obj.object.filename != null && obj.object.filename.equals("stairs.obj")) {
                                int rot = (int) (obj.rotate == null ? 0 : obj.rotate.z);
                                float offsetZ;
                                // The offset along the stair's rotation axis, in -0.5..0.5, plus
                                // 0.65 gives the height within the cell. Example with rot 0: x 5.2
                                // gives 0.85, so z rises by 0.85; x 5.4 gives 1.05, above 1, so z
                                // moves up a whole level. Rotations other than 0, 90 or 180 use
                                // the last branch.
                                if (rot == 0) {
                                    offsetZ = resultX - Math.round(resultX);
                                } else if (rot == 180) {
                                    offsetZ = -1 * (resultX - Math.round(resultX));
                                } else if (rot == 90) {
                                    offsetZ = resultY - Math.round(resultY);
                                } else {
                                    offsetZ = -1 * (resultY - Math.round(resultY));
                                }
                                offsetZ += 0.65f;
                                if (offsetZ > 1) {
                                    resultZ++; //go to next series of air
                                } else {
                                    resultZ += offsetZ;
                                }
                                break;
                            }
                        }
                    }
                }
                /* end stairs */

                if (this.facing != headingAngle) {
                    float dif = GL2Vector.getAngleDiff(headingAngle, this.facing);
                    float max = 6 * speed;
                    if (dif >= -max && dif <= max) {
                        this.facing = headingAngle;
                        int oAction = action;
                        action = ACTION_NONE;
                        getAnimation(util, Creature.ANI_WALK);
                        action = oAction;
                    } else {
                        this.facing = facing + (dif > 0 ? max : -max);
                    }
                    return;
                } else if (climbing) {
                    // The climb ends once the current route leg no longer changes level, or there
                    // is no route to follow.
                    if (route == null || routePointer == 0 || route[routePointer - 1].z == route[routePointer].z) {
                        climbing = false;
                        int oAction = action;
                        action = ACTION_NONE;
                        getAnimation(util, Creature.ANI_WALK);
                        action = oAction;
                    } else {
                        float dif = route[routePointer].z - globalZ;
                        float adjust;
                        // Climbing up moves 0.007 * speed per frame and down 0.04 * speed, both
                        // 1.8 times faster for ogres; z snaps to the route point once within one
                        // step.
                        if (dif > 0) {
                            adjust = 0.007f * speed;
                        } else {
                            adjust = 0.04f * speed;
                        }
                        if (this instanceof Ogre) {
                            adjust *= 1.8f;
                        }
                        if (dif >= -adjust && dif <= adjust) {
                            globalZ = route[routePointer].z;
                            int oAction = action;
                            action = ACTION_NONE;
                            getAnimation(util, Creature.ANI_WALK);
                            action = oAction;
                            climbing = false;
                        } else {
                            globalZ += (dif > 0 ? adjust : -adjust);
                        }
                        util.chunks.globalSetObject(globalX, globalY, globalZ, this);
                    }
                } else if (Float.isNaN(resultX) || ignoreCollision || util.chunks.isWalkeable(this, resultX, resultY, (int) resultZ)) {
                    float distRemaining, distTraveled;
                    // On stairs the level is truncated for both distances so the fractional stair
                    // height does not keep the creature from arriving.
                    if (b == BluePrint.STAIRS || bGround == BluePrint.STAIRS) {
                        distRemaining = GL2Vector.lengthSquared(globalX, globalY, (int) globalZ,
                                target.x, target.y, (int) target.z);
                        distTraveled = GL2Vector.lengthSquared(globalX, globalY, (int) globalZ,
                                resultX, resultY, (int) resultZ);
                    } else {
                        distRemaining = GL2Vector.lengthSquared(globalX, globalY, globalZ,
                                target.x, target.y, target.z);
                        distTraveled = GL2Vector.lengthSquared(globalX, globalY, globalZ,
                                resultX, resultY, resultZ);
                    }
                    // Arrival when the step would reach or pass the target in squared distance, or
                    // when no movement is possible. x and y snap to the target while z keeps the
                    // computed height.
                    if (distRemaining <= distTraveled || distTraveled == 0 || Float.isNaN(distTraveled)) {
                        if (ignoreCollision) {
                            ignoreCollision = false;
                        }
                        globalX = target.x;
                        globalY = target.y;
                        heading = null;
                        target = null;
                        if (route != null) {
                            routePointer++;
                            if (routePointer < route.length) {
                                target = route[routePointer];
                            } else {
                                int oAction = action;
                                action = ACTION_NONE;
                                getAnimation(util, Creature.ANI_STANDBY);
                                action = oAction;
                                route = null;
                                routePointer = 0;
                            }
                        } else {
                            int oAction = action;
                            action = ACTION_NONE;
                            getAnimation(util, Creature.ANI_STANDBY);
                            action = oAction;
                        }
                        util.chunks.globalSetObject(globalX, globalY, globalZ, this);
                        // Only the last route point (or a routeless target) reports the walk as
                        // finished; intermediate points just move to the next one.
                        if (route == null) { //walk complete
                            onComplete(util, "walk", "complete");
                        }
                        return;
                    } else {
                        globalX = resultX;
                        globalY = resultY;
                        globalZ = resultZ;
                        util.chunks.globalSetObject(globalX, globalY, globalZ, this);
                    }
                } else {
                    //check for a wall in the way that can be destroyed
                    if (this instanceof Ogre && route == null) {
                        boolean upTile = false;
                        byte v = util.chunks.globalGet(Math.round(resultX), Math.round(resultY), (int) resultZ);
                        if (b == 0) { //we were trying to walk over a wall; check up a level
                            v = util.chunks.globalGet(Math.round(resultX), Math.round(resultY), (int) resultZ + 1);
                            upTile = true;
                        }
                        // The voxel value divided by 5 and truncated must lie in 6..10, i.e. raw
                        // values 30 through 54, for a "wallinway" report.
                        int vx = (int) (((float) v) / 5);
                        if (vx < 6 || vx > 10) { //wall is not destroyed-able
                        } else {
                            onComplete(util, "wallinway", new GL2Vector(Math.round(resultX),
                                    Math.round(resultY), (int) resultZ + (upTile ? 1 : 0)).toString());
                            // A walk action ends through onComplete and clears target; the rest
                            // needs a target, so it stops here in that case.
                            if (target == null) return;
                        }
                    }
                    //climb when the route changes level here, otherwise look for a new route
                    if (route != null && routePointer > 0 && route[routePointer - 1].z != route[routePointer].z) {
                        int oAction = action;
                        action = ACTION_NONE;
                        getAnimation(util, Creature.ANI_CLIMB);
                        action = oAction;
                        resultX = Math.round(resultX * 2) / 2f;
                        resultY = Math.round(resultY * 2) / 2f;
                        util.chunks.globalSetObject(resultX, resultY, resultZ, this);
                        climbing = true;
                    } else {
                        // Any other blockage asks for a route from the current position; with
                        // none, the walk stops and reports "blocked".
                        GL2Vector[] route = util.chunks.getWalkeableRoute(util, this,
                                target.x, target.y, target.z);
                        if (route == null) {
                            heading = null;
                            target = null;
                            int oAction = action;
                            action = ACTION_NONE;
                            getAnimation(util, Creature.ANI_STANDBY);
                            action = oAction;
                            onComplete(util, "walk", "blocked");
                        } else {
                            this.route = route;
                            routePointer = 0;
                            target = route[0];
                            heading = null;
                        }
                    }
                }
            } else {
                // Without a target the creature still turns in place toward headingAngle and
                // reports "rotate" when facing is reached.
                if (this.facing != headingAngle) {
                    float dif = GL2Vector.getAngleDiff(headingAngle, this.facing);
                    float max = 6 * speed;
                    if (dif >= -max && dif <= max) {
                        this.facing = headingAngle;
                        onComplete(util, "rotate", null);
                    } else {
                        this.facing = facing + (dif > 0 ? max : -max);
                    }
                }
            }
            if (watches != null) {
                // Handle watches are passed a null condition, so every active WATCH_HANDLE watch
                // fires on each frame that reaches this point.
                notifyWatch(util, WATCH_HANDLE, null);
            }
            // The wait also ends if actionObject is not a Long; the comparison is strict, so it
            // ends on the first frame after the deadline.
            if (action == ACTION_WAIT && (!(actionObject instanceof Long) || ((long) actionObject) < Util.TIME)) {
                actionInterupt(util, true, null);
            }
        }
    }

    /**
     * Routes internal events to the running action; with no action or a wait, events are ignored.
     */
    protected void onComplete(Util util, String job, String extra) {
        switch (action) {
            case Creature.ACTION_WALKTO:
                // Walk state is cleared and standby set while action is briefly ACTION_NONE, then
                // restored so actionInterupt still sees a walk. Success needs squared distance to
                // actionTarget of at most 1; stopping 1.5 units away gives 2.25 and fails.
                if ("walk".equals(job)) {
                    GL2Vector v = getGlobalVector();
                    float dist = GL2Vector.lengthSquared(v.x, v.y, v.z, actionTarget.x, actionTarget.y, actionTarget.z);
                    target = null;
                    route = null;
                    heading = null;
                    routePointer = -1;
                    int oAction = action;
                    action = ACTION_NONE;
                    getAnimation(util, Creature.ANI_STANDBY);
                    action = oAction;
                    actionInterupt(util, !Float.isNaN(dist) && dist <= 1, "walk");
                } else if ("wallinway".equals(job)) {
                    actionInterupt(util, false, "wallinway:" + extra);
                }
                break;
            case ACTION_ANIMATION:
                // A null extra means no chained sequence followed, so the animation action
                // completes successfully; a key instead notifies animation watches set for that
                // key.
                if ("animation".equals(job) && extra == null) {
                    actionInterupt(util, true, null);
                }
                if (watches != null && extra != null) {
                    notifyWatch(util, WATCH_ANIMATION, extra);
                }
                break;
        }
    }

    private void notifyWatch(Util util, int type, String condition) {
        if (watches != null) {
            for (Watch watch : watches) {
                if (watch.active && watch.type == type) {
                    // A null condition matches every watch of the type; otherwise the watch's
                    // extra must equal it. Inactive watches are skipped.
                    if (condition == null || condition.equals(watch.extra)) {
                        watch.handler.onWatchEvent(util, this, watch);
                    }
                }
            }
        }
    }

    /**
     * Called on a creature after another creature has pushed it away; the default does nothing.
     */
    protected void onPushed(Util util, Creature by, GL2Vector oldpos) {
    }

    /**
     * Default reply to a build notification: not handled.
     */
    public boolean notifyBuild(Util util, BluePrint object) {
        return false;
    }

    /* movement */
    protected float getFootGround() {
        float newZ = 0;
        for (int i = 0; feet != null && i < feet.length; i++) {
            feetpostmp.copy(feet[i].data[0].center);
            GL2Object obj = feet[i];
            while (obj != null) {
                if (obj.centre != null) {
                    feetpostmp.subtract(obj.centre);
                }
                if (obj.rotate != null) {
                    if (obj.rotate.z != 0) { //rotate z
                        GL2Vector.rotate2(feetpostmp, obj.rotate.z, 0, 0, 1);
                    }
                    if (obj.rotate.y != 0) { //rotate y
                        GL2Vector.rotate2(feetpostmp, obj.rotate.y, 0, 1, 0);
                    }
                    if (obj.rotate.x != 0) { //rotate x
                        GL2Vector.rotate2(feetpostmp, obj.rotate.x, 1, 0, 0);
                    }
                }
                if (obj.centre != null) {
                    feetpostmp.add(obj.centre);
                }
                obj = obj.parent;
            }
            // The first foot initialises the minimum, so a result above 0 is possible.
            if (i == 0 || feetpostmp.z < newZ) {
                newZ = feetpostmp.z;
            }
        }
        return newZ;
    }

    /**
     * Finds the slot by the object getObject returns for the name; null if that object has no
     * slot.
     */
    public GL2VectorAni getVirtualMemVector(String objName) {
        GL2Object object = this.object.getObject(objName);
        for (int i = 0; i < aniVirtualMem.length; i++) {
            if (aniVirtualMem[i].object.equals(object)) {
                return aniVirtualMem[i].ani;
            }
        }
        return null;
    }

    /**
     * Moves z up a level while the feet or head cell is filled, or down a level while the cell
     * below is empty, recursing once per level moved. Coordinates are rounded, unlike onHandle,
     * which truncates z.
     */
    public void checkFloor(Util util) {
        int globalX = Math.round(x + parent.chunkX * Chunk.CHUNK_SIZE);
        int globalY = Math.round(y + parent.chunkY * Chunk.CHUNK_SIZE);
        int globalZ = Math.round(z + parent.chunkZ * Chunk.CHUNK_SIZE);
        if (util.chunks.globalGet(globalX, globalY, globalZ) != 0 ||
                util.chunks.globalGet(globalX, globalY, globalZ + 1) != 0) { //go up
            z++;
            checkFloor(util);
        } else if (util.chunks.globalGet(globalX, globalY, globalZ - 1) == 0) { //go down
            z--;
            checkFloor(util);
        }
    }

    /* end movement */

    public static class VirtualMem {
        /**
         * One animation slot: a model part and the rotation vector that draw copies into it each
         * frame.
         */
        public GL2Object object = null;
        public GL2VectorAni ani = null;
    }

    public interface ActionCompleteListener {
        void onActionComplete(Util util, Creature creature, int action, boolean success, String reason);
    }

    /**
     * One registration made by watchAdd or watchObjectAdd; notifyWatch skips it when active is
     * false, and creature and object are set only for object watches.
     */
    public static class Watch {
        public boolean active = true;
        public int type;
        public Creature creature;
        public ChunkObject object;
        public String extra;
        public WatchListener handler;

        /**
         * Private so watches are created only through watchAdd and watchObjectAdd.
         */
        private Watch(int type, String extra, WatchListener handler) {
            this.type = type;
            this.extra = extra;
            this.handler = handler;
        }
    }

    /**
     * Called by notifyWatch for each matching active watch, with the creature that raised the
     * event.
     */
    public interface WatchListener {
        void onWatchEvent(Util util, Creature creature, Watch watch);
    }
}

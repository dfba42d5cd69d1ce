/*
 * Guides a new player through camera control, peasants, resources and buildings as a state machine
 * keyed by task and subtask. Each frame onHandle polls game state (camera, selection, menu,
 * screens, blueprints, platforms, barracks) and advances when the current goal is met. Steps that
 * wait for the player to read a message advance through onMessageTouch instead, which is reached
 * from a tap on the message in onTouch3d or directly from onHandle. onDrawControls renders the
 * current message, a screen arrow and a 3D arrow aimed at a world target. The whole state,
 * including the object being watched, is written and read back as XML through save and load.
 */
package hma.kingdomcraft;

import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.objects.ObjectBarracks;
import hma.kingdomcraft.objects.ObjectLog;
import hma.kingdomcraft.objects.ObjectPlatform;
import hma.kingdomcraft.objects.ObjectWorkplace;

import java.util.ArrayList;

public class Tutorial implements Util.BackgroundHandler, GL2Input.GL2InputEventHandler, SaveSystem.Saveable {
    /**
     * Values of task. MOVEMENT and PEASANTS are compared through these names, but onMessageTouch
     * moves to BUILDINGS with the literal 3.
     */
    private final int MOVEMENT = 1, PEASANTS = 2, BUILDINGS = 3;
    /**
     * A new tutorial starts at MOVEMENT subtask 0, and that step only advances when the welcome
     * message is tapped.
     */
    private int task = 1, subtask = 0;

    //messages on the screen
    private Message message = null;
    
    //arrows on the screen
    private GL2Sprite arrow = null, arrow3d = null;

    //target the 3d arrow points at
    private GL2Vector target3d = null;

    //stuff used by tracking tasks
    private float track = 0;
    /**
     * NaN means no previous camera sample yet, so the first frame of a tracking step only records
     * values and adds nothing to track.
     */
    private float trackVal1 = Float.NaN, trackVal2 = Float.NaN;
    /**
     * The game object the current step is watching: a workplace, blueprint, peasant or barracks.
     * It is kept across frames because the menu and selection references change or clear.
     */
    private ChunkObject taskObject = null;
    /**
     * Object id read from a save, waiting to be resolved into taskObject on the next onHandle. -1
     * means nothing is pending.
     */
    private long taskObjectLong = -1;
    
    /**
     * Registering as a handler is what makes onHandle run every frame. util.tutorial = null plus
     * handlerRemove in onMessageTouch undoes this.
     */
    public Tutorial(Util util) {
        util.handlerRegister(this);
        Log.e("tutorial","tutorial created");
        
        // Half-extent of both arrow quads: 30 units of GL_PER_DP2, so each arrow is 60 of those
        // units across.
        float size = 30 * util.GL_PER_DP2;
        arrow = GL2Sprite.CreateSprite("arrow", "tutorialarrow.png", GL2Sprite.getPlaneFanXY(-size,size,-size,size), GL2Sprite.getTextureFan());
        arrow.transparent = true;
        // rotate starts as a zero vector so save always has a value to write for the 2D arrow.
        arrow.rotate = new GL2Vector(0,0,0);
        arrow3d = GL2Sprite.CreateSprite("arrow", "moveobject.png", GL2Sprite.getPlaneFanXY(-size,size,-size,size), GL2Sprite.getTextureFan());
        arrow3d.transparent = true;
        // Only the 2D arrow is hidden here. The 3D arrow draws only while target3d is set, not by
        // its visible flag.
        arrow.visible = false;
    }
    
    /**
     * Places the camera at a fixed starting view and shows the first, tappable welcome message. It
     * is called only for a fresh tutorial; a loaded one restores its message through load.
     */
    public void setup(Util util) {
        //starting camera position
        util.camera.x = -13.27f;
        util.camera.y = -5.3f;
        util.camera.rotateZ = 226;
        util.camera.rotatePan = -78.92f;
        // Lets the chunk manager react to the camera that was just set directly.
        util.chunks.onCameraMove(util);
        
        message = new Message(util, "Welcome to Kingdom Craft\n\nTap this message.\nTo progress through the tutorials.", true);
    }
    
    @Override
    public void onHandle (Util util, float passed) {
        // update the taskobject to a real object
        if (taskObjectLong != -1) {
             // Resolved here rather than in load, so that the object with the saved id has been
             // created by the time the lookup runs.
             taskObject = util.chunks.getChunkObject(taskObjectLong);
             taskObjectLong = -1;
        }

        switch (this.task) {
            case MOVEMENT:
                // Help user to move around the world
                switch (this.subtask) {
                    
                    // Sums the Manhattan distance the camera pans. For example, moving x from
                    // -13.27 to -12.27 with y unchanged adds 1, so roughly four such moves pass
                    // the threshold and call onMessageTouch, which shows the zoom hint and resets
                    // track.
                    case 1:
                        // Pan the world
                        if (! Float.isNaN(trackVal1)) {
                            track += Math.abs(trackVal1 - util.camera.x) + Math.abs(trackVal2 - util.camera.y);
                        }
                        trackVal1 = util.camera.x;
                        trackVal2 = util.camera.y;
                        if (track > 4) this.onMessageTouch(util);
                        break;
                    
                    // Same accumulation on offsetZ alone, with a much smaller threshold of 0.6
                    // total change in height.
                    case 2:
                        // Scale (Zoom) in/out
                        if (! Float.isNaN(trackVal1)) track += Math.abs(trackVal1 - util.camera.offsetZ);
                        trackVal1 = util.camera.offsetZ;
                        if (track > 0.6f) this.onMessageTouch(util);
                        break;
                    
                    // Pan and Z rotation are in degrees, which is why this threshold is 100 rather
                    // than 4. For example, turning rotateZ from 226 to 326 adds 100, and one more
                    // degree passes it.
                    case 3:
                        // Rotate
                        if (! Float.isNaN(trackVal1)) track += Math.abs(trackVal1 - util.camera.rotatePan) + Math.abs(trackVal2 - util.camera.rotateZ);
                        trackVal1 = util.camera.rotatePan;
                        trackVal2 = util.camera.rotateZ;
                        if (track > 100) this.onMessageTouch(util);
                        break;
                    
                    // Waits until the camera is close to the fixed point (-9.5, -9.94), where the
                    // peasants start. lengthSquared of the camera x,y against that point must drop
                    // below 0.8.
                    case 4:
                        // Camera reached the peasants
                        float distance = GL2Vector.lengthSquared(util.camera.x, util.camera.y, 0, -9.5f, -9.94f, 0);
                        if (distance < 0.8f) {
                            // Switches to PEASANTS directly and starts at subtask 1, because
                            // subtask 0 of PEASANTS has no handler in either method.
                            this.task = PEASANTS;
                            this.message = new Message(util, "Good, now tap\na peasant\nto select him.", false);
                            this.message.pos = new GL2Vector(0,-util.GL_HALF_HEIGHT+this.message.halfHeight,0);
                            //hideitems
                            this.arrow.visible = false;
                            this.target3d = null;
                            this.subtask = 1;
                            // The menu and the arrows are hidden so the screen is clear for
                            // selecting a peasant.
                            util.menu.hideMenu(util);
                            util.sound.playSound(R.raw.chime, 80);
                        }
                        break;
                }
                break;
                
            // onHandle covers subtasks 1, 3 to 9, 11 and 12. Subtasks 2, 10 and 13 are tappable
            // message steps advanced only by onMessageTouch.
            case PEASANTS:
                // Help user with peasants
                switch (this.subtask) {
                    
                    case 1:
                        // Tapped a peasent
                        if (! (util.selected instanceof Human)) {
                            break; //wrong selection
                        }
                        // The selection is cleared after it has been detected, so the next step
                        // does not find the same Human already selected.
                        util.selected.selected = false;
                        util.selected = null;
                        this.message = new Message(util, "Peasants are your workforce.\nYou can control them\nJust select and tap\nwhere you need to go.", true);
                        this.message.pos = null; //message on npc
                        this.subtask++;
                        this.target3d = null;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    // Advances only when the selected peasant has a workplace whose workType is 1,
                    // the wood job according to the inline comment.
                    case 3:
                        // Peasant sent to chop a tree
                        if (! (util.selected instanceof Human)) break; //wrong selection
                        Human woodcutter = (Human) util.selected;
                        if (woodcutter.taskWorkplace == null) break;
                        if (woodcutter.taskWorkplace.workType != 1) break; //not wood
                        // Remembers the workplace itself, so case 4 can keep watching it after the
                        // peasant is deselected.
                        this.taskObject = woodcutter.taskWorkplace;
                        this.message = new Message(util, "Peasant will now chop trees.\nLets wait for some wood.", false);
                        this.message.pos = new GL2Vector(util.GL_HALF_WIDTH-this.message.halfWidth,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 4:
                        // Wait for a log near the workplace
                        if (this.taskObject == null || this.taskObject.parent == null) {
                            this.subtask--; //workplace gone, ask again
                            break;
                        }
                        GL2Vector center = this.taskObject.getGlobalVector();
                        // Searches around the workplace centre, with x and y rounded to ints and z
                        // cast to long, passing 10 as the search size. Only logs with allowTouch
                        // set are counted.
                        ArrayList<ChunkObject> logs = util.chunks.globalGetObjects(Math.round(center.x), Math.round(center.y), (long) center.z, 10, new ChunkManager.ObjectFilter() {
                            @Override
                            public boolean filter(ChunkObject object) {
                                return object instanceof ObjectLog && ((ObjectLog) object).allowTouch;
                            }
                        });
                        if (logs.size() == 0) break; //no wood yet
                        // stop the woodcutting job
                        ObjectWorkplace workplace = (ObjectWorkplace) this.taskObject;
                        // Each worker's action is cleared before the list is emptied, because the
                        // loop iterates that same list.
                        for (Human worker : workplace.workForce) {
                            worker.actionClear(util);
                        }
                        workplace.workForce.clear();
                        // Removing the workplace ends the wood job once one log exists, so the
                        // peasant is free for the platform steps.
                        workplace.remove(util);
                        this.taskObject = null;
                        this.message = new Message(util, "Good, now to build a platform.\nTap the tools button (right)", false);
                        this.message.pos = new GL2Vector(0,-util.GL_HALF_HEIGHT+this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 5:
                        // Hit the build
                        if (! "build".equals(util.menu.menu)) {
                            break;
                        }
                        // Sets a brick model as the menu's new icon before pointing the arrow at
                        // the shop button.
                        util.menu.newMenuIcon = GL2Object.Load(util, "brick.obj");
                        this.message = new Message(util, "Now tap the shop below.", false);
                        // Places the arrow 210 units of GL_PER_DP2 left of the right edge and 100
                        // above the bottom edge.
                        this.arrow.pos = new GL2Vector(util.GL_HALF_WIDTH - 210*util.GL_PER_DP2, -util.GL_HALF_HEIGHT + 100*util.GL_PER_DP2, 0);
                        this.arrow.visible = true;
                        util.sound.playSound(R.raw.chime, 80);
                        this.subtask++;
                        break;
                    
                    case 6:
                        // Build opened
                        if (! (util.screen instanceof Shop)) break; //yet failed
                        
                        this.arrow.visible = false;
                        this.message = new Message(util, "Select the platform\nfrom the shop.\n", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;
                    
                    case 7:
                        // Platform picked in the shop
                        if (util.menu.newBluePrint == null ||
                            util.menu.newBluePrint.menuIcon == null ||
                            ! "container.obj".equals(util.menu.newBluePrint.menuIcon.filename)) {
                            break;
                        }
                        
                        this.message = new Message(util, "Now drag the platform.\nNear to a mine.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;
                    
                    case 8:
                        // Platform was dragged in
                        if (util.menu.newBluePrint != null) {
                            this.taskObject = util.menu.newBluePrint;
                        }
                        if (! (this.taskObject instanceof BluePrint)) break; //unkown target
                        BluePrint bluePrint = (BluePrint) this.taskObject;
                        // A dropped value of -1 means the blueprint has not been placed on the map
                        // yet.
                        if (bluePrint.dropped == -1) break; //target not dropped yet.
                        this.message = new Message(util, "Good, now select a peasant.\nThen tap the new blueprint.\nTo tell him to build it.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 9:
                        // A worker created the platform
                        BluePrint bluePrint2 = (BluePrint) this.taskObject;
                        if (bluePrint2.parent != null) {
                            break; //platform not created yet
                        }
                        this.message = new Message(util, "Platforms can store\nWood and Stone.\nStone builds up from the mine.\nTo make bricks.", true);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 11:
                        // a worker was sent to the mines
                        if (util.selected instanceof Human) {
                            this.taskObject = util.selected;
                        }
                        if (! (this.taskObject instanceof Human)) break; //wrong selection
                        Human miner = (Human) this.taskObject;
                        // Advances only once that peasant's task string is "miner".
                        if (! "miner".equals(miner.task)) {
                            break; //peasant didnt start mining
                        }
                        this.message = new Message(util, "Good lets wait for the\npeasant to collect\nenough stone to make a brick.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 12:
                        // a brick was collected
                        for (ObjectPlatform platform2 : util.platforms) {
                            if (platform2.hasResource(2)) { //brick
                                this.message = new Message(util, "Great, your first brick.\nBricks can be used to make:\nWalls and larger buildings.", true);
                                this.subtask++;
                                util.sound.playSound(R.raw.chime, 80);
                                break;
                            }
                        }
                        break;
                }
            // Without this break, PEASANTS would fall through into BUILDINGS in the same frame.
            break;
                
            case BUILDINGS:
                // Help user with basic structures.
                switch (this.subtask) {
                    // Same latch-and-wait pattern as PEASANTS case 8, with the extra rule that the
                    // blueprint's menu icon must be house.obj.
                    case 0:
                        // player creating a home
                        if (util.menu.newBluePrint != null) {
                            this.taskObject = util.menu.newBluePrint;
                        }
                        if (! (this.taskObject instanceof BluePrint)) break;
                        BluePrint blueprint = (BluePrint) this.taskObject;
                        if (blueprint.dropped ==  -1) break; //not dropped yet
                        if (! "house.obj".equals(blueprint.menuIcon.filename)) break; //wrong platform
                        this.message = new Message(util, "Good, make sure you have\nenough wood and stone\nand get a worker to build it.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 1:
                        // home completed
                        BluePrint blueprint2 = (BluePrint) this.taskObject;
                        if (blueprint2.parent != null) break;
                        this.message = new Message(util, "Now you have more workers.\nTrain workers to warriors.\nBuild a barracks.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    // Repeats the house step for the barracks. A newly picked blueprint replaces
                    // the finished house held in taskObject.
                    case 2:
                        // player creating barracks
                        if (util.menu.newBluePrint != null) {
                            this.taskObject = util.menu.newBluePrint;
                        }
                        if (! (this.taskObject instanceof BluePrint)) break;
                        BluePrint blueprint3 = (BluePrint) this.taskObject;
                        if (blueprint3.dropped ==  -1) break; //not dropped yet
                        if (! "barracks.obj".equals(blueprint3.menuIcon.filename)) break; //wrong platform
                        this.message = new Message(util, "Good, make sure you have\nenough wood and stone\nand get a worker to build it.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 3:
                        // barracks completed
                        BluePrint blueprint4 = (BluePrint) this.taskObject;
                        if (blueprint4.parent != null) break;
                        this.message = new Message(util, "Good now train a warrior.\nSelect barracks and tap 'i'\nBottom left buttons.", false);
                        this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    case 4:
                        // barracks popup opened
                        if (! (util.screen instanceof ObjectBarracks.BarracksPopup)) {
                            break;
                        }
                        // The message is removed while the popup is open, and the instruction is
                        // given as a toast instead so it does not cover the popup.
                        this.message = null;
                        // icon assigned toast
                        util.makeToast(util, "Good, now tap the sword and shield.");
                        this.subtask++;
                        util.sound.playSound(R.raw.chime, 80);
                        break;

                    // If the popup closes before a swordsman is queued, the barracks instructions
                    // are shown again and the tutorial goes back to subtask 4, without a chime.
                    case 5:
                        // popup closed before queueing, go back a step
                        if (! (util.screen instanceof ObjectBarracks.BarracksPopup)) {
                            this.message = new Message(util, "Good now train a warrior.\nSelect barracks and tap 'i'\nBottom left buttons.", false);
                            this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                            this.subtask = 4;
                            break;
                        }
                        ObjectBarracks barracks = ((ObjectBarracks.BarracksPopup) util.screen).getBarracks();
                        // Any queued count is cut back to 1, so the wait in case 6 ends after a
                        // single warrior. The popup is then closed by clearing util.screen.
                        if (barracks._queueSwordsmen > 0) {
                            barracks._queueSwordsmen = 1;
                            this.taskObject = barracks;
                            util.screen = null;
                            this.message = new Message(util, "Idle workers will go\nin to the barracks.\nIf your workers are busy then:\nSend a worker to the barracks.", false);
                            this.message.pos = new GL2Vector(0,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                            this.subtask++;
                            util.sound.playSound(R.raw.chime, 80);
                        }
                        break;

                    // The barracks was stored in case 5, and the step finishes when its swordsman
                    // queue reaches 0. The tappable message leads to onMessageTouch BUILDINGS 7
                    // and 8, which end the tutorial.
                    case 6:
                        // wait until the barracks queue is empty
                        if (! (this.taskObject instanceof ObjectBarracks)) break;
                        ObjectBarracks taskBarracks = (ObjectBarracks) this.taskObject;
                        if (taskBarracks._queueSwordsmen == 0) {
                            //its done, provide message.
                            util.sound.playSound(R.raw.chime, 80);
                            this.message = new Message(util, "Good you now have a warrior.\nWarriors and archers are needed\nFor both defence and attack.", true);
                            this.message.pos = null;
                            this.subtask++;
                        }
                        break;
                }
        }
    }


    /**
     * Draws in three layers: the message inside its own matrix push and pop, then the 3D arrow if
     * a target is set, then the 2D arrow, which is drawn every frame and relies on its own visible
     * flag.
     */
    public void onDrawControls(Util util) {
        if (this.message != null) {
            util.matrixPush();
            // Marks the message as owned by this tutorial, which onTouch3d checks through
            // touch.parentClass.
            this.message.parentClass = this;
            this.message.draw(util);
            util.matrixPop();
        }

        if (this.target3d != null) {
            // Angle from the world camera position to the target in the x,y plane. Adding the
            // camera's rotateZ below turns the arrow to match the current view.
            float angle = GL2Vector.getAngle(util.chunks.worldCamX, this.target3d.x, util.chunks.worldCamY, this.target3d.y);
            util.matrixPush();
            // Moves the arrow to 30 units of GL_PER_DP2 above the bottom edge, then tilts it by
            // the camera pan so it appears to lie flat in the scene.
            Matrix.translateM(util.activeMatrix,0,0,-util.GL_HALF_HEIGHT+30*util.GL_PER_DP2,0);
            Matrix.rotateM(util.activeMatrix,0,util.camera.rotatePan,1,0,0);
            Matrix.rotateM(util.activeMatrix,0, GL2Vector.getAngleNorm(util.camera.rotateZ + angle),0,0,1);
            util.publishMatrix();
            this.arrow3d.draw(util);
            util.matrixPop();
        }

        this.arrow.draw(util);
    }

    @Override
    public boolean onTouch3d(Util util, GL2Input.GestureEvent touch) {
        // Only the release of a touch on this tutorial's own message is consumed. Everything else
        // returns false so other handlers can take the event.
        if (
            touch.eventAction == MotionEvent.ACTION_UP &&
            this.equals(touch.parentClass) &&
            touch.hitObject.equals(this.message)
        ) {
            onMessageTouch(util);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Advances the steps that wait for a tap or a tracking threshold. It is reached from a message
     * tap and from onHandle's tracking cases. Subtasks with no case here change nothing except the
     * tracking reset and chime at the end.
     */
    private void onMessageTouch(Util util) {
        // Click messages
        switch (this.task) {
            case MOVEMENT:
                switch (subtask) {
                    case 0:
                        // move around the screen
                        this.message = new Message(util, "Drag in the box below to:\nMove the camera.", true);
                        // The message sits at the left edge, and the arrow is placed under it, 26
                        // units of GL_PER_DP2 below its lower border.
                        this.message.pos = new GL2Vector(-util.GL_HALF_WIDTH+this.message.halfWidth, 0, 0);
                        this.arrow.pos = new GL2Vector(-util.GL_HALF_WIDTH + 76*util.GL_PER_DP2, -this.message.halfHeight-26*util.GL_PER_DP2, 0);
                        this.arrow.visible = true;
                        this.subtask++;
                        break;

                    case 1:
                        // Scale the screen
                        this.message = new Message(util, "Use these arrows to:\nLower and raise the camera.", true);
                        // The message is offset three half-heights from the top, and the arrow
                        // points at the camera height controls near the right edge.
                        this.message.pos = new GL2Vector(util.GL_HALF_WIDTH-this.message.halfWidth,util.GL_HALF_HEIGHT-this.message.halfHeight*3,0);
                        this.arrow.pos = new GL2Vector(util.GL_HALF_WIDTH - 56*util.GL_PER_DP2, 36*util.GL_PER_DP2, 0);
                        this.arrow.visible = true;
                        this.subtask++;
                        break;

                    case 2:
                        // Rotate the screen
                        this.message = new Message(util, "Tap and drag anywhere to:\nRotate the camera.", true);
                        this.message.pos = new GL2Vector(0,-util.GL_HALF_HEIGHT+this.message.halfHeight,0);
                        this.arrow.visible = false;
                        this.subtask++;
                        break;

                    case 3:
                        // Find 3 blue peasants
                        this.message = new Message(util, "Now find:\n3 blue\npeasants.       ", false);
                        this.message.pos = new GL2Vector(-this.message.halfWidth*0.6f,-util.GL_HALF_HEIGHT+this.message.halfHeight,0);
                        this.arrow.visible = false;
                        this.subtask++;
                        // Gives the 3D arrow a world target. onDrawControls shows it from now
                        // until case 4 clears target3d.
                        this.target3d = new GL2Vector(172, 187, 10);
                        break;
                }
                break;
            
            case PEASANTS:
                switch (subtask) {
                    case 2:
                        // ask for wood from a tree
                        this.message = new Message(util, "You need wood to build\na storage platform.\nSelect your peasant and tap a\nnearby tree.", false);
                        this.message.pos = new GL2Vector(0,-util.GL_HALF_HEIGHT+this.message.halfHeight,0);
                        this.arrow.visible = false;
                        this.subtask++;
                        break;

                    case 10:
                        // send a peasant to the mine
                        this.message = new Message(util, "Select a peasant then\ntap the black mine shaft.\nTo tell the peasant to mine.", false);
                        this.message.pos = new GL2Vector(util.GL_HALF_WIDTH-this.message.halfWidth,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        this.subtask++;
                        break;

                    case 13:
                        // start the buildings tutorial with a home
                        this.message = new Message(util, "Workers need homes.\nFind house in the shop.\nDrag the blueprint on to the map.", false);
                        this.message.pos = new GL2Vector(util.GL_HALF_WIDTH-this.message.halfWidth,util.GL_HALF_HEIGHT-this.message.halfHeight,0);
                        // Switches to BUILDINGS subtask 0 without a chime from onHandle. The chime
                        // at the end of this method covers it.
                        this.task = 3;
                        this.subtask = 0;
                        break;
                }
                break;
                
            case BUILDINGS:
                switch (subtask) {
                    // The final steps are tappable only: the first tap shows the closing message,
                    // and the next tap ends the tutorial.
                    case 7:
                        this.message = new Message(util, "This tutorial is now complete.\nExperiment a little.\nThis is now a freeplay game.", true);
                        this.subtask++;
                        break;
                    case 8:
                        // Dropping the reference and the handler ends the tutorial. It is no
                        // longer polled or drawn.
                        util.tutorial = null;
                        util.handlerRemove(this);
                        util.sendAchievement(R.string.achievement_tutorial_complete, 0);
                        break;
                }
                break;
        }

        // reset track
        this.track = 0;
        this.trackVal1 = Float.NaN;
        this.trackVal2 = Float.NaN;
        util.sound.playSound(R.raw.chime, 80);
    }


    /**
     * Restores state written by save. Attributes go through Integer and Float parsing, and a NaN
     * tracking value is written by save as "NaN", which Float.parseFloat reads back. Child
     * elements are matched by name, and unknown names are skipped.
     */
    @Override
    public void load (Util util, SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception {
        this.task = Integer.parseInt(node.getAttributes().get("task"));
        this.subtask = Integer.parseInt(node.getAttributes().get("subtask"));
        this.track = Float.parseFloat(node.getAttributes().get("track"));
        this.trackVal1 = Float.parseFloat(node.getAttributes().get("trackval1"));
        this.trackVal2 = Float.parseFloat(node.getAttributes().get("trackval2"));

        // Parse start tags
        ArrayList<XmlRapidParser.Node> _options = node.children;
        int length = _options.size();
        for (int i = 0; i < length; i++) {
            XmlRapidParser.Node _option  = _options.get(i);
            switch(_option.name) {
                case "target3d":
                    // The vector is rebuilt from the element text that GL2Vector.toString produced
                    // in save.
                    this.target3d = new GL2Vector(_option.value);
                    break;
                case "arrow":
                    this.arrow.visible = Boolean.parseBoolean((String) _option.getAttributes().get("visible"));
                    String pos = (String) _option.getAttributes().get("pos");
                    // save writes "null" for an absent pos, so both that and an empty value leave
                    // the sprite's current position in place.
                    if (pos.length() > 0 && ! pos.equals("null")) this.arrow.pos = new GL2Vector(pos);
                    pos = (String) _option.getAttributes().get("rotate");
                    if (pos.length() > 0 && ! pos.equals("null")) this.arrow.rotate = new GL2Vector(pos);
                    break;
                case "arrow3d":
                    this.arrow3d.visible = Boolean.parseBoolean((String) _option.getAttributes().get("visible"));
                    pos = (String) _option.getAttributes().get("pos");
                    if (pos.length() > 0 && ! pos.equals("null")) this.arrow3d.pos = new GL2Vector(pos);
                    pos = (String) _option.getAttributes().get("rotate");
                    if (pos.length() > 0 && ! pos.equals("null")) this.arrow3d.rotate = new GL2Vector(pos);
                    break;
                case "message":
                    boolean tap = Boolean.parseBoolean((String) _option.getAttributes().get("tap"));
                    String caption = _option.value;
                    // The message is recreated from its caption and tap flag, so its size and tap
                    // icon are computed again rather than read from the save.
                    this.message = new Message(util, caption, tap);
                    
                    pos = (String) _option.getAttributes().get("pos");
                    if (pos.length() > 0 && ! pos.equals("null")) this.message.pos = new GL2Vector(pos);
                    break;
                case "taskobject":
                    // we may refer to items that havent been created.
                    this.taskObjectLong = Long.parseLong((String) _option.getAttributes().get("id"));
                    break;
            }
        }
    }
    
    /**
     * Writes one tutorial element holding the task counters and tracking values as attributes,
     * with child elements for the target, both arrows, the message and the watched object.
     */
    @Override
    public void save (Util util, SaveSystem saveSystem) throws Exception {
        saveSystem.writeData("<tutorial task='"+ this.task +"' subtask='"+ this.subtask +"' track='"+ this.track +"' trackval1='"+ this.trackVal1 +"' trackval2='"+ this.trackVal2 +"' >");
        if (this.target3d != null) {
            saveSystem.writeData("<target3d>"+ this.target3d.toString() +"</target3d>");
        }
        saveSystem.writeData("<arrow visible='"+ this.arrow.visible +"' pos='"+ ((this.arrow.pos==null)?"null":this.arrow.pos.toString()) +"' rotate='"+ ((this.arrow.rotate==null)?"null":this.arrow.rotate.toString()) +"' />");
        saveSystem.writeData("<arrow3d visible='"+ this.arrow3d.visible +"' pos='"+ ((this.arrow3d.pos==null)?"null":this.arrow3d.pos.toString()) +"' rotate='"+ ((this.arrow3d.rotate==null)?"null":this.arrow3d.rotate.toString()) +"' />");
        if (this.message != null) {
            // The tap flag is not stored on Message, so it is derived from whether the tap icon
            // sprite exists. That sprite is only created when the message was built as tappable.
            saveSystem.writeData("<message pos='"+ ((this.message.pos==null)?"null":this.message.pos.toString()) +"' tap='"+ (this.message.tap != null) +"'>"+ this.message.caption +"</message>");
        }
        if (this.taskObject != null) {
            // Only the object id is stored. load turns it back into an object through the chunk
            // manager.
            saveSystem.writeData("<taskobject id='"+ this.taskObject.objectId +"' />");
        }
        saveSystem.writeData("</tutorial>");
    }


    /**
     * A sprite sized to fit a multi-line caption, drawn with the theme.png texture. When it is
     * tappable it gets a hit plane and a tap icon in its bottom-right corner.
     */
    private class Message extends GL2Sprite {
        private String[] lines;
        public String caption;
        private GL2Sprite tap = null;
        public float halfWidth, halfHeight;
        
        /**
         * The size comes from the caption: halfWidth is half the measured text width plus padding,
         * and halfHeight is half the line count times fontSize plus padding. For example, a
         * four-line caption gives halfHeight = 40*GL_PER_DP + 8*GL_PER_DP2.
         */
        public Message(Util util, String caption, boolean tap) {
            this.caption = caption;
            this.lines = caption.split("\n");
            float fontSize = 20*util.GL_PER_DP, padding = 8*util.GL_PER_DP2;
            float width = util.font.measureText(util, caption);
            this.halfWidth = width/2 + padding; //borders
            this.halfHeight = (this.lines.length * fontSize)/2 + padding; //borders
            this.transparent = true;
            this.name = "message";
            this.texture = "theme.png";
            this.vb = GL2Sprite.getPlaneFanXY(-this.halfWidth, this.halfWidth, -this.halfHeight, this.halfHeight);
            this.tb = GL2Sprite.getTextureFan();
            // Vertex count of the fan, since each vertex in vb has three floats.
            this.capacity = this.vb.capacity() / 3;
            if (tap) {
                this.action = 1;
                this.priority = 100;
                // The hit plane reuses the quad's vertices, so the whole message area responds to
                // touch. action 1 and priority 100 are set only for tappable messages.
                this.hitPlane = GL2Vector.floatToVectorArray(Buffers.extractBuffer(this.vb));

                float size = 14 * util.GL_PER_DP;
                // Centre of the tap icon, inset from the bottom-right corner by the padding plus
                // its own half-size of 14 units of GL_PER_DP.
                float x = this.halfWidth - padding - size;
                float y = -this.halfHeight + padding + size;
                this.tap = GL2Sprite.CreateSprite("tapicon", "mainbuttons.png", GL2Sprite.getPlaneFanXY(x-size,x+size,y-size,y+size), Buffers.getTbFan(4, 1, 4, 4));
                this.tap.transparent = true;
            }
        }
        
        @Override
        public void draw(Util util) {
            util.publishMatrix();
            super.draw(util);

            if (this.pos != null) Matrix.translateM(util.activeMatrix,0,this.pos.x,this.pos.y,this.pos.z);
            if (this.tap != null) this.tap.draw(util); //tap icon
            util.font.drawLabel(util, this.caption, Gravity.CENTER);
            if (this.pos != null) Matrix.translateM(util.activeMatrix,0,-this.pos.x,-this.pos.y,-this.pos.z);
        }
    }
}

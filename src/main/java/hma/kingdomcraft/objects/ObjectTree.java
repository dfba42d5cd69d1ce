/*
 * Models a tree that stands on the voxel grid, grows over time, spreads seedlings nearby and can
 * be felled into logs. The constructor places the tree and randomises its size and tint. It
 * registers itself with util's handler list while it still has growing to do, and onHandle then
 * advances growth, seedling timers and falling each tick. fellTree takes health down and starts
 * either a short lean or a full fall, and the fall ends in onHandle by spawning two ObjectLog
 * resources and removing the tree. draw adds wind sway and hit-distance data for touch events, and
 * save and load round-trip the state as XML.
 */
package hma.kingdomcraft.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.XmlRapidParser;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkManager;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Human;

import java.util.ArrayList;

/**
 * grow counts the seedling rounds still to come; plantSeed is the Util.TIME at which to try
 * planting, or -1 when none is pending.
 */
public class ObjectTree extends ChunkObject implements GL2Input.GL2InputEventHandler, Util.BackgroundHandler {
    private float rotateX = 0, rotateY = 0, rotateZ = 0;
    public float scale = 1, maxScale = 1;
    private float windX = 0, windDir = 0;
    private GL2Vector cDiffuse = new GL2Vector(1, 1, 1);
    public GL2Vector forestCentre = null;
    public float health = 1;
    private int grow = 0;
    private float drop = 0;
    private long plantSeed = -1;

    public ObjectTree(Util util) {
        super(util);
    }

    public ObjectTree(Util util, long worldX, long worldY, long z, float minScale, GL2Vector forestCentre) {
        super(util);
        object = util.getObject("tree.obj",null);
        object.action = 1;
        object.priority = 1;

        // With z of -1, the column is scanned down from 31 and the tree sits one cell above the
        // first non-zero cell; if none is found the loop ends with z at 0.
        if(z == -1) {//Detect where we are allowed to place the tree
            for(z = 31; z > 0; z--) {
                if(util.chunks.globalGet(worldX,worldY,z) != 0) {
                    z = z + 1;
                    break;
                }
            }
        }

        util.chunks.globalSetObject(worldX, worldY, z, this);

        if(forestCentre == null) {
            this.forestCentre = this.getGlobalVector().clone();
        } else {
            this.forestCentre = forestCentre;
        }

        //Random scale and rotation
        rotateZ = (float) Math.random() * 360;
        rotateX = (float) Math.random() * 20 - 10;
        // With minScale 0 the scale falls in [0.1, 0.4); grow is then 2 below 0.3 and 1 otherwise,
        // so smaller trees plant more seedlings later.
        scale = 0.1f + minScale + (float) (Math.random() * 0.3f);

        if(scale < 0.3f) {
            grow = 2;
        }else if(scale < 0.5f) {
            grow = 1;
        }else {
            grow = 0;
        }

        // maxScale lands in [0.8, 1.8) and is raised to scale if needed, so growth never has to
        // shrink the tree.
        maxScale = 0.5f + (float)(Math.random() + 0.3f);

        if(maxScale < scale) {
            maxScale = scale;
        }

        cDiffuse.y = 0.6f + (float) (Math.random() * 0.6f);

        windDir = Math.random() > 0.5 ? 0.06f : -0.06f;
        windX = (float) (Math.random() * 10) - 5;

        //Plant seedlings
        if(minScale > 0.3f) {
            // Each step makes a seedling 0.4 smaller; minScale 1.0 gives seedlings of about 0.6
            // and 0.2, and the 0.6 one plants its own 0.2 seedling.
            for(float seedage = minScale - 0.4f;seedage > 0;seedage-=0.4f) {
                plantSeedling(util,seedage);
            }
        }

        if(scale < maxScale) {
            util.handlerRegister(this);
        }
    }

    public boolean fellTree(Util util, Human lumberSmith) {
        // Starting from 1, the hits leave 0.66, then 0.32, then -0.02, so the third hit fells the
        // tree.
        health -= 0.34f;

        if(lumberSmith != null) {
            GL2Vector hv = lumberSmith.getGlobalVector();
            GL2Vector lv = this.getGlobalVector();

            // The fall heading is turned to the angle from tree to worker, less 90 degrees, plus
            // up to 20 degrees either way.
            rotateZ = GL2Vector.getAngle(lv.x, hv.x, lv.y, hv.y) - 90 + (float)(Math.random() * 40) - 20;
            rotateX = 0;
        }

        // Health is clamped to exactly 0 because onHandle tests health == 0 to run the fall; drop
        // starts tiny and grows by 10% per tick.
        if(health < 0) {
            drop = 0.01f;
            windDir = 0;
            rotateY = 0;
            rotateX = 0;
            health = 0;

            util.handlerRegister(this);
        } else {
            // A hit that does not fell the tree sets a 10-degree lean, which onHandle takes back
            // by 0.5 per tick over 20 ticks.
            drop = 10;
            rotateX =  10;
            util.handlerRegister(this);
        }

        return health <= 0;
    }

    public void draw(Util util) {
        // A tree is skipped only when it is both small and far from the camera.
        if(scale < 0.5f && camDistance > 15) {//Do not draw distant small trees to save processing power
            return;
        }

        int mDayLight = GLES20.glGetUniformLocation(util.activeProgram, "dayLight");
        // The daylight uniform is tinted by this tree's colour for its draw and set back to plain
        // daylight at the end so later objects are not tinted.
        GLES20.glUniform4f(mDayLight, cDiffuse.x * util.dayLight.x, cDiffuse.y * util.dayLight.y, cDiffuse.z * util.dayLight.z, 1);

        util.matrixPush();

        Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, (z * Chunk.VOXEL_SIZE) - 0.03f);

        if(rotateZ != 0) {
            Matrix.rotateM(util.activeMatrix, 0, rotateZ, 0, 0, 1);
        }

        if(rotateY != 0) {
            Matrix.rotateM(util.activeMatrix, 0, rotateY, 0, 1, 0);
        }

        // Sway advances once per frame by windDir and reverses once windX leaves [-5, 5], so its
        // speed follows the frame rate.
        windX += windDir;

        if(windX < -5 || windX > 5) {
            windDir *= -1;
        }

        Matrix.rotateM(util.activeMatrix, 0, rotateX + windX, 1, 0, 0);

        if(scale != 1) {
            Matrix.scaleM(util.activeMatrix, 0, scale, scale, scale);
        }

        object.parentClass = this;

        if(object.draw(util)) {//if mouse is touching tree.
            for(GL2Input.GestureEvent g : util.input.registeredEvents) {
                if(g.parentClass == null || !g.parentClass.equals(this)) {
                    continue;
                }

                GL2Vector [] ray = GL2HitTesting.getRay(util.input.activeMotion.x1,  util.input.activeMotion.y1, util.activeMatrix, util.matProjection, util.SCREEN_WIDTH, util.SCREEN_HEIGHT);
                // Both the ray origin and the hit position are multiplied by scale, so the squared
                // distance stored in g.distance is measured at the tree's drawn size; only the
                // first event owned by this tree is updated.
                ray[0].multiply(scale);
                g.hitPos.multiply(scale);

                g.distance = GL2Vector.lengthSquared(ray[0], g.hitPos);
                break;
            }
        }

        util.matrixPop();

        GLES20.glUniform4f(mDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z, 1);
    }

    public boolean onTouch3d(Util util, GL2Input.GestureEvent g) {
        return false;
    }

    public void onHandle(Util util, float msLast) {
        // Falling: the tilt step grows 10% per tick from 0.01, and once the tree passes 90 degrees
        // two logs two cells apart replace it.
        if(health == 0) {
            drop *= 1.1f;
            rotateX += drop;

            if(rotateX > 90) {
                GL2Vector v = getGlobalVector();
                ObjectLog l = new ObjectLog(util, v.x, v.y, v.z, 90,0,false);
                ObjectLog m = new ObjectLog(util, 2 + v.x, v.y, v.z, 90,0,false);
                l.allowTouch = true;
                m.allowTouch = true;
                util.resources.add(l);
                util.resources.add(m);
                util.handlerRemove(this);
                remove(util);
            }
        }else if(drop != 0) {
            // Leaning: drop and rotateX fall together by 0.5 per tick, so the tree comes upright
            // as drop reaches 0.
            drop -= 0.5f;
            rotateX -= 0.5f;
            if(drop < 0) {
                drop = 0;
            }
        }

        // While a planting is pending, growth is paused, because the growth branch runs only when
        // plantSeed is -1.
        if(plantSeed != -1) {
            if(plantSeed < Util.TIME) {
                if(plantSeedling(util,0)) {
                    plantSeed = -1;
                }else {//Try again in about 5 seconds
                    plantSeed = Util.TIME + 5000;
                }
            }
        }else if(scale != maxScale) {
            // While util.rapidForest holds a future time, growth is 0.05 per tick; once it has
            // passed it is reset to -1, and normal growth of 0.0001 per tick needs 9000 ticks to
            // go from 0.1 to 1.0.
            if(util.rapidForest != -1) {
                if(util.rapidForest < Util.TIME) {
                    util.rapidForest = -1;
                }

                scale += 0.05f;
            }else {
                scale += 0.0001f;
            }

            if(scale > maxScale) {
                scale = maxScale;

                if(health > 0) {//Don't unregister if already registered for fallen logic.
                    util.handlerRemove(this);
                }
            }else if((grow == 2 && scale >= 0.5f) || (grow == 1 && scale >= 0.8f)) {
                grow--;
                plantSeed = Util.TIME + 5000;
            }
        }
    }

    public boolean plantSeedling(Util util,float biggerThan) {
        GL2Vector v = getGlobalVector();

        // Planting is refused when more than 3 trees are found within a radius of 4 of this tree.
        ArrayList<ChunkObject> trees = util.chunks.globalGetObjects(Math.round(v.x),Math.round(v.y),Math.round(v.z),4,new ChunkManager.ObjectFilter() {
            public boolean filter(ChunkObject ob) {
                return (ob instanceof ObjectTree);
            }
        });

        if(trees.size() > 3) {
            return false;
        }

        int dx = 0, dy = 0;

        // Each offset is drawn from -5 to 1 until their Manhattan sum is at least 4, so a seedling
        // never lands right beside its parent.
        while(Math.abs(dx) + Math.abs(dy) < 4.0f) {
            dx = ((int)(Math.random() * 7)) - 5;
            dy = ((int)(Math.random() * 7)) - 5;
        }

        // Seedlings must stay within a Manhattan distance of 5 from the forest centre, which keeps
        // a forest from spreading without limit.
        if(forestCentre != null && (Math.abs((v.x + dx) - forestCentre.x) + Math.abs((v.y + dy) - forestCentre.y)) > 5) {
            return false;
        }

        // Scan down from 31 for the top non-empty cell. newz stays -1 when the column is empty
        // or off the map (globalGet gives -1 there).
        long newz = -1;
        v.z = 31;

        while(v.z > 0 && newz == -1) {
            if(util.chunks.globalGet((long)v.x + dx, (long)v.y + dy,(long)v.z) > 0) {
                newz = (long)v.z + 1;
            }
            v.z--;
        }

        // Seedlings need ground above height 7 and a target cell with no object; the new tree
        // places and registers itself in its constructor.
        if(newz > 7 && util.chunks.globalGetObjects(Math.round(v.x + dx),Math.round(v.y + dy),newz) == null) {
            new ObjectTree(util,(long)v.x + dx, (long)v.y + dy,newz,biggerThan,this.forestCentre);
            return true;
        }

        return false;
    }

    public void save(Util util, SaveSystem save) throws Exception {
        // Attributes come first, then the colour and optional forest centre children, then the
        // base class data, all inside one objecttree element.
        save.writeData("<objecttree rotatex='" + rotateX + "' rotatey='" + rotateY + "' rotatez='" + rotateZ + "' scale='" + scale + "' maxscale='" + maxScale + "' windx='" + windX + "' winddir='" + windDir + "' health='" + health + "' grow='" + grow + "' drop='" + drop + "' >");
        save.writeData("<cdiffuse>" + cDiffuse.toString() + "</cdiffuse>");

        if(forestCentre != null) {
            save.writeData("<forestcentre>" + forestCentre.toString() + "</forestcentre>");
        }

        super.save(util,save);
        save.writeData("</objecttree>");
    }

    public void load(Util util, SaveSystem save, XmlRapidParser.Node root) throws Exception {
        // Every attribute must be present, since Float.parseFloat and Integer.parseInt throw on
        // null.
        rotateX = Float.parseFloat(root.getAttributes().get("rotatex")); rotateY = Float.parseFloat(root.getAttributes().get("rotatey"));
        rotateZ = Float.parseFloat(root.getAttributes().get("rotatez")); scale = Float.parseFloat(root.getAttributes().get("scale"));
        maxScale = Float.parseFloat(root.getAttributes().get("maxscale")); windX = Float.parseFloat(root.getAttributes().get("windx"));
        windDir = Float.parseFloat(root.getAttributes().get("winddir")); health = Float.parseFloat(root.getAttributes().get("health"));
        drop = Float.parseFloat(root.getAttributes().get("drop")); grow = Integer.parseInt(root.getAttributes().get("grow"));

        ArrayList<XmlRapidParser.Node> c = root.children;
        int n = c.size();
        for(int i = 0;i < n;i++) {
            XmlRapidParser.Node sub = c.get(i);

            switch(sub.name) {
                case "cdiffuse":
                    cDiffuse = new GL2Vector(sub.value);
                    break;

                case "forestcentre":
                    forestCentre = new GL2Vector(sub.value);
                    break;
            }
        }

        super.load(util, save, root);

        // The model is fetched again after super.load, so these flags are set on the object that
        // is kept.
        object = util.getObject("tree.obj",null);
        object.action = 1;
        object.priority = 10;

        // Growth resumes for trees still below maxScale, and a lean or a fall (drop not 0) goes on.
        if(scale < maxScale || drop != 0) { util.handlerRegister(this); }
    }
}

/*
 * Models a work site on the voxel grid that a group of Human workers is tied to, in either
 * lumberjack or mine mode. Both constructors go through init, which registers the site in
 * util.workplaces and looks up the area ring, axe and hammer sub-models. createMineEntrance
 * switches the site to mine mode, builds a log-framed entrance whose layout depends on the site's
 * rotation, and swaps in the mine model. Saved worker ids are kept by load and turned into Human
 * references only when postLoad runs. draw spins the area ring and animates the tool for the
 * current mode, and vectorInArea tests whether a point lies within workRadious.
 */
package hma.kingdomcraft.objects;

import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Human;

import java.util.ArrayList;

public class ObjectWorkplace extends ChunkObject {
    public static final int _LUMBERJACK = 1,_MINE = 2;
    public ArrayList<Human> workForce = new ArrayList<Human>();
    /**
     * Holds worker ids from load until postLoad resolves them; null when there is nothing to
     * resolve.
     */
    private ArrayList<Long> tmpWorkForceLoader = null;
    /**
     * Sets both the reach of vectorInArea and the drawn size of the area ring.
     */
    public int workRadious = 7;
    /**
     * rotateZ is the area ring's spin angle, separate from the inherited rotate that orients the
     * mine; rotateAxe is the axe swing or hammer spin.
     */
    private float rotateZ = 0,rotateAxe = 0;
    public int workType = _LUMBERJACK; //Workplace mode - 1: lumberjack, 2: mine
    private GL2Object workarea, axe, hammer;

    public ObjectWorkplace(Util util) {
        super(util);
        init(util);
    }

    public ObjectWorkplace(Util util, double worldX,double worldY,double worldZ) {
        super(util);
        init(util);
        util.chunks.globalSetObject(worldX, worldY, worldZ, this);
    }

    public void createMineEntrance(Util util) {
        workType = _MINE;

        GL2Vector v = getGlobalVector();
        long x = Math.round(v.x);
        long y = Math.round(v.y);
        long z = Math.round(v.z);

        // The local rotateZ hides the field and reads the orientation from the inherited rotate;
        // only 0, 90, 180 and 270 build an entrance, and any other angle changes the model without
        // touching the terrain.
        float rotateZ = (rotate == null ? 0 : rotate.z);

        if(rotateZ == 0) {
            // At 0 degrees the pillars stand at x-2 and x+1 on row y-2, with two logs stacked at z
            // and z+2, and a lintel log at z+3; each log records this site's id in mineId.
            new ObjectLog(util,x - 2,y - 2,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,x - 2,y - 2,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,1 + x,y - 2,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,1 + x,y - 2,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,x,y - 2,3 + z, 90, 270,false).mineId = this.objectId;

            // Each pillar column is filled with value 127 for four cells from z up, and the two
            // lintel cells get 127 too; the row one step inward gets value 10 in the same shape.
            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 2,y - 2,i + z,(byte) 127);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,1 + x,y - 2,i + z,(byte) 127);
            }

            util.chunks.globalSet(util,x,y - 2,z + 3,(byte) 127);
            util.chunks.globalSet(util,x - 1,y - 2,3 + z,(byte) 127);


            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 2,y - 1,i + z,(byte) 10);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,1 + x,y - 1,i + z,(byte) 10);
            }

            util.chunks.globalSet(util,x,y - 1,z + 3,(byte) 10);
            util.chunks.globalSet(util,x - 1,y - 1,3 + z,(byte) 10);
        }else if(rotateZ == 180) {
            // The 180-degree layout mirrors the 0-degree one on row y+2, with pillars at x-1 and
            // x+2 and the inward row at y+1.
            new ObjectLog(util,x - 1,2 + y,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,x - 1,2 + y,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,2 + x,2 + y,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,2 + x,2 + y,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,1 + x,2 + y,3 + z, 90, 270,false).mineId = this.objectId;

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 1,2 + y,i + z,(byte) 127);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,2 + x,2 + y,i + z,(byte) 127);
            }

            util.chunks.globalSet(util,1 + x,2 + y,3 + z,(byte) 127);
            util.chunks.globalSet(util,x,2 + y,z + 3,(byte) 127);


            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 1,1 + y,i + z,(byte) 10);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,2 + x,1 + y,i + z,(byte) 10);
            }

            util.chunks.globalSet(util,1 + x,1 + y,3 + z,(byte) 10);
            util.chunks.globalSet(util,x,1 + y,z + 3,(byte) 10);
        }else if(rotateZ == 270) {
            // At 270 degrees the frame turns to column x+2, with pillars at y-1 and y+2, and the
            // inward column is x+1.
            new ObjectLog(util,2 + x,y - 1,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,2 + x,y - 1,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,2 + x,2 + y,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,2 + x,2 + y,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,2 + x,1 + y,3 + z, 90, 0,false).mineId = this.objectId;

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,2 + x,y - 1,i + z,(byte) 127);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,2 + x,2 + y,i + z,(byte) 127);
            }

            util.chunks.globalSet(util,2 + x,1 + y,3 + z,(byte) 127);
            util.chunks.globalSet(util,2 + x,y,z + 3,(byte) 127);


            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,1 + x,y - 1,i + z,(byte) 10);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,1 + x,2 + y,i + z,(byte) 10);
            }

            util.chunks.globalSet(util,1 + x,1 + y,3 + z,(byte) 10);
            util.chunks.globalSet(util,1 + x,y,z + 3,(byte) 10);
        }else if(rotateZ == 90) {
            // At 90 degrees the frame sits on column x-2, with pillars at y-2 and y+1, and the
            // inward column is x-1.
            new ObjectLog(util,x - 2,y - 2,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,x - 2,y - 2,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,x - 2,1 + y,z, 0, 0,false).mineId = this.objectId;
            new ObjectLog(util,x - 2,1 + y,2 + z, 0, 0,false).mineId = this.objectId;

            new ObjectLog(util,x - 2,y,3 + z, 90, 0,false).mineId = this.objectId;

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 2,y - 2,i + z,(byte) 127);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 2,1 + y,i + z,(byte) 127);
            }

            util.chunks.globalSet(util,x - 2,y - 1,3 + z,(byte) 127);
            util.chunks.globalSet(util,x - 2,y,z + 3,(byte) 127);


            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 1,y - 2,i + z,(byte) 10);
            }

            for(int i = 0;i < 4;i++) {
                util.chunks.globalSet(util,x - 1,1 + y,i + z,(byte) 10);
            }

            util.chunks.globalSet(util,x - 1,y - 1,3 + z,(byte) 10);
            util.chunks.globalSet(util,x - 1,y,z + 3,(byte) 10);
        }

        object = util.getObject("mine.obj",null);
        object.action = 1;
        object.priority = 10;

        // The mine model gets a zero rotation of its own; draw assigns the site's rotate to it
        // only while drawing.
        this.object.rotate = new GL2Vector(0, 0, 0);

        // The site is placed again at its rounded position now that it carries the mine model.
        util.chunks.globalSetObject(x, y, z, this);
    }

    public void postLoad(Util util) {
        if(tmpWorkForceLoader != null) {
            for(int i = 0;i < tmpWorkForceLoader.size();i++) {
                long objid = tmpWorkForceLoader.get(i);

                ChunkObject p = util.chunks.getChunkObject(objid);

                // Each id that resolves to a Human joins the work force and gets a back-reference;
                // any other result is logged and skipped.
                if(p != null && p instanceof Human) {
                    workForce.add((Human)p);
                    ((Human)p).taskWorkplace = this;
                }else {
                    Log.e("ObjectWorkplace","Unable to find object: " + objid);
                }
            }

            // The list is cleared so a second postLoad call adds nothing twice.
            tmpWorkForceLoader = null;
        }
    }

    /**
     * Both constructors register the workplace in util.workplaces, and remove() takes it out.
     */
    private void init(Util util) {
        util.workplaces.add(this);

        this.object = util.getObject("workplace.obj","workplace");

        this.workarea = this.object.getObject("area");
        // Fresh rotate and scale vectors let draw write into them on every frame.
        this.workarea.rotate = new GL2Vector();
        this.workarea.scale = new GL2Vector();

        this.axe = this.object.getObject("axe");
        this.axe.rotate = new GL2Vector();
        this.axe.centre = this.axe.data[0].center.clone();
        this.axe.action = 1;
        this.axe.priority = 10;

        this.hammer = this.object.getObject("hammer");
        this.hammer.rotate = new GL2Vector();
        this.hammer.action = 1;
        this.hammer.priority = 10;
    }

    public void draw(Util util) {
        // The ring turns one degree per frame and goes back to 0 after passing 360.
        if((rotateZ += 1) > 360) {
            rotateZ = 0;
        }

        workarea.rotate.z = rotateZ;
        // The ring is scaled from the radius; the default 7 gives 3.15 on both axes.
        workarea.scale.set(0.45f * workRadious, 0.45f * workRadious, 1);

        util.matrixPush();

        Matrix.translateM(util.activeMatrix, 0, x * Chunk.VOXEL_SIZE, y * Chunk.VOXEL_SIZE, z * Chunk.VOXEL_SIZE);

        if(workType == _MINE) {
            // In mine mode the hammer spins through a full turn; the angle is set after the draw,
            // so the new angle shows on the next frame.
            if((rotateAxe += 1) > 360) {
                rotateAxe = rotateAxe - 360;
            }

            hammer.parentClass = this;
            hammer.draw(util);
            hammer.rotate.z = rotateAxe;
        }else {
            // In lumberjack mode the axe swings from 0 up to 30 degrees and snaps back to 0.
            if((rotateAxe += 1) > 30) {
                rotateAxe = 0;
            }

            axe.rotate.x = rotateAxe;
            axe.parentClass = this;
            axe.draw(util);
        }

        // The work area ring is drawn only while the site is selected.
        if(selected) {
            workarea.draw(util);
        }

        if(workType == _MINE) {
            object.parentClass = this;
            // The site's rotation is lent to the mine model for this draw and then cleared.
            object.rotate = rotate;
            object.draw(util);
            object.rotate = null;
        }

        util.matrixPop();
    }

    public boolean vectorInArea(GL2Vector ov) {
        GL2Vector lv = getGlobalVector();

        // Each axis difference is cut to a whole number and z is ignored; for differences of 3.7
        // and 4.2 the sum is 3 + 4 = 7, which is inside the default radius.
        int dx = (int)Math.abs(ov.x - lv.x);
        int dy = (int)Math.abs(ov.y - lv.y);

        if(dx + dy > workRadious) {
            return false;
        }

        return true;
    }

    public void save(Util util,SaveSystem save) throws Exception {
        // Only the z part of rotate is saved, as 0 when there is no rotation; each worker is
        // written as a child element holding its id.
        save.writeData("<objectworkplace rotate='" + (rotate == null ? 0 : rotate.z) + "' rotatez='" + rotateZ + "' rotateaxe='" + rotateAxe + "' workradious='" + workRadious + "' worktype='" + workType + "'>");

        for(int i = 0,n = workForce.size();i < n;i++) {
            save.writeData("<workforce id='" + workForce.get(i).objectId + "' />");
        }

        super.save(util,save);
        save.writeData("</objectworkplace>");
    }

    public void load(Util util,SaveSystem save,XmlRapidParser.Node root) throws Exception {
        rotateZ = Float.parseFloat(root.getAttributes().get("rotatez"));
        rotateAxe = Float.parseFloat(root.getAttributes().get("rotateaxe"));
        workRadious = Integer.parseInt(root.getAttributes().get("workradious"));
        workType = Integer.parseInt(root.getAttributes().get("worktype"));
        float rotate = Float.parseFloat(root.getAttributes().get("rotate"));

        // A saved rotation of 0 leaves rotate as it was, which matches how save writes a missing
        // rotation.
        if(rotate != 0) {
            this.rotate = new GL2Vector(0,0,rotate);
        }

        ArrayList<XmlRapidParser.Node> c = root.children;
        int n = c.size();
        for(int i = 0;i < n;i++) {
            XmlRapidParser.Node sub = c.get(i);

            switch(sub.name) {
                case "workforce":
                    // Ids are only collected here; postLoad looks them up through util.chunks.
                    if(tmpWorkForceLoader == null) {
                        tmpWorkForceLoader = new ArrayList<Long>();
                    }
                    tmpWorkForceLoader.add(Long.parseLong(sub.getAttributes().get("id")));
                    break;
            }
        }

        super.load(util, save, root);

        //Restore the mine model flags
        if(object != null) {
            if(workType == _MINE) {
                object.action = 1;
                object.priority = 10;
            }
        }
    }

    public void remove(Util util) {
        // The site leaves util.workplaces before the base class removes it, which undoes the
        // registration made in init.
        util.workplaces.remove(this);
        super.remove(util);
    }
}

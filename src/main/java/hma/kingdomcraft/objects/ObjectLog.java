/*
 * A log placed either at a given height on a platform or dropped onto terrain. The placing
 * constructor scans down from two voxels above z to the first solid voxel. For a leaning log
 * (rotateX 90), it also scans the neighbouring cell chosen from rotateY and rests on the higher of
 * the two surfaces. draw links a ground log to a nearby mine workplace the first time one is
 * found, applies translation and X/Y/Z rotations, and makes the log touchable only when allowTouch
 * is set or a mine is linked. save and load keep the rotation, the flags and mineId; loaded loose
 * logs rejoin util.resources, and remove takes them out.
 */
package hma.kingdomcraft.objects;

import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.Chunk;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;

public class ObjectLog extends ChunkObject {

  public float rotateX = 0;
  public float rotateY = 0;
  public float rotateZ = 0;
  public boolean allowTouch = false;
  public boolean onPlatform = false;
  public long mineId = -1;

  public ObjectLog(Util util) {
    super(util);
    this.object=util.getObject("log.obj", null);
  }

  public ObjectLog(Util util, float x,float y,float z, float rotateX, float rotateY, boolean placeOnPlatform){
    super(util);
    this.object=util.getObject("log.obj", null);
    this.object.priority=10;
    this.rotateX=rotateX;this.rotateY=rotateY;
    this.onPlatform=placeOnPlatform;

    // The neighbour offset comes from rotateY sectors. For example, 10 gives oy=-1, 90 gives ox=1,
    // 180 gives oy=1 and 300 gives ox=-1.
    int ox =0, oy=0;
    if(rotateX==90){
      if(rotateY>345 || rotateY<=45){
        oy=-1;
      }else if(rotateY>45 && rotateY<=135){
        ox=1;
      }else if(rotateY>135 && rotateY<=225){
        oy=1;
      }else{
        ox=-1;
      }
    }

    // Offsets are relative to Math.round(z), and each scan stops at a solid voxel or at height 0.
    // For example, z=5 becomes 7. Voxel 6 is empty and voxel 5 is solid, so checkZ ends at -2 and
    // z becomes 6, just above the ground.
    long checkZ=-1;
    long checkZ2=-1;
    if(!placeOnPlatform){
      z+=2; // start above the ground, then scan down to the first solid block
      // these spiky bits deal with leaning logs that should follow the contour of the land a bit more
      while((Math.round(z)+checkZ)>=0 && util.chunks.globalGet(Math.round(x), Math.round(y), Math.round(z)+checkZ)==0){
        checkZ--;
      }
      if(ox!=0||oy!=0){
        while((Math.round(z)+checkZ2)>=0 && util.chunks.globalGet(
          Math.round(ox+x), Math.round(oy+y), Math.round(z)+checkZ2)==0){
          checkZ2--;
        }
        // The less negative offset is the higher ground, so the leaning log rests on whichever
        // cell stands taller.
        if(checkZ2>checkZ)checkZ=checkZ2;
      }
      z+=(checkZ+1);
    }

    util.chunks.globalSetObject(x,y,z,this);
  }

  public void draw(Util util){
    if(this.visible && this.object!=null){
      // Only loose ground logs search for a mine, and the search stops once mineId is set. If
      // several mines score below 150, the last one in util.workplaces wins.
      if(!this.onPlatform && !this.allowTouch && this.mineId==-1){
        // check if we need to add mine id
        GL2Vector v = this.getGlobalVector();
        for(ObjectWorkplace item : util.workplaces){
          if(item.workType==ObjectWorkplace._MINE){
            Log.e("try", v.toString()+":"+item.getGlobalVector().toString());
            float dist = GL2Vector.lengthSquared(v, item.getGlobalVector());
            Log.e("dist", ""+dist);
            if(dist<150){
              Log.w("ObjectLog", "Found workplace");
              this.mineId=item.objectId;
            }
          }
        }
      }
      util.matrixPush();
      // Chunk coordinates are scaled by VOXEL_SIZE. The rotations are applied in X, Y, Z order,
      // and a zero angle is skipped.
      Matrix.translateM(util.activeMatrix, 0, this.x*Chunk.VOXEL_SIZE, this.y*Chunk.VOXEL_SIZE, this.z*Chunk.VOXEL_SIZE);
      if(this.rotateX!=0)Matrix.rotateM(util.activeMatrix, 0, this.rotateX, 1, 0, 0);
      if(this.rotateY!=0)Matrix.rotateM(util.activeMatrix, 0, this.rotateY, 0, 1, 0);
      if(this.rotateZ!=0)Matrix.rotateM(util.activeMatrix, 0, this.rotateZ, 0, 0, 1);
      // Logs that are neither loose nor linked to a mine get Integer.MIN_VALUE instead of the
      // touchable action 1.
      this.object.action = this.allowTouch || this.mineId!=-1 ? 1 : Integer.MIN_VALUE;
      this.object.parentClass=this;
      this.object.draw(util);
      util.matrixPop();
    }
  }

  public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
    this.rotateX = Float.parseFloat(node.getAttributes().get("rotatex"));
    this.rotateY = Float.parseFloat(node.getAttributes().get("rotatey"));
    this.rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
		this.allowTouch = Boolean.parseBoolean(node.getAttributes().get("allowtouch"));
		this.onPlatform = Boolean.parseBoolean(node.getAttributes().get("onplatform"));
		// A missing mineid attribute leaves mineId at -1, so the draw-time search runs again.
		String id = node.getAttributes().get("mineid");
		if(id!=null){
		  this.mineId = Long.parseLong(id);
		}
    super.load(util, save, node);
    // A loose log is one of util.resources, as when it was dropped or felled.
    if(this.allowTouch)util.resources.add(this);
  }

  @Override
  public void save(Util util, SaveSystem save) throws Exception {
    save.writeData("<objectlog rotatex='"+this.rotateX+"' rotatey='"+this.rotateY+"' rotatez='"+this.rotateZ+"' allowtouch='"+this.allowTouch+"' onplatform='"+this.onPlatform+"' mineid='"+this.mineId+"'>");
    super.save(util,save);
    save.writeData("</objectlog>");
  }

  @Override
  public void remove(Util util){
    super.remove(util);
    // Keeps util.resources in step with load, which added loose logs to it.
    util.resources.remove(this);
  }
}

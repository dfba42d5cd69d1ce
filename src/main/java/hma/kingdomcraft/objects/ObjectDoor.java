/*
 * A door that swings open while a Human or Warrior is near it. The constructor registers the door
 * as a background handler. Every 250 ms of util.TIME, onHandle asks the chunk manager for nearby
 * objects at the door's rounded position, passing 2 and the door itself as the ObjectFilter. It
 * flips doorOpen and plays the door sound only when the result differs from the current state.
 * draw turns that state into an extra 96 degrees of Z rotation. Only rotateZ is saved.
 */
package hma.kingdomcraft.objects;

import hma.XmlRapidParser;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.ChunkManager;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Warrior;

import java.util.ArrayList;

public class ObjectDoor extends ChunkObject implements GL2Input.GL2InputEventHandler, Util.BackgroundHandler, ChunkManager.ObjectFilter {
  public float rotateZ = 0;
  private boolean doorOpen = false;
  /**
   * The value -1 lets the first onHandle check run at once, because any non-negative util.TIME is
   * greater.
   */
  private long delay = -1;

  public ObjectDoor(Util util) {
    super(util);
    this.object=util.getObject("door.obj", null);
    this.object.rotate = new GL2Vector();
    util.handlerRegister(this);
  }

  public void draw(Util util) {
    if(this.object.rotate==null)this.object.rotate = new GL2Vector();
    // For example, rotateZ 90 draws at 90 when closed and at 186 when open.
    this.object.rotate.z = rotateZ + (doorOpen ? 96 : 0);
    super.draw(util);
  }

  public boolean onTouch3d(Util util, GL2Input.GestureEvent event){
    return false;
  }

  public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
    this.rotateZ = Float.parseFloat(node.getAttributes().get("rotatez"));
    super.load(util, save, node);
  }

  public void save(Util util, SaveSystem save) throws Exception {
    save.writeData("<objectdoor rotatez='"+this.rotateZ+"'>");
    super.save(util,save);
    save.writeData("</objectdoor>");
  }

  @Override
  public void onHandle(Util util, float elapsed) {
    if(this.delay < util.TIME){
      // A door with no parent is no longer in the world, so it stops polling by removing its own
      // handler.
      if(this.parent==null){
        util.handlerRemove(this);
      }else{
        this.delay = util.TIME + 250;
        // check for any humans near door, and open/close
        GL2Vector pos = this.getGlobalVector();
        ArrayList<ChunkObject> objs=util.chunks.globalGetObjects(Math.round(pos.x), Math.round(pos.y), (int)pos.z, 2, this);
        // The sound plays only on a change, so people standing in the doorway do not replay it
        // every 250 ms.
        if((objs.size()>0)!=this.doorOpen){
          this.doorOpen = objs.size()>0;
          util.sound.playSound(util, this, R.raw.dooropenclose, 80);
        }
      }
    }
  }

  @Override
  public boolean filter(ChunkObject obj) {
    // Only humans and warriors count for opening, so other creatures and objects do not trigger
    // the door.
    return (obj instanceof Human || obj instanceof Warrior);
  }
}

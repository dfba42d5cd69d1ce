/*
 * A building that homes creatures and refills itself with new humans. Its capacity is
 * _maxResidents: 3 for house.obj, 0 for other models unless a save sets it. init claims homeless
 * humans, then homeless warriors, from util. If the house is still short, init registers it as a
 * background handler, and onHandle spawns one Human every 5000 ms until the house is full, then
 * unregisters. util.houseCount is shared: both constructors raise it and remove lowers it. A tap
 * toggles selection, and HousePopup lists the residents with camera go-to buttons.
 */
package hma.kingdomcraft.objects;

import android.opengl.GLES20;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Layout;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.kingdomcraft.ChunkObject;
import hma.kingdomcraft.IntRenderScreen;
import hma.kingdomcraft.R;
import hma.kingdomcraft.SaveSystem;
import hma.kingdomcraft.Util;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Warrior;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class ObjectHouse extends IntChunkObjectSubGrid implements GL2Input.GL2InputEventHandler, Util.BackgroundHandler {

  private int _maxResidents=0;
  /**
   * Holds the object ids of the residents, or null when there are none; init never leaves a
   * zero-length array.
   */
  private long[] _residents=null;
  private GL2VectorAni selColor = null;
  /**
   * The value -1 means no spawn is scheduled yet; onHandle sets it on its first call.
   */
  private long nextBirth = -1;
  private ParticleObject smoke = null;
  /**
   * Set through setSpawnPos. onHandle dereferences it, so it must be set before a spawn falls due.
   */
  private GL2Vector spawnPos=null;

  /**
   * This path counts the house but sends no achievement. load calls init later.
   */
  public ObjectHouse(Util util) {
    super(util);
    util.houseCount++;
  }

  public ObjectHouse(Util util, GL2Object obj, int rotate90) {
    super(util);
    this.object = util.getObject(obj.filename, null);
    this.rotate = new GL2Vector();
    // A rotate90 of 1 to 3 gives 90, 180 or 270 degrees; any other value leaves the house
    // unrotated.
    if(rotate90>0 && rotate90<4)this.rotate.z = rotate90*90;
    if(this.object.filename.equals("house.obj")){
      this._maxResidents=3;
    }
    util.houseCount++;
    // The achievements use exact equality, so each one fires when the count reaches 5, 10 or 20
    // through this constructor.
    if(util.houseCount==5){
      util.sendAchievement(R.string.achievement_small_city, 0);
    }else if(util.houseCount==10){
      util.sendAchievement(R.string.achievement_medium_city, 0);
    }else if(util.houseCount==20){
      util.sendAchievement(R.string.achievement_large_city, 0);
    }
    this.init(util);
  }

  @Override
  void setSpawnPos(GL2Vector newPos){
    this.spawnPos=newPos;
  }

  @Override
  public boolean addDamage(Util util, Creature attack, float amount){
    boolean dead = super.addDamage(util, attack, amount);
    // Smoke is added only to a house that survives the hit and has dropped below 0.7 health.
    if(!dead && this.health<0.7f){
      this.setupSmoke(util);
    }
    return dead;
  }

  private void setupSmoke(Util util){
    // The smoke particle is created once and reused. Its delayTime shrinks with health: at 0.5
    // health it is 300, at 0.1 it is 60.
    if(!(this.health>=0.7f)){
      if(this.smoke==null){
        GL2Vector pos = this.getGlobalVector();
        this.smoke = new ParticleObject(util, ParticleObject._MODE_SMOKE);
        util.chunks.globalSetObject(Math.round(pos.x), Math.round(pos.y), (int)pos.z, this.smoke);
      }
      this.smoke.delayTime = (long)(600f * this.health);
    }
  }

  @Override
  public void remove(Util util){
    // The smoke lives in the chunks as a separate object, so it is removed together with the
    // house.
    if(this.smoke!=null)this.smoke.remove(util);
    super.remove(util);
    util.houseCount--;
  }

  /**
   * Replaces the first matching id only, and returns false when oldId is not a resident.
   */
  public boolean swopResidentId(long oldId, long newId){
    for(int i=0;i<this._residents.length;i++){
      if(this._residents[i]==oldId){
        this._residents[i]=newId;
        return true;
      }
    }
    return false;
  }

  private void init(Util util){
    this.object.action=1; //touchable
    this.object.priority = 1;
    // This name is what onTouch3d and HousePopup match against event.hitObjectName.
    this.object.objname = "building";
    // Existing ids are kept first. Homeless humans are then claimed in list order, then warriors,
    // each by setting objectHomeId. For example, with capacity 3, one loaded resident and two
    // homeless humans, both humans are claimed and no warrior is looked at.
    if(this._residents==null || this._residents.length < this._maxResidents){
      ArrayList<Long> residents = new ArrayList<Long>();
      int i;
      for(i=0;this._residents!=null && i<this._residents.length;i++){
        residents.add(this._residents[i]);
      }
      for(i=0;residents.size() < this._maxResidents && i<util.humans.size();i++){
        Human h = util.humans.get(i);
        if(h.objectHomeId == -1){
          h.objectHomeId = this.objectId;
          residents.add(h.objectId);
        }
      }
      for(i=0;residents.size() < this._maxResidents && i<util.warriors.size();i++){
        Warrior warrior = util.warriors.get(i);
        if(warrior.objectHomeId == -1){
          warrior.objectHomeId = this.objectId;
          residents.add(warrior.objectId);
        }
      }
      if(residents.size()>0){
        this._residents = new long[residents.size()];
        for(i=0;i<residents.size();i++){
          this._residents[i] = residents.get(i);
        }
      }else{
        this._residents=null;
      }
    }

    // Houses with zero capacity never register. The handler is only needed while there is room to
    // fill.
    if(this._maxResidents>0 && (this._residents==null || this._residents.length < this._maxResidents)){
      util.handlerRegister(this);
      Log.v("ObjectHouse.init()", "Not enough residents, handler registered for spawning residents.");
    }

    // Restores the smoke when a damaged house is rebuilt from a save.
    this.setupSmoke(util);
  }

  @Override
  public void onHandle(final Util util, float elapsed) {
    if(this._residents==null || this._residents.length < this._maxResidents){
      // The first call only schedules a birth 5000 ms ahead, so a house never spawns at once.
      if(this.nextBirth==-1)this.nextBirth = util.TIME + 5000;
      if(this.nextBirth < util.TIME){
        final Human h = new Human(util);
        h.objectHomeId = this.objectId;

        // The human appears at spawnPos and walks to spawnPos + (spawnPos - house position), one
        // step further out. For example, a house at (10,10,0) with spawnPos (11,10,0) sends it to
        // (12,10,0).
        GL2Vector to = this.spawnPos.clone();
        GL2Vector pos = GL2Vector.Subtract(this.spawnPos, this.getGlobalVector());
        pos.add(this.spawnPos);
        util.chunks.globalSetObject(to.x,to.y,to.z,h);
        h.task = "leavehouse";
        h.actionWalkTo(util, pos, false, new Creature.ActionCompleteListener(){
            public void onActionComplete(Util util, Creature obj, int action, boolean success, String reason) {
              // Clears the "leavehouse" task whether the walk succeeded or not.
              h.task=null;
            }});

        // Grows the id array by one and appends the newborn. A null array becomes a one-element
        // array.
        long residents[] = new long[(this._residents==null)?1:this._residents.length+1];
        for(int i=0;this._residents!=null&& i<this._residents.length;i++){
          residents[i]=this._residents[i];
        }
        residents[residents.length-1] = h.objectId;
        this._residents = residents;
        // Schedules the next birth; births repeat every 5000 ms until the length reaches
        // _maxResidents.
        this.nextBirth = util.TIME + 5000;

        util.sendAchievement(util.context.getString(R.string.achievement_king_of_men), 1);
      }
    }else{
      Log.v("ObjectHouse.onHandle()", "Handler no longer required, removing handler.");
      util.handlerRemove(this);
    }
  }

  public void draw(Util util){
    // A selected house gets an animated tint that is multiplied into the daylight uniform. The
    // uniform is reset to plain daylight after drawing.
    if(this.selected){
      if(this.selColor==null){
        this.selColor = new GL2VectorAni(0.8f,0.8f,0.8f);
        this.selColor.quickAniZ(0.8f, 0.8f, 2, 1, false, -1);
      }
      this.selColor.render();
      GLES20.glUniform4f(util.aDayLight, this.selColor.x*util.dayLight.x, this.selColor.y*util.dayLight.y, this.selColor.z*util.dayLight.z, 1);
    }
    // Assigned on every draw, so the shared model object always refers back to this house when it
    // is drawn.
    this.object.parentClass = this;
    super.draw(util);
    if(this.selected){
      GLES20.glUniform4f(util.aDayLight, util.dayLight.x, util.dayLight.y, util.dayLight.z, 1);
    }
  }

  public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
    this._maxResidents = Integer.parseInt(node.getAttributes().get("maxresidents"));
    String residents = node.getAttributes().get("residents");
    // The residents attribute is a comma list. The trailing comma written by save yields no extra
    // element, because split drops trailing empty strings.
    if(residents.length()==0){
      this._residents=null;
    }else{
      String[] p = residents.split(",");
      this._residents = new long[p.length];
      for(int i=0;i<p.length;i++){
        this._residents[i] = Long.parseLong(p[i]);
      }
    }
    super.load(util, save, node);
    // init runs after loading, so a house saved short of residents claims homeless creatures or
    // re-registers for births.
    this.init(util);
  }

  public void save(Util util, SaveSystem save) throws Exception {
    String residents="";
    for(int i=0;this._residents!=null && i<this._residents.length;i++){
      // Every id is followed by a comma, for example "12,15,". An empty string is written when
      // there are no residents.
      residents+=this._residents[i]+",";
    }
    save.writeData("<objecthouse maxresidents='"+this._maxResidents+"' residents='"+residents+"' >");
    super.save(util,save);
    save.writeData("</objecthouse>");
  }

  public boolean onTouch3d(Util util, GL2Input.GestureEvent event){
    boolean ret = false;
    // Touches are ignored while util.menu.newBluePrint is set.
    if(util.menu.newBluePrint==null){
      // While the popup is open, tapping the building rebuilds it and "back" is consumed. Any
      // other hit name returns false without handling.
      if(util.screen!=null && util.screen instanceof HousePopup){
        if(event.hitObjectName!=null){
          switch(event.hitObjectName){
            case "building":
              util.screen=new HousePopup(util);
              break;
            case "back":
              break;
            default: return ret;
          }
          ret=true;
        }
      }else if("building".equals(event.hitObjectName)){
        // Tapping the selected house deselects it. Tapping another house moves the selection, so
        // only one object stays selected.
        if(this.equals(util.selected)){
          util.selected.selected=false;
          util.selected=null;
        }else{
          if(util.selected!=null){
            util.selected.selected = false;
            util.selected=null;
          }
          selected=true;
          util.selected = this;
        }
        ret=true;
      }
    }
    return ret;
  }

  public void showInfoMenu(Util util){
    // Barracks and houses open the same popup; any other model opens nothing.
    if(this.object.filename.equals("barracks.obj")){
      util.screen = new HousePopup(util);
    }else if(this.object.filename.equals("house.obj")){
      util.screen = new HousePopup(util);
    }
  }

  /**
   * A sprite with a caption label sized from width and height. draw copies caption into the label
   * each frame, so later caption changes appear.
   */
  private static class ImageButton extends GL2Layout{
    public GL2Sprite image;
    private GL2Layout.Item label;
    public String caption="";
    public ImageButton(Util util, String key, String caption, float width, float height, String imageFile, FloatBuffer tb){
      super(null, 0, 0);

      this.image = GL2Sprite.CreateSprite(key, imageFile, GL2Sprite.getPlaneFanXY(-width/2,width/2,-height/2,height/2),tb,1,2);
      this.addItem(this.image);
      this.caption=caption;
      this.label = this.addItem(caption, 85);

      this.halfWidth=width/2;
      this.halfHeight=height/2;
      this.padding = 8 * util.GL_PER_DP2;
    }

    public void draw(Util util){
      this.label.object=this.caption;
      super.draw(util);
    }
  }

  private class HousePopup implements IntRenderScreen{
    private GL2Layout layBack;
    public HousePopup(Util util){
      this.onCreate(util, util.SCREEN_WIDTH, util.SCREEN_HEIGHT, false);
    }

    /**
     * Builds one row per resident: a type icon, the name and dates, and a "goto:<id>" button that
     * onTouch3d parses. Ids that no longer resolve to a chunk object are skipped. Tombs also show
     * a death date.
     */
    public void onCreate(Util util, int surfaceWidth, int surfaceHeight, boolean contextLost){
      // The frame is inset 24 dp from the left and right edges and 12 dp from the top and bottom.
      float hw = util.GL_HALF_WIDTH - (24*util.GL_PER_DP2);
      float hh = util.GL_HALF_HEIGHT - (12*util.GL_PER_DP2);
      float padding_frame = 12 * util.GL_PER_DP2;
      float padding = 8 * util.GL_PER_DP2;
      GL2Layout layCenter = new GL2Layout("theme.png", 2, padding);
      // show residents list, with 'go to' button
      if(_residents!=null){
        for(int i=0;i<_residents.length;i++){
          ChunkObject obj = util.chunks.getChunkObject(_residents[i]);
          if(obj==null)continue;
          GL2Layout layRow = new GL2Layout("theme.png", 1,padding);
          float s = 24f * util.GL_PER_DP2;

          if(obj instanceof ObjectTomb){
            layRow.addItem(GL2Sprite.CreateSprite("","platformbuttons.png", GL2Sprite.getPlaneFanXY(-s,s,-s,s), Buffers.getTbFan(4, 1, 4, 4)));
          }else if(obj instanceof Warrior){
            layRow.addItem(GL2Sprite.CreateSprite("","platformbuttons.png", GL2Sprite.getPlaneFanXY(-s,s,-s,s), Buffers.getTbFan(4, 3, 4, 4)));
          }else{
            layRow.addItem(GL2Sprite.CreateSprite("","platformbuttons.png", GL2Sprite.getPlaneFanXY(-s,s,-s,s), Buffers.getTbFan(4, 2, 4, 4)));
          }
          GL2Layout layDesc = new GL2Layout(null, 2, padding);
          if(obj instanceof Human){
            Human human = (Human)obj;
            layDesc.addItem(human.fullname, 3);
            layDesc.addItem("Born:"+human.birthdate, 3);
          }else if(obj instanceof Warrior){
            Warrior warrior = (Warrior)obj;
            layDesc.addItem(warrior.fullname, 3);
            layDesc.addItem("Born:"+warrior.birthdate, 3);
          }else if(obj instanceof ObjectTomb){
            ObjectTomb tomb = (ObjectTomb)obj;
            layDesc.addItem(tomb.fullname, 3);
            layDesc.addItem("Born:"+tomb.birthDate, 3);
            layDesc.addItem("Died:"+tomb.deathDate, 3);
          }
          layRow.addItem(layDesc);
          GL2Sprite btnGoTo = GL2Sprite.CreateSprite("goto:"+obj.objectId, "platformbuttons.png", GL2Sprite.getPlaneFanXY(-s,s,-s,s), Buffers.getTbFan(1, 3, 4, 4), 1, 1);
          btnGoTo.parentClass=this;
          layRow.addItem(btnGoTo);

          layCenter.addItem(layRow);
        }
      }

      this.layBack = new GL2Layout(null, 0, padding_frame, hw*2, hh*2);
      this.layBack.addItem(layCenter);
    }
    /**
     * Blends with premultiplied alpha while the panel draws, and switches font transparency off
     * only for the duration of this draw.
     */
    public void onDraw(Util util){
      util.font.transparent=false;
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      this.layBack.draw(util);
      GLES20.glDisable(GLES20.GL_BLEND);
      util.font.transparent=true;
    }
    public boolean isFullScreen(){
      return false;
    }
    public boolean onMultiTouch(Util util, int touchDown, float totalDragX, float totalDragY){
      return false;
    }
    /**
     * A goto tap closes the popup. The camera moves only when the id still resolves to a Creature,
     * so tomb entries just close it. It always returns false.
     */
    public boolean onTouch3d(Util util, GL2Input.GestureEvent event){
      if(event.hitObjectName!=null){
        if(event.hitObjectName.startsWith("goto:")){
          long objId = Long.parseLong(event.hitObjectName.replace("goto:", "").trim());
          util.screen=null;
          ChunkObject obj = util.chunks.getChunkObject(objId);
          if(obj!=null && (obj instanceof Creature)){
            util.camera.lookAt(util, obj);
          }
        }
      }
      return false;
    }
  }

}

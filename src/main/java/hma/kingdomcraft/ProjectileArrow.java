/*
 * Flies an arrow from its owner toward a target point and damages the first living Ogre it comes
 * within one unit of. The caller sets target after construction; the next onHandle turns it into a
 * start position, heading and rotation, and clears it so this runs only once. Later ticks add a
 * small gravity step and move the arrow until it hits an Ogre, a block or z below 0. Expiry is
 * checked in draw rather than onHandle, so a stuck arrow still expires after its handler is
 * removed.
 */
package hma.kingdomcraft;

import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Ogre;

import java.util.Iterator;

//Arrow projectile, damages a living Ogre it passes close to
public class ProjectileArrow extends ChunkObject implements Util.BackgroundHandler {

    /**
     * Tracks whether onHandle is still registered, so remove does not unregister the handler a
     * second time after the arrow has stopped.
     */
    private boolean handlerRegistered = false;
    /**
     * Deadline checked in draw: 5 s of flight at first, then reset to 30 s once the arrow sticks.
     */
    private long expire = -1;

    public GL2Vector target = null;
    public GL2Vector heading = null;
    /**
     * Null until the first tick with a target, so nothing moves before target is set.
     */
    public GL2Vector pos = null;
    float beta = 0;
    public Creature owner;
    private CraftToolbar.CraftItem arrowStrength;

    public ProjectileArrow(Util util, Creature owner) {
        super(util);
        this.owner = owner;
        object = util.getObject("arrow2.obj", null);
        object.pos = new GL2Vector(0f,0f,-.03f);

        arrowStrength = util.craft.craftItems.get("Archer Arrow Strength");

        //Start moving
        util.handlerRegister(this);
        handlerRegistered = true;
        expire = Util.TIME + 5000L;
    }

    @Override
    public void onHandle(Util util, float elapsedTime) {

        if(target != null) {

            // Aims one unit above the given point; this changes the caller's vector.
            target.z += 1f;

            GL2Vector f_offset = getGlobalVector().clone();

            float difX = target.x - f_offset.x;
            float difY = target.y - f_offset.y;
            float difZ = target.z - f_offset.z;
            float dist = (float)Math.sqrt(difX * difX + difY * difY);
            float beta = 5f*dist;

            beta *= -.0001f;

            //Start slightly ahead of the shooter, in the direction of the target
            GL2Vector offset = GL2Vector.Subtract(target, f_offset);
            offset.z = 0f;
            offset.normalize();
            // A unit horizontal vector divided by 1.5 moves the start about 0.67 units toward the
            // target.
            offset.divide(1.5f);
            f_offset.add(offset);

            heading = GL2Vector.Subtract(target, f_offset);
            heading.normalize();
            // A fixed speed of 0.2 units per tick, independent of elapsedTime.
            heading.divide(5f);

            target = null;

            float x_angle = GL2Vector.getAngleNorm(GL2Vector.getAngle(heading.x, 0f, heading.y, 0f));
            float dist2 = (float)Math.sqrt(heading.x * heading.x + heading.y * heading.y);
            float y_angle = GL2Vector.getAngle(0f, dist2, 0f, heading.z);
            rotate = new GL2Vector(0f, y_angle, x_angle);

            pos = f_offset;
        }

        if(heading != null) {
            heading.z -= .001f;
            pos.add(heading);

            util.chunks.globalSetObject(pos.x, pos.y, pos.z, this);

            //Check for fall
            byte block = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y), (int)pos.z);

            //Collides with ground
            boolean stopped = false;
            // WALKONLY blocks do not stop the arrow.
            if(pos.z < 0f || block != 0 && block != BluePrint.WALKONLY)
                stopped = true;

            //Hit creature?
            if(!stopped) {
                for(ChunkObject ce : parent.objects) {

                    if(ce instanceof Ogre) {
                        if(((Ogre)ce).health > 0f) {

                            float radious = GL2Vector.lengthSquared(pos, ce.getGlobalVector());

                            // Squared distance under 1 means the arrow is less than one unit away.
                            if(radious < 1f) {
                                // For example, purchase 3 adds 0.3, giving 0.7 damage in total.
                                float damage = arrowStrength.purchase * .1f;
                                ((Ogre) ce).addDamage(util, owner, .4f + damage);
                                remove(util);
                                // Return at once so the stop logic never runs for an arrow that
                                // has already been removed.
                                return;
                            }
                        }
                    }


                }
            }


            if(stopped) {
                util.handlerRemove(this);
                handlerRegistered = false;
                expire = Util.TIME + 30000L;
            }
        }
    }

    @Override
    public void save(Util util, SaveSystem save) throws Exception {
    }
    @Override
    public void draw(Util util) {

        if(expire != -1 && expire < Util.TIME)
            remove(util);
        else
            super.draw(util);
    }
    @Override
    public void remove(Util util) {
        if(handlerRegistered) {
            util.handlerRemove(this);
            handlerRegistered = false;
        }

        super.remove(util);
    }
}

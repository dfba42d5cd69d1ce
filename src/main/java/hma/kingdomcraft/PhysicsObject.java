package hma.kingdomcraft;

import hma.gameengine.GL2Object;
import hma.gameengine.GL2Vector;

//Adds basic physics functions to a ChunkObject
//The constructor registers the object as a background handler, issue handlerRemove(class)
// to revert to a stationary object
//Call calcPhysicsValues() after adding or changing any physics values!
public class PhysicsObject extends ChunkObject implements Util.BackgroundHandler {

    /**
     * Frame rate used to turn per-second values into per-frame values in calcPhysicsValues.
     */
    public static final int FPS = 45;
    public static float PI = 3.14159265358f;
    public static float _GRAVITY = .3f;
    /**
     * With _GRAVITY .3 this is .1.
     */
    public static float _GAMEGRAVITY = _GRAVITY / 3f;
    private static GL2Vector groundNormal = new GL2Vector(0f,0f,1f); //Used for riders
    public GL2Vector pos = new GL2Vector(0f,0f,0f);
    public GL2Vector rot = null;
    public GL2Vector heading = null;
    public GL2Vector rotationAxis = null;
    public GL2Vector rotationAngle = null;
    private boolean collisionEnabled=false;
    public PhysicsObject collisionPrev=null, collisionNext=null;
    public boolean advancedCollisionEnabled = false;

    public float _circleRadious = .15f;
    public boolean _preventRotation = false;
    public float _rotationDamping = 0f;
    public float _linearDamping = 0f;
    public float _density = .25f;
    public float _friction = .5f;
    public float _elasticity = .9f;

    public float _objectBase = _circleRadious;
    public float _sphereAreaValue = 0f;
    public float _massValue = 0f;
    public float _gravityPullValue = 0f;
    public float _gravityPullFrameValue = 0f;
    public float _gravityPullFrameSqrValue = 0f;
    public float _frictionFrame = 0f;
    public float _linearDampingFrame = 0f;

    public long freeze = -1;
    public long expire = -1;
    public float groundDist = 0f;
    public float groundPos = 0f;
    public boolean onGround = false;

    private long nextTest = -1;
    private int collisions = 0;

    public PhysicsObject(Util util) {
        super(util);
        util.handlerRegister(this);
    }

    //Call to recalculate physics values after it's properties have changed
    public void calcPhysicsValues() {
        // With the default radius .15: 4 * 3.1416 * .15 * 2 ≈ 3.77, mass ≈ .94 at density .25,
        // pull ≈ .094, and ≈ .0021 per frame.
        _sphereAreaValue = 4f * PI * _circleRadious * 2f;
        _massValue = _density * _sphereAreaValue;
        _gravityPullValue = _massValue * _GAMEGRAVITY;
        _gravityPullFrameValue = _gravityPullValue / FPS;
        _frictionFrame = _friction / FPS;
        _linearDampingFrame = _linearDamping / FPS;
        // Squared so it can be compared with heading.lengthSquared() without a square root.
        _gravityPullFrameSqrValue = _gravityPullFrameValue * _gravityPullFrameValue;
        _objectBase = _circleRadious;
    }

    public void registerForCollision(Util util, float _circleRadious)
    {
        // The radius is stored before calcPhysicsValues so the derived values use it.
        this._circleRadious = _circleRadious;
        collisionEnabled = true;

        // Appends to the tail of the doubly linked list whose tail is util.collisionLast;
        // checkCollision walks it backwards through collisionPrev.
        if(util.collisionLast != null)
            util.collisionLast.collisionNext = this;
        collisionPrev = util.collisionLast;
        util.collisionLast = this;

        calcPhysicsValues();
    }

    /**
     * Every instance returns the same static vector, so changing it changes it for all.
     */
    public GL2Vector getGroundNormal() {return groundNormal;}

    /**
     * Measures from the global vector and probes only the bottom cell and the cells just above and
     * below it. When none of them is solid, groundPos is -1. Example: z 5.15 with radius .15 gives
     * bottom 5; cell 5 solid and 6 empty gives groundPos 6 and a result of -1.
     */
    public float groundDist(Util util) {
        GL2Vector v = getGlobalVector();
        float centerSphereZ = v.z - _circleRadious;

        // x and y round to the nearest cell, while z is truncated toward zero.
        long _x = Math.round(v.x), _y = Math.round(v.y), _z = (long)centerSphereZ;

        float groundPos;
        if(Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z))) {
            if(Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z + 1L)))
                groundPos = _z + 2L;
            else
                groundPos = _z + 1L;
        }else if(Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z - 1L)))
            groundPos = _z;
        else
            groundPos = -1;

        return centerSphereZ - groundPos;
    }

    @Override
    public void onHandle(Util util, float elapsedTime) {
        //Resting object: only retest for movement every 500ms while not on the ground
        if(heading == null) {
            // Uses groundDist stored by the previous frame.
            onGround = groundDist == 0f;
            // A resting object on the ground stays asleep. In the air it is retested at most once
            // every 500ms.
            if(onGround || nextTest >= Util.TIME)
                return;
            // A zero heading wakes the object so the gravity step below can act on it.
            heading = new GL2Vector(0f,0f,0f);
            nextTest = Util.TIME + 500L;
        }else
            onGround = groundDist == 0f;

        // Fixed 10% loss per frame, independent of elapsedTime and _friction.
        if(onGround) {
            //Only apply friction if on firm ground
            heading.multiply(.9f);
        }

        //Back up position
        float oldposx = pos.x, oldposy = pos.y, oldposz = pos.z;

        //Physics object, forward movement
        pos.add(heading.x * elapsedTime, heading.y * elapsedTime, heading.z * elapsedTime);

        //Collision code
        if(collisionEnabled) {
            // The counter caps the recursion in checkCollision for this frame.
            collisions = 0;
            checkCollision(util);
        }

        // Six probes at one radius along each axis, all in the centre's z cell. Any non-zero block
        // counts, not only isVortexSolid ones.
        byte blft = util.chunks.globalGet(Math.round(pos.x + _circleRadious), Math.round(pos.y), (int)pos.z);
        byte brgt = util.chunks.globalGet(Math.round(pos.x - _circleRadious), Math.round(pos.y), (int)pos.z);
        byte bfnt = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y + _circleRadious), (int)pos.z);
        byte bbak = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y - _circleRadious), (int)pos.z);
        byte btop = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y), (int)(pos.z + _circleRadious));
        byte bbtm = util.chunks.globalGet(Math.round(pos.x), Math.round(pos.y), (int)(pos.z - _circleRadious));

        boolean hitGround = false;
        if(blft != 0 || brgt != 0 || bfnt != 0 || bbak != 0 || btop != 0 || bbtm != 0){
            GL2Vector collisionTest = new GL2Vector(0f,0f,0f);
            // On each axis only one side is taken; the normal points away from the blocked side.
            if(blft != 0) collisionTest.x = -1f;
            else if(brgt != 0) collisionTest.x = 1f;
            if(bfnt != 0) collisionTest.y = -1f;
            else if(bbak != 0) collisionTest.y = 1f;
            if(btop != 0) collisionTest.z = -1f;
            else if(bbtm != 0) collisionTest.z = 1f;

            // The whole move is undone, not only the blocked axis.
            pos.set(oldposx,oldposy,oldposz);
            if(collisionTest.z == 1f)
                hitGround = true;

            // The heading is deflected off the block normal with half the elasticity.
            GL2Vector.Deflect(heading, heading, collisionTest, _elasticity / 2f);
        }

        //Gravity
        calcGroundPos(util);
        groundDist = pos.z - _circleRadious - groundPos;
        boolean appliedGravity = false;
        // No gravity in the frame the object hit a block below it.
        if(!hitGround && groundDist > 0f) {
            appliedGravity = true;
            heading.z -= _gravityPullFrameValue;
        }else if(groundDist < -(_circleRadious / 2f))
            onGround = true; // If we are too deep into ground, also set this

        //If object can no longer move, stop testing for findGroundPos, for efficiency
        if(heading.lengthSquared() < _gravityPullFrameSqrValue && !appliedGravity) {
            // Below one frame of gravity and not falling, the object goes to rest; the next frames
            // take the resting branch.
            heading = null;
            //Touching ground? Good, set proper ground Pos
            if(groundDist > 0f && groundDist < _gravityPullFrameValue){
                pos.z -= groundDist;
                groundDist = 0f;
            }
        }

        //Convert to global and place on stack
        GL2Vector globalPos = getGlobalVector();
        // The chunk placement is redone only when pos differs from the global position.
        if(globalPos.x != pos.x || globalPos.y != pos.y || globalPos.z != pos.z)
            util.chunks.globalSetObject(pos.x, pos.y, pos.z, this);
    }

    public void calcGroundPos(Util util) {
        // Unlike groundDist(Util), this uses pos and never yields -1. With neither the bottom cell
        // nor the one below it solid, groundPos is one cell lower, so a fall is tracked cell by
        // cell. Example: pos.z 5.15 with radius .15, cell 5 empty and cell 4 solid gives groundPos
        // 5 and groundDist 0.
        long _x = Math.round(pos.x), _y = Math.round(pos.y), _z = (long)(pos.z - _circleRadious);
        if(Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z)))
            if(Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z + 1L)))
                groundPos = _z + 2L;
            else groundPos = _z + 1L;
        else {
            if(!Chunk.isVortexSolid(util.chunks.globalGet(_x, _y, _z - 1L)))
                _z --;
            groundPos = _z;
        }
        groundDist = pos.z - _circleRadious - groundPos;
    }

    /**
     * Stops at the first colliding pair. Recursion is bounded because each object re-checks only
     * while its counter is below 2. s's counter is reset only in s's own onHandle.
     */
    private boolean checkCollision(Util util) {
        //Sphere collision
        for(PhysicsObject s = util.collisionLast; s != null; s = s.collisionPrev)
            if(!s.equals(this) && collide(this, s)) {
                //Fix ground penitration, give enough time for physics objects to fix themselves
                if(pos.z - _circleRadious - groundPos < 0f) pos.z -= pos.z - _circleRadious - groundPos;
                // Lifts the other sphere out of its ground as well, using its groundPos from its
                // last calcGroundPos.
                if(s.pos.z - s._circleRadious - s.groundPos < 0f) s.pos.z -= s.pos.z - s._circleRadious - s.groundPos;

                // collide() has created heading if it was null. Speeds are clamped to length 1
                // after the impulse.
                if(heading.lengthSquared() > 1f)
                    heading.normalize();
                if(s.heading != null && s.heading.lengthSquared() > 1f)
                    s.heading.normalize();

                collisions ++;
                if(collisions < 2)
                    checkCollision(util);

                s.collisions ++;
                if(s.collisions < 2)
                    s.checkCollision(util);

                return true;
            }
        return false;
    }

    @Override
    public void remove(Util util) {
        // Leaves the chunk before leaving the handler list.
        super.remove(util);
        util.handlerRemove(this);

        //Collision
        if(collisionEnabled) {
            // Removing the tail moves util.collisionLast back one; otherwise the neighbours are
            // joined.
            if(equals(util.collisionLast)) {
                util.collisionLast = collisionPrev;
                if(collisionPrev != null)
                    collisionPrev.collisionNext = null;
            }else {
                if(collisionPrev != null)
                    collisionPrev.collisionNext = collisionNext;
                if(collisionNext != null)
                    collisionNext.collisionPrev = collisionPrev;
            }
        }

        //Let GC handle disposals
        rotationAxis = null;
        rotationAngle = null;
        heading = null;
        // The object must not be handled or collided after this.
        pos = null;
    }

    /**
     * No mesh of its own.
     */
    protected GL2Object getObject() {return null;}

    private static boolean collide(PhysicsObject a, PhysicsObject b )
    {
        // Squared distances let pairs that do not touch skip the square root.
        float distance_squared = GL2Vector.lengthSquared(a.pos, b.pos);
        // Calculate the sum of the radii, then square it
        float combined_radius = a._circleRadious + b._circleRadious;
        float combined_radius_squared = combined_radius * combined_radius;

        if ( combined_radius_squared < distance_squared )
        {
            // The spheres are not colliding
            return false;
        }

        // We are colliding! Calculate the depth of the collision.
        // We need the real distance now, not the squared distance
        float distance = (float)Math.sqrt( distance_squared );

        // Normal is the difference between positions, scaled to unit length
        GL2Vector collision_normal = GL2Vector.Subtract(a.pos, b.pos);
        // Coincident centres (distance 0) have no direction between them; they are parted along z.
        if(distance == 0f)
            collision_normal.set(0f,0f,1f);
        else
            collision_normal.divide(distance);

        // Get the depth by subtracting the distance from the combined_radius
        float intersection_depth = combined_radius - distance;

        // A grounded or near-massless object gets a tiny inverse mass, so the other sphere takes
        // almost all of the push and impulse. Example: a grounded and b of mass .94 gives b's
        // share ≈ 1.06 / (1.06 + 1e-7) ≈ 1.
        float inverse_mass_a = (a.onGround || a._massValue < 0.0000001f) ? 0.0000001f : 1f / a._massValue;
        float inverse_mass_b = (b.onGround || b._massValue < 0.0000001f) ? 0.0000001f : 1f / b._massValue;

        // Modify positions so spheres are just touching
        a.pos.add(GL2Vector.Multiply(collision_normal, (intersection_depth*inverse_mass_a) / (inverse_mass_a + inverse_mass_b)));
        b.pos.subtract(GL2Vector.Multiply(collision_normal, (intersection_depth*inverse_mass_b) / (inverse_mass_a + inverse_mass_b)));


        // Fetch the velocity vectors as normal points
        if(a.heading == null)
            a.heading = new GL2Vector(0f,0f,0f);
        if(b.heading == null)
            b.heading = new GL2Vector(0f,0f,0f);

        // Relative velocity of a to b along the collision normal
        float impact_speed = (a.heading.x - b.heading.x) * collision_normal.x + (a.heading.y - b.heading.y) * collision_normal.y + (a.heading.z - b.heading.z) * collision_normal.z;

        // Abort if objects are separating
        if ( impact_speed > 0.0f )
        {
            // Positions are already corrected; velocities are left alone.
            return true;
        }

        // Calculate impulse scalar
        float collision_elasticity = ( a._elasticity + b._elasticity ) / 2.0f;
        // With both elasticities at .9 the factor is -1.9 times the impact speed.
        float collision_impulse_magnitude = -(1.0f + collision_elasticity) * impact_speed / (inverse_mass_a + inverse_mass_b);

        // Apply impulse
        collision_normal.multiply(collision_impulse_magnitude);
        a.heading.add(collision_normal.x*inverse_mass_a, collision_normal.y*inverse_mass_a, collision_normal.z*inverse_mass_a);
        // b receives the impulse in the opposite direction.
        b.heading.add(collision_normal.x* -inverse_mass_b, collision_normal.y * -inverse_mass_b, collision_normal.z * -inverse_mass_b);

        return true;
    }


}

package hma.gameengine;

import android.util.Log;

public class GL2Vector {
	public float x = 0, y = 0, z = 0;

	/**
	 * Reflects velocity off a plane with unit normal n, as v - 2(v·n)n, then scales by bounce.
	 * Example: v=(1,-2,0), n=(0,1,0) gives dot*2=-4 and result (1,2,0)*bounce.
	 */
	public static void Deflect(GL2Vector result, GL2Vector velocity, GL2Vector uNormal, float bounce) {
		float dot = GL2Vector.Dot(velocity, uNormal) * 2;
		result.x = (velocity.x + (-dot * uNormal.x)) * bounce;
		result.y = (velocity.y + (-dot * uNormal.y)) * bounce;
		result.z = (velocity.z + (-dot * uNormal.z)) * bounce;
	}
	
	public GL2Vector(float xyz[]) {
		this.x = xyz[0];
		this.y = xyz[1];
		this.z = xyz[2];
	}
	
	/**
	 * Parses "x,y,z". With fewer than three parts it logs and stays at 0,0,0. The limit of 3
	 * leaves any extra parts in p[2], so "1,2,3,4" makes parseFloat throw on "3,4".
	 */
	public GL2Vector(String string) {
		String[] p = string.split(",", 3);
		if (p.length != 3) Log.e("GL2Vector", "Failed to parse vector from string '"+string+"', p.length:"+p.length);
		else {
			x = Float.parseFloat(p[0]);
			y = Float.parseFloat(p[1]);
			z = Float.parseFloat(p[2]);
		}
	}
	
	public GL2Vector(float x, float y, float z) { 
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public GL2Vector() { }
	
	public GL2Vector(GL2Vector from) {
		x = from.x;
		y = from.y;
		z = from.z;
	}
	
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Same value as length().
	 */
	public float scaler() {
		return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	public float length() {
		return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	/**
	 * 
	 * @return The length squared (faster than length)
	 */
	public float lengthSquared() {
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	/**
	 * Get length squared between 2 vector
	 * @param source Source vector
	 * @param destination Destination vector
	 * @return The length squared (faster than length)
	 */
	public static float lengthSquared(GL2Vector source, GL2Vector destination) {
		float x = source.x - destination.x;
		float y = source.y - destination.y;
		float z = source.z - destination.z;

		return x * x + y * y + z * z;
	}
	
	/**
	 * Get length squared between 2 points
	 * @return The length squared (faster than length)
	 */
	public static float lengthSquared(float sx, float sy, float sz, float dx, float dy, float dz) {
		float x = sx - dx;
		float y = sy - dy;
		float z = sz - dz;

		return x * x + y * y + z * z;
	}
	
	
	
	/**
	 * Must be called "myVector1.multiply(myVector2);"
	 * the first vector will be updated
	 * @param vector
	 */
	public void multiply(GL2Vector vector) {
		this.x = this.x * vector.x;
		this.y = this.y * vector.y;
		this.z = this.z * vector.z;
	}
	
	/**
	 * Called myVector.multiply(2);
	 * @param by
	 */
	public void multiply(float by) {
		x *= by;
		y *= by;
		z *= by;
	}
	
	/**
	 * Get the result of 2 vector multiply
	 * @param vector1
	 * @param vector2
	 * @return
	 */
	public static GL2Vector Multiply(GL2Vector vector1, GL2Vector vector2) {
		return new GL2Vector(vector1.x * vector2.x, vector1.y * vector2.y, vector1.z * vector2.z);
	}
	
	/**
	 * Get result of multiplying vector by supplied float value
	 * @param by
	 * @return
	 */
	public static GL2Vector Multiply(GL2Vector vector1, float by) {
		return new GL2Vector(vector1.x * by, vector1.y * by, vector1.z * by);
	}
	
	/**
	 * Must be called "myVector1.divide(myVector2);"
	 * vector1 will be updated
	 * @param vector
	 */
	public void divide(GL2Vector vector) {
		// Dividing by a zero component gives Infinity or NaN by float rules.
		x = x / vector.x;
		y = y / vector.y;
		z = z / vector.z;
	}
	
	/**
	 * call it like this "myVector.divide(1.5f)"
	 * @param by
	 */
	public void divide(float by) {
		x = x / by;
		y = y / by;
		z = z / by;
	}

	/**
	 * Get resultant vector when dividing two vectors by each other.
	 * @param vector1
	 * @param vector2
	 * @return
	 */
	public static GL2Vector Divide(GL2Vector vector1, GL2Vector vector2) {
		return new GL2Vector(vector1.x / vector2.x, vector1.y / vector2.y, vector1.z / vector2.z);
	}
	
	/**
	 * Get result of dividing vector by supplied float value
	 * @param by
	 * @return
	 */
	public static GL2Vector Divide(GL2Vector vector1, float by) {
		return new GL2Vector(vector1.x / by, vector1.y / by, vector1.z / by);
	}

	/**
	 * Checks whether the two vectors are heading in same direction.
	 * @param vector1
	 * @param vector2
	 * @return true or false
	 */
	public static boolean sameDirection(GL2Vector vector1, GL2Vector vector2) {
		// Compares component ratios. Axes where both values are 0 give 0/0 = NaN and are ignored;
		// if all three are NaN it returns true. Example: (2,4,0) vs (1,2,0) has ratios 2 and 2, so
		// true. A negative common ratio, an opposite direction, returns false. Equality is exact.
		double r = Double.NaN;
		double rx = vector1.x / vector2.x;
		if (!Double.isNaN(rx)) r = rx;
		double ry = vector1.y / vector2.y;
		if (!Double.isNaN(ry)) r = ry;
		double rz = vector1.z / vector2.z;
		if (!Double.isNaN(rz)) r = rz;
		
		if (Double.isNaN(r)) return true;
		
		if (Double.isNaN(rx)) rx = r;
		if (Double.isNaN(ry)) ry = r;
		if (Double.isNaN(rz)) rz = r;

		if (rx == ry && ry == rz && r >= 0)
			return true;
		
		return false;
	}

	/**
	 * 
	 * Must be called "myVector1.subtract(myVector2);"
	 * the first vector1 will be updated
	 * @param vector
	 */
	public void subtract(GL2Vector vector) {
		x -= vector.x;
		y -= vector.y;
		z -= vector.z;
	}
	
	/**
	 * 
	 * @param vector1
	 * @param vector2
	 * @return vector1 - vector2
	 */
	public static GL2Vector Subtract(GL2Vector vector1, GL2Vector vector2) {
		return new GL2Vector(vector1.x - vector2.x, vector1.y - vector2.y, vector1.z - vector2.z);
	}
	
	public void add(GL2Vector vector) {
		x += vector.x;
		y += vector.y;
		z += vector.z;
	}
	
	/**
	 * Add this vector
	 */
	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}
	
	/**
	 * Add 2 vectors together
	 * @param vector1
	 * @param vector2
	 * @return A new vector with result inside.
	 */
	public static GL2Vector Add(GL2Vector vector1, GL2Vector vector2) {
		return new GL2Vector(vector1.x + vector2.x, vector1.y + vector2.y, vector1.z + vector2.z);
	}

	/**
	 * Get the cross product of 2 vectors
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static GL2Vector Cross(GL2Vector p1, GL2Vector p2) {
		return new GL2Vector((p1.y * p2.z) - (p1.z * p2.y), (p1.z * p2.x) - (p1.x * p2.z), (p1.x * p2.y) - (p1.y * p2.x));
	}

	/**
	 * 
	 * @param v Vector to be rotated
	 * @param ra
	 * @param rx x rotation multiplier
	 */
	public static GL2Vector rotate(GL2Vector v, float ra, float rx, float ry, float rz) {
		GL2Vector out = new GL2Vector(v);
		
		if (ra != 0) {
			if (rx != 0) {
				// The angle is ra times the axis multiplier, truncated to whole degrees. Example:
				// ra=45, rx=0.5 gives 22 degrees. The y and z angles are negated.
				double r = Math.toRadians((int)(ra*rx));					
				out.y = (float) ((Math.cos(r) * v.y) - (Math.sin(r) * v.z));
				out.z = (float) ((Math.sin(r) * v.y) + (Math.cos(r) * v.z));		
			}
			
			if (ry != 0) {
				double r = Math.toRadians((int)(ra*ry*-1));					
				v = new GL2Vector(out); // each turn starts from the previous one's result
				out.x = (float) ((Math.cos(r) * v.x) - (Math.sin(r) * v.z));
				out.z = (float) ((Math.sin(r) * v.x) + (Math.cos(r) * v.z));	
			}
			
			if (rz != 0) {
				double r = Math.toRadians((int)(ra*rz*-1));					
				v = new GL2Vector(out); // each turn starts from the previous one's result
				out.y = (float) ((Math.cos(r) * v.y) - (Math.sin(r) * v.x));
				out.x = (float) ((Math.sin(r) * v.y) + (Math.cos(r) * v.x));	
			}
		}
		
		return out;
	}
	
	/**
	 * Rotates v in place. The components are kept in locals because v is overwritten as it goes;
	 * each turn takes them from the previous turn's result.
	 */
	public static void rotate2(GL2Vector v, float ra, float rx, float ry, float rz) {
		
		float x = v.x;
		float y = v.y;
		float z = v.z;
		
		if (ra != 0) {
			if (rx != 0) {
				double r = Math.toRadians((int)(ra*rx));					
				v.y = (float) ((Math.cos(r) * y) - (Math.sin(r) * z));
				v.z = (float) ((Math.sin(r) * y) + (Math.cos(r) * z));		
				y = v.y;
				z = v.z;
			}
			
			if (ry != 0) {
				double r = Math.toRadians((int)(ra*ry*-1));					
				v.x = (float) ((Math.cos(r) * x) - (Math.sin(r) * z));
				v.z = (float) ((Math.sin(r) * x) + (Math.cos(r) * z));	
				x = v.x;
			}
			
			if (rz != 0) {
				double r = Math.toRadians((int)(ra*rz*-1));					
				v.y = (float) ((Math.cos(r) * y) - (Math.sin(r) * x));
				v.x = (float) ((Math.sin(r) * y) + (Math.cos(r) * x));	
			}
		}
		
	}
	
	/**
	 * Compares the XYZ of 2 vectors and returns true if they are the same
	 * @param with
	 * @return true if this XYZ is the same as the other
	 */
	public boolean compare(GL2Vector with) {
		if (this.x == with.x && this.y == with.y && this.z == with.z)
			return true;
		
		return false;
	}
	
	/**
	 * Compares the XYZ of 2 vectors and returns true if they are the same
	 * @param target
	 * @param dest
	 * @return true if the XYZ of both vectors are the same
	 */
	public static boolean Compare(GL2Vector target, GL2Vector dest) {
		if (target.x == dest.x && target.y == dest.y && target.z == dest.z)
			return true;
		
		return false;
	}
	
	/**
	 * 
	 * @return Dot product of this vector
	 */
	public float dot() {
		return Dot(this, this);
	}
	
	/**
	 * 
	 * @return Dot product result between 2 vectors
	 */
	public static float Dot(GL2Vector v1, GL2Vector v2) {
		return (v1.x * v2.x) + (v1.y * v2.y) + (v1.z * v2.z);
	}

	/**
	 * Normalize this vector.
	 * Call it like this: vectorName.normalize();
	 * this vector will be updated
	 *
	 */
	public void normalize() {
		// A zero-length vector becomes NaN in every component.
		divide(scaler());
	}
	
	/**
	 * Return new normalize vectors
	 *
	 */
	public static GL2Vector Normalize(GL2Vector v1) {
		return v1.Divide(v1, v1.scaler());
	}
	
	/**
	 * Returns the direction from v1 to v2 in the XY plane, in radians within [0, 2π). Equal x is
	 * handled first to avoid dividing by zero. Example: v1=(0,0), v2=(-1,-1) gives π + atan(1) =
	 * 5π/4.
	 */
	public static float getRad(GL2Vector v1, GL2Vector v2) {
		double a = -1;
		if (v1.x == v2.x) {
			if (v2.y >= v1.y) {
				a = Math.PI / 2;
			} else if (v2.y < v1.y) {
				a = (3 * Math.PI) / 2;
			}
		} else if (v2.x > v1.x && v2.y >= v1.y) {
			a = Math.atan((v2.y - v1.y) / (v2.x - v1.x));
		} else if (v2.x > v1.x && v2.y < v1.y) {
			a = (2 * Math.PI) + Math.atan((v2.y - v1.y) / (v2.x - v1.x));
		} else if (v2.x < v1.x && v2.y < v1.y) {
			a = Math.PI + Math.atan((v2.y - v1.y) / (v2.x - v1.x));
		} else if (v2.x < v1.x && v2.y >= v1.y) {
			a = Math.PI + Math.atan((v2.y - v1.y) / (v2.x - v1.x));
		}
		return (float) a;
	}
	
	/**
	 * 
	 * @param vector1 Vector to check
	 * @param vector2 Vector to check
	 * @return
	 */
	public static float getRadNormalised(GL2Vector vector1, GL2Vector vector2) {
		// Expects unit vectors. A dot product just above 1 from rounding makes acos return NaN.
		return (float) Math.acos(GL2Vector.Dot(vector1, vector2));
	}
	
	/**
	 * 
	 * @param v1 Vector to check
	 * @param v2 Vector to check
	 * @return 
	 */
	public static float getRadNotNormalised(GL2Vector v1, GL2Vector v2) {
		return (float) Math.acos(GL2Vector.Dot(GL2Vector.Normalize(v1), GL2Vector.Normalize(v2)));
	}
	
	public static GL2Vector[] floatToVectorArray(float[] f) {
		// Trailing floats that do not make a full triple are ignored.
		GL2Vector v[] = new GL2Vector[f.length / 3];
		for(int i=0; i < f.length / 3; i++) {
			v[i] = new GL2Vector(f[(i*3)+0], f[(i*3)+1], f[(i*3)+2]);
		}
		return v;
	}
	
	public static float[] vectorArrayToFloat(GL2Vector v[]) {
		float out[] = new float[v.length * 3];
		for(int i=0; i < v.length; i++) {
			out[(i*3)+0] = v[i].x;
			out[(i*3)+1] = v[i].y;
			out[(i*3)+2] = v[i].z;
		}
		return out;
	}
	
	/**
	 * Intersects the infinite lines through p1-p2 and p3-p4, using only x and z; the result has y
	 * 0. The point may lie outside both segments.
	 */
	public static GL2Vector LineIntersectXZ(GL2Vector p1, GL2Vector p2, GL2Vector p3, GL2Vector p4) {
	    
	    float a1 = p2.z - p1.z;  
	    float b1 = p1.x - p2.x;
	    float c1 = p2.x*p1.z - p1.x*p2.z;
	     
	    float a2 = p4.z - p3.z;
	    float b2 = p3.x - p4.x;
	    float c2 = p4.x*p3.z - p3.x*p4.z;

	    float denom = a1*b2 - a2*b1;
	    // Parallel lines have no intersection
	    if (denom == 0)
	        return null;
	    
	    float x = ((b1*c2 - b2*c1)/denom);
	    float z = ((a2*c1 - a1*c2)/denom);
	    
	    return new GL2Vector(x, 0, z);
	}
	 	
	/**
	 * Same cases as getRad, but in degrees truncated to int within [0,360). The arguments are
	 * ordered x1,x2,y1,y2. Example: (0,1,0,1) gives 45.
	 */
	public static float getAngle(float pos1X, float pos2X, float pos1Y, float pos2Y) {
		if (pos2X == pos1X) {
			if (pos2Y >= pos1Y) {
				return 90f;
			} else if (pos2Y < pos1Y) {
				return 270f;
			}
		} else if (pos2X > pos1X && pos2Y >= pos1Y) {
			return (int) Math.toDegrees(Math.atan((pos2Y - pos1Y) / (pos2X - pos1X)));
		} else if (pos2X > pos1X && pos2Y < pos1Y) {
			return 360 + (int) Math.toDegrees(Math.atan((pos2Y - pos1Y) / (pos2X - pos1X)));
		} else if (pos2X < pos1X && pos2Y < pos1Y) {
			return 180 + (int) Math.toDegrees(Math.atan((pos2Y - pos1Y) / (pos2X - pos1X)));
		} else if (pos2X < pos1X && pos2Y >= pos1Y) {
			return 180 + (int) Math.toDegrees(Math.atan((pos2Y - pos1Y) / (pos2X - pos1X)));
		}
		return -1;
	}
	
	public static float getAngleXZ(GL2Vector v) {
		return getAngle(0,v.x,0,v.z);
	}
	
	/**
	 * Wraps only once, so -400 becomes -40. 360 is kept as is.
	 */
	public static float getAngleNorm(float angle) {
		if (angle < 0) angle = angle + 360f;
		else if (angle > 360f) angle = angle - 360f;
		return angle;
	}
	
	/**
	 * Loops until the result is in [0,360).
	 */
	public static float getAngleNorm2(float angle) {
		while (angle < 0) angle = angle + 360;
		while (angle >= 360f) angle = angle - 360f;
		return angle;
	}
	
	/*
	   math.atan((y2 - y1) / (x2 - x1)) where:
	    y1 = start object y-position
	    y2 = end object y-position
	    x1 = start object x-position
	    x2 = end object x-position   
	*/

	public static float getAngleDiff(float a1, float a2) {
		// Signed difference a1-a2 folded into [-180,180] for inputs within [0,360). Example: 350
		// and 10 give 340, then -20.
		float d1 = a1 - a2;
		if (d1 > 180f) {
			d1 -= 360f;
		} else if (d1 < -180f) {
			d1 += 360f;
		}
		return d1;
	}

	/**
	 * 
	 * @param source Vector to copy.
	 */
	public void copy(GL2Vector source) {
		this.x = source.x;
		this.y = source.y;
		this.z = source.z;
	}
	
	/**
	 * Return a cloned vector that points to a new cloned vector.
	 * @param source Vector to clone
	 * @return New cloned Vector
	 */
	public static GL2Vector Clone(GL2Vector source) {
		return new GL2Vector(source.x, source.y, source.z);
	}
	
	@Override
	public GL2Vector clone() {
		return new GL2Vector(x,y,z);
	}
	
	public float[] toFloat() {
		float out[] = { x, y, z };
		return out;
	}

	@Override
	public String toString() {
		return x+","+y+","+z;
	}
	
	// Rounds each component to the given number of decimal places
	public String toString(int decimalPlaces) {
		float multiply = 1;
		for(int i=0; i < decimalPlaces; i++) {
			multiply *= 10;
		}
		// Example: 2 places turns 1.2345 into 1.23.
		return (Math.round(this.x*multiply)/multiply)+","+(Math.round(this.y * multiply)/multiply)+","+(Math.round(this.z * multiply)/multiply);		
	}
	
	
}

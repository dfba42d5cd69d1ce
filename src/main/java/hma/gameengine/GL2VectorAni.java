/*
 * Extends a vector so its components move at per-axis speeds between per-axis bounds, advanced
 * once per render call and scaled by Util.elapsedtime. quickAniX, quickAniY and quickAniZ each set
 * up one axis and unpause it. render then moves the axes and either wraps or bounces them at their
 * bounds, counting loops until it pauses. The repeat and loops fields are shared by all axes, so
 * the last quickAni call sets them for the whole vector. copyTo and clone duplicate the full
 * animation state.
 */
package hma.gameengine;

import hma.kingdomcraft.Util;

public class GL2VectorAni extends GL2Vector {
	
	/**
	 * render moves only axes whose speed is nonzero; the bounds of the others are ignored.
	 */
	public float minx = 0, miny = 0, minz = 0;
	public float maxx = 0, maxy = 0, maxz = 0;
	public float anix = 0, aniy = 0, aniz = 0;
	public boolean repeat = false;
	/**
	 * A value of -1 means unlimited. Otherwise it counts down once per render call in which any
	 * axis reached a bound.
	 */
	public int loops = -1;
	public boolean pause = true;
	
	public GL2VectorAni() { }
	public GL2VectorAni(float x, float y, float z) { super(x, y, z); }
	public GL2VectorAni(GL2Vector vector) { super(vector); }
	public GL2VectorAni(String data) { super(data); }
	
	/**
	 * Returns true while the animation is still running after this step, and false when it is
	 * paused or its loops ran out on this step.
	 */
	public boolean render() {
		if (!pause) {
			// With all speeds at zero this pauses, but the rest of this step still runs and
			// returns true.
			if (anix == 0 && aniy == 0 && aniz == 0) pause = true;
			
			boolean limit = false;
			
			// Wraps to the opposite bound. For example, with minx 0, maxx 10, anix 0.01 and
			// elapsedtime 50, x goes from 9.8 to 10.3, which is past 10, so it becomes 0.
			if (repeat) {
				if (anix != 0) {
					this.x += (anix * Util.elapsedtime);
					if (this.x < minx) {
						this.x = maxx;
						limit = true;
					} else if (this.x > maxx) {
						this.x = minx;
						limit = true;
					}					
				}
				if (aniy != 0) {
					this.y += (aniy * Util.elapsedtime);
					if (this.y < miny) {
						this.y = maxy;
						limit = true;
					} else if (this.y > maxy) {
						this.y = miny;
						limit = true;
					}					
				}
				if (aniz != 0) {
					this.z += (aniz * Util.elapsedtime);
					if (this.z < minz) {
						this.z = maxz;
						limit = true;
					} else if (this.z > maxz) {
						this.z = minz;
						limit = true;
					}					
				}
				
			} else {
				// Clamps to the bound that was crossed.
				if (anix != 0) {
					this.x += (anix * Util.elapsedtime);
					if (this.x < minx) {
						this.x = minx;
						limit = true;
					} else if (this.x > maxx) {
						this.x = maxx;
						limit = true;
					}					
				}
				if (aniy != 0) {
					this.y += (aniy * Util.elapsedtime);
					if (this.y < miny) {
						this.y = miny;
						limit = true;
					} else if (this.y > maxy) {
						this.y = maxy;
						limit = true;
					}					
				}
				if (aniz != 0) {
					this.z += (aniz * Util.elapsedtime);
					if (this.z < minz) {
						this.z = minz;
						limit = true;
					} else if (this.z > maxz) {
						this.z = maxz;
						limit = true;
					}					
				}
				
				// Every axis reverses, even when only one of them hit its bound.
				if (limit) {
					anix *= -1;
					aniy *= -1;
					aniz *= -1;
				}
			}
			
			// For example, with loops 2, the first limit hit leaves 1 and returns true, and the
			// second leaves 0, pauses and returns false.
			if (limit && this.loops != -1) {
				this.loops--;
				if (this.loops <= 0) this.pause = true;
				else return true;
			} else return true;
			
			
		}
		
		return false;
	}

	/**
	 * The speed is divided by 1000 before it is multiplied by elapsedtime.
	 */
	public void quickAniX(float min, float is, float max, float speed, boolean repeat, int loops) {
		this.repeat = repeat;
		this.loops = loops;
		minx = min;
		x = is;
		maxx = max;
		this.anix = speed / 1000;
		pause = false;
	}
	public void quickAniY(float min, float is, float max, float speed, boolean repeat, int loops) {
		this.repeat = repeat;
		this.loops = loops;
		miny = min;
		y = is;
		maxy = max;
		this.aniy = speed / 1000;
		pause = false;
	}
	public void quickAniZ(float min, float is, float max, float speed, boolean repeat, int loops) {
		this.repeat = repeat;
		this.loops = loops;
		minz = min;
		z = is;
		maxz = max;
		this.aniz = speed / 1000;
		pause = false;
	}
	
	public void copyTo(GL2VectorAni to) {
		to.x = this.x;
		to.y = this.y;
		to.z = this.z;
		to.minx = this.minx;
		to.miny = this.miny;
		to.minz = this.minz;
		to.maxx = this.maxx;
		to.maxy = this.maxy;
		to.maxz = this.maxz;
		to.anix = this.anix;
		to.aniy = this.aniy;
		to.aniz = this.aniz;
		to.pause = this.pause;
		to.repeat = this.repeat;
		to.loops = this.loops;
	}
	@Override
	public GL2VectorAni clone() {
		GL2VectorAni o = new GL2VectorAni();
		this.copyTo(o);
		return o;
	}
}

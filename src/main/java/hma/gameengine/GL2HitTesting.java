/*
 * Turns a screen touch into a ray in model space and tests that ray against axis-aligned boxes and
 * planar fans. getRay unprojects two depths into an origin and a direction whose length spans
 * them. The box and plane tests take that pair, and hitPlanePos finds a point that hitPlane then
 * checks against the fan's triangles.
 */
package hma.gameengine;

import android.opengl.GLU;

/**
 * Touch rays and the tests that meet them with boxes and flat fans, all in the local space of the
 * model matrix given.
 */
public class GL2HitTesting {

	/**
	 * The ray under a screen point, the stateless form of Util.updateRay: {near point, far - near}.
	 */
	public static GL2Vector[] getRay(float x, float y, float[] modelMatrix, float[] projMatrix, int width, int height) {
		int[] viewPort = {0, 0, width, height};
		float[] near = new float[4];
		float[] far = new float[4];
		// screen y grows downwards, GL y grows upwards
		y = height - y;
		// Both points are unprojected through the same matrices and viewport, so they lie on one
		// line through the touched pixel.
		GLU.gluUnProject(x, y, 0.9f, modelMatrix, 0, projMatrix, 0, viewPort, 0, far, 0);
		GLU.gluUnProject(x, y, 0.1f, modelMatrix, 0, projMatrix, 0, viewPort, 0, near, 0);
		// A point with a w of 0 is left undivided.
		for (float[] p : new float[][] {near, far}) {
			if (p[3] != 0) {
				p[0] /= p[3];
				p[1] /= p[3];
				p[2] /= p[3];
			}
		}
		GL2Vector origin = new GL2Vector(near[0], near[1], near[2]);
		// The direction is not normalised: t = 0 is the near point and t = 1 the far one.
		return new GL2Vector[] {origin, new GL2Vector(far[0] - near[0], far[1] - near[1], far[2] - near[2])};
	}

	/** Meets the ray with the box min..max; hitpos is the nearest entry into the box. */
	public static GL2Input.HitResult hitRectangle(GL2Vector[] ray, GL2Vector min, GL2Vector max) {
		GL2Input.HitResult res = new GL2Input.HitResult();
		float[] o = ray[0].toFloat(), d = ray[1].toFloat(), lo = min.toFloat(), hi = max.toFloat();
		float tmin = Float.NEGATIVE_INFINITY, tmax = Float.POSITIVE_INFINITY;
		// Slab test: each axis narrows the range of t for which the ray lies inside the box.
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				// A ray parallel to this axis misses unless its origin already lies inside the
				// slab.
				if (o[i] < lo[i] || o[i] > hi[i]) return res;
			} else {
				float t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
				tmin = Math.max(tmin, Math.min(t1, t2));
				tmax = Math.min(tmax, Math.max(t1, t2));
			}
		}
		// Slab ranges that do not overlap miss the box, and so does a box wholly behind the origin
		// (tmax < 0).
		if (tmax < tmin || tmax < 0) return res;
		// When the origin is inside the box tmin is negative, so the hit is the origin itself. Ray
		// (0.5,0.5,5) down (0,0,-1) on box 0..1 gives z slab t 4..5, so hitpos is (0.5,0.5,1).
		float t = Math.max(tmin, 0);
		res.hit = true;
		res.hitpos = new GL2Vector(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t);
		return res;
	}

	/** Where the ray meets the plane through the fan's first three points; null if parallel or behind. */
	public static GL2Vector hitPlanePos(GL2Vector[] ray, GL2Vector[] planeFan) {
		// The normal's sign depends on the fan's winding, but it cancels between numerator and
		// denominator.
		GL2Vector normal = GL2Vector.Cross(GL2Vector.Subtract(planeFan[1], planeFan[0]), GL2Vector.Subtract(planeFan[2], planeFan[0]));
		float denom = GL2Vector.Dot(normal, ray[1]);
		// A ray that runs along the plane has no hit.
		if (denom == 0) return null;
		float t = GL2Vector.Dot(normal, GL2Vector.Subtract(planeFan[0], ray[0])) / denom;
		// A negative t lies behind the ray origin.
		if (t < 0) return null;
		return GL2Vector.Add(ray[0], GL2Vector.Multiply(ray[1], t));
	}

	/** Whether the point lies in the convex fan, edges included. */
	public static boolean hitPlane(GL2Vector point, GL2Vector[] fan) {
		// The fan is split into triangles (0, i, i+1), so only a convex fan is covered exactly.
		for (int i = 1; i + 1 < fan.length; i++) {
			if (GL2Object.pointInTriangle2(point, fan[0], fan[i], fan[i + 1])) return true;
		}
		return false;
	}
}

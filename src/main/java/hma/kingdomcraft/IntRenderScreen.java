/*
 * Contract for a hosted screen: creation after surface or context loss, per-frame drawing, touch
 * input, full-screen flag.
 */
package hma.kingdomcraft;

import hma.gameengine.GL2Input;

public interface IntRenderScreen
{
	void onCreate(Util util, int width, int height, boolean contextLost);
	void onDraw(Util util);
	boolean onMultiTouch(Util util, int event, float x, float y);
	boolean onTouch3d(Util util, GL2Input.GestureEvent gesture);
	boolean isFullScreen();
}

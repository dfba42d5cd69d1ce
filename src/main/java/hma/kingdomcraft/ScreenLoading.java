/*
 * Full-screen loading screen: a "Loading:" label above a progress bar whose fill width follows the
 * progress field. SaveSystem.load sets that field from the loading thread, and touches are
 * ignored.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Gravity;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Sprite;

public class ScreenLoading implements IntRenderScreen {

    private GL2Sprite background= null;
    private GL2Sprite barProgressBack;
    private GL2Sprite barProgress;
    /**
     * Fraction from 0 to 1 of the bar to fill. The loader writes it and onDraw reads it every
     * frame.
     */
    public float progress = 0;
    public ScreenLoading(Util util) {

        onCreate(util,0,0,false);
    }
    @Override
    public void onCreate(Util util,int width,int height,boolean surfaceCreated) {

        background = GL2Sprite.CreateSprite("back","splashmenu.png",
                GL2Sprite.getPlaneFanXY(-util.GL_HALF_WIDTH,util.GL_HALF_WIDTH,-util.GL_HALF_HEIGHT,util.GL_HALF_HEIGHT),
                GL2Sprite.getTextureFan());

        float w = util.GL_HALF_WIDTH * 0.8f;
        float h = 8 * 2 * util.GL_PER_DP2;

        // Both bars share the same quad from 0 to w and use different texture bands of health.png
        // for the back and the fill.
        barProgressBack = GL2Sprite.CreateSprite("progress", "health.png",
                GL2Sprite.getPlaneFanXY(0, w, -h * 2, 0),
                GL2Sprite.getTextureFan(0.0f, 1.0f, 0.001f, 0.3f));
        barProgress = GL2Sprite.CreateSprite("progress", "health.png",
                GL2Sprite.getPlaneFanXY(0, w, -h * 2, 0),
                GL2Sprite.getTextureFan(0.0f, 1.0f, 0.4f, 0.6f));

    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onDraw(Util util) {
        background.draw(util);

        util.matrixPush();
        util.publishMatrix();
        Matrix.translateM(util.activeMatrix,0,-util.GL_HALF_WIDTH * 0.8f,0,0);

        GLES20.glUniform4f(util.aDayLight, 0, 0, 0, 1);

        util.font.drawLabel(util,"Loading:",Gravity.LEFT|Gravity.BOTTOM);

        GLES20.glUniform4f(util.aDayLight, 1, 1, 1, 1);
        barProgressBack.draw(util,0,-10*2*util.GL_PER_DP2,0);

        // Only x is scaled, after the back bar is drawn, so only the fill shrinks toward its left
        // edge. At progress 0.5 it covers 0.4 of the half-width.
        Matrix.scaleM(util.activeMatrix, 0, progress, 1, 1);

        // The scaled matrix is published so the fill sprite is drawn with it.
        util.publishMatrix();

        barProgress.draw(util,0,-10*2*util.GL_PER_DP2,0);

        util.matrixPop();
    }

    @Override
    public boolean onMultiTouch(Util util,int action, float x, float y) {
        return false;
    }

    @Override
    public boolean onTouch3d(Util util,GL2Input.GestureEvent event) {
        return false;
    }
}

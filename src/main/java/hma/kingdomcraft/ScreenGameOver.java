/*
 * Full-screen game-over screen. On creation it takes a snapshot of the wave, kills and deaths,
 * picks a message by the kill-to-death ratio and sets util.died. It draws the snapshot with a Main
 * Menu button, and any 3D gesture leaves for the main menu.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Gravity;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Sprite;

public class ScreenGameOver implements IntRenderScreen {

    private GL2Sprite background= null;
    private GL2Sprite button;

    /**
     * Three groups of four messages: entries 0–3 for a ratio below 1, 4–7 for 1 to 9, and 8–11 for
     * 10 or more.
     */
    private String[] messages = {
            "Did you even try?",
            "Pathetic.",
            "If at first you don't succeed, just give up.",
            "Peasents don't make good shields.",
            "Atleast you killed someone...",
            "Was it worth it?",
            "Keep practising...",
            "Rome wasn't built in a day.",
            "It hurt them more then it did you.",
            "You can't win every battle.",
            "Maybe next time.",
            "Can't stop them all."
    };
    private String message = "";
    private long ratio = 0;
    private long kills = 0;
    private long deaths = 0;
    private long wave = 0;
    /**
     * Calls onCreate at once with zero size, so the sprites and figures exist as soon as the
     * screen is built.
     */
    public ScreenGameOver(Util util) {

        onCreate(util,0,0,false);
    }
    @Override
    public void onCreate(Util util,int width,int height,boolean surfaceCreated) {

        background = GL2Sprite.CreateSprite("back","splashmenu.png",
                GL2Sprite.getPlaneFanXY(-util.GL_HALF_WIDTH,util.GL_HALF_WIDTH,-util.GL_HALF_HEIGHT,util.GL_HALF_HEIGHT),
                GL2Sprite.getTextureFan());

        float h = 10 * 2 * util.GL_PER_DP2;
        float w = 52 * 2 * util.GL_PER_DP2;
        button = GL2Sprite.CreateSprite("button", "theme.png",
                GL2Sprite.getPlaneFanXY(-w,w,-h,h),
                GL2Sprite.getTextureFan(0.0f, 1.0f, 0.0f, 1.0f), 1, 10);
        button.transparent = true;

        // The values are copied, so later changes to Util do not alter what is shown.
        wave = util.waveNumber;
        kills = util.gameKills;
        deaths = util.gamePeasantDeaths + util.gameWarriorDeaths;
        // Integer division: 25 kills and 10 deaths give 2. With no deaths the ratio is the kill
        // count, as if one had died.
        ratio = deaths == 0 ? kills : kills / deaths;

        // r is 0–3 and is added to the group start; a ratio of 2 picks one of entries 4–7.
        int r = (int)(Math.random() * 4);
        if(ratio < 1) {
            message = messages[r];
        } else if(ratio < 10){
            message = messages[r+4];
        } else {
            message = messages[r+8];
        }

        // With died set, SaveSystem.save returns without writing.
        util.died = true;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onDraw(Util util) {

        background.draw(util);

        util.matrixPush();
        // The text block starts at 80% of the half-width to the left and halfway up, tinted black.
        Matrix.translateM(util.activeMatrix, 0, -util.GL_HALF_WIDTH * 0.8f, util.GL_HALF_HEIGHT * 0.5f, 0);
        GLES20.glUniform4f(util.aDayLight, 0, 0, 0, 1);
        Matrix.scaleM(util.activeMatrix, 0, 1.5f, 1.5f, 1.5f);

        util.font.drawLabel(util, "Game Over", Gravity.LEFT);

        // Scaling by 2/3 undoes the 1.5 title scale, so the later lines draw at normal size.
        Matrix.scaleM(util.activeMatrix, 0, 2.0f/3.0f, 2.0f/3.0f, 2.0f/3.0f);
        Matrix.translateM(util.activeMatrix, 0, 0, -util.GL_PER_DP2 * 30.0f,0 );
        util.font.drawLabel(util,message,Gravity.LEFT);
        Matrix.translateM(util.activeMatrix,0,0,-util.GL_PER_DP2 * 22.0f,0);
        // The wave line is hidden in freeplay, but the next translate still leaves its space.
        if(!util.gameType.equals("freeplay")) {
            util.font.drawLabel(util, "Wave: " + wave, Gravity.LEFT);
        }
        Matrix.translateM(util.activeMatrix, 0, 0, -util.GL_PER_DP2 * 22.0f, 0);
        util.font.drawLabel(util, "Kills: " + kills, Gravity.LEFT);
        Matrix.translateM(util.activeMatrix, 0, 0, -util.GL_PER_DP2 * 22.0f, 0);
        util.font.drawLabel(util, "Deaths: " + deaths, Gravity.LEFT);

        // Moves to the button position and publishes the matrix so the button sprite is drawn
        // there.
        Matrix.translateM(util.activeMatrix, 0, util.GL_PER_DP2 * 104.0f, -util.GL_PER_DP2 * 36.0f, 0);
        util.publishMatrix();

        GLES20.glUniform4f(util.aDayLight, 1, 1, 1, 1);
        button.draw(util);
        util.font.drawLabel(util,"Main Menu",Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

        util.matrixPop();


    }

    @Override
    public boolean onMultiTouch(Util util,int action, float x, float y) {
        return false;
    }

    @Override
    public boolean onTouch3d(Util util,GL2Input.GestureEvent event) {

        util.sound.playSound(R.raw.knock,50);
        // Clearing gameType also makes SaveSystem.save skip until a new game sets it.
        util.gameType = "";
        util.screen = new ScreenMainMenu();

        return true;
    }

}

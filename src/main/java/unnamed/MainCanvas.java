/*
 * A full-screen GameCanvas that sizes Layout to the real screen and forwards visibility and key
 * events to AppTHQswcw. In render it has AppTHQswcw draw a frame into the off-screen buffer and
 * then flushes that buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class MainCanvas extends GameCanvas
{
    private Graphics canvasGraphics;
    private int[] keySequence = { '1', '6', '8', '1', '6', '8' };
    private int keyIndex = 0;
    
    MainCanvas() {
        super(false);
        this.setFullScreenMode(true);
        this.canvasGraphics = this.getGraphics();
        // Full-screen mode is set first so that getWidth and getHeight report the enlarged area.
        Layout.setScreenSize(this.getWidth(), this.getHeight());
    }
    
    protected final void showNotify() {
        AppTHQswcw.syncBarrier();
    }
    
    protected final void hideNotify() {
        AppTHQswcw.pauseGame();
    }
    
    protected final void keyPressed(final int pressedCode) {
        // Five matching presses in a row (1, 6, 8, 1, 6) toggle debugMode, because the index
        // resets at 5 and the sixth entry is never checked. A wrong key resets the index to 0
        // without counting itself as a new first press.
        if (this.keySequence[this.keyIndex] == pressedCode) {
            ++this.keyIndex;
            if (this.keyIndex == 5) {
                this.keyIndex = 0;
                AppTHQswcw.debugMode = !AppTHQswcw.debugMode;
                AppTHQswcw.cheatLevel = -1;
            }
        }
        else {
            this.keyIndex = 0;
        }
        AppTHQswcw.onKeyPressed(pressedCode);
    }
    
    protected final void keyReleased(final int releasedCode) {
        AppTHQswcw.onKeyReleased(releasedCode);
    }
    
    public final void render() {
        if (this.canvasGraphics == null) {
            this.canvasGraphics = this.getGraphics();
        }
        AppTHQswcw.drawFrame(this.canvasGraphics, this.getWidth(), this.getHeight());
        this.flushGraphics();
    }
}

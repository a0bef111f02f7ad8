/*
 * Standard MIDP canvas that hands every repaint and key press to the MIDlet given by setMidlet,
 * which must be called first, since both handlers dereference it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Generic canvas: paint and keys go to the MIDlet
public class TBookCanvas extends Canvas implements TBookCanvasInit {
    private TBookMIDlet midlet;
    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }
    public Canvas getCanvas() {
        return this;
    }
    public void setScreenMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }
    /**
     * Ignores the level; TBookN2Canvas overrides this to drive the Nokia backlight.
     */
    public void setLight(int level) {
    }
    protected void paint(Graphics g) {
        midlet.paint(g);
    }
    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, getGameAction(keyCode));
    }
}

/*
 * Forwards paint and keys to the MIDlet just as TBookCanvas does, but extends Nokia's FullCanvas,
 * so MIDP 1 Nokia phones get the whole screen, and it sends backlight levels to DeviceControl.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

// Nokia MIDP 1 canvas: full screen through Nokia's FullCanvas
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {
    private TBookMIDlet midlet;
    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }
    public Canvas getCanvas() {
        return this;
    }
    // FullCanvas is always full screen
    public void setScreenMode(boolean fullScreen) {
    }
    public void setLight(int level) {
        // Light 0 is the display backlight, and Nokia takes levels from 0 to 100.
        DeviceControl.setLights(0, level);
    }
    protected void paint(Graphics g) {
        midlet.paint(g);
    }
    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, getGameAction(keyCode));
    }
}

/*
 * Lets TBookMIDlet drive any phone's canvas the same way: it hands itself over, displays
 * getCanvas() and sets screen mode and light through it.
 */
import javax.microedition.lcdui.Canvas;

// Device specific canvas, as TBookMIDlet sees it
public interface TBookCanvasInit {
    void setMidlet(TBookMIDlet midlet);
    Canvas getCanvas();
    // Full screen on MIDP 2
    void setScreenMode(boolean fullScreen);
    // Backlight level, Nokia phones only
    void setLight(int level);
}

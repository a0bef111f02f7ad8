import javax.microedition.lcdui.Canvas;

// Device specific canvas, as TBookMIDlet sees it
public interface TBookCanvasInit {
    void setMidletA(TBookMIDlet midlet);
    Canvas getCanvasA();
    // Full screen on MIDP 2
    void setScreenModeA(boolean fullScreen);
    // Backlight level, Nokia phones only
    void setLightA(int level);
}

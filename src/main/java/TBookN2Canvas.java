/*
 * Keeps TBookCanvas's forwarding and MIDP 2 full screen, and adds only backlight control through
 * Nokia's DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

// Nokia MIDP 2 canvas: the generic one with the backlight
public class TBookN2Canvas extends TBookCanvas {
    public void setLight(int level) {
        DeviceControl.setLights(0, level);
    }
}

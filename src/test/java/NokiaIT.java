/*
 * Checks the Nokia paths: each profile gets its Nokia canvas class, the MIDP 1 canvas still fills
 * the screen and paints page one, and each mode of the light form reaches
 * DeviceControl.lightLevel, including the timed switch-off.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

// Nokia phones: the stand-in of Nokia's UI API is on the classpath
public class NokiaIT {
    @Test
    public void nokiaPhonesGetTheirCanvas() throws Exception {
        Phone.start("MIDP-2.0");
        assertEquals(TBookN2Canvas.class, Phone.current().getClass());
        Phone.start("MIDP-1.0");
        assertEquals(TBookN1Canvas.class, Phone.current().getClass());
        // 220 matches the MIDP 2 full screen; a plain MIDP 1 TBookCanvas comes out shorter, as
        // ReaderIT checks.
        assertEquals(220, ((Canvas) Phone.current()).getHeight());
        assertTrue(Phone.shows(ReaderIT.TITLE, 0, false));
    }
    @Test
    public void lightFormDrivesTheBacklight() throws Exception {
        Phone.start("MIDP-2.0");
        // Always on at 40, always off, then 10 s after a key at 60
        light(1, 40);
        assertEquals(40, DeviceControl.lightLevel);
        light(0, 40);
        assertEquals(0, DeviceControl.lightLevel);
        light(2, 60);
        Phone.key(Phone.POUND);
        assertEquals(60, DeviceControl.lightLevel);
        // At 8 s the 10 s are not yet up; after 3 s more, about 11 s in all, the light must be
        // back at 0.
        Thread.sleep(8000);
        assertEquals(60, DeviceControl.lightLevel);
        Thread.sleep(3000);
        assertEquals(0, DeviceControl.lightLevel);
    }
    /**
     * Key 3 opens the light form, with the mode choice at item 0 and the level gauge at item 1.
     */
    static void light(int mode, int level) throws Exception {
        Phone.key(Canvas.KEY_NUM3);
        Phone.choose(0, mode, true);
        ((Gauge) Phone.item(1)).setValue(level);
        Phone.command("Qabul qilish");
    }
}

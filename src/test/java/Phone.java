/*
 * Boots TBookMIDlet inside MicroEmulator's headless emulator and works it like a user. Keys and
 * commands go in through the emulator's display access, forms are filled directly, and the
 * emulator's display image is read to judge what is shown. Each action the MIDlet handles is
 * followed by settle(), which polls the MIDlet's private fields by reflection. Screen text is
 * matched against glyphs loaded once from font0.dat, so shows() only recognises text drawn in font
 * 0. All state is static and belongs to the MIDlet started last.
 */
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the suite's MIDlet under MicroEmulator's Headless and works it as a user would
public class Phone {
    /**
     * 35 and 42 equal Canvas.KEY_POUND and KEY_STAR; -6 is the left soft key as menu() uses it.
     */
    static final int POUND = 35, STAR = 42, SOFT_LEFT = -6;
    /**
     * The MIDlet from the last start or restart; every helper acts on it.
     */
    static TBookMIDlet reader;
    // Whether the last start showed the splash, whose image brings the brand's yellow shadow
    static boolean splashSeen;
    // Glyphs of font0.dat: code -> width, columns
    static int[][] glyphs = new int[0x10000][];
    /**
     * Pixel height of one font 0 line, read as the first int of font0.dat; shows() steps from line
     * to line by it.
     */
    static int lineHeight;
    static {
        // Layout: lineHeight, then 16 groups, each led by its length in ints; an entry is code,
        // width and one int per column, so a glyph 5 wide takes 7 ints, which is glyph.length 6
        // plus 1.
        try {
            DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/font0.dat"));
            lineHeight = in.readInt();
            for(int bucket = 0; bucket < 16; bucket++) {
                int count = in.readInt();
                while(count > 0) {
                    int code = in.readInt();
                    int[] glyph = new int[in.readInt() + 1];
                    glyph[0] = glyph.length - 1;
                    // Each column int holds one bit per pixel row, with bit 0 on top.
                    for(int i = 1; i < glyph.length; i++) glyph[i] = in.readInt();
                    glyphs[code] = glyph;
                    count -= glyph.length + 1;
                }
            }
        } catch (Exception e) {
            // A missing or short file makes the class initialiser fail, so every test that touches
            // Phone errors out.
            throw new RuntimeException(e);
        }
    }
    // A fresh start with an empty record store
    static void start(String profile) throws Exception {
        // reader is static, so the previous test's MIDlet is destroyed before a new one starts.
        if(reader != null) reader.destroyApp(true);
        // Set before Headless.main so the new run reads this profile; MIDP-1.0 and MIDP-2.0 runs
        // get different canvases.
        System.setProperty("microedition.profiles", profile);
        // With --rms memory no records outlive the emulator, and --appclassloader system loads
        // TBookMIDlet through the test's own loader, so the cast in opened() and the reflection in
        // field() see the same class.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TBookMIDlet"});
        opened();
    }
    // Starts the reader again on the same record store, as after an exit
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet(true) has made a new TBookMIDlet, which opened() picks up as reader.
        opened();
    }
    private static void opened() throws Exception {
        reader = (TBookMIDlet) MIDletBridge.getCurrentMIDlet();
        splashSeen = false;
        // Polls every 50 ms, at most 100 times (5 s), until appState reads 3; a timeout raises
        // nothing, so a slow start shows only in later assertions.
        for(int i = 0; i < 100 && field("appState") != 3; i++) {
            Thread.sleep(50);
            BufferedImage image = screen();
            // The splash counts as seen if any pixel in the top 30 rows is exactly 0xFFFF00; image
            // stays null until the first paint.
            for(int y = 0; image != null && y < 30; y++) {
                for(int x = 0; x < image.getWidth(); x++) {
                    splashSeen |= (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00;
                }
            }
        }
        settle();
    }
    /**
     * Reads a private int field of reader by name; a renamed field throws NoSuchFieldException and
     * fails the test.
     */
    static int field(String name) throws Exception {
        Field f = TBookMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(reader);
    }
    // Waits until the worker has taken the last message and drawn
    static void settle() throws Exception {
        // Waits up to 5 s for pendingCode to return to 0, then a fixed 400 ms for the paint that
        // follows.
        for(int i = 0; i < 100 && field("pendingCode") != 0; i++) Thread.sleep(50);
        Thread.sleep(400);
    }
    static DisplayAccess access() {
        // Keys and commands are delivered through the emulator's DisplayAccess for reader, not
        // called on the MIDlet directly.
        return MIDletBridge.getMIDletAccess(reader).getDisplayAccess();
    }
    static void key(int keyCode) throws Exception {
        access().keyPressed(keyCode);
        settle();
    }
    static Displayable current() {
        return Display.getDisplay(reader).getCurrent();
    }
    static boolean closed() {
        // Once the MIDlet has exited, the emulator's current MIDlet is no longer the one started.
        return MIDletBridge.getCurrentMIDlet() != reader;
    }
    static Command findCommand(String label) throws Exception {
        // MIDP gives no public getter for a screen's commands, so the emulator's getCommands is
        // called by reflection; the first command with a matching label wins, and null means none.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for(Object command : (Vector) commands.invoke(current())) {
            if(((Command) command).getLabel().equals(label)) return (Command) command;
        }
        return null;
    }
    // Gives the command of the current screen without waiting for the worker
    static void press(String label) throws Exception {
        Command command = findCommand(label);
        if(command == null) throw new AssertionError("no command " + label + " on " + current().getTitle());
        // Returns before the MIDlet has handled the command, so a test can act while a long job is
        // still running; a missing label fails with the screen's title.
        access().commandAction(command, current());
    }
    static void command(String label) throws Exception {
        press(label);
        settle();
    }
    // Main menu item by index, through the left soft key
    static void menu(int item) throws Exception {
        key(SOFT_LEFT);
        // The menu ignores picks in its first 400 ms
        Thread.sleep(200);
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(item, true);
        // key() has already waited at least 400 ms, and the 200 ms sleep brings this to 600 ms,
        // past the menu's guard; the List is selected directly and confirmed with Tanlash.
        command("Tanlash");
    }
    static Item item(int index) {
        return ((Form) current()).get(index);
    }
    static String text(int index) {
        StringItem stringItem = (StringItem) item(index);
        String label = stringItem.getLabel(), text = stringItem.getText();
        // Label and text are joined, each null read as empty; an item that is not a StringItem
        // throws ClassCastException.
        return (label == null ? "" : label) + (text == null ? "" : text);
    }
    static void choose(int index, int choice, boolean selected) {
        ((ChoiceGroup) item(index)).setSelectedIndex(choice, selected);
    }
    static void type(int index, String text) {
        ((TextField) item(index)).setString(text);
    }
    // Entries of the current list, or of the form's first choice group
    static ArrayList<String> strings() {
        // On a Form, item 0 must be the choice group, or the cast throws.
        Choice choice = current() instanceof Choice ? (Choice) current() : (Choice) item(0);
        ArrayList<String> strings = new ArrayList<String>();
        for(int i = 0; i < choice.size(); i++) strings.add(choice.getString(i));
        return strings;
    }
    // What the display shows; null before the first paint
    static BufferedImage screen() {
        MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The casts assume MicroEmulator's J2SE device and image classes.
        return image == null ? null : (BufferedImage) ((J2SEMutableImage) image).getImage();
    }
    // The page left of the scroller
    static int[] pixels() {
        BufferedImage image = screen();
        // The scan width stays the full width, so the last 4 slots of each row stay 0 and the
        // scroller never enters a comparison; the array has width × height entries.
        return image.getRGB(0, 0, image.getWidth() - 4, image.getHeight(), null, 0, image.getWidth());
    }
    static boolean ink(int x, int y) {
        // Only the low, blue byte decides: below 0x80 is ink, so black text counts, while white
        // and the 0xFFFF80 background of the settings test do not.
        return (screen().getRGB(x, y) & 0xFF) < 0x80;
    }
    // Left edge, width and height of the grey placeholder picture
    static int[] box() {
        BufferedImage image = screen();
        // Bounding box of the pixels that are exactly 0xC0C0C0; with none found, it returns 999,
        // -999, -999.
        int left = 999, right = -1, top = 999, bottom = -1;
        for(int x = 0; x < image.getWidth(); x++) {
            for(int y = 0; y < image.getHeight(); y++) {
                if((image.getRGB(x, y) & 0xFFFFFF) != 0xC0C0C0) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        // A picture 64 wide and 32 high at x 56 gives {56, 64, 32}.
        return new int[] {left, right - left + 1, bottom - top + 1};
    }
    // Whether text line n, in font 0, starts with these chars, from the left or turned
    static boolean shows(String line, int n, boolean rotated) {
        // Text starts at x 1 and line n at row n × lineHeight; every pixel of each glyph column,
        // set or not, must match ink(), so extra or missing ink anywhere fails.
        int x = 1, y = n * lineHeight;
        for(int i = 0; i < line.length(); i++) {
            // A char with no glyph in font0.dat leaves null here and throws NullPointerException.
            int[] glyph = glyphs[line.charAt(i)];
            for(int column = 1; column <= glyph[0]; column++, x++) {
                for(int bit = 0; bit < lineHeight; bit++) {
                    boolean set = (glyph[column] >> bit & 1) != 0;
                    // Turned, the text runs down the screen and its lines stack leftward from the
                    // right edge: bit b of line n lands in column width-1-(n·lineHeight+b), row x.
                    boolean drawn = rotated ? ink(screen().getWidth() - 1 - y - bit, x) : ink(x, y + bit);
                    if(set != drawn) return false;
                }
            }
        }
        return true;
    }
    // Writes a record of the reader's store, as saveRecord does
    static void record(int id, String value) throws Exception {
        // Values are stored as UTF-16BE text, so "7" becomes the bytes 00 37.
        byte[] data = value.getBytes("UTF-16BE");
        // Store "book" and record id must already exist, or openRecordStore or setRecord throws.
        RecordStore.openRecordStore("book", false).setRecord(id, data, 0, data.length);
    }
}

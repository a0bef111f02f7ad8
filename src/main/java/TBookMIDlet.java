/*
 * A MIDP e-book reader that reads a book stored as character blocks in resources, splits it into
 * pages using a system or bitmap font, and shows them on a device-specific canvas with menus,
 * bookmarks, search, auto-paging and backlight control. The UI thread (commandAction, keyPressed,
 * paint) and one worker thread (run) share a single-slot mailbox: postMessage overwrites the
 * pending code and argument, and takeMessage consumes them and leaves MSG_TICK. The worker renders
 * pages into backBuffer, and showBackBuffer waits until paint has copied the buffer to the screen
 * before pre-rendering the following page into it. Settings and bookmarks persist as numbered
 * string records in a record store, read by loadState and written by saveState in the same order.
 * Startup passes through splash states before MSG_INIT loads configuration, saved state and the
 * font.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// MIDlet
public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {
    // Working thread
    private Thread worker;
    //splash
    private Image splashImage;
    //Settings
    private int openCount;
    /**
     * Character offsets of the bookmark slots, newest at index 0. An offset of 0 marks an unused
     * slot, which showBookmarks does not list. Slot 0 is also where the book opens after MSG_INIT.
     */
    private int bookmarkPositions[]; // Bookmarked positions in book
    /**
     * Text snippets parallel to bookmarkPositions, built by addBookmark from the characters after
     * the bookmarked offset and saved as string records.
     */
    private String bookmarkLabels[];
    /**
     * Fixes the size of both bookmark arrays and how many record pairs saveState and loadState
     * use; 5 slots take records 2 to 11.
     */
    private final int bookmarkSlots;
    private String searchText;
    /**
     * Lifecycle stage read by paint and keyPressed: 0 before the worker starts, then
     * STATE_SPLASH_LIGHT, STATE_SPLASH_READY, STATE_RUNNING, and STATE_STOPPED once destroyApp has
     * saved. The worker's idle tick returns when it sees STATE_STOPPED.
     */
    private int appState;
    private boolean autoTurn;
    /**
     * True only while the reading canvas shows a page. showForm and showFatalError clear it so key
     * presses and auto-turn are ignored behind a form, and showBackBuffer sets it again.
     */
    private boolean uiActive;
    /**
     * Set by any key press; MSG_INIT uses it to cut the splash pause short.
     */
    private boolean keyReceived;
    private int autoTurnDelay; // seconds
    /**
     * Start offset and character count of the page pre-rendered into backBuffer by showBackBuffer;
     * MSG_REDRAW promotes them to currentPosition and pageSpan.
     */
    private int nextPosition;
    private int nextSpan;
    private int currentPosition; // First visible letter position
    /**
     * Number of characters on the displayed page, as returned by renderPage.
     */
    private int pageSpan;
    private boolean searchFromStart;
    private boolean searchCaseSensitive;
    /**
     * The appState value that paint last drew, polled by waitForState to learn that a splash stage
     * has reached the screen.
     */
    private int lastDrawnState;
    /**
     * Mailbox slot written by postMessage. A second post before takeMessage runs replaces the
     * first, so only the latest request survives.
     */
    private int pendingCode; // Message for worker
    /**
     * Copies of the taken message, so the worker reads a stable argument while the UI thread posts
     * new ones.
     */
    private int currentCode; // Message taken by worker
    private int pendingArg;
    private int currentArg;
    //Settings
    private boolean justify;
    /**
     * Index 0..2 from the settings form. renderPage adds (index - 1) pixels to the line height, so
     * 1 means no extra spacing.
     */
    private int lineSpacingIndex;
    /**
     * Extra pixels after each glyph: -1, 0 or +1, taken from the settings choice index minus one.
     */
    private int wordSpacing;
    /**
     * When true, lines run downward and stack from the right edge leftward; it also forces the
     * bitmap font in loadFont.
     */
    private boolean rotated;
    private int bgRed;
    private int bgGreen;
    private int bgBlue;
    private int fgRed;
    private int fgGreen;
    private int fgBlue;
    /**
     * 0 keeps the backlight off, 1 keeps it on, and 2..5 keep it on for 10..40 seconds after the
     * last input. The worker's idle tick applies it.
     */
    private int lightMode;
    /**
     * Backlight level 0..100 passed to canvasInit.setLight.
     */
    private int lightLevel;
    /**
     * Time of the last key or command, used by the light timeout.
     */
    private long lastInputTime; // ms
    private long lastMenuTime; // ms
    /** midlets state */
    private static final int STATE_STOPPED = 100;
    private static final int STATE_SPLASH_READY = 2;
    private static final int STATE_SPLASH_LIGHT = 1;
    private static final int STATE_RUNNING = 3;
    // Book data
    private int totalSize; // Book size in chars
    /**
     * Four cache slots of 4096 characters each, filled by bookChar from book<block>.dat resources.
     */
    private char[][] blockData;
    /**
     * Block number held by each cache slot, or -1 for none; bookChar chooses a slot by block & 3.
     */
    private int[] loadedBlocks;
    // Screen
    private Image backBuffer;
    /**
     * Screen size taken from the paint clip by drawSplash or fillScreen; MSG_INIT creates
     * backBuffer with these values.
     */
    private int screenWidth;
    private int screenHeight;
    // Fonts
    private boolean useSystemFont;
    private Font systemFont;
    /**
     * Pixel height of one text line, from the system font or from the first int of the bitmap font
     * data.
     */
    private int lineHeight;
    /**
     * Largest character count seen on one rendered page; renderPage stores that page's paint time
     * in maxPaintMs.
     */
    private int maxLettersPerScreen;
    /**
     * 1..12 picks a row of fontParams for a system font; 0 or any other value loads the bitmap
     * font from the font resources.
     */
    private int fontIndex;
    // Face, style, size for system fonts 1..12
    private int[] fontParams = {
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL,
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE,
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE,
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE};
    // Password stuff
    private int passwordCode;
    /**
     * Expected hash read from cfg.dat, which checkPassword compares against.
     */
    private int passwordHash;
    /**
     * When 1, saveState stores the entered passwordCode so later launches pass the check without
     * asking; otherwise it stores 0.
     */
    private int passwordSaved;
    // Content
    private String bookTitle;
    private String bookAuthor;
    private String fontName;
    // Device type
    private boolean nokiaDevice;
    private boolean midp2;
    /**
     * Shared stream fields, used first to read cfg.dat in loadSettings and later by readFontInt
     * for the current font block.
     */
    private InputStream dataStream;
    private DataInputStream dataInput;
    // UI stuff
    private Display display;
    private RecordStore settingsStore;
    private Canvas canvas;
    /**
     * Device adapter that supplies the Canvas, full-screen mode and backlight; the constructor
     * chooses it.
     */
    private TBookCanvasInit canvasInit; // Device specific canvas
    private Image pointImage;
    private Form infoForm;
    private Form autoTurnForm;
    private Form bookmarksForm;
    private Form settingsForm;
    private Form findResultForm;
    private Form searchForm;
    private Form lightForm;
    private Form controlForm;
    private Form passwordForm;
    private List menuList;
    /**
     * Built by showToc; commandAction sets it back to null after a selection.
     */
    private List tocList; // table of contents
    /**
     * The order here must match the case numbers in commandAction's menu switch, where the
     * selected index chooses the action.
     */
    private static final String[] menuItems = {//
            "5: Saxifani saqlash",//
                    "6: Saqlangan saxifalar",//
                    "4: Boshqaruv",//
                    "8: Matnni topish",//
                    "2: Ko'rinishni o'zgartirish",//
                    "3: Yorug'likni bekor qilish turlari",//
                    "1: Avtovaraqlash turlari",//
                    "0: Sana va vaqt",//
                    "Kitob xaqida ma'lumot",//
                    "Yordam",//
                    "Dastur haqida",//
                    "Chiqish"//
                    };
    /** Worker messages */
    private static final int MSG_TICK = 0;
    /**
     * Message codes for the worker. MSG_TICK is also the value takeMessage leaves behind, so an
     * empty mailbox makes the worker idle.
     */
    private static final int MSG_PAGE = 1;
    private static final int MSG_REDRAW = 2;
    private static final int MSG_SCROLL = 3;
    private static final int MSG_FIND = 4;
    private static final int MSG_REFRESH = 5;
    private static final int MSG_PAINT = 6;
    private static final int MSG_INIT = 7;
    // Key code used to open the menu
    private static final int KEY_MENU = 8;
    /**
     * Created only by showFatalError; commandAction exits on it.
     */
    private Command exitCommand;
    private Command cancelCommand;
    private Command acceptCommand;
    private Command okCommand;
    private Command goCommand;
    private Command selectCommand;
    private Command menuCommand;
    private Command unusedCommand;
    /**
     * Shared control slots reused by every form. Each show method overwrites them, so
     * commandAction reads the values of the form currently shown.
     */
    private ChoiceGroup choices[];
    private TextField textFields[];
    private Gauge gauges[];
    /**
     * Semicolon-separated diagnostic entries, newest first, built by logError and shown if display
     * setup fails.
     */
    private static String errorLog = "";
    /**
     * Time of the last shown page or auto turn; the idle tick turns the page once autoTurnDelay
     * seconds have passed since then.
     */
    private long lastAutoTurnTime; // millis
    // Command sets for forms
    private static final int COMMAND_SET_NONE = 0;
    /**
     * Passed to showForm to choose which commands to add; COMMAND_SET_NONE adds none.
     */
    private static final int COMMAND_SET_ACCEPT = 100;
    private static final int COMMAND_SET_OK = 101;
    // TOC
    private static final String[] tocTitles = {"Introduction", "Chapter", "  Section"};
    /**
     * Encoded table-of-contents entries from cfg.dat, or null when the book has none. Bits 8..31
     * hold the character offset and the low bits hold the level code.
     */
    private int[] tocEntries;
    /**
     * Set by showBackBuffer and cleared by drawBackBuffer, so paint copies the buffer only when a
     * new page is ready.
     */
    private boolean repaintPending;
    /**
     * Set by findPageBreak when the scanned line holds a character in U+0590..U+07FF. renderPage
     * reads it right after each call to align that line from the right.
     */
    private boolean rightToLeft;
    // glyph code, width, column dots
    private int[][] glyphTable;
    /**
     * Index of the next int to read from the bitmap font data.
     */
    private int fontIntPos;
    /**
     * Font block whose stream is open, or -1 when none is open.
     */
    private int currentFontBlock;
    // Perfomance
    private int maxPaintMs;
    private long sessionStart; // ms
    private int readSeconds;
    /**
     * Replaced by the value read from cfg.dat; shown on the splash and on the about form.
     */
    private String version = "4.7";
    // Locale
    private static final String[] helpItems = {//
            "Chaqiruv tugmasi: ", "Bosh menyuni ochish", //
                    "Tugma 1: ", "Avtovaraqlashni turlari", //
                    "Tugma 2: ", "Ekranni sozlash", //
                    "Tugma 3: ", "Yorug'likni o'rnatish turlari", //
                    "Tugma 4: ", "Boshqaruv menyusini ochish", //
                    "Tugma 5: ", "5: Saxifani saqlash", //
                    "Tugma 6: ", "Saqlangan saxifani ochish", //
                    "Tugma 7: ", "Shriftni o'zgartirish", //
                    "Tugma 8: ", "Matnni topish", //
                    "Tugma 9: ", "Yana topish", //
                    "Tugma 0: ", "Sana va vaqt", //
                    "Tugma *, Yuqoriga, Chapga: ", "Oldingi saxifaga o'tish", //
                    "Tugma #, Pastga, O'ngga  ", "Keyingi saxifaga o'tish",//
                    };
    /**
     * Set by the cancel command on the search progress form and checked by findText after each
     * character.
     */
    private boolean searchCancelled;
    /**
     * Character codes that decodeChars turns into the splash header text.
     */
    private short[] brandCodes = {109, 107, 64, 108, 107, 110};
    /**
     * Character codes that decodeChars turns into the splash footer text.
     */
    private short[] footerCodes = {119, 118, 117, 45, 105, 111, 117, 104, 110, 125, 36, 101, 97, 35, 124, 122};
    public TBookMIDlet() {
        // The display is built first and the worker started last; the worker's first message is
        // MSG_INIT, which does the slow loading while the splash is shown.
        bookmarkSlots = 5;
        appState = 0;
        //splash from file
        try {
            // If the image cannot be loaded, splashImage stays null and drawSplash then draws only
            // text.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
        // Detect device type (MIDP2 or Nokia)
        nokiaDevice = false;
        midp2 = false;
        try {
            // The profile string counts as MIDP 2 when it has a '2' after its first character, for
            // example "MIDP-2.0". If the lookup throws, the catch keeps both flags false.
            midp2 = System.getProperty("microedition.profiles").indexOf('2') > 0;
            // Class.forName throws when the class does not exist, so reaching the assignment means
            // the device-control API is present.
            if(null != Class.forName("com.nokia.mid.ui.DeviceControl")) {
                nokiaDevice = true;
            }
        } catch (Throwable t) {
        }
        // Get display
        int stage = 0;
        // stage counts setup steps so logError can record where a failure happened: 0 and 1 cover
        // loading the device canvas class, 2 the generic canvas, and 3 to 5 showing it.
        display = Display.getDisplay(this);
        if(nokiaDevice) {
            try {
                Class canvasClass;
                // The device canvas classes are loaded by name. Any failure clears nokiaDevice so
                // the generic canvas below is used instead.
                if(midp2) canvasClass = Class.forName("TBookN2Canvas");
                else canvasClass = Class.forName("TBookN1Canvas");
                stage = 1;
                canvasInit = (TBookCanvasInit) canvasClass.newInstance();
            } catch (Throwable t) {
                logError(stage, t);
                nokiaDevice = false;
            }
        }
        // Create generic canvas
        if(!nokiaDevice) {
            try {
                stage = 2;
                canvasInit = new TBookCanvas();
            } catch (Throwable t) {
                logError(stage, t);
                // Without a canvas nothing can be shown, so the error form is displayed and the
                // worker is never started.
                showFatalError(new String[] {"init display", errorLog});
                return;
            }
        }
        stage = 3;
        canvasInit.setMidlet(this);
        canvas = canvasInit.getCanvas();
        stage = 4;
        display.setCurrent(canvas);
        stage = 5;
        canvas.repaint();
        // Logs the final stage with no exception, so errorLog holds a record of a normal start as
        // well.
        logError(stage, null);
        lastAutoTurnTime = System.currentTimeMillis();
        lastInputTime = lastAutoTurnTime;
        worker = new Thread(this);
        worker.start();
        // The worker takes this message only after both splash stages have been painted.
        postMessage(MSG_INIT, 0);
    }
    /**
     * Add current bookmark
     */
    private void addBookmark(boolean autosave) {
        // Keeps at least 100 characters after the mark when the book allows it. With totalSize
        // 8000 and currentPosition 7950 the mark becomes 7900; a book shorter than 100 characters
        // clamps to 0.
        int position = currentPosition;
        if((totalSize - position) < 100) position = totalSize - 100;
        if(position < 0) position = 0;
        // Skip duplicating
        for(int i = bookmarkSlots - 1; i >= 0; i--) {
            // Returns without change if this offset is already stored in any slot.
            if(bookmarkPositions[i] == position) return;
        }
        // Bookmarks queue to the right
        for(int i = bookmarkSlots - 1; i > 0; i--) {
            // Shifting right drops the oldest bookmark from the last slot.
            bookmarkPositions[i] = bookmarkPositions[i - 1];
            bookmarkLabels[i] = bookmarkLabels[i - 1];
        }
        // Add current to the top
        bookmarkPositions[0] = position;
        // The label takes up to 40 characters from the next 100 book characters. label[0] starts
        // as a space, so whitespace and control characters before the first visible one are
        // skipped; later ones are written as spaces.
        char label[] = new char[50];
        int labelPos = 0;
        label[labelPos] = ' ';
        for(int i = 0; i < 100; i++) {
            char c = bookChar(position + i);
            if(c <= ' ') {
                if(label[labelPos] != ' ') label[labelPos++] = ' ';
            } else {
                label[labelPos++] = c;
            }
            if(labelPos >= 40) break;
        }
        bookmarkLabels[0] = new String(label);
        // The silent variant is used by destroyApp, which saves state itself and does not open a
        // form while exiting.
        if(!autosave) {
            saveState();
            // Show notification box
            infoForm = new Form("Zakladka");
            infoForm.append(pointImage);
            infoForm.append(new StringItem("Saxifa saqlandi", null));
            showForm(infoForm, COMMAND_SET_OK);
        }
    }
    /**
     * Handle user input
     */
    public void commandAction(Command command, Displayable displayable) {
        // Every command refreshes the light timeout. Each screen is matched by identity against
        // the form field that built it. Any command that no earlier branch returns from ends in
        // MSG_REFRESH, which goes back to the reading canvas.
        lastInputTime = System.currentTimeMillis();
        if(command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
        if(command == menuCommand) {
            showMenu();
            return;
        }
        // Main menu
        if(displayable == menuList) {
            // Ignores menu commands that arrive within 400 ms after showMenu, so a key still held
            // from opening the menu does not pick an item.
            if(lastMenuTime + 400 > System.currentTimeMillis()) return;
            if(command != cancelCommand) {
                // The case numbers follow the order of menuItems; each case except 0 opens its own
                // screen and returns.
                switch(menuList.getSelectedIndex()) {
                case 0:
                    addBookmark(false);
                    break;
                case 1:
                    showBookmarks();
                    return;
                case 2:
                    showControl();
                    return;
                case 3:
                    showSearch();
                    return;
                case 4:
                    showSettings();
                    return;
                case 5:
                    showLight();
                    return;
                case 6:
                    showAutoTurn();
                    return;
                case 7:
                    showDateTime();
                    return;
                case 8:
                    showBookInfo();
                    return;
                case 9:
                    showHelp();
                    return;
                case 10:
                    showAbout();
                    return;
                case 11:
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            }
        }
        // Settings Form
        if((displayable == settingsForm) && //
                (command == acceptCommand)) {
            // These are the controls built by showSettings: choice slots 0..3 hold the checks and
            // spacing, gauges 0..2 the background RGB and gauges 3..5 the text RGB.
            rotated = choices[0].isSelected(0);
            justify = choices[1].isSelected(0);
            lineSpacingIndex = choices[2].getSelectedIndex();
            // Maps choice 0, 1 and 2 to spacing -1, 0 and +1.
            wordSpacing = choices[3].getSelectedIndex() - 1;
            try {
                // Text that does not parse keeps the previous font, because the exception skips
                // loadFont.
                fontIndex = Integer.parseInt(textFields[0].getString());
                loadFont();
            } catch (Exception e) {
            }
            bgRed = gauges[0].getValue();
            bgGreen = gauges[1].getValue();
            bgBlue = gauges[2].getValue();
            fgRed = gauges[3].getValue();
            fgGreen = gauges[4].getValue();
            fgBlue = gauges[5].getValue();
            saveState();
            // Re-renders the page from the same offset with the new layout.
            postMessage(MSG_PAGE, currentPosition);
            return;
        }
        // Light Form
        if((displayable == lightForm) && (command == acceptCommand)) {
            // The mode index follows the order of choices in showLight. There is no return here,
            // so control reaches MSG_REFRESH at the end.
            lightMode = choices[0].getSelectedIndex();
            lightLevel = gauges[0].getValue();
            saveState();
        }
        // Table of contents
        if((displayable == tocList) && (tocEntries != null) && (command != cancelCommand)) {
            // The list index is used directly as the tocEntries index. Bits 8..31 of the entry are
            // the character offset, so an entry of (4000 << 8) | 2 goes to offset 4000.
            int selected = tocList.getSelectedIndex();
            tocList = null;
            postMessage(MSG_PAGE, ((tocEntries[selected] >> 8) & 0xFFFFFF) // position
            );
            return;
        }
        // Control form
        if((displayable == controlForm) && (command == goCommand)) {
            int offset = 0;
            // Without a table of contents the list lacks its first row, so one is added to the
            // selected index to keep the case numbers fixed; row 0, the first page, then reaches
            // case 1.
            if(tocEntries == null) offset++;
            switch(choices[0].getSelectedIndex() + offset) {
            case 0:
                showToc();
                return;
            case 1:
                postMessage(MSG_PAGE, 0);
                return;
            case 2:
                // Any offset at or past totalSize makes the worker render backward from the end,
                // which shows the last page.
                postMessage(MSG_PAGE, totalSize + 1);
                return;
            case 3:
                int percent = 0;
                try {
                    percent = Integer.parseInt(textFields[0].getString());
                    // 100 or more becomes 101 so the offset lands past the end and the last page
                    // is shown. For example, 50 of 8000 gives 4000 and 100 gives 8080. Text that
                    // does not parse gives 0.
                    if(percent >= 100) percent = 101;
                } catch (Exception e) {
                }
                postMessage(MSG_PAGE, //
                        (percent * totalSize) / 100);
                return;
            }
        }
        // Go selected bookmark
        if((displayable == bookmarksForm) && (command == goCommand)) {
            int selected = choices[0].getSelectedIndex();
            if(selected >= 0) {
                // Slots at position 0 are not listed, so count the listed ones up to the choice
                int slot = -1;
                // With positions {500, 0, 900, 0, 0} and choice 1, the loop counts listed slots 0
                // and 2 and stops with slot at 2.
                for(int listed = -1; listed < selected; ) {
                    if(bookmarkPositions[++slot] > 0) listed++;
                }
                postMessage(MSG_PAGE, bookmarkPositions[slot]);
                return;
            }
        }
        // Autoturn Form
        if((displayable == autoTurnForm) && (command == acceptCommand)) {
            // choices[0] and textFields[0] are the controls built by showAutoTurn.
            autoTurn = choices[0].isSelected(0);
            int newTurnDelay;
            try {
                newTurnDelay = Integer.parseInt(textFields[0].getString());
                // A zero, negative or non-numeric delay keeps the current value.
                if(newTurnDelay < 1) newTurnDelay = autoTurnDelay;
            } catch (Exception e) {
                newTurnDelay = autoTurnDelay;
            }
            autoTurnDelay = newTurnDelay;
            saveState();
        }
        // Search form, do find in background
        if((displayable == searchForm) && (command == acceptCommand)) {
            // The trimmed text and both options are kept, and saveState stores the text, so key 9
            // can repeat the search later.
            searchText = textFields[0].getString().trim();
            searchFromStart = choices[0].isSelected(0);
            searchCaseSensitive = choices[0].isSelected(1);
            searchCancelled = false;
            if(searchFromStart) {
                postMessage(MSG_FIND, 0);
                showFind(0);
            } else {
                postMessage(MSG_FIND, currentPosition);
                showFind(currentPosition);
            }
            return;
        }
        // Find progress form
        if(displayable == findResultForm && (command == cancelCommand)) {
            // findText checks this flag; the worker then retitles the form and offers the OK
            // command.
            searchCancelled = true;
            return;
        }
        // Password form
        if(displayable == passwordForm) {
            try {
                // A non-numeric entry keeps the previous code.
                passwordCode = Integer.parseInt(textFields[0].getString());
            } catch (Exception e) {
            }
            if(checkPassword(passwordCode)) {
                // Cache slots 0 and 1 are marked empty so their characters are read again and
                // decoded with the new code.
                loadedBlocks[0] = -1;
                loadedBlocks[1] = -1;
                postMessage(MSG_PAGE, 0);
            } else {
                // A code that fails the check exits the application.
                destroyApp(true);
                notifyDestroyed();
            }
            return;
        }
        // Return to reading
        postMessage(MSG_REFRESH, 0);
    }
    /**
     * Store exception and stage for future output
     */
    private void logError(int stage, Throwable exception) {
        // Each entry records the stage, the MIDP 2 and device flags and the canvas, plus the
        // exception class and message when one is given.
        String errorString = stage + ":" + midp2 + "," + nokiaDevice + "," + canvas;
        if(exception != null) {
            errorString = errorString + ',' + //
                    exception.getClass().getName() + " " + exception.getMessage();
        }
        // Prepending puts the most recent entry first.
        errorLog = errorString + ";" + errorLog;
    }
    /**
     * Decode simple array to text
     */
    private String decodeChars(short[] input) {
        // Each output char is input[i] XOR i, masked to 16 bits, so the same table always yields
        // the same text.
        char[] result = new char[input.length];
        for(int i = 0; i < input.length; i++) {
            result[i] = (char) ((int) (input[i] ^ i) & 0xFFFF);
        }
        return new String(result);
    }
    /**
     * Sleep, ignoring interruption
     */
    private void sleep(int interval) {
        // An interruption only shortens the pause.
        try {
            Thread.sleep(interval);
        } catch (Exception e) {
        }
    }
    /**
     * Exit application
     */
    public void destroyApp(boolean unconditional) {
        // Only a running reader saves. The state becomes STATE_STOPPED first, so a second call
        // does nothing and the worker's idle tick ends. At offset 0 no bookmark is added, and any
        // exception is swallowed so exiting continues.
        try {
            if(appState == STATE_RUNNING) {
                appState = STATE_STOPPED;
                if(currentPosition > 0) {
                    addBookmark(true);
                }
                saveState();
            }
        } catch (Exception e) {
        }
    }
    /**
     * Paint glyph, return its width
     */
    private int drawChar(Graphics g, int x, int y, char c) {
        // Control characters, including the newline and the picture marker codes, draw nothing and
        // take no width.
        if(c < ' ') return 0;
        // Use MIDP font?
        if(useSystemFont) {
            g.setFont(systemFont);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            return systemFont.charWidth(c);
        }
        // Use glyph from memory
        int position = 0, width = 0;
        // Bitmap glyphs are split into 16 buckets by the low four bits of the code. Each bucket is
        // a run of records: code, width, then that many column words.
        int index = c & 0xF;
        while(position < (glyphTable[index].length - 1)) {
            // Check glyph code
            if(glyphTable[index][position++] == c) {
                width = glyphTable[index][position++];
                break;
            }
            // After position++ the index points at the width word, so adding width + 1 moves to
            // the next record's code.
            position += glyphTable[index][position] + 1;
        }
        // No bitmap to draw?
        int line = 0;
        // A glyph missing from the table returns 0, so it takes no space.
        if(width <= 0) {
            return width;
        } else if(!rotated) {
            // Glyphs vector, each int contains column
            for(int column = 0; column < width; column++) {
                // Bit 0 is the top pixel. Consecutive set bits are gathered into one vertical run,
                // which a single fillRect draws when a clear bit or the column end is reached. For
                // example, 0b0110 with lineHeight 4 draws one 1x2 rectangle covering rows 1 and 2.
                int columnDots = glyphTable[index][position++];
                int pixLine = 0;
                // Decode each bit
                for(line = 0; line < lineHeight; line++) {
                    if((columnDots & 1) != 0) {
                        pixLine++;
                    } else if(pixLine != 0) {
                        g.fillRect(x + column, y + line - pixLine, 1, pixLine);
                        pixLine = 0;
                    }
                    // Shift bits for next pixel from line
                    columnDots = columnDots >> 1;
                }
                // Draws a run that reaches the bottom of the column.
                if(pixLine != 0) {
                    g.fillRect(x + column, y + line - pixLine, 1, pixLine);
                }
            }
            return width;
        }
        // Draw rotated
        for(int column = 0; column < width; column++) {
            // Rotated output turns each column into a row below y and each pixel row into a step
            // leftward from x, so runs become horizontal rectangles.
            int columnDots = glyphTable[index][position++];
            int pixLine = 0;
            // Decode each bit
            for(line = 0; line < lineHeight; line++) {
                if((columnDots & 1) != 0) {
                    pixLine++;
                } else if(pixLine != 0) {
                    g.fillRect(x - line, y + column, pixLine, 1);
                    pixLine = 0;
                }
                // Shift bits for next pixel from line
                columnDots = columnDots >> 1;
            }
            if(pixLine != 0) {
                g.fillRect(x - line, y + column, pixLine, 1);
            }
        }
        return width;
    }
    /**
     * Draw splash screen
     */
    private void drawSplash(Graphics g) {
        // Draw base rectangle
        screenWidth = g.getClipWidth();
        // The clip of this first full paint sets screenWidth and screenHeight, which MSG_INIT
        // later uses to size backBuffer.
        screenHeight = g.getClipHeight();
        if(screenHeight == 144) screenHeight = 208; // Hack for incorrect height
        // Paint white background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Paint brand image
        if(splashImage != null) {
            // Shifting right by one halves the spare space, which centers the image.
            g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, //
                    (screenHeight - splashImage.getHeight()) >> 1, //
                    Graphics.TOP | Graphics.LEFT);
        }
        // Paint brand at screen top
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        int y = 8;
        int fontHeight = font.getHeight();
        String brand = decodeChars(brandCodes) + " " + version;
        int brandWidth = font.stringWidth(brand);
        int brandX = (screenWidth - brandWidth) >> 1;
        // Over a splash image, a yellow copy one pixel down and to the right is drawn under the
        // black text as a shadow.
        if(splashImage != null) {
            g.setColor(0xFFFF00);
            g.drawString(brand, brandX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // Solid text brand
        g.setColor(0x000000);
        g.drawString(brand, brandX, y, Graphics.TOP | Graphics.LEFT);
        // Paint footer
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        fontHeight = font.getHeight();
        brand = decodeChars(footerCodes);
        brandWidth = font.stringWidth(brand);
        brandX = (screenWidth - brandWidth) >> 1;
        // Places the footer two pixels above the bottom edge.
        y = screenHeight - fontHeight - 2;
        if(splashImage != null) {
            g.setColor(0xFFFF00);
            g.drawString(brand, brandX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawString(brand, brandX, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Paint back buffer to screen and wake the waiting worker
     */
    private void drawBackBuffer(Graphics g) {
        // Called from paint on the UI thread. Holding the buffer's monitor keeps the worker from
        // starting a new page before the copy ends, and notify then wakes the worker waiting in
        // showBackBuffer. When no new page is pending the copy is skipped, but the notify still
        // happens.
        if(backBuffer == null) return;
        // Sync updated image
        synchronized(backBuffer) {
            if(repaintPending) g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            repaintPending = false;
            backBuffer.notify();
        }
    }
    /**
     * Prepare text to fit next or previous page, and paint into buffer
     */
    private int renderPage(Graphics g, int position, boolean forward) {
        // Fills the background, then lays out lines one at a time with findPageBreak: from the top
        // when forward is true, or from the bottom upward when it is false. It returns the number
        // of characters consumed. Forward, the next page starts at position plus the result;
        // backward, the page ends at position and starts at position minus the result.
        int x = 0, y = 0;
        // Start performance counter
        long paintStart = System.currentTimeMillis();
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Text color
        g.setColor(fgRed, fgGreen, fgBlue);
        int linePosition = position;
        // lineSpacingIndex 0, 1 and 2 gives -1, 0 and +1 pixels; with a 14 px font and index 2,
        // each line takes 15 px.
        int lineAdvance = lineHeight + (lineSpacingIndex - 1);
        // Lines still covered by a picture
        int spareLines = 0;
        if(!rotated) {
            // Start from top or bottom
            int lineCount = screenHeight / lineAdvance;
            if(forward) {
                y = 0;
            } else {
                // Backward rendering starts on the last line and moves up, so text read back from
                // position ends at the bottom of the screen.
                y = (lineCount - 1) * lineAdvance;
            }
            for(int ys = 0; ys < lineCount; ys++) {
                // Skip reserved lines
                if(spareLines > 0) {
                    spareLines--;
                    if(forward) y += lineAdvance;
                    else y -= lineAdvance;
                    continue;
                }
                // A result of 0 means the edge of the book was reached and stops the page; a
                // negative result means a picture begins here.
                int pageBreak = findPageBreak(linePosition, forward, screenWidth);
                if(pageBreak >= 0) {
                    // Paint page line
                    if(pageBreak == 0) break;
                    // Right-to-left lines start 4 px from the right edge, which keeps the scroller
                    // column clear.
                    if(rightToLeft) x = screenWidth - 4;
                    else x = 1;
                    boolean start = true;
                    // Backward, the line holds the pageBreak characters before linePosition, so
                    // the offset moves back first and the line is then drawn in reading order.
                    if(!forward) linePosition -= pageBreak;
                    for(int index = 0; index < pageBreak; index++) {
                        char c = bookChar(linePosition + index);
                        // A 0 char marks data past the end of the book.
                        if(c == 0) break;
                        // Skip leading spaces
                        if(start && isSpace(c)) continue;
                        start = false;
                        // Decide alignment
                        if(rightToLeft) {
                            // For right-to-left text the pen moves left by the glyph's advance
                            // before drawing, so each glyph ends where the previous one began.
                            x -= charWidth(c) + wordSpacing;
                            drawChar(g, x, y, c);
                        } else {
                            x += drawChar(g, x, y, c) + wordSpacing;
                        }
                    }
                } else {
                    // Draw picture
                    spareLines = drawPicture(g, x, y, lineAdvance, forward, linePosition);
                    // Force drawing long picture
                    pageBreak = -pageBreak;
                    // The marker sequence is three characters long, so -3 becomes a step of 3. If
                    // the picture does not fit in the remaining lines and is not on the first
                    // line, the step becomes 0, which leaves the markers for the next page to draw
                    // first.
                    if((ys + spareLines) > lineCount && ys != 0) pageBreak = 0;
                    // The current line is one of the covered lines, so one fewer line is skipped.
                    if(spareLines > 0) spareLines--;
                    if(!forward) linePosition -= pageBreak;
                }
                if(forward) {
                    linePosition += pageBreak;
                    y += lineAdvance;
                } else {
                    y -= lineAdvance;
                }
            }
            if(totalSize == 0) {
                // No scroller if no data
                g.setColor(0xFF0000);
                g.fillRect(screenWidth - 1, 0, 1, screenHeight);
            } else {
                // The scroller splits the rightmost column at linePos: green above, red below.
                // Example: linePosition 4000 of 8000 on a 208 px screen gives 104. linePosition *
                // screenHeight must stay below 2^31.
                int linePos = (linePosition * screenHeight) / totalSize;
                g.setColor(0x00FF00);
                g.fillRect(screenWidth - 1, 0, 1, linePos);
                g.setColor(0xFF0000);
                g.fillRect(screenWidth - 1, linePos, 1, screenHeight);
                // Draw scroller mark
                g.setColor(0x000000);
                g.fillRect(screenWidth - 2, linePos - 2, 2, 4);
            }
        } else {
            // Rotated text, going from edge
            int lineCount = screenWidth / lineAdvance;
            if(forward) {
                x = screenWidth;
            } else {
                x = screenWidth - (lineCount - 1) * lineAdvance;
            }
            for(int xs = 0; xs < lineCount; xs++) {
                // Skip reserved lines
                if(spareLines > 0) {
                    spareLines--;
                    if(forward) x -= lineAdvance;
                    else x += lineAdvance;
                    continue;
                }
                // Line length is measured against the screen height because rotated lines run
                // downward.
                int pageBreak = findPageBreak(linePosition, forward, screenHeight);
                if(pageBreak >= 0) {
                    // Paint page line
                    if(pageBreak == 0) break;
                    if(rightToLeft) y = screenHeight - 4;
                    else y = 1;
                    boolean start = true;
                    if(!forward) linePosition -= pageBreak;
                    for(int index = 0; index < pageBreak; index++) {
                        char c = bookChar(linePosition + index);
                        if(c == 0) break;
                        // Skip leading spaces
                        if(start && isSpace(c)) continue;
                        start = false;
                        // Decide alignment
                        if(rightToLeft) {
                            y -= charWidth(c) + wordSpacing;
                            drawChar(g, x, y, c);
                        } else {
                            y += drawChar(g, x, y, c) + wordSpacing;
                        }
                    }
                } else {
                    // Draw picture
                    spareLines = drawPicture(g, x, y, lineAdvance, forward, linePosition);
                    // Force drawing long picture
                    pageBreak = -pageBreak;
                    if((xs + spareLines) > lineCount && xs != 0) pageBreak = 0;
                    if(spareLines > 0) spareLines--;
                    if(!forward) linePosition -= pageBreak;
                }
                if(forward) {
                    linePosition += pageBreak;
                    x -= lineAdvance;
                } else {
                    x += lineAdvance;
                }
            }
            if(totalSize == 0) {
                // No scroller if no data
                g.setColor(0xFF0000);
                g.fillRect(0, screenHeight - 1, screenWidth, 1);
            } else {
                // The rotated scroller runs along the bottom row: green from the right edge for
                // linePos pixels, red for the rest.
                int linePos = (linePosition * screenWidth) / totalSize;
                g.setColor(0x00FF00);
                g.fillRect(screenWidth - linePos, screenHeight - 1, linePos, 1);
                g.setColor(0xFF0000);
                g.fillRect(0, screenHeight - 1, screenWidth - linePos, 1);
                // Draw scroller mark
                g.setColor(0x000000);
                g.fillRect(screenWidth - linePos - 2, screenHeight - 2, 4, 2);
            }
        }
        int readSize;
        if(forward) {
            // The character count consumed, which callers use to step from page to page.
            readSize = linePosition - position;
        } else {
            readSize = position - linePosition;
        }
        // Save performance metrics
        if(readSize > maxLettersPerScreen) {
            // Records the paint time of the page with the most characters so far; showBookInfo
            // derives letters per second from this pair.
            maxPaintMs = (int) (System.currentTimeMillis() - paintStart);
            maxLettersPerScreen = readSize;
        }
        return readSize;
    }
    /**
     * Add leading zero
     */
    private String twoDigits(int number) {
        // Pads 0..9 with a leading zero, so 7 gives "07"; larger numbers are unchanged.
        return (number < 10 ? "0" : "") + Integer.toString(number);
    }
    /**
     * Get char, loading its 4K block from "book<block>.dat" if needed
     */
    private char bookChar(int position) {
        // The cache is direct-mapped, with block = position >> 12 and slot = block & 3. Position
        // 9000 is block 2, slot 2, index 808; position 17000 is block 4 and evicts block 0 from
        // slot 0.
        int block = position >> 12;
        int index = block & 3;
        if(loadedBlocks[index] != block) {
            // The slot is marked as holding the block before the read, so a read that fails is not
            // retried on the next call.
            loadedBlocks[index] = block;
            try {
                InputStream blockStream = this.getClass().getResourceAsStream(//
                        "/book" + block + ".dat");
                DataInputStream blockInput = new DataInputStream(blockStream);
                int pos = 0;
                try {
                    for(int i = 0; i < 4096; i++) {
                        // Each stored 16-bit character is XORed with passwordCode cast to char, so
                        // a different code yields different text.
                        blockData[index][pos++] = (char) (blockInput.readChar() ^ passwordCode);
                    }
                } catch (EOFException e) {
                }
                // Fill empty if EOF
                for(int i = pos; i < 4096; i++) {
                    // Filling with zeros past the end of the data lets callers detect the end of
                    // the book.
                    blockData[index][i] = 0;
                }
                blockInput.close();
            } catch (Exception e) {
                System.out.println("data io error: " + e.getMessage());
            }
        }
        return blockData[index][position & 0xFFF];
    }
    /**
     * Advance width of a glyph, 0 if not found in font
     */
    private int charWidth(char c) {
        // Walks the buckets the same way drawChar does, but only returns the width word.
        if(useSystemFont) {
            return systemFont.charWidth(c);
        }
        int position = 0;
        int index = c & 0xF;
        while(position < (glyphTable[index].length - 1)) {
            // Check glyph code
            if(glyphTable[index][position++] == c) {
                return glyphTable[index][position];
            }
            position += glyphTable[index][position] + 1;
        }
        return 0;
    }
    /**
     * Take pending message for worker
     */
    private synchronized int takeMessage() {
        // Synchronized with postMessage so the code and argument are taken as a pair. Resetting to
        // MSG_TICK makes the next pass idle unless something new is posted.
        currentCode = pendingCode;
        currentArg = pendingArg;
        pendingCode = MSG_TICK;
        return currentCode;
    }
    /**
     * Format total reading time as "hh:mm:ss"
     */
    private String readingTime() {
        // Adds this session's seconds to the saved total; 3725 seconds gives "01:02:05".
        int seconds = readSeconds + (int) ((System.currentTimeMillis() - sessionStart) / 1000);
        return twoDigits(seconds / 3600) + ":" + twoDigits((seconds % 3600) / 60) + ":"
                + twoDigits(seconds % 60);
    }
    /**
     * Read boolean from RecordStore record, default if not set
     */
    private boolean getRecordBoolean(int recordId, boolean defaultValue) {
        // Booleans are stored as 1 or 0. The value 3 passed down as the default matches neither,
        // so any other stored value, a missing record or a parse error returns defaultValue.
        switch(getRecordInt(recordId, 3)) {
        case 0:
            return false;
        case 1:
            return true;
        default:
            return defaultValue;
        }
    }
    /**
     * Read int from RecordStore record, default if not set
     */
    private int getRecordInt(int recordId, int defaultValue) {
        // The default travels through getRecordString as text, so an unset record parses back to
        // it; non-numeric text also yields it.
        try {
            return Integer.parseInt(getRecordString(recordId, //
                    Integer.toString(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Read record as string, single \0 => default
     */
    private String getRecordString(int recordId, String defaultValue) {
        // Records hold big-endian UTF-16, two bytes per char with the high byte first; an odd last
        // byte is ignored. An empty record, a lone \0 char as saveRecord writes for null, or a
        // store error gives the default.
        try {
            byte[] receivedData = settingsStore.getRecord(recordId);
            if(receivedData == null || receivedData.length < 1) return defaultValue;
            // UTF-16
            int length = receivedData.length >> 1;
            char valueChars[] = new char[length];
            for(int i = 0; i < length; i++) {
                valueChars[i] = (char) ((receivedData[i << 1] & 0xFF) << 8 | //
                        (receivedData[(i << 1) + 1] & 0xFF));
            }
            // If data size == 1 and empty char
            if(length == 1 && valueChars[0] == 0) return defaultValue;
            return new String(valueChars);
        } catch (RecordStoreException e) {
        }
        return defaultValue;
    }
    /**
     * Find line break position for defined direction, negative for picture
     */
    private int findPageBreak(int position, boolean forward, int screenSize) {
        // Returns how many characters fit on one line, starting at position when reading forward
        // or ending at position when reading backward, with widths measured in pixels against
        // screenSize - 4. A newline, a picture marker or the book edge also ends the line, and a
        // negative result means the line is a picture.
        rightToLeft = false; // Reset for each line
        int lineWidth = 1;
        // Keeps 4 px free, matching the 4 px inset renderPage uses for right-to-left lines.
        int maxWidth = screenSize - 4;
        int softBreak = -1;
        if(forward) {
            // Scan pattern <text><CR> and <text><break>
            for(int i = position; i < totalSize; i++) {
                char c = bookChar(i);
                // Picture marker
                if(c == 1) {
                    // Marker 1 at the start is a picture. Found later, it ends the line just
                    // before it, so the picture starts the next line.
                    if(i == position) return -3; // Picture here
                    return i - position;
                }
                rightToLeft |= isRtlChar(c);
                // Lines <text><CR>
                if(isNewline(c)) return i - position + 1;
                // Save last break point
                if(isBreakChar(c) && justify) softBreak = i;
                lineWidth += charWidth(c) + wordSpacing;
                if(lineWidth >= maxWidth) {
                    if(justify) {
                        // Breaks after the last space, period or comma, which moves the
                        // overflowing word to the next line; with no such char after the start,
                        // the line is cut at i.
                        if(softBreak > position) return softBreak - position + 1;
                        return i - position;
                    }
                    return i - position;
                }
            }
            // Bottom reached
            return totalSize - position;
        }
        // Scan pattern <text><CR> and <text><break>
        for(int i = position; i >= 0; i--) {
            // The backward scan walks down from position; in this direction marker 2 closes a
            // picture.
            char c = bookChar(i);
            // Picture marker
            if(c == 2) {
                if(i == position) return -3; // Picture here
                return position - i;
            }
            rightToLeft |= isRtlChar(c);
            // Lines <text><CR>
            if(isNewline(c)) {
                // A newline at position itself does not stop the scan; one found further back ends
                // the line.
                if(i != position) return position - i;
            } else if(isBreakChar(c)) // Save last break point
            {
                if(justify) softBreak = i;
            }
            lineWidth += charWidth(c) + wordSpacing;
            if(lineWidth >= maxWidth) {
                if(justify) {
                    // With justify, the break moves forward from the soft break past spaces,
                    // periods and commas, so the line does not begin with them.
                    if(softBreak >= i) {
                        // Trying to avoid starts with space
                        for(int i2 = softBreak; i2 < position; i2++) {
                            c = bookChar(i2);
                            if(!isBreakChar(c)) {
                                return position - i2;
                            }
                        }
                        return position - i;
                    }
                    return position - i;
                }
                return position - i;
            }
        }
        // Top reached
        return position;
    }
    /**
     * Load parameters from resources and saved state
     */
    private void loadSettings() {
        // Runs on the worker during MSG_INIT. Defaults are set first, cfg.dat may replace them,
        // and loadState then replaces them again with saved records, so saved user settings win
        // over the book's own defaults.
        cancelCommand = new Command("Bekor qilish", Command.CANCEL, 90);
        acceptCommand = new Command("Qabul qilish", Command.OK, 20);
        goCommand = new Command("O'tish", Command.OK, 20);
        selectCommand = new Command("Tanlash", Command.OK, 20);
        okCommand = new Command("Ok", Command.CANCEL, 20);
        menuCommand = new Command("Menyu", Command.HELP, 10);
        choices = new ChoiceGroup[10];
        textFields = new TextField[10];
        gauges = new Gauge[10];
        bookmarkPositions = new int[bookmarkSlots];
        bookmarkLabels = new String[bookmarkSlots];
        bgRed = 255;
        bgGreen = 255;
        bgBlue = 255;
        fgRed = 0;
        fgGreen = 0;
        fgBlue = 0;
        fontIndex = 1;
        glyphTable = new int[16][];
        // Marks every cache slot as holding no block.
        loadedBlocks = new int[4];
        for(int index = 0; index < loadedBlocks.length; index++)
            loadedBlocks[index] = -1;
        // 4K per block
        blockData = new char[4][4096];
        tocEntries = null;
        try {
            dataStream = this.getClass().getResourceAsStream("/cfg.dat");
            dataInput = new DataInputStream(dataStream);
            // cfg.dat is read in this fixed order: size, layout ints, colors, four length-prefixed
            // strings, two password ints, then a count and that many TOC entries. A read failure
            // stops there and leaves the remaining fields at their defaults.
            totalSize = dataInput.readInt();
            lineSpacingIndex = dataInput.readInt();
            wordSpacing = dataInput.readInt();
            justify = dataInput.readInt() != 0;
            rotated = dataInput.readInt() != 0;
            bgRed = dataInput.readInt();
            bgGreen = dataInput.readInt();
            bgBlue = dataInput.readInt();
            fgRed = dataInput.readInt();
            fgGreen = dataInput.readInt();
            fgBlue = dataInput.readInt();
            // Book metainformation
            bookTitle = readString(dataInput);
            fontName = readString(dataInput);
            bookAuthor = readString(dataInput);
            version = readString(dataInput);
            passwordHash = dataInput.readInt();
            passwordSaved = dataInput.readInt();
            // Table of contents (optional)
            int tocSize = dataInput.readInt();
            if(tocSize > 0) {
                tocEntries = new int[tocSize];
                for(int index = 0; index < tocSize; index++) {
                    tocEntries[index] = dataInput.readInt();
                }
            }
            dataInput.close();
        } catch (Exception e) {
        }
        // Detect error reading resource
        if(totalSize <= 0) {
            // A missing or non-positive size falls back to 8000 characters, which also keeps the
            // divisions by totalSize in the forms nonzero.
            totalSize = 8000;
        }
        try {
            pointImage = Image.createImage("/point.png");
        } catch (Exception e) {
        }
        // openStore appends records until the store holds 40, before loadState reads them and
        // saveState overwrites them.
        openStore(40);
        loadState();
        loadFont();
        // Counts this launch; saveState writes openCount + 1 to record 1 and openCount to record
        // 26.
        openCount++;
        searchFromStart = true;
    }
    /**
     * Fill whole screen with color
     */
    private void fillScreen(Graphics g, int color) {
        // Also refreshes the stored screen size from the clip.
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    /**
     * Check for printable char
     */
    private boolean isPrintable(char c) {
        return c > ' ';
    }
    /**
     * Check for line end
     */
    private boolean isNewline(char c) {
        return c == '\n';
    }
    /**
     * Check may we break line after this char
     */
    private boolean isBreakChar(char c) {
        // Spaces, control characters, periods and commas allow a line break after them.
        return c == '.' || c == ',' || (c <= ' ');
    }
    /**
     * Check for RTL char (hebrew, arabic)
     */
    private boolean isRtlChar(char c) {
        return c >= '\u0590' && c <= '\u07FF';
    }
    /**
     * Check for space char
     */
    private boolean isSpace(char c) {
        // Every code up to the space counts as space, including control codes, picture markers and
        // 0.
        return c <= ' ';
    }
    /**
     * Check password code against book hash
     */
    private boolean checkPassword(int code) {
        // Hashes the first 16 characters of title + font name + author: for each i the hash is
        // shifted left one bit and XORed with (char ^ code ^ i) masked to 16 bits. The check
        // passes only when the result equals passwordHash, and the combined strings must hold at
        // least 16 characters.
        int hashTest = 0;
        String nameStamp = bookTitle + fontName + bookAuthor;
        for(int i = 0; i < 16; i++) {
            hashTest = (hashTest << 1) ^ ((nameStamp.charAt(i) ^ code ^ i) & 0xFFFF);
        }
        return hashTest == passwordHash;
    }
    /**
     * Handle key press
     */
    public synchronized void keyPressed(int keyCode, int gameAction) {
        // The first switch maps keys to reader codes: soft keys open the menu, or go back a page
        // when their game action is UP; digits and * stay as they are; other keys map by game
        // action. The second switch then acts, and any code it does not match, such as # or FIRE,
        // shows the next page.
        lastInputTime = System.currentTimeMillis();
        keyReceived = true;
        if(appState != STATE_RUNNING) return;
        if(!uiActive) return;
        // Map device keys to reader keys
        switch(keyCode) {
        // Soft and special keys on various phones
        case -11:
        case -10:
        case -7:
        case -6:
        case -1:
            if(gameAction == Canvas.UP) {
                keyCode = Canvas.KEY_STAR;
                break;
            }
            keyCode = KEY_MENU;
            break;
        // Codes 21 and 22 open the menu only on MIDP 2 devices; elsewhere they are ignored.
        case 21:
        case 22:
            if(!midp2) return;
            keyCode = KEY_MENU;
            break;
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            break;
        default:
            switch(gameAction) {
            case Canvas.UP:
                keyCode = Canvas.KEY_STAR;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.KEY_STAR;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.FIRE:
                // FIRE becomes -6, which matches no case below, so it turns to the next page.
                keyCode = -6;
                break;
            }
            break;
        }
        switch(keyCode) {
        // Show menu
        case KEY_MENU:
            showMenu();
            return;
        // Previous page
        case Canvas.KEY_STAR:
            // Cancel autoturn
            autoTurn = false;
            // MSG_SCROLL renders backward from the current start, which shows the previous page.
            postMessage(MSG_SCROLL, 0);
            break;
        // Date and time
        case Canvas.KEY_NUM0:
            autoTurn = false;
            showDateTime();
            return;
        // Autoturn settings
        case Canvas.KEY_NUM1:
            showAutoTurn();
            return;
        // Screen settings
        case Canvas.KEY_NUM2:
            showSettings();
            return;
        // Light settings
        case Canvas.KEY_NUM3:
            showLight();
            return;
        // Navigation
        case Canvas.KEY_NUM4:
            showControl();
            return;
        // Add current position to bookmarks
        case Canvas.KEY_NUM5:
            addBookmark(false);
            return;
        // Select bookmark to go
        case Canvas.KEY_NUM6:
            showBookmarks();
            return;
        // Next font
        case Canvas.KEY_NUM7:
            // Cycles through system fonts 1..12, then 0 for the bitmap font, then back; the page
            // is laid out again from the same offset.
            fontIndex++;
            if(fontIndex > 12) fontIndex = 0;
            loadFont();
            postMessage(MSG_PAGE, currentPosition);
            return;
        // Search
        case Canvas.KEY_NUM8:
            autoTurn = false;
            showSearch();
            return;
        // Next search
        case Canvas.KEY_NUM9:
            if(searchText != null && searchText.length() > 0) {
                autoTurn = false;
                // Starts one past the current page start so the match now on screen is not found
                // again.
                postMessage(MSG_FIND, currentPosition + 1);
                showFind(currentPosition + 1);
            }
            return;
        default:
            // Next page
            autoTurn = false;
            // The next page is already in backBuffer, so MSG_REDRAW only has to show it.
            postMessage(MSG_REDRAW, 0);
            break;
        }
    }
    /**
     * Read settings from RMS
     */
    private void loadState() {
        // Reads records in the exact order saveState writes them: 1 open count, 2..11 bookmark
        // offset and label pairs, 12..25 light, layout, colors and auto-turn, 26 open count again,
        // 27 reading seconds, 28 search text, 29 font, 30 password code. A new setting has to be
        // added at the same place in both methods.
        int i = 1;
        openCount = getRecordInt(i++, 0);
        for(int index = 0; index < bookmarkSlots; index++) {
            bookmarkPositions[index] = getRecordInt(i++, 0);
            bookmarkLabels[index] = getRecordString(i++, "");
        }
        lightMode = getRecordInt(i++, 1);
        lightLevel = getRecordInt(i++, 100);
        rotated = getRecordBoolean(i++, false);
        justify = getRecordBoolean(i++, true);
        lineSpacingIndex = getRecordInt(i++, 1);
        wordSpacing = getRecordInt(i++, 0);
        bgRed = getRecordInt(i++, bgRed);
        bgGreen = getRecordInt(i++, bgGreen);
        bgBlue = getRecordInt(i++, bgBlue);
        fgRed = getRecordInt(i++, fgRed);
        fgGreen = getRecordInt(i++, fgGreen);
        fgBlue = getRecordInt(i++, fgBlue);
        autoTurn = getRecordBoolean(i++, false);
        autoTurnDelay = getRecordInt(i++, 3);
        // Record 26 overrides the value read from record 1.
        openCount = getRecordInt(i++, 0);
        readSeconds = getRecordInt(i++, 0);
        searchText = getRecordString(i++, null);
        fontIndex = getRecordInt(i++, 0);
        // The current code is the default, so it stays unless the record holds a number; a saved 0
        // replaces it.
        passwordCode = getRecordInt(i++, passwordCode);
    }
    /**
     * Draw image from file "pic<index>" with typed extension, return lines used
     */
    private int drawPicture(Graphics g, int x, int y, int lineAdvance, boolean forward, int position) {
        // The picture code sits next to the marker: after it when reading forward, before it when
        // reading backward. The high four bits choose the file type (1 jpg, 2 png, 3 gif, 4 bmp,
        // any other none) and the low twelve the number, so 0x2005 loads "/pic5.png". It returns
        // how many lines the image covers, or 0 if loading or drawing throws.
        Image picture = null;
        char code;
        if(forward) {
            code = bookChar(position + 1);
        } else {
            code = bookChar(position - 1);
        }
        try {
            String ext = "";
            switch(code >> 12 & 0xF) {
            case 1:
                ext = ".jpg";
                break;
            case 2:
                ext = ".png";
                break;
            case 3:
                ext = ".gif";
                break;
            case 4:
                ext = ".bmp";
                break;
            }
            picture = Image.createImage("/pic" + (code & 0xFFF) + ext);
            if(picture == null) {
                picture = Image.createImage(lineAdvance, lineAdvance);
            }
            int result;
            if(!rotated) {
                int dx;
                int pictureWidth = picture.getWidth();
                if(pictureWidth < screenWidth) dx = (screenWidth - pictureWidth) >> 1;
                else dx = 1;
                int pictureHeight = picture.getHeight();
                // The covered lines round up: a 30 px image on 14 px lines takes 3 lines, and dy =
                // (42 - 30) >> 1 = 6 centers it within them.
                result = pictureHeight / lineAdvance;
                if((pictureHeight % lineAdvance) > 0) result++;
                int dy = (result * lineAdvance - pictureHeight) >> 1;
                // Forward, y is the top of the first covered line, and the offset is added only
                // when the image ends above the screen bottom. Backward, y is the top of the last
                // covered line, so the image moves up to end on that line.
                if(forward) {
                    if((y + pictureHeight) < screenHeight) y += dy;
                } else {
                    if(((y - pictureHeight) > lineAdvance)) y = (y - pictureHeight) + //
                            lineAdvance - dy;
                    else y = (y - pictureHeight) + lineAdvance;
                }
                g.drawImage(picture, dx, y, Graphics.TOP | Graphics.LEFT);
            } else if(midp2) {
                int dy;
                int pictureWidth = picture.getWidth();
                if(pictureWidth < screenHeight) dy = (screenHeight - pictureWidth) >> 1;
                else dy = 1;
                int pictureHeight = picture.getHeight();
                result = pictureHeight / lineAdvance;
                if((pictureHeight % lineAdvance) > 0) result++;
                int dx = (result * lineAdvance - pictureHeight) >> 1;
                if(forward) {
                    if(((x - pictureHeight) > lineAdvance)) x -= dx;
                } else {
                    if((x + pictureHeight) < screenWidth) x += pictureHeight - lineAdvance + dx;
                    else x += pictureHeight - lineAdvance;
                }
                // On MIDP 2 the image is mirrored and turned a quarter so it follows the rotated
                // line direction, anchored by its top-right corner at x.
                g.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(), //
                        Sprite.TRANS_MIRROR_ROT90, x, dy, Graphics.TOP | Graphics.RIGHT);
            } else {
                // Without MIDP 2 the image is drawn without turning, and its width decides how
                // many rotated lines it covers.
                int dy;
                int pictureHeight = picture.getHeight();
                if(pictureHeight < screenHeight) dy = (screenHeight - pictureHeight) >> 1;
                else dy = 1;
                int pictureWidth = picture.getWidth();
                result = pictureWidth / lineAdvance;
                if((pictureWidth % lineAdvance) > 0) result++;
                int dx = (result * lineAdvance - pictureWidth) >> 1;
                if(forward) {
                    if(((x - pictureWidth) > lineAdvance)) x -= dx;
                } else {
                    if(((x + pictureWidth) < screenWidth)) x = (x + pictureWidth) - //
                            lineAdvance + dx;
                    else x = (x + pictureWidth) - lineAdvance;
                }
                g.drawImage(picture, x, dy, Graphics.TOP | Graphics.RIGHT);
            }
            return result;
        } catch (Exception e) {
        }
        return 0;
    }
    /**
     * Open (create if need) RMS store, records indexed 1..n
     */
    private void openStore(int minRecords) {
        // Opens or creates the "book" store and appends \0 records until it holds minRecords, so
        // setRecord can write those ids. Store errors are ignored, and later reads then return
        // defaults.
        try {
            settingsStore = RecordStore.openRecordStore(//
                    "book", true);
            int recordCount = settingsStore.getNumRecords();
            if(recordCount < minRecords) {
                for(int i = recordCount; i < minRecords; i++) {
                    saveRecord(-1, null);
                }
            }
        } catch (RecordStoreException e) {
        }
    }
    /**
     * Paint method called from the canvas
     */
    synchronized public void paint(Graphics g) {
        // Synchronized on the MIDlet, like keyPressed and the mailbox methods. State 0 shows
        // black; the first splash state switches MIDP 2 canvases to full screen and shows white;
        // the second draws the splash; every later state copies the page buffer.
        try {
            switch(appState) {
            // Empty screen just after start
            case 0:
                fillScreen(g, 0x000000);
                break;
            case STATE_SPLASH_LIGHT:
                // Switch MIDP2 canvas to full screen mode
                if(midp2) {
                    canvasInit.setScreenMode(true);
                }
                fillScreen(g, 0xFFFFFF);
                break;
            case STATE_SPLASH_READY:
                drawSplash(g);
                break;
            default:
                drawBackBuffer(g);
            }
            // waitForState compares against this to confirm that the state was painted.
            lastDrawnState = appState;
        } catch (Exception e) {
            showFatalError(new String[] {"paint ", //
                    e.getClass().toString()});
            return;
        }
    }
    public void pauseApp() {
    }
    /**
     * Set message for worker
     */
    private synchronized void postMessage(int message, int position) {
        // Replaces any message that the worker has not yet taken.
        pendingCode = message;
        pendingArg = position;
    }
    /**
     * Read next int of font data from "font<block>.dat" resources
     */
    private int readFontInt(int action) throws IOException {
        // Action 0 restarts at the first int, 1 reads the next one, and any other value closes the
        // open stream and returns -1. The ints are spread over resources of 2048 each, so int 2048
        // is the first one in "font1.dat".
        switch(action) {
        case 0:
            fontIntPos = 0;
            currentFontBlock = -1;
            break;
        case 1:
            break;
        default:
            dataInput.close();
            return -1;
        }
        int block = fontIntPos >> 11;
        if(block != currentFontBlock) {
            // Close the previous block's stream
            if(currentFontBlock >= 0) dataInput.close();
            currentFontBlock = block;
            dataStream = this.getClass().getResourceAsStream(//
                    "/font" + block + ".dat");
            dataInput = new DataInputStream(dataStream);
        }
        fontIntPos++;
        return dataInput.readInt();
    }
    /**
     * Read string of length-prefixed chars
     */
    private String readString(DataInputStream in) throws IOException {
        // Format: an int count, then that many 16-bit chars.
        int length = in.readInt();
        char[] result = new char[length];
        for(int i = 0; i < length; i++) {
            result[i] = in.readChar();
        }
        return new String(result);
    }
    /**
     * Worker thread entry point
     */
    public void run() {
        // The worker drives the splash, then loops taking one message per pass. MSG_PAGE, and
        // MSG_INIT after a passed password check, break out of the switch to the go-to-position
        // code after it; every other message continues the loop.
        int stage = -1;
        boolean screenLight = true;
        try {
            sleep(200);
            // White screen first
            appState = STATE_SPLASH_LIGHT;
            // Waits until paint has drawn each splash state, for about 2 s at most per state.
            waitForState(STATE_SPLASH_LIGHT);
            // Show splash
            appState = STATE_SPLASH_READY;
            waitForState(STATE_SPLASH_READY);
            // Loop, receive messages from GUI thread
            while(worker.isAlive()) {
                stage = takeMessage();
                switch(stage) {
                // Idle: autoturn and light
                case MSG_TICK:
                    // With no message, the loop checks again every 100 ms.
                    sleep(100);
                    if(appState == STATE_STOPPED) return;
                    long time = System.currentTimeMillis();
                    // Turns pages only while a page is visible; a delay of 3 turns the page 3000
                    // ms after the last page change.
                    if(autoTurn && uiActive && (lastAutoTurnTime + (autoTurnDelay * 1000)) < time) {
                        postMessage(MSG_REDRAW, 0);
                        lastAutoTurnTime = time;
                    }
                    // Process light
                    if(nokiaDevice && screenLight) {
                        // Light control runs only with the device canvas. If setLight throws once,
                        // screenLight turns it off for the rest of the run.
                        try {
                            int newLevel = 0;
                            switch(lightMode) {
                            case 1:
                                newLevel = lightLevel;
                                break;
                            default:
                                // Keep on while autoturning
                                if(autoTurn) {
                                    newLevel = lightLevel;
                                    break;
                                }
                                // Keep on for a while after input
                                if((lastInputTime + (10000 * (lightMode - 1))) >= time) {
                                    newLevel = lightLevel;
                                }
                                break;
                            }
                            canvasInit.setLight(newLevel);
                        } catch (Throwable t) {
                            screenLight = false;
                        }
                    }
                    continue;
                // Go to position, handled below
                case MSG_PAGE:
                    break;
                // Show next page prepared in back buffer
                case MSG_REDRAW:
                    // The last showBackBuffer already rendered this page, so it only needs to
                    // become current.
                    currentPosition = nextPosition;
                    pageSpan = nextSpan;
                    showBackBuffer();
                    continue;
                // Previous page
                case MSG_SCROLL:
                    // At the start of the book the first page is rendered forward, and the
                    // subtraction below is then clamped back to 0.
                    if(currentPosition <= 0) {
                        currentPosition = 0;
                        pageSpan = renderPage(backBuffer.getGraphics(), //
                                currentPosition, true);
                    } else {
                        // Backward rendering ends the page just before the current start, and
                        // subtracting the span gives the new start.
                        pageSpan = renderPage(backBuffer.getGraphics(), //
                                currentPosition, false);
                    }
                    currentPosition -= pageSpan;
                    if(currentPosition < 0) currentPosition = 0;
                    showBackBuffer();
                    continue;
                // Find text in background
                case MSG_FIND:
                    // findText keeps the worker busy until it finds a match, reaches the end or
                    // sees a cancel.
                    int searchResult = findText(currentArg, searchText);
                    if(searchResult == -1) {
                        if(searchCancelled) {
                            findResultForm.setTitle("Bekor qilindi");
                        } else {
                            findResultForm.setTitle("Topilmadi");
                            // A full gauge shows that the whole book was scanned.
                            gauges[0].setValue(totalSize - 1);
                        }
                        findResultForm.removeCommand(cancelCommand);
                        findResultForm.addCommand(okCommand);
                        continue;
                    }
                    // The match offset becomes the top of the page.
                    currentPosition = searchResult;
                    pageSpan = renderPage(backBuffer.getGraphics(), //
                            currentPosition, true);
                    showBackBuffer();
                    continue;
                // Return to reading
                case MSG_REFRESH:
                    showBackBuffer();
                    continue;
                // Repaint current page into back buffer
                case MSG_PAINT:
                    // After showBackBuffer the buffer holds the next page, so this repaints the
                    // current one for a later MSG_REFRESH to show.
                    pageSpan = renderPage(backBuffer.getGraphics(), //
                            currentPosition, true);
                    continue;
                // Complete initialization by background task
                case MSG_INIT:
                    loadSettings();
                    // Short notice time
                    for(int i = 0; i < 10; i++) {
                        sleep(200);
                        if(keyReceived) break;
                    }
                    // screenWidth and screenHeight were set by the splash paint.
                    backBuffer = Image.createImage(//
                            screenWidth, screenHeight);
                    sessionStart = System.currentTimeMillis();
                    appState = STATE_RUNNING;
                    splashImage = null;
                    // Register command listener on generic canvas
                    if(!midp2 && !nokiaDevice) {
                        canvas.addCommand(menuCommand);
                        canvas.setCommandListener(this);
                    }
                    // Check password
                    if(checkPassword(passwordCode)) {
                        // Opens at bookmark slot 0, the newest bookmark.
                        currentArg = bookmarkPositions[0];
                        break;
                    }
                    // If the check fails, the reader waits on the password form, and commandAction
                    // posts MSG_PAGE when a correct code is entered.
                    showPassword();
                    continue;
                default:
                    continue;
                }
                // Go to position from message argument
                currentPosition = currentArg;
                // Offsets at or past the end render the last page backward from totalSize - 1.
                if(currentPosition >= totalSize) {
                    // Show last page
                    currentPosition = totalSize - 1;
                    pageSpan = renderPage(backBuffer.getGraphics(), //
                            currentPosition, false);
                    currentPosition -= pageSpan;
                } else {
                    pageSpan = renderPage(backBuffer.getGraphics(), //
                            currentPosition, true);
                }
                showBackBuffer();
            }
        } catch (Exception e) {
            // Any uncaught exception stops the worker and shows the message code that was being
            // handled.
            showFatalError(new String[] { //
                    "run " + stage, //
                            e.getClass() + " " + e.getMessage()});
        }
    }
    /**
     * Save program state to RMS
     */
    private void saveState() {
        // Writes records in the layout loadState reads. The reading time saved is the stored total
        // plus this session so far.
        int i = 1;
        saveRecord(//
                i++, openCount + 1);
        for(int index = 0; index < bookmarkSlots; index++) {
            saveRecord(i++, bookmarkPositions[index]);
            saveRecord(i++, bookmarkLabels[index]);
        }
        saveRecord(i++, lightMode);
        saveRecord(i++, lightLevel);
        saveRecord(i++, rotated);
        saveRecord(i++, justify);
        saveRecord(i++, lineSpacingIndex);
        saveRecord(i++, wordSpacing);
        saveRecord(i++, bgRed);
        saveRecord(i++, bgGreen);
        saveRecord(i++, bgBlue);
        saveRecord(i++, fgRed);
        saveRecord(i++, fgGreen);
        saveRecord(i++, fgBlue);
        saveRecord(i++, autoTurn);
        saveRecord(i++, autoTurnDelay);
        saveRecord(i++, openCount);
        saveRecord(i++, readSeconds
                + (int) ((System.currentTimeMillis() - sessionStart) / 1000));
        saveRecord(i++, searchText);
        saveRecord(i++, fontIndex);
        // Stores the code only when passwordSaved is 1; otherwise it writes 0.
        if(passwordSaved == 1) saveRecord(i++, passwordCode);
        else saveRecord(i++, 0);
    }
    /**
     * Find next text occurency, background
     */
    private int findText(int fromPosition, String text) {
        // Returns the offset of the first match at or after fromPosition, or -1 for empty text, a
        // cancel, or no match. Only the first character is compared at each offset, and the rest
        // only on a hit.
        int timeCount = 0;
        if(text == null || text.length() <= 0) return -1;
        // Sleep to gc and go background
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        // Lowercase
        if(!searchCaseSensitive) {
            // For a case-insensitive search, both the pattern and each book char are lowercased.
            text = text.toLowerCase();
        }
        char findChar = text.charAt(0);
        int runLength = text.length();
        for(int position = fromPosition; position < totalSize; position++) {
            char c = bookChar(position);
            if(!searchCaseSensitive) {
                c = Character.toLowerCase(c);
            }
            if(c == findChar) {
                boolean found = true;
                // A hit too close to the end for the whole pattern ends the search, because no
                // later offset can fit it either.
                if(runLength > (totalSize - position)) return -1;
                // Try to match word
                for(int offset = 1; offset < runLength; offset++) {
                    char next = bookChar(position + offset);
                    if(!searchCaseSensitive) {
                        next = Character.toLowerCase(next);
                    }
                    if(next != text.charAt(offset)) {
                        found = false;
                        break;
                    }
                }
                if(found) return position;
            }
            // Update progress gauge
            timeCount++;
            // The progress gauge moves once every 1024 characters scanned.
            if((timeCount & 1023) == 0) {
                gauges[0].setValue(position);
            }
            // Exit if cancelled by user
            if(searchCancelled) return -1;
        }
        return -1;
    }
    /**
     * Load system font or glyphs from font resources
     */
    private void loadFont() {
        // Use system font
        if(fontIndex >= 1 && fontIndex <= 12 && !rotated) {
            // For example, fontIndex 4 reads offset 9, which gives the system face, bold, medium
            // size. Rotated text always uses the bitmap font.
            int fontSettingIndex = (fontIndex - 1) * 3;
            systemFont = Font.getFont(fontParams[fontSettingIndex],
                    fontParams[fontSettingIndex + 1], //
                    fontParams[fontSettingIndex + 2]);
            lineHeight = systemFont.getHeight();
            useSystemFont = true;
            return;
        }
        useSystemFont = false;
        try {
            // The font data is the line height first, then 16 buckets, each an int length followed
            // by that many ints in the record format drawChar walks.
            lineHeight = readFontInt(0);
            for(int index = 0; index < 16; index++) {
                int bucketLength = readFontInt(1);
                glyphTable[index] = new int[bucketLength];
                for(int position = 0; position < bucketLength; position++) {
                    glyphTable[index][position] = readFontInt(1);
                }
            }
            // Closes the last open font block.
            readFontInt(2);
        } catch (Throwable t) {
            // Close the open block's stream, then fall back to system font
            try {
                readFontInt(2);
            } catch (Throwable e) {
            }
            // On any failure it falls back to system font 1, not rotated; that path returns
            // without reading resources, so the recursion ends.
            fontIndex = 1;
            rotated = false;
            loadFont();
        }
    }
    /**
     * Save boolean value to RecordStore
     */
    private void saveRecord(int recordId, boolean value) {
        // Booleans become 1 or 0, which getRecordBoolean reads back.
        if(value) saveRecord(recordId, 1);
        else saveRecord(recordId, 0);
    }
    /**
     * Save int value to RecordStore
     */
    private void saveRecord(int recordId, int value) {
        // Ints are stored as decimal text.
        saveRecord(recordId, Integer.toString(value));
    }
    /**
     * Save record as string, on null saves one \0; negative id adds a record
     */
    private void saveRecord(int recordId, String value) {
        try {
            // null is stored as one \0 char, which getRecordString reads back as its default.
            if(value == null) value = "\0";
            int length = value.length();
            byte[] sendData = new byte[length << 1];
            for(int i = 0; i < length; i++) {
                char valueChar = value.charAt(i);
                // Big-endian order, high byte first, which is the layout getRecordString decodes.
                sendData[(i << 1)] = (byte) (valueChar >> 8 & 0xFF);
                sendData[(i << 1) + 1] = (byte) (valueChar & 0xFF);
            }
            if(recordId < 0) {
                // A negative id appends a new record, which is how openStore pads the store.
                settingsStore.addRecord(sendData, 0, sendData.length);
            } else {
                settingsStore.setRecord(recordId, sendData, 0, sendData.length);
            }
        } catch (RecordStoreException e) {
        }
    }
    /**
     * Display about form
     */
    private void showAbout() {
        // Shown with COMMAND_SET_OK, so OK reaches the final MSG_REFRESH in commandAction and
        // returns to reading.
        infoForm = new Form("Dastur haqida");
        infoForm.append(new StringItem("Versiya: ", //
                "mjBookReader " + version + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Muallif: ", //
                "Example Author, 2003-2007  \n"));
        infoForm.append(new StringItem("WWW: ", //
                "www.reader.example  \n"));
        infoForm.append(new StringItem("Email: ", //
                "info@reader.example  \n"));
        showForm(infoForm, COMMAND_SET_OK);
    }
    /**
     * Autoturn settings
     */
    private void showAutoTurn() {
        // choices[0] index 0 is the on/off check and textFields[0] is the delay in seconds, up to
        // 4 digits; commandAction reads both on accept.
        autoTurnForm = new Form("Avtovaraqlash");
        choices[0] = new ChoiceGroup(null, Choice.MULTIPLE);
        choices[0].append("Avtovaraqlash", null);
        choices[0].setSelectedIndex(0, autoTurn);
        autoTurnForm.append(choices[0]);
        textFields[0] = new TextField(//
                "Kechiktirish", Integer.toString(autoTurnDelay), //
                4, TextField.NUMERIC);
        autoTurnForm.append(textFields[0]);
        showForm(autoTurnForm, COMMAND_SET_ACCEPT);
    }
    /**
     * Show UI menu for bookmarks
     */
    private void showBookmarks() {
        // Lists only slots with a positive offset, each labelled with its percentage through the
        // book; offset 4000 of 8000 shows "50%, " followed by the label. The go command is added
        // only when at least one slot is listed.
        bookmarksForm = new Form("Zakladkalar");
        choices[0] = new ChoiceGroup("Saqlangan saxifalar", Choice.EXCLUSIVE);
        int count = 0;
        for(int index = 0; index < bookmarkSlots; index++) {
            if(bookmarkPositions[index] > 0) {
                choices[0].append(((bookmarkPositions[index] * 100) / totalSize) + //
                        "%, " + bookmarkLabels[index], null);
                count++;
            }
        }
        if(count > 0) choices[0].setSelectedIndex(0, true);
        bookmarksForm.append(choices[0]);
        if(count > 0) bookmarksForm.addCommand(goCommand);
        bookmarksForm.addCommand(cancelCommand);
        showForm(bookmarksForm, COMMAND_SET_NONE);
    }
    /**
     * Show TOC menu for entries
     */
    private void showToc() {
        // The level is (entry - 1) & 0xF: low code 1 is the unnumbered introduction, 2 a chapter
        // and 3 a section; higher levels are left out. Chapter numbers run through the book and
        // section numbers restart after each chapter, so levels 1, 2, 2, 1, 2 list Chapter 1,
        // Section 1, Section 2, Chapter 2, Section 1.
        int count = tocTitles.length;
        // Section numbers per level, reset on upper level
        int[] sectionCount = new int[count];
        tocList = new List("Mundarija", Choice.IMPLICIT);
        for(int index = 0; index < tocEntries.length; index++) {
            int tocType = (tocEntries[index] - 1) & 0xF;
            if(tocType < count) {
                // Put entry
                String itemString = tocTitles[tocType];
                if(tocType < count - 1) {
                    sectionCount[tocType + 1] = 0; // clear sub levels
                }
                if(tocType > 0) {
                    sectionCount[tocType]++;
                    itemString = itemString + " " + sectionCount[tocType];
                }
                tocList.append(itemString, null);
            }
        }
        tocList.addCommand(goCommand);
        tocList.addCommand(cancelCommand);
        // On MIDP 2, selecting an item fires goCommand directly.
        if(midp2) tocList.setSelectCommand(goCommand);
        showForm(tocList, COMMAND_SET_NONE);
    }
    /**
     * Show reader settings
     */
    private void showSettings() {
        // Each control's slot index is the one commandAction reads on accept; the word spacing
        // choice is set to wordSpacing + 1, turning -1..1 into 0..2.
        settingsForm = new Form("Ekranni sozlash");
        // 0
        choices[0] = new ChoiceGroup(null, Choice.MULTIPLE);
        choices[0].append("Aylantirish", null);
        choices[0].setSelectedIndex(0, rotated);
        settingsForm.append(choices[0]);
        // 1
        choices[1] = new ChoiceGroup(null, Choice.MULTIPLE);
        choices[1].append("Bo'g'inlab", null);
        choices[1].setSelectedIndex(0, justify);
        settingsForm.append(choices[1]);
        // 2
        choices[2] = new ChoiceGroup("Qatorlar orasidagi masofa", Choice.EXCLUSIVE);
        choices[2].append("-1", null);
        choices[2].append("0", null);
        choices[2].append("+1", null);
        choices[2].setSelectedIndex(lineSpacingIndex, true);
        settingsForm.append(choices[2]);
        // 3
        choices[3] = new ChoiceGroup("So'zlar oraliq masofasi", Choice.EXCLUSIVE);
        choices[3].append("-1", null);
        choices[3].append("0", null);
        choices[3].append("+1", null);
        choices[3].setSelectedIndex(wordSpacing + 1, true);
        settingsForm.append(choices[3]);
        // Font index
        textFields[0] = new TextField("Shrift turi (0-12)", Integer.toString(fontIndex), 2,
                TextField.NUMERIC);
        settingsForm.append(textFields[0]);
        // Color editor
        gauges[0] = new Gauge("Fonni rangi (R)", //
                true, 255, bgRed);
        settingsForm.append(gauges[0]);
        gauges[1] = new Gauge("Fonni rangi (G)", //
                true, 255, bgGreen);
        settingsForm.append(gauges[1]);
        gauges[2] = new Gauge("Fonni rangi (B)", //
                true, 255, bgBlue);
        settingsForm.append(gauges[2]);
        gauges[3] = new Gauge("Shrift rangi (R)", //
                true, 255, fgRed);
        settingsForm.append(gauges[3]);
        gauges[4] = new Gauge("Shrift rangi (G)", //
                true, 255, fgGreen);
        settingsForm.append(gauges[4]);
        gauges[5] = new Gauge("Shrift rangi (B)", //
                true, 255, fgBlue);
        settingsForm.append(gauges[5]);
        showForm(settingsForm, COMMAND_SET_ACCEPT);
    }
    /**
     * Show fatal error
     */
    public void showFatalError(String lines[]) {
        // Replaces the current screen with a form whose only command exits; clearing uiActive also
        // stops paging.
        infoForm = new Form("Fatal error");
        if(lines != null) for(int i = 0; i < lines.length; i++)
            infoForm.append(lines[i]);
        exitCommand = new Command("Chiqish", Command.EXIT, 10);
        infoForm.addCommand(exitCommand);
        infoForm.setCommandListener(this);
        uiActive = false;
        display.setCurrent(infoForm);
    }
    /**
     * Set form commands and listener, show it
     */
    private void showForm(Displayable screen, int commandSet) {
        // Clearing uiActive stops keys and auto-turn on the canvas while the form is up. The
        // MSG_PAINT it posts redraws the current page into the buffer for the return. It is
        // skipped for the search progress form because it would replace the MSG_FIND just posted.
        switch(commandSet) {
        case COMMAND_SET_ACCEPT:
            screen.addCommand(acceptCommand);
            screen.addCommand(cancelCommand);
            break;
        case COMMAND_SET_OK:
            screen.addCommand(okCommand);
            break;
        }
        screen.setCommandListener(this);
        uiActive = false;
        display.setCurrent(screen);
        // Repaint page into back buffer, unless searching
        if(screen != findResultForm) postMessage(MSG_PAINT, 0);
    }
    /**
     * Show help form with key desctiptions
     */
    private void showHelp() {
        // helpItems holds key and description pairs, so half its length gives the row count.
        infoForm = new Form("Yordam");
        int helpIndex = 0;
        for(int i = 0; i < helpItems.length >> 1; i++) {
            infoForm.append(pointImage);
            infoForm.append(new StringItem(helpItems[helpIndex++], helpItems[helpIndex++]
                    + "\n"));
        }
        showForm(infoForm, COMMAND_SET_OK);
    }
    /**
     * Show book name, file size, and reading
     */
    private void showBookInfo() {
        // The percentage read is currentPosition * 100 / totalSize.
        infoForm = new Form("Ma'lumot");
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Kitob haqida batafsil: ", //
                bookTitle + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Kitobni statistikasi:  ", //
                "Hajmi " + //
                        totalSize + " bayt(lar), o'qilgan " + //
                        (currentPosition * 100) / totalSize + "%, jami o'qilgan vaqt " + //
                        readingTime() + ", book was opend " + openCount + " vaqt(s)  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Book maker details: ", bookAuthor + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Shrift haqida: ", //
                fontName + "  \n"));
        infoForm.append(pointImage);
        String performanceString = "Max paint time " + //
                maxPaintMs + " ms, max letters in screen " + maxLettersPerScreen;
        // Avoid division by zero
        if(maxPaintMs != 0) {
            // For example, 600 letters in 150 ms gives 4000 letters per second.
            performanceString = performanceString + ", perfomance " + //
                    ((maxLettersPerScreen * 1000) / maxPaintMs) + " harflar/soniya";
        }
        infoForm.append(new StringItem("Ma'lumot: ", //
                performanceString));
        showForm(infoForm, COMMAND_SET_OK);
    }
    /**
     * Light settings
     */
    private void showLight() {
        // On nokia
        if(nokiaDevice) {
            // The six choices map in order to lightMode 0..5, and the gauge sets lightLevel from 0
            // to 100. Other devices get only an information form.
            lightForm = new Form("Yorug'likni o'rnatish");
            choices[0] = new ChoiceGroup("Yorug'lik", Choice.EXCLUSIVE);
            choices[0].append("Har doim o'chirish", null);
            choices[0].append("Har doim yoqish", null);
            choices[0].append("10 soniya", null);
            choices[0].append("20 soniya", null);
            choices[0].append("30 soniya", null);
            choices[0].append("40 soniya", null);
            choices[0].setSelectedIndex(lightMode, true);
            lightForm.append(choices[0]);
            gauges[0] = new Gauge("Yorug'lik (1-100%)", //
                    true, 100, lightLevel);
            lightForm.append(gauges[0]);
            showForm(lightForm, COMMAND_SET_ACCEPT);
        } else {
            infoForm = new Form("Yorug'likni o'rnatish");
            infoForm.append(new StringItem("Yorug'likni boshqarish faqat Nokia " + //
                    "telefonlarida islaydi", " "));
            showForm(infoForm, COMMAND_SET_OK);
        }
    }
    /**
     * Show main menu
     */
    private void showMenu() {
        // lastMenuTime is stamped after the menu is shown, which starts the 400 ms window in which
        // commandAction ignores menu commands.
        menuList = new List("Menyu", Choice.IMPLICIT);
        for(int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
            menuList.append(menuItems[itemIndex], null);
        }
        menuList.addCommand(selectCommand);
        menuList.addCommand(cancelCommand);
        if(midp2) {
            menuList.setSelectCommand(selectCommand);
        }
        showForm(menuList, COMMAND_SET_NONE);
        lastMenuTime = System.currentTimeMillis();
    }
    /**
     * Edit navigation and position
     */
    private void showControl() {
        // The rows depend on whether a table of contents exists, and commandAction adds one to the
        // index when it does not. The field starts at the current percentage.
        controlForm = new Form("Boshqaruv");
        choices[0] = new ChoiceGroup("O'tish", Choice.EXCLUSIVE);
        if(tocEntries != null) choices[0].append("Mundarija", null);
        choices[0].append("Birinchi saxifa", null);
        choices[0].append("Oxirgi saxifa", null);
        choices[0].append("Foyiz (%)", null);
        choices[0].setSelectedIndex(0, true);
        controlForm.append(choices[0]);
        textFields[0] = new TextField(null, Integer.toString(//
                (currentPosition * 100) / totalSize), 5, TextField.NUMERIC);
        controlForm.append(textFields[0]);
        controlForm.addCommand(goCommand);
        controlForm.addCommand(cancelCommand);
        showForm(controlForm, COMMAND_SET_NONE);
    }
    /**
     * Show password form
     */
    private void showPassword() {
        // The field is prefilled with the current code; commandAction checks it on OK and exits if
        // the check fails.
        passwordForm = new Form("Ximoyalovchi porol");
        textFields[0] = new TextField("Parol", Integer.toString(passwordCode), //
                20, TextField.NUMERIC);
        passwordForm.append(textFields[0]);
        showForm(passwordForm, COMMAND_SET_OK);
    }
    /**
     * Show find progress form
     */
    private void showFind(int position) {
        // The gauge spans 0..totalSize - 1 and starts at the search start; findText moves it as it
        // scans.
        findResultForm = new Form("Topish");
        gauges[0] = new Gauge(searchText, //
                false, totalSize - 1, position);
        findResultForm.append(gauges[0]);
        findResultForm.addCommand(cancelCommand);
        showForm(findResultForm, COMMAND_SET_NONE);
    }
    /**
     * Show find form
     */
    private void showSearch() {
        // Option 0 searches from the start of the book and option 1 makes the search
        // case-sensitive; commandAction reads both on accept.
        searchForm = new Form("Topish");
        textFields[0] = new TextField("Matnni topish", searchText, 40, TextField.ANY);
        searchForm.append(textFields[0]);
        choices[0] = new ChoiceGroup("Topish turlari", Choice.MULTIPLE);
        choices[0].append("Kitobni boshidan", null);
        choices[0].append("Ro'yxat bilan", null);
        choices[0].setSelectedIndex(0, searchFromStart);
        choices[0].setSelectedIndex(1, searchCaseSensitive);
        searchForm.append(choices[0]);
        showForm(searchForm, COMMAND_SET_ACCEPT);
    }
    /**
     * Show current day and time
     */
    private void showDateTime() {
        // Calendar months start at 0, hence the + 1 below.
        Calendar calendar = Calendar.getInstance();
        infoForm = new Form("Sana va vaqt");
        calendar.setTime(new Date());
        String dateString = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "." + //
                twoDigits(calendar.get(Calendar.MONTH) + 1) + "." + //
                calendar.get(Calendar.YEAR);
        infoForm.append(new StringItem("Sana: ", dateString + "\n"));
        String timeString = //
        twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + //
                ":" + twoDigits(calendar.get(Calendar.MINUTE)) + //
                ":" + twoDigits(calendar.get(Calendar.SECOND));
        infoForm.append(new StringItem("Vaqt: ", timeString + "\n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Umumiy o'qilgan vaqt: ", //
                readingTime() + "\n"));
        infoForm.append(new StringItem("Kitob ochilgan edi: ", //
                openCount + " vaqt(s)\n"));
        showForm(infoForm, COMMAND_SET_OK);
    }
    public void startApp() {
    }
    /**
     * Repaint until the state is drawn, up to ten tries
     */
    private void waitForState(int checkState) {
        // Tries up to 10 repaints 200 ms apart, about 2 seconds, and returns anyway if paint never
        // shows the state.
        for(int tryCount = 0; tryCount < 10; tryCount++) {
            if(lastDrawnState == checkState) return;
            canvas.repaint();
            sleep(200);
        }
    }
    /**
     * Show back buffer content, then render next page into it
     */
    private int showBackBuffer() {
        // Runs on the worker. It switches back to the canvas, marks the buffer as holding a new
        // page and waits on its monitor until drawBackBuffer has copied it. It then pre-renders
        // the following page into the same buffer, which MSG_REDRAW shows later.
        display.setCurrent(canvas);
        if(backBuffer == null) return 0;
        // Wait until the canvas has painted the buffer
        synchronized(backBuffer) {
            try {
                repaintPending = true;
                canvas.repaint();
                backBuffer.wait();
            } catch (Exception e) {
            }
        }
        // Restarts the auto-turn countdown from this page.
        lastAutoTurnTime = System.currentTimeMillis();
        uiActive = true;
        Graphics g = backBuffer.getGraphics();
        // Paint next page to back buffer, shown on next MSG_REDRAW
        nextPosition = currentPosition + pageSpan;
        nextSpan = renderPage(g, nextPosition, true);
        return nextSpan;
    }
}

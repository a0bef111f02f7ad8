/*
 * Walks the reader through its jobs on the generic canvas, with Phone pressing keys and commands,
 * filling forms and reading the screen. Most checks compare pixels: shows(TITLE, 0, ...) stands
 * for page one being on screen, pixels() snapshots compare pages, and box() measures the picture.
 * Each test starts a fresh emulator with an empty store; tests of what lasts exit through menu
 * item 11 and call Phone.restart, which keeps the store. Expected strings are the reader's own
 * labels and the bundled book's content, so a change to either shows up here.
 */
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Test;

// The reader's jobs on phones that are not Nokias
public class ReaderIT {
    /**
     * First text of page one in font 0, and the book's title as its info form reports it.
     */
    static final String TITLE = "The Keeper of Salt Point";
    @Test
    public void startShowsSplashThenPageOne() throws Exception {
        Phone.start("MIDP-2.0");
        // splashSeen is gathered while Phone.start waits for start-up to finish.
        assertTrue(Phone.splashSeen);
        assertTrue(Phone.shows(TITLE, 0, false));
    }
    @Test
    public void pageKeysTurnAndStopAtTheEdges() throws Exception {
        Phone.start("MIDP-2.0");
        // On page one, * has no page to go back to, so the snapshot must not change.
        int[] first = Phone.pixels();
        Phone.key(Phone.STAR);
        assertArrayEquals(first, Phone.pixels());
        // #, Down, Right, Fire forward; *, Up, Left back
        int[] forward = {Phone.POUND, -2, -4, -5}, back = {Phone.STAR, -1, -3, Phone.STAR};
        // Each forward key must leave page one and its partner must bring it back; Fire (-5) is
        // undone with * as well.
        for(int i = 0; i < forward.length; i++) {
            Phone.key(forward[i]);
            assertFalse(Phone.shows(TITLE, 0, false));
            Phone.key(back[i]);
            assertTrue(Phone.shows(TITLE, 0, false));
        }
        // Key 4 opens navigation, where choice 2 is "Oxirgi saxifa", the last page.
        Phone.key(Canvas.KEY_NUM4);
        Phone.choose(0, 2, true);
        Phone.command("O'tish");
        int[] last = Phone.pixels();
        // Past the last page: an empty page, the scroller full
        Phone.key(Phone.POUND);
        // Column 175 lies in the scroller and must be green all the way down; no ink in the first
        // 170 columns means the page is blank.
        for(int y = 0; y < 215; y++) {
            assertEquals(0x00FF00, Phone.screen().getRGB(175, y) & 0xFFFFFF);
            for(int x = 0; x < 170; x++) assertFalse(Phone.ink(x, y));
        }
        // One page back from the blank page must give the last page again, pixel for pixel.
        Phone.key(Phone.STAR);
        assertArrayEquals(last, Phone.pixels());
    }
    @Test
    public void hebrewLineFromTheRightAndScroller() throws Exception {
        Phone.start("MIDP-2.0");
        // Line 12 of page 1 holds the Hebrew line
        int left = 176, right = 0;
        for(int x = 0; x < 172; x++) {
            for(int y = 12 * Phone.lineHeight; y < 13 * Phone.lineHeight; y++) {
                if(Phone.ink(x, y)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The line starts right of x 88 and reaches past x 165; a line laid out from the left
        // would start near x 1.
        assertTrue(left > 88 && right > 165);
        // Scroller: green above the position, red below
        assertEquals(0x00FF00, Phone.screen().getRGB(175, 5) & 0xFFFFFF);
        assertEquals(0xFF0000, Phone.screen().getRGB(175, 215) & 0xFFFFFF);
    }
    @Test
    public void pictureRunDrawsThePicture() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        // On page two, the picture is a grey box at x 56, 64 wide and 32 high.
        assertArrayEquals(new int[] {56, 64, 32}, Phone.box());
    }
    @Test
    public void menuItemsOpenTheirJobs() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        // Save page goes back to reading
        String[] titles = {null, "Zakladkalar", "Boshqaruv", "Topish", "Ekranni sozlash",
                "Yorug'likni o'rnatish", "Avtovaraqlash", "Sana va vaqt", "Ma'lumot", "Yordam",
                "Dastur haqida"};
        // Index 0 saves the page and goes straight back to the canvas, whose title is null, so no
        // command follows; every other job is left with Ok, or with Bekor qilish where there is no
        // Ok, and must return to the canvas.
        for(int i = 0; i < titles.length; i++) {
            Phone.menu(i);
            assertEquals(titles[i], Phone.current().getTitle());
            // The bookmark list then holds the one page saved by index 0.
            if(i == 1) assertEquals(1, Phone.strings().size());
            if(i > 0) Phone.command(Phone.findCommand("Ok") != null ? "Ok" : "Bekor qilish");
            assertTrue(Phone.current() instanceof Canvas);
        }
        // Item 11 exits the reader.
        Phone.menu(11);
        assertTrue(Phone.closed());
    }
    @Test
    public void savingOnePageTwiceListsItOnce() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        Phone.key(Phone.POUND);
        // Key 5 saves the page; the confirmation is item 1 of its form.
        Phone.key(Canvas.KEY_NUM5);
        assertEquals("Saxifa saqlandi", Phone.text(1));
        Phone.command("Ok");
        // Saved already: no second entry
        Phone.key(Canvas.KEY_NUM5);
        assertTrue(Phone.current() instanceof Canvas);
        // Key 6 opens the bookmarks, whose choice group at item 0 holds one entry.
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(1, ((ChoiceGroup) Phone.item(0)).size());
    }
    @Test
    public void savedPageOpensAgain() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        Phone.key(Phone.POUND);
        int[] saved = Phone.pixels();
        Phone.key(Canvas.KEY_NUM5);
        Phone.command("Ok");
        // Going one page back first means that opening the bookmark has to move forward to the
        // saved pixels.
        Phone.key(Phone.STAR);
        Phone.key(Canvas.KEY_NUM6);
        // An entry reads as a number, "%", ", " and then text that starts with a non-blank.
        assertTrue(((ChoiceGroup) Phone.item(0)).getString(0).matches("\\d+%, \\S.*"));
        Phone.command("O'tish");
        assertArrayEquals(saved, Phone.pixels());
    }
    @Test
    public void navigationPercentRules() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM4);
        // Choice 0 is the table of contents, 1 the first page, 2 the last page, and 3 a percent
        // typed in the field at item 1.
        assertEquals(Arrays.asList("Mundarija", "Birinchi saxifa", "Oxirgi saxifa", "Foyiz (%)"), Phone.strings());
        Phone.choose(0, 2, true);
        Phone.command("O'tish");
        int[] last = Phone.pixels();
        // Traced: "" is not a number, so 0 % and page one; "100" and "250" are 100 or more, so the
        // last page; "0" gives page one; hence i % 3 == 0 holds for i 0 and 3.
        String[] percents = {"", "100", "250", "0"};
        for(int i = 0; i < percents.length; i++) {
            Phone.key(Canvas.KEY_NUM4);
            Phone.choose(0, 3, true);
            Phone.type(1, percents[i]);
            Phone.command("O'tish");
            // Not a number is 0 %; 100 or more the last page
            assertEquals(i % 3 == 0, Phone.shows(TITLE, 0, false));
            if(i % 3 != 0) assertArrayEquals(last, Phone.pixels());
        }
        // From page two, choice 1 returns to the first page.
        Phone.key(Phone.POUND);
        Phone.key(Canvas.KEY_NUM4);
        Phone.choose(0, 1, true);
        Phone.command("O'tish");
        assertTrue(Phone.shows(TITLE, 0, false));
    }
    @Test
    public void tocNumbersEachLevelAndGoesThere() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM4);
        // With choice 0 selected by default, O'tish opens the contents list.
        Phone.command("O'tish");
        // Entries are flattened in book order, and second-level entries are indented by two
        // spaces.
        assertEquals(Arrays.asList("Introduction", "Chapter 1", "  Section 1", "  Section 2", "Chapter 2",
                "  Section 1", "  Section 2"), Phone.strings());
        ((List) Phone.current()).setSelectedIndex(4, true);
        Phone.command("O'tish");
        assertTrue(Phone.shows("Chapter 2", 0, false));
    }
    @Test
    public void findOpensTheMatchAndFindNextTheOneAfter() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM8);
        Phone.type(0, "salt point");
        Phone.command("Qabul qilish");
        int[] match = Phone.pixels();
        assertTrue(Phone.shows("Salt Point", 0, false));
        // Key 9 goes to the next match, whose line starts "Salt Point in", so the screen changes.
        Phone.key(Canvas.KEY_NUM9);
        assertTrue(Phone.shows("Salt Point in", 0, false));
        assertFalse(Arrays.equals(match, Phone.pixels()));
    }
    @Test
    public void findRules() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        // From the current page, the match after it; from the start, the first
        find("Salt", false, false);
        // From page two the next match is the one whose line starts "Salt Point in"; from the
        // start it is the first match, which has no " in" after it.
        assertTrue(Phone.shows("Salt Point in", 0, false));
        find("Salt", true, false);
        assertTrue(Phone.shows("Salt Point", 0, false));
        assertFalse(Phone.shows("Salt Point in", 0, false));
        // Case-sensitive: no lower-case match
        find("salt", true, true);
        // Case-sensitive "salt" matches nothing: the result form is "Topilmadi" and its gauge at
        // item 0 is at its maximum.
        assertEquals("Topilmadi", Phone.current().getTitle());
        assertEquals(((Gauge) Phone.item(0)).getMaxValue(), ((Gauge) Phone.item(0)).getValue());
        Phone.command("Ok");
        Phone.key(Canvas.KEY_NUM8);
        Phone.type(0, "The end.");
        // press() does not settle; once the form with Qabul qilish is gone, the current screen
        // carries Bekor qilish, and pressing it before the search ends gives "Bekor qilindi".
        Phone.press("Qabul qilish");
        while(Phone.findCommand("Qabul qilish") != null) Thread.sleep(10);
        Phone.press("Bekor qilish");
        Phone.settle();
        assertEquals("Bekor qilindi", Phone.current().getTitle());
    }
    /**
     * Item 0 is the query; item 1 is a multiple choice group whose choice 0 is "from the start"
     * and choice 1 "case-sensitive"; both are set on each call, so no earlier choice carries over.
     */
    static void find(String text, boolean fromStart, boolean caseSensitive) throws Exception {
        Phone.key(Canvas.KEY_NUM8);
        Phone.type(0, text);
        Phone.choose(1, 0, fromStart);
        Phone.choose(1, 1, caseSensitive);
        Phone.command("Qabul qilish");
    }
    @Test
    public void screenSettingsApplyAtOnceAndStay() throws Exception {
        Phone.start("MIDP-2.0");
        // Key 2 opens the screen settings; gauges at items 7 and 10 are set, then the form is
        // accepted.
        Phone.key(Canvas.KEY_NUM2);
        ((Gauge) Phone.item(7)).setValue(128);
        ((Gauge) Phone.item(10)).setValue(255);
        Phone.command("Qabul qilish");
        // Pixel (0, 0) lies left of the text at x 1; the same 0xFFFF80 after exit and restart
        // shows the settings were stored.
        assertEquals(0xFFFF80, Phone.screen().getRGB(0, 0) & 0xFFFFFF);
        Phone.menu(11);
        Phone.restart();
        assertEquals(0xFFFF80, Phone.screen().getRGB(0, 0) & 0xFFFFFF);
    }
    @Test
    public void key7CyclesTheFonts() throws Exception {
        Phone.start("MIDP-2.0");
        int[] bitmap = Phone.pixels();
        Phone.key(Canvas.KEY_NUM7);
        assertFalse(Phone.shows(TITLE, 0, false));
        // One press has already left font 1; the loop checks fonts 2 to 13 against font 1, and its
        // last press wraps round, so 13 presses in all return to the first bitmap.
        for(int font = 2; font <= 13; font++) {
            assertFalse(Arrays.equals(bitmap, Phone.pixels()));
            Phone.key(Canvas.KEY_NUM7);
        }
        assertArrayEquals(bitmap, Phone.pixels());
    }
    @Test
    public void rotationTurnsTextAndPictureAndStays() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM2);
        Phone.choose(0, 0, true);
        Phone.command("Qabul qilish");
        assertTrue(Phone.shows(TITLE, 0, true));
        Phone.key(Phone.POUND);
        // Turned, the 64 × 32 picture measures 32 wide and 64 high; only the size is fixed, the
        // left edge is taken as found, and the same box must come back after restart.
        int[] turned = {Phone.box()[0], 32, 64};
        assertArrayEquals(turned, Phone.box());
        Phone.menu(11);
        Phone.restart();
        assertArrayEquals(turned, Phone.box());
    }
    @Test
    public void lightIsForNokiaPhonesOnly() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM3);
        // On a non-Nokia canvas, key 3 gives only this notice, trailing space included.
        assertEquals("Yorug'likni boshqarish faqat Nokia telefonlarida islaydi ", Phone.text(0));
    }
    @Test
    public void autoTurnTurnsUntilAPageKey() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM1);
        // In the key 1 form, choice 0 switches auto-turn on and "1" goes in field 1.
        Phone.choose(0, 0, true);
        Phone.type(1, "1");
        Phone.command("Qabul qilish");
        int[] page = Phone.pixels();
        // The page must have turned within 1.5 s, and again within the next 1.2 s.
        Thread.sleep(1500);
        assertFalse(Phone.shows(TITLE, 0, false));
        int[] turned = Phone.pixels();
        assertFalse(Arrays.equals(page, turned));
        Thread.sleep(1200);
        assertFalse(Arrays.equals(turned, Phone.pixels()));
        // * is a page key: it turns back and ends auto-turn, so 2.5 s later nothing has moved.
        Phone.key(Phone.STAR);
        page = Phone.pixels();
        Thread.sleep(2500);
        assertArrayEquals(page, Phone.pixels());
    }
    @Test
    public void key0ShowsDateTimeAndReading() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Canvas.KEY_NUM0);
        // The date must be today's and the time any hh:mm:ss; item 2 is not checked.
        assertEquals("Sana: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\n", Phone.text(0));
        assertTrue(Phone.text(1).matches("Vaqt: \\d\\d:\\d\\d:\\d\\d\n"));
        // Seconds after a fresh start, the total reading time is under 10 s and the count of
        // openings is 1.
        assertTrue(Phone.text(3).matches("Umumiy o'qilgan vaqt: 00:00:0\\d\n"));
        assertEquals("Kitob ochilgan edi: 1 vaqt(s)\n", Phone.text(4));
    }
    @Test
    public void bookInfoTellsTheBook() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.menu(8);
        assertEquals("Kitob haqida batafsil: " + TITLE + "  \n", Phone.text(1));
        // 4251 is the bundled book's size in bytes; page one counts as 0 %.
        assertTrue(Phone.text(3).startsWith("Kitobni statistikasi:  Hajmi 4251 bayt(lar), o'qilgan 0%"));
        assertEquals("Book maker details: Example Author  \n", Phone.text(5));
        assertEquals("Shrift haqida: Plain 12  \n", Phone.text(7));
        // Paint time and letter count vary from run to run, so only their form is matched.
        assertTrue(Phone.text(9).matches("Ma'lumot: Max paint time \\d+ ms, max letters in screen \\d+.*"));
    }
    @Test
    public void helpListsKeysAndAboutTellsVersion() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.menu(9);
        // Help is a form of 26 items, and item 17 describes key 8.
        assertEquals(26, ((Form) Phone.current()).size());
        assertEquals("Tugma 8: Matnni topish\n", Phone.text(17));
        Phone.command("Ok");
        Phone.menu(10);
        // The about form ends with version 4.7.
        assertTrue(Phone.text(0).endsWith(" 4.7  \n"));
        assertEquals("Muallif: Example Author, 2003-2007  \n", Phone.text(2));
    }
    @Test
    public void exitKeepsPositionSettingsAndCount() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.key(Phone.POUND);
        Phone.key(Phone.POUND);
        // After two pages forward and a font change, exit and restart must bring back the same
        // pixels, and key 0 must report a second opening.
        Phone.key(Canvas.KEY_NUM7);
        int[] page = Phone.pixels();
        Phone.menu(11);
        assertTrue(Phone.closed());
        Phone.restart();
        assertArrayEquals(page, Phone.pixels());
        Phone.key(Canvas.KEY_NUM0);
        assertEquals("Kitob ochilgan edi: 2 vaqt(s)\n", Phone.text(4));
    }
    @Test
    public void passwordFormOpensOrCloses() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.menu(11);
        // A saved code that does not match the book's hash
        Phone.record(30, "7");
        Phone.restart();
        assertEquals("Ximoyalovchi porol", Phone.current().getTitle());
        // A wrong code, "5", closes the reader.
        Phone.type(0, "5");
        Phone.command("Ok");
        assertTrue(Phone.closed());
        // Written again before the second restart; this time "0" is accepted and page one shows.
        Phone.record(30, "7");
        Phone.restart();
        Phone.type(0, "0");
        Phone.command("Ok");
        assertTrue(Phone.shows(TITLE, 0, false));
    }
    @Test
    public void fatalErrorShowsTheStageAndExits() throws Exception {
        Phone.start("MIDP-2.0");
        Phone.menu(11);
        // Line spacing that leaves no room for a line
        Phone.record(16, String.valueOf(1 - Phone.lineHeight));
        Phone.restart();
        assertEquals("Fatal error", Phone.current().getTitle());
        // The form names the stage that failed, "run 7", and Chiqish exits.
        assertEquals("run 7", Phone.text(0));
        Phone.command("Chiqish");
        assertTrue(Phone.closed());
    }
    @Test
    public void midp2GetsFullScreenAndMidp1TheMenuCommand() throws Exception {
        Phone.start("MIDP-2.0");
        assertEquals(TBookCanvas.class, Phone.current().getClass());
        // Under MIDP 2 the canvas fills all 220 rows and carries no Menyu command.
        assertEquals(220, ((Canvas) Phone.current()).getHeight());
        assertNull(Phone.findCommand("Menyu"));
        Phone.start("MIDP-1.0");
        Displayable canvas = Phone.current();
        // MIDP 1 still gets TBookCanvas here, shorter than 220, with a Menyu command that opens
        // the menu; Bekor qilish returns to the very same canvas object.
        assertEquals(TBookCanvas.class, canvas.getClass());
        assertTrue(((Canvas) canvas).getHeight() < 220);
        Phone.command("Menyu");
        assertEquals("Menyu", Phone.current().getTitle());
        Phone.command("Bekor qilish");
        assertSame(canvas, Phone.current());
    }
}

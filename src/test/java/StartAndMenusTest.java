/*
 * Drives the MIDlet through start-up and its menus with key presses. After each step it checks the
 * canvas state number, the selected entry, the menu title and the bytes stored in the save store.
 * The tests share one GameCanvas started once and run in name order, each starting where the
 * previous one left the canvas, mostly the main menu (state 0). The numbers used are: -3 splash,
 * 17 first language question, -2 loading, -1 sound question, 1 options, 2 info, -4 exit prompt.
 * The last test answers yes to the exit prompt and stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus and settings, played from the MIDlet with keys: start, language, main menu, options,
 * info pages, exit prompt. The steps run in order on one MIDlet; the last one ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest {

    /**
     * The one canvas all tests drive; settings chosen in one test carry into the next.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Started once for the class so the menu path keeps going from test to test.
        c = Emulator.start();
    }

    /**
     * Reads the private menuScreen field by reflection; it holds whichever menu is showing.
     */
    static OptionSelector menu() throws Exception {
        return (OptionSelector) Emulator.field(c, "menuScreen");
    }

    /** What a restart would read back from the save store. */
    static byte storedByte(int record) {
        // Reads what a restart would load, so a check proves the value was stored and not just set
        // in a field. The record number is cast to byte, so only records up to 127 can be read.
        RecordStoreHelper store = new RecordStoreHelper("BDSTORE_HYUNDAI");
        store.open(false);
        byte value = store.readByte((byte) record);
        store.close();
        return value;
    }

    /** Opens a main-menu entry (the cursor starts on entry 0 each time the menu is shown). */
    static void openMainEntry(int entry, int expectedState) throws Exception {
        // Precondition: the main menu must be showing, since the cursor starts on entry 0 and is
        // moved by entry DOWN presses.
        assertEquals(0, Emulator.state(c));
        Emulator.press(Emulator.DOWN, entry);
        assertEquals(entry, menu().selectedIndex);
        Emulator.press(Emulator.FIRE);
        // waitForState returns the state reached, so a timeout fails with the wrong state shown.
        assertEquals(expectedState, Emulator.waitForState(c, expectedState, 3000));
    }

    @Test
    public void job1_firstStartAsksLanguageThenLoadsTextsAndAsksSound() throws Exception {
        // The splash (-3) must come within 2 s, then the language question (17) within 5 s.
        assertEquals(-3, Emulator.waitForState(c, -3, 2000));
        Emulator.screenshot("menus_01_splash.png");
        // /idioma.txt is in the build and nothing is stored yet: the language question comes first.
        assertEquals(17, Emulator.waitForState(c, 17, 5000));
        assertEquals(Resources.extras[0], menu().title);
        // The language name is drawn on its row; the selector thumb, drawn after it, sits below.
        MenuCell shown = ((MenuCell[]) Emulator.field(menu(), "items"))[0];
        int nameY = ((Integer) Emulator.field(shown, "textY")).intValue();
        Sprite2 thumb = (Sprite2) Emulator.field(menu(), "thumb");
        assertTrue("thumb covers the name", thumb.y > nameY + GameCanvas.statusBarHeight / 2);
        Emulator.screenshot("menus_02_language.png");
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, menu().selectedIndex);
        assertEquals(Resources.extras[1], menu().title);
        Emulator.screenshot("menus_03_language2.png");
        // Back is ignored on the first language question; the FIRE that follows still confirms
        // language 1.
        Emulator.press(Emulator.LEFT_SOFT); // back cannot skip the first choice
        Emulator.press(Emulator.FIRE);
        assertEquals(-2, Emulator.waitForState(c, -2, 2000));
        // The choice lands both in the static field and in record 6 of the store.
        assertEquals(1, GameCanvas.language);
        assertEquals(1, storedByte(6));
        // Waits partway into loading so the screenshot catches the loading screen.
        Thread.sleep(1500);
        Emulator.screenshot("menus_04_loading.png");
        // Texts are loaded during state -2, so the titles used below are no longer null.
        assertNotNull(Resources.soundTitle);
        assertNotNull(Resources.gameTitle);
        // After the 5 s loading screen: sound off/on, off highlighted.
        assertEquals(-1, Emulator.waitForState(c, -1, 6000));
        assertEquals(Resources.soundTitle, menu().title);
        assertEquals(0, menu().selectedIndex);
        Emulator.screenshot("menus_05_sound.png");
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        // Entry 0 (off) was highlighted, so FIRE turns sound off.
        assertFalse(GameCanvas.soundPlayer.enabled);
    }

    @Test
    public void job2_menusWearTheButtonImageOrStandWhereTheyAreAsked() throws Exception {
        // The header height equals one frame of the first button image cut into a 2-by-2 sprite.
        assertEquals(new Sprite2(GameCanvas.buttonImages[0], 2, 2).frameHeight, menu().getHeaderHeight());
        boolean[] on = {true, true};
        // Built with a null image, the selector keeps the origin it was given, here (20, 50).
        OptionSelector textOnly = new OptionSelector(20, 50, "", new String[] {"a", "b"}, (byte) 0,
                OptionSelector.ORIENTATION_VERTICAL, null, false, (byte) 0, on, on);
        assertEquals(20, ((Integer) Emulator.field(textOnly, "originX")).intValue());
        assertEquals(50, ((Integer) Emulator.field(textOnly, "originY")).intValue());
        // A group built from null arguments still gets items once load runs.
        ItemGroup empty = new ItemGroup(null, null, (byte) 0, (byte) 0);
        empty.load(new String[] {"/flag"}, null, (byte) 0, (byte) 0);
        assertNotNull(empty.items);
    }

    @Test
    public void job3_mainMenuMovesAndOpensEachEntryExitPromptNoReturns() throws Exception {
        assertEquals(Resources.gameTitle, menu().title);
        Emulator.screenshot("menus_06_main.png");
        // The cursor stops at entry 3 and does not wrap; three UP presses bring it back to 0.
        Emulator.press(Emulator.DOWN, 3);
        assertEquals(3, menu().selectedIndex);
        Emulator.press(Emulator.DOWN); // last entry: stays
        assertEquals(3, menu().selectedIndex);
        Emulator.press(Emulator.UP, 3);
        assertEquals(0, menu().selectedIndex);
        // Play (no stored name) opens the new-game profile screen; back returns.
        Emulator.press(Emulator.FIRE);
        assertEquals(9, Emulator.waitForState(c, 9, 3000));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        openMainEntry(1, 1);
        assertEquals(Resources.configTitle, menu().title);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        openMainEntry(2, 2);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        // Back on the main menu asks whether to leave; "no" (entry 0) returns.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(-4, Emulator.waitForState(c, -4, 3000));
        assertEquals(Resources.exitPrompt, menu().title);
        Emulator.screenshot("menus_07_exit.png");
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        assertTrue(c.running);
    }

    @Test
    public void job4_optionsSetSoundDifficultyAndLanguage() throws Exception {
        openMainEntry(1, 1);
        Emulator.screenshot("menus_08_options.png");
        // Sound: off highlighted, pick on.
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.waitForState(c, 6, 3000));
        assertEquals(0, menu().selectedIndex);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.waitForState(c, 1, 3000));
        assertTrue(GameCanvas.soundPlayer.enabled);
        // Difficulty: Easy highlighted, pick Hard. Car prices lose no discount; the race setup
        // reads selectedOption for the rival count; the choice is stored in record 2.
        String easyPrice = RaceScreen.descriptions[3][0];
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.waitForState(c, 7, 3000));
        assertEquals(Resources.difficultyTitle, menu().title);
        assertEquals(0, menu().selectedIndex);
        Emulator.screenshot("menus_09_difficulty.png");
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.waitForState(c, 1, 3000));
        // The selected option, the difficulty and record 2 must all read 2.
        assertEquals(2, c.selectedOption);
        assertEquals(2, c.difficulty);
        assertEquals(2, storedByte(2));
        assertTrue(RaceScreen.descriptions[3][0].endsWith(": 428"));
        assertTrue(easyPrice.endsWith(": 300"));
        // Language: the list shows the languages again; switch back to the first one.
        String secondLanguageTitle = Resources.configTitle;
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(18, Emulator.waitForState(c, 18, 3000));
        Emulator.screenshot("menus_10_language_options.png");
        // The language list moves sideways: LEFT takes the selection from 1 to 0.
        Emulator.press(Emulator.LEFT);
        assertEquals(0, menu().selectedIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.waitForState(c, 1, 3000));
        assertEquals(0, GameCanvas.language);
        assertEquals(0, storedByte(6));
        assertNotSame(secondLanguageTitle, Resources.configTitle);
        assertFalse(secondLanguageTitle.equals(Resources.configTitle));
        assertEquals(Resources.configTitle, menu().title);
        Emulator.screenshot("menus_11_options_lang0.png");
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
    }

    @Test
    public void job5_infoPagesScrollWhileHeldAndReturn() throws Exception {
        openMainEntry(2, 2);
        assertEquals(Resources.optionsMenuMain[2], menu().title);
        Emulator.screenshot("menus_12_info.png");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.waitForState(c, 3, 3000));
        Emulator.screenshot("menus_13_help.png");
        // The help page is a ScrollPanel; its position gets smaller as the text moves up.
        ScrollPanel help = (ScrollPanel) Emulator.field(c, "listScreen");
        assertTrue(help.lineCount > 5);
        int top = position(help);
        // The key is pressed and released separately, so it stays held for 600 ms and scrolls step
        // by step.
        Emulator.display.keyPressed(Emulator.DOWN);
        Thread.sleep(600);
        int held = position(help);
        Emulator.display.keyReleased(Emulator.DOWN);
        Thread.sleep(300);
        int released = position(help);
        assertTrue("down held scrolls", held < top);
        // A further 300 ms after release must leave the position unchanged.
        Thread.sleep(300);
        assertEquals("release stops", released, position(help));
        Emulator.screenshot("menus_14_help_scrolled.png");
        Emulator.display.keyPressed(Emulator.UP);
        Thread.sleep(400);
        assertTrue("up held scrolls back", position(help) > released);
        Emulator.display.keyReleased(Emulator.UP);
        // RIGHT_SOFT leaves help for info (state 2). Info entry 2 opens controls (state 5), and
        // FIRE returns.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.waitForState(c, 2, 3000));
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.waitForState(c, 5, 3000));
        Emulator.screenshot("menus_15_controls.png");
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Emulator.waitForState(c, 2, 3000));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));

        // A page with an empty line and a word wider than the page still lays out line by line
        String wide = "Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
        // setBounds gives the page zero width, so every word is wider than the page. Each input
        // string still becomes one line: the empty string stays empty and the wide word stays
        // whole.
        ScrollPanel page = new ScrollPanel(new String[] {"one", "", wide}, "");
        page.setBounds(10, 10, 0, 0);
        page.layoutLines();
        assertEquals(3, page.lineCount);
        assertEquals("", page.lineBuffers[1].toString());
        assertEquals(wide, page.lineBuffers[2].toString());
    }

    /**
     * Reads the private scroll position by reflection.
     */
    static int position(ScrollPanel panel) throws Exception {
        return ((Integer) Emulator.field(panel, "position")).intValue();
    }

    @Test
    public void job6_exitPromptYesEndsTheMidlet() throws Exception {
        // Starts on the main menu where the help test left it. DOWN moves to "yes", and after 800
        // ms the loop must have stopped.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(-4, Emulator.waitForState(c, -4, 3000));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(800);
        assertFalse(c.running);
    }
}

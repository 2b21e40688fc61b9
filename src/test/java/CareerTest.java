/*
 * Plays the career-menu jobs on one canvas that startCareer brings to the career menu once; the
 * tests run in name order, and each one carries on from the credits, route and car the previous
 * one left. The helpers read the career menu's private arrays, the preview slot of the selection
 * frame and the list panel's lines through reflection. pick and back press a key and then assert
 * that the canvas reached the wanted state within five seconds. waitRace polls
 * RaceController.state in the same way, and winRace forces first place through the race's cheatWin
 * field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1-3 and 5 (career menu, race choice, travel, car choice), played in order on one MIDlet
 * from a new profile with the keys a player uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static GameCanvas c;

    @BeforeClass
    public static void startCareer() throws Exception {
        c = Emulator.start();
        toCareer(c);
    }

    /** From the splash to the career menu: language, sound, Play, new profile "IA", welcome text. */
    static void toCareer(GameCanvas c) throws Exception {
        ProfilesTest.toMainMenu(c);
        ProfilesTest.newProfile(c);
        Emulator.press(Emulator.FIRE);
        // FIRE leaves the welcome text, and state 11 is the career menu that every test starts
        // from and returns to.
        assertEquals(11, Emulator.waitForState(c, 11, 5000));
        assertEquals("IA", c.playerName);
    }

    static Object menu(GameCanvas c) throws Exception {
        return Emulator.field(c, "menuScreen");
    }

    static boolean[] selectable(GameCanvas c) throws Exception {
        return (boolean[]) Emulator.field(menu(c), "selectable");
    }

    /**
     * Reads the menu's enabled array: an entry false there is left out of the list, as the current
     * route and the current car are.
     */
    static boolean[] shown(GameCanvas c) throws Exception {
        return (boolean[]) Emulator.field(menu(c), "enabled");
    }

    static String[] labels(GameCanvas c) throws Exception {
        return (String[]) Emulator.field(menu(c), "labels");
    }

    static String title(GameCanvas c) throws Exception {
        return ((OptionSelector) menu(c)).title;
    }

    /** The preview image shown in the selection frame (slot 1 of the frame group). */
    static String preview(GameCanvas c) throws Exception {
        // Slot 1 of the frame group's labels holds the resource path of the image, such as
        // "/Road01".
        return ((String[]) Emulator.field(Emulator.field(c, "selectionBox"), "labels"))[1];
    }

    static String[] listLines(GameCanvas c) throws Exception {
        return ((ScrollPanel) Emulator.field(c, "listScreen")).lines;
    }

    /**
     * Writes a private field, such as the race's cheatWin flag, that the game gives no key for.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Moves the career menu highlight down to entry index and confirms it. */
    static void pick(GameCanvas c, int index, int wantedState) throws Exception {
        Emulator.press(Emulator.DOWN, index);
        // This only holds when the highlight starts on entry 0 and every entry in between can take
        // it.
        assertEquals(index, ((OptionSelector) menu(c)).selectedIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(wantedState, Emulator.waitForState(c, wantedState, 5000));
    }

    static void back(GameCanvas c, int wantedState) throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(wantedState, Emulator.waitForState(c, wantedState, 5000));
    }

    static RaceController race(GameCanvas c) throws Exception {
        return (RaceController) Emulator.field(c, "raceController");
    }

    /** Waits for the race to reach a RaceController state (20 countdown, 22 driving, 5 finish, 8 results). */
    static void waitRace(GameCanvas c, int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms until the state matches or the deadline passes; the assert below
        // reports a timeout.
        while (race(c).state != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Lets a few frames run in the reached state before it is checked.
        Thread.sleep(300);
        assertEquals(wanted, race(c).state);
    }

    /** Ends a running race in first place with the game's own win flag, then leaves the results. */
    static void winRace(GameCanvas c) throws Exception {
        waitRace(c, 22, 20000);
        set(race(c), "cheatWin", Boolean.TRUE);
        Emulator.press(Emulator.FIRE);
        waitRace(c, 5, 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        waitRace(c, 8, 3000);
    }

    @Test
    public void job1_careerMenuShowsRouteCreditsAndEntries() throws Exception {
        assertArrayEquals(Resources.gameMenuOptions, labels(c));
        assertEquals(4, labels(c).length);
        assertTrue(title(c), title(c).contains(Route.levelNames[0][0]));
        assertTrue(title(c), title(c).endsWith(Resources.creditsLabel + ": 0"));
        // Route 0 has no car dealer: the last entry cannot be chosen there.
        assertTrue(selectable(c)[0] && selectable(c)[1] && selectable(c)[2]);
        assertFalse(selectable(c)[3]);
    }

    @Test
    public void job2_raceChoiceShowsPreviewLapsPriceAndOpensByCredits() throws Exception {
        // Race prices 0, 0 and 9 apply against a new profile's 0 credits.
        pick(c, 0, 13);
        assertArrayEquals(Route.slotNames[0], labels(c));
        // Prices 0, 0, 9 against 0 credits.
        assertArrayEquals(new boolean[] {true, true, false}, selectable(c));
        assertEquals("/Road01", preview(c));
        assertArrayEquals(Route.summaries[0], listLines(c));
        assertTrue(listLines(c)[1].endsWith(": 3"));
        assertTrue(listLines(c)[2].endsWith(": 0"));
        Emulator.press(Emulator.DOWN);
        assertEquals("/Road02", preview(c));
        assertArrayEquals(Route.summaries[1], listLines(c));
        // Credits are set directly, then the menu is left and reopened so the lists are built
        // again with 9 credits.
        c.credits = 9;
        back(c, 11);
        assertTrue(title(c), title(c).endsWith(Resources.creditsLabel + ": 9"));
        pick(c, 0, 13);
        assertArrayEquals(new boolean[] {true, true, true}, selectable(c));
        assertTrue(listLines(c)[2].endsWith(": 0"));
        Emulator.press(Emulator.DOWN, 2);
        assertEquals("/Road03", preview(c));
        assertTrue(listLines(c)[2].endsWith(": 9"));
        back(c, 11);
    }

    @Test
    public void job3_travelMapOpensRoutesByCreditsAndARaceDecidesTheMove() throws Exception {
        pick(c, 1, 14);
        assertEquals("/mapaCity", preview(c));
        assertArrayEquals(Route.levelNames[0], labels(c));
        // The travel map opens with 9 credits, left from job2.
        assertFalse("the current route is left out", shown(c)[0]);
        // 9 credits open no other route (48, 48, 144, 144, 528).
        for (int i = 1; i < 6; i++) {
            assertFalse(selectable(c)[i]);
        }
        back(c, 11);

        // 48 credits open routes 1 and 2, both priced 48; routes 3 to 5 cost more.
        c.credits = 48;
        pick(c, 1, 14);
        assertArrayEquals(new boolean[] {false, true, true, false, false, false}, selectable(c));
        // Entry 0 is hidden, so the highlight starts on entry 1.
        assertEquals(1, ((OptionSelector) menu(c)).selectedIndex);
        Emulator.press(Emulator.DOWN);
        assertArrayEquals(Route.details[2], listLines(c));
        Emulator.press(Emulator.FIRE);
        // Confirming a route starts a one-rival race (carCount 1) in mode 0 instead of moving the
        // player straight away.
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        assertEquals(2, c.routeIndex);
        assertEquals(1, race(c).carCount);
        assertEquals(0, race(c).gameMode);
        assertEquals(0, RaceController.maxStage);

        // A lost travel race: the one rival is far ahead when the player crosses the line.
        waitRace(c, 22, 20000);
        Emulator.press(Emulator.LEFT_SOFT);
        waitRace(c, 0, 3000);
        RaceScreen track = race(c).race;
        // Distances are stored times iconSpacing; the rival at 20000 stays ahead of the player at
        // 10001, so the player places 2nd.
        track.getCar((byte) 0).endPos.elapsed = 20000L * GameCanvas.iconSpacing;
        track.player.endPos.elapsed = 10001L * GameCanvas.iconSpacing;
        Emulator.press(Emulator.LEFT_SOFT);
        waitRace(c, 5, 5000);
        assertEquals(2, ((Byte) Emulator.field(race(c), "position")).byteValue());
        Emulator.press(Emulator.LEFT_SOFT);
        waitRace(c, 8, 3000);
        back(c, 11);
        // The lost race leaves both the current route and the stored route at 0.
        assertEquals(0, c.routeIndex);
        assertEquals(0, c.routeSetting);

        // A won travel race moves the player to route 2 and stores it.
        pick(c, 1, 14);
        // DOWN moves from entry 1 to route 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        winRace(c);
        back(c, 11);
        assertEquals(2, c.routeIndex);
        assertEquals(2, c.routeSetting);
        assertTrue(title(c), title(c).contains(Route.levelNames[0][2]));
        assertTrue("route 2 has a car dealer", selectable(c)[3]);
    }

    @Test
    public void job5_carChoiceOpensByCreditsIsStoredAndRaced() throws Exception {
        // Route 2 has a dealer, so entry 3 can now open car choice (state 16).
        pick(c, 3, 16);
        assertArrayEquals(RaceScreen.names[0], labels(c));
        assertFalse("the current car is left out", shown(c)[0]);
        assertEquals("/car_select_menu_elegant", preview(c));
        // Car 0 is hidden, so the highlight and its description start on car 1.
        assertArrayEquals(RaceScreen.descriptions[1], listLines(c));
        // Easy prices 0, 68, 196, 300 against 48 credits.
        assertFalse(selectable(c)[1]);
        back(c, 11);

        c.credits = 68;
        pick(c, 3, 16);
        // 68 credits buy car 1 only; car 0 is the current car and cannot be picked.
        assertArrayEquals(new boolean[] {false, true, false, false}, selectable(c));
        Emulator.press(Emulator.DOWN);
        assertEquals("/car_select_menu_cruiser", preview(c));
        // DOWN only moves the preview to car 2, so UP returns to car 1 before FIRE buys it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, Emulator.waitForState(c, 11, 5000));
        assertEquals(1, c.carType);
        assertEquals(1, c.carSetting);

        pick(c, 0, 13);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        waitRace(c, 22, 20000);
        // Slot 0 of enemyCarPaths holds the player's image, which follows the car bought.
        assertEquals("/car_player_elegant", ((String[]) Emulator.field(race(c), "enemyCarPaths"))[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        waitRace(c, 0, 3000);
        // RIGHT_SOFT on the pause screen leaves the race for the career menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.waitForState(c, 11, 5000));
    }
}

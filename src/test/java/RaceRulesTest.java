import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the career races rest on: prize shares, lap counting and place order. Distances are
 * set through the race's own fields while it is paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void startCareer() throws Exception {
        c = Emulator.start();
        CareerTest.toCareer(c);
    }

    static RaceController race() throws Exception {
        return CareerTest.race(c);
    }

    static byte position() throws Exception {
        return ((Byte) Emulator.field(race(), "position")).byteValue();
    }

    /** Starts race slot (0-2) of the current route from the career menu and waits for the start. */
    static void startRace(int slot) throws Exception {
        CareerTest.pick(c, 0, 13);
        Emulator.press(Emulator.DOWN, slot);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        CareerTest.waitRace(c, 22, 20000);
    }

    /** Pauses, puts the player at the given distance and each rival at its own, and resumes. */
    static void placeCars(long player, long... rivals) throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 0, 3000);
        RaceScreen track = race().race;
        for (byte i = 0; i < rivals.length; i++) {
            track.getCar(i).endPos.elapsed = rivals[i] * GameCanvas.iconSpacing;
        }
        track.player.endPos.elapsed = player * GameCanvas.iconSpacing;
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(300);
    }

    /** Ends the running race in the given place (1-4 with three rivals) and returns to the career menu. */
    static void finishIn(int place) throws Exception {
        long[] rivals = new long[3];
        for (int i = 0; i < place - 1; i++) {
            rivals[i] = 40000;
        }
        placeCars(30001, rivals);
        CareerTest.waitRace(c, 5, 5000);
        assertEquals(place, position());
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 8, 3000);
        CareerTest.back(c, 11);
    }

    @Test
    public void test1_prizeSharesPayOncePerPlaceAndOnlyTheImprovement() throws Exception {
        // Race 2 of route 0 is priced 20, race 1 is priced 10.
        int base = c.credits;
        startRace(1);
        finishIn(2);
        assertEquals("2nd pays half", base + 10, c.credits);
        assertEquals("2", c.gridText[0][1][1]);
        startRace(1);
        finishIn(1);
        assertEquals("1st over a stored 2nd pays the difference", base + 20, c.credits);
        assertEquals("1", c.gridText[0][1][1]);
        startRace(1);
        finishIn(3);
        assertEquals("a worse place keeps the best", "1", c.gridText[0][1][1]);
        startRace(1);
        finishIn(1);
        assertEquals("the best place is not paid again", base + 20, c.credits);
        startRace(0);
        finishIn(3);
        assertEquals("3rd pays a fifth", base + 22, c.credits);
        startRace(0);
        finishIn(4);
        assertEquals("4th pays nothing", base + 22, c.credits);
        assertEquals("3", c.gridText[0][0][1]);
        assertEquals("3", c.textItems[0]);
    }

    @Test
    public void test2_lapsCountByDistanceAndPlacesFollowDistance() throws Exception {
        startRace(0);
        placeCars(500, 600, 400, 300);
        assertEquals(2, position());
        assertEquals(0, race().stage);
        placeCars(10001, 10100, 10200, 10300);
        assertEquals(4, position());
        assertEquals("lap 2 of 3", 1, race().stage);
        placeCars(20001, 100, 100, 100);
        assertEquals(1, position());
        assertEquals("lap 3 of 3", 2, race().stage);
        assertEquals(22, race().state);
        finishIn(1);
    }

    @Test
    public void test3_theBendWarningStaysLitWhileTheBendIsNear() throws Exception {
        startRace(0);
        Object road = Emulator.field(Emulator.field(race(), "route"), "renderer");
        int[] bend = ((int[][]) Emulator.field(road, "slopeTable"))[0];
        String flag = bend[1] > 0 ? "rightBendWarning" : "leftBendWarning";
        placeCars(bend[0] - 50);
        boolean lit = false;
        for (int i = 0; i < 80; i++) {
            boolean on = ((Boolean) Emulator.field(road, flag)).booleanValue();
            assertTrue("the warning went out after " + i + " reads", on || !lit);
            lit |= on;
            Thread.sleep(5);
        }
        assertTrue(lit);
        finishIn(4);
    }

    private static Sprite2 box(int x, int y) {
        Sprite2 car = new Sprite2((javax.microedition.lcdui.Image) null, 1, 1);
        car.x = x;
        car.y = y;
        car.frameWidth = 40;
        car.frameHeight = 20;
        return car;
    }

    @Test
    public void test4_needleAnglesAndCarContact() {
        // sin and cos give the magnitude (LineSprite applies each quadrant's sign) for any angle
        assertEquals(1000, Trig.sin(-270000));
        assertEquals(0, Trig.cos(-270000));
        assertEquals(500, Trig.cos(-240000));
        // cars touch only where their boxes overlap: one 5 px below the other does not
        Sprite2 ahead = box(100, 100);
        assertEquals(-1, ahead.collideWith(box(100, 125)));
        assertEquals(1, ahead.collideWith(box(100, 115)));
    }
}

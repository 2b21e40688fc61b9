import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6, 7 and 4 (race, finish with prize and victory, progress), played in order on one MIDlet
 * from a new profile with the keys a player uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static GameCanvas c;

    @BeforeClass
    public static void startCareer() throws Exception {
        c = Emulator.start();
        CareerTest.toCareer(c);
    }

    static RaceController race() throws Exception {
        return CareerTest.race(c);
    }

    static int angle(String sprite) throws Exception {
        return ((Integer) Emulator.field(Emulator.field(race(), sprite), "angle")).intValue();
    }

    static void hold(int key, long millis) throws Exception {
        Emulator.display.keyPressed(key);
        Thread.sleep(millis);
        Emulator.display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits until the player's speed reaches at least the given value. */
    static void waitSpeed(int atLeast, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (race().race.getSpeed() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("speed " + race().race.getSpeed(), race().race.getSpeed() >= atLeast);
    }

    static byte position() throws Exception {
        return ((Byte) Emulator.field(race(), "position")).byteValue();
    }

    /**
     * Holds the pedal key and steers the way a player does until the place reaches the wanted one;
     * true when it did. The car counts as on the road while startX stays within 90 px of lastX
     * (RaceCar.updateEngine), so it is kept within 15 px of lastX, or of a point 40 px to the side
     * a rival just ahead leaves free, as touching it slows both cars. A player presses a key again
     * when the car stopped obeying it: leaving the road drops the throttle (RaceCar.turnForward)
     * and a crash (phases 19-21) drops steering and brake presses.
     */
    static boolean driveUntil(int pedal, int place, long millis) throws Exception {
        RaceCar player = race().race.player;
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        Emulator.display.keyPressed(pedal);
        boolean reached = false;
        while (!reached && race().state == 22 && System.currentTimeMillis() < end) {
            boolean normal = player.racePhase == 15;
            if (normal && !(pedal == Emulator.UP ? player.accelerating : player.braking)) {
                Emulator.display.keyReleased(pedal);
                Emulator.display.keyPressed(pedal);
            }
            int aim = player.lastX;
            for (byte i = 0; i < race().carCount; i++) {
                Racer rival = race().race.getCar(i);
                long ahead = rival.endPos.elapsed / GameCanvas.iconSpacing - race().getElapsedTime();
                if (ahead >= -5 && ahead <= 60) {
                    aim = rival.startX > player.lastX ? player.lastX - 40 : player.lastX + 40;
                }
            }
            int want = 0;
            if (player.startX < aim - 15) {
                want = Emulator.RIGHT;
            } else if (player.startX > aim + 15) {
                want = Emulator.LEFT;
            }
            boolean obeyed = want == 0 || (want == Emulator.LEFT ? player.steeringLeft : player.steeringRight);
            if (want != held || (normal && !obeyed)) {
                if (held != 0) {
                    Emulator.display.keyReleased(held);
                }
                if (want != 0) {
                    Emulator.display.keyPressed(want);
                }
                held = want;
            }
            Thread.sleep(30);
            reached = pedal == Emulator.UP ? position() <= place : position() >= place;
        }
        if (held != 0) {
            Emulator.display.keyReleased(held);
        }
        Emulator.display.keyReleased(pedal);
        Thread.sleep(100);
        return reached;
    }

    /** The car on mirrored column 2, loopPos 7, ready for its next step. */
    static void steeredFarRight(RaceCar car) throws Exception {
        CareerTest.set(car, "loopPos", Byte.valueOf((byte) 7));
        CareerTest.set(car, "dirState", Byte.valueOf((byte) 2));
        car.nextMoveTime = 0;
    }

    static int loopPos(RaceCar car) throws Exception {
        return ((Byte) Emulator.field(car, "loopPos")).intValue();
    }

    @Test
    public void test1_job6_raceRunsWithKeysHudAndPause() throws Exception {
        CareerTest.pick(c, 0, 13);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        assertEquals(3, race().carCount);
        assertEquals(1, race().gameMode);
        CareerTest.waitRace(c, 20, 20000);
        long countdown = ((Long) Emulator.field(race(), "countdown")).longValue();
        assertTrue("countdown " + countdown, countdown >= 0 && countdown <= 3);
        CareerTest.waitRace(c, 22, 6000);
        RaceCar player = race().race.player;
        // The rivals start ahead: the player is last.
        assertEquals(4, ((Byte) Emulator.field(race(), "position")).byteValue());

        int restingGauge = angle("gauge");
        Emulator.press(Emulator.UP);
        waitSpeed(150, 8000);
        assertTrue("the speed gauge moves", angle("gauge") > restingGauge);
        Thread.sleep(500);
        new File("target").mkdirs();
        Emulator.screenshot("race-mid.png");

        int before = race().race.getSpeed();
        hold(Emulator.DOWN, 600);
        assertTrue("braking slows the car", race().race.getSpeed() < before - 30);

        int centre = player.startX;
        hold(Emulator.LEFT, 500);
        assertTrue("steering left moves the car left", player.startX < centre);
        centre = player.startX;
        hold(Emulator.RIGHT, 700);
        assertTrue("steering right moves the car right", player.startX > centre);

        // Kept on the road at full throttle, the player passes a rival (the rivals start ahead and
        // slow down as the player nears them); braking then lets one pass back.
        assertTrue("the player overtakes", driveUntil(Emulator.UP, 3, 90000));
        assertTrue("a rival overtakes", driveUntil(Emulator.DOWN, position() + 1, 30000));

        assertEquals(0, race().stage);
        long distance = race().getElapsedTime();
        assertTrue(distance > 0);
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 0, 3000);
        distance = race().getElapsedTime();
        Thread.sleep(500);
        assertEquals("paused: nobody moves", distance, race().getElapsedTime());
        byte slot = c.selectedCarIndex;
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 22, 3000);
        Thread.sleep(500);
        assertTrue("resumed", race().getElapsedTime() > distance);
        assertEquals("resuming keeps the race slot", slot, c.selectedCarIndex);
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 0, 3000);
        // Steered to the far mirrored side, the car turns back one column at a time, whether it
        // straightens up or steers the other way.
        Method straighten = RaceCar.class.getDeclaredMethod("centerFrames");
        Method steerBack = RaceCar.class.getDeclaredMethod("advanceBackward", int.class);
        straighten.setAccessible(true);
        steerBack.setAccessible(true);
        steeredFarRight(player);
        straighten.invoke(player);
        assertEquals(6, loopPos(player));
        steeredFarRight(player);
        steerBack.invoke(player, Integer.valueOf(3));
        assertEquals(6, loopPos(player));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(11, Emulator.waitForState(c, 11, 5000));
    }

    @Test
    public void test2_job7_finishPaysTheRacePriceOnce() throws Exception {
        c.dataChanged = true;
        CareerTest.pick(c, 0, 13);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        CareerTest.winRace(c);
        assertEquals(1, ((Byte) Emulator.field(race(), "position")).byteValue());
        // Race 1 of route 0 is priced 10: first place pays all of it.
        assertEquals(10, race().score);
        assertEquals(10, c.credits);
        assertEquals("1", c.gridText[0][0][1]);
        assertEquals("1", c.textItems[0]);
        CareerTest.back(c, 11);

        CareerTest.pick(c, 0, 13);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        CareerTest.winRace(c);
        assertEquals("a repeated place pays nothing", 10, c.credits);
        CareerTest.back(c, 11);
    }

    @Test
    public void test3_job4_progressShowsPlacesOpenRacesAndPrices() throws Exception {
        CareerTest.pick(c, 2, 15);
        assertArrayEquals(Resources.cityNames, CareerTest.labels(c));
        String[] lines = CareerTest.listLines(c);
        assertEquals(Resources.progressHeader, lines[0]);
        assertEquals("1. " + Resources.positionLabel + ": 1", lines[1]);
        assertEquals("2. " + Resources.unlockedLabel, lines[2]);
        // Race 3 costs 9, below the 10 credits won.
        assertEquals("3. " + Resources.unlockedLabel, lines[3]);
        Emulator.press(Emulator.RIGHT);
        lines = CareerTest.listLines(c);
        assertEquals("4. " + Resources.creditsLabel + ": 48", lines[1]);
        assertEquals("6. " + Resources.creditsLabel + ": 66", lines[3]);
        CareerTest.back(c, 11);
    }

    @Test
    public void test4_job7_lastRaceShowsTheVictoryPicture() throws Exception {
        // The last race (route 5, race 3, price 600) is reached through the stored route and credits.
        c.setRouteSetting((byte) 5);
        c.setCredits(600);
        CareerTest.pick(c, 0, 13);
        CareerTest.back(c, 11);
        assertEquals(5, c.routeIndex);
        CareerTest.pick(c, 0, 13);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.waitForState(c, 19, 5000));
        assertEquals(17, c.selectedCarIndex);
        CareerTest.winRace(c);
        assertEquals(1000, c.credits);
        Emulator.press(Emulator.LEFT_SOFT);
        CareerTest.waitRace(c, 55, 3000);
        assertNotNull(Emulator.field(race(), "overlay"));
        Emulator.screenshot("victory.png");
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.waitForState(c, 0, 5000));
        assertEquals("the finished career is wiped", 0, c.credits);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The website entry (it ends the MIDlet, so it gets its own JVM) and the soft-key rules every
 * menu rests on.
 */
public class MenuRulesTest {

    @Test
    public void websiteEntryHandsTheAddressToThePlatformAndEndsTheMidlet() throws Exception {
        GameCanvas c = Emulator.start();
        assertEquals(17, Emulator.waitForState(c, 17, 6000));
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, Emulator.waitForState(c, -1, 9000));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.waitForState(c, 0, 3000));
        Emulator.press(Emulator.DOWN, 3);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(800);
        assertEquals(Resources.websiteUrl, Emulator.requestedUrl);
        assertFalse(c.running);
    }

    /** Soft keys of the phones the game knows: OK is 1, back is -1, anything else 0. */
    @Test
    public void softKeysOfEachPhoneMapToOkOrBackAndArrowsToNeither() {
        int min = Integer.MIN_VALUE;
        int[][] ok = {{0, -7}, {min, -7}, {8, -7}, {0, -22}, {0, -4}, {8, -4}, {0, 57346}, {0, 22}, {10, -203}};
        int[][] back = {{0, -6}, {min, -6}, {8, -6}, {0, -21}, {0, -1}, {8, -1}, {0, 57345}, {0, 21}, {9, -202}};
        // Arrows and FIRE carrying their game action, and the keypad digits.
        int[][] neither = {{1, -1}, {6, -2}, {2, -3}, {5, -4}, {8, -5}, {1, 50}, {8, 53}, {0, 48}, {9, -6}, {10, -7}};
        for (int i = 0; i < ok.length; i++) {
            assertEquals("ok " + ok[i][1], 1, GameCanvas.getKeyDirection(ok[i][0], ok[i][1]));
        }
        for (int i = 0; i < back.length; i++) {
            assertEquals("back " + back[i][1], -1, GameCanvas.getKeyDirection(back[i][0], back[i][1]));
        }
        for (int i = 0; i < neither.length; i++) {
            assertEquals("neither " + neither[i][1], 0, GameCanvas.getKeyDirection(neither[i][0], neither[i][1]));
        }
    }
}

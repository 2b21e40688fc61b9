import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 1: the profile menu of a new game (GameCanvas state 9, RankingStore + GameScreen) driven with
 * keys: multi-tap name entry, the empty and duplicate messages, the five-profile limit, deleting
 * after the yes/no question and picking a profile.
 */
public class ProfilesTest {
    static final int FIRE = Emulator.FIRE, R = Emulator.RIGHT_SOFT, L = Emulator.LEFT_SOFT, DOWN = Emulator.DOWN;

    static void waitFor(java.util.concurrent.Callable<Boolean> cond, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
        Thread.sleep(250);
    }

    static void reach(GameCanvas c, int state) throws Exception {
        assertEquals("canvas state", state, Emulator.waitForState(c, state, 15000));
    }

    /** Splash, language choice (if any), sound question, main menu. */
    static void toMainMenu(GameCanvas c) throws Exception {
        waitFor(() -> Emulator.state(c) == 17 || Emulator.state(c) == -1, 20000, "language or sound menu");
        if (Emulator.state(c) == 17) {
            Thread.sleep(400);
            Emulator.press(FIRE);
        }
        reach(c, -1);
        Emulator.press(FIRE);
        reach(c, 0);
    }

    /** From the main menu with no stored player: Play, New profile, "IA" by multi-tap, welcome text. */
    static void newProfile(GameCanvas c) throws Exception {
        Emulator.press(FIRE);
        reach(c, 9);
        RankingStore rs = store(c);
        reachStore(rs, 5);
        Emulator.press(FIRE);
        reachStore(rs, 2);
        Emulator.press('4', 3);
        Emulator.press('2');
        Emulator.press(R);
        reach(c, 10);
    }

    static RankingStore store(GameCanvas c) throws Exception {
        return (RankingStore) Emulator.field(c, "rankingStore");
    }

    static GameScreen screen(GameCanvas c) throws Exception {
        return (GameScreen) Emulator.field(c, "profileScreen");
    }

    static void reachStore(RankingStore rs, int state) throws Exception {
        waitFor(() -> rs.state == state && rs.targetState == state, 5000, "profile screen state " + state);
    }

    static String storedString(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** From the welcome text (10) back through the career and main menu into a new game (9, menu 5). */
    static RankingStore newGameAgain(GameCanvas c) throws Exception {
        Emulator.press(R);
        reach(c, 11);
        Emulator.press(L);
        reach(c, 0);
        Emulator.press(FIRE);
        reach(c, 8);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        reach(c, 9);
        RankingStore rs = store(c);
        reachStore(rs, 5);
        return rs;
    }

    static void createProfile(GameCanvas c, RankingStore rs, int key) throws Exception {
        Emulator.press(FIRE);
        reachStore(rs, 2);
        Emulator.press(key);
        Emulator.press(R);
        reach(c, 10);
    }

    @Test
    public void profileMenuCreatesPicksAndDeletesUpToFiveProfiles() throws Exception {
        GameCanvas c = Emulator.start();
        toMainMenu(c);
        Emulator.press(FIRE); // Play, no stored player yet
        reach(c, 9);
        RankingStore rs = store(c);
        reachStore(rs, 5);
        assertEquals(Resources.profileText, rs.message);
        Emulator.screenshot("profile_menu.png");

        // New profile -> name entry; an empty name shows its message, then entry again
        Emulator.press(FIRE);
        reachStore(rs, 2);
        assertEquals(Resources.newProfileText, rs.message);
        Emulator.press(R);
        reachStore(rs, 10);
        assertEquals(Resources.emptyNameText, rs.message);
        Emulator.press(FIRE);
        reachStore(rs, 2);

        // multi-tap: 4 three times in a row cycles G-H-I, 2 gives A, 3 gives D, 0 deletes it
        GameScreen gs = screen(c);
        Emulator.press('4', 3);
        Emulator.press('2');
        Emulator.press('3');
        assertEquals("IAD", gs.inputText);
        Emulator.press('0');
        assertEquals("IA", gs.inputText);
        Emulator.screenshot("name_entry.png");
        Emulator.press(R);
        reach(c, 10);
        assertEquals("IA", c.playerName);
        assertEquals("IA", storedString("BDPROFILES_H", 1));
        assertEquals("IA", storedString("BDSTORE_HYUNDAI", 3));

        // A second new game: the same name is refused with its message; six keys give five letters
        rs = newGameAgain(c);
        Emulator.press(FIRE);
        reachStore(rs, 2);
        gs = screen(c);
        Emulator.press('4', 3);
        Emulator.press('2');
        Emulator.press(R);
        reachStore(rs, 9);
        assertEquals(Resources.containsProfileText, rs.message);
        Emulator.press(FIRE);
        reachStore(rs, 2);
        Emulator.press('0', 2);
        for (char key = '2'; key <= '7'; key++) {
            Emulator.press(key);
        }
        assertEquals("ADGJP", gs.inputText);
        Emulator.press(R);
        reach(c, 10);
        assertEquals("ADGJP", c.playerName);

        createProfile(c, newGameAgain(c), '3');
        createProfile(c, newGameAgain(c), '4');
        createProfile(c, newGameAgain(c), '5');

        // Five profiles: "New" says the profiles are full and offers delete / pick
        rs = newGameAgain(c);
        assertEquals(5, rs.countProfiles());
        Emulator.press(FIRE);
        reachStore(rs, 7);
        assertEquals(Resources.fullProfileText, rs.message);
        Emulator.screenshot("profiles_full.png");

        // Delete the second profile after the yes/no question
        Emulator.press(FIRE);
        reachStore(rs, 3);
        assertEquals(Resources.deleteProfileText, rs.message);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        reachStore(rs, 4);
        assertEquals(Resources.confirmText + "ADGJP?", rs.message);
        Emulator.screenshot("delete_question.png");
        Emulator.press(DOWN); // [1] no, [2] yes
        Emulator.press(FIRE);
        reachStore(rs, 5);
        assertEquals(4, rs.countProfiles());
        String[] left = {"IA", "D", "G", "J", "-1"};
        for (int i = 0; i < 5; i++) {
            assertEquals(left[i], rs.getProfile((byte) i));
            assertEquals(left[i], storedString("BDPROFILES_H", i + 1));
        }

        // Pick the third profile from the list; the game goes on with that player
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        reachStore(rs, 1);
        Emulator.press(DOWN, 2);
        Emulator.press(FIRE);
        reach(c, 10);
        assertEquals("G", c.playerName);
        assertEquals("G", storedString("BDSTORE_HYUNDAI", 3));
        assertTrue(rs.countProfiles() == 4);
    }
}

/*
 * Plays a career with key presses on the emulator and checks it against the RMS save store. The
 * six settings and eighteen race-slot strings sit in records 1 to 24. A fresh GameCanvas built on
 * the same MIDlet reads them back, Play offers to continue them, and starting a new game rewrites
 * the records to defaults while keeping the language and the profile store. The tests run in name
 * order and share static fields: the first builds the restarted canvas and notes the bought car,
 * and the other two drive that same canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 and 2: the career (credits, difficulty, player, route, car, language, 18 race slots) is
 * written to records 1 to 24 of BDSTORE_HYUNDAI, a new GameCanvas on the same RMS (a restart of
 * the game) reads it back, Play then offers to continue with it, and a new game resets it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedProgressTest {
    static final int FIRE = Emulator.FIRE, R = Emulator.RIGHT_SOFT, L = Emulator.LEFT_SOFT, DOWN = Emulator.DOWN;
    /**
     * RMS store that GameCanvas writes the career into.
     */
    static final String STORE = "BDSTORE_HYUNDAI";
    /**
     * Set by the first test; the second and third tests have no canvas unless it ran before them.
     */
    static GameCanvas restarted;
    /**
     * Car type bought in the first test, compared after the restart and after continuing.
     */
    static byte car;

    /**
     * Passing false to openRecordStore means the store is not created, so this throws if the game
     * never saved. The stream reads the byte array that getRecord returned, so it stays readable
     * after the store is closed.
     */
    static DataInputStream record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Exactly 24 proves the game wrote the six settings and the eighteen slots and nothing else.
     */
    static int recordCount() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Reads the private menuScreen field by reflection so that menu titles can be checked.
     */
    static OptionSelector menu(GameCanvas c) throws Exception {
        return (OptionSelector) Emulator.field(c, "menuScreen");
    }

    @Test
    public void a_progressIsStoredInRecords1To24AndReadBackOnRestart() throws Exception {
        GameCanvas c = Emulator.start();
        // State 17 is the language question on first start. RIGHT picks the second language, which
        // record 6 later holds as 1.
        ProfilesTest.reach(c, 17); // first language choice: the second language
        Emulator.press(Emulator.RIGHT);
        Emulator.press(FIRE);
        // State -1 is the sound question; FIRE accepts the highlighted entry and leads to the main
        // menu (state 0).
        ProfilesTest.reach(c, -1);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 0);
        ProfilesTest.newProfile(c);
        Emulator.press(R);
        ProfilesTest.reach(c, 11);
        // Difficulty Hard through Options, then back into the career
        Emulator.press(L);
        ProfilesTest.reach(c, 0);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 1);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 7);
        Emulator.press(DOWN, 2);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 1);
        Emulator.press(L);
        ProfilesTest.reach(c, 0);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 8);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 11);
        // What a won race and a won travel race store (RaceController.finishRace/handleFinish)
        c.setCredits(600);
        // Slot 2 of the grid gets the won race's text, and updateTextItem pushes it into the saved
        // slot. Record 9 (7 + 2) then reads "1".
        c.gridText[0][2][1] = "1";
        c.updateTextItem((byte) 0, (byte) 2, (byte) 2);
        // Both the index and the setting move to route 2, so record 4 and the restarted
        // routeSetting read 2.
        c.routeIndex = 2;
        c.setRouteSetting((byte) 2);
        // Through Progress and back the career menu offers the car dealer of route 3; buy a car
        Emulator.press(DOWN, 2);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 15);
        Emulator.press(L);
        ProfilesTest.reach(c, 11);
        Emulator.press(DOWN, 3);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 16);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 11);
        car = c.carType;
        assertTrue("a car was bought", car != 0);

        // Records 1-6: credits, difficulty, player, route, car, language; 7-24: the race slots
        assertEquals(24, recordCount());
        assertEquals(600, record(1).readInt());
        assertEquals(2, record(2).readByte());
        assertEquals("IA", record(3).readUTF());
        assertEquals(2, record(4).readByte());
        assertEquals(car, record(5).readByte());
        assertEquals(1, record(6).readByte());
        for (int i = 0; i < 18; i++) {
            // Every slot except 2 still holds its carCosts text; slot 2 holds the "1" set above.
            assertEquals("slot " + i, i == 2 ? "1" : String.valueOf(GameCanvas.carCosts[i]), record(7 + i).readUTF());
        }

        // Restart: the game loop stops and a new canvas is built on the same RMS and shown
        Thread loop = (Thread) Emulator.field(c, "gameThread");
        c.running = false;
        loop.join(5000);
        Hyundai midlet = (Hyundai) Emulator.field(c, "midlet");
        // The new canvas gets the same MIDlet and the same RMS. Once it is shown, its fields hold
        // the stored values.
        restarted = new GameCanvas(midlet);
        midlet.setDisplayable(restarted);
        ProfilesTest.waitFor(() -> Emulator.display.getCurrent() == restarted, 5000, "new canvas shown");
        assertTrue(restarted.hasSavedData);
        assertEquals(600, restarted.credits);
        assertEquals(2, restarted.difficulty);
        assertEquals("IA", restarted.playerName);
        assertEquals(2, restarted.routeSetting);
        assertEquals(car, restarted.carSetting);
        assertEquals(1, restarted.languageSetting);
        // textItems mirrors the slots: index 2 holds the won "1", and index 5 still holds an
        // untouched slot's text.
        assertEquals("1", restarted.textItems[2]);
        assertEquals("66", restarted.textItems[5]);
    }

    @Test
    public void b_playOffersToContinueTheSavedCareer() throws Exception {
        GameCanvas c = restarted;
        // The stored language skips the language question
        ProfilesTest.waitFor(() -> Emulator.state(c) == -1 || Emulator.state(c) == 17, 20000, "sound question");
        assertEquals(-1, Emulator.state(c));
        ProfilesTest.reach(c, -1);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 0);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 8);
        // With saved data, Play opens the saved-game menu. Its entry 0 continues the career.
        assertEquals(Resources.partidaTitle, menu(c).title);
        Emulator.press(FIRE); // continue
        ProfilesTest.reach(c, 11);
        assertEquals(600, c.credits);
        assertEquals(2, c.routeIndex);
        assertEquals(car, c.carType);
        assertEquals("1", c.gridText[0][2][1]);
        String title = menu(c).title;
        // The career title names the stored route's level and ends with the credits, here ": 600".
        assertTrue(title, title.contains(Route.levelNames[0][2]) && title.endsWith(": 600"));
        Emulator.screenshot("career_continued.png");
    }

    @Test
    public void c_newGameResetsTheCareerButKeepsLanguageAndProfiles() throws Exception {
        GameCanvas c = restarted;
        Emulator.press(L);
        ProfilesTest.reach(c, 0);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 8);
        Emulator.press(DOWN);
        // Entry 1 starts a new game: it opens the profile screen (state 9) and rewrites the store.
        Emulator.press(FIRE); // new game
        ProfilesTest.reach(c, 9);
        // All 24 records stay in place; only their values go back to defaults.
        assertEquals(24, recordCount());
        assertEquals(0, record(1).readInt());
        assertEquals(0, record(2).readByte());
        assertEquals("", record(3).readUTF());
        assertEquals(0, record(4).readByte());
        assertEquals(0, record(5).readByte());
        assertEquals("language kept", 1, record(6).readByte());
        // Slot 2 (record 9) no longer holds the won "1".
        assertEquals("9", record(9).readUTF());
        assertEquals(0, c.credits);
        assertEquals(0, c.routeIndex);
        assertEquals(0, c.carType);
        assertEquals("", c.playerName);
        assertFalse(c.hasSavedData);
        // Profiles live in their own store, BDPROFILES_H, which the reset does not touch.
        assertEquals("profiles kept", "IA", ProfilesTest.storedString("BDPROFILES_H", 1));
    }
}

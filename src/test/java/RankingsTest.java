import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: a final victory writes the player's score (RaceController -> GameCanvas.saveScore ->
 * RankingStore), and the ranking viewer (Info > Ranking, GameCanvas state 12) shows it as a bar
 * of the player's profile and in the top-five table. Then the ranking rules behind it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingsTest {
    static final int FIRE = Emulator.FIRE, R = Emulator.RIGHT_SOFT, L = Emulator.LEFT_SOFT, DOWN = Emulator.DOWN;
    static GameCanvas c;

    static int storedInt(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_championshipWinIsRankedAndShownInTheViewer() throws Exception {
        c = Emulator.start();
        ProfilesTest.toMainMenu(c);
        ProfilesTest.newProfile(c);
        // The last race of the championship: route 6, race 3 (slot 17), with the game's win flag.
        // Credits and route as earlier won races leave them (RaceController.finishRace and
        // handleFinish); the career menu then restores them into the race.
        c.dataChanged = true;
        c.setCredits(600);
        c.routeIndex = 5;
        c.setRouteSetting((byte) 5);
        Emulator.press(R);
        ProfilesTest.reach(c, 11);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 13);
        Emulator.press(DOWN, 2);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 19);
        RaceController race = (RaceController) Emulator.field(c, "raceController");
        java.lang.reflect.Field flag = RaceController.class.getDeclaredField("cheatWin");
        flag.setAccessible(true);
        flag.setBoolean(race, true);
        ProfilesTest.waitFor(() -> race.state == 22, 30000, "race start");
        Emulator.press(FIRE);
        ProfilesTest.waitFor(() -> race.state == 5, 5000, "race end");
        Emulator.press(L);
        ProfilesTest.waitFor(() -> race.state == 8, 5000, "results");
        Emulator.press(L);
        ProfilesTest.waitFor(() -> race.state == 55, 5000, "victory picture");
        int score = race.score;
        assertTrue("credits plus the prize", score > 600);
        Emulator.press(L);
        ProfilesTest.reach(c, 0);

        // Info > Ranking: by profile lists the profiles; picking one shows its scores as bars
        Emulator.press(DOWN, 2);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 2);
        Emulator.press(FIRE);
        ProfilesTest.reach(c, 12);
        RankingStore rs = ProfilesTest.store(c);
        ProfilesTest.reachStore(rs, 11);
        assertEquals(Resources.rankingMenuText, rs.message);
        Emulator.press(FIRE);
        ProfilesTest.reachStore(rs, 1);
        GameScreen gs = ProfilesTest.screen(c);
        assertEquals("IA", gs.buttons[0].label);
        Emulator.screenshot("ranking_profiles.png");
        Emulator.press(FIRE);
        ProfilesTest.reachStore(rs, 12);
        assertTrue(rs.found);
        assertEquals("IA", rs.message);
        assertEquals(score, rs.getProfileScore(rs.profileIndex, (byte) 0));
        assertEquals(score, rs.bestScore);
        assertTrue("first bar is drawn above the axis", gs.barTops[0] < gs.barTops[1]);
        Thread.sleep(2100); // the bars grow over 2000 ms
        Emulator.screenshot("ranking_bars.png");

        // OK back to the ranking menu, then the top-five table
        Emulator.press(FIRE);
        ProfilesTest.reachStore(rs, 11);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        ProfilesTest.reachStore(rs, 13);
        assertEquals(Resources.rankingMenuTexts[1], rs.message);
        assertEquals("IA", rs.getName((byte) 0));
        assertEquals(score, rs.getScore((byte) 0));
        assertEquals("-1", rs.getName((byte) 1));
        assertEquals("IA", ProfilesTest.storedString("BDRANKING_NAMES_H", 1));
        assertEquals(score, storedInt("BDRANKING_PTOS_H", 1));
        Emulator.screenshot("top_five.png");

        // On a screen too short for the six rows, holding up scrolls the table
        int height = GameCanvas.screenHeight;
        GameCanvas.screenHeight = (GameCanvas.statusBarHeight + 2) * 6 - 1;
        try {
            Emulator.display.keyPressed(Emulator.UP);
            Thread.sleep(400);
            assertTrue("the table scrolls", gs.scrollOffset < 0);
        } finally {
            Emulator.display.keyReleased(Emulator.UP);
            GameCanvas.screenHeight = height;
        }
    }

    @Test
    public void b_rankingKeepsTheBestFiveAndEachProfileItsLastFive() throws Exception {
        for (String name : new String[] {"BDRANKING_NAMES_H", "BDRANKING_PTOS_H", "BDRANKING_NAMES_BY_PROF_H", "BDRANKING_PTOS_BY_PROF_H"}) {
            RecordStore.deleteRecordStore(name);
        }
        RankingStore rs = new RankingStore(c);
        String[] names = {"A", "B", "C", "D", "E"};
        int[] scores = {300, 100, 900, 500, 200};
        for (int i = 0; i < 5; i++) {
            rs.addScore(names[i], scores[i]);
        }
        rs.addScore("F", 250); // beats the lowest (B 100), which drops out
        rs.addScore("G", 200); // ties the lowest (E 200): ignored
        for (int i = 1; i <= 6; i++) {
            rs.addProfileScore("A", 10 * i); // the sixth pushes out the oldest
        }
        rs.addProfileScore("B", 5);
        rs.saveRanking();
        rs.saveProfileRanking();

        RankingStore read = new RankingStore(c); // the program's own load path
        String[] rankedNames = {"C", "D", "A", "F", "E"};
        int[] rankedScores = {900, 500, 300, 250, 200};
        for (byte i = 0; i < 5; i++) {
            assertEquals(rankedNames[i], read.getName(i));
            assertEquals(rankedScores[i], read.getScore(i));
            assertEquals(rankedScores[i], storedInt("BDRANKING_PTOS_H", i + 1));
            assertEquals("row A keeps its last five in arrival order", 10 * (i + 2), read.getProfileScore((byte) 0, i));
        }
        assertEquals(5, read.getProfileScore((byte) 1, (byte) 0));
        assertEquals(-1, read.getProfileScore((byte) 1, (byte) 1));
        // row r, column k is record k + 1 + 5r
        assertEquals(5, storedInt("BDRANKING_PTOS_BY_PROF_H", 6));
        assertEquals("B", ProfilesTest.storedString("BDRANKING_NAMES_BY_PROF_H", 6));
        assertEquals(60, storedInt("BDRANKING_PTOS_BY_PROF_H", 5));
    }
}

/*
 * Runs a menu-driven game on a full-screen canvas. A thread started by the constructor executes
 * run; on each frame run calls the current state's handler, reads the screen object's flags to
 * choose nextState, asks changeState to switch screens, then repaints and sleeps out the rest of
 * frameDelay. changeState accepts a target only from listed source states, builds that screen
 * through a show or load method, and only then commits state. keyPressed and keyReleased forward
 * keys to the menu, list, profile or race object the state uses. Progress, settings and the 18
 * slot texts live in numbered store records; they are read once at start and rewritten one record
 * at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so its own thread drives run, while key events and paint come from the
 * platform and share the state fields with that thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Set by paint while state is -3 to the smaller of the splash image's size and the canvas
     * size, and kept from then on; paint in -3 and -2 derives centerX, centerY, margins and bar
     * sizes from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Half of screenWidth and screenHeight, rounded down by the shift in paint; for a 176-pixel
     * width centerX is 88.
     */
    public static int centerX;
    public static int centerY;
    public static int offsetY;
    public static int offsetX;
    public static int fullWidth;
    public static int lineSpacing;
    /**
     * Target frame length in milliseconds: run sleeps frameDelay minus the time the frame took, so
     * a 30 ms frame sleeps 20 ms and a frame of 50 ms or more does not sleep.
     */
    public static int frameDelay = 50;
    /**
     * paint adds to frameCount on each drawn frame and zeroes it once the clock passes fpsTimer,
     * then moves fpsTimer 1000 ms ahead, so the count covers about the current second.
     */
    public long fpsTimer = 0L;
    public int frameCount = 0;
    /**
     * Defaults until paint recomputes both from Resources.itemSizePercent of the screen width; the
     * list screens pass them as the first two values given to ScrollPanel.setBounds.
     */
    public static int itemWidth = 20;
    public static int itemHeight = 20;
    /**
     * Replaced in paint by screen-height percentages; the help, about and welcome lists pass them
     * as the last two bounds values.
     */
    public static int buttonAreaY = 132;
    public static int buttonAreaHeight = 40;
    private Thread gameThread = null;
    /**
     * Starts false, so no key is handled before the first screen switch; changeState clears it for
     * the whole switch and sets it again at the end.
     */
    public boolean inputEnabled = false;
    /**
     * The run loop continues while this is true; exitGame and openWebsite clear it before ending
     * the midlet.
     */
    public boolean running = true;
    /**
     * Chosen difficulty: copied from the stored difficulty in the constructor, replaced in state
     * 7, and used for RaceScreen labels and prices and for the car count in initStage.
     */
    public byte selectedOption = 0;
    public static int iconSpacing = 50;
    /**
     * Current screen id; apart from the constructor's -50, only changeState assigns it, after the
     * matching show or load method returned true.
     */
    private byte state;
    /**
     * Screen requested by run, keyPressed or onNameEntered; run calls changeState on every frame
     * where it differs from state.
     */
    public byte nextState;
    /**
     * Starts at -50; changeState later copies state here only for 0, 10, 13, 14 and 19, so it
     * still holds the screen that led into the race when initStage runs.
     */
    private byte previousState;
    /**
     * Created in the constructor and used for the loading text; boldFontRenderer is only built by
     * loadLanguage when hasFont is true.
     */
    public static BitmapFont fontRenderer = null;
    public static BitmapFont boldFontRenderer = null;
    /**
     * One selector shared by all option screens: showMenu resets it instead of making a new one,
     * and initStage releases it before a race.
     */
    private OptionSelector menuScreen = null;
    private Hyundai midlet = null;
    /**
     * Scrolling text panel; showListScreen replaces it, setListItems swaps its lines, and several
     * show methods drop it so the previous text is not kept.
     */
    private ScrollPanel listScreen = null;
    /**
     * Also holds the splash logo and the loading logos. Flag 0 of updateMenuButtons controls this
     * group, flag 1 controls panel, and flag 4 makes attachSprites add selectionBox to the menu.
     */
    private ItemGroup background = null;
    private ItemGroup panel = null;
    private ItemGroup selectionBox = null;
    /**
     * True while paint is drawing; run only asks for a repaint while it is false, so frames are
     * not queued behind a paint in progress.
     */
    public static boolean repainting = false;
    /**
     * Font height from BitmapFont, added to the title height and used to place the loading text
     * near the bottom.
     */
    public static int statusBarHeight = 0;
    public static SoundPlayer soundPlayer = null;
    /**
     * The sound player gets one slot per entry here; this class only plays the first file, in slot
     * 0.
     */
    public static final String[] menuMidis = {"/menu.mid", "/initgame.mid"};
    /**
     * Loading bar progress: startAnimation sets the total and zeroes the step, each
     * repaintIfVisible adds one step, and pauseAndGc ends it. showMainMenu starts with 4 and calls
     * repaintIfVisible 4 times, so its bar reaches 4 * 100 / 4 = 100 percent.
     */
    public static byte animationStep = 0;
    public static byte animationTotal = 0;
    public static boolean animating = false;
    /**
     * Loading bar geometry: paint sets barWidth and barY from percentages, startAnimation centers
     * barX, and updateMenuButtons moves barY onto the footer panel when that panel is shown.
     */
    private int barWidth = 0;
    private int barX = 0;
    private int barY = 0;
    /**
     * paint returns at once while this is false; changeState clears it during a switch, and
     * startAnimation sets it so the loading bar can still be drawn mid-switch.
     */
    public boolean needsRepaint = false;
    /**
     * Image resource paths: two logos for the loading screen, the menu button strip, the menu
     * background and the footer panel.
     */
    public static String[] logoImages = {"/logoHyundai", "/i_caratula"};
    public static String[] buttonImages = {"/i_btnMenu"};
    public static String[] backgroundImages = {"/i_fondoMenu"};
    public static String[] footerImages = {"/i_panel_bajo"};
    /**
     * Every state draws into this offscreen image, made once in paint during the splash, and paint
     * then copies it to the display.
     */
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    /**
     * Profile and ranking screen used in states 9 and 12, built with a new RankingStore by
     * showNewGame and showPlayMode and dropped by disposeLevel.
     */
    private GameScreen profileScreen = null;
    private RankingStore rankingStore = null;
    /**
     * Created anew each time the game menu opens; restoreState, state 19, saveScore and the exit
     * prompt reached from a race read or write it.
     */
    private RaceController raceController = null;
    /**
     * Slot chosen on the road screen: choice + routeIndex * 3, so route 2 with choice 1 gives 7.
     */
    public byte selectedCarIndex = 0;
    /**
     * Set in paint from Resources.topMarginPercent and bottomMarginPercent; the car, road, travel
     * and progress screens are laid out between them.
     */
    private int topMargin;
    private int bottomY;
    /**
     * Index into the Route tables: restored from routeSetting and replaced by a travel choice,
     * which first copies the old value to previousRoute.
     */
    public byte routeIndex = 0;
    public byte previousRoute = 0;
    /**
     * Six marker offsets, one per travel entry drawn in state 14, added in paint to the position
     * of selectionBox item 1, the image loaded from Route.mapPath.
     */
    private int[][] markerPositions = {
        {6, 36}, {43, 12}, {34, 38}, {63, 27}, {89, 22}, {98, 35}
    };
    /**
     * Marker size as a percent of the screen: 3 * 176 / 100 gives 5-pixel markers on a
     * 176-pixel-wide screen.
     */
    private int barScale = 3;
    /**
     * Current car: restored from carSetting, chosen in state 16, and hidden from the car list so
     * it cannot be chosen again.
     */
    public byte carType = 0;
    /**
     * Six rows of three slots. Entry 0 is the label "n. " with n = row * 3 + col + 1. Entry 1
     * holds a cost as digits, or "1", "2" or "3" (shown after positionLabel), or
     * Resources.unlockedLabel. Row 1, col 2 gives index 5, label "6. " and cost "66".
     */
    public String[][][] gridText = new String[6][3][2];
    private RecordStoreHelper saveStore = null;
    /**
     * Set by initSaveStore to whether the store already had records; when set, the constructor
     * reads them and restoreState copies them into the running game.
     */
    public boolean hasSavedData = false;
    /**
     * Guards loadSaveOnce so the store is read at most once.
     */
    public boolean savedLoaded = false;
    /**
     * Cleared by resetGame and checked by restoreState together with hasSavedData.
     */
    public boolean dataChanged = false;
    /**
     * Stored in record 1; restoreState copies it into raceController.score, and the car, road and
     * travel screens enable the entries whose cost it covers.
     */
    public int credits = 0;
    public byte difficulty = 0;
    /**
     * Flat copy of every gridText slot text at index row * 3 + col, stored in records 7 to 24.
     */
    public String[] textItems = new String[18];
    public String playerName = "";
    public byte routeSetting = 0;
    public byte carSetting = 0;
    /**
     * -1 means no language stored yet; record 6 keeps it.
     */
    public byte languageSetting = -1;
    /**
     * Name used for rankings; when it is empty, the main menu's first entry starts a new game
     * instead of opening the continue menu.
     */
    private String savedName;
    /**
     * Index into Resources.values and Resources.extras; -1 until chosen or read from record 6.
     */
    public static byte language = -1;
    /**
     * timeoutDeadline ends the splash (2000 ms) and the loading screen (5000 ms); splashDeadline
     * marks the end of the 2000 ms fade on the loading screen.
     */
    private long timeoutDeadline = 0L;
    private long splashDeadline = 0L;
    /**
     * Set when the /idioma.txt resource exists; it enables the language list at start and the last
     * config entry, and lets a language choice be saved.
     */
    public static boolean hasLanguageFile = false;
    /**
     * When false, the first config entry is hidden and disabled.
     */
    public static boolean canContinue = true;
    /**
     * When false, the last main menu entry is hidden and disabled.
     */
    private boolean showExtraOption = true;
    /**
     * Fade on the loading screen: fadeLevel falls from fadeMax as fadeProgress rises, and paint
     * draws stripes at that level only while fadeProgress is below fadeThreshold and fadeLevel is
     * below fadeMax.
     */
    private int fadeStart = 0;
    private int fadeMax = 255;
    private int fadeLevel = fadeStart;
    private int fadeProgress = 0;
    private int fadeThreshold = 90;
    /**
     * When true, loadLanguage builds boldFontRenderer from the /font resource.
     */
    public static boolean hasFont = false;
    /**
     * backButtonImage is made from the menu button strip for the profile screen and unloaded by
     * disposeLevel; backButton and okButton are the soft key icons, loaded when the sound menu
     * appears after the loading screen.
     */
    public static Sprite2 backButtonImage;
    public static Sprite2 backButton;
    public static Sprite2 okButton;
    public static String BACK_ICON_PATH = "/i_icBack";
    public static String OK_ICON_PATH = "/i_icOk";
    /**
     * Cost of each travel destination, indexed by route; an entry is enabled when credits are at
     * least its cost.
     */
    public static final int[] travelCosts = {0, 48, 48, 144, 144, 528};
    /**
     * Eighteen slot costs at index routeIndex * 3 + slot; they seed gridText and textItems and
     * gate the road slots.
     */
    public static final int[] carCosts = {0, 0, 9, 48, 52, 66, 48, 52, 66, 144, 152, 180, 144, 152, 180, 528, 544, 600};

    /**
     * Order matters here. The store is created or read before difficulty, name and language are
     * copied from it, and the thread starts last so run sees every field set. State -50 is only
     * accepted by the move to -3.
     */
    public GameCanvas(Hyundai midlet) {
        // Kept for destroyApp, notifyDestroyed and platformRequest.
        this.midlet = midlet;
        canContinue = true;
        soundPlayer = new SoundPlayer();
        // One player slot per menu tune; sound stays off until the sound menu turns it on.
        soundPlayer.allocate((byte) menuMidis.length);
        soundPlayer.enabled = false;
        state = -50;
        previousState = state;
        // The first frame of run finds state -50 unequal to nextState -3 and calls changeState,
        // which shows the splash.
        nextState = -3;
        // Runs before the store is set up, since a fresh store copies textItems into records 7 to
        // 24.
        initTextGrid();
        saveStore = new RecordStoreHelper("BDSTORE_HYUNDAI");
        // Creates the default records on a first run; loadSaveOnce then reads the records only
        // when they already existed.
        initSaveStore(false);
        loadSaveOnce();
        selectedOption = difficulty;
        savedName = playerName;
        // languageSetting is -1 on a fresh store, and language -1 makes the splash open the
        // language list.
        setLanguage(languageSetting);
        fontRenderer = new BitmapFont(16777215);
        // Read after the font object is made.
        statusBarHeight = BitmapFont.getFontHeight();
        InputStream resourceAsStream;
        // When the language file is present, Resources.loadData reads it and a language list is
        // offered; otherwise run later sets language 0.
        if ((resourceAsStream = getClass().getResourceAsStream("/idioma.txt")) != null) {
            hasLanguageFile = true;
            Resources.loadData(resourceAsStream);
        }
        // Runs whether or not the language file was found.
        Resources.initConstants();
        try {
            // Started last; if creating or starting the thread throws, the exception is printed
            // and no game loop runs.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println(exception.getMessage());
        }
    }

    /**
     * Switches the texts to the language at index: it builds Resources from that entry of
     * Resources.values (null when no values were loaded), refreshes race and route labels and the
     * bold font, then rewrites slots that showed the previous unlocked word. defaultText keeps the
     * old Resources.unlockedLabel so resetMatchingSlots can find those slots; when there was none
     * it falls back to the new word.
     */
    private void loadLanguage(byte index) {
        String label = null;
        String defaultText = Resources.unlockedLabel;
        if (Resources.values != null) {
            label = Resources.values[index];
        }
        // The new instance is not kept; the code reads static Resources fields after it.
        new Resources(label);
        if (defaultText == null) {
            defaultText = Resources.unlockedLabel;
        }
        // Race labels depend on the difficulty as well as the language.
        RaceScreen.updateLabels(selectedOption);
        Route.initLabels();
        if (hasFont) {
            boldFontRenderer = new BitmapFont("/font", Resources.fontChars, Resources.glyphWidths, 2, 0, 4);
        }
        resetMatchingSlots(defaultText);
    }

    /**
     * Replaces with the current unlockedLabel every slot that is not "1", "2" or "3" and equals
     * text or "0". After initTextGrid, slots 0 and 1 hold cost "0", so they show as unlocked.
     */
    private void resetMatchingSlots(String text) {
        for (byte row = 0; row < gridText.length; row++) {
            for (byte col = 0; col < gridText[0].length; col++) {
                if (gridText[row][col][1].compareTo("1") != 0 && gridText[row][col][1].compareTo("2") != 0
                        && gridText[row][col][1].compareTo("3") != 0
                        && (gridText[row][col][1].compareTo(text) == 0 || gridText[row][col][1].compareTo("0") == 0)) {
                    gridText[row][col][1] = Resources.unlockedLabel;
                }
            }
        }
    }

    /**
     * Restores every slot to its default label and the cost from carCosts, mirrored into
     * textItems. Row 2, col 0 gives index 6, label "7. " and "48".
     */
    private void initTextGrid() {
        for (byte row = 0; row < gridText.length; row++) {
            for (byte col = 0; col < gridText[0].length; col++) {
                byte index = (byte) (row * 3 + col);
                gridText[row][col][0] = new StringBuffer().append(index + 1).append(". ").toString();
                gridText[row][col][1] = String.valueOf(carCosts[index]);
                textItems[index] = gridText[row][col][1];
            }
        }
    }

    /**
     * Records are numbered from 1 in the order addRecord creates them: 1 credits, 2 difficulty, 3
     * player name, 4 routeSetting, 5 carSetting, 6 languageSetting, then 7 to 24 for textItems[0] to
     * textItems[17]. readSaveData and the setters use the same numbers, so the order of these
     * calls must not change. The last argument is the tag the setters also pass: 1 for the int, 3
     * for strings, 0 for bytes.
     */
    private void initSaveStore(boolean withTrack) {
        saveStore.open(true);
        // An empty store means a first run or a reset: 24 records are added in the fixed order
        // below.
        if (saveStore.count() == 0) {
            saveStore.addRecord((byte) 0, 0, 0L, "", (byte) 1);
            saveStore.addRecord((byte) 0, 0, 0L, "", (byte) 0);
            saveStore.addRecord((byte) 0, 0, 0L, "", (byte) 3);
            saveStore.addRecord((byte) 0, 0, 0L, "", (byte) 0);
            saveStore.addRecord((byte) 0, 0, 0L, "", (byte) 0);
            // resetGame passes true, so the current languageSetting is written back. A first run
            // stores -1 instead.
            if (withTrack) {
                saveStore.addRecord(languageSetting, 0, 0L, "", (byte) 0);
            } else {
                saveStore.addRecord((byte) -1, 0, 0L, "", (byte) 0);
            }
            // Writes the textItems present at call time; resetGame runs initTextGrid first, so a
            // reset stores the default costs.
            for (byte i = 0; i < textItems.length; i++) {
                saveStore.addRecord((byte) 0, 0, 0L, textItems[i], (byte) 3);
            }
            hasSavedData = false;
        } else {
            hasSavedData = true;
        }
        saveStore.close();
    }

    /**
     * Only the constructor calls this, after initSaveStore has set hasSavedData, so a store
     * created on this run is not read back.
     */
    private void loadSaveOnce() {
        if (!savedLoaded) {
            saveStore.open(true);
            if (hasSavedData) {
                readSaveData();
            }
            saveStore.close();
            savedLoaded = true;
        }
    }

    /**
     * Reads each record by the number listed at initSaveStore; textItems[i] comes from record 7 +
     * i, so textItems[17] is record 24.
     */
    private void readSaveData() {
        credits = saveStore.readInt((byte) 1);
        difficulty = saveStore.readByte((byte) 2);
        playerName = saveStore.readString((byte) 3);
        routeSetting = saveStore.readByte((byte) 4);
        carSetting = saveStore.readByte((byte) 5);
        languageSetting = saveStore.readByte((byte) 6);
        for (byte i = 0; i < textItems.length; i++) {
            textItems[i] = saveStore.readString((byte) (6 + (i + 1)));
        }
    }

    private void restoreState() {
        // This must run after raceController is created, since setProgressValue does nothing while
        // it is null.
        if (dataChanged || hasSavedData) {
            setProgressValue(credits);
            routeIndex = routeSetting;
            carType = carSetting;
            // The slot texts go back into gridText, including unlocked or position values saved
            // earlier.
            applyTextItems(textItems);
        }
    }

    /**
     * Both rankings get savedName and raceController.score, so raceController must exist.
     * rankingStore is dropped afterwards.
     */
    public final void saveScore() {
        int score = raceController.score;
        rankingStore = null;
        // A new RankingStore per call; the name set on it is read back and used for both tables.
        rankingStore = new RankingStore(this);
        rankingStore.input = savedName;
        String input = rankingStore.input;
        rankingStore.addScore(input, score);
        rankingStore.saveRanking();
        rankingStore.addProfileScore(input, score);
        rankingStore.saveProfileRanking();
        rankingStore = null;
    }

    private static void setLanguage(byte newLanguage) {
        language = newLanguage;
    }

    private void setProgressValue(int value) {
        if (raceController != null) {
            raceController.score = value;
        }
    }

    /**
     * Inverse of initTextGrid's flattening: items[3 * row + col] goes to that slot, so items needs
     * 18 entries.
     */
    private void applyTextItems(String[] items) {
        for (byte row = 0; row < gridText.length; row++) {
            for (byte col = 0; col < gridText[row].length; col++) {
                gridText[row][col][1] = items[(byte) (3 * row + col)];
            }
        }
    }

    /**
     * Wipes progress in memory and in the store: route, car, name, credits and difficulty go to 0
     * or empty, the slots go back to default costs, and the store is deleted and filled again.
     */
    public final void resetGame() {
        hasSavedData = false;
        dataChanged = false;
        routeIndex = 0;
        selectedCarIndex = 0;
        carType = 0;
        savedName = "";
        setProgressValue(0);
        playerName = "";
        routeSetting = 0;
        credits = 0;
        difficulty = 0;
        carSetting = 0;
        initTextGrid();
        saveStore.open(true);
        saveStore.close();
        // languageSetting is not cleared above, and initSaveStore(true) writes it back into
        // record 6, so the language choice survives the reset.
        saveStore.delete();
        // initSaveStore writes the defaults if it finds no records, and sets hasSavedData from
        // what it finds.
        initSaveStore(true);
    }

    /**
     * Each setter changes its field and rewrites one record with the record number and tag listed
     * at initSaveStore; credits go to record 1 with the int tag 1.
     */
    public final void setCredits(int credits) {
        this.credits = credits;
        saveStore.open(true);
        saveStore.setRecord((byte) 0, this.credits, 0L, "", 1, (byte) 1);
        saveStore.close();
    }

    private void setDifficulty(byte difficulty) {
        this.difficulty = difficulty;
        saveStore.open(true);
        // Difficulty goes to record 2 with the byte tag 0.
        saveStore.setRecord(this.difficulty, 0, 0L, "", 2, (byte) 0);
        saveStore.close();
    }

    /**
     * Also updates savedName, so rankings use the new name and the main menu then opens the
     * continue menu.
     */
    private void setPlayerName(String name) {
        this.playerName = name;
        savedName = this.playerName;
        saveStore.open(true);
        saveStore.setRecord((byte) 0, 0, 0L, this.playerName, 3, (byte) 3);
        saveStore.close();
    }

    public final void setRouteSetting(byte routeSetting) {
        this.routeSetting = routeSetting;
        saveStore.open(true);
        saveStore.setRecord(this.routeSetting, 0, 0L, "", 4, (byte) 0);
        saveStore.close();
    }

    private void setCarSetting(byte carSetting) {
        this.carSetting = carSetting;
        saveStore.open(true);
        saveStore.setRecord(this.carSetting, 0, 0L, "", 5, (byte) 0);
        saveStore.close();
    }

    private void setLanguageSetting(byte languageSetting) {
        this.languageSetting = languageSetting;
        saveStore.open(true);
        saveStore.setRecord(this.languageSetting, 0, 0L, "", 6, (byte) 0);
        saveStore.close();
    }

    /**
     * Copies the text of slot (row, col) into textItems[index] and record 7 + index; index is
     * expected to equal row * 3 + col, so slot (1, 1) writes index 4 to record 11.
     */
    public final void updateTextItem(byte row, byte col, byte index) {
        textItems[index] = gridText[row][col][1];
        saveStore.open(true);
        saveStore.setRecord((byte) 0, 0, 0L, textItems[index], 6 + (index + 1), (byte) 3);
        saveStore.close();
    }

    /**
     * Width in pixels of text in the plain font.
     */
    public static int measureText(String text) {
        return BitmapFont.plainStringWidth(text);
    }

    /**
     * Only drops the reference; the thread ends because running was cleared before.
     */
    private void releaseThread() {
        gameThread = null;
    }

    /**
     * True when the (gameAction, keyCode) pair equals one of the listed combinations. keyPressed
     * passes gameAction 0 when getGameAction throws, and several entries accept 0, so the key
     * still works by its code alone.
     */
    private static final boolean isBackKey(int gameAction, int keyCode) {
        if (gameAction == 0 && keyCode == -21 || (gameAction == Integer.MIN_VALUE || gameAction == 0) && keyCode == -6 || (gameAction == 8 || gameAction == 0) && keyCode == -1
                || gameAction == 0 && keyCode == 57345 || gameAction == 8 && keyCode == -6 || gameAction == 0 && keyCode == 21 || gameAction == 9 && keyCode == -202) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as isBackKey, with the confirming keys.
     */
    private static final boolean isOkKey(int gameAction, int keyCode) {
        if (gameAction == 0 && keyCode == -22 || (gameAction == Integer.MIN_VALUE || gameAction == 0) && keyCode == -7 || (gameAction == 8 || gameAction == 0) && keyCode == -4
                || gameAction == 0 && keyCode == 57346 || gameAction == 8 && keyCode == -7 || gameAction == 0 && keyCode == 22 || gameAction == 10 && keyCode == -203) {
            return true;
        }
        return false;
    }

    /**
     * 1 for a confirm key, -1 for a back key and 0 otherwise; a pair that matches both lists
     * counts as confirm.
     */
    public static final byte getKeyDirection(int gameAction, int keyCode) {
        int direction = 0;
        if (isOkKey(gameAction, keyCode)) {
            direction = 1;
        } else if (isBackKey(gameAction, keyCode)) {
            direction = -1;
        }
        return (byte) direction;
    }

    /**
     * Runs on the platform's key event thread and only forwards the key to the object the current
     * state uses or sets nextState; the switch itself happens later in run.
     */
    public final void keyPressed(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        int gameAction = 0;
        try {
            // MIDP's getGameAction throws for key codes it does not accept; gameAction then stays
            // 0 and the key is checked by code alone.
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        byte keyDirection = getKeyDirection(gameAction, keyCode);
        // 1 for the MIDP game actions UP, LEFT, RIGHT and DOWN or the number keys 2, 4, 6 and 8,
        // else 0; the preview screens refresh only on such keys.
        int isNavKey = keyCode != 50 && keyCode != 52 && gameAction != 1 && gameAction != 2 && keyCode != 56 && keyCode != 54 && gameAction != 6 && gameAction != 5 ? 0 : 1;
        switch (state) {
            case -4:
            case -1:
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 18:
                {
                    menuScreen.handleKey(gameAction, keyCode);
                    // In the language lists the title follows the highlighted entry, taken from
                    // Resources.extras at the same index.
                    if (state != 17 && state != 18) {
                        break;
                    }
                    byte index = menuScreen.selectedIndex;
                    menuScreen.title = Resources.extras[index];
                    return;
                }
            case 3:
            case 5:
                listScreen.handleKey(gameAction, keyCode);
                // Reaching the end of the text and pressing confirm both return to the help menu.
                if (listScreen.reachedEnd) {
                    nextState = 2;
                }
                if (keyDirection == 1) {
                    nextState = 2;
                    return;
                }
                break;
            case 4:
                // Back, the 5 key or FIRE return to the main menu.
                if (keyDirection == -1) {
                    nextState = 0;
                }
                if (keyCode != 53 && gameAction != 8) {
                    break;
                }
                nextState = 0;
                return;
            case 9:
            case 12:
                profileScreen.handleKey(gameAction, keyCode);
                return;
            case 10:
                listScreen.handleKey(gameAction, keyCode);
                if (listScreen.reachedEnd) {
                    nextState = 11;
                }
                if (keyDirection == 1) {
                    nextState = 11;
                    return;
                }
                break;
            case 13:
                menuScreen.handleKey(gameAction, keyCode);
                if (keyDirection != -1 && keyDirection != 1 && isNavKey != 0) {
                    // The highlighted road slot is routeIndex * 3 + selectedIndex; route 1 with
                    // entry 2 shows entry 5's image and summary.
                    showRouteSelector(Route.roadPaths[routeIndex * 3 + menuScreen.selectedIndex]);
                    setListItems(Route.summaries[routeIndex * 3 + menuScreen.selectedIndex], (int[][]) null);
                    updateMenuHeight(true);
                    return;
                }
                break;
            case 14:
                menuScreen.handleKey(gameAction, keyCode);
                if (keyDirection != -1 && keyDirection != 1 && isNavKey != 0) {
                    setListItems(Route.details[menuScreen.selectedIndex], (int[][]) null);
                    updateMenuHeight(true);
                    return;
                }
                break;
            case 15:
                menuScreen.handleKey(gameAction, keyCode);
                if (keyDirection != -1 && keyDirection != 1 && isNavKey != 0) {
                    // Builds four lines for the highlighted row: a header with all color values
                    // -1, then one line per slot in (255, 255, 150). A slot holding "1", "2" or
                    // "3" prints after positionLabel, one holding unlockedLabel prints the word
                    // alone, and any other prints its cost after creditsLabel.
                    byte index = menuScreen.selectedIndex;
                    String[] items;
                    int[][] colors = new int[(items = new String[4]).length][3];
                    for (byte i = 0; i < gridText[index].length + 1; i++) {
                        if (i == 0) {
                            items[i] = Resources.progressHeader;
                            colors[i][0] = -1;
                            colors[i][1] = -1;
                            colors[i][2] = -1;
                        } else {
                            if (gridText[index][i - 1][1].compareTo("1") != 0 && gridText[index][i - 1][1].compareTo("2") != 0
                                    && gridText[index][i - 1][1].compareTo("3") != 0) {
                                if (gridText[index][i - 1][1].compareTo(Resources.unlockedLabel) != 0) {
                                    items[i] = new StringBuffer().append(gridText[index][i - 1][0]).append(Resources.creditsLabel).append(": ")
                                            .append(gridText[index][i - 1][1]).toString();
                                } else {
                                    items[i] = new StringBuffer().append(gridText[index][i - 1][0])
                                            .append(gridText[index][i - 1][1]).toString();
                                }
                            } else {
                                items[i] = new StringBuffer().append(gridText[index][i - 1][0]).append(Resources.positionLabel).append(": ")
                                        .append(gridText[index][i - 1][1]).toString();
                            }
                            colors[i][0] = 255;
                            colors[i][1] = 255;
                            colors[i][2] = 150;
                        }
                    }
                    setListItems(items, colors);
                    updateMenuHeight(true);
                    return;
                }
                break;
            case 16:
                menuScreen.handleKey(gameAction, keyCode);
                if (keyDirection != -1 && keyDirection != 1 && isNavKey != 0) {
                    // positionListScreen moves the text below the new preview box, whose size
                    // depends on the image.
                    showRouteSelector(RaceScreen.menuImageNames[menuScreen.selectedIndex]);
                    positionListScreen();
                    setListItems(RaceScreen.descriptions[menuScreen.selectedIndex], (int[][]) null);
                    updateMenuHeight(true);
                    return;
                }
                break;
            case 19:
                // In the race, keys go to the controller's onPointer handler.
                raceController.onPointer(gameAction, keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Only the list, profile and race screens react to key release.
     */
    public final void keyReleased(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        switch (state) {
            case 3:
            case 5:
            case 10:
                listScreen.handleKeyReleased(gameAction, keyCode);
                return;
            case 9:
            case 12:
                profileScreen.handleKeyRelease(gameAction, keyCode);
                return;
            case 19:
                raceController.onRelease(gameAction, keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Deallocates the slot before loading, so the same slot is reused for the new tune; then load,
     * prefetch and play run in that order.
     */
    public static void playMusic(byte slot, String value) {
        soundPlayer.deallocate(slot);
        soundPlayer.load(value, slot);
        soundPlayer.prefetch(slot);
        soundPlayer.play(slot);
    }

    public static void stopMusic() {
        soundPlayer.closeAll();
    }

    /**
     * Game loop. When changeState refuses a target, state keeps its value and nextState still
     * differs, so changeState is tried again on every frame until a handler changes nextState.
     */
    public final void run() {
        try {
            long frameStart = System.currentTimeMillis();
            while (running) {
                switch (state) {
                    case -4:
                        // Exit prompt: back returns to the screen that opened it; answer 0 goes to
                        // the main menu and answer 1 ends the game.
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            switch (menuScreen.choice) {
                                case 0:
                                    nextState = 0;
                                    break;
                                case 1:
                                    nextState = -10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuScreen.update();
                        break;
                    case -3:
                        // This fires 2000 ms after the splash was shown. With a language file and
                        // no stored choice (language -1 from record 6), the language list comes
                        // first. Without a language file, language becomes 0.
                        if (System.currentTimeMillis() > timeoutDeadline) {
                            if (hasLanguageFile && language == -1) {
                                nextState = 17;
                                break;
                            }
                            nextState = -2;
                            if (!hasLanguageFile) {
                                language = 0;
                            }
                        }
                        break;
                    case -2:
                        {
                            // Percent of the 2000 ms fade elapsed: with 1500 ms left, (2000 -
                            // 1500) * 100 / 2000 = 25, fadeValue = 25 * 255 / 100 = 63 and
                            // fadeLevel = 255 - 63 = 192. Updates stop at fadeThreshold, 90
                            // percent.
                            fadeProgress = (int) ((2000L - (splashDeadline - System.currentTimeMillis())) * 100L / 2000L);
                            int fadeValue = fadeProgress * 255 / 100;
                            if (fadeProgress < fadeThreshold) {
                                if (fadeLevel <= fadeMax + 1) {
                                    fadeLevel = fadeMax - fadeValue;
                                }
                                if (fadeLevel > fadeMax) {
                                    fadeLevel = fadeMax - fadeMax;
                                }
                            }
                            // The loading screen stays 5000 ms, then the sound menu opens.
                            if (System.currentTimeMillis() > timeoutDeadline) {
                                nextState = -1;
                            }
                            break;
                        }
                    case -1:
                    case 6:
                        // Sound menu: answer 0 turns sound off and 1 turns it on; the menu shown
                        // after loading continues to the main menu, and the one opened from config
                        // returns there.
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            switch (menuScreen.choice) {
                                case 0:
                                    soundPlayer.setEnabled(false);
                                    break;
                                case 1:
                                    soundPlayer.setEnabled(true);
                                    break;
                                default:
                                    break;
                            }
                            if (state == 6) {
                                nextState = 1;
                            } else if (state == -1) {
                                nextState = 0;
                            }
                        }
                        menuScreen.update();
                        break;
                    case 0:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            switch (menuScreen.choice) {
                                case 0:
                                    // With a stored name the first entry opens the continue menu,
                                    // without one it starts a new game directly. Any confirmed
                                    // entry stops the menu music.
                                    if (savedName.compareTo("") != 0) {
                                        nextState = 8;
                                        break;
                                    }
                                    nextState = 9;
                                    break;
                                case 1:
                                    nextState = 1;
                                    break;
                                case 2:
                                    nextState = 2;
                                    break;
                                case 3:
                                    nextState = 4;
                                    break;
                                default:
                                    break;
                            }
                            stopMusic();
                        }
                        menuScreen.update();
                        break;
                    case 1:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            // Config entries 0, 1 and 2 open the sound, difficulty and language
                            // menus.
                            switch (menuScreen.choice) {
                                case 0:
                                    nextState = 6;
                                    break;
                                case 1:
                                    nextState = 7;
                                    break;
                                case 2:
                                    nextState = 18;
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuScreen.update();
                        break;
                    case 2:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            // Help entries open the profile screen in play mode (12), the help
                            // text (3) and the about text (5).
                            switch (menuScreen.choice) {
                                case 0:
                                    nextState = 12;
                                    break;
                                case 1:
                                    nextState = 3;
                                    break;
                                case 2:
                                    nextState = 5;
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuScreen.update();
                        break;
                    case 3:
                    case 5:
                        listScreen.update();
                        break;
                    case 7:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            // The choice is saved to record 2 and the race labels are rebuilt
                            // before returning to config.
                            selectedOption = menuScreen.choice;
                            setDifficulty(selectedOption);
                            RaceScreen.updateLabels(selectedOption);
                            nextState = 1;
                        }
                        menuScreen.update();
                        break;
                    case 8:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            // Continue menu: 0 resumes at the game menu, 1 starts a new game.
                            switch (menuScreen.choice) {
                                case 0:
                                    nextState = 11;
                                    break;
                                case 1:
                                    nextState = 9;
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuScreen.update();
                        break;
                    case 9:
                    case 12:
                        // The profile screen is null until showNewGame or showPlayMode builds it.
                        if (profileScreen != null) {
                            profileScreen.update();
                        }
                        break;
                    case 10:
                        if (listScreen != null) {
                            listScreen.update();
                        }
                        break;
                    case 11:
                        if (menuScreen.backPressed) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            // Game menu entries open the road (13), travel (14), progress (15) and
                            // car (16) screens.
                            switch (menuScreen.choice) {
                                case 0:
                                    nextState = 13;
                                    break;
                                case 1:
                                    nextState = 14;
                                    break;
                                case 2:
                                    nextState = 15;
                                    break;
                                case 3:
                                    nextState = 16;
                                    break;
                                default:
                                    break;
                            }
                        }
                        menuScreen.update();
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Caught here so a failure in these screens only skips this frame's
                        // updates.
                        try {
                            if (menuScreen.backPressed) {
                                nextState = menuScreen.backState;
                            } else if (menuScreen.confirmed) {
                                if (state == 16) {
                                    // A car pick is saved to record 5 and returns to the game
                                    // menu; a travel pick changes the route and starts a race, as
                                    // does a road pick; the progress screen just returns.
                                    carType = menuScreen.choice;
                                    setCarSetting(carType);
                                    nextState = 11;
                                } else if (state == 14) {
                                    previousRoute = routeIndex;
                                    routeIndex = menuScreen.choice;
                                    nextState = 19;
                                } else if (state == 13) {
                                    selectedCarIndex = (byte) (menuScreen.choice + routeIndex * 3);
                                    nextState = 19;
                                } else {
                                    nextState = 11;
                                }
                            }
                            menuScreen.update();
                            listScreen.update();
                            break;
                        } catch (Exception ex) {
                            System.out.println("ERROR EN RUN DEL SCREEN CAR/TRAVEL/ROAD");
                            ex.printStackTrace();
                            break;
                        }
                    case 17:
                    case 18:
                        // The first-run list (17) ignores back; only the one opened from config
                        // can return.
                        if (menuScreen.backPressed && state == 18) {
                            nextState = menuScreen.backState;
                        } else if (menuScreen.confirmed) {
                            language = menuScreen.choice;
                            // A pick in 17 continues to the loading screen, which loads that
                            // language. A pick in 18 loads it here and returns to 1. With a
                            // language file the choice goes to record 6, which the constructor
                            // reads back into language.
                            if (state == 17) {
                                nextState = -2;
                            } else {
                                nextState = 1;
                                loadLanguage(language);
                            }
                            if (hasLanguageFile) {
                                setLanguageSetting(language);
                            }
                        }
                        menuScreen.update();
                        break;
                    case 19:
                        // The controller reports its exit through menuIndex: -1 for the main menu,
                        // -2 for the game menu and -3 for the exit prompt; other values stay in
                        // the race.
                        raceController.runFrame();
                        if (raceController.menuIndex == -1) {
                            nextState = 0;
                            break;
                        }
                        if (raceController.menuIndex == -2) {
                            nextState = 11;
                            break;
                        }
                        if (raceController.menuIndex == -3) {
                            nextState = -4;
                        }
                        break;
                    default:
                        break;
                }
                if (state != nextState) {
                    changeState(nextState);
                }
                // serviceRepaints waits until paint has run, so drawing finishes before the frame
                // time is measured.
                if (!repainting) {
                    repaint();
                    serviceRepaints();
                }
                long now = System.currentTimeMillis();
                long sleepMillis;
                if ((sleepMillis = frameDelay - (now - frameStart)) > 0L) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The next frame is timed from after the sleep, so its time includes logic,
                // switching and painting.
                frameStart = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            System.out.println("ERROR EN EJECUCION DEL GAME");
            ex.printStackTrace();
        }
    }

    /**
     * Passes screenWidth - centerX, half the width rounded up (175 gives 88), as the selector's
     * first coordinate and y as the second.
     */
    private void positionMenu(int y) {
        int width = screenWidth - centerX;
        menuScreen.setPosition(width, y);
    }

    /**
     * Applies the first two flags: a false flag drops background (0) or panel (1), and a true one
     * loads its image, creating the group only when missing. Later flags are ignored here;
     * attachSprites reads them.
     */
    private void updateMenuButtons(boolean[] enabled) {
        for (byte i = (byte) (enabled.length - 1); i >= 0; i--) {
            if (!enabled[i]) {
                switch (i) {
                    case 0:
                        if (background != null) {
                            background = null;
                        }
                        break;
                    case 1:
                        if (panel != null) {
                            panel = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (enabled[0]) {
            if (background == null) {
                background = new ItemGroup(backgroundImages, (byte[][]) null, (byte) 0, (byte) 0);
            } else {
                background.load(backgroundImages, (byte[][]) null, (byte) 0, (byte) 0);
            }
            int[][] positions = {{offsetX, offsetY}};
            background.setPositions(offsetX, offsetY, positions);
        }
        if (enabled[1]) {
            if (panel == null) {
                panel = new ItemGroup(footerImages, (byte[][]) null, (byte) 0, (byte) 0);
            } else {
                panel.load(footerImages, (byte[][]) null, (byte) 0, (byte) 0);
            }
            // The panel sits on the bottom edge: its top is screenHeight minus its height, and
            // barY moves Resources.loadingBarOffsetPercent of the way down the panel; with top
            // 168, height 40 and 50 percent, barY is 188.
            int[][] positions = {{offsetX, screenHeight - panel.getHeight((byte) 0)}};
            panel.setPositions(offsetX, offsetY, positions);
            barY = panel.getY((byte) 0) + Resources.loadingBarOffsetPercent * panel.getHeight((byte) 0) / 100;
        }
    }

    /**
     * Lays out a selector with a text panel under it. With showSelection, selectionBox must
     * already hold images, which the car, road and travel loaders ensure through
     * showRouteSelector; the box is centered below the title and the text starts under it. Without
     * it, the text starts below Resources.titleHeight and the menu list scrolls from the text's
     * height. Back returns to the game menu (11).
     */
    private void showCarScreen(String title, String[] items, String[] itemsAlt, boolean[] enabled, boolean[] visible, boolean showSelection) {
        int menuY;
        int titleY = (menuY = screenHeight * Resources.titleTopPercent / 100) + menuScreen.getHeaderHeight() + topMargin;
        if (showSelection) {
            // titleY is menuY plus the selector's header height plus topMargin; the frame's left
            // edge is centerX minus half its width.
            int[][] positions = {{centerX - (selectionBox.getDigitWidth((byte) 0) >> 1), titleY}, {0, 0}};
            selectionBox.setPositions(offsetX, offsetY, positions);
            selectionBox.setPosition((byte) 1, selectionBox.getX((byte) 0) + (selectionBox.getDigitWidth((byte) 0) >> 1) - (selectionBox.getDigitWidth((byte) 1) >> 1),
                    selectionBox.getY((byte) 0) + (selectionBox.getHeight((byte) 0) >> 1) - (selectionBox.getHeight((byte) 1) >> 1));
            showListScreen(itemsAlt, "", itemWidth, itemHeight, titleY + selectionBox.getHeight((byte) 0) + topMargin, bottomY, (byte) 2, 2000, true, (int[][]) null);
            boolean[] enabledFlags = {true, true, false, false, true};
            updateMenuButtons(enabledFlags);
            // The menu gets a new array holding the same strings as items.
            String[] itemsCopy = new String[items.length];
            for (byte i = 0; i < itemsCopy.length; i++) {
                itemsCopy[i] = items[i];
            }
            showMenu(-1, menuY, Resources.menuTop, -1, (byte) 0, title, itemsCopy, (byte) 0, true, (byte) 1, (byte) 11, enabledFlags, false, enabled, visible);
            return;
        }
        int menuYAlt;
        int titleYAlt = (menuYAlt = Resources.titleTopPercent * screenHeight / 100) + Resources.titleHeight + topMargin + 2;
        int bottom = bottomY;
        showListScreen(itemsAlt, "", itemWidth, itemHeight, titleYAlt, bottom, (byte) 2, 2000, true, (int[][]) null);
        String[] itemsCopy = new String[items.length];
        for (byte i = 0; i < itemsCopy.length; i++) {
            itemsCopy[i] = items[i];
        }
        boolean[] enabledFlags = {true, true, false, false, false};
        updateMenuButtons(enabledFlags);
        int scrollY = titleYAlt + listScreen.textHeight;
        showMenu(-1, menuY, Resources.menuTop, scrollY, (byte) 0, title, itemsCopy, (byte) 0, true, (byte) 1, (byte) 11, enabledFlags, false, enabled, visible);
    }

    /**
     * Loads a two-image group, the selection frame and items[0], reusing selectionBox when
     * present; other entries of items are not used here.
     */
    private void showRouteSelector(String[] items) {
        String[] imagePaths = {"/i_rejilla_select", items[0]};
        int menuY;
        int titleY = (menuY = screenHeight * Resources.titleTopPercent / 100) + menuScreen.getHeaderHeight() + topMargin;
        if (selectionBox == null) {
            selectionBox = new ItemGroup(imagePaths, (byte[][]) null, (byte) 0, (byte) 0);
        } else {
            selectionBox.load(imagePaths, (byte[][]) null, (byte) 0, (byte) 0);
        }
        // Centers the inner image on the frame: a 100-pixel frame at x 38 and a 60-pixel image
        // give x = 38 + 50 - 30 = 58; y is centered the same way using heights.
        int[][] positions = {{centerX - (selectionBox.getDigitWidth((byte) 0) >> 1), titleY}, {0, 0}};
        selectionBox.setPositions(offsetX, offsetY, positions);
        selectionBox.setPosition((byte) 1, selectionBox.getX((byte) 0) + (selectionBox.getDigitWidth((byte) 0) >> 1) - (selectionBox.getDigitWidth((byte) 1) >> 1),
                selectionBox.getY((byte) 0) + (selectionBox.getHeight((byte) 0) >> 1) - (selectionBox.getHeight((byte) 1) >> 1));
    }

    /**
     * Adds background for flag 0, panel for flag 1 and selectionBox for flag 4 to the menu's
     * sprites; these must have been loaded by updateMenuButtons or showRouteSelector.
     */
    private void attachSprites(boolean[] enabled) {
        for (byte i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                switch (i) {
                    case 0:
                        menuScreen.addSprite(background);
                        break;
                    case 1:
                        menuScreen.addSprite(panel);
                        break;
                    case 4:
                        menuScreen.addSprite(selectionBox);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reuses the one OptionSelector when it exists; backState is the screen back leads to, and a
     * scrollY of -1 leaves the list position to the selector.
     */
    private void showMenu(int menuX, int menuWidth, int menuY, int scrollY, byte titleStyle, String title, String[] items, byte itemStyle, boolean wrap, byte mode,
            byte nextState, boolean[] spritesOn, boolean scrollable, boolean[] visible, boolean[] enabled) {
        if (menuScreen != null) {
            menuScreen.reset(menuX, menuWidth, title, items, titleStyle, itemStyle, buttonImages, wrap, mode, visible, enabled);
        } else {
            menuScreen = new OptionSelector(menuX, menuWidth, title, items, titleStyle, itemStyle, buttonImages, wrap, mode, visible, enabled);
        }
        menuScreen.backState = nextState;
        positionMenu(menuY);
        attachSprites(spritesOn);
        menuScreen.alwaysDraw = false;
        menuScreen.drawBackground = scrollable;
        menuScreen.start();
        if (scrollY != -1) {
            menuScreen.setListY(scrollY, false);
        }
    }

    /**
     * The logo group is created only when no background group exists, as at start; run leaves the
     * splash after 2000 ms.
     */
    private boolean showSplashLogo() {
        String[] logo = {"/Logo2"};
        if (background == null) {
            background = new ItemGroup(logo, (byte[][]) null, (byte) 0, (byte) 0);
            int[][] positions = {{offsetX, offsetY}};
            background.setPositions(offsetX, offsetY, positions);
        }
        timeoutDeadline = System.currentTimeMillis() + 2000L;
        return true;
    }

    /**
     * Shows the first logo centered 8 pixels below the top and the second on the bottom edge, then
     * loads the chosen language. language is not -1 here: the splash sends -1 to the language list
     * first, and without a language file run sets 0.
     */
    private boolean showLoadingScreen() {
        if (background == null) {
            background = new ItemGroup(logoImages, (byte[][]) null, (byte) 0, (byte) 0);
        } else {
            background.load(logoImages, (byte[][]) null, (byte) 0, (byte) 0);
        }
        int[][] positions = {{centerX - (background.getDigitWidth((byte) 0) >> 1), offsetY + 8}, {offsetX, screenHeight - background.getHeight((byte) 1)}};
        background.setPositions(offsetX, offsetY, positions);
        loadLanguage(language);
        // The loading screen lasts 5000 ms; the fade covers its first 2000 ms.
        timeoutDeadline = System.currentTimeMillis() + 5000L;
        splashDeadline = System.currentTimeMillis() + 2000L;
        return true;
    }

    /**
     * withBack is true for the first-run list: it drops background and panel, uses entry 0 and
     * attaches no sprites; from config it uses the current language and back returns to config.
     * That index (mode) goes in the slot where other menus pass their current choice, and it picks
     * the title from Resources.extras.
     */
    private boolean showLanguageMenu(boolean withBack) {
        boolean[] enabled = {true, true, false, false};
        byte mode = language;
        int nextState = 1;
        if (withBack) {
            enabled[0] = false;
            enabled[1] = false;
            updateMenuButtons(enabled);
            mode = 0;
            nextState = -1;
        }
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.labels.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        int titleY = screenHeight * Resources.titleTopPercent / 100;
        int topY = titleY + topMargin;
        int scrollY = Resources.listMinPercent * screenHeight / 100 + topY;
        showMenu(-1, titleY, Resources.menuTop, scrollY, mode, Resources.extras[mode], Resources.labels, (byte) 0, true, (byte) 1, (byte) nextState, enabled, true, visible, enabledCopy);
        return true;
    }

    /**
     * withBack is true right after the loading screen: six bar steps cover loading the background,
     * panel and soft key icons; from config four steps are set and three are taken. The sound
     * setting, 1 for on and 0 for off, is passed as the current choice.
     */
    private boolean showSoundMenu(boolean withBack) {
        int loadSteps;
        if (withBack) {
            loadSteps = 6;
        } else {
            loadSteps = 4;
        }
        startAnimation((byte) loadSteps);
        boolean[] enabled = {true, true, false, false};
        if (withBack) {
            updateMenuButtons(enabled);
            repaintIfVisible();
            backButton = new Sprite2(BACK_ICON_PATH, 1, 1);
            repaintIfVisible();
            okButton = new Sprite2(OK_ICON_PATH, 1, 1);
            repaintIfVisible();
        }
        int selected;
        if (soundPlayer.enabled) {
            selected = 1;
        } else {
            selected = 0;
        }
        int nextState;
        if (withBack) {
            nextState = -1;
        } else {
            nextState = 1;
        }
        repaintIfVisible();
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.soundOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        repaintIfVisible();
        showMenu(-1, -1, Resources.menuTop, -1, (byte) selected, Resources.soundTitle, Resources.soundOptions, (byte) 1, false, (byte) 0, (byte) nextState, enabled, false, visible, enabledCopy);
        repaintIfVisible();
        // Ends the loading bar after a garbage collection and a 200 ms pause.
        pauseAndGc();
        return true;
    }

    /**
     * Clears race and profile objects, restarts the menu tune and shows the main menu; back opens
     * the exit prompt (-4).
     */
    private boolean showMainMenu() {
        startAnimation((byte) 4);
        repaintIfVisible();
        disposeLevel();
        stopMusic();
        playMusic((byte) 0, menuMidis[0]);
        repaintIfVisible();
        boolean[] enabled = {true, true, false, false};
        updateMenuButtons(enabled);
        repaintIfVisible();
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.optionsMenuMain.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        if (!showExtraOption) {
            visible[visible.length - 1] = false;
            enabledCopy[visible.length - 1] = false;
        }
        showMenu(-1, screenHeight * Resources.titleTopPercent / 100, Resources.menuTop, -1, (byte) 0, Resources.gameTitle, Resources.optionsMenuMain, (byte) 1, false, (byte) 0, (byte) -4, enabled, false, visible, enabledCopy);
        repaintIfVisible();
        pauseAndGc();
        return true;
    }

    /**
     * Drops the previous text panel; back returns to the main menu.
     */
    private boolean showHelpMenu() {
        listScreen = null;
        boolean[] enabled = {true, true, false};
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.helpItems.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        showMenu(-1, -1, Resources.menuTop, -1, (byte) 0, Resources.optionsMenuMain[2], Resources.helpItems, (byte) 1, false, (byte) 0, (byte) 0, enabled, false, visible, enabledCopy);
        return true;
    }

    private boolean showConfigMenu() {
        listScreen = null;
        boolean[] enabled = {true, true, false};
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.configOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        if (!canContinue) {
            visible[0] = false;
            enabledCopy[0] = false;
        }
        if (!hasLanguageFile) {
            visible[Resources.configOptions.length - 1] = false;
            enabledCopy[Resources.configOptions.length - 1] = false;
        }
        showMenu(-1, -1, Resources.menuTop, -1, (byte) 0, Resources.configTitle, Resources.configOptions, (byte) 1, false, (byte) 0, (byte) 0, enabled, false, visible, enabledCopy);
        return true;
    }

    /**
     * Passes the current difficulty as the current choice; back returns to config.
     */
    private boolean showDifficultyMenu() {
        boolean[] enabled = {true, true, false};
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.difficultyOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        showMenu(-1, -1, Resources.menuTop, -1, selectedOption, Resources.difficultyTitle, Resources.difficultyOptions, (byte) 1, false, (byte) 0, (byte) 1, enabled, false, visible, enabledCopy);
        return true;
    }

    /**
     * nextState is the screen that opened the prompt, 0 or 19, and becomes the back target; the
     * two sound answers are reused for the question. Coming from a race, menuIndex is reset so run
     * does not request the prompt again when the race resumes.
     */
    private boolean showExitPrompt(byte nextState) {
        stopMusic();
        boolean[] enabled = {true, true, false, false};
        updateMenuButtons(enabled);
        if (nextState == 19) {
            raceController.menuIndex = 0;
        }
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.soundOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        showMenu(-1, -1, Resources.menuTop, -1, (byte) 0, Resources.exitPrompt, Resources.soundOptions, (byte) 1, false, (byte) 0, nextState, enabled, false, visible, enabledCopy);
        return true;
    }

    /**
     * Wipes saved progress, then builds a fresh ranking store and profile screen for entering a
     * name; onNameEntered later moves on to the welcome text.
     */
    private boolean showNewGame() {
        resetGame();
        rankingStore = null;
        profileScreen = null;
        rankingStore = new RankingStore(this);
        backButtonImage = new Sprite2(buttonImages[0], 2, 2);
        // The profile screen reuses the current background image, which must be loaded.
        profileScreen = new GameScreen(rankingStore, background.getImage((byte) 0), backgroundImages[0], backButtonImage);
        int gridState;
        if (hasSavedData) {
            gridState = 8;
        } else {
            gridState = 0;
        }
        rankingStore.idleState = (byte) gridState;
        rankingStore.menu = profileScreen;
        return true;
    }

    /**
     * Builds the profile screen for the help menu's first entry, with the store's state fields set
     * for that mode.
     */
    private boolean showPlayMode() {
        rankingStore = null;
        profileScreen = null;
        rankingStore = new RankingStore(this);
        backButtonImage = new Sprite2(buttonImages[0], 2, 2);
        profileScreen = new GameScreen(rankingStore, background.getImage((byte) 0), backgroundImages[0], backButtonImage);
        rankingStore.menu = profileScreen;
        rankingStore.idleState = 2;
        rankingStore.state = 0;
        rankingStore.targetState = 11;
        return true;
    }

    /**
     * Drops the ranking store and profile screen and unloads the back button image when one was
     * made.
     */
    private void disposeLevel() {
        rankingStore = null;
        profileScreen = null;
        if (backButtonImage != null) {
            backButtonImage.unloadImage();
            backButtonImage = null;
        }
    }

    /**
     * Frees screen objects, restarts the menu tune and makes a new RaceController before
     * restoreState copies saved credits, route, car and slot texts into it. The title shows the
     * route's name and the credits, and the last entry is hidden when the route's special flag is
     * off.
     */
    private boolean showGameMenu() {
        disposeLevel();
        listScreen = null;
        if (selectionBox != null) {
            selectionBox.dispose();
            selectionBox = null;
        }
        stopMusic();
        playMusic((byte) 0, menuMidis[0]);
        raceController = new RaceController(this, (byte) 5, (byte) 20);
        restoreState();
        boolean[] enabled = {true, true, false, false};
        updateMenuButtons(enabled);
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.gameMenuOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        if (!Route.specialFlags[routeIndex]) {
            visible[visible.length - 1] = false;
        }
        String[] items = Resources.gameMenuOptions;
        String[][] labels;
        (labels = new String[1][1])[0][0] = new StringBuffer().append(Resources.travelLabel).append(": ").append(Route.levelNames[0][routeIndex]).append("  ")
                .append(Resources.creditsLabel).append(": ").append(credits).toString();
        showMenu(-1, screenHeight * Resources.titleTopPercent / 100, Resources.menuTop, -1, (byte) 0, labels[0][0], items, (byte) 1, false, (byte) 0, (byte) 0, enabled, false, visible, enabledCopy);
        return true;
    }

    private boolean showContinueMenu() {
        listScreen = null;
        boolean[] enabled = {true, true, false, false};
        boolean[] visible;
        boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.partidaOptions.length]).length];
        for (byte i = 0; i < visible.length; i++) {
            visible[i] = true;
            enabledCopy[i] = true;
        }
        showMenu(-1, -1, Resources.menuTop, -1, (byte) 0, Resources.partidaTitle, Resources.partidaOptions, (byte) 1, false, (byte) 0, (byte) 0, enabled, false, visible, enabledCopy);
        return true;
    }

    /**
     * Shows the car list without the current car; the preview starts at entry 1 when the current
     * car is 0, else at entry 0, the first entry still shown.
     */
    private boolean loadCarScreen() {
        try {
            stopMusic();
            boolean[] enabled;
            boolean[] visible = new boolean[(enabled = new boolean[RaceScreen.names[0].length]).length];
            // The loop runs over RaceScreen.prices but fills arrays sized by RaceScreen.names[0],
            // so prices must not be longer. A car is enabled when credits cover
            // getPrice(selectedOption, i).
            for (byte i = 0; i < RaceScreen.prices.length; i++) {
                if (credits >= RaceScreen.getPrice(selectedOption, i)) {
                    enabled[i] = true;
                }
                visible[i] = true;
            }
            enabled[carType] = false;
            visible[carType] = false;
            byte next = 0;
            if (carType == 0) {
                next = (byte) (carType + 1);
            }
            // The preview box is loaded before showCarScreen, which reads the box's size.
            showRouteSelector(RaceScreen.menuImageNames[next]);
            showCarScreen(Resources.carsTitle, RaceScreen.names[0], RaceScreen.descriptions[0], enabled, visible, true);
            setListItems(RaceScreen.descriptions[menuScreen.selectedIndex], (int[][]) null);
            updateMenuHeight(false);
        } catch (Exception ex) {
            System.out.println("ERROR EN LA CARGA DEL SCREEN CARS");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Shows the three slots of the current route, each enabled when credits cover
     * carCosts[routeIndex * 3 + slot]; on route 1 with 50 credits only slot 0 (48) is enabled, not
     * 52 or 66.
     */
    private boolean loadRoadScreen() {
        try {
            stopMusic();
            showRouteSelector(Route.roadPaths[0]);
            // menuScreen still holds the game menu here, and its selectedIndex picks the first
            // preview.
            showRouteSelector(Route.roadPaths[routeIndex * 3 + menuScreen.selectedIndex]);
            boolean[] enabled;
            boolean[] visible = new boolean[(enabled = new boolean[Route.slotNames[routeIndex].length]).length];
            for (byte i = 0; i < Route.slotNames[routeIndex].length; i++) {
                if (credits >= carCosts[routeIndex * 3 + i]) {
                    enabled[i] = true;
                }
                visible[i] = true;
            }
            showCarScreen(Route.levelNames[0][routeIndex], Route.slotNames[routeIndex], Route.summaries[0], enabled, visible, true);
            setListItems(Route.summaries[routeIndex * 3 + menuScreen.selectedIndex], (int[][]) null);
            updateMenuHeight(false);
        } catch (Exception ex) {
            System.out.println("ERROR EN LA CARGA DEL SCREEN ROAD");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Places the selector list at the smaller of the text's bottom and the space below bottomY,
     * but no higher than Resources.listMinPercent of the screen height. With a text bottom of 120,
     * 28 pixels below bottomY and a minimum of 83, the list goes to 83.
     */
    private void updateMenuHeight(boolean scrollDown) {
        int bottom = bottomY;
        int available = screenHeight - bottom;
        int listHeight = listScreen.getTextBottom();
        int minScroll = Resources.listMinPercent * screenHeight / 100;
        int min;
        int max = Math.max(min = Math.min(listHeight, available), minScroll);
        menuScreen.setListY(max, scrollDown);
    }

    /**
     * Lists every route, each enabled when credits cover its travelCosts entry; the current route
     * is hidden and disabled. With 100 credits routes 0 to 2 (0, 48, 48) are enabled and 3 to 5
     * (144, 144, 528) are not. Route.levelNames[0] must have no more entries than travelCosts.
     */
    private boolean loadTravelScreen() {
        try {
            stopMusic();
            showRouteSelector(Route.mapPath);
            byte count;
            boolean[] enabled;
            boolean[] visible = new boolean[(enabled = new boolean[count = (byte) Route.levelNames[0].length]).length];
            for (byte i = 0; i < count; i++) {
                if (credits >= travelCosts[i]) {
                    enabled[i] = true;
                }
                visible[i] = true;
            }
            enabled[routeIndex] = false;
            visible[routeIndex] = false;
            showCarScreen(Resources.travelLabel, Route.levelNames[0], Route.details[0], enabled, visible, true);
            setListItems(Route.details[menuScreen.selectedIndex], (int[][]) null);
            updateMenuHeight(false);
        } catch (Exception ex) {
            System.out.println("ERROR EN LA CARGA DEL SCREEN TRAVEL");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Marks as unlocked each slot still showing a cost that credits cover; position and unlocked
     * texts are skipped first, so only digit strings reach parseInt. With 50 credits a "48" slot
     * becomes unlocked and "52" stays.
     */
    private void refreshGridText() {
        for (byte row = 0; row < gridText.length; row++) {
            for (byte col = 0; col < gridText[0].length; col++) {
                if (gridText[row][col][1].compareTo("1") != 0 && gridText[row][col][1].compareTo("2") != 0
                        && gridText[row][col][1].compareTo("3") != 0 && gridText[row][col][1].compareTo(Resources.unlockedLabel) != 0) {
                    int parsed = Integer.parseInt(gridText[row][col][1]);
                    if (credits >= parsed) {
                        gridText[row][col][1] = Resources.unlockedLabel;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the slots, then lists the cities with the first row's four lines below; keyPressed
     * rebuilds the lines for other rows. No selection box is used.
     */
    private boolean loadProgressScreen() {
        try {
            stopMusic();
            refreshGridText();
            String[] items;
            int[][] colors = new int[(items = new String[4]).length][3];
            for (byte i = 0; i < gridText[0].length + 1; i++) {
                if (i == 0) {
                    items[i] = Resources.progressHeader;
                    colors[i][0] = -1;
                    colors[i][1] = -1;
                    colors[i][2] = -1;
                } else {
                    if (gridText[0][i - 1][1].compareTo("1") != 0 && gridText[0][i - 1][1].compareTo("2") != 0
                            && gridText[0][i - 1][1].compareTo("3") != 0) {
                        if (gridText[0][i - 1][1].compareTo(Resources.unlockedLabel) != 0) {
                            items[i] = new StringBuffer().append(gridText[0][i - 1][0]).append(Resources.creditsLabel).append(": ")
                                    .append(gridText[0][i - 1][1]).toString();
                        } else {
                            items[i] = new StringBuffer().append(gridText[0][i - 1][0]).append(gridText[0][i - 1][1]).toString();
                        }
                    } else {
                        items[i] = new StringBuffer().append(gridText[0][i - 1][0]).append(Resources.positionLabel).append(": ")
                                .append(gridText[0][i - 1][1]).toString();
                    }
                    colors[i][0] = 255;
                    colors[i][1] = 255;
                    colors[i][2] = 150;
                }
            }
            boolean[] visible;
            boolean[] enabledCopy = new boolean[(visible = new boolean[Resources.cityNames.length]).length];
            for (byte i = 0; i < visible.length; i++) {
                visible[i] = true;
                enabledCopy[i] = true;
            }
            showCarScreen(Resources.gameMenuOptions[2], Resources.cityNames, items, visible, enabledCopy, false);
            setListItems(items, colors);
            updateMenuHeight(false);
        } catch (Exception ex) {
            System.out.println("ERROR EN LA CARGA DEL SCREEN PROGRESS");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Frees every menu, text and image object before the race, advancing the loading bar after
     * each; 5 of its 18 steps are taken here.
     */
    private boolean initStage() {
        try {
            startAnimation((byte) 18);
            if (menuScreen != null) {
                menuScreen.release();
                menuScreen = null;
            }
            repaintIfVisible();
            if (listScreen != null) {
                listScreen.clear();
                listScreen = null;
            }
            repaintIfVisible();
            if (background != null) {
                background.dispose();
                background = null;
            }
            repaintIfVisible();
            if (panel != null) {
                panel.dispose();
                panel = null;
            }
            repaintIfVisible();
            if (selectionBox != null) {
                selectionBox.dispose();
                selectionBox = null;
            }
            repaintIfVisible();
            // previousState is the last of 0, 10, 13, 14 or 19 entered before this change. 14 sets
            // up one car with stage limit 0. 13 sets up 3, 4 or 5 cars for selectedOption 0, 1 or
            // 2, with stage limit 2. Any other value leaves raceController as it was.
            if (previousState == 14) {
                raceController.carCount = 1;
                raceController.gameMode = 0;
                RaceController.setMaxStage((byte) 0);
            } else if (previousState == 13) {
                int stage = 0;
                switch (selectedOption) {
                    case 0:
                        stage = 3;
                        break;
                    case 1:
                        stage = 4;
                        break;
                    case 2:
                        stage = 5;
                        break;
                    default:
                        break;
                }
                raceController.carCount = (byte) stage;
                raceController.gameMode = 1;
                RaceController.setMaxStage((byte) 2);
            }
        } catch (Exception ex) {
            System.out.println("...ERROR INICIALIZANDO GAME...");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Stops the loop and ends the midlet; changeState reaches it only from the exit prompt.
     */
    private boolean exitGame() {
        running = false;
        releaseThread();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        return true;
    }

    /**
     * The welcome text follows name entry; style 0 gives the panel the background image as its
     * icon.
     */
    private boolean showWelcomeTexts() {
        showListScreen(Resources.welcomeTexts, "", itemWidth, itemHeight, buttonAreaY, buttonAreaHeight, (byte) 0, 0, false, (int[][]) null);
        return true;
    }

    private boolean showHelpTexts() {
        showListScreen(Resources.helpTexts, Resources.helpItems[1], itemWidth, itemHeight, buttonAreaY, buttonAreaHeight, (byte) 0, 0, false, (int[][]) null);
        return true;
    }

    /**
     * The about text starts 20 pixels lower than the help text.
     */
    private boolean showAboutTexts() {
        int y = buttonAreaY + 20;
        showListScreen(Resources.aboutTexts, Resources.helpItems[2], itemWidth, itemHeight, y, buttonAreaHeight, (byte) 0, 0, false, (int[][]) null);
        return true;
    }

    /**
     * Builds a new ScrollPanel on every call. Style 0 needs background to hold an image, since its
     * first image becomes the icon; timeout goes to delayMillis and wrap to setAutoScroll.
     */
    private void showListScreen(String[] items, String title, int x, int y, int width, int height, byte style, int timeout, boolean wrap, int[][] colors) {
        listScreen = null;
        listScreen = new ScrollPanel(items, title);
        listScreen.setBounds(x, y, width, height);
        listScreen.setAutoScroll(wrap);
        listScreen.delayMillis = timeout;
        listScreen.layoutLines();
        listScreen.resetScroll();
        listScreen.lineColors = colors;
        if (style == 0) {
            listScreen.setIcon(background.getImage((byte) 0), backgroundImages[0]);
        }
        listScreen.iconMode = style;
    }

    /**
     * Uses the same titleY as showCarScreen and moves the text top below the current selection
     * box.
     */
    private void positionListScreen() {
        int menuY;
        int titleY = (menuY = screenHeight * Resources.titleTopPercent / 100) + menuScreen.getHeaderHeight() + topMargin;
        listScreen.setTop(titleY + selectionBox.getHeight((byte) 0) + topMargin);
    }

    /**
     * Swaps the text of the existing panel and restarts scrolling; colors may be null.
     */
    private void setListItems(String[] items, int[][] colors) {
        listScreen.lines = items;
        listScreen.layoutLines();
        listScreen.resetScroll();
        listScreen.lineColors = colors;
    }

    /**
     * Asks the platform to open Resources.websiteUrl, then ends the midlet.
     */
    private boolean openWebsite() {
        running = false;
        releaseThread();
        try {
            midlet.platformRequest(Resources.websiteUrl);
        } catch (ConnectionNotFoundException ex) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        return true;
    }

    /**
     * Called with the typed name: it is saved to record 3 and the welcome text follows, a move
     * changeState accepts only from state 9.
     */
    public final void onNameEntered(String text) {
        setPlayerName(text);
        nextState = 10;
    }

    public final void disposeBackground() {
        if (background != null) {
            background.dispose();
        }
    }

    /**
     * Moves to newState only when the current state is a listed source for it; each show or load
     * method returns true, so refusal comes from the source check alone. Input is off and painting
     * held back while the method runs, unless it starts the loading bar.
     */
    private void changeState(byte newState) {
        inputEnabled = false;
        needsRepaint = false;
        boolean changed = false;
        switch (newState) {
            case -10:
                if (state == -4) {
                    changed = exitGame();
                }
                break;
            case -4:
                if (state != 19 && state != 0) {
                    break;
                }
                // The prompt receives the current state, 0 or 19, as its back target.
                changed = showExitPrompt(state);
                break;
            case -3:
                if (state == -50) {
                    changed = showSplashLogo();
                }
                break;
            case -2:
                if (state != 17 && state != -3) {
                    break;
                }
                changed = showLoadingScreen();
                break;
            case -1:
            case 6:
                if (state == -2) {
                    changed = showSoundMenu(true);
                    break;
                }
                if (state == 1) {
                    changed = showSoundMenu(false);
                }
                break;
            case 0:
                if (state != -1 && state != -2 && state != 2 && state != 1 && state != -4
                        && state != 4 && state != 19 && state != 9 && state != 8 && state != 11) {
                    break;
                }
                changed = showMainMenu();
                break;
            case 1:
                if (state != 0 && state != 6 && state != 7 && state != 18) {
                    break;
                }
                changed = showConfigMenu();
                break;
            case 2:
                if (state != 0 && state != 3 && state != 12 && state != 5) {
                    break;
                }
                changed = showHelpMenu();
                break;
            case 3:
                if (state == 2) {
                    changed = showHelpTexts();
                }
                break;
            case 4:
                if (state == 0) {
                    changed = openWebsite();
                }
                break;
            case 5:
                if (state == 2) {
                    changed = showAboutTexts();
                }
                break;
            case 7:
                if (state == 1) {
                    changed = showDifficultyMenu();
                }
                break;
            case 8:
                if (state != 0 && state != 9) {
                    break;
                }
                changed = showContinueMenu();
                break;
            case 9:
                if (state != 8 && state != 0) {
                    break;
                }
                changed = showNewGame();
                break;
            case 10:
                if (state == 9) {
                    changed = showWelcomeTexts();
                }
                break;
            case 11:
                if (state != 10 && state != 13 && state != 14 && state != 15 && state != 16
                        && state != 8 && state != 0 && state != 19) {
                    break;
                }
                // The game menu can be reached from the welcome text, each game sub-screen, the
                // continue menu, the main menu and the race.
                changed = showGameMenu();
                break;
            case 12:
                if (state == 2) {
                    changed = showPlayMode();
                }
                break;
            case 13:
                if (state == 11) {
                    changed = loadRoadScreen();
                }
                break;
            case 14:
                if (state == 11) {
                    changed = loadTravelScreen();
                }
                break;
            case 15:
                if (state == 11) {
                    changed = loadProgressScreen();
                }
                break;
            case 16:
                if (state == 11) {
                    changed = loadCarScreen();
                }
                break;
            case 17:
                if (state == -3) {
                    changed = showLanguageMenu(true);
                }
                break;
            case 18:
                if (state == 1) {
                    changed = showLanguageMenu(false);
                }
                break;
            case 19:
                if (state != 9 && state != 10 && state != -4 && state != 13 && state != 0
                        && state != 14) {
                    break;
                }
                // A race can start from the road or travel screen, the profile or welcome screen,
                // the main menu or the exit prompt; initStage sets car counts only when
                // previousState is 13 or 14.
                changed = initStage();
                break;
            default:
                break;
        }
        if (changed) {
            state = newState;
        }
        if (state == 0 || state == 19 || state == 14 || state == 13 || state == 10) {
            previousState = state;
        }
        // Keys and painting resume even when the switch was refused.
        inputEnabled = true;
        needsRepaint = true;
    }

    /**
     * Advances the loading bar one step and paints it at once, since serviceRepaints blocks until
     * paint has run; does nothing when no loading animation is active.
     */
    public final void repaintIfVisible() {
        if (animating) {
            animationStep++;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * barX centers the bar: with barWidth 100 and centerX 88, barX is 38.
     */
    public final void startAnimation(byte total) {
        animating = true;
        animationTotal = total;
        animationStep = 0;
        barX = centerX - (barWidth >> 1);
        needsRepaint = true;
    }

    /**
     * Collects garbage, waits 200 ms and ends the loading animation, so the next paint shows the
     * screen again.
     */
    public static void pauseAndGc() {
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
        animating = false;
    }

    /**
     * Draws into the offscreen image and copies it to the display at 0, 0 with anchor 20, TOP |
     * LEFT in MIDP.
     */
    public final void paint(Graphics graphics) {
        if (!needsRepaint) {
            return;
        }
        try {
            repainting = true;
            if (offscreenGraphics != null) {
                offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (!animating) {
                switch (state) {
                    case -4:
                    case -1:
                        ItemGroup.drawBackground(offscreenGraphics);
                        menuScreen.paint(offscreenGraphics);
                        break;
                    case -3:
                    case -2:
                        // The offscreen image is made once, on the first splash paint, sized to
                        // the smaller of the logo and the canvas; all later states reuse it.
                        if (offscreenGraphics == null && state == -3) {
                            screenWidth = Math.min(background.getDigitWidth((byte) 0), getWidth());
                            screenHeight = Math.min(background.getHeight((byte) 0), getHeight());
                            offscreenImage = Image.createImage(screenWidth, screenHeight);
                            offscreenGraphics = offscreenImage.getGraphics();
                        }
                        // Layout values are recomputed on every splash and loading paint from
                        // percentages in Resources; with screenHeight 208 and topMarginPercent 5,
                        // topMargin is 10.
                        centerX = screenWidth >> 1;
                        centerY = screenHeight >> 1;
                        fullWidth = screenWidth;
                        lineSpacing = 20;
                        offsetX = 0;
                        offsetY = 0;
                        topMargin = Resources.topMarginPercent * screenHeight / 100;
                        bottomY = screenHeight - Resources.bottomMarginPercent * screenHeight / 100;
                        itemWidth = screenWidth * Resources.itemSizePercent / 100;
                        itemHeight = screenWidth * Resources.itemSizePercent / 100;
                        buttonAreaY = screenHeight * Resources.titleTopPercent / 100;
                        buttonAreaHeight = screenHeight * Resources.buttonAreaHeightPercent / 100;
                        Resources.titleHeight = statusBarHeight + screenHeight * Resources.titleHeightPercent / 100;
                        Resources.menuTop = screenHeight * Resources.menuTopPercent / 100;
                        barWidth = Resources.loadingBarWidthPercent * screenWidth / 100;
                        barY = screenHeight - Resources.loadingBarOffsetPercent * screenHeight / 100;
                        // The splash and the loading screen are cleared with different fill
                        // colors, 0 for the loading screen, before the logos are drawn.
                        if (state == -3) {
                            offscreenGraphics.setColor(16777215);
                        } else {
                            offscreenGraphics.setColor(0);
                        }
                        offscreenGraphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
                        background.paint(offscreenGraphics);
                        // Stripes are drawn only during the first 90 percent of the fade and while
                        // fadeLevel is below fadeMax.
                        if (state == -2 && fadeProgress < fadeThreshold && fadeLevel < fadeMax) {
                            ItemGroup.fillStripes(offscreenGraphics, fadeLevel, fadeLevel, fadeLevel);
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 17:
                    case 18:
                        ItemGroup.drawBackground(offscreenGraphics);
                        menuScreen.paint(offscreenGraphics);
                        // Soft key labels: the main menu uses label 7 for back and other menus
                        // label 8; the first-run language list shows none.
                        if (state != 17) {
                            int buttonIndex = 8;
                            if (state == 0) {
                                buttonIndex = 7;
                            }
                            ItemGroup.drawLabel(offscreenGraphics, Resources.softKeyButtons[buttonIndex], (byte) -1, -1, backButton);
                            ItemGroup.drawLabel(offscreenGraphics, Resources.softKeyButtons[6], (byte) 1, -1, okButton);
                        }
                        break;
                    case 3:
                    case 5:
                    case 10:
                        ItemGroup.drawBackground(offscreenGraphics);
                        if (listScreen != null) {
                            listScreen.paint(offscreenGraphics);
                        }
                        ItemGroup.drawLabel(offscreenGraphics, Resources.softKeyButtons[6], (byte) 1, -1, okButton);
                        break;
                    case 9:
                    case 12:
                        if (profileScreen != null) {
                            profileScreen.paint(offscreenGraphics);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        try {
                            ItemGroup.drawBackground(offscreenGraphics);
                            menuScreen.paint(offscreenGraphics);
                            listScreen.paint(offscreenGraphics);
                            ItemGroup.drawLabel(offscreenGraphics, Resources.softKeyButtons[8], (byte) -1, -1, backButton);
                            if (state == 14) {
                                // Markers are barScale percent of the screen in each direction;
                                // the highlighted entry is red, the current route blue and the
                                // rest green.
                                int markerW = barScale * screenWidth / 100;
                                int markerH = barScale * screenHeight / 100;
                                byte selected = menuScreen.selectedIndex;
                                for (byte i = 0; i < 6; i++) {
                                    if (i == selected) {
                                        offscreenGraphics.setColor(255, 0, 0);
                                    } else if (i == routeIndex) {
                                        offscreenGraphics.setColor(0, 0, 255);
                                    } else {
                                        offscreenGraphics.setColor(0, 255, 0);
                                    }
                                    offscreenGraphics.fillArc(markerPositions[i][0] + selectionBox.getX((byte) 1), markerPositions[i][1] + selectionBox.getY((byte) 1), markerW, markerH,
                                            0, 360);
                                }
                            }
                            break;
                        } catch (Exception ex) {
                            System.out.println("ERROR EN PAINT DEL SCREEN ROAD,TRAVEL,CAR,PROGRESS");
                            ex.printStackTrace();
                            break;
                        }
                    case 19:
                        raceController.render(offscreenGraphics);
                        break;
                    default:
                        break;
                }
            } else {
                paintLoadingBar(offscreenGraphics);
            }
            frameCount++;
            if (System.currentTimeMillis() > fpsTimer) {
                frameCount = 0;
            }
            if (frameCount == 0) {
                fpsTimer = System.currentTimeMillis() + 1000L;
            }
            if (offscreenImage == null) {
                return;
            }
            graphics.drawImage(offscreenImage, 0, 0, 20);
            repainting = false;
        } catch (Exception ex) {
            System.out.println("...ERROR PINTANDO GAME...");
            System.out.println(new StringBuffer().append("...ESTADO ACTUAL: ").append(state).toString());
            System.out.println(new StringBuffer().append("...ESTADO SIGUIENTE: ").append(nextState).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Draws the loading bar in the strip from bottomMarginPercent of the height down to the
     * bottom, restoring the caller's clip at the end; background and panel are redrawn first
     * except on the loading screen.
     */
    private void paintLoadingBar(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(offsetX, Resources.bottomMarginPercent * screenHeight / 100, screenWidth, screenHeight - Resources.bottomMarginPercent * screenHeight / 100);
        if (state != -2) {
            if (background != null && background.getImage((byte) 0) != null) {
                background.paint(graphics);
            }
            if (panel != null && panel.getImage((byte) 0) != null) {
                panel.paint(graphics);
            }
        }
        int progressWidth;
        // Filled width is the step percent of barWidth: step 2 of 4 with barWidth 100 gives 50 *
        // 100 / 100 = 50 pixels, drawn as four one-pixel lines, the first and last inset by two
        // pixels and the middle two by one.
        int barFill = (progressWidth = animationStep * 100 / animationTotal) * barWidth / 100;
        int[] colorsA = {102, 102, 102};
        int[] colorsB = {250, 250, 250};
        byte[] flags = {0, 0, 1};
        int lineY = barY + 1;
        graphics.setColor(3385907);
        graphics.fillRect(barX + 2, lineY, barFill - 2, 1);
        graphics.fillRect(barX + 1, lineY + 2, barFill - 1, 1);
        graphics.fillRect(barX + 1, lineY + 4, barFill - 1, 1);
        graphics.fillRect(barX + 2, lineY + 6, barFill - 2, 1);
        colorsA[0] = 180;
        colorsA[1] = 180;
        colorsA[2] = 180;
        colorsB[0] = 120;
        colorsB[1] = 120;
        colorsB[2] = 120;
        flags[0] = 1;
        flags[1] = 1;
        flags[2] = 0;
        // The loading text is placed at centerX, half a font height above the bottom edge.
        fontRenderer.drawPlainString(graphics, Resources.loadingText, centerX, screenHeight - (statusBarHeight >> 1), -1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}

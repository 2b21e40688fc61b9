import javax.microedition.lcdui.Graphics;

/**
 * Renderizador 3D del circuito en vista "fake 3D".
 */
public final class TrackRenderer 
{
    /**
     * Coordenada Y de la base del circuito en pantalla.
     */
    public static final int playHeight = GameScreen.screenHeight-GameScreen.screenHeight * 0/ 100;
    /**
     * Posición X inicial del borde izquierdo de la carretera, en píxeles.
     */
    public static final int horizonY = GameScreen.screenWidth / 2 - 75;
 
    /**
     * Width of the line being laid out; the layout starts at 150 and shrinks by twice strCol for
     * each line.
     */
    private int width = 0;
    /**
     * Left edge x of the line being laid out. horizonY is screenWidth / 2 - 75, so with width 150
     * the base line is centered.
     */
    private int x = horizonY;
    private int rightEdge = x + width;
    /**
     * Y of the line being laid out. It starts at playHeight and moves up by each line's strRow
     * step.
     */
    private int curY = 0;
    /**
     * Track distance from game.getDistance(), refreshed in updateTiming. Curve, slope, object and
     * checkpoint entries are all compared against it.
     */
    private long tim = 0;
    /**
     * deltaTime holds the tim value at the last tick. deltaMSElapsed holds the distance covered
     * between the last two ticks, and the curve and slope hold states add it up against their
     * table durations.
     */
    private long deltaTime = 0;
    private int deltaMSElapsed = 0;
    private static byte noOfLines = 7;
    /**
     * Left and right edge endpoints [x, y] of each line, rebuilt from scratch in buildUpdate.
     */
    private int [][] startPoints = new int[noOfLines][2];
    private int [][] endPoints = new int[noOfLines][2];
    private int [][] currentStartPoints = new int[noOfLines][2];
    private int [][] currentEndPoints = new int[noOfLines][2];
    /**
     * After buildUpdate these start as the same rows as startPoints and endPoints. Rows 1 to 6 are
     * then pointed at the animated points from advanceAnimation, and updateObjects anchors objects
     * on them.
     */
    private int [][] lastStartPoints = new int[noOfLines][2];
    private int [][] lastEndPoints = new int[noOfLines][2];
    /**
     * Snapshots written by copySavedData for the draw methods.
     */
    private int [][] tempEndPoints = new int[noOfLines][2];
    private int [][] tempStartPoints = new int[noOfLines][2];
    private int [][] tempLastStartPoints = new int[noOfLines][2];
    private int [][] tempLastEndPoints = new int[noOfLines][2];
    /**
     * Vertical gap in pixels from line i to line i + 1, shrinking from 30 to 1 so that farther
     * lines pack closer together.
     */
    private int [] strRow = new int[noOfLines];
    private int [] strCol = new int[noOfLines];
    private LineRasterizer line;
    private LineRasterizer line2 = new LineRasterizer();
    /**
     * Rasterized edge points [x, y] per line, filled by computeSegment through line2.interpolate.
     * drawStripe pairs row h of the left and right buffers.
     */
    private int [][][] leftLine = new int[noOfLines][2][2];
    private int [][][] rightLine = new int[noOfLines][2][2];
    private int [][][] tempRightLine = new int[noOfLines][2][2];
    private int [][][] tempLeftLine = new int[noOfLines][2][2];
    private int [][] currentLeftPoint = new int[noOfLines][2];
    private int [][] currentRightPoint = new int[noOfLines][2];
    /**
     * The point each line's animation has reached, chosen by advanceAnimation from stepIndex.
     */
    private int [][] rightPoint = new int[noOfLines][2];
    private int [][] leftPoint = new int[noOfLines][2];
    private int [][][] startSegments = new int[noOfLines][2][2];
    private int [][][] endSegments = new int[noOfLines][2][2];
    /**
     * Point count of each line after its edges are equalized. findSegment and drawStripe treat it
     * as the number of usable rows.
     */
    private byte [] segmentPoints = new byte[noOfLines];
    /**
     * Index of the animated point within each line. It is reset to 0 on each step wrap and pushed
     * forward by stepIncrement as progressStep grows, and drawStripe splits the line's colors at
     * it.
     */
    private int [] stepIndex = new int[noOfLines];
    private int [] tempStepIndex = new int[noOfLines];
    private byte numLines = noOfLines;
    /**
     * Per-line color phase. Even lines start true so that neighbouring lines alternate, and every
     * line flips on each step wrap. drawStripe reads the snapshot copy.
     */
    public boolean [] toggleCount = new boolean[noOfLines];
    public boolean [] tempToggleCount = new boolean[noOfLines];
    /**
     * Updates per line step, set in updateTiming from the speed value; a smaller value moves
     * stripes and objects faster. Several branches also handle the value 1.
     */
    public int linesDivisor = -1;
    private int [] linesFact = new int[noOfLines];
    /**
     * Update counter within the current line step; its wrap to 0 drives the per-line events.
     */
    private int stepCounter = 1;
    private int [] stepIncrement = new int[noOfLines];
    private Sprite2[] trackSprites = null;
    private static byte arraySize = 3;
    /**
     * Screen anchors per object type and slot, with [0] as x and [1] as y. updateObjects derives
     * them from the slot's line and the event's offset; there is one slot per drawn line.
     */
    private int[][][] objectRight = null;
    private int[][][] tempObjectRight = null;
    private int[][][] objectLeft = null;
    private int[][][] tempObjectLeft = null;
    private byte[][] objectTimer = null;
    /**
     * objectAge counts line steps since the type's event started. objectMax is the slot limit of
     * 6, and objectStep is the number of live slots that updateObjects, drawObjects and
     * resetObject iterate.
     */
    private byte[] objectAge = null;
    private byte[] objectMax = null;
    private byte[] objectStep = null;
    /**
     * Horizontal shift added per line from curveStartLine on, so the bend accumulates with
     * distance. It is static, so release resets it for the next instance.
     */
    private static int curveOffset = 0;
    /**
     * Copy of curveOffset taken by copySavedData for drawSky.
     */
    private static int tempCurveOffset = 0;
    private byte curveState = 3;
    private int curveTimer = 0;
    private int curveDelay = 0;
    /**
     * First line that bends; noOfLines means none. In state 0, updateCurves lowers it by one per
     * call down to -1, and from then on every line bends.
     */
    private int curveStartLine = noOfLines;
    private int curveIndex = 0;
    private boolean curvesEnabled = true;
    private boolean curveRight = true;
    /**
     * Per-line change to the vertical steps: steps after slopeStartLine grow by slope and steps
     * before it shrink. It is static like curveOffset and reset in release.
     */
    private static int slope = 0;
    private byte slopeState = 3;
    private int slopeIndex = 0;
    private int slopeTimer = 0;
    private int slopeDelay = 0;
    /**
     * First line of the slope; noOfLines means none. updateSlopes lowers it by one per call but
     * stops at 1.
     */
    private int slopeStartLine = noOfLines;
    private boolean slopesEnabled = true;
    private boolean slopeUp = true;
    /**
     * True on an update where distance has advanced by at least 2 since the last tick. Curve and
     * slope offsets move one unit only on such updates, so they follow distance rather than update
     * rate.
     */
    private boolean tick = false;
    /**
     * Y of the highest visible line edge this frame. It is reset to 500 in buildUpdate and lowered
     * as lines are found above it; the sky, objects, cars and bar are tested against it.
     */
    private int horizonLine = 500;
    /**
     * drawStripe's skip flag for uphill rows. drawGround sets it back to true after each frame.
     */
    private boolean stripeHidden = true;
    private boolean objectHidden = false;
    private boolean[][] objectFlags = null;
    private boolean[][] tempObjectFlags = null;
    /**
     * progressStep is the percent through the current line step, and progress is the percent
     * through all six lines. progressChanged marks a change in progress since the last update.
     */
    private byte progressStep = 0;
    private byte lastProgress;
    private boolean progressChanged = false;
    private Sprite2 backgroundSprite;
    private boolean[] lineVisible = new boolean[noOfLines];
    private RaceGame game = null;
    /**
     * Level tables kept by reference. curveData rows are [start distance, target offset whose sign
     * sets the direction, hold length], and slopeData rows use the same layout for slope.
     */
    private int[][] curveData = null;
    private int[][] slopeData = null;
    /**
     * objectData[type][event] rows: [0] start distance, [1] end distance, [2] side (-1 left, 1
     * right, 0 both), [3] outward offset as a percent of line width, [4] nonzero to test the
     * player's position, and [5] equal to 1 to draw type 4 as animated frames.
     */
    private int[][][] objectData = null;
    /**
     * objectEvent is the next event index per type, so objectEvent - 1 is the event in progress
     * once one has started.
     */
    private int[] objectEvent = null;
    private byte[] objectMode = null;
    /**
     * Number of frame steps per line step. An object frame at levelCount or above is not shown,
     * and frames count down from it.
     */
    private byte levelCount = 7;
    private byte[][] objectFrames = null;
    private byte[][] tempObjectFrames;
    private byte lineStep = 0;
    private byte progress = 0;
    /**
     * frameStepPending marks frame steps not yet reached in the current cycle, and frameStepDone
     * marks those already acted on, so each step fires once per cycle.
     */
    private boolean[] frameStepDone = new boolean[levelCount];
    private boolean[] frameStepPending = new boolean[levelCount];
    private byte[] drawOrder = new byte[noOfLines-1];
    private byte[] tempDrawOrder = new byte[noOfLines-1];
    /**
     * Working colors for a stripe, refilled from groundBase and roadBase for each line. The B
     * variants are colorDelta higher on each channel.
     */
    private int[] groundColorA = {10,0,0};
    private int[] groundColorB = {30,0,0};
    private int[] roadColorA = {0,0,0};
    private int[] roadColorB = {20,20,20};
    private int[] groundBase = {10,0,0,0,0,0};
    private int[] roadBase = {0,0,0,0,0,0};
    private static int colorDelta = 2;
    /**
     * Edge line color in entries 0 to 2 and center mark color in entries 3 to 5.
     */
    private int[] lineColors = {10,0,0,0,0,0};
    /**
     * Per car: targets holds the lateral percent of road width in [0], carPositions the computed
     * screen [x, y], carOffsets that percent converted to pixels, and carSegments the [line,
     * point] found by findSegment.
     */
    private int[][] targets = null;
    private int[][] carPositions = null;
    private int[] carOffsets = null;
    private byte carCount = 0;
    private long[] carDistances = null;
    private int[][] carSegments = null;
    /**
     * carInView is set by updateOpponents and copied to tempCarInView, which isHidden returns.
     */
    private boolean[] carInView = null;
    private boolean[] tempCarInView = null;
    /**
     * These are the distance units per line when mapping checkpoints (50) and cars (15) onto the
     * six drawn lines, so checkpointRange is 300 and carRange is 90.
     */
    private static byte checkpointSpacing = 50;
    private static byte carSpacing = 15;
    public static int checkpointRange = (noOfLines - 1) * checkpointSpacing;
    public static int carRange = (noOfLines - 1) * carSpacing;
    /**
     * Player's lateral offset from the game, added to every line's x so that the road slides
     * sideways.
     */
    private int laneShift = 0;
    private int stripeOffset = 0;
    public static byte curvePerStep = 1;
    public static byte maxCurve = 20;
    private byte barCount = 1;
    /**
     * Checkpoint distances: entry 0 is 80 and the rest are the constructor's times. Entry 1 also
     * sets how far curve and slope start distances move for each trackRepeat.
     */
    private int[] checkpointTimes = null;
    /**
     * Object types below this index are raised by their frame height so they stand on their
     * anchor. Type roadsideTypes - 1 is tiled out to the screen edges in drawObjects.
     */
    private byte roadsideTypes = 6;
    /**
     * Bar geometry: barLeft and barRight are the bar's ends on the road, and barVisible records
     * whether its line is visible. The percent arrays place each end from the left edge as a
     * percent of road width.
     */
    private int[][] barSegments = null;
    private int[][] barLeft = null;
    private int[][] barRight = null;
    private boolean[] barVisible = null;
    private int[][] barLeftPercent = null;
    private int[][] barRightPercent = null;
    /**
     * Porcentaje del alto de pantalla para la elevación máxima de la barra
     * indicadora.
     */
    public static byte obj1Spacing = 32;
    /**
     * Porcentaje del alto de pantalla para el alto máximo de la barra
     * indicadora.
     */
    public static byte obj2Spacing = 10;
    private static final int maxBarLift = GameScreen.screenHeight * obj1Spacing / 100;
    private static final int maxBarHeight = GameScreen.screenHeight * obj2Spacing / 100;
    /**
     * Post height above the road for each bar, written by findSegment and updateIndicators; 0
     * means drawBars skips the bar.
     */
    private int[] barLift = null;
    private byte[] barTypes = null;
    public byte barHeight = 0;
    /**
     * Makes the first updateFrame use 1 in place of the lap count, so stepping runs on the first
     * frame.
     */
    private boolean callOnce = true;
    /**
     * Count of completed passes through curveData, raised by finishCurve. At 3, curves stop, and
     * slopes stop at their next finish.
     */
    private byte trackRepeat = 0;
    /**
     * Blue channel of the sky gradient's top and bottom colors, rolled in onTrack.
     */
    private int skyTopBlue = 0;
    private int skyBottomBlue = 0;
    /**
     * Curve warning flags set by updateCurves. While either is set, toggleBlink makes the
     * indicator blink.
     */
    private boolean rightBendWarning = false;
    private boolean leftBendWarning = false;
    public String indicatorPath = "/obj_ind";
    public Sprite2 indicatorSprite = null;
    public boolean blinkOn = false;
    private long blinkTime = 0;
    private byte particleLimit = 20;
    /**
     * Once a checkpoint is reached, the bar targets game.checkpoint + 1 in place of entry 0.
     */
    private boolean checkpointPassed = false;
    /**
     * Number of particles currently moved and drawn. updateIntensity raises and lowers it, and
     * updateWeather brings it back into range.
     */
    private static byte particleCount = 0;
    /**
     * Particle [x, y] pairs, each with its own speed. Particles start 15 px above the top and
     * restart there after leaving the bottom.
     */
    private int particles[][] = new int[50][2];
    private byte particleSpeed[] = new byte[particles.length];
    /**
     * Sideways drift added to every particle per update and used as the slant of rain streaks.
     */
    private byte wind = 0;
    private byte particleSizePercent = 2;
    private byte particleWidth = 0;
    private byte particleHeight = 0;
    private boolean snowing = false;
    private boolean raining = false;
    /**
     * weatherPhase is -1 until weatherStart and then alternates between 0 and 1. nextWeatherPhase
     * is the value that setWeatherPhase applies at the end of updateWeather.
     */
    private byte weatherPhase = -1;
    private byte nextWeatherPhase = -1;
    /**
     * Wall-clock times in milliseconds from System.currentTimeMillis: the weather start, the end
     * of each phase, the next lightning, the next intensity change and the end of the current
     * intensity spell.
     */
    private long weatherStart = 0;
    private long phaseAEnd = 0;
    private long phaseBEnd = 0;
    private long nextFlash = 0;
    private long intensityTimer = 0;
    private long intensityEnd = 0;
    private boolean intensityRising = false;
    /**
     * flash is a pending lightning frame. longFlashGap selects where it shows: drawSky after a
     * long gap, or drawGround for a quick one.
     */
    private boolean flash = false;
    private boolean longFlashGap = false;

    /**
     * Sets up the buffers and the resting road shape. game must already report carCount, and times
     * fills checkpointTimes from index 1 on.
     */
    public TrackRenderer(RaceGame game, int[] times)
    {
        leftLine[0] = new int[1][2];
        leftLine[1] = new int[50][2];
        leftLine[2] = new int[40][2];
        leftLine[3] = new int[35][2];
        leftLine[4] = new int[30][2];
        leftLine[5] = new int[26][2];
        leftLine[6] = new int[24][2];

        rightLine[0] = new int[1][2];
        rightLine[1] = new int[50][2];
        rightLine[2] = new int[40][2];
        rightLine[3] = new int[35][2];
        rightLine[4] = new int[30][2];
        rightLine[5] = new int[26][2];
        rightLine[6] = new int[24][2];

        tempLeftLine[0] = new int[1][2];
        tempLeftLine[1] = new int[50][2];
        tempLeftLine[2] = new int[40][2];
        tempLeftLine[3] = new int[35][2];
        tempLeftLine[4] = new int[30][2];
        tempLeftLine[5] = new int[26][2];
        tempLeftLine[6] = new int[24][2];

        tempRightLine[0] = new int[1][2];
        tempRightLine[1] = new int[50][2];
        tempRightLine[2] = new int[40][2];
        tempRightLine[3] = new int[35][2];
        tempRightLine[4] = new int[30][2];
        tempRightLine[5] = new int[26][2];
        tempRightLine[6] = new int[24][2];

        tim = 0;

        line = new LineRasterizer();
        strRow[0] = 30;
        strRow[1] = 20;
        strRow[2] = 15;
        strRow[3] = 10;
        strRow[4] = 5;
        strRow[5] = 3;
        strRow[6] = 1;
        strCol[0] = 25;
        strCol[1] = 15;
        strCol[2] = 10;
        strCol[3] = 8;
        strCol[4] = 6;
        strCol[5] = 4;
        strCol[6] = 2;
        
        lineVisible[0] = true;

        this.game = game;

        checkpointTimes = new int[times.length + 1];
        // Entry 0 is a fixed first checkpoint at distance 80.
        checkpointTimes[0] = 80;
        for(byte j = 0; j < checkpointTimes.length-1; j++)
            checkpointTimes[j+1] = times[j];
        
        carCount = this.game.carCount;
        carDistances = new long[carCount];
        carSegments = new int[carCount][2];
        carPositions = new int[carCount][2];
        targets = new int[carCount][2];
        carOffsets = new int[carCount];
        carInView = new boolean[carCount];
        tempCarInView = new boolean[carCount];

        barSegments = new int[barCount][2];
        barLeft = new int[barCount][4];
        barRight = new int[barCount][4];
        barVisible = new boolean[barCount];
        barLift = new int[2];
        barTypes = new byte[barCount];
        // The bar reaches 10 percent of the road width beyond each edge.
        barTypes[0] = 0;
        barLeftPercent = new int[barCount][2];
        barLeftPercent[0][0] = -10;
        barLeftPercent[0][1] = 0;
        barRightPercent = new int[barCount][2];
        barRightPercent[0][0] = 110;
        barRightPercent[0][1] = 0;

        for (byte i = 0; i < noOfLines; i++)
        {
            boolean fT = false;

            if (i % 2 == 0)
                fT = true;
            
            toggleCount[i] = fT;
            tempToggleCount[i] = fT;
            linesFact[i] = 1;
        }

        x = horizonY;
        rightEdge = 0;
        width = 150;
        curY = playHeight;
        rightEdge = x + width;
        
        for (int i = 0; i < noOfLines; i++)
        {
            startPoints[i][0] = x+laneShift;
            startPoints[i][1] = curY;
            endPoints[i][0] = rightEdge+laneShift;
            endPoints[i][1] = curY;

            if (i > slopeStartLine)
                curY -= strRow[i] - slope;
            else if (i == slopeStartLine)
                curY -= strRow[i];
            else
                curY -= strRow[i] + slope;

            if (i >= curveStartLine)
                x += strCol[i] + curveOffset;
            else
                x += strCol[i];
            
            width -= strCol[i] * 2;
            rightEdge = x + width;
        }
    }

    /**
     * Carga las curvas, pendientes y objetos laterales del circuito.
     * @param curves tabla de curvas.
     * @param slopes tabla de pendientes.
     * @param objects tabla de objetos por tipo.
     */
    public final void onTrack(int[][] curves, int[][] slopes, int[][][] objects) 
    {
        lineVisible[0] = true;
        // arraySize becomes the object type count. loadSprites and every object loop rely on it,
        // so loadSprites must come after this call.
        arraySize = (byte)objects.length;
        objectEvent = new int[arraySize];
        objectAge = new byte[arraySize];
        objectMax = new byte[arraySize];
        objectStep = new byte[arraySize];
        objectMode = new byte[arraySize];
        objectRight = new int[arraySize][noOfLines - 1][3];
        tempObjectRight = new int[arraySize][noOfLines - 1][3];
        objectLeft = new int[arraySize][noOfLines - 1][3];
        tempObjectLeft = new int[arraySize][noOfLines - 1][3];
        objectTimer = new byte[arraySize][noOfLines - 1];
        objectFlags = new boolean[arraySize][noOfLines - 1];
        tempObjectFlags = new boolean[arraySize][noOfLines];
        objectFrames = new byte[arraySize][noOfLines - 1];
        tempObjectFrames = new byte[arraySize][noOfLines - 1];
        
        for (byte i = 0; i < levelCount; i++)
            frameStepPending[i] = true;

        for (byte i = 0; i < arraySize; i++)
        {
            objectAge[i] = 0;
            objectMax[i] = (byte)(noOfLines-1);
            objectStep[i] = 1;
            for (byte i2 = 0; i2 < (byte)(noOfLines - 1); i2++)
            {
                objectFlags[i][i2] = false;
                objectTimer[i][i2] = (byte)(noOfLines-1);
                
                if (i2 < noOfLines-1)
                {
                    objectFrames[i][i2] = levelCount;
                    tempObjectFrames[i][i2] = levelCount;
                }
            }
            objectMode[i] = 3;
        }

        // The new arrays are replaced by the caller's tables right after, so the tables are
        // shared, not copied. curves and slopes need at least one row, or reading row 0's length
        // throws.
        curveData = new int[curves.length][curves[0].length];
        slopeData = new int[slopes.length][slopes[0].length];

        curveData = curves;
        slopeData = slopes;
        objectData = objects;

        // Sky blues for clear weather; snow or rain enabled earlier swap in darker ranges.
        skyTopBlue = Randomizer.randomInRange(0, 150);
        skyBottomBlue = Randomizer.randomInRange(152, 255);
        
        if (snowing || raining)
        {
            skyTopBlue = Randomizer.randomInRange(0, 20);
            skyBottomBlue = Randomizer.randomInRange(20, 100);
        }

        // Centers the curve indicator horizontally, just below RaceGame.screenGap.
        indicatorSprite = new Sprite2(indicatorPath, 2, 2);
        indicatorSprite.x = (GameScreen.centerX) - (indicatorSprite.frameWidth >> 1);
        indicatorSprite.y = RaceGame.screenGap + 2;

        particleCount = 0;

        // Snow uses round flakes 2 percent of the screen width across, falling 1 to 10 px per
        // update, with a wind of -3 to 3.
        if (snowing)
        {
            particleSizePercent = 2;
            particleWidth = (byte)((GameScreen.screenWidth * particleSizePercent / 100));
            particleHeight = (byte)((GameScreen.screenWidth * particleSizePercent / 100));
            for (int i = 0; i < particleSpeed.length; i++)
            {
                particleSpeed[i] = (byte) Randomizer.randomInRange(1, 10);
                particles[i][0] = Randomizer.randomInRange(GameScreen.viewLeft - wind, GameScreen.screenWidth + wind);
                particles[i][1] = -15;
            }
            wind = (byte)Randomizer.randomInRange(-3, 3);
        }
        else if (raining)
        {
            // Rain uses streaks 1 percent of the screen width wide and three times that tall,
            // falling 30 to 50 px per update, with a wind of -1 to 1.
            particleSizePercent = 1;
            particleWidth = (byte)((GameScreen.screenWidth * particleSizePercent / 100));
            particleHeight = (byte)((GameScreen.screenWidth * (particleSizePercent * 3) / 100));
            for (int i = 0; i < particleSpeed.length; i++)
            {
                particleSpeed[i] = (byte) Randomizer.randomInRange(30, 50);
                particles[i][0] = Randomizer.randomInRange(GameScreen.viewLeft - wind, GameScreen.screenWidth + wind);
                particles[i][1] = -15;
            }
            wind = (byte)Randomizer.randomInRange(-1, 1);
        }

        flash = false;

        // A roll above 20 schedules the next lightning 5 to 15 s out; otherwise a quick one comes
        // 80 to 120 ms out.
        if (Randomizer.randomInRange(0, 100) > 20)
        {
            nextFlash = System.currentTimeMillis() + Randomizer.randomInRange(5,15) * 1000;
            longFlashGap = true;
        }
        else
        {
            nextFlash = System.currentTimeMillis() + Randomizer.randomInRange(80, 120);
            longFlashGap = false;
        }

        // Weather begins 0 to 35 s after loading. The first intensity spell rises only on a roll
        // above 40.
        weatherStart = System.currentTimeMillis() + Randomizer.randomInRange(0, 35) * 1000;

        scheduleIntensity((byte)40);

    }

    private void setWeatherPhase(byte phase)
    {

        // Only phases 0 and 1 have start actions; any other value leaves weatherPhase unchanged.
        boolean changed = false;
        switch (phase)
        {
            case 0:
                changed = startPhaseA();
                break;
            case 1:
                changed = startPhaseB();
                break;
            default:
                break;
        }

        if (changed)
            weatherPhase = phase;

    }

    /**
     * Phase A lasts 15 to 35 s and opens a spell that rises only on a roll above 80.
     */
    private boolean startPhaseA()
    {

        phaseAEnd = System.currentTimeMillis() + Randomizer.randomInRange(15,35) * 1000;
        scheduleIntensity((byte)80);

        return true;

    }

    /**
     * Phase B lasts 15 to 35 s and opens a spell that rises on a roll above 30.
     */
    private boolean startPhaseB()
    {
        phaseBEnd = System.currentTimeMillis() + Randomizer.randomInRange(15, 35) * 1000;
        scheduleIntensity((byte)30);

        return true;

    }

    /**
     * Programa el siguiente tramo de intensidad del clima; la intensidad sube
     * cuando el valor aleatorio supera el umbral dado.
     */
    private void scheduleIntensity(byte threshold)
    {

        // A spell lasts 4 to 6 s, and particleCount changes at most once per 200 to 400 ms within
        // it. Each spell also nudges wind by -1 to 1.
        intensityEnd = System.currentTimeMillis() + Randomizer.randomInRange(4, 6) * 1000;
        intensityTimer = System.currentTimeMillis() + Randomizer.randomInRange(200, 400);
        wind += (byte)Randomizer.randomInRange(-1, 1);
        if (Randomizer.randomInRange(0, 100) > threshold)
            intensityRising = true;
        else
            intensityRising = false;
    }
    
    /**
     * Both enableSnow and enableRain must be called before onTrack, which reads these flags to set
     * the sky and particles.
     */
    public final void enableSnow()
    {
        snowing = true;
    }
    
    public final void enableRain()
    {
        raining = true;
    }

    /**
     * @param ground colores base del suelo.
     * @param road colores base de la carretera.
     * @param lines colores de los bordes y las marcas de la carretera.
     */
    public final void setStripeColors(int[] ground, int[] road, int[] lines) 
    {
        // The arrays are kept by reference. ground and road need three channel values and lines
        // needs six, as drawGround and drawStripe read them.
        groundBase = ground;
        roadBase = road;
        lineColors = lines;
    }

    /**
     * @param nameA rutas de las imágenes de los objetos; la última es el fondo.
     */
    public final void loadSprites(String[] nameA) 
    {
        // One sprite per object type. nameA needs arraySize + 1 paths, because the entry after the
        // last type loads backgroundSprite. Type 4 gets noOfLines frames for its animated variant;
        // the others get one.
        trackSprites = new Sprite2[arraySize];
        
        for (byte i = 0; i < arraySize; i++)
        {
            if (i == arraySize - 1)
            {
                trackSprites[i] = new Sprite2(nameA[i], 1, 1);
                backgroundSprite = new Sprite2(nameA[i+1], 1, 1);
            }
            else
            {
                byte cnt = 1;
                byte fIh = 1;
                if (i == 4)
                {
                    cnt = noOfLines;
                    fIh = noOfLines;
                }
                trackSprites[i] = new Sprite2(nameA[i], cnt, fIh);

            }
        }

    }

    public final void release()
    {

        // Pauses and requests a collection before dropping references; an interrupted sleep is
        // ignored.
        try
        {
            Thread.sleep(100);
        }
        catch (Exception ex)
        {
        }
        
        System.gc();

        slopeData = null;
        curveData = null;
        objectData = null;
        
        lastStartPoints = null;
        lastEndPoints = null;
        tempEndPoints = null;
        tempStartPoints = null;
        tempLastStartPoints = null;
        tempLastEndPoints = null;
        strCol = null;
        strRow = null;
        objectFlags = null;
        tempObjectFrames = null;
        objectFrames = null;
        objectMax = null;
        objectStep = null;
        objectAge = null;
        objectTimer = null;
        
        if (backgroundSprite != null)
        {
            backgroundSprite.unloadImage();
            backgroundSprite = null;
        }
        
        if (trackSprites != null)
        {
            for (byte i = 0; i < trackSprites.length; i++)
                trackSprites[i].unloadImage();
            trackSprites = null;
        }
        
        if (indicatorSprite != null)
        {
            indicatorSprite.unloadImage();
            indicatorSprite = null;
        }

        leftLine = null;
        rightLine = null;
        tempRightLine = null;
        tempLeftLine = null;
        currentLeftPoint = null;
        rightPoint = null;
        
        // These are static and outlive the instance, so they are reset for the next track.
        slope = 0;
        curveOffset = 0;
        tempCurveOffset = 0;
    }

    /**
     * Stores a car's lateral percent and y directly, without recomputing its screen x.
     */
    public final void setTarget(byte cH, int x80, int y) 
    {
        targets[cH][0] = x80;
        targets[cH][1] = y;
    }

    public final int getTargetX(byte cH) 
    {
        return targets[cH][0];
    }

    /**
     * Fija la posición lateral de un coche como porcentaje del ancho de la
     * carretera en su tramo actual.
     */
    public final void setTargetPercent(byte cH, int x80) 
    {
        // Worked: a segment point with left x 100, right x 150 and a target of 40 gives 40 * 50 /
        // 100 = 20, so the car's x becomes 120. carSegments comes from the last updateOpponents.
        targets[cH][0] = x80;
        int diff = rightLine[carSegments[cH][0]][carSegments[cH][1]][0] - leftLine[carSegments[cH][0]][carSegments[cH][1]][0];
        int xx80 = (targets[cH][0] * diff) / 100;
        carPositions[cH][0] = (leftLine[carSegments[cH][0]][carSegments[cH][1]][0]) + xx80;
    }

    /**
     * Works like setTargetPercent, but adds to the stored percent before converting.
     */
    public final void addTargetPercent(byte cH, int x80) 
    {
        targets[cH][0] += x80;
        int diff = rightLine[carSegments[cH][0]][carSegments[cH][1]][0] - leftLine[carSegments[cH][0]][carSegments[cH][1]][0];
        int xx80 = (targets[cH][0] * diff) / 100;
        carPositions[cH][0] = (leftLine[carSegments[cH][0]][carSegments[cH][1]][0]) + xx80;
    }

    /**
     * Returns the live offset, not the snapshot that drawSky uses.
     */
    public static int getLaneOffset() 
    {
        return curveOffset;
    }
    
    /**
     * Estados de curva: 3 recta, 0 entrando, 1 manteniendo, 2 saliendo.
     */
    private void setCurveState(byte state)
    {
        // Moves only along 3, 0, 1, 2, 3; a request out of that order leaves curveState as it is.
        boolean ss = false;
     
        switch (state)
        {
            case 0:
                if (curveState == 3)
                    ss = enterCurve();
                break;
            case 1:
                if (curveState == 0)
                    ss = holdCurve();
                break;
            case 2:
                if (curveState == 1)
                    ss = leaveCurve();
                break;
            case 3:
                if (curveState == 2)
                    ss = finishCurve();
                break;
            default:
                break;
        }
        
        if (ss)
            curveState = state;
    }

    /**
     * The enter, hold and leave steps always allow the change; of the four curve steps, only
     * finishCurve does any work.
     */
    private static boolean enterCurve()
    {
        return true;
    }

    private static boolean holdCurve()
    {
        return true;
    }

    private static boolean leaveCurve()
    {
        return true;
    }

    /**
     * Pasa a la siguiente curva; tras tres vueltas a la tabla se desactivan.
     */
    private boolean finishCurve()
    {
        // Advances to the next curve row. Worked with 4 rows: after row 3, curveIndex reaches 4,
        // wraps to 0 and trackRepeat rises. The third wrap leaves trackRepeat at 3 and turns
        // curves off.
        if (curveIndex < curveData.length)
            curveIndex++;

        if (curveIndex == curveData.length)
        {
            if (trackRepeat >= 3)
                curveIndex--;
            else
                curveIndex = 0;
            trackRepeat++;
        }

        if (trackRepeat >= 3)
            curvesEnabled = false;

        // The next curve again starts with no bent line.
        curveStartLine = noOfLines;
        return true;
    }

    /**
     * Estados de pendiente: 3 llano, 0 entrando, 1 manteniendo, 2 saliendo.
     */
    private void setSlopeState(byte state)
    {
        // Same ordering rule as setCurveState, applied to slopeState.
        boolean ss = false;
        
        switch (state)
        {
            case 0:
                if (slopeState == 3)
                    ss = enterSlope();
                break;
            case 1:
                if (slopeState == 0)
                    ss = holdSlope();
                break;
            case 2:
                if (slopeState == 1)
                    ss = leaveSlope();
                break;
            case 3:
                if (slopeState == 2)
                    ss = finishSlope();
                break;
            default:
                break;
        }
        
        if (ss)
            slopeState = state;
    }
    
    private static boolean enterSlope()
    {       
        return true;
    }

    private static boolean holdSlope()
    {
        return true;
    }

    private static boolean leaveSlope()
    {
        return true;
    }

    private boolean finishSlope()
    {
        // Unlike finishCurve, this does not raise trackRepeat; it reads the count that finishCurve
        // keeps. Slopes therefore stop at the first slope finish after the third curve wrap.
        if (slopeIndex < slopeData.length)
            slopeIndex++;

        if (slopeIndex == slopeData.length)
        {
            if (trackRepeat >= 3)
                slopeIndex--;
            else
                slopeIndex = 0;
        }

        if (trackRepeat >= 3)
            slopesEnabled = false;

        slopeStartLine = noOfLines;
        return true;
    }

    /**
     * Modos de objeto: 3 inactivo, 0 apareciendo, 1 activo, 2 retirándose.
     */
    private void setObjectMode(byte cC, byte mode)
    {
        // Only the forward moves 3, 0, 1, 2, 3 are applied; other requests leave the mode
        // unchanged.
        boolean ss = false;
        
        switch (mode)
        {
            case 0:
                if (objectMode[cC] == 3)
                    ss = startObject(cC);
                break;
            case 1:
                if (objectMode[cC] == 0)
                    ss = holdObject(cC);
                break;
            case 2:
                if (objectMode[cC] == 1)
                    ss = leaveObject();
                break;
            case 3:
                if (objectMode[cC] == 2)
                    ss = resetObject(cC);
                break;
            default:
                break;
        }
        
        if (ss)
            objectMode[cC] = mode;
    }

    private boolean startObject(byte cC)
    {
        // Starting an event moves on to the next event row, so from here on objectEvent - 1
        // indexes the running event.
        objectEvent[cC]++;
        return true;
    }

    private boolean holdObject(byte cC)
    {
        // Holding makes all six slots live.
        objectStep[cC] = objectMax[cC];
        return true;
    }

    private static boolean leaveObject()
    {
        return true;
    }

    private boolean resetObject(byte cC)
    {
        objectAge[cC] = 0;

        // Fuera de pantalla
        for (byte j = (byte)(objectStep[cC] - 1); j >= 0; j--)
        {
            objectRight[cC][j][1] = 330;
            objectLeft[cC][j][1] = 330;
        }

        for (byte j = 0; j < (byte)(noOfLines - 1); j++)
        {
            objectFlags[cC][j] = false;
            objectTimer[cC][j] = (byte)(noOfLines - 1);
            if (j < noOfLines - 1)
                objectFrames[cC][j] = levelCount;
        }
        return true;
    }

    private void updateWeather()
    {
        System.currentTimeMillis();

        // When lightning is due, a flash is queued and the next one is rolled the same way as in
        // onTrack.
        if (System.currentTimeMillis() > nextFlash)
        {
            flash = true;
            if (Randomizer.randomInRange(0, 100) > 20)
            {
                nextFlash = System.currentTimeMillis() + Randomizer.randomInRange(5,15) * 1000;
                longFlashGap = true;
            }
            else
            {
                nextFlash = System.currentTimeMillis() + Randomizer.randomInRange(80,120);
                longFlashGap = false;
            }
        }

        // Phase changes are only requested here; setWeatherPhase applies them at the end of this
        // method.
        switch (weatherPhase)
        {
            case -1:
                if (System.currentTimeMillis() > weatherStart) 
                    nextWeatherPhase = 0;
                break;
            case 0:
                if (System.currentTimeMillis() > phaseAEnd)
                    nextWeatherPhase = 1;
                updateIntensity();
                break;
            case 1:
                if (System.currentTimeMillis() > phaseBEnd)
                    nextWeatherPhase = 0;
                updateIntensity();
                break;
            default:
                break;
        }

        // updateIntensity can push the count below 0. That case resets every particle to the top
        // and starts again from none.
        if(particleCount < 0)
        {
            for(byte i = 0; i < particles.length; i++)
            {
                particles[i][1] = -15;
                particles[i][0] = Randomizer.randomInRange(GameScreen.viewLeft - wind, GameScreen.screenWidth + wind);
            }
            particleCount = 0;
        }
        
        // A count above the array length is brought back to one below it.
        if(particleCount > particles.length)
        {
            particleCount = (byte)(particles.length-1);
        }

        // Each live particle falls by its speed and drifts by wind. One that passes the bottom
        // restarts above the top with a new random x and a new speed.
        for (byte i = 0; i < particleCount; i++)
        {
            particles[i][1] += particleSpeed[i];
            particles[i][0] += wind;
            if (particles[i][1] > GameScreen.screenHeight)
            {
                particles[i][1] = -15;
                particles[i][0] = Randomizer.randomInRange(GameScreen.viewLeft - wind, GameScreen.screenWidth + wind);
                if(snowing)
                    particleSpeed[i] = (byte)Randomizer.randomInRange(1, 10);
                else if(raining)
                    particleSpeed[i] = (byte)Randomizer.randomInRange(30, 50);
            }
        }
        
        if (nextWeatherPhase != weatherPhase)
        {
            setWeatherPhase(nextWeatherPhase);
        }

    }

    private void updateIntensity()
    {
        // Acts only inside the current spell and once the next change time has passed. Each change
        // adds or removes 0 or 1 particles, depending on intensityRising.
        if (System.currentTimeMillis() <= intensityEnd && System.currentTimeMillis() > intensityTimer)
        {
            if (intensityRising)
                particleCount += Randomizer.randomInRange(0, 1);
            else
                particleCount -= Randomizer.randomInRange(0, 1);

            intensityTimer = System.currentTimeMillis() + Randomizer.randomInRange(200, 400);
        }
    }

    /**
     * Actualiza los parámetros para dibujar un nuevo frame con la animación en
     * dependencia del estado del circuito y los objetos.
     */
    public final void updateFrame() 
    {
        System.currentTimeMillis();
        
        // The lap count from the game, forced to 1 on the first update, is the value that
        // updateTiming, buildUpdate and updateObjects take as speed.
        int raceP = game.getLapCount();
        
        if (callOnce)
            raceP = 1;

        if (snowing || raining)
            updateWeather();

        // The order matters. Timing sets tick and the step counters, and curves and slopes set the
        // offsets that buildUpdate uses. buildUpdate fills the line points and visibility that
        // objects, cars and the bar read, and copySavedData snapshots everything last for drawing.
        updateTiming(raceP);
        updateCurves();
        updateSlopes();
        buildUpdate(raceP);
        updateObjects(raceP);
        
        if (carCount > 0)
            updateOpponents();
        
        updateIndicators();
        copySavedData();

        callOnce = false;

        toggleBlink();

        System.currentTimeMillis();
    }

    private void toggleBlink()
    {
        if (!rightBendWarning && !leftBendWarning) 
            blinkOn = false;
        else
        {
            // blinkOn flips every 200 ms while a curve warning is set and is off otherwise.
            if (System.currentTimeMillis() > blinkTime)
            {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis() + 200;
            }
        }

    }

    private void updateTiming(int speed)
    {
        for (byte i = 0; i < carCount; i++)
            carDistances[i] = game.getCarDistance(i);

        tim = game.getDistance();

        // Worked: with deltaTime 100, a distance of 101 gives no tick, while 103 gives a tick with
        // deltaMSElapsed 3 and deltaTime 103.
        if (deltaTime <= tim - 2L)
        {
            deltaMSElapsed = (int)(tim - deltaTime);
            deltaTime = tim;
            tick = true;
        }
        else
            tick = false;

        // La velocidad máxima es 301; a mayor velocidad, menos pasos por línea
        int percent;
        if ((percent = 100 * speed / 301) == 0)
            percent = 1;

        // Worked: speed 301 gives percent 100 and linesDivisor 16 - 16 + 2 = 2. Speed 150 gives
        // percent 49 and 10, and speed 0 gives percent 1 and 18.
        linesDivisor = 16 - percent / 6 + 2;

        // With speed 0 the counter stops, which freezes stripes and objects.
        if (speed > 0)
            stepCounter++;

        // stepCounter cycles from 0 to linesDivisor - 1. Its wrap to 0 is when every per-line step
        // happens: the stripe toggle, the object countdown and objectAge check stepCounter == 0.
        if (stepCounter >= linesDivisor)
        {
            stepCounter = 0;
            lineStep++;
        }

        // lineStep runs from 0 to 5, one value per drawn line.
        if (lineStep >= noOfLines - 1)
            lineStep = 0;

        laneShift = game.getPlayerOffset();
    }

    private void buildUpdate(int speed)
    {
        // Restarts from the flat base layout on every update; curves and slopes are reapplied from
        // their current offsets.
        x = horizonY;
        rightEdge = 0;
        width = 150;
        curY = playHeight;
        rightEdge = x + width;

        horizonLine = 500;
        
        for (byte i = 0; i < noOfLines; i++)
        {
            startPoints[i][0] = x+laneShift;
            startPoints[i][1] = curY;
            endPoints[i][0] = rightEdge+laneShift;
            endPoints[i][1] = curY;
            currentStartPoints[i][0] = startPoints[i][0];
            currentStartPoints[i][1] = startPoints[i][1];
            currentEndPoints[i][0] = endPoints[i][0];
            currentEndPoints[i][1] = endPoints[i][1];
            
            if (i == 0)
            {
                startSegments[i][0] = startPoints[0];
                startSegments[i][1] = startPoints[0];
                endSegments[i][0] = endPoints[0];
                endSegments[i][1] = endPoints[0];
            }
            else
            {
                startSegments[i][0] = startPoints[i];
                startSegments[i][1] = startPoints[i-1];
                endSegments[i][0] = endPoints[i];
                endSegments[i][1] = endPoints[i-1];
            }

            if (i != slopeStartLine && i != noOfLines-1)
            {
                if (i > slopeStartLine)
                    curY -= strRow[i] + slope;
                else
                    curY -= strRow[i] - slope;
            }
            else
                curY -= strRow[i];

            if (i >= curveStartLine)
                x += strCol[i] + curveOffset;
            else
                x += strCol[i];
            
            width -= strCol[i] * 2;
            rightEdge = x + width;
        }

        // These copy row references, so lastStartPoints and lastEndPoints begin as the same rows
        // as startPoints and endPoints. Rows 1 to 6 are repointed below without touching
        // startPoints.
        System.arraycopy(startPoints, 0, lastStartPoints, 0, startPoints.length);
        System.arraycopy(endPoints, 0, lastEndPoints, 0, endPoints.length);

        // Worked: stepCounter 5 with linesDivisor 10 gives progressStep 50.
        progressStep = (byte)((stepCounter*100)/linesDivisor);

        // progress spreads the six line steps over 0 to 100. Worked: lineStep 2 with progressStep
        // 50 gives (50 + 200) * 100 / 600 = 41.
        if (lineStep == 0)
            progress = (byte)((progressStep * 100)/((noOfLines-1)*100));
        else if (lineStep != noOfLines-1)
            progress = (byte)((((progressStep+(lineStep*100))*100)/((noOfLines-1)*100)));
        
        if (progress != lastProgress) 
        {
            lastProgress = progress;
            progressChanged = true;
        }
        else
            progressChanged = false;
        
        try
        {
            System.currentTimeMillis();
            
            for (byte k = 0; k < numLines; k++)
            {
                linesFact[k] = computeSegment(k, startSegments, endSegments);
    
                if (k > 0)
                {
                    // A line's first right-edge point lowers horizonLine only if it is higher than
                    // every nearer line; otherwise the line is marked not visible.
                    if (rightLine[k][0][1] < horizonLine)
                    {
                        horizonLine = rightLine[k][0][1];
                        lineVisible[k] = true;
                    }
                    else 
                        lineVisible[k] = false;
                }
    
                if (k > 0)
                {
                    // On a step wrap with speed above 0, each line's animation restarts at point 0
                    // and its color phase flips.
                    if (stepCounter == 0 && speed > 0)
                    {
                        stepIndex[k] = 0;
                        toggleCount[k] = !toggleCount[k];
                    }
    
                    int spl = stepIndex[k];
                    int spl2 = linesFact[k];
               
                    // stepIncrement moves stepIndex to progressStep percent of the line's last
                    // index. Worked: linesFact 29, progressStep 50 and stepIndex 10 give 14 - 10 =
                    // 4, so stepIndex becomes 14.
                    stepIncrement[k] = ((spl2 * progressStep) / 100) - spl;
                    
                    advanceAnimation(k);
                    
                    // Objects are later anchored on these animated points rather than on the line
                    // ends.
                    lastEndPoints[k] = rightPoint[k];
                    lastStartPoints[k] = leftPoint[k];
                }
            }

            System.currentTimeMillis();
        }
        catch (Exception ex)
        {
            System.out.println("****************");
            System.out.println(" ERROR: " + ex.getMessage() + " ACTUALIZANDO INDICES");
            System.out.println("****************");
        }

    }

    /**
     * Guarda el estado calculado para que lo usen los métodos de dibujo.
     */
    private void copySavedData()
    {
        System.currentTimeMillis();

        // System.arraycopy on the nested arrays copies row references, so the temp rows for
        // points, edges and objects are the same arrays that updateFrame writes. Only stepIndex,
        // toggleCount, carInView, drawOrder and the outer arrays hold separate values.
        System.arraycopy(lastStartPoints, 0, tempLastStartPoints, 0, lastStartPoints.length);
        System.arraycopy(lastEndPoints, 0, tempLastEndPoints, 0, lastEndPoints.length);
        System.arraycopy(startPoints, 0, tempStartPoints, 0, startPoints.length);
        System.arraycopy(endPoints, 0, tempEndPoints, 0, endPoints.length);
        System.arraycopy(rightLine, 0, tempRightLine, 0, rightLine.length);
        System.arraycopy(leftLine, 0, tempLeftLine, 0, leftLine.length);
        System.arraycopy(stepIndex, 0, tempStepIndex, 0, stepIndex.length);
        System.arraycopy(toggleCount, 0, tempToggleCount, 0, toggleCount.length);
        System.arraycopy(objectFlags, 0, tempObjectFlags, 0, objectFlags.length);
        System.arraycopy(objectRight, 0, tempObjectRight, 0, objectRight.length);
        System.arraycopy(objectLeft, 0, tempObjectLeft, 0, objectLeft.length);
        System.arraycopy(objectFrames, 0, tempObjectFrames, 0, objectFrames.length);
        System.arraycopy(carInView, 0, tempCarInView, 0, carInView.length);
        System.arraycopy(drawOrder, 0, tempDrawOrder, 0, drawOrder.length);
        tempCurveOffset = curveOffset;

        System.currentTimeMillis();
    }

    private void updateObjects(int speed)
    {
        try
        {
            for (byte i = 0; i < arraySize; i++)
            {
                // Events are only checked on step wraps. A type starts its next event once tim
                // reaches that event's start distance, and an active type begins leaving once tim
                // passes the running event's end distance.
                if (objectEvent[i] <= objectData[i].length && stepCounter == 0)
                {
                    if (objectEvent[i] < objectData[i].length && tim >= objectData[i][objectEvent[i]][0])
                        setObjectMode(i, (byte)0);

                    if (objectMode[i] == 1 && tim > objectData[i][objectEvent[i]-1][1])
                        setObjectMode(i, (byte)2);
                }
            }

            // iC is set when a frame step fires in this update, and it makes every live slot's
            // frame count down by one.
            boolean iC = false;

            if (progressChanged || linesDivisor == 1)
            {
                // At the start of the six-line cycle, every frame step is armed again.
                if (progress == 0)
                {
                    for (byte i = 0; i < levelCount; i++)
                    {
                        frameStepPending[i] = true;
                        frameStepDone[i] = false;
                    }
                }

                if (progress != 100 || linesDivisor == 1)
                { 
                    if (linesDivisor != 1)
                    {
                        // Frame step i2 fires once progress passes i2 * 14, and step 0 fires while
                        // progress is below 14. Up to seven frames therefore advance across the
                        // cycle.
                        for (byte i2 = 0; i2 < levelCount; i2++)
                        {
                            if (i2 == 0)
                            {
                                if (progress < 100/levelCount && frameStepPending[i2])
                                    frameStepPending[0] = false;
                            }
                            else if (progress > 100/levelCount*i2 && frameStepPending[i2])
                                frameStepPending[i2] = false;

                            if (!frameStepPending[i2] && !frameStepDone[i2])
                            {
                                iC = true;
                                frameStepDone[i2] = true;
                            }
                        }
                    }
                    else
                        iC = true;
                }
            }

            for (byte i = 0; i < arraySize; i++)
            {
                if (objectMode[i] == 3)
                    continue;

                // In mode 0 the active slot count objectStep follows objectAge, one more per
                // line step, until objectMax (noOfLines - 1). Mode 1 then fixes it at objectMax.
                if (objectMode[i] == 0)
                {
                    if (objectAge[i] < objectMax[i])
                        objectStep[i] = objectAge[i];
                    else
                        setObjectMode(i, (byte)1);
                }

                byte particles[] = new byte[arraySize];

                for (byte j = (byte)(objectStep[i]-1); j >=0; j--)
                {
                    // A slot is counted from the update after it reaches 0, so a leaving type
                    // retires once all six slots have done so.
                    if (objectMode[i] == 2 && objectTimer[i][j] == 0)
                        particles[i]++;

                    // objectTimer is the slot's line, counting down from 6 toward 0 once per line
                    // step.
                    if ((stepCounter == 0 || linesDivisor == 1) && speed > 0 && objectTimer[i][j] > 0)
                        objectTimer[i][j]--;

                    if (objectTimer[i][j] < 1 && objectMode[i] == 1)
                    {
                        objectFlags[i][j] = false;
                        objectTimer[i][j] = (byte)(noOfLines-1);
                        objectFrames[i][j] = levelCount;
                    }
                    else if (objectTimer[i][j] < 1 && objectMode[i] == 2)
                    {
                        objectTimer[i][j] = 0;
                        objectFrames[i][j] = (byte) (levelCount+1);
                    }

                    // The slot's line picks the anchor row in lastStartPoints and lastEndPoints.
                    byte anim = objectTimer[i][j];

                    int hh2 = trackSprites[i].frameHeight;
                    int asc = 0;

                    if (objectEvent[i] > 0)
                        asc = objectData[i][objectEvent[i] - 1][3];
                    int inc = lastEndPoints[anim][0] - lastStartPoints[anim][0];
                    int incre = ((asc * inc) / 100) + trackSprites[i].frameWidth;
                    int incre2 = (asc * inc) / 100;

                    // Types below roadsideTypes are raised by their frame height so they stand on
                    // the edge; other types keep the edge y.
                    if (i < roadsideTypes)
                    {
                        objectRight[i][j][0] = lastEndPoints[anim][0] + incre2;
                        objectRight[i][j][1] = lastEndPoints[anim][1] - hh2;
                        objectLeft[i][j][0] = lastStartPoints[anim][0] - incre;
                        objectLeft[i][j][1] = lastStartPoints[anim][1] - hh2;
                    }
                    else
                    {
                        objectRight[i][j][0] = lastEndPoints[anim][0] + incre2;
                        objectRight[i][j][1] = lastEndPoints[anim][1];
                        objectLeft[i][j][0] = lastStartPoints[anim][0] - incre;
                        objectLeft[i][j][1] = lastStartPoints[anim][1];
                    }

                    // With linesDivisor 1 the frame follows the line. Worked: objectTimer 3 gives
                    // 3*100/6 = 50 and then 50*7/100 = 3. Otherwise frames count down by one per
                    // frame step, from levelCount toward 0.
                    if (linesDivisor == 1)
                    {
                        byte percent = (byte)(objectTimer[i][j] * 100 / (noOfLines - 1));
                        objectFrames[i][j] = (byte)(percent * levelCount / 100);
                    }
                    else if (iC && objectFrames[i][j] > 0)
                        objectFrames[i][j]--;
                }

                // objectAge counts line steps since the event began; it sets objectStep in mode 0.
                if (stepCounter == 0)
                    objectAge[i]++;

                // Once all six slots are done, the type goes back to mode 3.
                if (particles[i] == noOfLines - 1)
                    setObjectMode(i, (byte)3);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("*****************************************");
            System.out.println("ERROR "+ ex.getMessage() + " EN TRATAMIENTO DE OBJETOS LATERALES");
            System.out.println("*****************************************");
        }
    }

    /**
     * Calcula la posición de la barra indicadora del próximo punto de control.
     */
    private void updateIndicators()
    {
        try
        {
            // barSegments is reallocated with two rows on every update; only row 0 is used here.
            barSegments = new int[2][2];

            for (byte i = (byte)(barCount - 1); i >= 0; i--)
            {
                // Until the first checkpoint is reached, the bar targets entry 0.
                byte checkpoint = 0;
                if (checkpointPassed)
                    checkpoint = (byte)(game.checkpoint + 1);

                long distance;
                if ((distance = checkpointTimes[checkpoint] - tim) > 0L)
                {
                    // With wrap false, findSegment also sets barLift[0] and barHeight from the
                    // distance.
                    barSegments[0] = findSegment((byte)0, checkpointTimes[checkpoint], false, checkpointSpacing, checkpointRange);

                    // The bar is laid out only within checkpointRange (6 × 50 = 300) before the
                    // checkpoint.
                    if (distance < checkpointRange && distance > 0L)
                    {
                        int seg = barSegments[0][0];
                        int point = barSegments[0][1];
                        int diff = rightLine[seg][point][0] - leftLine[seg][point][0];
                        // Worked: a road 50 px wide gives left -5 and right 55, so the bar runs
                        // from 5 px left of the left edge to 5 px right of the right edge.
                        int left = barLeftPercent[i][0] * diff / 100;
                        int right = barRightPercent[i][0] * diff / 100;
                        barLeft[i][0] = leftLine[seg][point][0] + left;
                        barLeft[i][1] = leftLine[seg][point][1];
                        barRight[i][0] = leftLine[seg][point][0] + right;
                        barRight[i][1] = leftLine[seg][point][1];

                        // barVisible only changes when the bar's row is below horizonLine;
                        // otherwise it keeps its last value.
                        if (horizonLine < barRight[i][1])
                        {
                            if (!lineVisible[seg])
                                barVisible[i] = false;
                            else
                                barVisible[i] = true;
                        }
                    }
                }
                else if (distance <= 10L)
                {
                    // Reaching the checkpoint lowers the bar, which drawBars then skips, and later
                    // updates target the next checkpoint.
                    barLift[0] = 0;
                    checkpointPassed = true;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("ERROR EN GESTION DE OBJETOS DEL SISTEMA: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void updateOpponents()
    {

        try
        {
            for (byte h = 0; h < carCount; h++)
            {
                long sP;

                // Distancia al coche teniendo en cuenta el paso por la meta
                if (carDistances[h] % RaceGame.trackLength >= 0L && carDistances[h] % RaceGame.trackLength <= carRange &&
                    tim % RaceGame.trackLength > RaceGame.trackLength - carRange && 
                    tim % RaceGame.trackLength < RaceGame.trackLength)
                {
                    sP = RaceGame.trackLength - tim % RaceGame.trackLength + carDistances[h] % RaceGame.trackLength;
                }
                else if (tim % RaceGame.trackLength >= 0L && tim % RaceGame.trackLength <= carRange 
                        && carDistances[h] % RaceGame.trackLength > RaceGame.trackLength - carRange
                        && carDistances[h] % RaceGame.trackLength < RaceGame.trackLength)
                {
                    sP = -(RaceGame.trackLength - carDistances[h] % RaceGame.trackLength + tim % RaceGame.trackLength);
                }
                else
                    sP = carDistances[h] % RaceGame.trackLength - tim % RaceGame.trackLength;

                // The car's lap count works as a tolerance, so a car up to that many units behind
                // is still placed.
                int rDN = game.getCarLapCount(h);

                if (sP >= -rDN)
                {
                    carSegments[h] = findSegment(h, carDistances[h], true, carSpacing, carRange);
                    int diff = rightLine[carSegments[h][0]][carSegments[h][1]][0] - leftLine[carSegments[h][0]][carSegments[h][1]][0];
                    int xx81 = (targets[h][0] * diff) / 100;
                    carOffsets[h] = xx81;

                    if (sP < 0L)
                    {
                        carPositions[h][0] = leftLine[carSegments[h][0]][carSegments[h][1]][0] + xx81;
                        carPositions[h][1] = playHeight + (playHeight + (leftLine[0][0][1] - leftLine[carSegments[h][0]][carSegments[h][1]][1]));
                    }
                    else
                    {
                        carPositions[h][0] = leftLine[carSegments[h][0]][carSegments[h][1]][0] + xx81;
                        carPositions[h][1] = leftLine[carSegments[h][0]][carSegments[h][1]][1];
                    }
                }

                if (sP >= -rDN)
                {
                    // A car at or above horizonLine keeps its previous in-view flag. A car below
                    // it counts as in view only on a visible line.
                    if (horizonLine >= Math.abs(carPositions[h][1]))
                        continue;

                    if (lineVisible[carSegments[h][0]])
                    {
                        carInView[h] = true;
                        continue;
                    }
                }

                // Cars that were not placed, or that lie on a hidden line, are out of view.
                carInView[h] = false;
            }
        }
        catch (Exception ex)
        {
            System.out.println("ERROR EN GESTION DE ENEMIGOS: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Returns the snapshot flag, which is true when updateOpponents last found the car in view.
     */
    public final boolean isHidden(byte cH) 
    {
        return tempCarInView[cH];
    }

    private void updateCurves()
    {
        if (curvesEnabled)
        {
            // A curve starts once tim reaches its start distance plus checkpointTimes[1] for each
            // completed pass; tim is not taken modulo the track here.
            if (curveState == 3 && tim >= curveData[curveIndex][0] + checkpointTimes[1] * trackRepeat)
                setCurveState((byte)0);
            else if (curveState == 0)
            {
                // The bend grows from the far end. curveStartLine drops by one per update because
                // curveDelay is reset to 0 and 0 >= 0 holds each time.
                if (curveStartLine >= 0)
                {
                    if (tick)
                        curveDelay++;
                    if (curveDelay >= 0)
                    {
                        curveStartLine--;
                        curveDelay = 0;
                    }
                }

                if (curveData[curveIndex][1] < 0)
                    curveRight = false;
                else
                    curveRight = true;

                // curveOffset steps toward the row's target by one per tick, and the hold state
                // starts once it gets there. Worked: a target of -4 takes four ticks.
                if (curveRight)
                {
                    if (curveOffset < curveData[curveIndex][1])
                    {
                        if (tick)
                            curveOffset++;
                    }
                    else
                        setCurveState((byte)1);
                }
                else if (curveOffset > curveData[curveIndex][1])
                {
                    if (tick)
                        curveOffset--;
                }
                else
                    setCurveState((byte)1);
            }
            else if (curveState == 1)
            {
                // The hold lasts until the summed deltaMSElapsed reaches the row's third value.
                if (tick)
                    curveTimer += deltaMSElapsed;

                if (curveTimer >= curveData[curveIndex][2])
                {
                    curveTimer = 0;
                    setCurveState((byte)2);
                }
            }
            else if (curveState == 2)
            {
                // Leaving steps the offset back by one per tick, and only an offset of exactly 0
                // ends the curve and moves on to the next row.
                if (curveRight)
                {
                    if (tick)
                        curveOffset--;
                }
                else if (tick)
                    curveOffset++;

                if (curveOffset == 0)
                    setCurveState((byte)3);
            }

            // Cerca de la meta no se muestra el aviso de curva
            if (curveIndex == 0 && tim % RaceGame.trackLength > RaceGame.trackLength - 2000 &&
                tim % RaceGame.trackLength <= RaceGame.trackLength)
            {
                rightBendWarning = false;
                leftBendWarning = false;
                return;
            }

            // The warning comes on within 100 units before the curve's start, measured within the
            // lap, using frame 1 for a right bend and frame 0 for a left one.
            if (tim % RaceGame.trackLength > curveData[curveIndex][0] - 100 && curveData[curveIndex][1] > 0 && !rightBendWarning)
            {
                indicatorSprite.setFrame((byte)1);
                rightBendWarning = true;
            }
            else if (tim % RaceGame.trackLength > curveData[curveIndex][0] - 100 && curveData[curveIndex][1] < 0 && !leftBendWarning)
            {
                indicatorSprite.setFrame((byte)0);
                leftBendWarning = true;
            }
            else if (tim % RaceGame.trackLength <= curveData[curveIndex][0] - 100)
            {
                rightBendWarning = false;
                leftBendWarning = false;
            }

            // A warning is cleared while curveOffset is 1 to 3 in the bend's direction.
            if (rightBendWarning && curveOffset > 0 && curveOffset <= 3)
                rightBendWarning = false;

            if (leftBendWarning && curveOffset < 0 && curveOffset >= -3)
                leftBendWarning = false;
        }
    }

    private void updateSlopes()
    {
        if (slopesEnabled)
        {
            // Uses the same start rule as curves. Starting returns at once, so the ramp begins on
            // the next update.
            if (slopeState == 3 && tim >= slopeData[slopeIndex][0] + checkpointTimes[1] * trackRepeat)
            {
                setSlopeState((byte)0);
                return;
            }

            if (slopeState == 0)
            {
                // slopeStartLine drops by one per update while it is 2 or more, so it settles at
                // 1.
                if (slopeStartLine >= 2)
                {
                    if (tick)
                        slopeDelay++;
                    if (slopeDelay >= 0)
                    {
                        slopeStartLine--;
                        slopeDelay = 0;
                    }
                }

                if (slopeData[slopeIndex][1] < 0)
                    slopeUp = false;
                else
                    slopeUp = true;

                // Each tick moves slope one unit toward the row's target and returns. Once the
                // target is reached, the hold starts.
                if (slopeUp)
                {
                    if (slope >= slopeData[slopeIndex][1])
                    {
                        setSlopeState((byte)1);
                        return;
                    }
                    if (tick)
                    {
                        slope++;
                        return;
                    }
                }
                else
                {
                    if (slope <= slopeData[slopeIndex][1])
                    {
                        setSlopeState((byte)1);
                        return;
                    }
                    if (tick)
                    {
                        slope--;
                        return;
                    }
                }
            }
            else if (slopeState == 1)
            {
                // The hold lasts until the summed deltaMSElapsed reaches the row's third value.
                if (tick)
                    slopeTimer += deltaMSElapsed;

                if (slopeTimer >= slopeData[slopeIndex][2])
                {
                    slopeTimer = 0;
                    setSlopeState((byte)2);
                    return;
                }
            }
            else if (slopeState == 2)
            {
                // Leaving steps slope back by one per tick, and only exactly 0 ends the slope.
                if (slopeUp)
                {
                    if (tick)
                        slope--;
                }
                else if (tick)
                    slope++;

                if (slope == 0)
                    setSlopeState((byte)3);
            }
        }
    }

    /**
     * Busca la línea y el punto del circuito que corresponden a una distancia.
     * @return línea en la posición 0 y punto en la posición 1.
     */
    private int[] findSegment(byte index, long position, boolean wrap, byte unitsPerLine, int range)
    {
        int[] result = {0, 0};
        long distance;

        if (wrap)
        {
            // With wrap set, positions are compared modulo trackLength, so a car just across the
            // finish still reads as near. Worked: tim at trackLength - 20 and the car 30 into the
            // next lap give distance 50. The reverse case gives -50.
            if (position % RaceGame.trackLength >= 0L && position % RaceGame.trackLength <= range &&
                tim % RaceGame.trackLength > RaceGame.trackLength - range && 
                tim % RaceGame.trackLength < RaceGame.trackLength)
            {
                distance = RaceGame.trackLength - tim % RaceGame.trackLength + position % RaceGame.trackLength;
            }
            else if (tim % RaceGame.trackLength >= 0L && tim % RaceGame.trackLength <= range && 
                     position % RaceGame.trackLength > RaceGame.trackLength - range && 
                     position % RaceGame.trackLength < RaceGame.trackLength)
            {
                distance = -(RaceGame.trackLength - position % RaceGame.trackLength + tim % RaceGame.trackLength);
            }
            else
                distance = position % RaceGame.trackLength - tim % RaceGame.trackLength;
        }
        else
           distance = position - tim;

        int lastPoint = 0;
        byte point = 0;
        byte lineIndex = 0;

        try
        {
            // Distances at or beyond range leave the result at line 0, point 0.
            if (distance < range)
            {
                // lineIndex is the line the distance falls on, with unitsPerLine units per line.
                // Worked: distance 40 with unitsPerLine 15 gives 40/15 + 1 = 3. A positive distance
                // below range stays within lines 1 to 6 for both callers (89/15 and 299/50 both
                // give 5 + 1). A negative distance beyond the last line is pinned to line 6,
                // point 0.
                if ((lineIndex = (byte)(int)(Math.abs(distance) / unitsPerLine + 1L)) > noOfLines - 1 && distance < 0L)
                {
                    result[0] = noOfLines-1;
                    result[1] = 0;
                }
                else
                {
                    long intoLine;

                    // intoLine is the distance into that line. Worked: distance 40, lineIndex 3 and
                    // unitsPerLine 15 give intoLine = 15 - (45 - 40) = 10, so percent is 66.
                    if (lineIndex == 1)
                        intoLine = Math.abs(distance);
                    else
                        intoLine = unitsPerLine-((lineIndex*unitsPerLine)-Math.abs(distance));

                    long percent = Math.abs((intoLine * 100L) / unitsPerLine);

                    if (!wrap)
                    {
                        if (distance > 0L)
                        {
                            if (position != -1L)
                            {
                                int remaining;

                                // The bar grows as the checkpoint approaches; remaining is the
                                // distance left as a percent of range. Worked with maxBarLift 102
                                // and maxBarHeight 32: distance 150 of 300 gives remaining 50,
                                // barLift 102 - 51 = 51 and barHeight 32 - 16 = 16; barHeight
                                // stays put when remaining is 0.
                                if ((remaining = (int)(distance * 100L) / range) > 0)
                                {
                                    int c = (maxBarLift * remaining) / 100;
                                    barLift[index] = maxBarLift - c;

                                    byte h = (byte)((maxBarHeight * remaining) / 100);
                                    barHeight = (byte)(maxBarHeight - h);
                                }
                                else
                                    barLift[index] = 0;
                            }
                        }
                        else
                            barLift[index] = 0;
                    }

                    // This is the point index within line lineIndex, counted from the far end:
                    // percent 0 gives the last point and percent 100 gives point 0. Worked: 30
                    // points at percent 66 give 29 - 66*29/100 = 29 - 19 = 10.
                    point = (byte)(int)Math.abs((lastPoint = segmentPoints[lineIndex] - 1) - percent * lastPoint / 100L);

                    result[0] = lineIndex;
                    result[1] = point;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Long. Franja: " + lastPoint);
            System.out.println("Franja Resultante: " + lineIndex);
            System.out.println("Index: " + point);
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }

        return result;
    }

    public final int getSpriteX(byte cH)
    {
        return carPositions[cH][0];
    }

    public final int getSpriteY(byte cH)
    {
        return carPositions[cH][1];
    }
        
    public final int getSpriteScale(byte cH)
    {
        return carOffsets[cH];
    }

    /**
     * Rasteriza los bordes de una línea del circuito e iguala su número de
     * puntos.
     * @return número de puntos menos uno, o -1 para la primera línea.
     */
    private int computeSegment(byte cH, int[][][] x, int[][][] y)
    {
        byte wByte = 0;
        
        try
        {
            // line2.interpolate fills this line's left and right buffers from its segment
            // endpoints and reports each side's point count.
            line2.interpolate(x[cH], y[cH], leftLine[cH], rightLine[cH]);
    
            byte lengthA = (byte)line2.pointsA;
            byte lengthB = (byte)line2.pointsB;
            
            boolean com = lengthA <= lengthB;
            
            // When the counts differ, LineRasterizer.groupEqual is given the smaller count.
            // segmentPoints keeps that count, and drawStripe uses it to read row h from both
            // edges.
            if (lengthA != lengthB)
            {
                if (com)
                    LineRasterizer.groupEqual(leftLine[cH], rightLine[cH], lengthA, rightLine[cH]);
                else
                {
                    lengthA = lengthB;
                    LineRasterizer.groupEqual(rightLine[cH], leftLine[cH], lengthB, leftLine[cH]);
                }
            } 

            segmentPoints[cH] = lengthA;

            if (cH > 0)
                wByte = segmentPoints[cH];
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.out.println();
            System.out.println("*******************************");
            System.out.println(" ERROR CALCULANDO TRAYECTORIAS");
            System.out.println("*******************************");
            System.out.println();
        }

        return wByte - 1; 
    }

    private void advanceAnimation(int cH)
    {

        try
        {
            // Past the last point, leftPoint and rightPoint keep their previous values.
            stepIndex[cH] += stepIncrement[cH];

            if (stepIndex[cH] < segmentPoints[cH])
                leftPoint[cH] = leftLine[cH][stepIndex[cH]];
            if (stepIndex[cH] < segmentPoints[cH])
                rightPoint[cH] = rightLine[cH][stepIndex[cH]];
        }
        catch (Exception ex)
        {
            System.out.println("********************");
            ex.printStackTrace();
            System.out.println("ERROR " + ex.getMessage() +" NEXT ANIMATION");
            System.out.println("********************");
        }

        currentRightPoint[cH] = rightPoint[cH];
        currentLeftPoint[cH] = leftPoint[cH];

    }

    /**
     * Dibuja la capa de efecto de clima del cuadro actual.
     * @param graphics el <code>Graphics</code> que se utiliza para dibujar el
     * clima.
     */
    private void drawWeather(Graphics graphics)
    {
        if (snowing)
        {
            // Nothing falls before the first weather phase starts.
            if (weatherPhase != -1)
            {
                graphics.setColor(16777215);
                for(byte i = 0; i < particleCount; i++)
                {
                    graphics.fillArc(particles[i][0], particles[i][1],
                                    particleWidth, particleHeight, 0, 360);
                }
            }
        }
        else if (raining && weatherPhase != -1)
        {
            graphics.setColor(8947882);
            
            // Each drop is particleWidth one-pixel lines side by side, slanted by wind over
            // particleHeight.
            for(byte i = 0; i < particleCount; i++)
                for(byte k = 0; k < particleWidth; k++)
                    graphics.drawLine(particles[i][0]+k, particles[i][1], particles[i][0]+wind+k, particles[i][1]+particleHeight);
        }
    }

    /**
     * Dibuja el cielo, el suelo, los objetos y el clima.
     * @param graphics el <code>Graphics</code> que se utiliza para dibujar.
     */
    public final void render(Graphics graphics)
    {
        // Painted back to front: sky, then road and ground, then objects, with weather over
        // everything. drawBars is separate and is not called here.
        drawSky(graphics);
        drawGround(graphics);
        drawObjects(graphics);
        drawHud(graphics);
        if (snowing || raining)
            drawWeather(graphics);
    }

    /**
     * Dibuja la barra indicadora del punto de control.
     * @param graphics el <code>Graphics</code> que se utiliza para dibujar la
     * barra.
     */
    public final void drawBars(Graphics graphics)
    {
        for (byte i = (byte)(barCount-1); i >= 0; i--)
        {
            int pS23;

            // Skipped while barLift is 0 or while the bar's line is hidden.
            if ((pS23 = barLift[i]) != 0 && barVisible[i])
            {
                int xV = barLeft[i][0];
                int yV = barLeft[i][1];
                int xV2 = barRight[i][0];
                int yV2 = barRight[i][1];

                graphics.setColor(0);
                // Two 3 px posts as tall as barLift stand at the bar ends; the banner, barHeight
                // tall, sits on top.
                graphics.fillRect(xV, (yV - pS23), 3, pS23);
                graphics.setColor(0);
                graphics.fillRect(xV2-3 - 1, (yV2 - pS23), 3, pS23);

                graphics.setColor(14540253);
                graphics.fillRect(xV, (yV - pS23) - barHeight, (xV2 - xV), barHeight);

                graphics.setColor(0);
                graphics.fillRect(xV, (yV - pS23) - barHeight, 2, barHeight);
                graphics.fillRect(xV2, (yV2 - pS23) - barHeight, 2, barHeight);

                // The banner is split into 20 cells. Worked: a 105 px bar gives 5 px cells, and
                // the middle row's last cell stretches by 105 - 99 - 5 = 1 px to reach the right
                // end.
                int pS73 = (xV2-xV)/20;

                // Patrón de cuadros en tres filas
                for (byte i2 = 0; i2 < 3; i2++)
                {
                    for (byte i3 = 0; i3 < 20; i3++)
                    {
                        int pS83 = ((xV2-xV) * i3)/20;
                        int pS63 = 0;

                        if (i3 == 19)
                            pS63 = xV2-(xV+pS83)-pS73;

                        // The top and bottom rows fill even cells and the middle row fills odd
                        // cells, which gives a checkered banner.
                        if (i2 != 0 && i2 != 2)
                        {
                            if (i3 % 2 == 1)
                                graphics.fillRect(xV+pS83, (yV - pS23) - (barHeight-2) + ((barHeight * i2) / 3), pS73+pS63, (barHeight / 3)+1);
                        }
                        else if (i3 % 2 == 0)
                            graphics.fillRect(xV+pS83, (yV - pS23) - (barHeight-2) + ((barHeight * i2) / 3), pS73, barHeight / 3);
                    }
                }

                // The end posts and the top and bottom borders are drawn again over the checks.
                graphics.fillRect(xV, (yV - pS23) - barHeight, 2, barHeight);
                graphics.fillRect(xV2, (yV2 - pS23) - barHeight, 2, barHeight);

                graphics.fillRect(xV, (yV - pS23) - barHeight, (xV2-xV), 2);
                graphics.fillRect(xV, (yV - pS23), (xV2-xV), 2);
            }
        }
    }

    /**
     * Prepara la fuente y el color del HUD.
     * @param graphics el <code>Graphics</code> pasado para dibujar el HUD.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.setColor(0,0,0);
        graphics.setFont(TextRenderer.smallFont);

        graphics.setColor(16777215);
        String stepText = "STEP > "+linesDivisor;
    }

    private void drawSky(Graphics graphics) 
    {
        // y is the horizontal draw position of the background. A curve moves it by twice the curve
        // offset the other way; worked, an offset of 5 draws it at viewLeft - 10.
        int y = 0;
        int w2 = backgroundSprite.frameWidth;

        if (tempCurveOffset != 0)
            y = GameScreen.viewLeft - (tempCurveOffset*2);

        int h2 = backgroundSprite.frameHeight;
        int[] topColor = {0, 0, skyTopBlue};
        int[] bottomColor = {0, 0, skyBottomBlue};

        // The gradient stops one row below horizonLine.
        ItemGroup.fillGradient(graphics, GameScreen.viewLeft, GameScreen.viewTop, GameScreen.screenWidth, horizonLine+1, topColor, bottomColor, (byte)10);

        // Clearing flash here limits the sky flash to one frame. A quick follow-up flash is left
        // for the full-screen flash after the road.
        if (flash && longFlashGap)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameScreen.screenWidth, horizonLine);
            flash = false;
        }

        // The background's bottom edge sits on horizonLine.
        backgroundSprite.draw(graphics, y, horizonLine+1-h2);

        // Repite el fondo para cubrir el desplazamiento lateral
        if (y > 0)
        {
            backgroundSprite.draw(graphics, y-w2, horizonLine+1-h2);
            return;
        }

        if (y < 0)
            backgroundSprite.draw(graphics, y+w2, horizonLine+1-h2);
    }

    private void drawGround(Graphics graphics)
    {
        try
        {
            byte j = noOfLines;

            stripeOffset = 0;
            
            for (byte idx = (byte)(j-1); idx >= 1; idx--)
            {
                try
                {
                    roadColorA[0] = roadBase[0];
                    roadColorA[1] = roadBase[1];
                    roadColorA[2] = roadBase[2];
                    roadColorB[0] = roadBase[0] + colorDelta;
                    roadColorB[1] = roadBase[1] + colorDelta;
                    roadColorB[2] = roadBase[2] + colorDelta;
                    groundColorA[0] = groundBase[0];
                    groundColorA[1] = groundBase[1];
                    groundColorA[2] = groundBase[2];
                    groundColorB[0] = groundBase[0] + colorDelta;
                    groundColorB[1] = groundBase[1] + colorDelta;
                    groundColorB[2] = groundBase[2] + colorDelta;
                }
                catch (Exception ex)
                {
                    System.out.println(" ERROR EN COLORES DE LAS FRANJAS DEL SUELO");
                    ex.printStackTrace();
                }

                drawStripe(graphics, idx, segmentPoints[idx]);
            }

            System.currentTimeMillis();

            graphics.setFont(TextRenderer.smallFont);
            graphics.setColor(16777215);
            
            // Re-arms the uphill skip for the next frame's drawStripe calls.
            stripeHidden = true;
            
            // A quick lightning flash whitens the screen above RaceGame.getBaseValue() for one
            // frame.
            if (flash && !longFlashGap)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight - RaceGame.getBaseValue());
                flash = false;
            }
        }
        catch (Exception ex)
        {
            System.out.println("************************");
            System.out.println(" ERROR: " + ex.getMessage() + " DIBUJANDO");
            System.out.println("************************");
        }

    }

    private void drawObjects(Graphics graphics)
    {
        System.currentTimeMillis();

        try
        {
            byte byz = 0;

            // Types are drawn from the last down to 0, and each type's slots are drawn in the
            // order tempDrawOrder gives.
            for (byte i = (byte)(arraySize-1); i >= 0; i--)
            {
                if (objectEvent[i] > objectData[i].length)
                    continue;

                // tempDrawOrder comes from LineRasterizer.sortByDepth on this type's left anchors,
                // and its entries are slot indexes.
                tempDrawOrder = LineRasterizer.sortByDepth(tempObjectLeft[i]);

                if (objectMode[i] == 3)
                    continue;

                for (int j = objectStep[i]-1; j >= 0; j--)
                {
                    byte lineIdx = tempDrawOrder[j];
                    byte h;
                    // Thins some types: type 3 only ever draws slot 0, types 0 and roadsideTypes -
                    // 1 draw every slot, and the others draw slots 0 and 3.
                    if (i == 3)
                        h = noOfLines;
                    else if (i == 0 || i == roadsideTypes-1)
                        h = 1;
                    else
                        h = (byte)(noOfLines>>1);

                    if (lineIdx % h != 0)
                        continue;

                    if (lineIdx < noOfLines-1)
                    {
                        // A frame at levelCount or more hides the sprite and selects the last
                        // frame; a lower value is the frame shown.
                        if (tempObjectFrames[i][lineIdx] >= levelCount)
                        {
                            byz = (byte)(levelCount - 1);
                            if (i < roadsideTypes)
                                trackSprites[i].hide();
                        }
                        else
                        {
                            byz = tempObjectFrames[i][lineIdx];
                            if (i < roadsideTypes)
                                trackSprites[i].show();
                        }

                        if (i < roadsideTypes)
                        {
                            if (i == 4 && objectData[i][objectEvent[i] - 1][5] == 1)
                                trackSprites[i].setFrame(byz);
                            else
                                trackSprites[i].setFrame((byte)0);
                        }
                    }

                    // An object whose top is above the farthest line is hidden, unless its top is
                    // above horizonLine, is equal to it (which also latches tempObjectFlags for
                    // the slot), or the slot is already latched.
                    if (lineIdx >= 0 && lineIdx < tempObjectRight[i].length && !objectHidden)
                    {
                        int top;
                        if (i < roadsideTypes)
                            top = tempObjectRight[i][lineIdx][1] - trackSprites[i].frameHeight;
                        else
                            top = tempObjectRight[i][lineIdx][1];

                        boolean hide = false;
                        if (top < tempEndPoints[noOfLines-1][1])
                            hide = true;
                        if (top == horizonLine)
                        {
                            tempObjectFlags[i][lineIdx] = true;
                            hide = false;
                        }
                        if (top < horizonLine)
                            hide = false;
                        if (tempObjectFlags[i][lineIdx])
                            hide = false;
                        objectHidden = hide;
                    }

                    if (lineIdx >= 0 && lineIdx < tempObjectRight[i].length && !objectHidden)
                    {
                        int rightX = tempObjectRight[i][lineIdx][0];
                        int leftX = tempObjectLeft[i][lineIdx][0];
                        int rightY;
                        int leftY;

                        // 330 deja el objeto fuera de pantalla
                        if (objectTimer[i][lineIdx] == 0 && byz >= levelCount-1)
                        {
                            rightY = 330;
                            leftY = 330;
                        }
                        else
                        {
                            rightY = tempObjectRight[i][lineIdx][1];
                            leftY = tempObjectLeft[i][lineIdx][1];
                            if (rightY <= horizonLine - trackSprites[i].frameHeight - 5)
                                rightY = 330;
                            if (leftY <= horizonLine - trackSprites[i].frameHeight - 5)
                                leftY = 330;
                        }

                        int hh2 = trackSprites[i].frameHeight;
                        int prevSt = 0;
                        if (objectEvent[i] > 0)
                            prevSt = objectEvent[i]-1;

                        // prevSt is the event in progress; its side value [2] picks left (-1),
                        // right (1) or both (0).
                        if (prevSt >= 0 && prevSt < objectData[i].length)
                        {
                            if (i < roadsideTypes-1)
                            {
                                if (objectData[i][prevSt][2] == -1 || objectData[i][prevSt][2] == 0)
                                {
                                    // Type 4 with [5] equal to 1 draws its whole animated sprite,
                                    // with the left copy moved right by half a frame.
                                    if (i == 4 && objectData[i][prevSt][5] == 1)
                                        trackSprites[i].draw(graphics, leftX + (trackSprites[i].frameWidth >> 1), leftY);
                                    else if (trackSprites[i].visible)
                                        Sprite2.drawQuadrants(graphics, leftX, leftY + hh2/8, byz, 
                                            trackSprites[i], (byte)2, (byte)3, true, true, false, false);
                                }

                                if (objectData[i][prevSt][2] == 1 || objectData[i][prevSt][2] == 0)
                                {
                                    if (i == 4 && objectData[i][prevSt][5] == 1)
                                        trackSprites[i].draw(graphics, rightX, rightY);
                                    else if (trackSprites[i].visible)
                                        Sprite2.drawQuadrants(graphics, rightX, rightY + hh2/8, byz, 
                                            trackSprites[i], (byte)2, (byte)3, true, true, false, false);
                                }

                                // For events with [4] set while game.playerPosition is -1: at rank
                                // -1, a left object whose bottom is within 20 px above playHeight
                                // sets playerPosition to 1. At rank 1, a right object in that band
                                // sets it to 0. Any other outcome keeps -1.
                                if (objectData[i][prevSt][4] != 0 && game.playerPosition == -1)
                                {
                                    if (game.getPlayerRank() == -1)
                                    {
                                        if (objectData[i][prevSt][2] == -1 || objectData[i][prevSt][2] == 0)
                                        {
                                            if (leftY + hh2 >= playHeight-20 && leftY + hh2 <= playHeight)
                                                game.playerPosition = 1;
                                            else
                                                game.playerPosition = -1;
                                        }
                                    }
                                    else if (game.getPlayerRank() == 1)
                                    {
                                        if (objectData[i][prevSt][2] == 1 || objectData[i][prevSt][2] == 0)
                                        {
                                            if (rightY + hh2 >= playHeight-20 && rightY + hh2 <= playHeight)
                                                game.playerPosition = 0;
                                            else
                                                game.playerPosition = -1;
                                        }
                                    }
                                    else
                                        game.playerPosition = -1;
                                }
                            }
                            else if (i == roadsideTypes-1)
                            {
                                // Repite el objeto en mosaico hacia ambos bordes de la pantalla
                                int k = leftX / trackSprites[i].frameWidth + 2;
                                // Worked: frame width 20, leftX 45, rightX 190 and screen width
                                // 240 give k = 4 copies leftward and m = 3 rightward. The loop
                                // runs the larger count and draws each side while its own count
                                // lasts.
                                int leftShift = 0;
                                int m = (GameScreen.screenWidth - rightX) / trackSprites[i].frameWidth + 1;
                                int rightShift = 0;
                                int l;

                                if (k < m)
                                    l = m;
                                else
                                    l = k;

                                for (byte ln = 0; ln < l; ln++)
                                {
                                    if (l == m)
                                    {
                                        if ((objectData[i][prevSt][2] == 1 || objectData[i][prevSt][2] == 0) && trackSprites[i].visible)
                                            Sprite2.drawQuadrants(graphics, rightX + rightShift, rightY, byz, 
                                                trackSprites[i], (byte)2, (byte)3, false, true, false, false);
                                        rightShift += trackSprites[i].frameWidth;

                                        if (ln < k)
                                        {
                                            if ((objectData[i][prevSt][2] == -1 || objectData[i][prevSt][2] == 0) && trackSprites[i].visible)
                                                Sprite2.drawQuadrants(graphics, leftX - leftShift, leftY, byz, 
                                                    trackSprites[i], (byte)2, (byte)3, false, true, false, false);
                                            leftShift += trackSprites[i].frameWidth;
                                        }
                                    }
                                    else
                                    {
                                        if ((objectData[i][prevSt][2] == -1 || objectData[i][prevSt][2] == 0) && trackSprites[i].visible)
                                            Sprite2.drawQuadrants(graphics, leftX - leftShift, leftY, byz, 
                                                trackSprites[i], (byte)2, (byte)3, false, true, false, false);
                                        leftShift += trackSprites[i].frameWidth;

                                        if (ln < m)
                                        {
                                            if ((objectData[i][prevSt][2] == 1 || objectData[i][prevSt][2] == 0) && trackSprites[i].visible)
                                                Sprite2.drawQuadrants(graphics, rightX + rightShift, rightY, byz, 
                                                    trackSprites[i], (byte)2, (byte)3, false, true, false, false);
                                            rightShift += trackSprites[i].frameWidth;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reset for the next slot's hide test.
                    objectHidden = false;
                }
            }

            // The blinking sign is drawn only while game.getState() is below 2, moved by half the
            // curve offset and half the slope.
            if (blinkOn && game.getState() < 2)
            {
                byte pS1 = (byte)(curveOffset >> 1);
                byte pS2 = (byte)(slope >> 1);
                indicatorSprite.draw(graphics, indicatorSprite.x + pS1, indicatorSprite.y + pS2);
            }
        }
        catch (Exception ex)
        {
            System.out.println("************************");
            System.out.println(" ERROR: " + ex.getMessage() + " DIBUJANDO OBJETOS");
            System.out.println("************************");
        }

        System.currentTimeMillis();
    }

    private void drawStripe(Graphics graphics, byte cP3, int currStripe)
    {
        // prevIndex is the line's animated point from the snapshot. Rows before it and rows from
        // it on use opposite color sets, so the split moves along the line as stepIndex advances.
        int prevIndex = tempStepIndex[cP3];
        int sc = 4;

        for (int h = 0; h < currStripe; h += sc)
        {
            if (cP3 > noOfLines-3)
                sc = 2;

            stripeOffset += sc;
            
            boolean cP2;
            if (prevIndex > h)
                cP2 = true;
            else
                cP2 = false;

            // Las franjas por debajo del horizonte en una subida no se dibujan
            if (stripeHidden)
            {
                // Skipping lasts while slope is at least 1 and the row lies below horizonLine. The
                // first row that fails this test ends skipping for the rest of the frame, across
                // all lines.
                int y = tempLeftLine[cP3][h][1];
                if (slope >= 1 && y > horizonLine)
                    stripeHidden = true;
                else
                    stripeHidden = false;
            }

            if (stripeHidden)
                continue;

            // The four branches reduce to one rule: color set A with center marks when cP2 equals
            // the line's toggle, and set B without marks otherwise. The ground band follows the
            // same rule.
            if (cP2)
            {
                if (tempToggleCount[cP3])
                    graphics.setColor(groundColorA[0], groundColorA[1], groundColorA[2]);
                else
                    graphics.setColor(groundColorB[0], groundColorB[1], groundColorB[2]);
            }
            else if (!tempToggleCount[cP3])
                graphics.setColor(groundColorA[0], groundColorA[1], groundColorA[2]);
            else
                graphics.setColor(groundColorB[0], groundColorB[1], groundColorB[2]);

            graphics.fillRect(GameScreen.viewLeft, tempLeftLine[cP3][h][1], 
            GameScreen.screenWidth, sc);

            int b3x = tempLeftLine[cP3][h][0];
            int b3y = tempLeftLine[cP3][h][1];
            int dst = tempRightLine[cP3][h][0] - b3x;
            int scale32 = (33 * dst) / 100;
            int scale65 = (66 * dst) / 100;
            int scale0 = (0 * dst) / 100;
            int scale100 = (100 * dst) / 100;
            int fT;
            if ((fT = noOfLines - cP3) > 3)
                fT = 3;
            byte dL = (byte)(noOfLines - cP3);
            int dstL = tempRightLine[cP3][h][0] - tempLeftLine[cP3][h][0];

            if (cP2)
            {
                if (tempToggleCount[cP3])
                {
                    graphics.setColor(roadColorA[0], roadColorA[1], roadColorA[2]);
                    graphics.fillRect(b3x, b3y, dstL, sc);
                    graphics.setColor(lineColors[0], lineColors[1], lineColors[2]);
                    // The left edge line is drawn just outside the road's left x, and the right
                    // one starts at the road's right x.
                    graphics.fillRect(b3x + scale0 - dL, b3y, dL, sc);
                    graphics.fillRect(b3x + scale100, b3y, dL, sc);
                    graphics.setColor(lineColors[3], lineColors[4], lineColors[5]);
                    graphics.fillRect(b3x + scale32, b3y, fT, sc);
                    graphics.fillRect(b3x + scale65, b3y, fT, sc);
                }
                else
                {
                    graphics.setColor(roadColorB[0], roadColorB[1], roadColorB[2]);
                    graphics.fillRect(b3x, b3y, dstL, sc);
                    graphics.setColor(lineColors[0], lineColors[1], lineColors[2]);
                    graphics.fillRect(b3x + scale0 - dL, b3y, dL, sc);
                    graphics.fillRect(b3x + scale100, b3y, dL, sc);
                }
            }
            else if (!tempToggleCount[cP3])
            {
                graphics.setColor(roadColorA[0], roadColorA[1], roadColorA[2]);
                graphics.fillRect(b3x, b3y, dstL, sc);
                graphics.setColor(lineColors[0], lineColors[1], lineColors[2]);
                graphics.fillRect(b3x + scale0 - dL, b3y, dL, sc);
                graphics.fillRect(b3x + scale100, b3y, dL, sc);
                graphics.setColor(lineColors[3], lineColors[4], lineColors[5]);
                graphics.fillRect(b3x + scale32, b3y, fT, sc);
                graphics.fillRect(b3x + scale65, b3y, fT, sc);
            }
            else
            {
                graphics.setColor(roadColorB[0], roadColorB[1], roadColorB[2]);
                graphics.fillRect(b3x, b3y, dstL, sc);
                graphics.setColor(lineColors[0], lineColors[1], lineColors[2]);
                graphics.fillRect(b3x + scale0 - dL, b3y, dL, sc);
                graphics.fillRect(b3x + scale100, b3y, dL, sc);
            }
        }
    }
}

/*
 * Draws a pseudo-3D road as seven bands of horizontal stripes that narrow toward a horizon three
 * quarters of the way down the screen, and animates it from the race state that RaceController
 * supplies. Each frame, tick must run before render. tick reads speed and time from the host and
 * steps two table-driven machines that bend the road sideways (slopeOffset) and vertically
 * (curveOffset). It then reprojects the band edges through LineRasterizer, moves roadside objects,
 * road decals, opponent sprites and the finish banner, and ends by copying the live arrays into
 * snapshot arrays that render mostly draws from. The enable* weather calls have to come before
 * loadTrack, which sizes the per-lane arrays and picks textures by weather mode, and loadTrack has
 * to come before loadSprites and tick; release drops the loaded data and clears the two static
 * offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

    /**
     * Near edge of the road: screen height minus a quarter of it, so a 320 px screen gives 240.
     * Band 0 of every layout starts on this row and the farther bands climb from it.
     */
    public static final int horizonY = ((GameCanvas.screenHeight - ((25 * GameCanvas.screenHeight) / 100)));

    /**
     * Left x of the near road edge. The layout passes start with a 180 px road width, so the near
     * edge runs from laneCenterX to laneCenterX + 180 and is centred on the screen: a 240 px wide
     * screen gives 30 to 210.
     */
    public static final int laneCenterX = ((GameCanvas.screenWidth / 2) - 90);
    /**
     * Layout cursor shared by the constructor and rebuildLayout, which both reset it before use:
     * curX is the running left x, baseX the running road width, curY = curX + baseX the right x,
     * and curZ the running y.
     */
    private int baseX = 0;
    private int curX = laneCenterX;
    private int curY = curX + baseX;
    private int curZ = 0;
    /**
     * timeNow is the host's elapsed race time. elapsed is the gap since the last tick that moved
     * time by at least 2, and lastTime is where that gap was measured from.
     */
    private long timeNow = 0;
    private long lastTime = 0;
    private int elapsed = 0;
    /**
     * Number of road bands, from band 0 at the near edge to band 6 at the far end. Per-band arrays
     * are sized by it, and per-lane object slots by segmentCount - 1, giving six slots per lane.
     */
    private static byte segmentCount = 7;
    /**
     * Edge points of each band from the latest layout pass: [seg][0] is x and [seg][1] is y. The
     * draw, saved and render arrays below hold per-tick copies of these points or of the animated
     * stripe rows.
     */
    private int[][] leftPoints = new int[segmentCount][2];
    private int[][] rightPoints = new int[segmentCount][2];
    private int[][] prevLeftPoints = new int[segmentCount][2];
    private int[][] prevRightPoints = new int[segmentCount][2];
    private int[][] drawLeftPoints = new int[segmentCount][2];
    private int[][] drawRightPoints = new int[segmentCount][2];
    private int[][] savedRightPoints = new int[segmentCount][2];
    private int[][] savedLeftPoints = new int[segmentCount][2];
    private int[][] renderLeftPoints = new int[segmentCount][2];
    private int[][] renderRightPoints = new int[segmentCount][2];
    /**
     * Per-band steps filled in by the constructor: lanePhaseA is the vertical step (33 px near,
     * down to 2 px far) and lanePhaseB the inset on each side (25 px down to 2 px), so bands get
     * shorter and narrower with distance.
     */
    private int[] lanePhaseA = new int[segmentCount];
    private int[] lanePhaseB = new int[segmentCount];
    private LineRasterizer geometry;
    /**
     * Projects each band's edge pair into screen rows and reports each side's row count in count1
     * and count2.
     */
    private LineRasterizer projector = new LineRasterizer();
    /**
     * Screen rows of each band as filled by projector: [band][row][0] is x and [band][row][1] is
     * y. The constructor sets the row capacity per band; the saved arrays are the render snapshot.
     */
    private int[][][] leftScreen = new int[segmentCount][2][2];
    private int[][][] rightScreen = new int[segmentCount][2][2];
    private int[][][] savedRightScreen = new int[segmentCount][2][2];
    private int[][][] savedLeftScreen = new int[segmentCount][2][2];
    private int[][] leftSeq = new int[segmentCount][2];
    private int[][] rightSeq = new int[segmentCount][2];
    /**
     * For each band, the row where the moving stripe boundary currently sits, as picked by
     * advanceAnim.
     */
    private int[][] animRight = new int[segmentCount][2];
    private int[][] animLeft = new int[segmentCount][2];
    /**
     * For each band, the two edge points the projector interpolates between: this band's point and
     * the next nearer band's. These slots hold references to rows of leftPoints and rightPoints,
     * not copies.
     */
    private int[][][] edgeLeftPairs = new int[segmentCount][2][2];
    private int[][][] edgeRightPairs = new int[segmentCount][2][2];
    /**
     * Number of usable screen rows in each band, set by computeLaneSegment and read by the drawing
     * and projection code.
     */
    private byte[] stripeCount = new byte[segmentCount];
    /**
     * Row of each band at which the stripe colour flips; stripeStart is the snapshot of it that
     * drawing uses.
     */
    private int[] stripeIndex = new int[segmentCount];
    private int[] stripeStart = new int[segmentCount];
    private byte visibleLanes = segmentCount;
    /**
     * Which colour of each pair a band uses before its flip row. Bands start alternating, with
     * even bands true, and each flag toggles at the start of every stripe cycle, so the stripes
     * appear to scroll.
     */
    public boolean[] laneFlags = new boolean[segmentCount];
    public boolean[] laneFlagsCopy = new boolean[segmentCount];
    /**
     * Moving ticks per stripe cycle: 18 at standstill, falling to 2 at speed 301. frameTick counts
     * up to it, and frameTick == 0 marks the start of a cycle for the rest of the class.
     */
    public int stepRate = -1;
    private int[] laneLength = new int[segmentCount];
    private int frameTick = 1;
    private int[] stepDelta = new int[segmentCount];
    private Sprite2[] sprites = null;
    /**
     * Number of roadside object lanes, one per row of the track table. It is static, so all
     * instances share it, and each loadTrack resets it.
     */
    private static byte laneTotal = 3;
    /**
     * Per lane and slot, the x and y of the object on the right road edge (Top) and on the left
     * edge (Bottom). The B arrays are the snapshot that drawRoadside paints from.
     */
    private int[][][] objectTopA = null;
    private int[][][] objectTopB = null;
    private int[][][] objectBottomA = null;
    private int[][][] objectBottomB = null;
    /**
     * Per lane and slot, the band the object is in. It counts down from 6 toward the viewer, one
     * band per stripe cycle.
     */
    private byte[][] objectTimer = null;
    /**
     * objectAge counts stripe cycles since a lane started spawning, objectStep is how many of its
     * slots are live, and objectMax caps that number at six.
     */
    private byte[] objectAge = null;
    private byte[] objectMax = null;
    private byte[] objectStep = null;
    /**
     * Sideways bend in effect: added to the x step of every band at or beyond slopeRemaining.
     * updatePhaseA ramps it toward slopeTable targets and back to 0. It is static, so release
     * clears it.
     */
    private static int slopeOffset = 0;
    /**
     * Sideways-bend machine: phaseA is 3 while waiting for the next table row, 0 while ramping in,
     * 1 while holding and 2 while ramping out. segIndexA is the current slopeTable row and
     * phaseTimer the hold accumulated so far.
     */
    private byte phaseA = 3;
    private int phaseTimer = 0;
    private int flatTicks = 0;
    private int slopeRemaining = segmentCount;
    private int segIndexA = 0;
    private boolean phaseAEnabled = true;
    private boolean slopeUp = true;
    /**
     * Vertical bend in effect, added to or taken from each band's y step. updatePhaseB drives it
     * from slopeTableB through the same four states held in phaseB.
     */
    private static int curveOffset = 0;
    private byte phaseB = 3;
    private int segIndexB = 0;
    private int phaseBTimer = 0;
    private int flatTicksB = 0;
    private int slopeRemainingB = segmentCount;
    private boolean phaseBEnabled = true;
    private boolean slopeUpB = true;
    /**
     * True on ticks where timeNow moved by at least 2 since the last measured tick. Ramps and
     * holds only change on those ticks.
     */
    private boolean advancing = false;
    /**
     * Smallest y, meaning highest on screen, reached by any band's first row in the latest layout;
     * every real row is below the start value of 500. Sky layers are drawn resting on it and
     * culling tests compare rows against it.
     */
    private int horizonCutoff = 500;
    private boolean needRedraw = true;
    private boolean skipObjects = false;
    private boolean[][] laneBoolA = null;
    private boolean[][] laneBoolB = null;
    /**
     * progressPct is the share of the current stripe cycle already done; stripeProgress spreads
     * that over all six stripe segments; progressChanged records whether stripeProgress moved on
     * this tick.
     */
    private byte progressPct = 0;
    private byte lastProgress;
    private boolean progressChanged = false;
    private Sprite2 finishSprite;
    private Sprite2 startSprite = null;
    private Sprite2 signSprite = null;
    /**
     * Per band, whether its first row rose above the first rows of every nearer band in the latest
     * layout. Band 0 is set once and kept true.
     */
    private boolean[] laneRendered = new boolean[segmentCount];
    private RaceController host = null;
    /**
     * Bend tables with one row per bend: [0] start time within a lap, [1] target offset, [2] hold
     * time in ms. trackTable[lane][entry] is read at [0] start time, [1] end time, [2] side (-1
     * left edge, 1 right edge, 0 both), [3] percent offset out from the edge, and at [4] and [5]
     * by drawRoadside.
     */
    private int[][] slopeTable = null;
    private int[][] slopeTableB = null;
    private int[][][] trackTable = null;
    /**
     * Per lane, the index of the next trackTable entry; the running entry is the one before it.
     */
    private int[] startTimes = null;
    /**
     * Per-lane object state: 3 idle, 0 spawning, 1 running, 2 draining.
     */
    private byte[] phaseStates = null;
    /**
     * Sprite frames per roadside object. A stripe value equal to it marks a slot that is not shown
     * yet, and laneCount + 1 marks a parked slot.
     */
    private byte laneCount = 7;
    private byte[][] laneStripes = null;
    private byte[][] laneStripesB;
    /**
     * Which of the six stripe segments the current cycle is in, 0 to 5.
     */
    private byte stripeSeg = 0;
    private byte stripeProgress = 0;
    /**
     * One flag pair per seventh of stripeProgress; updateLaneObjects uses them to step object
     * frames once per seventh.
     */
    private boolean[] laneDone = new boolean[laneCount];
    private boolean[] laneActive = new boolean[laneCount];
    private byte[] laneRetain = new byte[segmentCount - 1];
    /**
     * Slot drawing order from LineRasterizer.computeOrder, rewritten for each lane in
     * drawRoadside.
     */
    private byte[] retainCopy = new byte[segmentCount - 1];
    /**
     * Working colours for the band being drawn: the A pair fills full-width ground rows and the B
     * pair the road surface. Low and high in each pair differ by colorStep.
     */
    private int[] colorLowA = {10, 0, 0};
    private int[] colorHighA = {30, 0, 0};
    private int[] colorLowB = {0, 0, 0};
    private int[] colorHighB = {20, 20, 20};
    /**
     * Band colour specs set by setColors. drawRoad reads indices 0 to 8: [0..2] near RGB, [6..8]
     * far RGB, and [3..5] flags that pin a channel to its near value when set to 1. Supplied
     * arrays therefore need nine entries.
     */
    private int[] colorBase = {10, 0, 0, 0, 0, 0};
    private int[] colorBaseB = {0, 0, 0, 0, 0, 0};
    private static int colorStep = 2;
    /**
     * [0..2] is the colour of the road edge lines and [3..5] the colour of the lane marks.
     */
    private int[] colorLane = {10, 0, 0, 0, 0, 0};
    /**
     * Per opponent sprite: spritePos[i][0] is its lateral position as a percentage of road width,
     * spriteSeg the band and row it projects to, spriteScreen its screen x and y, spriteOffset its
     * pixel offset from the left edge, and spriteTimes its lap time.
     */
    private int[][] spritePos = null;
    private int[][] spriteScreen = null;
    private int[] spriteOffset = null;
    private byte spriteCount = 0;
    private long[] spriteTimes = null;
    private int[][] spriteSeg = null;
    /**
     * Whether each sprite should be shown this tick; spriteHitCopy is the snapshot that
     * isSpriteHit reads.
     */
    private boolean[] spriteHit = null;
    private boolean[] spriteHitCopy = null;
    /**
     * Track-time units per band: 50 for the banner and 15 for sprites. segLen and segLenB are the
     * reach of six bands, 300 and 90.
     */
    private static byte segUnits = 50;
    private static byte segUnitsB = 15;
    public static int segLen = (((segmentCount - 1)) * segUnits);
    public static int segLenB = (((segmentCount - 1)) * segUnitsB);
    /**
     * Horizontal shift added to every edge point, taken from host.getTrackLength() on each tick.
     */
    private int stripeBase = 0;
    private int stripeBaseB = 0;
    public static byte slopePerStep = 1;
    public static byte maxSlope = 20;
    private byte trackLaneCount = 1;
    /**
     * Index 0 holds 80 and the rest hold the constructor's lengths. segLengths[1] serves as the
     * lap length for the bend tables and for decal times.
     */
    private int[] segLengths = null;
    /**
     * Lanes below this index stand their sprite on the edge row. The last of them, lane 5, is
     * tiled across the screen.
     */
    private byte roadsideLanes = 6;
    private int[][] hitPoints = null;
    private int[][] lanePointsA = null;
    private int[][] lanePointsB = null;
    private boolean[] hasObject = null;
    private int[][] laneOffA = null;
    private int[][] laneOffB = null;
    /**
     * The banner posts grow to 32 % of screen height and the banner strip to 10 % as the banner
     * comes closer.
     */
    public static byte edgePctA = 32;
    public static byte edgePctB = 10;
    private static final int edgeMaxA = (GameCanvas.screenHeight * edgePctA) / 100;
    private static final int edgeMaxB = (GameCanvas.screenHeight * edgePctB) / 100;
    /**
     * Banner post height per slot, set by projectPoint; 0 means the banner is not shown.
     */
    private int[] laneSide = null;
    private byte[] laneFlagBytes = null;
    public byte edgeWidth = 0;
    private boolean firstFrame = true;
    /**
     * Laps counted by stepPhaseThree; when it reaches 3, both bend machines stop.
     */
    private byte lapCount = 0;
    private boolean rightBendWarning = false;
    private boolean leftBendWarning = false;
    public String indicatorPath = "/obj_ind";
    /**
     * Bend warning arrow: frame 1 for a positive target, frame 0 for a negative one. blinkOn
     * toggles every 200 ms while a warning is up.
     */
    public Sprite2 indicatorSprite = null;
    public boolean blinkOn = false;
    private long blinkTime = 0;
    public boolean useTextures = true;
    public String roadTexturePath = "/road_texture_normal";
    public String rainTexturePath = "/road_texture_lluvia";
    public String snowTexturePath = "/road_texture_nieve";
    public String dirtTexturePath = "/road_texture_tierra";
    public String lightningPath = "/rayo";
    public Sprite2 lightningSprite = null;
    public int flashX = 0;
    /**
     * Ten decal images per set. Index 0 is at the source size and each next index is 4 px narrower
     * and 2 px shorter; drawObjectImages picks the image by the decal's band.
     */
    public Image[] roadImages = null;
    public Image[] snowImages = null;
    /**
     * Number of decals in use. The arrays are sized at 20 when the object is created, and rain
     * mode lowers the count to 5.
     */
    private byte maxObjects = 20;
    /**
     * Per decal: a shown flag, its band (objectFrame), its stripe row (objectSeg), its screen
     * point, its percentage across the road (objectSpeed), its image set (objectKind), ten
     * scheduled appearance times, and the index of the next time.
     */
    private boolean[] objectVisible = new boolean[maxObjects];
    private byte[] objectFrame = new byte[maxObjects];
    private byte[] objectSeg = new byte[maxObjects];
    private int[][] objectScreenX = new int[maxObjects][1];
    private int[][] objectScreenY = new int[maxObjects][1];
    private int[] objectSpeed = new int[maxObjects];
    private byte[] objectKind = new byte[maxObjects];
    private long[][] objectTimes = new long[maxObjects][10];
    private byte[] objectTimeIdx = new byte[maxObjects];
    private boolean finished = false;
    /**
     * Number of active weather particles, kept between 0 and 49 and nudged by updateWindStep. It
     * is static.
     */
    private static byte visibleObjs = 0;
    /**
     * Weather particle positions, and each particle's fall in px per tick.
     */
    private int[][] objPos = new int[50][2];
    private byte[] objSpeed = new byte[objPos.length];
    /**
     * Horizontal drift per tick shared by all particles; it also widens the x range where
     * particles respawn.
     */
    private byte windX = 0;
    private byte windMode = 2;
    private byte flakeW = 0;
    private byte flakeH = 0;
    private boolean rainMode = false;
    private boolean snowMode = false;
    private boolean dirtMode = false;
    /**
     * Weather state: -1 before weatherStart, then 0 and 1 in turn. nextState is the state
     * requested by updateObjects.
     */
    private byte currentState = -1;
    private byte nextState = -1;
    private long weatherStart = 0;
    private long phaseZeroEnd = 0;
    private long phaseOneEnd = 0;
    private long nextFlash = 0;
    private long nextWindTime = 0;
    private long windDeadline = 0;
    private boolean windDir = false;
    /**
     * Lightning: flashOn shows the bolt sprite and fadeScreen asks for a white fill. longFlashGap
     * picks the fill: only the sky, in drawFinishLine, before a long gap, or most of the screen,
     * in drawRoad, before a short follow-up.
     */
    private boolean fadeScreen = false;
    private boolean flashOn = false;
    private boolean longFlashGap = false;

    /**
     * Reads host.carCount, so host must be ready. Besides sizing every per-band, per-sprite and
     * banner array, it computes a first layout so the points are valid before the first tick.
     */
    public RoadRenderer(RaceController host, int[] lengths) {
        // Row capacity per band for the projector, larger near the viewer where bands are taller;
        // band 0 is a single point.
        leftScreen[0] = new int[1][2];
        leftScreen[1] = new int[53][2];
        leftScreen[2] = new int[45][2];
        leftScreen[3] = new int[38][2];
        leftScreen[4] = new int[32][2];
        leftScreen[5] = new int[27][2];
        leftScreen[6] = new int[24][2];
        rightScreen[0] = new int[1][2];
        rightScreen[1] = new int[53][2];
        rightScreen[2] = new int[45][2];
        rightScreen[3] = new int[38][2];
        rightScreen[4] = new int[32][2];
        rightScreen[5] = new int[27][2];
        rightScreen[6] = new int[24][2];
        savedLeftScreen[0] = new int[1][2];
        savedLeftScreen[1] = new int[53][2];
        savedLeftScreen[2] = new int[45][2];
        savedLeftScreen[3] = new int[38][2];
        savedLeftScreen[4] = new int[32][2];
        savedLeftScreen[5] = new int[27][2];
        savedLeftScreen[6] = new int[24][2];
        savedRightScreen[0] = new int[1][2];
        savedRightScreen[1] = new int[53][2];
        savedRightScreen[2] = new int[45][2];
        savedRightScreen[3] = new int[38][2];
        savedRightScreen[4] = new int[32][2];
        savedRightScreen[5] = new int[27][2];
        savedRightScreen[6] = new int[24][2];
        timeNow = 0;

        geometry = new LineRasterizer();
        lanePhaseA[0] = 33;
        lanePhaseA[1] = 25;
        lanePhaseA[2] = 18;
        lanePhaseA[3] = 12;
        lanePhaseA[4] = 7;
        lanePhaseA[5] = 4;
        lanePhaseA[6] = 2;
        lanePhaseB[0] = 25;
        lanePhaseB[1] = 18;
        lanePhaseB[2] = 12;
        lanePhaseB[3] = 8;
        lanePhaseB[4] = 6;
        lanePhaseB[5] = 4;
        lanePhaseB[6] = 2;
        laneRendered[0] = true;
        this.host = host;
        // lengths is shifted up by one with 80 in front, so {5000, 9000} becomes {80, 5000, 9000}.
        segLengths = new int[lengths.length + 1];
        segLengths[0] = 80;
        for (byte i = 0; i < segLengths.length - 1; i++) {
            segLengths[i + 1] = lengths[i];
        }
        // One screen, band and timing slot for each opponent car reported by the host.
        spriteCount = this.host.carCount;
        spriteTimes = new long[spriteCount];
        spriteSeg = new int[spriteCount][2];
        spriteScreen = new int[spriteCount][2];
        spritePos = new int[spriteCount][2];
        spriteOffset = new int[spriteCount];
        spriteHit = new boolean[spriteCount];
        spriteHitCopy = new boolean[spriteCount];
        hitPoints = new int[trackLaneCount][2];
        lanePointsA = new int[trackLaneCount][4];
        lanePointsB = new int[trackLaneCount][4];
        hasObject = new boolean[trackLaneCount];
        laneSide = new int[2];
        laneFlagBytes = new byte[trackLaneCount];
        laneFlagBytes[0] = 0;
        // The banner runs from 10 % of the road width left of the left edge (-10) to 10 % beyond
        // the right edge (110).
        laneOffA = new int[trackLaneCount][2];
        laneOffA[0][0] = -10;
        laneOffA[0][1] = 0;
        laneOffB = new int[trackLaneCount][2];
        laneOffB[0][0] = 110;
        laneOffB[0][1] = 0;
        for (byte seg = 0; seg < segmentCount; seg++) {
            boolean even = false;
            if (seg % 2 == 0) {
                even = true;
            }
            laneFlags[seg] = even;
            laneFlagsCopy[seg] = even;
            laneLength[seg] = 1;
        }
        // First layout pass. With a 240x320 screen, band 0 spans x 30 to 210 at y 240; then curZ
        // drops by 33 to 207, curX gains 25 to 55 and the width shrinks by 50 to 130, so band 1
        // spans 55 to 185.
        curX = laneCenterX;
        curY = 0;

        baseX = 180;
        curZ = horizonY;
        curY = curX + baseX;
        for (int seg = 0; seg < segmentCount; seg++) {
            leftPoints[seg][0] = curX + stripeBase;
            leftPoints[seg][1] = curZ;
            rightPoints[seg][0] = curY + stripeBase;
            rightPoints[seg][1] = curZ;
            // slopeRemainingB and slopeRemaining are both 7 here, so every band takes the last
            // branch of each test and, with both offsets at 0, gets the plain steps.
            if (seg > slopeRemainingB) {
                curZ -= lanePhaseA[seg] - (curveOffset);
            } else if (seg == slopeRemainingB) {
                curZ -= lanePhaseA[seg] + 0;
            } else {
                curZ -= lanePhaseA[seg] + (curveOffset);
            }
            if (seg >= slopeRemaining) {
                curX += lanePhaseB[seg] + (slopeOffset);
            } else {
                curX += lanePhaseB[seg];
            }
            baseX -= (lanePhaseB[seg]) * (2);
            curY = curX + baseX;
        }
    }

    /**
     * Sizes every per-lane array from track.length and keeps the three tables by reference. It
     * also builds the decal textures and particles for the weather mode chosen earlier, and
     * schedules the first lightning flash and weather change. laneTotal is static, so loading
     * changes it for every instance.
     */
    public final void loadTrack(int[][] slopes, int[][] slopesB, int[][][] track) {
        laneRendered[0] = true;
        // One lane per track table row; each lane later needs one sprite name in loadSprites.
        laneTotal = (byte) track.length;
        startTimes = new int[laneTotal];
        objectAge = new byte[laneTotal];
        objectMax = new byte[laneTotal];
        objectStep = new byte[laneTotal];
        phaseStates = new byte[laneTotal];
        // Six slots per lane, matching the six bands an object can pass through before band 0.
        objectTopA = new int[laneTotal][segmentCount - 1][3];
        objectTopB = new int[laneTotal][segmentCount - 1][3];
        objectBottomA = new int[laneTotal][segmentCount - 1][3];
        objectBottomB = new int[laneTotal][segmentCount - 1][3];
        objectTimer = new byte[laneTotal][segmentCount - 1];
        laneBoolA = new boolean[laneTotal][segmentCount - 1];
        laneBoolB = new boolean[laneTotal][segmentCount];
        laneStripes = new byte[laneTotal][segmentCount - 1];
        laneStripesB = new byte[laneTotal][segmentCount - 1];
        // All seven progress slices start active, so the first pass of updateLaneObjects steps
        // frames from the first slice.
        for (byte i = 0; i < laneCount; i++) {
            laneActive[i] = true;
        }
        for (byte lane = 0; lane < laneTotal; lane++) {
            objectAge[lane] = 0;
            objectMax[lane] = (byte) (segmentCount - 1);
            objectStep[lane] = 1;
            for (byte seg = 0; seg < (segmentCount - 1); seg++) {
                laneBoolA[lane][seg] = false;
                // Timers start at band 6 and stripe values at laneCount, which drawRoadside treats
                // as not shown yet.
                objectTimer[lane][seg] = ((byte) (segmentCount - ((byte) 1)));
                if (seg < segmentCount - 1) {
                    laneStripes[lane][seg] = laneCount;
                    laneStripesB[lane][seg] = laneCount;
                }
            }
            phaseStates[lane] = 3;
        }
        // The fresh arrays are replaced at once by the caller's tables, so the tables must stay
        // unchanged while the race runs.
        slopeTable = new int[slopes.length][slopes[0].length];
        slopeTableB = new int[slopesB.length][slopesB[0].length];
        slopeTable = slopes;
        slopeTableB = slopesB;
        trackTable = track;

        Resources.nextInt(0, 150);
        Resources.nextInt(152, 255);

        if (rainMode || snowMode) {
            Resources.nextInt(0, 20);
            Resources.nextInt(20, 100);
        }
        indicatorSprite = new Sprite2(indicatorPath, 2, 2);
        // The indicator is centred horizontally, 2 px below RaceController.sliderY.
        indicatorSprite.x = GameCanvas.centerX - (indicatorSprite.frameWidth >> 1);
        indicatorSprite.y = RaceController.sliderY + 2;
        int imageIndex = 0;
        try {
            // Textures and the lightning sprite are only loaded when useTextures is set; any
            // failure is caught below, leaving the arrays partly filled.
            if (useTextures) {
                lightningSprite = new Sprite2(lightningPath, 1, 1);
                roadImages = new Image[10];
                snowImages = new Image[10];
                String road = "";
                String snow = "";
                // Rain uses the rain texture for the road set and the snow texture for the second
                // set; snow uses the normal road and the rain texture; dirt uses the normal road
                // and dirt; with no mode both sets use the normal road.
                if (this.rainMode) {
                    road = rainTexturePath;
                    snow = snowTexturePath;
                } else if (this.snowMode) {
                    road = roadTexturePath;
                    snow = rainTexturePath;
                } else if (this.dirtMode) {
                    road = roadTexturePath;
                    snow = dirtTexturePath;
                } else {
                    road = roadTexturePath;
                    snow = roadTexturePath;
                }
                roadImages[0] = Image.createImage(road + ".png");
                snowImages[0] = Image.createImage(snow + ".png");

                int width = roadImages[0].getWidth();
                int height = roadImages[0].getHeight();

                // Pixels are read once from the source images, and every smaller copy below is
                // scaled from these full-size pixels.
                int[] pixels = new int[(roadImages[0].getWidth()) * (roadImages[0].getHeight())];
                int[] pixels2 = new int[(snowImages[0].getWidth()) * (snowImages[0].getHeight())];
                roadImages[0].getRGB(pixels, 0, roadImages[0].getWidth(), 0, 0, roadImages[0].getWidth(), roadImages[0].getHeight());
                snowImages[0].getRGB(pixels2, 0, snowImages[0].getWidth(), 0, 0, snowImages[0].getWidth(), snowImages[0].getHeight());
                // each further image is a smaller copy for more distant segments
                for (imageIndex = 0; imageIndex < roadImages.length; imageIndex++) {
                    int[] pixelsA = Sprite2.scalePixels(pixels, roadImages[0].getWidth(), roadImages[0].getHeight(), width, height);
                    int[] pixelsB = Sprite2.scalePixels(pixels2, snowImages[0].getWidth(), snowImages[0].getHeight(), width, height);
                    roadImages[imageIndex] = Image.createRGBImage(pixelsA, width, height, true);
                    snowImages[imageIndex] = Image.createRGBImage(pixelsB, width, height, true);
                    // A 100x40 source gives 100x40 at index 0, then 96x38, down to 64x22 at index
                    // 9.
                    width -= 4;
                    height -= 2;
                }
            }
        } catch (Exception e) {
            System.out.println(" " + imageIndex);
            e.printStackTrace();
        }
        if (rainMode) {
            maxObjects = 5;
        }
        // Every decal starts hidden at band 6 and gets a random lateral position of 10 to 90 % of
        // the road width.
        for (int obj = 0; obj < maxObjects * 1; obj++) {
            objectFrame[obj] = (byte) (segmentCount - 1);
            objectSpeed[obj] = Resources.nextInt(10, 90);
            if (rainMode) {
                objectKind[obj] = 1;
            } else if (dirtMode) {
                // Dirt mode gives image kind 0 on rolls above 10 and kind 1 otherwise; with no
                // weather mode the kind is a 0 or 1 roll.
                if (Resources.nextInt(0, 100) > 10) {
                    objectKind[obj] = 0;
                } else {
                    objectKind[obj] = 1;
                }
            } else {
                objectKind[obj] = (byte) Resources.nextInt(0, 1);
            }
            // Ten appearance times within one lap length (segLengths[1]).
            for (byte t = 0; t < objectTimes[obj].length; t++) {
                objectTimes[obj][t] = Resources.nextInt(0, segLengths[1]);
                // Any time below segLen starts the decal already on screen, in the band matching
                // its share of segLen: a time of 150 is 50 %, which gives band 3.
                if (objectTimes[obj][t] >= (0) && objectTimes[obj][t] < segLen) {
                    objectVisible[obj] = true;
                    byte percent = (byte) (((objectTimes[obj][t] * 100) / segLen));
                    byte frame = (byte) ((percent * segmentCount) / 100);
                    objectFrame[obj] = frame;
                }
            }
            // Times are ordered here because updateSpriteAnim consumes them by increasing index.
            RaceScreen.sortRange(objectTimes[obj], 0, objectTimes[obj].length - 1);
        }
        visibleObjs = 0;
        // Rain particles are round, 2 % of screen width in both sizes (4 px on a 240 px screen),
        // and fall 1 to 10 px per tick. Snow particles are 1 % wide and 3 % tall (2 by 7 px) and
        // fall 30 to 50 px per tick. All particles start above the screen at y -15.
        if (rainMode) {
            windMode = 2;
            flakeW = (byte) ((GameCanvas.screenWidth * windMode) / 100);
            flakeH = (byte) ((GameCanvas.screenWidth * windMode) / 100);
            for (int i = 0; i < objSpeed.length; i++) {
                objSpeed[i] = (byte) Resources.nextInt(1, 10);
                objPos[i][0] = Resources.nextInt(GameCanvas.offsetX - windX, GameCanvas.screenWidth + windX);
                objPos[i][1] = -15;
            }
            windX = (byte) Resources.nextInt(-3, 3);
        } else if (snowMode) {
            windMode = 1;
            flakeW = (byte) ((GameCanvas.screenWidth * windMode) / 100);
            flakeH = (byte) ((GameCanvas.screenWidth * (windMode * 3)) / 100);
            for (int i = 0; i < objSpeed.length; i++) {
                objSpeed[i] = (byte) Resources.nextInt(30, 50);
                objPos[i][0] = Resources.nextInt(GameCanvas.offsetX - windX, GameCanvas.screenWidth + windX);
                objPos[i][1] = -15;
            }
            windX = (byte) Resources.nextInt(-1, 1);
        }
        fadeScreen = false;
        flashOn = false;
        flashX = Resources.nextInt(GameCanvas.offsetX, GameCanvas.offsetX);
        // On rolls over 20 the next flash comes after 5 to 15 s with longFlashGap set. Otherwise a
        // quick follow-up comes after 80 to 120 ms.
        if (Resources.nextInt(0, 100) > 20) {
            nextFlash = System.currentTimeMillis() + (Resources.nextInt(5, 15) * 1000);
            longFlashGap = true;
        } else {
            nextFlash = System.currentTimeMillis() + (Resources.nextInt(80, 120));
            longFlashGap = false;
        }
        // Weather stays in state -1 for a random 0 to 35 s before updateObjects requests state 0.
        weatherStart = System.currentTimeMillis() + (Resources.nextInt(0, 35) * 1000);
        // Opens the first particle window with threshold 40.
        scheduleNext((byte) 40);
    }

    /**
     * Starts the timed period for state 0 or 1 and records the state. Any other value leaves
     * currentState unchanged.
     */
    private void setPhase(byte state) {
        boolean accepted = false;
        switch (state) {
            case 0:
                accepted = startPhaseZero();
                break;
            case 1:
                accepted = startPhaseOne();
                break;
            default:
                break;
        }
        if (accepted) {
            currentState = state;
        }
    }

    /**
     * The state 0 period lasts 15 to 35 s. Threshold 80 leaves fewer roll values that set windDir
     * than the 30 used by state 1, so state 0 adds particles on fewer rolls.
     */
    private boolean startPhaseZero() {
        phaseZeroEnd = System.currentTimeMillis() + (Resources.nextInt(15, 35) * 1000);
        scheduleNext((byte) 80);
        return true;
    }

    private boolean startPhaseOne() {
        phaseOneEnd = System.currentTimeMillis() + (Resources.nextInt(15, 35) * 1000);
        scheduleNext((byte) 30);
        return true;
    }

    /**
     * Opens a 4 to 6 s window in which updateWindStep changes the particle count every 200 to 400
     * ms, nudges windX by -1 to 1, and sets windDir only when a roll of Resources.nextInt(0, 100)
     * exceeds threshold.
     */
    private void scheduleNext(byte threshold) {
        windDeadline = System.currentTimeMillis() + Resources.nextInt(4, 6) * 1000;
        nextWindTime = System.currentTimeMillis() + Resources.nextInt(200, 400);
        windX += Resources.nextInt(-1, 1);

        if (Resources.nextInt(0, 100) > threshold) {
            windDir = true;
        } else {
            windDir = false;
        }
    }

    /**
     * The enable* calls only set a flag; loadTrack and tick read it, so they must come before
     * loadTrack.
     */
    public final void enableRain() {
        rainMode = true;
    }

    public final void enableSnow() {
        snowMode = true;
    }

    public final void enableDirt() {
        dirtMode = true;
    }

    /**
     * Arrays are kept by reference. base and baseB need nine entries each because drawRoad reads
     * indices up to 8; lane needs six.
     */
    public final void setColors(int[] base, int[] baseB, int[] lane) {
        colorBase = base;
        colorBaseB = baseB;
        colorLane = lane;
    }

    /**
     * names needs laneTotal + 3 entries: one per lane, then the finish, start and sign sprite
     * names after the last lane's name. Lane 4's sprite is split into a 7x7 frame grid, which
     * drawRoadside selects frames from. Must follow loadTrack, which sets laneTotal.
     */
    public final void loadSprites(String[] names) {
        sprites = new Sprite2[laneTotal];
        for (byte i = 0; i < laneTotal; i++) {
            if (i == laneTotal - 1) {
                sprites[i] = new Sprite2(names[i], 1, 1);
                finishSprite = new Sprite2(names[i + (1)], 1, 1);
                startSprite = new Sprite2(names[i + (2)], 1, 1);
                signSprite = new Sprite2(names[i + (3)], 1, 1);
            } else {
                byte cols = 1;
                byte rows = 1;
                if (i == 4) {
                    cols = segmentCount;
                    rows = segmentCount;
                }
                sprites[i] = new Sprite2(names[i], cols, rows);
            }
        }
    }

    /**
     * Waits 100 ms, asks for a collection, then drops the tables and per-band arrays and unloads
     * every sprite image. The instance cannot tick or render afterwards.
     */
    public final void release() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        System.gc();
        slopeTableB = null;
        slopeTable = null;
        trackTable = null;
        drawLeftPoints = null;
        drawRightPoints = null;
        savedRightPoints = null;
        savedLeftPoints = null;
        renderLeftPoints = null;
        renderRightPoints = null;
        lanePhaseB = null;
        lanePhaseA = null;
        laneBoolA = null;
        laneStripesB = null;
        laneStripes = null;
        objectMax = null;
        objectStep = null;
        objectAge = null;
        objectTimer = null;
        if (startSprite != null) {
            startSprite.unloadImage();
            startSprite = null;
        }
        if (signSprite != null) {
            signSprite.unloadImage();
            signSprite = null;
        }
        if (finishSprite != null) {
            finishSprite.unloadImage();
            finishSprite = null;
        }
        if (sprites != null) {
            for (byte i = 0; i < sprites.length; i++) {
                sprites[i].unloadImage();
            }
            sprites = null;
        }
        if (indicatorSprite != null) {
            indicatorSprite.unloadImage();
            indicatorSprite = null;
        }
        leftScreen = null;
        rightScreen = null;
        savedRightScreen = null;
        savedLeftScreen = null;
        leftSeq = null;
        animRight = null;
        // Both offsets are static, so they are reset here to keep a bend from carrying into the
        // next RoadRenderer.
        curveOffset = 0;
        slopeOffset = 0;
    }

    /**
     * Sets both components of a sprite's position; only [0], the percentage across the road, is
     * read by the projection code.
     */
    public final void setLaneRange(byte index, int x, int y) {
        spritePos[index][0] = x;
        spritePos[index][1] = y;
    }

    public final int getLanePos(byte index) {
        return spritePos[index][0];
    }

    /**
     * Sets the lateral percentage and recomputes screen x on the sprite's current band and row:
     * pos 25 on a row from x 60 to 180 gives 60 + 25 * 120 / 100 = 90.
     */
    public final void setLanePos(byte index, int pos) {
        spritePos[index][0] = pos;
        int width = (rightScreen[spriteSeg[index][0]][spriteSeg[index][1]][0] - leftScreen[spriteSeg[index][0]][spriteSeg[index][1]][0]);
        int offset = ((spritePos[index][0] * width) / (100));
        spriteScreen[index][0] = (leftScreen[spriteSeg[index][0]][spriteSeg[index][1]][0] + offset);
    }

    /**
     * Same as setLanePos but relative: delta is added to the stored percentage before x is
     * recomputed.
     */
    public final void moveLane(byte index, int delta) {
        spritePos[index][0] += delta;
        int width = (rightScreen[spriteSeg[index][0]][spriteSeg[index][1]][0] - leftScreen[spriteSeg[index][0]][spriteSeg[index][1]][0]);
        int offset = ((spritePos[index][0] * width) / (100));
        spriteScreen[index][0] = (leftScreen[spriteSeg[index][0]][spriteSeg[index][1]][0] + offset);
    }

    public static int getSlopeOffset() {
        return slopeOffset;
    }

    /**
     * Moves phase A through the fixed cycle 3, 0, 1, 2, 3. A request is accepted only from the
     * state before it, so out-of-order requests are ignored. The step back to 3 also advances the
     * table row.
     */
    private void advancePhaseA(byte state) {
        boolean accepted = false;
        switch (state) {
            case 0:
                if (phaseA == 3) {
                    accepted = canPhaseZero();
                }
                break;
            case 1:
                if (phaseA == 0) {
                    accepted = canPhaseOne();
                }
                break;
            case 2:
                if (phaseA == 1) {
                    accepted = canPhaseTwo();
                }
                break;
            case 3:
                if (phaseA == 2) {
                    accepted = stepPhaseThree();
                }
                break;
            default:
                break;
        }
        if (accepted) {
            phaseA = state;
        }
    }

    private static boolean canPhaseZero() {
        return true;
    }

    private static boolean canPhaseOne() {
        return true;
    }

    private static boolean canPhaseTwo() {
        return true;
    }

    /**
     * Moves to the next slopeTable row. Passing the end wraps to row 0 and counts a lap; from
     * lapCount 3 on it stays on the last row and disables phase A. Example with four rows: index 3
     * becomes 4, equals the length, wraps to 0, and lapCount becomes 1. slopeRemaining returns to
     * 7 so the next bend again starts beyond the far band.
     */
    private boolean stepPhaseThree() {
        if (segIndexA < slopeTable.length) {
            segIndexA++;
        }
        if (segIndexA == slopeTable.length) {
            if (lapCount >= 3) {
                segIndexA--;
            } else {
                segIndexA = 0;
            }
            lapCount++;
        }
        if (lapCount >= 3) {
            phaseAEnabled = false;
        }
        slopeRemaining = segmentCount;
        return true;
    }

    /**
     * Same predecessor rule as advancePhaseA, applied to the vertical machine.
     */
    private void advancePhaseB(byte state) {
        boolean accepted = false;
        switch (state) {
            case 0:
                if (phaseB == 3) {
                    accepted = canPhaseBZero();
                }
                break;
            case 1:
                if (phaseB == 0) {
                    accepted = canPhaseBOne();
                }
                break;
            case 2:
                if (phaseB == 1) {
                    accepted = canPhaseBTwo();
                }
                break;
            case 3:
                if (phaseB == 2) {
                    accepted = stepPhaseBThree();
                }
                break;
            default:
                break;
        }
        if (accepted) {
            phaseB = state;
        }
    }

    private static boolean canPhaseBZero() {
        return true;
    }

    private static boolean canPhaseBOne() {
        return true;
    }

    private static boolean canPhaseBTwo() {
        return true;
    }

    /**
     * Same row stepping over slopeTableB, but it counts no laps: it reads the lapCount kept by
     * stepPhaseThree, and tick runs updatePhaseA first.
     */
    private boolean stepPhaseBThree() {
        if (segIndexB < slopeTableB.length) {
            segIndexB++;
        }
        if (segIndexB == slopeTableB.length) {
            if (lapCount >= 3) {
                segIndexB--;
            } else {
                segIndexB = 0;
            }
        }
        if (lapCount >= 3) {
            phaseBEnabled = false;
        }
        slopeRemainingB = segmentCount;
        return true;
    }

    /**
     * Per-lane cycle 3, 0, 1, 2, 3 with the same predecessor rule. Entering 0 consumes the next
     * trackTable entry, entering 1 fixes the live slot count at objectMax, and entering 3 clears
     * every slot for reuse.
     */
    private void setLaneState(byte lane, byte state) {
        boolean accepted = false;
        switch (state) {
            case 0:
                if (phaseStates[lane] == 3) {
                    accepted = laneAdvance(lane);
                }
                break;
            case 1:
                if (phaseStates[lane] == 0) {
                    accepted = laneReset(lane);
                }
                break;
            case 2:
                if (phaseStates[lane] == 1) {
                    accepted = laneReady();
                }
                break;
            case 3:
                if (phaseStates[lane] == 2) {
                    accepted = laneRestart(lane);
                }
                break;
            default:
                break;
        }
        if (accepted) {
            phaseStates[lane] = state;
        }
    }

    private boolean laneAdvance(byte lane) {
        startTimes[lane]++;
        return true;
    }

    private boolean laneReset(byte lane) {
        objectStep[lane] = objectMax[lane];
        return true;
    }

    private static boolean laneReady() {
        return true;
    }

    /**
     * Parks each live slot at y 330, the value drawRoadside also substitutes for parked slots and
     * for slots above the crest, and returns timers and stripe values to their loadTrack start
     * values.
     */
    private boolean laneRestart(byte lane) {
        objectAge[lane] = 0;
        for (byte k = (byte) (objectStep[lane] - 1); k >= 0; k--) {
            objectTopA[lane][k][1] = 330;
            objectBottomA[lane][k][1] = 330;
        }
        for (byte seg = 0; seg < (segmentCount - 1); seg++) {
            laneBoolA[lane][seg] = false;
            objectTimer[lane][seg] = ((byte) (segmentCount - ((byte) 1)));
            if (seg < segmentCount - 1) {
                laneStripes[lane][seg] = laneCount;
            }
        }
        return true;
    }

    /**
     * Weather step, run only in rain or snow mode: schedules lightning, switches between weather
     * states when their periods end, and moves the particles.
     */
    private void updateObjects() {
        // During the last 200 ms before nextFlash, the flash x is picked and flashOn is raised.
        if (System.currentTimeMillis() > (nextFlash - 200)) {
            flashX = Resources.nextInt(GameCanvas.offsetX, GameCanvas.screenWidth);
            flashOn = true;
        }
        // Once nextFlash has passed, fadeScreen requests the white fill and the next flash is
        // scheduled with the same long or short draw that loadTrack uses.
        if (System.currentTimeMillis() > nextFlash) {
            fadeScreen = true;
            if (Resources.nextInt(0, 100) > 20) {
                nextFlash = System.currentTimeMillis() + (Resources.nextInt(5, 15) * 1000);
                longFlashGap = true;
            } else {
                nextFlash = System.currentTimeMillis() + (Resources.nextInt(80, 120));
                longFlashGap = false;
            }
        }
        // After weatherStart, states 0 and 1 alternate, each lasting the 15 to 35 s set when it starts.
        switch (currentState) {
            case -1:
                if (System.currentTimeMillis() > weatherStart) {
                    nextState = 0;
                }
                break;
            case 0:
                if (System.currentTimeMillis() > phaseZeroEnd) {
                    nextState = 1;
                }
                updateWindStep();
                break;
            case 1:
                if (System.currentTimeMillis() > phaseOneEnd) {
                    nextState = 0;
                }
                updateWindStep();
                break;
            default:
                break;
        }
        // updateWindStep can take visibleObjs below 0; every particle then restarts above the
        // screen and the count returns to 0.
        if (visibleObjs < 0) {
            for (byte i = 0; i < objPos.length; i++) {
                objPos[i][1] = -15;
                objPos[i][0] = Resources.nextInt(GameCanvas.offsetX - windX, GameCanvas.screenWidth + windX);
            }
            visibleObjs = 0;
        }
        if (visibleObjs > objPos.length) {
            visibleObjs = (byte) (objPos.length - 1);
        }
        // Each active particle falls by its speed and drifts by windX. Past the bottom it respawns
        // at y -15 with a new x and, for rain or snow, a new speed; a rain particle with speed 6
        // moves 6 px per tick.
        for (byte i = 0; i < visibleObjs; i++) {
            objPos[i][1] += objSpeed[i];
            objPos[i][0] += windX;
            if (objPos[i][1] > GameCanvas.screenHeight) {
                objPos[i][1] = -15;
                objPos[i][0] = Resources.nextInt(GameCanvas.offsetX - windX, GameCanvas.screenWidth + windX);
                if (rainMode) {
                    objSpeed[i] = (byte) Resources.nextInt(1, 10);
                } else if (snowMode) {
                    objSpeed[i] = (byte) Resources.nextInt(30, 50);
                }
            }
        }
        // The request is applied at the end of the tick, after the particles have moved.
        if (nextState != currentState) {
            setPhase(nextState);
        }
    }

    /**
     * Within the window set by scheduleNext, and at most once per 200 to 400 ms, raises or lowers
     * visibleObjs by 0 or 1 according to windDir. After windDeadline the count stays where it is
     * until the next scheduleNext.
     */
    private void updateWindStep() {
        if (System.currentTimeMillis() <= windDeadline) {
            if (System.currentTimeMillis() > nextWindTime) {
                if (windDir) {
                    visibleObjs += Resources.nextInt(0, 1);
                } else {
                    visibleObjs -= Resources.nextInt(0, 1);
                }
                nextWindTime = System.currentTimeMillis() + Resources.nextInt(200, 400);
            }
        }
    }

    /**
     * Advances the scene one frame, in an order the steps depend on. updateTimings sets timeNow,
     * frameTick and stripeBase for every later step; the bend machines set the offsets that
     * rebuildLayout applies; the animated rows from rebuildLayout feed the object and decal
     * updates; copySnapshot runs last so render sees one consistent frame.
     */
    public final void tick() {
        System.currentTimeMillis();
        // Speed sets how fast stripes cycle, and a speed of 0 or less freezes every per-cycle
        // step.
        int distance = host.getPlayerSpeed();
        // Forcing distance to 1 on the first frame lets the step > 0 gates run whatever
        // getPlayerSpeed returns.
        if (firstFrame) {
            distance = 1;
        }
        if (rainMode || snowMode) {
            updateObjects();
        }
        updateTimings(distance);
        updatePhaseA();
        updatePhaseB();
        rebuildLayout(distance);
        updateLaneObjects(distance);
        if (useTextures) {
            updateSpriteAnim(distance);
        }
        // Opponent sprites are only projected when the host reported at least one car.
        if (((spriteCount > 0))) {
            updateEnemies();
        }
        updateRoadsideObjects();
        copySnapshot();
        firstFrame = false;
        toggleBlink();
        System.currentTimeMillis();
    }

    /**
     * Flips blinkOn every 200 ms while either bend warning is up, and forces it off otherwise.
     */
    private void toggleBlink() {
        if (rightBendWarning || leftBendWarning) {
            if (System.currentTimeMillis() > blinkTime) {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis() + 200;
            }
        } else {
            blinkOn = false;
        }
    }

    /**
     * Copies each sprite's lap time and the race time from the host, then derives stepRate from
     * speed and steps the stripe cycle.
     */
    private void updateTimings(int step) {
        for (byte spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            spriteTimes[spriteIndex] = host.getLapTime(spriteIndex);
        }
        timeNow = host.getElapsedTime();
        // A gap of less than 2 leaves lastTime unchanged, so slow time still adds up until it
        // reaches 2.
        if (lastTime <= timeNow - 2) {
            elapsed = (int) (timeNow - lastTime);
            lastTime = timeNow;
            advancing = true;
        } else {
            advancing = false;
        }
        int percent;
        // Speed maps to a 0 to 100 percentage of 301, with 0 raised to 1; stepRate = 18 - percent
        // / 6. Speed 150 gives 49 %, so stepRate is 10; speed 301 gives 100 %, so stepRate is 2.
        if ((percent = (step * 100) / 301) == 0) {
            percent = 1;
        }
        stepRate = 16 - percent / 6 + 2;
        // frameTick only advances while moving, so at a standstill the stripes stop and frameTick
        // never returns to 0.
        if (step > 0) {
            frameTick++;
        }
        // When frameTick reaches stepRate, a new cycle starts: frameTick returns to 0 and the
        // stripe segment advances, wrapping after segment 5.
        if (this.frameTick >= this.stepRate) {
            this.frameTick = 0;
            this.stripeSeg++;
        }
        if (this.stripeSeg >= segmentCount - 1) {
            this.stripeSeg = 0;
        }
        stripeBase = host.getTrackLength();
    }

    /**
     * Recomputes each band's edge points from the current offsets, projects every band into screen
     * rows, and moves each band's stripe boundary in step with frameTick. It also finds
     * horizonCutoff and which bands show above nearer ones.
     */
    private void rebuildLayout(int step) {
        curX = laneCenterX;
        curY = 0;
        baseX = 180;
        curZ = horizonY;
        curY = curX + baseX;
        horizonCutoff = 500;
        for (byte seg = 0; seg < segmentCount; seg++) {
            leftPoints[seg][0] = curX + stripeBase;
            leftPoints[seg][1] = curZ;
            rightPoints[seg][0] = curY + stripeBase;
            rightPoints[seg][1] = curZ;
            prevLeftPoints[seg][0] = leftPoints[seg][0];
            prevLeftPoints[seg][1] = leftPoints[seg][1];
            prevRightPoints[seg][0] = rightPoints[seg][0];
            prevRightPoints[seg][1] = rightPoints[seg][1];
            // Band 0's pair is its own point twice. Each farther band pairs its point with the
            // nearer band's, which is the edge span the projector fills.
            if (seg == 0) {
                edgeLeftPairs[seg][0] = leftPoints[0];
                edgeLeftPairs[seg][1] = leftPoints[0];
                edgeRightPairs[seg][0] = rightPoints[0];
                edgeRightPairs[seg][1] = rightPoints[0];
            } else {
                edgeLeftPairs[seg][0] = leftPoints[seg];
                edgeLeftPairs[seg][1] = leftPoints[seg - 1];
                edgeRightPairs[seg][0] = rightPoints[seg];
                edgeRightPairs[seg][1] = rightPoints[seg - 1];
            }
            // The plain step is kept for band slopeRemainingB and for the last band; farther bands
            // drop curveOffset more per band and nearer ones curveOffset less. With curveOffset 3
            // and slopeRemainingB 2, bands 0 and 1 step 30 and 22, band 2 steps 18, and bands 3 to
            // 5 step 15, 10 and 7.
            if (seg == slopeRemainingB || seg == segmentCount - 1) {
                curZ -= lanePhaseA[seg];
            } else if (seg > slopeRemainingB) {
                curZ -= lanePhaseA[seg] + (curveOffset);
            } else {
                curZ -= lanePhaseA[seg] - (curveOffset);
            }
            // Bands from slopeRemaining outward shift by slopeOffset per band, to the right for
            // positive values and to the left for negative ones. baseX does not change, so road
            // width is kept.
            if (seg >= slopeRemaining) {
                curX += lanePhaseB[seg] + (slopeOffset);
            } else {
                curX += lanePhaseB[seg];
            }
            baseX -= (lanePhaseB[seg]) * (2);
            curY = curX + baseX;
        }
        // Copying a 2-D array copies row references, so drawLeftPoints rows are leftPoints rows
        // until the loop below replaces them with animated rows.
        System.arraycopy(leftPoints, 0, drawLeftPoints, 0, leftPoints.length);
        System.arraycopy(rightPoints, 0, drawRightPoints, 0, rightPoints.length);
        // Share of the current cycle done, e.g. frameTick 5 of stepRate 10 gives 50.
        progressPct = (byte) ((frameTick * 100) / (stepRate));
        // Spreads cycle progress over the six segments: segment 2 at 50 % gives (50 + 200) * 100 /
        // 600 = 41.
        if (stripeSeg == 0) {
            stripeProgress = (byte) (((progressPct * (100)) / (((segmentCount - (1)) * (100)))));
        } else if (stripeSeg != segmentCount - 1) {
            stripeProgress = (byte) ((((progressPct + (stripeSeg * 100)) * (100)) / (((segmentCount - (1)) * (100)))));
        }
        if (stripeProgress != lastProgress) {
            lastProgress = stripeProgress;
            progressChanged = true;
        } else {
            progressChanged = false;
        }
        try {
            System.currentTimeMillis();
            for (byte lane = 0; lane < visibleLanes; lane++) {
                laneLength[lane] = computeLaneSegment(lane, edgeLeftPairs, edgeRightPairs);
                // A band whose first row is higher than every nearer band's raises horizonCutoff
                // and is marked as shown; otherwise it is marked hidden.
                if (lane > 0) {
                    if (rightScreen[lane][0][1] < horizonCutoff) {
                        horizonCutoff = rightScreen[lane][0][1];
                        laneRendered[lane] = true;
                    } else {
                        laneRendered[lane] = false;
                    }
                }
                if (lane > 0) {
                    // At the start of each moving cycle the boundary returns to row 0 and the
                    // band's colour pair swaps, which keeps the colours continuous while the
                    // boundary jumps back.
                    if (frameTick == 0 && step > 0) {
                        stripeIndex[lane] = 0;
                        laneFlags[lane] = !laneFlags[lane];
                    }
                    int current = stripeIndex[lane];
                    int length = laneLength[lane];
                    // The delta puts the boundary at progressPct of the band's rows: 44 rows at 50
                    // % gives row 22.
                    stepDelta[lane] = ((length * progressPct) / 100) - current;
                    advanceAnim(lane);
                    // The band's draw points become the boundary row, so objects placed from
                    // drawLeftPoints and drawRightPoints ride the moving stripe.
                    drawRightPoints[lane] = animRight[lane];
                    drawLeftPoints[lane] = animLeft[lane];
                }
            }
            System.currentTimeMillis();
        } catch (Exception ex) {
            System.out.println("****************");
            System.out.println(" ERROR: " + ex.getMessage() + " ACTUALIZANDO INDICES");
            System.out.println("****************");
        }
    }

    /**
     * Copies the live state into the arrays that render reads. For 1-D arrays the values are
     * copied; for nested arrays only the outer slots are copied, so the saved and B arrays share
     * their inner arrays with the live ones.
     */
    private void copySnapshot() {
        System.currentTimeMillis();
        System.arraycopy(drawLeftPoints, 0, renderLeftPoints, 0, drawLeftPoints.length);
        System.arraycopy(drawRightPoints, 0, renderRightPoints, 0, drawRightPoints.length);

        System.arraycopy(leftPoints, 0, savedLeftPoints, 0, leftPoints.length);
        System.arraycopy(rightPoints, 0, savedRightPoints, 0, rightPoints.length);
        System.arraycopy(rightScreen, 0, savedRightScreen, 0, rightScreen.length);
        System.arraycopy(leftScreen, 0, savedLeftScreen, 0, leftScreen.length);

        System.arraycopy(stripeIndex, 0, stripeStart, 0, stripeIndex.length);
        System.arraycopy(laneFlags, 0, laneFlagsCopy, 0, laneFlags.length);
        System.arraycopy(laneBoolA, 0, laneBoolB, 0, laneBoolA.length);
        System.arraycopy(objectTopA, 0, objectTopB, 0, objectTopA.length);
        System.arraycopy(objectBottomA, 0, objectBottomB, 0, objectBottomA.length);
        System.arraycopy(laneStripes, 0, laneStripesB, 0, laneStripes.length);

        System.arraycopy(spriteHit, 0, spriteHitCopy, 0, spriteHit.length);
        System.arraycopy(laneRetain, 0, retainCopy, 0, laneRetain.length);
        System.currentTimeMillis();
    }

    /**
     * Moves road decals: a decal appears at band 6 when its next scheduled time is reached, moves
     * one band nearer each stripe cycle, and disappears at band 0. Its screen point sits on its
     * band's current boundary row, at its own percentage of the road width.
     */
    private void updateSpriteAnim(int step) {
        for (byte obj = 0; obj < maxObjects; obj++) {
            // At most nine of the ten times can start a decal, because the index stops at length -
            // 1. A time only counts while the decal is hidden, so a decal on its way is not
            // restarted.
            if (objectTimeIdx[obj] < objectTimes[obj].length - 1) {
                if (timeNow % RaceController.initialLimit >= objectTimes[obj][objectTimeIdx[obj]]) {
                    if (!objectVisible[obj]) {
                        objectVisible[obj] = true;
                        objectFrame[obj] = (byte) (segmentCount - 1);
                        objectTimeIdx[obj]++;
                    }
                }
            }
            if (objectVisible[obj]) {
                // The decal's row is the boundary row of its band, read before the band is
                // decremented.
                objectSeg[obj] = (byte) stripeIndex[objectFrame[obj]];
                if (frameTick <= 0 && step > 0) {
                    objectFrame[obj]--;
                }
                byte stripe = objectSeg[obj];
                int left = leftScreen[objectFrame[obj]][stripe][0];
                int right = rightScreen[objectFrame[obj]][stripe][0];
                int width = (right - left);
                // objectSpeed 40 on a row from x 50 to 150 gives 50 + 40 = 90.
                int offset = ((objectSpeed[obj] * width) / (100));
                objectScreenX[obj][0] = (left + offset);
                objectScreenY[obj][0] = leftScreen[objectFrame[obj]][objectSeg[obj]][1];
                if (objectFrame[obj] <= 0) {
                    objectVisible[obj] = false;
                }
            }
        }
    }

    /**
     * Rewinds every decal's schedule to its first time, so the same ten times can fire again.
     */
    public final void resetSpriteTimers() {
        for (byte i = 0; i < maxObjects; i++) {
            objectTimeIdx[i] = 0;
        }
    }

    /**
     * Runs the per-lane object machine and lays out each live slot for the current tick. A lane
     * starts spawning when race time reaches its next trackTable entry, adds one slot per stripe
     * cycle, lets slots loop from band 6 to band 0 while the entry runs, parks them once it ends,
     * and goes idle when all six are parked.
     */
    private void updateLaneObjects(int step) {
        try {
            for (byte lane = 0; lane < laneTotal; lane++) {
                // Lanes that have used up their track entries are skipped here.
                if (startTimes[lane] <= trackTable[lane].length) {
                    if (frameTick == 0) {
                        // Entries only start at the beginning of a stripe cycle, and only while
                        // one is left.
                        if (startTimes[lane] < trackTable[lane].length && timeNow >= trackTable[lane][startTimes[lane]][0]) {
                            setLaneState(lane, (byte) 0);//INDICATE Inicia Spawn de Objeto lateral
                        }
                        // Once time passes the running entry's end time, the lane begins to drain.
                        if (phaseStates[lane] == (byte) 1 && timeNow > (trackTable[lane][startTimes[lane] - 1][1])) {
                            setLaneState(lane, (byte) 2);//OBJETO LISTO
                        }
                    }
                }
            }
            // stripeStep becomes 1 when object sprites should move one frame closer this tick.
            int stripeStep = 0;
            if (progressChanged || stepRate == 1) {
                // Progress back at 0 means a new pass, so every slice is armed again.
                if (stripeProgress == 0) {
                    for (byte i = 0; i < laneCount; i++) {
                        laneActive[i] = true;
                        laneDone[i] = false;
                    }
                }
                if (stripeProgress != 100 || stepRate == 1) {
                    if (stepRate != 1) {
                        for (byte i = 0; i < laneCount; i++) {
                            // Slices are sevenths of stripeProgress at 14-point steps: slice 0
                            // while below 14, slice i once above 14 * i. Crossing into a slice
                            // steps frames once; crossing several in one tick still steps only
                            // once.
                            if (i == 0) {
                                if (stripeProgress < 100 / laneCount && laneActive[i]) {
                                    laneActive[0] = false;
                                }
                            } else {
                                if (stripeProgress > (100 / laneCount) * i && laneActive[i]) {
                                    laneActive[i] = false;
                                }
                            }
                            if (!laneActive[i]) {
                                if (!laneDone[i]) {
                                    stripeStep = 1;
                                    laneDone[i] = true;
                                }
                            }
                        }
                    } else {
                        // At stepRate 1 every changed tick steps, and the frames are computed
                        // directly from the timers below.
                        stripeStep = 1;
                    }
                }
            }
            //CICLO DE POSICIONAMIENTO DE LOS OBJETOS LATERALES
            for (byte lane = 0; lane < laneTotal; lane++) {
                // Idle lanes keep their last positions and are not drawn.
                if (phaseStates[lane] != 3) {
                    // While spawning, live slots grow by one per cycle, each starting at band 6,
                    // so live slots sit at different bands; once objectAge reaches six the lane
                    // moves to running.
                    if (phaseStates[lane] == 0) {
                        if (objectAge[lane] < objectMax[lane]) {
                            objectStep[lane] = objectAge[lane];
                        } else {
                            setLaneState(lane, (byte) 1);
                        }
                    }
                    byte[] arrived = new byte[laneTotal];
                    for (byte k = (byte) (objectStep[lane] - 1); k >= 0; k--) {
                        if (phaseStates[lane] == (byte) 2) {
                            // Slots already at band 0 while draining are counted as arrived.
                            if (objectTimer[lane][k] == 0) {
                                arrived[lane]++;
                            }
                        }
                        // Timers step one band nearer per moving cycle, or every moving tick at
                        // stepRate 1.
                        if (frameTick == 0 || stepRate == 1) {
                            if (step > 0) {
                                if (objectTimer[lane][k] > 0) {
                                    objectTimer[lane][k]--;
                                }
                            }
                        }
                        // While running, a slot that reaches band 0 goes back to band 6 with its
                        // frame reset, so objects keep passing; while draining, it stays at 0 and
                        // is parked.
                        if (objectTimer[lane][k] < (byte) 1 && phaseStates[lane] == (byte) 1) {
                            laneBoolA[lane][k] = false;
                            objectTimer[lane][k] = ((byte) (segmentCount - 1));
                            laneStripes[lane][k] = laneCount;
                        } else if (objectTimer[lane][k] < (byte) 1 && phaseStates[lane] == (byte) 2) {
                            objectTimer[lane][k] = 0;
                            laneStripes[lane][k] = (byte) (laneCount + (byte) 1);
                        }
                        // The slot's band selects the boundary row the object stands on.
                        byte seg = objectTimer[lane][k];
                        int height = sprites[lane].frameHeight;
                        int pct = 0;
                        // The offset comes from the running entry, the one before startTimes, and
                        // is 0 before the first entry starts.
                        if ((startTimes[lane] > 0)) {
                            pct = trackTable[lane][startTimes[lane] - 1][3];
                        }
                        // The offset pushes the object out from the edge by a share of the road
                        // width. With row x 60 to 180, a 10 % entry and a 20 px sprite, the right
                        // object is at x 192 and the left one at 60 - 12 - 20 = 28, so its right
                        // side ends 12 px from the edge.
                        int width = drawRightPoints[seg][0] - drawLeftPoints[seg][0];
                        int offset = (pct * width) / (100);
                        int offsetFar = offset + sprites[lane].frameWidth;
                        // Lanes below roadsideLanes stand the sprite on the row by lifting y by
                        // its height; other lanes put y on the row itself.
                        if (lane < roadsideLanes) {//0,bordes de la pista
                            objectTopA[lane][k][0] = (drawRightPoints[seg][0] + (offset));
                            objectTopA[lane][k][1] = drawRightPoints[seg][1] - height;
                            objectBottomA[lane][k][0] = (drawLeftPoints[seg][0] - (offsetFar));
                            objectBottomA[lane][k][1] = drawLeftPoints[seg][1] - height;
                        } else {
                            objectTopA[lane][k][0] = (drawRightPoints[seg][0] + (offset));
                            objectTopA[lane][k][1] = drawRightPoints[seg][1];
                            objectBottomA[lane][k][0] = (drawLeftPoints[seg][0] - (offsetFar));
                            objectBottomA[lane][k][1] = drawLeftPoints[seg][1];
                        }
                        // At stepRate 1 the frame follows the band directly: band 3 is 50 % of 6,
                        // which gives frame 3 of 7.
                        if (stepRate == 1) {
                            byte percent = (byte) ((objectTimer[lane][k] * 100) / (segmentCount - 1));
                            laneStripes[lane][k] = (byte) (percent * (laneCount) / (100));
                        } else if (stripeStep != 0) {
                            if (laneStripes[lane][k] > 0) {
                                laneStripes[lane][k]--;
                            }
                        }
                    }
                    // objectAge counts whole cycles, which paces spawning above.
                    if (frameTick == 0) {
                        objectAge[lane]++;
                    }
                    // When all six slots were found parked at band 0, the lane goes idle and its
                    // slots are cleared.
                    if (arrived[lane] == segmentCount - 1) {
                        setLaneState(lane, (byte) 3);//OBJECT WINDOW IDLE
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("*****************************************");
            System.out.println("ERROR " + ex.getMessage() + " EN TRATAMIENTO DE OBJETOS LATERALES");
            System.out.println("*****************************************");
        }
    }

    /**
     * Places the finish banner: while the banner time in segLengths lies within segLen ahead of
     * race time, projects it onto a band and row and spans it from 10 % outside the left edge to
     * 10 % outside the right edge. Once that time is reached, it hides the banner and marks the
     * race finished.
     */
    private void updateRoadsideObjects() {
        try {
            int band = 0;
            int stripe = 0;
            hitPoints = new int[2][2];
            for (byte i = (byte) (trackLaneCount - 1); i >= 0; i--) {
                byte segIdx = 0;
                // After finishing, the banner target moves to the length after the host's current
                // stage.
                if (finished) {
                    segIdx = (byte) (host.stage + 1);
                }
                long remaining = segLengths[segIdx] - timeNow;
                if (remaining > 0) {
                    // projectPoint with wrapTime false also sets laneSide and edgeWidth, so the
                    // banner grows as it comes closer.
                    hitPoints[0] = projectPoint((byte) 0, segLengths[segIdx], false, segUnits, segLen);
                    if (remaining < segLen && remaining > 0) {
                        band = hitPoints[0][0];
                        stripe = hitPoints[0][1];
                        // With a row from x 60 to 180, width 120 gives offsets -12 and 132, so the
                        // bar runs from x 48 to 192.
                        int width = rightScreen[band][stripe][0] - leftScreen[band][stripe][0];
                        int offA = (laneOffA[i][0] * width) / (100);
                        int offB = (laneOffB[i][0] * width) / (100);
                        lanePointsA[i][0] = leftScreen[band][stripe][0] + offA;
                        lanePointsA[i][1] = leftScreen[band][stripe][1];
                        lanePointsB[i][0] = leftScreen[band][stripe][0] + offB;
                        lanePointsB[i][1] = leftScreen[band][stripe][1];
                        // hasObject only changes when the bar row lies below horizonCutoff; it
                        // then follows whether that band showed above the nearer bands.
                        if (horizonCutoff < lanePointsB[i][1]) {
                            if (!laneRendered[band]) {
                                hasObject[i] = false;
                            } else {
                                hasObject[i] = true;
                            }
                        }
                    }
                } else if (remaining <= 10) {//Finalizando Carrera
                    laneSide[0] = 0;
                    finished = true;
                }
            }
        } catch (Exception ex) {
            System.out.println("ERROR EN GESTION DE OBJETOS DEL SISTEMA: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * For each opponent, finds its track distance from the player across lap wraps, projects it
     * onto a band and row when it is ahead or at most getLapCount(i) behind, and decides whether
     * it shows above the crest.
     */
    private void updateEnemies() {
        try {
            for (byte i = 0; i < spriteCount; i++) {
                long delta = 0;
                if (spriteTimes[i] % (RaceController.initialLimit) >= 0
                        && spriteTimes[i] % (RaceController.initialLimit) <= segLenB
                        && (timeNow % (RaceController.initialLimit) > ((RaceController.initialLimit)) - (segLenB))
                        && (timeNow % (RaceController.initialLimit) < ((RaceController.initialLimit)))) {
                    // the sprite has already wrapped to a new lap, the player not yet
                    delta = (RaceController.initialLimit) - (timeNow % (RaceController.initialLimit)) + (spriteTimes[i] % (RaceController.initialLimit));
                } else if (timeNow % (RaceController.initialLimit) >= 0
                        && timeNow % (RaceController.initialLimit) <= segLenB
                        && (spriteTimes[i] % (RaceController.initialLimit) > ((RaceController.initialLimit)) - (segLenB))
                        && (spriteTimes[i] % (RaceController.initialLimit) < ((RaceController.initialLimit)))) {
                    // the player has already wrapped to a new lap, the sprite not yet
                    delta = -((RaceController.initialLimit) - (spriteTimes[i] % (RaceController.initialLimit)) + (timeNow % (RaceController.initialLimit)));
                } else {
                    // With initialLimit 10000: sprite at 30 and player at 9950 take the first case
                    // and give +80; sprite at 4000 and player at 3900 take this case and give
                    // +100.
                    delta = (spriteTimes[i] % ((RaceController.initialLimit))) - (timeNow % ((RaceController.initialLimit)));
                }
                int tolerance = host.getLapCount(i);
                if (delta >= -(tolerance)) {
                    // Sprites use 15 units per band, so they can be projected at most 90 units
                    // ahead.
                    spriteSeg[i] = projectPoint(i, spriteTimes[i], true, segUnitsB, segLenB);
                    int width = rightScreen[spriteSeg[i][0]][spriteSeg[i][1]][0] - leftScreen[spriteSeg[i][0]][spriteSeg[i][1]][0];
                    int offset = (spritePos[i][0] * width) / (100);
                    spriteOffset[i] = offset;
                    // A sprite behind the player (delta < 0) gets y = 2 * horizonY plus how far
                    // the near row lies below its projected row; one ahead sits on its projected
                    // row.
                    if (delta < 0) {
                        spriteScreen[i][0] = leftScreen[spriteSeg[i][0]][spriteSeg[i][1]][0] + offset;
                        spriteScreen[i][1] = (horizonY) + ((horizonY) + ((leftScreen[0][0][1]) - (leftScreen[spriteSeg[i][0]][spriteSeg[i][1]][1])));
                    } else {
                        spriteScreen[i][0] = leftScreen[spriteSeg[i][0]][spriteSeg[i][1]][0] + offset;
                        spriteScreen[i][1] = leftScreen[spriteSeg[i][0]][spriteSeg[i][1]][1];
                    }
                }
                // A sprite in range whose |y| is at or above horizonCutoff keeps its previous
                // flag; below it, the flag follows whether its band showed above nearer bands.
                if (delta >= -(tolerance)) {
                    if (horizonCutoff < Math.abs(spriteScreen[i][1])) {
                        if (laneRendered[spriteSeg[i][0]]) {
                            spriteHit[i] = true;
                        } else {
                            spriteHit[i] = false;
                        }
                    }
                } else {
                    spriteHit[i] = false;
                }
            }
        } catch (Exception ex) {
            System.out.println("ERROR EN GESTION DE ENEMIGOS: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reads the snapshot from the last copySnapshot, not the flag being updated during tick.
     */
    public final boolean isSpriteHit(byte index) {
        return spriteHitCopy[index];
    }

    /**
     * Drives slopeOffset from slopeTable. In state 3 it waits for the row's start time plus whole
     * laps; in state 0 it ramps one unit per moving tick to the target; in state 1 it holds for
     * the row's time; in state 2 it ramps back to 0. It also raises and clears the bend warnings.
     */
    private void updatePhaseA() {
        if (phaseAEnabled) {
            // Row times are within a lap: a row at 1200 with lap length 5000 starts at 1200, then
            // at 6200 after one lap.
            if (phaseA == 3 && timeNow >= slopeTable[segIndexA][0] + segLengths[1] * lapCount) {
                advancePhaseA((byte) 0);
            } else if (phaseA == 0) {
                // flatTicks is reset every call, so slopeRemaining drops by one per call while it
                // is at least 0, going from 7 to -1 in eight calls; the bend therefore spreads
                // from the far band to every band.
                if (slopeRemaining >= 0) {
                    if (advancing) {
                        flatTicks++;
                    }
                    if (flatTicks >= 0) {
                        slopeRemaining--;
                        flatTicks = 0;
                    }
                }
                // The target's sign decides the ramp direction: a target of 5 raises slopeOffset
                // 0, 1, ... 5, then holding starts.
                if (slopeTable[segIndexA][1] < 0) {
                    slopeUp = false;
                } else {
                    slopeUp = true;
                }
                if (slopeUp) {
                    if (slopeOffset < slopeTable[segIndexA][1]) {
                        if (advancing) {
                            slopeOffset++;
                        }
                    } else {
                        advancePhaseA((byte) 1);
                    }
                } else {
                    if (slopeOffset > slopeTable[segIndexA][1]) {
                        if (advancing) {
                            slopeOffset--;
                        }
                    } else {
                        advancePhaseA((byte) 1);
                    }
                }
            } else if (phaseA == 1) {
                // Only moving ticks add their elapsed time, so the hold pauses while race time
                // stands still.
                if (advancing) {
                    phaseTimer += elapsed;
                }
                if (phaseTimer >= slopeTable[segIndexA][2]) {
                    phaseTimer = 0;
                    advancePhaseA((byte) 2);
                }
            } else if (phaseA == 2) {
                // Ramps back by one unit per moving tick in the opposite direction, then returns
                // to waiting at 0, which also advances the row.
                if (slopeUp) {
                    if (advancing) {
                        slopeOffset--;
                    }
                } else {
                    if (advancing) {
                        slopeOffset++;
                    }
                }
                if (slopeOffset == 0) {
                    advancePhaseA((byte) 3);
                }
            }
            // At row 0 in the last 2 s of a lap, both warnings are cleared.
            if (segIndexA == 0 && timeNow % (RaceController.initialLimit) > ((RaceController.initialLimit)) - (2000)
                    && timeNow % (RaceController.initialLimit) <= ((RaceController.initialLimit))) {
                rightBendWarning = false;
                leftBendWarning = false;
            } else {
                // From 100 time units before the row's start, a positive target raises the right
                // warning with frame 1 and a negative one the left warning with frame 0; before
                // that point both are cleared.
                if ((timeNow % RaceController.initialLimit) > (slopeTable[segIndexA][0] - 100) && slopeTable[segIndexA][1] > 0 && !rightBendWarning) {
                    indicatorSprite.setFrame((byte) 1);
                    rightBendWarning = true;
                } else if ((timeNow % RaceController.initialLimit) > slopeTable[segIndexA][0] - 100 && slopeTable[segIndexA][1] < 0 && !leftBendWarning) {
                    indicatorSprite.setFrame((byte) 0);
                    leftBendWarning = true;
                } else if ((timeNow % RaceController.initialLimit) <= slopeTable[segIndexA][0] - 100) {
                    rightBendWarning = false;
                    leftBendWarning = false;
                }
                // A warning stops once the bend has begun, at slopeOffset 1 to 3 for right or -1
                // to -3 for left.
                if (rightBendWarning && slopeOffset > 0 && slopeOffset <= 3) {
                    rightBendWarning = false;
                }
                if (leftBendWarning && slopeOffset < 0 && slopeOffset >= -3) {
                    leftBendWarning = false;
                }
            }
        }
    }

    /**
     * Drives curveOffset from slopeTableB with the same four states as updatePhaseA. The spread
     * counter stops at 1 instead of -1, and no warnings are raised.
     */
    private void updatePhaseB() {
        if (phaseBEnabled) {
            if (phaseB == 3 && timeNow >= slopeTableB[segIndexB][0] + segLengths[1] * lapCount) {
                advancePhaseB((byte) 0);
            } else if (phaseB == 0) {
                // slopeRemainingB falls from 7 to 1, one per call, which moves the band where the
                // vertical curve changes sign toward the viewer.
                if (slopeRemainingB >= 2) {
                    if (advancing) {
                        flatTicksB++;
                    }
                    if (flatTicksB >= 0) {
                        slopeRemainingB--;
                        flatTicksB = 0;
                    }
                }
                if (slopeTableB[segIndexB][1] < (0)) {
                    slopeUpB = false;
                } else {
                    slopeUpB = true;
                }
                if (slopeUpB) {
                    if (curveOffset >= slopeTableB[segIndexB][1]) {
                        advancePhaseB((byte) 1);
                    } else {
                        if (advancing) {
                            curveOffset++;
                        }
                    }
                } else {
                    if (curveOffset <= slopeTableB[segIndexB][1]) {
                        advancePhaseB((byte) 1);
                    } else {
                        if (advancing) {
                            curveOffset--;
                        }
                    }
                }
            } else if (phaseB == 1) {
                if (advancing) {
                    phaseBTimer += elapsed;
                }
                if (phaseBTimer >= slopeTableB[segIndexB][2]) {
                    phaseBTimer = 0;
                    advancePhaseB((byte) 2);
                }
            } else if (phaseB == 2) {
                if (slopeUpB) {
                    if (advancing) {
                        curveOffset--;
                    }
                } else {
                    if (advancing) {
                        curveOffset++;
                    }
                }
                if (curveOffset == 0) {
                    advancePhaseB((byte) 3);
                }
            }
        }
    }

    /**
     * Turns a track time into [band, row] on the road. The distance to the player is divided by
     * segUnit to find the band (band 1 for the first segUnit), and the remainder within the band
     * is mapped to a row. Times at or beyond segLenOffset ahead return [0, 0]; those too far
     * behind return [6, 0]. Without wrapping, it also sizes the banner.
     */
    private int[] projectPoint(byte lane, long trackTime, boolean wrapTime, byte segUnit, int segLenOffset) {
        int[] projection = {0, 0};
        long distance = 0;
        if (wrapTime) {
            // Wrapping measures across the lap boundary: with initialLimit 10000 and segLenOffset
            // 90, a target at 30 with the player at 9950 gives 80 ahead, and the reverse gives
            // -80.
            if (trackTime % (RaceController.initialLimit) >= 0
                    && trackTime % (RaceController.initialLimit) <= segLenOffset
                    && (timeNow % (RaceController.initialLimit) > ((RaceController.initialLimit)) - (segLenOffset))
                    && (timeNow % (RaceController.initialLimit) < ((RaceController.initialLimit)))) {
                distance = (RaceController.initialLimit) - (timeNow % (RaceController.initialLimit)) + (trackTime % (RaceController.initialLimit));
            } else if (timeNow % (RaceController.initialLimit) >= 0
                    && timeNow % (RaceController.initialLimit) <= segLenOffset
                    && (trackTime % (RaceController.initialLimit) > ((RaceController.initialLimit)) - (segLenOffset))
                    && (trackTime % (RaceController.initialLimit) < ((RaceController.initialLimit)))) {
                distance = -((RaceController.initialLimit) - (trackTime % (RaceController.initialLimit)) + (timeNow % (RaceController.initialLimit)));
            } else {
                distance = (trackTime % ((RaceController.initialLimit))) - (timeNow % ((RaceController.initialLimit)));
            }
        } else {
            // Without wrapping, the plain difference of absolute times is used.
            distance = trackTime - timeNow;
        }
        int stripeLen = 0;
        byte stripePos = 0;
        byte band = 0;
        try {
            if (distance < segLenOffset) {
                // A distance of 120 with segUnit 50 gives band 3. Distances behind the player by
                // more than six bands are pinned to band 6, row 0.
                if ((band = (byte) (Math.abs(distance) / segUnit + (1))) > segmentCount - 1 && distance < 0) {
                    projection[0] = (segmentCount - 1);
                    projection[1] = (0);
                } else {
                    long offset = 0;
                    // The offset is the distance into the band: 120 - 2 * 50 = 20, which is 40 %
                    // of the band.
                    if (band == 1) {
                        offset = Math.abs(distance);
                    } else {
                        offset = (segUnit - ((band * segUnit - Math.abs(distance))));
                    }
                    long pct = Math.abs((offset * (100)) / (segUnit));
                    if (!wrapTime) {
                        if (distance > 0) {
                            if (trackTime != -1) {
                                // Banner height scales with closeness: with edgeMaxA 102 and
                                // edgeMaxB 32 on a 320 px screen, 150 of 300 ahead gives posts of
                                // 51 px and a strip of 16 px. At or behind the player the posts
                                // collapse to 0.
                                int percent = (int) (distance * (100)) / (segLenOffset);
                                if (percent > 0) {
                                    int shrinkA = (edgeMaxA * percent) / 100;
                                    laneSide[lane] = (edgeMaxA - shrinkA);
                                    byte shrinkB = (byte) ((edgeMaxB * percent) / 100);
                                    edgeWidth = (byte) (edgeMaxB - shrinkB);
                                } else {
                                    laneSide[lane] = (0);
                                }
                            }
                        } else {
                            laneSide[lane] = (0);
                        }
                        // The row is mirrored: 0 % gives the band's last row and 100 % row 0. With
                        // 31 rows in band 3 and 40 %, the row is 30 - 12 = 18.
                        stripeLen = ((stripeCount[band]) - (1));
                        stripePos = (byte) Math.abs((stripeLen - (((pct * stripeLen)) / 100)));
                        projection[0] = (band);
                        projection[1] = (stripePos);
                    } else {
                        stripeLen = ((stripeCount[band]) - (1));
                        stripePos = (byte) Math.abs((stripeLen - (((pct * stripeLen)) / 100)));
                        projection[0] = (band);
                        projection[1] = (stripePos);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Long. Franja: " + stripeLen);
            System.out.println("Franja Resultante: " + band);
            System.out.println("Index: " + stripePos);
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
        return projection;
    }

    public final int getSpriteX(byte index) {
        return spriteScreen[index][0];
    }

    public final int getSpriteY(byte index) {
        return spriteScreen[index][1];
    }

    public final int getSpriteOffsetAt(byte index) {
        return spriteOffset[index];
    }

    /**
     * Projects one band into leftScreen[slot] and rightScreen[slot] through LineRasterizer and
     * records the number of usable rows in stripeCount. Returns that count minus 1. Slot 0, and
     * any failed projection, returns -1.
     */
    private int computeLaneSegment(byte slot, int[][][] leftSegs, int[][][] rightSegs) {
        // length stays 0 for slot 0 or when projection throws, which is what makes the return
        // value -1.
        byte length = 0;
        try {
            projector.interpolate(leftSegs[slot], rightSegs[slot],
                    leftScreen[slot], rightScreen[slot]);

            byte startSeg = (byte) projector.count1;
            byte endSeg = (byte) projector.count2;
            // When the two sides report different row counts, alignPoints is given the side with
            // more rows and the smaller count, and stripeCount keeps the smaller count: 45 and 47
            // give 45 rows and a return of 44.
            boolean forward = startSeg <= endSeg;
            if (startSeg != endSeg) {
                if (forward) {
                    LineRasterizer.alignPoints(leftScreen[slot], rightScreen[slot], startSeg, rightScreen[slot]);
                } else {
                    startSeg = endSeg;
                    LineRasterizer.alignPoints(rightScreen[slot], leftScreen[slot], endSeg, leftScreen[slot]);
                }
            }
            stripeCount[slot] = startSeg;
            if (slot > 0) {
                length = stripeCount[slot];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println();
            System.out.println("*******************************");
            System.out.println(" ERROR CALCULANDO TRAYECTORIAS");
            System.out.println("*******************************");
            System.out.println();
        }
        return length - 1;
    }

    /**
     * Moves a band's boundary row by stepDelta and, while it is inside the projected rows, takes
     * that row's left and right points; past the last row the previous points stay in use.
     */
    private void advanceAnim(int lane) {
        try {
            stripeIndex[lane] += stepDelta[lane];
            if (stripeIndex[lane] < stripeCount[lane]) {
                animLeft[lane] = leftScreen[lane][stripeIndex[lane]];
            }
            if (stripeIndex[lane] < stripeCount[lane]) {
                animRight[lane] = rightScreen[lane][stripeIndex[lane]];
            }
        } catch (Exception ex) {
            System.out.println("********************");
            ex.printStackTrace();
            System.out.println("ERROR " + ex.getMessage() + " NEXT ANIMATION");
            System.out.println("********************");
        }
        // leftSeq and rightSeq mirror the chosen points.
        rightSeq[lane] = animRight[lane];
        leftSeq[lane] = animLeft[lane];
    }

    /**
     * Particles are drawn only once weather has left state -1. Rain draws white ovals flakeW by
     * flakeH; snow draws flakeW adjacent lines per particle, each flakeH tall and slanted by
     * windX.
     */
    private void drawWind(Graphics g) {
        if (rainMode) {
            if (currentState != -1) {
                g.setColor(0xffffff);
                for (byte i = 0; i < visibleObjs; i++) {
                    g.fillArc(objPos[i][0], objPos[i][1], flakeW, flakeH, 0, 360);
                }
            }
        } else if (snowMode) {
            if (currentState != -1) {
                g.setColor(0x8888AA);
                for (byte i = 0; i < visibleObjs; i++) {
                    for (byte k = 0; k < flakeW; k++) {
                        g.drawLine(objPos[i][0] + k, objPos[i][1], objPos[i][0] + windX + k, objPos[i][1] + flakeH);
                    }
                }
            }
        }
    }

    /**
     * Painter's order: sky layers first, then road bands far to near, then roadside objects, then
     * weather on top.
     */
    public final void render(Graphics g) {
        drawFinishLine(g);
        drawRoad(g);
        drawRoadside(g);
        drawHud(g);
        if (rainMode || snowMode) {
            drawWind(g);
        }
    }

    /**
     * Draws the finish banner for each slot with a non-zero post height and a band that showed:
     * two black 3 px posts laneSide tall at the bar ends, a light strip edgeWidth tall across
     * their tops, and a three-row checker pattern with a border.
     */
    public final void drawBars(Graphics g) {
        for (byte i = (byte) (trackLaneCount - 1); i >= 0; i--) {
            int height;
            if ((height = laneSide[i]) != 0) {
                if (hasObject[i]) {
                    int x1 = lanePointsA[i][0];
                    int y1 = lanePointsA[i][1];
                    int x2 = lanePointsB[i][0];
                    int y2 = lanePointsB[i][1];
                    g.setColor(0);
                    g.fillRect(x1, y1 - height, 3, height);
                    g.setColor(0);
                    g.fillRect(x2 - 3 - 1, y2 - height, 3, height);
                    g.setColor(0xdddddd);
                    g.fillRect(x1, y1 - height - edgeWidth, x2 - x1, edgeWidth);
                    g.setColor(0);
                    g.fillRect(x1, y1 - height - edgeWidth, 2, edgeWidth);
                    g.fillRect(x2, y2 - height - edgeWidth, 2, edgeWidth);
                    // The strip is split into 20 cells; the last cell is widened by the rounding
                    // left over. A width of 144 gives 7 px cells, and cell 19 starts at 136, so it
                    // gets 1 px more.
                    int cellWidth = (x2 - x1) / 20;
                    // checkered pattern: three rows of 20 cells
                    for (byte row = 0; row < 3; row++) {
                        // The outer rows fill the even cells and the middle row the odd cells,
                        // giving the checker pattern.
                        for (byte col = 0; col < 20; col++) {
                            int extra = 0;
                            int cellX = (x2 - x1) * col / 20;
                            if (col == 20 - 1) {
                                extra = (x2 - (x1 + cellX)) - cellWidth;
                            }
                            if (row == 0 || row == 3 - 1) {
                                if (col % 2 == 0) {
                                    g.fillRect(x1 + cellX, y1 - height - (edgeWidth - 2) + edgeWidth * row / 3, cellWidth, edgeWidth / 3);
                                }
                            } else if (col % 2 == 1) {
                                g.fillRect(x1 + cellX, y1 - height - (edgeWidth - 2) + edgeWidth * row / 3, cellWidth + extra, edgeWidth / 3 + 1);
                            }
                        }
                    }
                    g.fillRect(x1, y1 - height - edgeWidth, 2, edgeWidth);
                    g.fillRect(x2, y2 - height - edgeWidth, 2, edgeWidth);
                    g.fillRect(x1, y1 - height - edgeWidth, x2 - x1, 2);
                    g.fillRect(x1, y1 - height, x2 - x1, 2);
                }
            }
        }
    }

    private void drawHud(Graphics g) {
        g.setColor(0, 0, 0);
        g.setFont(BitmapFont.plainFont);
        g.setColor(0xffffff);
        String label = "STEP > " + stepRate;
    }

    /**
     * Draws three scenery layers resting on horizonCutoff with parallax tied to the far band's x:
     * the sign layer moves at a third, the start layer at half, and the finish layer at full rate.
     * With the far left edge at x 133, offsetB is 30 and the layers sit at x 10, 15 and 30. It
     * also paints the long-gap lightning fill and the bolt.
     */
    private void drawFinishLine(Graphics g) {
        if (signSprite == null || finishSprite == null) {
            return;
        }
        int lastIdx = savedRightScreen.length - 1;
        int originX = (savedLeftScreen[lastIdx][0][0]);

        int offsetA = (103);
        int offsetB = originX - offsetA;
        int avX = offsetB / 3;
        int sprW = finishSprite.frameWidth;
        int avX2 = (offsetB >> 1);
        // Positions wrap modulo screen width, and a second copy is drawn one finishSprite width to
        // the left when x is positive or to the right when negative.
        int x = avX % GameCanvas.screenWidth;
        int x2 = avX2 % GameCanvas.screenWidth;
        int sprH = startSprite.frameHeight;
        int sprH2 = signSprite.frameHeight;
        int sprH3 = finishSprite.frameHeight;
        signSprite.paint(g, x, horizonCutoff + 1 - sprH2);
        if (x > 0) {
            signSprite.paint(g, x - sprW, horizonCutoff + 1 - sprH2);
        } else if (x < 0) {
            signSprite.paint(g, x + sprW, horizonCutoff + 1 - sprH2);
        }
        //FLASH del rayo
        if (fadeScreen && longFlashGap) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, horizonCutoff);
            // The fill is painted once per flash, because both flags are cleared here until the
            // next flash is due.
            fadeScreen = false;
            flashOn = false;
        }
        // The bolt shows from 200 ms before each flash until a fill clears flashOn.
        if (flashOn) {
            lightningSprite.paint(g, flashX, 0);
        }

        startSprite.paint(g, x2, horizonCutoff + 1 - sprH);
        if (x2 > 0) {
            startSprite.paint(g, x2 - sprW, horizonCutoff + 1 - sprH);
        } else if (x2 < 0) {
            startSprite.paint(g, x2 + sprW, horizonCutoff + 1 - sprH);
        }
        int x3 = offsetB % GameCanvas.screenWidth;
        finishSprite.paint(g, x3, horizonCutoff + 1 - sprH3);
        if (x3 > 0) {
            finishSprite.paint(g, x3 - sprW, horizonCutoff + 1 - sprH3);
        } else if (x3 < 0) {
            finishSprite.paint(g, x3 + sprW, horizonCutoff + 1 - sprH3);
        }
    }

    private void drawRoad(Graphics g) {
        try {
            System.currentTimeMillis();
            byte segments = segmentCount;
            stripeBaseB = 0;
            // Bands are drawn far to near so nearer bands overdraw farther ones; band 0 is a
            // single point and is not drawn.
            for (byte seg = (byte) (segments - 1); seg >= 1; seg--) {
                try {
                    // Each channel blends from the near value toward the far value by band: near
                    // 100 and far 30 at band 3 give 100 + 3 * (-70) / 7 = 70, with the high shade
                    // 2 above. A flag of 1 at [3..5] keeps the near value.
                    int diffB0 = colorBaseB[6] - colorBaseB[0];
                    int valueB0 = colorBaseB[0] + seg * diffB0 / segmentCount;
                    if (colorBaseB[3] == 1) {
                        colorLowB[0] = colorBaseB[0];
                        colorHighB[0] = colorBaseB[0] + colorStep;
                    } else {
                        colorLowB[0] = valueB0;
                        colorHighB[0] = valueB0 + colorStep;
                    }
                    // Values are clamped to 0 to 255 because colorStep or out-of-range specs can
                    // push them past either end.
                    if (colorLowB[0] > 255) {
                        colorLowB[0] = 255;
                    } else if (colorLowB[0] < 0) {
                        colorLowB[0] = 0;
                    }
                    if (colorHighB[0] > 255) {
                        colorHighB[0] = 255;
                    } else if (colorHighB[0] < 0) {
                        colorHighB[0] = 0;
                    }
                    int diffB1 = colorBaseB[7] - colorBaseB[1];
                    int valueB1 = colorBaseB[1] + seg * diffB1 / segmentCount;
                    if (colorBaseB[4] == 1) {
                        colorLowB[1] = colorBaseB[1];
                        colorHighB[1] = colorBaseB[1] + colorStep;
                    } else {
                        colorLowB[1] = valueB1;
                        colorHighB[1] = valueB1 + colorStep;
                    }
                    if (colorLowB[1] > 255) {
                        colorLowB[1] = 255;
                    } else if (colorLowB[1] < 0) {
                        colorLowB[1] = 0;
                    }
                    if (colorHighB[1] > 255) {
                        colorHighB[1] = 255;
                    } else if (colorHighB[1] < 0) {
                        colorHighB[1] = 0;
                    }
                    int diffB2 = colorBaseB[8] - colorBaseB[2];
                    int valueB2 = colorBaseB[2] + seg * diffB2 / segmentCount;
                    if (colorBaseB[5] == 1) {
                        colorLowB[2] = colorBaseB[2];
                        colorHighB[2] = colorBaseB[2] + colorStep;
                    } else {
                        colorLowB[2] = valueB2;
                        colorHighB[2] = valueB2 + colorStep;
                    }
                    if (colorLowB[2] > 255) {
                        colorLowB[2] = 255;
                    } else if (colorLowB[2] < 0) {
                        colorLowB[2] = 0;
                    }
                    if (colorHighB[2] > 255) {
                        colorHighB[2] = 255;
                    } else if (colorHighB[2] < 0) {
                        colorHighB[2] = 0;
                    }
                    int diffA0 = colorBase[6] - colorBase[0];
                    int valueA0 = colorBase[0] + seg * diffA0 / segmentCount;
                    if (colorBase[3] == 1) {
                        colorLowA[0] = colorBase[0];
                        colorHighA[0] = colorBase[0] + colorStep;
                    } else {
                        colorLowA[0] = valueA0;
                        colorHighA[0] = valueA0 + colorStep;
                    }
                    if (colorLowA[0] > 255) {
                        colorLowA[0] = 255;
                    } else if (colorLowA[0] < 0) {
                        colorLowA[0] = 0;
                    }
                    if (colorHighA[0] > 255) {
                        colorHighA[0] = 255;
                    } else if (colorHighA[0] < 0) {
                        colorHighA[0] = 0;
                    }
                    int diffA1 = colorBase[7] - colorBase[1];
                    int valueA1 = colorBase[1] + seg * diffA1 / segmentCount;
                    if (colorBase[4] == 1) {
                        colorLowA[1] = colorBase[1];
                        colorHighA[1] = colorBase[1] + colorStep;
                    } else {
                        colorLowA[1] = valueA1;
                        colorHighA[1] = valueA1 + colorStep;
                    }
                    if (colorLowA[1] > 255) {
                        colorLowA[1] = 255;
                    } else if (colorLowA[1] < 0) {
                        colorLowA[1] = 0;
                    }
                    if (colorHighA[1] > 255) {
                        colorHighA[1] = 255;
                    } else if (colorHighA[1] < 0) {
                        colorHighA[1] = 0;
                    }
                    int diffA2 = colorBase[8] - colorBase[2];
                    int valueA2 = colorBase[2] + seg * diffA2 / segmentCount;
                    if (colorBase[5] == 1) {
                        colorLowA[2] = colorBase[2];
                        colorHighA[2] = colorBase[2] + colorStep;
                    } else {
                        colorLowA[2] = valueA2;
                        colorHighA[2] = valueA2 + colorStep;
                    }
                    if (colorLowA[2] > 255) {
                        colorLowA[2] = 255;
                    } else if (colorLowA[2] < 0) {
                        colorLowA[2] = 0;
                    }
                    if (colorHighA[2] > 255) {
                        colorHighA[2] = 255;
                    } else if (colorHighA[2] < 0) {
                        colorHighA[2] = 0;
                    }
                } catch (Exception ex) {
                    System.out.println(" ERROR EN COLORES DE LAS FRANJAS DEL SUELO");
                    ex.printStackTrace();
                }
                // Each band draws its projected rows with the colours just computed.
                drawLane(g, seg, stripeCount[seg]);
            }
            if (useTextures) {
                drawObjectImages(g);
            }
            System.currentTimeMillis();
            g.setFont(BitmapFont.plainFont);
            g.setColor(0xFFFFFF);
            // Arms the crest check in drawLane for the next frame's first band.
            needRedraw = true;
            // A short-gap flash whitens everything above the host's gauge area, after the road is
            // drawn.
            if (fadeScreen && !longFlashGap) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - host.getGaugeValue());
                fadeScreen = false;
                flashOn = false;
            }
        } catch (Exception ex) {
            System.out.println("************************");
            System.out.println(" ERROR: " + ex.getMessage() + " DIBUJANDO");
            System.out.println("************************");
        }
    }

    /**
     * Draws each visible decal with the image scaled for its band, centred on its x; anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    private void drawObjectImages(Graphics g) {
        for (byte obj = 0; obj < maxObjects; obj++) {
            if (objectVisible[obj]) {
                if (objectKind[obj] == 0) {
                    g.drawImage(roadImages[objectFrame[obj]], objectScreenX[obj][0] - (roadImages[objectFrame[obj]].getWidth() >> 1),
                            objectScreenY[obj][0], 20);
                } else if (objectKind[obj] == 1) {
                    g.drawImage(snowImages[objectFrame[obj]], objectScreenX[obj][0] - (snowImages[objectFrame[obj]].getWidth() >> 1),
                            objectScreenY[obj][0], 20);
                }
            }
        }
    }

    /**
     * Paints every non-idle lane's objects from the snapshot, last lane first, and then the
     * blinking bend arrow. Per slot it chooses a frame, hides slots behind the crest, and draws
     * the left, right or both edge objects as the running trackTable entry's side column says.
     */
    private void drawRoadside(Graphics g) {
        System.currentTimeMillis();
        try {
            byte frame = 0;
            for (byte lane = (byte) (laneTotal - 1); lane >= 0; lane--) {
                if (startTimes[lane] <= trackTable[lane].length) {

                    // Slots are visited in the order LineRasterizer.computeOrder returns for their
                    // left-hand positions.
                    retainCopy = LineRasterizer.computeOrder(objectBottomB[lane]);

                    if (phaseStates[lane] != (byte) 3) {
                        for (int k = objectStep[lane] - 1; k >= 0; k--) {
                            byte slot = retainCopy[k];
                            // Only some slots are drawn: lane 3 only slot 0, lanes 0 and 5 every
                            // slot, and the other lanes slots 0 and 3 (slot % 3).
                            byte step = 0;
                            if (lane == 3) {
                                step = segmentCount;
                            } else if (lane == 0 || lane == roadsideLanes - 1) {
                                step = 1;
                            } else {
                                step = (byte) (segmentCount >> 1);
                            }
                            if (slot % step == 0) {
                                if (slot < segmentCount - 1) {
                                    // A slot not shown yet or parked uses the last frame and hides
                                    // the sprite; otherwise its stripe value is the frame. Only
                                    // lane 4, on entries whose column 5 is 1, actually shows that
                                    // frame.
                                    if (laneStripesB[lane][slot] >= laneCount) {
                                        frame = ((byte) (laneCount - 1));
                                        if (lane < roadsideLanes) {
                                            sprites[lane].hide();
                                        }
                                    } else {
                                        frame = laneStripesB[lane][slot];
                                        if (lane < roadsideLanes) {
                                            sprites[lane].show();
                                        }
                                    }
                                    if (lane < roadsideLanes) {
                                        if (lane == 4 && trackTable[lane][startTimes[lane] - 1][5] == 1) {
                                            sprites[lane].setFrame(frame);
                                        } else {
                                            sprites[lane].setFrame((byte) (0));
                                        }
                                    }
                                }
                                if (slot >= 0) {
                                    if (slot < objectTopB[lane].length) {
                                        if (!skipObjects) {
                                            int top;
                                            if (lane < roadsideLanes) {
                                                top = objectTopB[lane][slot][1] - sprites[lane].frameHeight;
                                            } else {
                                                top = objectTopB[lane][slot][1];
                                            }
                                            // A slot is skipped only when its top lies below
                                            // horizonCutoff but above the far band's edge row and
                                            // has not been latched. A top exactly on horizonCutoff
                                            // latches the slot so it keeps drawing.
                                            boolean skip = false;
                                            if (top < savedRightPoints[segmentCount - 1][1]) {
                                                skip = true;
                                            }
                                            if (top == horizonCutoff) {
                                                laneBoolB[lane][slot] = true;
                                                skip = false;
                                            }
                                            if (top < horizonCutoff) {
                                                skip = false;
                                            }
                                            if (laneBoolB[lane][slot]) {
                                                skip = false;
                                            }
                                            skipObjects = skip;
                                        }
                                    }
                                }
                                if (slot >= 0) {
                                    if (slot < objectTopB[lane].length) {
                                        if (!skipObjects) {
                                            int topX = objectTopB[lane][slot][0];
                                            int bottomX = objectBottomB[lane][slot][0];
                                            int topY;
                                            int bottomY;
                                            // Parked slots on the last frame, and tops or bottoms
                                            // more than 5 px above the crest line by a full sprite
                                            // height, are moved to y 330.
                                            if (objectTimer[lane][slot] == 0 && frame >= laneCount - 1) {
                                                topY = 330;
                                                bottomY = 330;
                                            } else {
                                                topY = objectTopB[lane][slot][1];
                                                bottomY = objectBottomB[lane][slot][1];
                                                if (topY <= horizonCutoff - sprites[lane].frameHeight - 5) {
                                                    topY = 330;
                                                }
                                                if (bottomY <= horizonCutoff - sprites[lane].frameHeight - 5) {
                                                    bottomY = 330;
                                                }
                                            }
                                            int sprH = sprites[lane].frameHeight;
                                            int avI = 0;
                                            if ((startTimes[lane] > 0)) {
                                                avI = startTimes[lane] - (1);
                                            }
                                            if (avI >= 0) {
                                                if (avI < trackTable[lane].length) {
                                                    // Lanes 0 to 4 draw one object per edge side named
                                                    // by column 2, whole for lane 4 on frame entries and
                                                    // through drawQuads otherwise.
                                                    if (lane < roadsideLanes - 1) {
                                                        if ((trackTable[lane][avI][2] == -1) || (trackTable[lane][avI][2] == 0)) {
                                                            if (lane == 4 && trackTable[lane][avI][5] == 1) {
                                                                sprites[lane].paint(g, bottomX + (sprites[lane].frameWidth >> 1), bottomY);
                                                            } else {
                                                                if (sprites[lane].visible) {
                                                                    Sprite2.drawQuads(g, bottomX, bottomY + (sprH / 8), frame, sprites[lane], ((byte) 2), ((byte) 3), true, true, false, false);
                                                                }
                                                            }
                                                        }
                                                        if ((trackTable[lane][avI][2] == 1) || (trackTable[lane][avI][2] == 0)) {
                                                            if (lane == 4 && trackTable[lane][avI][5] == 1) {
                                                                sprites[lane].paint(g, topX, topY);
                                                            } else {
                                                                if (sprites[lane].visible) {
                                                                    Sprite2.drawQuads(g, topX, topY + (sprH / 8), frame, sprites[lane], ((byte) 2), ((byte) 3), true, true, false, false);
                                                                }
                                                            }
                                                        }
                                                        // On entries with a non-zero column 4 while
                                                        // host.laps is -1, it sets host.laps to 1 (getRank
                                                        // -1, left object) or 0 (getRank 1, right object)
                                                        // when that object's foot lies within 20 px above
                                                        // horizonY, and to -1 otherwise.
                                                        if (trackTable[lane][avI][4] != 0 && host.laps == -1) {
                                                            if (host.getRank() == -1) {
                                                                if (trackTable[lane][avI][2] == -1 || trackTable[lane][avI][2] == 0) {
                                                                    if (bottomY + sprH >= horizonY - 20 && bottomY + sprH <= horizonY) {
                                                                        host.laps = 1;
                                                                    } else {
                                                                        host.laps = -1;
                                                                    }
                                                                }
                                                            } else if (host.getRank() == 1) {
                                                                if (trackTable[lane][avI][2] == 1 || trackTable[lane][avI][2] == 0) {
                                                                    if (topY + sprH >= horizonY - 20 && topY + sprH <= horizonY) {
                                                                        host.laps = 0;
                                                                    } else {
                                                                        host.laps = -1;
                                                                    }
                                                                }
                                                            } else {
                                                                host.laps = -1;
                                                            }
                                                        }
                                                    } else if (lane == roadsideLanes - 1) {
                                                        // tile the sprite across the screen on both sides
                                                        int leftCount = (bottomX / sprites[lane].frameWidth) + (2);
                                                        int leftX = 0;
                                                        int rightCount = (((GameCanvas.screenWidth - (topX)) / sprites[lane].frameWidth) + (1));
                                                        int rightX = 0;
                                                        int count;
                                                        // Tiles cover both edges to the screen sides:
                                                        // bottomX 40, topX 200, a 240 px screen and 20 px
                                                        // tiles give 4 tiles left and 3 right, so the loop
                                                        // runs four times and draws right tiles only for the
                                                        // first three.
                                                        if (leftCount < rightCount) {
                                                            count = rightCount;
                                                        } else {
                                                            count = leftCount;
                                                        }
                                                        for (byte i = 0; i < count; i++) {
                                                            if (count == rightCount) {
                                                                if (((trackTable[lane][avI][2] == 1) || (trackTable[lane][avI][2] == 0)) && sprites[lane].visible) {
                                                                    Sprite2.drawQuads(g, topX + rightX, topY, frame, sprites[lane], ((byte) 2), ((byte) 3), false, true, false, false);
                                                                }
                                                                rightX += (sprites[lane].frameWidth);
                                                                if (i < leftCount) {
                                                                    if (((trackTable[lane][avI][2] == -1) || (trackTable[lane][avI][2] == 0)) && sprites[lane].visible) {
                                                                        Sprite2.drawQuads(g, bottomX - leftX, bottomY, frame, sprites[lane], ((byte) 2), ((byte) 3), false, true, false, false);
                                                                    }
                                                                    leftX += (sprites[lane].frameWidth);
                                                                }
                                                            } else {
                                                                if (((trackTable[lane][avI][2] == -1) || (trackTable[lane][avI][2] == 0)) && sprites[lane].visible) {
                                                                    Sprite2.drawQuads(g, bottomX - leftX, bottomY, frame, sprites[lane], ((byte) 2), ((byte) 3), false, true, false, false);
                                                                }
                                                                leftX += (sprites[lane].frameWidth);
                                                                if (i < rightCount) {
                                                                    if (((trackTable[lane][avI][2] == 1) || (trackTable[lane][avI][2] == 0)) && sprites[lane].visible) {
                                                                        Sprite2.drawQuads(g, topX + rightX, topY, frame, sprites[lane], ((byte) 2), ((byte) 3), false, true, false, false);
                                                                    }
                                                                    rightX += (sprites[lane].frameWidth);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                skipObjects = false;
                            }
                        }
                    }
                }
            }
            // The arrow blinks only while host.getSpeed() is below 2, nudged by half of each bend
            // offset.
            if (blinkOn && host.getSpeed() < 2) {
                byte dx = (byte) (slopeOffset >> 1);
                byte dy = (byte) (curveOffset >> 1);
                indicatorSprite.paint(g, indicatorSprite.x + dx, indicatorSprite.y + dy);
            }
        } catch (Exception ex) {
            System.out.println("************************");
            System.out.println(" ERROR: " + ex.getMessage() + " DIBUJANDO OBJETOS");
            System.out.println("************************");
        }
        System.currentTimeMillis();
    }

    /**
     * Paints one band row by row from the snapshot: a full-width ground stripe, the road surface
     * between the edges, and lane marks at 33 % and 66 % of the width on low-shade road rows. It
     * then draws the edge lines. Colours swap at the band's flip row stripeStart, which makes the
     * stripes scroll.
     */
    private void drawLane(Graphics g, byte slot, int stripes) {
        int start = ((stripeStart[slot]));
        int step = 4;
        // Rows are painted in blocks of 4 (2 for bands 5 and 6), each block filling 4 or 2 px, so
        // only every block's first row is read.
        for (int k = 0; k < stripes; k += step) {
            if (slot > segmentCount - 3) {
                step = 2;
            }
            stripeBaseB += step;
            boolean before = false;
            // Rows before the flip row take one pairing and rows after it the other: with
            // laneFlagsCopy true, rows before use low ground and low road with marks, and rows
            // after use high ground and high road without marks.
            if (start > k) {
                before = true;
            }
            // While a vertical bend is up, leading rows below horizonCutoff are not painted; the
            // first row that fails the test turns the check off for the rest of the frame.
            if (needRedraw) {
                int y = savedLeftScreen[slot][k][1];
                if (curveOffset >= 1 && y > horizonCutoff) {
                    needRedraw = true;
                } else {
                    needRedraw = false;
                }
            }
            if (!needRedraw) {
                if (before) {
                    if (laneFlagsCopy[slot]) {
                        g.setColor(colorLowA[0], colorLowA[1], colorLowA[2]);
                    } else {
                        g.setColor(colorHighA[0], colorHighA[1], colorHighA[2]);
                    }
                } else {
                    if (!laneFlagsCopy[slot]) {
                        g.setColor(colorLowA[0], colorLowA[1], colorLowA[2]);
                    } else {
                        g.setColor(colorHighA[0], colorHighA[1], colorHighA[2]);
                    }
                }
                g.fillRect(GameCanvas.offsetX, savedLeftScreen[slot][k][1], GameCanvas.screenWidth, step);
                int left = savedLeftScreen[slot][k][0];
                int top = savedLeftScreen[slot][k][1];
                int right = savedRightScreen[slot][k][0];
                int width = right - left;
                int mark1 = (33 * width) / (100);
                int mark2 = (66 * width) / (100);
                // Marks get thinner far away: 1 px in band 6, 2 px in band 5 and 3 px nearer.
                int markWidth = segmentCount - slot;
                if (markWidth > 3) {
                    markWidth = 3;
                }
                if (before) {
                    if (laneFlagsCopy[slot]) {
                        g.setColor(colorLowB[0], colorLowB[1], colorLowB[2]);
                        g.fillRect(left, top, width, step);
                        g.setColor(colorLane[3], colorLane[4], colorLane[5]);
                        g.fillRect(left + mark1, top, markWidth, step);
                        g.fillRect(left + mark2, top, markWidth, step);
                    } else {
                        g.setColor(colorHighB[0], colorHighB[1], colorHighB[2]);
                        g.fillRect(left, top, width, step);
                    }
                } else {
                    if (!laneFlagsCopy[slot]) {
                        g.setColor(colorLowB[0], colorLowB[1], colorLowB[2]);
                        g.fillRect(left, top, width, step);
                        g.setColor(colorLane[3], colorLane[4], colorLane[5]);
                        g.fillRect(left + mark1, top, markWidth, step);
                        g.fillRect(left + mark2, top, markWidth, step);
                    } else {
                        g.setColor(colorHighB[0], colorHighB[1], colorHighB[2]);
                        g.fillRect(left, top, width, step);
                    }
                }
            }
        }
        g.setColor(colorLane[0], colorLane[1], colorLane[2]);
        // Edge lines run from the band's last row to its first, 7 - band pixels thick, so band 1
        // gets 6 px and band 6 gets 1 px.
        if (stripes > 0) {
            int last = stripes - (1);
            int lastLeftX = ((savedLeftScreen[slot][last][0]));
            int lastY = ((savedLeftScreen[slot][last][1]));
            int lastRightX = ((savedRightScreen[slot][last][0]));
            int firstLeftX = ((savedLeftScreen[slot][0][0]));
            int firstY = ((savedLeftScreen[slot][0][1]));
            int firstRightX = ((savedRightScreen[slot][0][0]));
            byte thickness = (byte) (segmentCount - slot);
            drawStripe(g, lastLeftX, lastY, firstLeftX, firstY, true, thickness);
            drawStripe(g, lastRightX, lastY, firstRightX, firstY, false, thickness);
        }
    }

    /**
     * Draws thickness parallel lines one pixel apart, growing rightward for the left edge and
     * leftward for the right edge, so both lines thicken toward the road's middle.
     */
    private static void drawStripe(Graphics g, int x1, int y1, int x2, int y2, boolean leftSide, byte thickness) {
        int dir = 1;
        if (!leftSide) {
            dir = -1;
        }
        for (byte i = 0; i < thickness; i++) {
            g.drawLine(x1 + i * dir, y1, x2 + i * dir, y2);
        }
    }
}

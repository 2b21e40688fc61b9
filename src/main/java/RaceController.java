/*
 * Runs one race session as a state machine over byte codes: -2 before setup, 20 countdown, 22
 * racing, 0 paused, 5 finishing, 8 results, 55 final banner, 53 exit and 13 quit. The input
 * handlers onPointer and onRelease only write nextState or forward touches to the race. runFrame
 * does the per-state update each frame and then passes nextState to changeState, which runs setup
 * or teardown work only for specific from-to pairs. startGame builds the RaceScreen, the Route and
 * the HUD sprites, and resetGame releases them, so route and race are non-null only between those
 * two calls. render draws according to state and draws nothing while ready is false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RaceController {
    /**
     * Built by createRoute during startGame and released and nulled by resetGame.
     */
    private Route route = null;
    public GameCanvas game = null;
    public RaceScreen race = null;
    /**
     * Copied from game.selectedCarIndex in createRoute. It selects the thresholds row, and
     * onPointer uses it to send the results screen to state 55 when it is 17 or more, otherwise to
     * 13.
     */
    public byte carIndex = 0;
    /**
     * One row per car index, which comes from selectedCarIndex, so that index must stay within
     * 0..17. Each row holds three ascending stage limits, compared against the race's elapsed
     * time. Code reads column maxStage, so maxStage must stay within 0..2.
     */
    public static final int[][] thresholds;
    static {
        thresholds = new int[][] {
        		new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 },
            new int[] { 10000, 20000, 30000 }
        };
    }
    /**
     * Computed once when the class loads, from the first column of row 0, which is 10000 with the
     * table above.
     */
    public static final int initialLimit = thresholds[0][0];
    /**
     * Static, so it is shared by every controller. The constructor zeroes it and createRoute sets
     * it to column maxStage of the selected row, e.g. 30000 when maxStage is 2.
     */
    public static int timeLimit = 0;
    /**
     * Current stage, 0 up to maxStage, advanced by updateCarPositions and zeroed by resetTimers.
     * renderHud shows it as stage + 1.
     */
    public byte stage = 0;
    /**
     * Static and changed through setMaxStage. The default 2 makes the last column the finishing
     * limit.
     */
    public static byte maxStage = 2;
    private long totalTime = -1L;
    /**
     * -1 means the countdown has not begun. updateCountdown sets countdownEnd on the first call
     * that sees -1, then stores whole seconds remaining here.
     */
    private long countdown = -1L;
    private long countdownEnd = -1L;
    private long pauseDuration = 0L;
    /**
     * Written by pauseGame and read by resumeGame to compute pauseDuration.
     */
    private long pauseStart = 0L;
    /**
     * Indexed by game.carType (0..3). startGame copies the chosen entry into slot 0 of
     * enemyCarPaths.
     */
    private String[] playerCarPaths = {
    	    "/car_player_ace", "/car_player_elegant"
    	    ,"/car_player_cruiser", "/car_player_sport"
    	  };
    /**
     * Slot 0 is overwritten with the player's path before loadPlayer reads it. Opponents are taken
     * from slots 1..5 through the shuffled index + 1, so slot 0 never becomes an opponent.
     */
    private String[] enemyCarPaths = {
    	    "/car_player_ace", "/car_enemy_toyota"
    	    , "/car_enemy_ford", "/car_enemy_citroen", "/car_enemy_audi", "/car_enemy_mercedes"
    	  };
    /**
     * One left/right pair per carType. startGame reads only column 0 for the wreck sprite.
     */
    private String[][] shockPaths = {
    	    { "/car_player_ace_shock_left", "/car_player_ace_shock_right" }
    	    , { "/car_player_elegant_shock_left", "/car_player_elegant_shock_right" }, 
    	    { "/car_player_cruiser_shock_left", "/car_player_cruiser_shock_right" }, 
    	    { "/car_player_sport_shock_left", "/car_player_sport_shock_right" }
    	  };
    /**
     * Number of opponents, each indexed 0..carCount-1 in race and route. The HUD shows carCount +
     * 1 as the size of the field.
     */
    public byte carCount = 0;
    public byte state = -2;
    /**
     * Requested state. Handlers write it, and runFrame applies it through changeState after the
     * frame's update.
     */
    private byte nextState = -2;
    /**
     * Records the state being left when it was 0 or 22. resumeGame tests it for 0 to tell a resume
     * from pause apart from the first start after the countdown.
     */
    private byte prevState = -2;
    /**
     * Set to 22 by startGame. onPointer only lets a pause end when it holds 22.
     */
    private byte resumeState = 22;
    /**
     * exitGame sets -1 and closeOverlay sets -2.
     */
    public byte menuIndex = 0;
    private String[] panelPaths = { "/panel" };
    /**
     * Order fixes the ItemGroup item indexes used by renderHud and renderCountdown: 0 countdown
     * digits, 1 digits, 2 lap label, 3 bar, 4 flag.
     */
    private String[] hudPaths = { "/cuenta_atras", "/digitos", "/lap", "/barra", "/flag" };
    private LineSprite gauge = null;
    private LineSprite needle = null;
    private ItemGroup digits = null;
    /**
     * Seven x,y pairs computed in initHud and read by renderHud. releaseResources sets it to null,
     * so initHud in a later race needs a controller whose constructor reallocated it.
     */
    private int[][] hudPositions;
    /**
     * Screen positions of the tens digit (row 0) and units digit (row 1) drawn by renderCountdown.
     */
    private int[][] countdownPositions;
    private String victPath;
    private Sprite2 overlay;
    private int minFade;
    private int maxFade;
    /**
     * Stepped by 10 per frame between minFade 0 and maxFade 255. It is passed as the grey level to
     * ItemGroup.fillStripes in the paused and finishing screens.
     */
    private int fade;
    public byte laps;
    /**
     * Counts 3, 2, 1 and then wraps to 3, once per countdown frame.
     */
    private byte tickCounter;
    /**
     * Set by handleFinish. In mode 1 it is true for a top-three place, and in mode 0 only for a
     * win. renderInfo uses it to choose which lines to draw.
     */
    private boolean showResult;
    /**
     * Player rank, -1 until the race reports one. renderHud draws carCount + 1 while it is
     * negative.
     */
    private byte position;
    /**
     * Evaluated once when the class loads, so the slider spans the middle half of the screen width
     * as known at that moment.
     */
    public static int sliderX = GameCanvas.screenWidth / 4;
    /**
     * For a 240x320 screen: sliderEnd = 180 and sliderY = 320*12/100 = 38.
     */
    public static int sliderEnd = 3 * GameCanvas.screenWidth / 4, sliderY = GameCanvas.screenHeight * 12 / 100;
    public boolean ready;
    public int score;
    /**
     * Snapshot of score taken by handleFinish before the reward is added, so score - scoreBase is
     * the reward shown on the results screen.
     */
    private int scoreBase;
    /**
     * Percent of the route price paid for finishing 1st, 2nd or 3rd, indexed by position - 1.
     */
    private int[] prizePercents;
    /**
     * Mode 1 pays credits by finishing place and uses all three stage limits. Mode 0 uses only the
     * first limit, and the player must win to keep the new route.
     */
    public byte gameMode;
    /**
     * Time in milliseconds after which updateTicks counts a tick as due.
     */
    public long nextTick;
    private int tickInterval;
    private int tickAccumulator;
    /**
     * Written by updateTicks on every frame of states 22 and 5. Being static, it is shared by
     * every controller.
     */
    public static int pendingTicks;
    public static boolean tickDue;

    /**
     * When true, handleFinish records first place whatever the real rank. A press with px 8 can
     * also end the race.
     */
    private boolean cheatWin;

    /**
     * The requested state goes only into nextState, so the first runFrame, still at state -2,
     * performs the transition. For example, a state of 20 makes changeState call startGame.
     */
    public RaceController(GameCanvas game, byte carCount, byte state) {
    	this.hudPositions = new int[7][2];
        this.countdownPositions = new int[2][2];
        this.victPath = "/vict";
        this.overlay = null;
        this.minFade = 0;
        this.maxFade = 255;
        this.fade = this.minFade;
        this.laps = -1;
        this.tickCounter = 3;
        this.showResult = false;
        this.position = -1;
        this.ready = false;
        this.score = 0;
        this.scoreBase = 0;
        this.prizePercents = new int[] { 100, 50, 20 };
        this.gameMode = 1;
        this.nextTick = 0L;
        this.tickInterval = 50;
        this.tickAccumulator = 0;


        this.cheatWin = false;
        this.game = game;
        this.carCount = carCount;
        // Static, so this also clears the value left by any earlier race.
        timeLimit = 0;
        this.nextState = state;
    }

    /**
     * Frees the HUD sprites and layout arrays. The overlay is unloaded only while state is still
     * 0. This is the case when closeOverlay tears down from pause, because changeState assigns the
     * new state after the transition method returns.
     */
    private void releaseResources() {
      if (this.gauge != null) {
        this.gauge.dispose();
        this.gauge = null;
      } 
      if (this.digits != null) {
        this.digits.dispose();
        this.digits = null;
      } 
      this.hudPositions = null;
      this.countdownPositions = null;
      if (this.state == 0 && this.overlay != null) {
        this.overlay.unloadImage();
        this.overlay = null;
      } 
    }
    
  /**
   * Read-only pass-throughs to fields of game.
   */
  public final byte getSpeed() {
    return this.game.selectedOption;
  }
  
  public static void setMaxStage(byte m) {
    maxStage = m;
  }
  
  public final byte getMode() {
    return this.game.carType;
  }
  
  public final byte getLevel() {
    return this.game.routeIndex;
  }
  
  public final byte getDifficulty() {
    return this.game.previousRoute;
  }
  
  /**
   * Commits the session's score to game as credits and updates the grid text for this route at
   * column selectedCarIndex % 3 (car index 7 gives column 1), the same column handleFinish writes.
   * Only startIntro calls it, and only in mode 1.
   */
  private void finishRace() {
    this.game.dataChanged = true;
    this.game.setCredits(this.score);
    byte car = (byte)(this.game.selectedCarIndex % 3);
    this.game.updateTextItem(this.game.routeIndex, car, this.game.selectedCarIndex);
  }
  
  public final byte getCarIndex() {
    return this.game.selectedCarIndex;
  }
  
  /**
   * Mode 0 gives the route a one-element array holding the first stage limit, while mode 1 passes
   * the whole row. buildRoute must run before loadSprites.
   */
  private void createRoute() {
	  this.carIndex = this.game.selectedCarIndex;
	    if (this.gameMode == 0) {
	      int[] timeThresholds = { thresholds[this.carIndex][0] };
	      this.route = new Route(this.carIndex, this, timeThresholds);
	    } else {
	      this.route = new Route(this.carIndex, this, thresholds[this.carIndex]);
	    } 
	    timeLimit = thresholds[this.carIndex][maxStage];
	    this.route.buildRoute();
	    this.route.loadSprites();
	  }
	  
  /**
   * Copies each opponent's lane and speed from the race into the route. It relies on
   * race.initPositions having run first, as startGame arranges.
   */
  private void placeCars() {
    for (byte i = 0; i < this.carCount; i = (byte)(i + 1))
    {
      this.route.setLaneRange(i, this.race.getRacerLane(i), this.race.getRacerSpeed(i));
    }
  }
  
  private void resetRace() {
    this.race.reset();
  }
  
  /**
   * Reads slot 0 of enemyCarPaths, which startGame has already set to the player's car path.
   */
  private void loadPlayer() {
    this.race.addCar(this.enemyCarPaths[0], (byte)5, (byte)5);
  }
  
  /**
   * For route indexes 0..4 the extra sprite set is slot route + 1, so route 2 uses slot 3. Later
   * routes pick a slot through Resources.nextInt(1, 5). Opponent i then gets slot shuffled[i] + 1,
   * and shuffled has five entries, so carCount must not exceed five.
   */
  private void loadOpponents() {
    byte s;
    if (this.game.routeIndex < 5) {
      s = (byte)(this.game.routeIndex + 1);
    } else {
      s = (byte)Resources.nextInt(1, this.enemyCarPaths.length - 1);
    } 
    String[] storedPaths = { this.enemyCarPaths[s] };
    this.race.loadSprites(storedPaths);
    byte[] opponentIndices = shuffleOpponents();
    for (byte i = 0; i < this.carCount; i++)
    {
      this.race.addOpponent(i, this.enemyCarPaths[opponentIndices[i] + 1], (byte)5, (byte)5);
    }
  }
  
  
  /**
   * Returns a random permutation of 0..maxIndex-1, which is 0..4 here, by drawing each value out
   * of a Vector until it is empty. One possible result is {3, 0, 4, 1, 2}.
   */
  private byte[] shuffleOpponents() {
	    byte maxIndex = (byte)(this.enemyCarPaths.length - 1);
	    Vector indices = new Vector(maxIndex);
	    byte n;
	    for (n = 0; n < maxIndex; n = (byte)(n + 1))
	    {
	      indices.addElement(new Byte(n));
	    }
	    byte[] shuffled = new byte[indices.size()];
	    for (byte i = 0; i < maxIndex; i = (byte)(i + 1))
	    {
	      shuffled[i] = pickRandomIndex(indices);
	    }
	    return shuffled;
	  }
	  
	  /**
	   * Asks Resources.nextInt for a position between 0 and size - 1, then removes that element.
	   * This shrinking is what keeps values from repeating across draws.
	   */
	  private static byte pickRandomIndex(Vector indices) {
	    byte choice = (byte)Resources.nextInt(0, (byte)(indices.size() - 1));
	    Byte selected = (Byte)indices.elementAt(choice);
	    indices.removeElementAt(choice);
	    return selected.byteValue();
	  }
 
  /**
   * Loads the panel image as the gauge, builds a needle line inside it, loads the HUD digit images
   * and lays out every HUD and countdown position relative to the panel. An exception is printed
   * and swallowed, leaving whatever fields were set so far.
   */
  private void initHud() {
    try {
    	byte[][] gaugeFrames = { { 1, 1 }, { 1, 1 } };

      final int needleColor = 16711680;
      final int bgColor = 16776960;
      byte count;
      int angle;
        // The panel's top edge sits 25% of the height above the bottom, e.g. 320 - 80 = 240 on a
        // 320-pixel screen.
        int py = GameCanvas.screenHeight - GameCanvas.screenHeight * 25 / 100;
        
    	int[][] path = new int[1][];
        path[0] = new int[2];

        path[0][0] = GameCanvas.offsetX;
        path[0][1] = py;
        	
        this.gauge = new LineSprite(this.panelPaths, gaugeFrames, (byte)0, (byte)0, (byte)1);
        this.gauge.setPositions(GameCanvas.offsetX, GameCanvas.offsetY,  path);
        
        this.needle = new LineSprite(null, null, (byte)0, (byte)0, (byte)1);
        this.needle.setPositions(GameCanvas.offsetX, GameCanvas.offsetY, null);
        
      // The needle pivots 25% across and 55% down the panel, with a length of 7% of the screen
      // width (16 pixels when the width is 240) at angle 180.
      int px = gauge.getX((byte)0) + 25 * gauge.getDigitWidth((byte)0) / 100;
      py = gauge.getY((byte)0) + 55 * gauge.getHeight((byte)0) / 100;
      
      count = (byte)(7 * GameCanvas.screenWidth / 100);
      angle = 180;
      
      this.needle.setGeometry(px, py, 0, count, angle, (byte)1, needleColor);
      
      // The gauge's own line is 10% of the screen width long at angle 300, pivoting 58% down the
      // panel.
      px =  gauge.getDigitWidth((byte)0) >> 1;
      py = gauge.getY((byte)0) + 58 * gauge.getHeight((byte)0) / 100;
      count = (byte)(10 * GameCanvas.screenWidth / 100);
      angle = 300;

      gauge.setGeometry(px, py, 0, count, angle, (byte)1, bgColor);  
      
      // One frame-count row per hudPaths image: ten frames each for the two digit strips and one
      // frame for each of the others.
      byte[][] numeralFrames = { { 10, 10 }, { 10, 10 }, { 1, 1 }, { 1, 1 }, { 1, 1 } };
      this.digits = new ItemGroup(this.hudPaths, numeralFrames, (byte)2, (byte)0);
      px = 1 * GameCanvas.screenWidth / 100;
      py = 1 * GameCanvas.screenHeight / 100;
      
      int pdx = 5 * gauge.getDigitWidth((byte)0) / 100;
      int pdy = gauge.getHeight((byte)0) >> 1;
      
      // Speed readout: three digit widths left of the panel's right edge, less a 5% inset, and
      // vertically at the panel's middle.
      this.hudPositions[3][0] = gauge.getX((byte)0) + gauge.getDigitWidth((byte)0) - pdx - this.digits.getDigitWidth((byte)0) * 3;
      this.hudPositions[3][1] = gauge.getY((byte)0) + pdy;
      
      // Lap group at the top right, placed so the label plus four digit widths end a 1% margin
      // before the panel's right edge.
      this.hudPositions[0][0] = gauge.getX((byte)0) + gauge.getDigitWidth((byte)0) - px - this.digits.getDigitWidth((byte)1) * 4
        - this.digits.getDigitWidth((byte)2);
      this.hudPositions[0][1] = GameCanvas.offsetY + py;
      
      // Stage digit follows the label, with a 5-pixel overlap. The bar (row 2) sits one digit
      // width later, so renderHud draws stage, bar and maxStage side by side.
      this.hudPositions[1][0] = this.hudPositions[0][0] + this.digits.getDigitWidth((byte)2)
        + this.digits.getDigitWidth((byte)1) - 5;   
      this.hudPositions[1][1] = this.hudPositions[0][1];
      
      this.hudPositions[2][0] = this.hudPositions[1][0] + this.digits.getDigitWidth((byte)1);
	  this.hudPositions[2][1] = this.hudPositions[1][1];
	  
      // Flag at the top left with the same margin. The rank digit, bar (row 6) and field size
      // follow it in the same way as the lap group.
      this.hudPositions[4][0] = GameCanvas.offsetX + px;  
      this.hudPositions[4][1] = this.hudPositions[2][1];
      
      this.hudPositions[5][0] = this.hudPositions[4][0] + this.digits.getDigitWidth((byte)4)
        + this.digits.getDigitWidth((byte)1);
      this.hudPositions[5][1] = this.hudPositions[4][1];
      
      this.hudPositions[6][0] = this.hudPositions[5][0] + this.digits.getDigitWidth((byte)1);
      this.hudPositions[6][1] = this.hudPositions[5][1];
      this.digits.setPositions(GameCanvas.offsetX, GameCanvas.offsetY, null);

      // Countdown tens digit ends one pixel past the horizontal centre and sits one digit height
      // below the vertical centre. The units digit starts two pixels after it.
      this.countdownPositions[0][0] = GameCanvas.screenWidth - GameCanvas.centerX - this.digits.getDigitWidth((byte)0) + 1;
       this.countdownPositions[0][1] = GameCanvas.screenHeight - GameCanvas.centerY + this.digits.getHeight((byte)0);
     
      this.countdownPositions[1][0] = this.countdownPositions[0][0] + this.digits.getDigitWidth((byte)0) + 2;
      this.countdownPositions[1][1] = this.countdownPositions[0][1];

        } catch (Exception ex) {

          System.out.println("ERROR INICIALIZANDO DATA");
          ex.printStackTrace();
          
    }
   }
  
  /**
   * Panel height, or 0 when the HUD has not been built or has been released.
   */
  public final int getGaugeValue() {
    return (this.gauge != null) ? this.gauge.getHeight((byte)0) : 0;
  }
  
  public final int getPlayerStartX() {
    return this.race.player.startX;
  }
  
  public final int getTrackLength() {
    return this.race.getTrackLength();
  }
  
  public final int getPlayerSpeed() {
    return this.race.getSpeed();
  }
  
  public final long getElapsedTime() {
    return this.race.getElapsedTime();
  }
  
  public final byte getRank() {
    return this.race.getRank();
  }
  
  public final void setCarSpeed(byte lvl, int position) {
    this.route.setLanePos(lvl, position);
  }
  
  public final int getCarProgress(byte lvl) {
    return this.route.getLanePos(lvl);
  }
  
  public final void addCarProgress(byte lvl, int score) {
    this.route.moveLane(lvl, score);
  }
  
  public final int getLapCount(byte car) {
    return this.race.getLapCount(car);
  }
  
  public final long getLapTime(byte car) {
    return this.race.getLapTime(car);
  }
  
  public final int getPlayerDisplaySpeed() {
    return this.race.player.targetY;
  }
  
  public final int getOpponentSpeed(byte car) {
    return this.race.getCar(car).targetY;
  }
  
  public final int getCarPosition(byte car) {
    return this.route.getSpriteY(car);
  }
  
  public final int getCarLap(byte car) {
    return this.route.getSpriteX(car);
  }
  
  public final int getCarDistance(byte car) {
    return this.route.getSpriteOffsetAt(car);
  }
  
  public final boolean isCarFinished(byte car) {
    return this.route.isSpriteHit(car);
  }
  
  /**
   * Direction -1 advances the current screen: racing to pause, pause back to racing, finishing to
   * results, results to 55 or 13, and 55 to exit. Direction 1 quits from pause. Other input during
   * a race is forwarded to the race as a press.
   */
  public final void onPointer(int px, int py) {
    byte dir = GameCanvas.getKeyDirection(px, py);
    if (dir == -1) {
      if (this.state == 22) {
        this.nextState = 0;
      } else if (this.state == 0) {
        if (this.resumeState == 22) {
          this.nextState = 22;
        }
      } else if (this.state == 5) {
        this.nextState = 8;
      } else if (this.state == 8) {
        if (this.carIndex >= 17) {
          this.nextState = 55;
        } else {
          this.nextState = 13;
        } 
      } else if (this.state == 55) {
        this.nextState = 53;
      } 
    } else if (dir == 1) {
      if (this.state == 0)
        this.nextState = 13; 
    } else if ((this.cheatWin && this.nextState == 22) && px == 8) {
      if (this.nextState == 22)
        this.nextState = 5; 
    } else if (this.state == 22) {
      // With the car stopped, each touch pushes nextTick tickInterval further out.
      this.race.onPress(px, py);
      if (this.race.getSpeed() <= 0)
        this.nextTick = System.currentTimeMillis() + this.tickInterval; 
    } 
  }
  
  /**
   * Mirrors the press path in onPointer, forwarding the release while racing and pushing nextTick
   * out while the car is stopped.
   */
  public final void onRelease(int px, int py) {
    if (this.state == 22) {
      this.race.onRelease(px, py);
      if (this.race.getSpeed() <= 0)
        this.nextTick = System.currentTimeMillis() + this.tickInterval; 
    } 
  }
  
  /**
   * ready stays false while a transition runs, so render skips frames during setup or teardown.
   * Transition work runs only for these pairs: -2→20, 20 or 0→22, 22→0, 22→5, 5→8, 8 or 0→13, 8→55
   * and 55→53. Any other change just stores the new code. state is assigned last, so each method
   * still sees the old state.
   */
  private void changeState(byte newState) {
    this.ready = false;
    if (this.state == 0 || this.state == 22)
      this.prevState = this.state; 
    switch (newState) {
      case 8:
        if (this.state == 5)
          beginIntro(); 
        break;
      case 13:
        if (this.state == 8 || this.state == 0)
          closeOverlay(); 
        break;
      case 20:
        if (this.state == -2)
          startGame(); 
        break;
      case 5:
        if (this.state == 22)
          handleFinish(); 
        break;
      case 22:
        if (this.state == 20 || this.state == 0)
          resumeGame(); 
        break;
      case 0:
        if (this.state == 22)
          pauseGame(); 
        break;
      case 55:
        if (this.state == 8)
          showOverlay(); 
        break;
      case 53:
        if (this.state == 55)
          exitGame(); 
        break;
    } 
    this.state = newState;
    this.ready = true;
  }
  
  /**
   * Restores every timer to its "not started" value, and stage to 0, before a new race is built.
   */
  private void resetTimers() {
    this.stage = 0;
    this.totalTime = -1L;
    this.countdown = -1L;
    this.countdownEnd = -1L;
    this.pauseDuration = 0L;
    this.pauseStart = 0L;
  }

  /**
   * Order matters here. Slot 0 of enemyCarPaths must be replaced by the player's path before
   * loadPlayer reads it. Cars can only be placed after the race has positioned them and the route
   * exists. Repaints between steps keep the screen refreshing during loading.
   */
  private void startGame() {
	    this.laps = -1;
	    this.tickCounter = 3;
	    try {
	      this.resumeState = 22;
	      resetTimers();
	      this.game.repaintIfVisible();
	      this.race = new RaceScreen(this, this.carCount);
	      this.game.repaintIfVisible();
	      createRoute();
	      this.game.repaintIfVisible();
	      resetRace();
	      this.game.repaintIfVisible();
	      this.enemyCarPaths[0] = this.playerCarPaths[this.game.carType];
	      this.game.repaintIfVisible();
	      loadPlayer();
	      this.game.repaintIfVisible();
	      // The wreck sprite uses the left shock image for the chosen carType.
	      this.race.player.createWreckSprite(this.shockPaths[this.game.carType][0]);
	      this.game.repaintIfVisible();
	      this.game.repaintIfVisible();
	      loadOpponents();
	      this.game.repaintIfVisible();
	      initHud();
	      this.game.repaintIfVisible();
	      this.race.initCars();
	      this.game.repaintIfVisible();
	      this.race.initPositions();
	      this.game.repaintIfVisible();
	      placeCars();
	      this.game.repaintIfVisible();
	      // One route tick and race update run before the countdown's first frame.
	      this.route.tick();
	      this.race.update();
	      GameCanvas.pauseAndGc();
	    } catch (Exception ex) {
	      System.out.println("ERROR INICIALIZANDO GAME");
	      System.out.println(ex.getMessage());
	      ex.printStackTrace();
	    } 
	  }
  
  /**
   * pauseDuration is the time since pauseGame stored pauseStart, and every running deadline is
   * pushed forward by it.
   */
  private void resumeGame() {
    this.race.resumeRace();
    this.pauseDuration = System.currentTimeMillis() - this.pauseStart;
    this.totalTime += this.pauseDuration;
	this.race.player.nextMoveTime += this.pauseDuration;
	this.race.player.nextFlashTime += this.pauseDuration;
	this.race.player.startSmokeEndTime += this.pauseDuration;
	this.race.player.endTime += this.pauseDuration;
    // Clears held-steering flags, because a release that happened during the pause never reached
    // the race.
    this.race.player.isLeftDown = false;
    	this.race.player.isRightDown = false;
    // prevState is 0 only when resuming from pause. Coming from the countdown it is not, so the
    // race music starts instead.
    if (this.prevState == 0) {
      // Shift the opponents' timers by the time spent paused
      this.nextTick = System.currentTimeMillis() + this.tickInterval;
      // Which timer gets shifted depends on each car's driveMode, 0, 1 or 2. endTime is shifted
      // for every car.
      for (byte i = 0; i < this.carCount; i++) {
        switch (this.race.getCar(i).driveMode)
        {

          case 0:
            this.race.getCar(i).shakeDeadline += this.pauseDuration;
            break;
          case 1:
            this.race.getCar(i).jumpDeadline += this.pauseDuration;
            break;
          case 2:
            this.race.getCar(i).idleDeadline += this.pauseDuration;
            break;
        }
       
          this.race.getCar(i).endTime += this.pauseDuration;
      } 
    } else {
      GameCanvas.stopMusic();
      GameCanvas.playMusic((byte)1, GameCanvas.menuMidis[1]);
    } 
  }
  
  /**
   * pauseStart is the reference resumeGame subtracts from to find how long the pause lasted.
   */
  private void pauseGame() {
    this.pauseStart = System.currentTimeMillis();
    GameCanvas.stopMusic();
    this.race.pauseRace();
  }
  
  /**
   * Unloads any earlier overlay first, then centres the victory image on screen and saves the
   * score through game. It is reached only on 8→55.
   */
  private void showOverlay() {
    if (this.overlay != null) {
      this.overlay.unloadImage();
      this.overlay = null;
    } 
    this.overlay = new Sprite2(this.victPath, 1, 1);
    this.overlay.x = GameCanvas.centerX - this.overlay.frameWidth / 2;
    this.overlay.y = GameCanvas.centerY - this.overlay.frameHeight / 2;
    this.game.saveScore();
  }
  
  /**
   * Fixes the final rank, then either pays credits in mode 1 or decides whether the route is kept
   * in mode 0.
   */
  private void handleFinish() {
    this.race.updateRankTable();
    this.position = this.race.playerRank;
    if (this.cheatWin)
      this.position = 1; 
    this.showResult = false;
    if (this.gameMode == 1) {
      this.scoreBase = this.score;
      // Only the stored text "1", "2" or "3" counts as a previous best. Anything else leaves
      // bestPosition at -1.
      if (this.position <= 3) {
        byte bestPosition = -1;
        byte car = (byte)(this.game.selectedCarIndex % 3);
        String storedStr = this.game.gridText[this.game.routeIndex][car][1];
        if (storedStr.compareTo("1") == 0 || storedStr.compareTo("2") == 0 || storedStr.compareTo("3") == 0) {
          bestPosition = Byte.parseByte(storedStr);
        } 
        // The stored best is replaced only by a strictly better place.
        if (bestPosition == -1 || this.position < bestPosition)
          this.game.gridText[this.game.routeIndex][car][1] = String.valueOf(this.position);

        this.showResult = true;
        // Pays the full percent the first time, or the difference on an improvement. With a price
        // of 1000, a move from 3rd (200) to 1st (1000) adds 800, while repeating or worsening a
        // place adds nothing.
        int reward = Route.prices[this.route.levelIndex];
        int previousPrize = 0;
        if (bestPosition != -1)
          previousPrize = this.prizePercents[bestPosition - 1];
        // position is 1..3 here, so the index is 0..2.
        int prize = this.prizePercents[this.position-1];
        if (bestPosition != -1 && this.position < bestPosition) {
          int currentBonus = reward * prize / 100;
          int prevBonus = reward * previousPrize / 100;
          this.score += currentBonus - prevBonus;
        } else if (bestPosition == -1) {
          this.score += reward * prize / 100;
        } 
      } 
    } else {
      if (this.position == 1) {
        this.showResult = true;
      } else {
        // Losing in mode 0 restores the previous route before setRouteSetting applies it.
        this.game.routeIndex = this.game.previousRoute;
      } 
      game.setRouteSetting(this.game.routeIndex);
    } 
  }
  
  private void beginIntro() {
    startIntro();
  }
  
  /**
   * In mode 1, credits are committed first. Then route, race and the HUD are released and the
   * first background image becomes the results backdrop. releaseResources keeps any overlay here
   * because state is still 5.
   */
  private void startIntro() {
    if (this.gameMode == 1) {
      finishRace();
    }
    resetGame();
    this.overlay = new Sprite2(GameCanvas.backgroundImages[0],
      1, 1);
  }
  
  /**
   * Unloads the victory overlay and asks game to reset, marking the exit with menuIndex -1.
   */
  private void exitGame() {
    if (this.overlay != null) {
      this.overlay.unloadImage();
      this.overlay = null;
    }
    this.game.resetGame();
    this.menuIndex = -1;
  }
  
  /**
   * Quitting from pause still owns route and race, so it needs a full teardown. From the results
   * state only the overlay remains.
   */
  private void closeOverlay() {
    if (this.state == 0) {
      resetGame();
    } else if (this.overlay != null) {
      this.overlay.unloadImage();
      this.overlay = null;
    }
    this.menuIndex = -2;
  }
  
  /**
   * Requires route and race to be non-null. It stops music, releases both objects and then the HUD
   * sprites.
   */
  private void resetGame() {
    GameCanvas.stopMusic();
    this.route.release();
    this.route = null;
    this.race.release();
    this.race = null;
    releaseResources();
  }
  
  /**
   * The first call sets an end 4000 ms ahead. countdown is the whole seconds left, so 3500 ms
   * remaining gives 3. Once fewer than 1000 ms remain it reads 0 and racing (22) is requested.
   */
  private void updateCountdown() {
    if (this.countdown == -1L)
      this.countdownEnd = System.currentTimeMillis() + 4000L; 
    if (System.currentTimeMillis() < this.countdownEnd)
      this.countdown = (this.countdownEnd - System.currentTimeMillis()) / 1000L; 
    if (this.countdown <= 0L && this.state == 20)
      this.nextState = 22; 
  }
  
  /**
   * With the row 10000, 20000, 30000 and maxStage 2: stage 1 after 10000 ms, stage 2 after 20000
   * ms, and the finish (state 5) is requested after 30000 ms. Route sprite timers reset on each
   * advance and at the finish.
   */
  private void updateCarPositions() {
    if (this.state == 22) {
      // The stage < maxStage test keeps stage, and so the column read on this line, within
      // 0..maxStage. At most one stage advances per frame.
      if (this.race.getElapsedTime() > thresholds[this.carIndex][this.stage] && this.stage < maxStage) {
        this.stage = (byte)(this.stage + 1);
        this.route.resetSpriteTimers();
      } 
      if (this.race.getElapsedTime() > thresholds[this.carIndex][maxStage]) {
        this.route.resetSpriteTimers();
        this.nextState = 5;
      } 
    } 
  }
  
  /**
   * Integer order matters. For a speed of 150: 150*100/300 = 50, then 50*240/100 = 120, minus 30
   * gives 90. The needle maps speed modulo 50 onto 0..140, so speed 75 gives 25*100/50*140/100 =
   * 70. A random value from -5 to 0 jitters it.
   */
  private void updateGauges() {
    int speed = computeSpeed();
    int gaugeAngle = speed * 100 / 300 * 240 / 100;
    gaugeAngle -= 30;
    int needleAngle = this.race.getSpeed() % 50 * 100 / 50 * 140 / 100;
    if (speed == 300)
      needleAngle = 140; 
    needleAngle += Resources.nextInt(-5, 0);
    this.gauge.setAngle(gaugeAngle);
    this.needle.setAngle(needleAngle);
  }
  
  /**
   * The ceiling depends on car type, from 160 up to 220; an unlisted type gives 0. For speed 120
   * of a 240 maximum on type 2: 50% of 200 = 100. getTopSpeed must not return 0.
   */
  private int computeSpeed() {
    int topSpeed = 0;
    switch (this.game.carType) {
      case 0:
        topSpeed = 160;
        break;
      case 1:
        topSpeed = 180;
        break;
      case 2:
        topSpeed = 200;
        break;
      case 3:
        topSpeed = 220;
        break;
    } 
    // Integer division truncates, so 119 of 240 gives 49%, not 49.6%.
    int percentage = this.race.getSpeed() * 100 / this.race.player.getTopSpeed();
    return percentage * topSpeed / 100;
  }
  
  /**
   * While moving, the time past nextTick is carried over in tickAccumulator. With tickInterval 50
   * and tickAccumulator 130, pendingTicks becomes 2 and 30 carries over. A stopped car always has
   * a tick due and no pending ticks.
   */
  private void updateTicks() {
      if (this.race.getSpeed() > 0) {
        long currentTime = System.currentTimeMillis();
        if (currentTime <= this.nextTick) {
          tickDue = false;
          pendingTicks = 0;
        } else {
          tickDue = true;
          // Accumulated overrun is converted into whole ticks
          this.tickAccumulator = (int)(this.tickAccumulator + (currentTime - this.nextTick));
          if (this.tickAccumulator > this.tickInterval) {
            // The whole ticks go to pendingTicks and the remainder stays in tickAccumulator. An
            // overrun exactly equal to tickInterval falls to the else branch and is carried over
            // untouched.
            pendingTicks = (byte)(this.tickAccumulator / this.tickInterval);
            this.tickAccumulator -= this.tickInterval * pendingTicks;
          } else {
            pendingTicks = 0;
          } 
          // The next deadline counts from now, not from the old nextTick. The lateness is already
          // held in tickAccumulator.
          this.nextTick = System.currentTimeMillis() + this.tickInterval;
        } 
      } else {
        tickDue = true;
        pendingTicks = 0;
      } 
  }
  
  /**
   * Runs the update for the current state, then applies any requested state change. Exceptions are
   * printed and swallowed, so a failing frame does not end the game loop.
   */
  public final void runFrame() {
    try {
      switch (this.state) {
        case 20:
          // During the countdown the race only idles while the route, gauges and fade keep moving.
          this.tickCounter = (byte)(this.tickCounter - 1);
          if (this.tickCounter == 0)
            this.tickCounter = 3; 
          updateCountdown();
          this.route.tick();
          updateGauges();
          this.race.updateIdle();
          // fade climbs by 10 to maxFade 255 while running and falls back to minFade
          // when paused. It drives the glow colour.
          if (this.fade <= this.maxFade + 1)
            this.fade += 10; 
          if (this.fade > this.maxFade)
            this.fade = this.maxFade; 
          break;
        case 22:
          updateTicks();
          this.route.tick();
          updateCarPositions();
          this.race.update();
          updateGauges();
          if (this.fade <= this.maxFade + 1)
            this.fade += 10; 
          if (this.fade > this.maxFade)
            this.fade = this.maxFade; 
          // Rank is refreshed each racing frame so the HUD and handleFinish see the latest
          // position.
          this.race.updateRankTable();
          this.position = this.race.playerRank;
          break;
        // Paused: only the fade moves, stepping down by 10 to minFade.
        case 0:
        	if (this.fade >= this.minFade - 1)
              this.fade -= 10; 
            if (this.fade < this.minFade)
              this.fade = this.minFade; 
            break;
        // Finishing: the race keeps updating until the car stops, and only then does the fade
        // begin to fall.
        case 5:
          updateTicks();
          this.route.tick();
          this.race.update();
          updateGauges();
          if (this.race.getSpeed() <= 0) {
            if (this.fade >= this.minFade - 1)
              this.fade -= 10; 
            if (this.fade < this.minFade)
              this.fade = this.minFade; 
          } 
          break;
      } 
      if (this.state != this.nextState) {
          changeState(this.nextState);
      }
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("ERROR EN RUN GAME: ").append(e.getMessage()).toString());
      e.printStackTrace();
    } 
  }

  /**
   * render shares state with runFrame but reads it only after changeState has set ready.
   */
  public final void render(Graphics g) {

	if (!this.ready) {
      return;
    }
      g.setFont(BitmapFont.plainFont);
      switch (this.state) {
        case -1:
        case 20:
          renderTrack(g);
          renderGauges(g);
          if (this.countdown != -1L)
            renderCountdown(g, this.countdown); 
          break;
        case 8:
          ItemGroup.clearScreen(g);
          renderInfo(g);
          ItemGroup.drawLabel(g, Resources.softKeyButtons[0],
                  (byte)-1, -1, GameCanvas.okButton);
          break;
        case 55:
          ItemGroup.drawBackground(g);
          if (this.overlay != null)
            this.overlay.paint(g, this.overlay.x, this.overlay.y); 
          renderFinishBanner(g);
          break;
        // Paused: the track is drawn and then dimmed by stripes whose grey level is the current
        // fade value.
        case 0:
          renderTrack(g);
          renderGauges(g);
          ItemGroup.fillStripes(g,
            this.fade, this.fade, this.fade);
          // The pause buttons appear only once the fade has fully reached minFade.
          if (this.fade == this.minFade) {
              ItemGroup.drawLabel(g, Resources.softKeyButtons[1],
                  (byte)-1, GameCanvas.screenHeight, GameCanvas.okButton);
              ItemGroup.drawLabel(g, Resources.softKeyButtons[7],
                      (byte)1, GameCanvas.screenHeight, GameCanvas.backButton);
          }
          break;
        // Fade enters this state at 255, so stripes only appear once the car has stopped and
        // runFrame starts lowering it.
        case 5:
          renderTrack(g);
          renderGauges(g);
          if (this.fade < this.maxFade)
            ItemGroup.fillStripes(g, this.fade, this.fade, this.fade);
          ItemGroup.drawLabel(g, Resources.softKeyButtons[2],
                  (byte)-1, GameCanvas.screenHeight, GameCanvas.okButton);
          break;
        case 22:
          renderTrack(g);
          renderGauges(g);
     	 ItemGroup.drawLabel(g, Resources.softKeyButtons[2],
             (byte)-1, GameCanvas.screenHeight, GameCanvas.backButton);
          break;

      } 
  }
  
  /**
   * Draws a bar across the full width at menuTop, with the finish text centred on it and the back
   * label below.
   */
  private static void renderFinishBanner(Graphics g) {
    int cx = GameCanvas.centerX;
    int y = Resources.menuTop;
    int[] borderColor = { 150, 20, 20 };
    int[] fillColor = { 0, 0, 0 };
    byte[] textColor = { 0, 0, 0 };
    ItemGroup.drawGradientBar(g, GameCanvas.offsetX, y - GameCanvas.statusBarHeight / 2 - 1, GameCanvas.screenWidth, -1, (byte)4,(byte)0,
            true, true, borderColor, fillColor, textColor );
    GameCanvas.fontRenderer.drawPlainString(g, Resources.finishText, cx, y, -1);
    ItemGroup.drawLabel(g, Resources.softKeyButtons[7],
            (byte)-1, -1, GameCanvas.backButton);
  }
  
  /**
   * Panel image first, then the gauge and needle lines on top, then the digit HUD.
   */
  private void renderGauges(Graphics g) {
    this.gauge.paint(g);
    this.gauge.drawLine(g);
    this.needle.drawLine(g);
    renderHud(g);
  }
  
  /**
   * Draws the route's back layer, the time slider, the cars and the route's front layer, then
   * fills black from the horizon line to the bottom. The slider marks each stage limit and ends at
   * the last one: 10000 in mode 0, or 30000 in mode 1 with the row shown.
   */
  private void renderTrack(Graphics g) {
    if (this.route != null)
      this.route.drawBack(g); 
    int[] timePoints = null;
    if (this.gameMode != 0) {
      timePoints = new int[(thresholds[this.carIndex]).length];
      for (byte i = 0; i < (thresholds[this.carIndex]).length; i++)
        timePoints[i] = thresholds[this.carIndex][i]; 
    } else {
      timePoints = new int[1];
      timePoints[0] = thresholds[this.carIndex][0];
    } 
    ItemGroup.drawSlider(g, sliderX, sliderEnd, sliderY, timePoints, timePoints[timePoints.length - 1], this.race.getElapsedTime());
    if (this.race != null)
      this.race.paint(g); 
    if (this.route != null)
      this.route.drawFront(g);
    // The previous colour is restored so later drawing is unaffected by the black fill.
    int oldColor = g.getColor();
    g.setColor(0);
    g.fillRect(GameCanvas.offsetX, 
    		   RoadRenderer.horizonY,  GameCanvas.screenWidth, 
    		   GameCanvas.screenHeight - RoadRenderer.horizonY);
    g.setColor(oldColor);
  }
  
  /**
   * Splits seconds into tens and units and draws both with digit item 0. Nothing is drawn when
   * units is 4 or more, and 2 seconds shows as 0 and 2.
   */
  private void renderCountdown(Graphics g, long seconds) {
    int tensX = this.countdownPositions[0][0];
    int tensY = this.countdownPositions[0][1];
    int unitsX = this.countdownPositions[1][0];
    int unitsY = this.countdownPositions[1][1];
    byte tens = (byte)(int)(seconds / 10L);
    byte units = (byte)(int)(seconds % 10L);
    if (units < 4) {
      if (tens >= 0 && tens < 10) {
        this.digits.setDigit((byte)0, tens);
        this.digits.drawDigit(g, tensX, tensY, (byte)0);
      } 
      if (units >= 0 && units < 10) {
        this.digits.setDigit((byte)0, units);
        this.digits.drawDigit(g, unitsX, unitsY, (byte)0);
      } 
    } 
  }
  
  
  /**
   * Maps car ids 0..17 to one of seven levelNames entries. For example, id 12 gives entry 2, and
   * an id outside the cases returns an empty string.
   */
  public static String getCarBrand(byte id) {
	    String carBrand = "";
	    switch (id)
	    {
	    case 0:
	    case 5:
	    case 9:
	    case 16:
	      carBrand = Resources.levelNames[0];
	      break;
	    case 1:
	    case 4:
	    case 6:
	    case 10:
	    case 17:
	      carBrand = Resources.levelNames[1];
	      break;
	    case 2:
	    case 12:
	      carBrand = Resources.levelNames[2];
	      break;
	    case 3:
	    case 15:
	      carBrand = Resources.levelNames[3];
	      break;
	    case 7:
	    case 13:
	      carBrand = Resources.levelNames[4];
	      break;
	    case 8:
	      carBrand = Resources.levelNames[5];
	      break;
	    case 11:
	    case 14:
	      carBrand = Resources.levelNames[6];
	    }
	    

	    return carBrand;
	    
	  }
  
  
  /**
   * Draws "stage / stages" at the lap position, a three-digit speed on the panel, and "rank /
   * field size" beside the flag, using the layout from initHud.
   */
  private void renderHud(Graphics g) {
    int lapLabelX = this.hudPositions[0][0];
    int lapLabelY = this.hudPositions[0][1];
    int lapX = this.hudPositions[1][0];
    int lapY = this.hudPositions[1][1];
    int lapBarX = this.hudPositions[2][0];
    int lapBarY = this.hudPositions[2][1];
    int speedX = this.hudPositions[3][0];
    int speedY = this.hudPositions[3][1];
    int flagX = this.hudPositions[4][0];
    int flagY = this.hudPositions[4][1];
    int rankX = this.hudPositions[5][0];
    int rankY = this.hudPositions[5][1];
    int rankBarX = this.hudPositions[6][0];
    int rankBarY = this.hudPositions[6][1];
    this.digits.drawDigit(g, lapLabelX, lapLabelY, (byte)2);
    // Shown 1-based, so maxStage 2 displays as 3. While finishing, the stage digit shows the final
    // stage.
    byte maxStageD = (byte)(maxStage + 1);
    byte stageD = 0;
    if (this.state == 5) {
      stageD = (byte)(maxStage + 1);
    } else {
      stageD = (byte)(this.stage + 1);
    } 
    this.digits.setDigit((byte)1, stageD);
    this.digits.drawDigit(g, lapX, lapY, (byte)1);
    this.digits.setDigit((byte)1, maxStageD);
    this.digits.drawDigit(g, lapX + this.digits.getDigitWidth((byte)1) * 2, lapY, (byte)1);
    this.digits.drawDigit(g, lapBarX, lapBarY, (byte)3);
    int speed = computeSpeed();
    // The speed is split into hundreds, tens and ones. 220 shows as 2, 2, 0. Negative digits are
    // clamped to 0.
    byte ones = (byte)(speed % 10);
    byte tens = (byte)(speed % 100 / 10);
    byte hundreds = (byte)(speed / 100);
    if (hundreds < 0)
      hundreds = 0; 
    if (tens < 0)
      tens = 0; 
    if (ones < 0)
      ones = 0; 
    
    this.digits.setDigit((byte)0, hundreds);
    this.digits.drawDigit(g, speedX, speedY, (byte)0);
    this.digits.setDigit((byte)0, tens);
    this.digits.drawDigit(g, speedX + this.digits.getDigitWidth((byte)0), speedY, (byte)0);
    this.digits.setDigit((byte)0, ones);
    this.digits.drawDigit(g, speedX + this.digits.getDigitWidth((byte)0) * 2, speedY, (byte)0);
    
    this.digits.drawDigit(g, flagX, flagY, (byte)4);
    
    // A negative rank is shown as last place, which is carCount + 1.
    byte playerPos = this.position;
    if (playerPos < 0)
      playerPos = (byte)(this.carCount + 1); 
    this.digits.setDigit((byte)1, playerPos);
    this.digits.drawDigit(g, rankX, rankY, (byte)1);
    this.digits.setDigit((byte)1, (byte)(this.carCount + 1));
    this.digits.drawDigit(g, rankX + this.digits.getDigitWidth((byte)1) * 2, rankY, (byte)1);
    this.digits.drawDigit(g, rankBarX, rankBarY, (byte)3);
  }
  
  /**
   * Draws the results screen over the overlay image. Mode 1 lists position, a progress heading,
   * the reward when a top-three place was earned, and total credits. Mode 0 names the route's city
   * with a win or loss line.
   */
  private void renderInfo(Graphics g) {
    int y = Resources.menuTop;
    if (this.overlay != null)
      this.overlay.paint(g, GameCanvas.offsetX, GameCanvas.offsetY); 
    String line1 = "";
    String line2 = "";
    if (this.gameMode == 1) {
      line1 = new StringBuffer().append(Resources.positionLabel).append(": ").append(" ").append(this.position).toString();
      line2 = new StringBuffer().append(Resources.progressHeader).append(":").toString();
    } else if (this.gameMode == 0) {
      line2 = new StringBuffer().append(Resources.travelLabel).append(" ").append(Resources.cityNames[this.game.routeIndex]).toString();
      if (this.showResult) {
        line1 = Resources.finishText;
      } else {
        line1 = Resources.extraLabel16;
      } 
    } 
    GameCanvas.fontRenderer.drawPlainString(g, line1, GameCanvas.centerX, y, -1);
    GameCanvas.fontRenderer.drawPlainString(g, line2, GameCanvas.centerX, 
                                y + Resources.itemSpacing, -1);
    // The credits line moves down to three status-bar heights when the reward line takes the
    // second slot, and stays at two otherwise.
    if (this.gameMode == 1) {
      int count = 0;
      if (this.showResult) {
        count = 3;
        GameCanvas.fontRenderer.drawPlainString(g, new StringBuffer().append(Resources.rewardLabel).append(": ").append(this.score - this.scoreBase).toString(), GameCanvas.centerX, y + Resources.itemSpacing + GameCanvas.statusBarHeight * 2, -1);
        
      } else {
        count = 2;
      } 
      GameCanvas.fontRenderer.drawPlainString(g, new StringBuffer().append(Resources.creditsLabel).append(": ").append(this.score).toString(), GameCanvas.centerX, y + Resources.itemSpacing + GameCanvas.statusBarHeight * count, -1);
    } 
  }
}

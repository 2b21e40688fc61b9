/*
 * Holds static label and price tables for the menus and builds one level's track for a
 * TrackRenderer. initLabels fills the label tables from Constants and GameScreen and must run
 * before they are read. Each instance creates its renderer from the boundaries array; buildRoads
 * repeats six segment templates once per boundary, shifted down by the first boundary, then passes
 * the layout, row pattern, segments, weather and stripe colours to the renderer. The remaining
 * instance methods forward to the renderer until release drops it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mapeador de Aplicacion de Pista  RoadScene
 */
public final class RoadScene
{
  private TrackRenderer renderer  = null;

  public byte level = 0; //Nivel en el que se aplica la pista

  /**
   * Three page labels per city, filled by initLabels.
   */
  public static String pageNames[][] = new String[ Constants.cities.length][3];

  public static final String rowLabels[][] = new String[18][3]; //Nombres por fila


  public static String cityMapPath[] ={"/mapaCity"};
  public static String cityNames[][] =new String[1][Constants.cities.length];


  public static final String cityDetails[][] = new String[Constants.cities.length][2];


  public static final int costs[] = { //Tabla de precios seg?n nivel
  10, 20,  50,  20,  40, 100,  20,  40, 100,  40,  80, 200,  40,  80, 200,
  80, 160, 400
  };

  public static byte roadCount = 18; //Cantidad de ciudades que existiran

  public static final boolean enabledFlags[] = { //Indica si una ciudad es visible o no
  false, false, true, true, true, false
  };

  private byte copies  = 0; //Numero de copias en que se dibujara el tramo
  private int  offsetY = 0;

  public static void initLabels()
  {
    // Eighteen rows always get row labels, but page labels only for the first cities.length rows;
    // page numbers run index*3+j+1, so row 2, column 1 is page 8.
    for (byte index = 0; index < 18; ++index)
    {
     if(index<Constants.cities.length)
      for(byte j = 0; j < 3; ++j)
    	  pageNames[index][j] = Constants.pageLabel+" "+((byte)((index*3)+j)+1);
      // GameScreen.slotCosts must hold at least 18 entries, and level 4 swaps the order of the
      // price and level words.
      rowLabels[index][0]   = RaceGame.getCarName(index);
      rowLabels[index][1]   = Constants.rankLabel + ": 3";
    if(GameScreen.currentLevel==4)
      rowLabels[index][2]   = Constants.levelLabel +" "+ Constants.priceLabel + ": " + GameScreen.slotCosts[index];
    else
      rowLabels[index][2]   = Constants.priceLabel +" "+ Constants.levelLabel + ": " + GameScreen.slotCosts[index];
    }
    for (byte index = 0; index < Constants.cities.length; ++index){
      cityNames[0][index]  = Constants.cities[index];
      // Cities 0 and 1 get category 0, cities 2 and 3 category 1, city 4 category 2, and every
      // later city category 3.
      int level=0;
      if(index==0||index==1)level=0;
      else if(index==2||index==3)level=1;
      else if(index==4)level=2;
      else level=3;
      	cityDetails[index][0] = Constants.categoryNames[level];
      	cityDetails[index][1] =  Constants.priceLabel+" "+Constants.levelLabel+": "+GameScreen.roadCosts[index];

    }
  }
  /**
   * boundaries must have at least one element: its length sets how many times each segment is
   * repeated and its first value sets the vertical shift between copies.
   */
  public RoadScene(byte level, RaceGame theRaceGame, int boundaries[])
  {
    renderer = new TrackRenderer(theRaceGame, boundaries);
    this.level = level;
    this.copies  = (byte)boundaries.length;
    this.offsetY = boundaries[0];
  }
  public final void release(){
    renderer.release();
    renderer = null;
  }

  public final void applyLevel()
  {
    renderer.tryPhase(Constants.levelCodes[level]);
  }

  public final void buildRoads()
  {
    byte index = level;
    // Levels beyond the last layout are mapped back with level modulo the layout count plus
    // roadCount - 1 - layouts.length - 2.
    if (level > Constants.layouts.length - 1)
    {
      byte rows = (byte)(roadCount - 1 - Constants.layouts.length);
      index = (byte)(level % Constants.layouts.length + (rows - 2));
    }
    int[][] algorithm   = Constants.layouts[index];
    // Row patterns cycle every three levels, while the three colour tables are indexed by level
    // directly.
    int[][] columns     = Constants.rowPatterns[level % 3];
    int[][] ramp        = Constants.segA[0];
    int[][] haul        = Constants.segB[0];
    int[][] turn        = Constants.segC[0];
    int[][] trans       = Constants.segD[0];
    int[][] hill        = Constants.segE[0];
    int[][] bend        = Constants.segF[0];
    int[]   colorOne   =  Constants.colorsA[level];
    int[]   colorTwo   =  Constants.colorsB[level];
    int[]   colorThree =  Constants.colorsC[level];
    int[][][] bundle  = {ramp, haul, turn, trans, hill, bend};
    int[][][] live    = new int[bundle.length][][];

    for (byte i = 0; i < bundle.length; ++i){
      live[i] = new int[bundle[i].length][bundle[i][0].length];
    }

    for (byte i = 0; i < bundle.length; ++i)
    {
      int[][] source = bundle[i];
      // Room for copies repetitions of the template plus one closing row.
      int[][] piece  = new int[source.length * copies + 1][source[0].length];

      for (byte t = 0; t < copies; ++t)
      {
        for (byte j = 0; j < source.length; ++j)
        {
          for (byte q = 0; q < piece[0].length; ++q)
          {
            byte addr = (byte)(j + source.length * t);
            int  step = 0;
            // Only columns 0 and 1 move: copy t is shifted by t*offsetY. With a four-row template,
            // three copies and offsetY 50, piece has 13 rows and row 5 is template row 1 plus 50.
            if (q < 2) step = t * offsetY;
            piece[addr][q] = source[j][q] + step;
            // True only on the last row of the last copy; the closing row repeats template row 0
            // one shift further down, 150 in that example, so the tiled path ends where a next
            // copy would begin.
            if (addr == piece.length - 2){
              if (q < 2) step = (t + 1) * offsetY;
              piece[piece.length - 1][q] = source[0][q] + step;
            }
          }
        }
      }
      live[i] = piece;
    }
    // Snow and rain never both apply; levels 15 and 3 get snow, levels 0, 6, 10 and 13 rain, and
    // any other level neither.
    if (level == 15 || level == 3) renderer.enableSnow();
    else
      if (level == 0 || level == 6 || level == 10|| level == 13) renderer.enableRain();
    renderer.loadTrack(algorithm, columns, live);
    renderer.setStripeColors(colorOne, colorTwo, colorThree);
  }

  public final int getX(byte spot){
    return renderer.getSpriteY(spot);
  }
  public final int getY(byte spot){
    return renderer.getSpriteX(spot);
  }
  public final int getWidth(byte tile){
    return renderer.getSpriteScale(tile);
  }
  public final boolean isVisible(byte tile){
    return renderer.isHidden(tile);
  }
  public final void setPoint(byte tile, int px, int py){
    renderer.setTarget(tile, px, py);
  }
  public final void setValue(byte tile, int status){
    renderer.setTargetPercent(tile, status);
  }
  public final int getCount(byte tile){
    return renderer.getTargetX(tile);
  }
  public final void setCount(byte tile, int total){
    renderer.addTargetPercent(tile, total);
  }
  public final void reset(){
    renderer.updateFrame();
  }
  public final void paintFront(Graphics graphics){
    renderer.drawBars(graphics);
  }
  public final void paintBack(Graphics graphics){
    renderer.render(graphics);
  }
}

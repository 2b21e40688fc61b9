import java.io.InputStream;
import java.util.Random;

public final class Constants {

   /**
    * Shared by the constructor, loadStrings and loadMenuTexts. loadMenuTexts reads only through
    * this field, so it must be called while a loaded table is in place.
    */
   private static TextTable reader;
   public static String[] values;
   public static String[] labels;
   public static String[] extras;
   public static String gameTitle;
   /**
    * The static initializer sizes this and the other text arrays below, and loadMenuTexts fills
    * them in that order from consecutive table lines. Changing any array length moves every line
    * read after it.
    */
   public static String[] optionsMenuMain;
   public static String[] helpItems;
   public static String configTitle;
   public static String[] optionsMenuConfig;
   public static String soundTitle;
   public static String[] optionsConfigSound;
   public static String difficultyTitle;
   public static String[] optionsConfigDif;
   public static String[] optionsMenuJuego;
   public static String partidaTitle;
   public static String[] optionsMenuPartida;
   public static String[] btnSoftKey;
   public static String exitPrompt;
   public static String loadingText;
   public static String websiteUrl;
   public static String unlockedLabel;
   public static String progressHeader;
   public static String creditsLabel;
   public static String positionLabel;
   public static String travelLabel;
   public static String carsTitle;
   public static String roadLabel;
   public static String lapsLabel;
   public static String levelWord;
   public static String priceWord;
   public static String finishText;
   public static String labelT;
   public static String rewardLabel;
   public static String profileLabel;
   public static String newProfileLabel;
   public static String deleteProfileLabel;
   public static String confirmLabel;
   public static String fullProfileLabel;
   public static String emptyLabel;
   public static String containsProfileLabel;
   public static String emptyNameLabel;
   public static String rankingMenuLabel;
   public static String scoreLabel;
   public static String nameLabel;
   public static String noExistLabel;
   public static String[] menuRanking;
   public static String[] menuInitProfile;
   public static String[] menuDelete;
   public static String[] nameCity;
   public static String[] appearanceCar;
   public static String[] nameCar;
   public static String[] levelNames;
   public static String[] zoneCity;
   public static String[] welcomeText;
   public static String[] helpText;
   public static String[] aboutText;
   /**
    * Assigned by initConstants; no other shown method writes them.
    */
   public static int menuTop;
   public static int menuTopPercent;
   public static int titleHeightPercent;
   public static int titleHeight;
   public static int topMarginPercent;
   public static int itemSpacing;
   public static int titleTopPercent;
   public static int itemSizePercent;
   public static int listMinPercent;
   public static int buttonAreaHeightPercent;
   public static int labelMarginPercent;
   public static int bottomMarginPercent;
   public static int loadingBarWidthPercent;
   public static int buttonTopPercent;
   public static int loadingBarOffsetPercent;
   /**
    * The prop and scenery paths below are only read by the static initializer to build
    * sceneObjects.
    */
   private static String[] arbolPath;
   private static String neumaticosPath;
   private static String molinoPath;
   private static String piedraPath;
   private static String[] panelPath;
   private static String plantasPath;
   private static String[] bosquePath;
   private static String[] ciudadDiaPath;
   private static String[] llanurasPath;
   private static String[] nievePath;
   private static String[] mountainPath;
   private static String[] arabePath;
   private static String[] desiertoPath;
   /**
    * 18 rows, one per index shared with skyColors, roadColors and fogColors, which also have 18
    * rows. In every row entries 0 to 3 are a mix of prop paths, entry 4 is the panel path, entry 5
    * the plants path and entry 6 an "esc_" scenery path.
    */
   public static final String[][] sceneObjects;
   /**
    * 11 rows of int triples; within each row the first value rises, the second stays between -20
    * and 20 and the third is positive.
    */
   public static final int[][][] roadSegments;
   public static final int[][][] hillSegments;
   /**
    * Each of these tables has a single outer row. Bridge, tunnel and overpass entries hold five
    * ints whose first is below their second; train and start entries hold six ints, and finish
    * entries five.
    */
   public static int[][][] bridgeSpawns;
   public static int[][][] tunnelSpawns;
   public static int[][][] overpassSpawns;
   public static int[][][] trainSpawns;
   public static int[][][] startZones;
   public static int[][][] finishZones;
   /**
    * 18 rows of nine ints, each between 0 and 255; the middle three are 0, 0, 0 or 0, 0, 1.
    */
   public static final int[][] skyColors;
   public static final int[][] roadColors;
   public static final int[][] fogColors;
   /**
    * Seeded once in the static initializer and used only by randomBetween.
    */
   private static Random random;

   public Constants(String name) {
      super();
      reader = null;
      reader = new TextTable();
      String path;
      // A null name falls back to the shared table; for example, the name "en" selects "/en.txt".
      if (name != null) {
         path = "/" + name + ".txt";
      } else {
         path = "/unicode.txt";
      }

      InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
      // loadMenuTexts must run after this load, since it reads every line through reader.
      reader.load(null, resourceAsStream, 1800, 131);
      // The text arrays it writes into already exist, because the static initializer runs before
      // any constructor.
      loadMenuTexts();
      // Releases the table once every needed line has been copied into the static fields.
      reader = null;
   }

   public static byte loadStrings(InputStream stream) {
      reader = new TextTable();
      // Reads into the same shared reader field as the constructor, so the two loads must not
      // overlap.
      reader.load(null, stream, 150, 22);
      int index = 0;
      int pos = 0;
      int length;
      // buffers[0] is never created; the loop below copies lines from 1 up to count - 1.
      StringBuffer[] buffers = new StringBuffer[length = reader.count];

      int section;
      for (section = 1; section < length; ++section) {
         buffers[section] = new StringBuffer();
         buffers[section].append(reader.getLine(section));
      }

      section = 0;
      int digitPos = 0;
      int counter = 0;

      // line 2 holds "<entries>,<columns>"
      String countText;
      for (countText = ""; buffers[2].charAt(digitPos) != 44; ++digitPos) {
         countText = countText + buffers[2].charAt(digitPos);
      }

      // Steps over the comma, so the column text starts at the next character; in the "12,3"
      // example digitPos moves from 2 to 3.
      ++digitPos;
      byte valueCount;
      // The count is narrowed to a byte, so it must stay below 128; a larger count wraps negative
      // and the array creation throws.
      values = new String[valueCount = (byte)Integer.parseInt(countText)];
      labels = new String[valueCount];
      extras = new String[valueCount];
      String colsText = "";

      for (; digitPos < buffers[2].length(); ++digitPos) {
         colsText = colsText + buffers[2].charAt(digitPos);
      }

      // Every character after the comma is taken as the column count, so trailing spaces would
      // make parseInt throw.
      byte columns = (byte)Integer.parseInt(colsText);

      for (int group = 0; group < values.length; ++group) {
         for (int col = 0; col < columns; ++col) {
            byte bufferIndex = (byte)(group * columns + col + 3);
            System.out.println("Data[" + bufferIndex + "]: " + buffers[bufferIndex].toString());
            // Columns past index 2 are printed but not stored, and with fewer than three columns
            // the extras entries stay null.
            if (col == 0) {
               labels[group] = buffers[bufferIndex].toString();
            } else if (col == 1) {
               values[group] = buffers[bufferIndex].toString();
            } else if (col == 2) {
               extras[group] = buffers[bufferIndex].toString();
            }
         }
      }

      reader = null;
      // The count returned is the length of each of the three arrays.
      return valueCount;
   }

   /**
    * Sets fixed values. menuTop and titleHeight are not assigned here and keep whatever value
    * they already hold.
    */
   public static void initConstants() {
      menuTopPercent = 6;
      titleHeightPercent = 5;
      topMarginPercent = 4;
      itemSpacing = 26;
      titleTopPercent = 10;
      itemSizePercent = 5;
      listMinPercent = 10;
      buttonAreaHeightPercent = 21;
      buttonTopPercent = 52;
      loadingBarOffsetPercent = 45;
      labelMarginPercent = 1;
      bottomMarginPercent = 82;
      loadingBarWidthPercent = 83;
   }

   private static void loadMenuTexts() {
      int index = 2;
      int count = 0;
      gameTitle = reader.getLine(2);
      for(int item = 0; item < optionsMenuMain.length; ++item) {
         optionsMenuMain[item] = reader.getLine(++index);
         System.out.println("OptionsMenuMain[" + item + "] > " + optionsMenuMain[item]);
      }

      ++index;
      for(int item = 0; item < helpItems.length; ++item) {
         helpItems[item] = reader.getLine(++index);
      }

      ++index;
      for(int item = 0; item < optionsMenuJuego.length; ++item) {
         optionsMenuJuego[item] = reader.getLine(++index);
         System.out.println("OptionsMenuJuego[" + item + "] > " + optionsMenuJuego[item]);
      }

      ++index;
      configTitle = reader.getLine(index);

      for(int item = 0; item < optionsMenuConfig.length; ++item) {
         optionsMenuConfig[item] = reader.getLine(++index);
         System.out.println("OptionsMenuConfig[" + item + "] > " + optionsMenuConfig[item]);
      }

      ++index;
      soundTitle = reader.getLine(index);

      for(int item = 0; item < optionsConfigSound.length; ++item) {
         optionsConfigSound[item] = reader.getLine(++index);
         System.out.println("OptionsConfigSound[" + item + "] > " + optionsConfigSound[item]);
      }

      ++index;
      difficultyTitle = reader.getLine(index);

      for(int item = 0; item < optionsConfigDif.length; ++item) {
         optionsConfigDif[item] = reader.getLine(++index);
         System.out.println("OptionsConfigDif[" + item + "] > " + optionsConfigDif[item]);
      }

      ++index;
      partidaTitle = reader.getLine(index);

      for(int item = 0; item < optionsMenuPartida.length; ++item) {
         optionsMenuPartida[item] = reader.getLine(++index);
         System.out.println("OptionsMenuPartida[" + item + "] > " + optionsMenuPartida[item]);
      }

      for(int item = 0; item < btnSoftKey.length; ++item) {
         btnSoftKey[item] = reader.getLine(++index);
         System.out.println("BtnSoftKey[" + item + "] > " + btnSoftKey[item]);
      }

      ++index;
      exitPrompt = reader.getLine(index);
      ++index;
      loadingText = reader.getLine(index);
      ++index;
      websiteUrl = reader.getLine(index);
      ++index;
      ++index;
      profileLabel = reader.getLine(index);
      System.out.println("C_PROFILE > " + profileLabel);
      ++index;
      newProfileLabel = reader.getLine(index);
      System.out.println("C_NEW_PROFILE > " + newProfileLabel);
      ++index;
      deleteProfileLabel = reader.getLine(index);
      System.out.println("C_DELETE_PROFILE > " + deleteProfileLabel);
      ++index;
      confirmLabel = reader.getLine(index);
      System.out.println("C_CONFIRM > " + confirmLabel);
      ++index;
      fullProfileLabel = reader.getLine(index);
      System.out.println("C_FULL_PROFILE > " + fullProfileLabel);
      ++index;
      emptyLabel = reader.getLine(index);
      System.out.println("C_EMPTY > " + emptyLabel);
      ++index;
      containsProfileLabel = reader.getLine(index);
      System.out.println("C_IS_CONTAINS_PROFILE > " + containsProfileLabel);
      ++index;
      emptyNameLabel = reader.getLine(index);
      System.out.println("C_IS_EMPTY_NAME > " + emptyNameLabel);
      ++index;
      rankingMenuLabel = reader.getLine(index);
      System.out.println("C_MENU_RANKING > " + rankingMenuLabel);
      ++index;
      scoreLabel = reader.getLine(index);
      System.out.println("C_SCORE > " + scoreLabel);
      ++index;
      nameLabel = reader.getLine(index);
      System.out.println("C_NAME > " + nameLabel);
      ++index;
      noExistLabel = reader.getLine(index);
      System.out.println("C_NO_EXISTE > " + noExistLabel);

      for(int item = 0; item < menuRanking.length; ++item) {
         menuRanking[item] = reader.getLine(++index);
         System.out.println("T_MENU_RANKING[" + item + "] > " + menuRanking[item]);
      }

      for(int item = 0; item < menuInitProfile.length; ++item) {
         menuInitProfile[item] = reader.getLine(++index);
         System.out.println("T_MENU_INIT_PROFILE[" + item + "] > " + menuInitProfile[item]);
      }

      for(int item = 0; item < menuDelete.length; ++item) {
         menuDelete[item] = reader.getLine(++index);
         System.out.println("T_MENU_DELETE[" + item + "] > " + menuDelete[item]);
      }

      ++index;
      unlockedLabel = reader.getLine(index);
      ++index;
      ++index;
      progressHeader = reader.getLine(index);
      ++index;
      creditsLabel = reader.getLine(index);
      ++index;
      positionLabel = reader.getLine(index);
      ++index;
      ++index;
      ++index;
      travelLabel = reader.getLine(index);
      ++index;
      carsTitle = reader.getLine(index);
      ++index;
      ++index;
      roadLabel = reader.getLine(index);
      ++index;
      lapsLabel = reader.getLine(index);
      ++index;
      levelWord = reader.getLine(index);
      ++index;
      priceWord = reader.getLine(index);
      ++index;
      finishText = reader.getLine(index);
      ++index;
      labelT = reader.getLine(index);
      ++index;
      rewardLabel = reader.getLine(index);

      for(int item = 0; item < nameCity.length; ++item) {
         nameCity[item] = reader.getLine(++index);
         System.out.println("NameCity[" + item + "] > " + nameCity[item]);
      }

      for(int item = 0; item < appearanceCar.length; ++item) {
         appearanceCar[item] = reader.getLine(++index);
         System.out.println("AparienciaCar[" + item + "] > " + appearanceCar[item]);
      }

      for(int item = 0; item < nameCar.length; ++item) {
         nameCar[item] = reader.getLine(++index);
         System.out.println("NameCar[" + item + "] > " + nameCar[item]);
      }

      for(int item = 0; item < levelNames.length; ++item) {
         levelNames[item] = reader.getLine(++index);
         System.out.println("LEVEL[" + item + "] > " + levelNames[item]);
      }

      for(int item = 0; item < zoneCity.length; ++item) {
         zoneCity[item] = reader.getLine(++index);
         System.out.println("ZonaCity[" + item + "] > " + zoneCity[item]);
      }

      for(int item = 0; item < welcomeText.length; ++item) {
         welcomeText[item] = reader.getLine(++index);
         System.out.println("TextoBienvenida[" + item + "] > " + welcomeText[item]);
      }

      for(int item = 0; item < helpText.length; ++item) {
         helpText[item] = reader.getLine(++index);
         System.out.println("TextoAyuda[" + item + "] > " + helpText[item]);
      }

      for(int item = 0; item < aboutText.length; ++item) {
         aboutText[item] = reader.getLine(++index);
         System.out.println("TextoAbout > " + aboutText[item]);
      }

      ++index;
      // the joined text is built but not kept
      new StringBuffer().append(reader.getLine(index)).append(reader.getLine(index + 1)).toString();
   }

   /**
    * Returns a value from min to max, both ends included. For example, min 3 and max 5 gives 3 +
    * abs(n % 3), which is 3, 4 or 5. max must not be below min, and max one below min divides by
    * zero.
    */
   public static final int randomBetween(int min, int max) {
      // Math.abs is needed because nextInt can be negative and Java's remainder keeps the sign of
      // the dividend. For example, with min 3 and max 5, a draw of -7 gives -7 % 3 = -1, abs 1,
      // result 4. Because the remainder is always smaller in size than the range, abs never
      // overflows.
      return min + Math.abs(random.nextInt() % (max - min + 1));
   }

   static {
      int[] glyphWidths = {3, 6, 5, 5, 6, 5, 5, 6, 6, 3, 5, 6, 4, 7, 6, 6, 6, 5, 6, 6, 5, 6, 4, 5, 6, 7, 4, 6, 4, 4, 3, 6, 6,
            3, 3, 2, 3, 2, 5, 6, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5};
      optionsMenuMain = new String[4];
      helpItems = new String[3];
      optionsMenuConfig = new String[3];
      optionsConfigSound = new String[2];
      optionsConfigDif = new String[3];
      optionsMenuJuego = new String[4];
      optionsMenuPartida = new String[2];
      btnSoftKey = new String[11];
      menuRanking = new String[2];
      menuInitProfile = new String[3];
      menuDelete = new String[2];
      nameCity = new String[6];
      appearanceCar = new String[4];
      nameCar = new String[4];
      levelNames = new String[7];
      zoneCity = new String[4];
      welcomeText = new String[8];
      helpText = new String[10];
      aboutText = new String[5];
      // Each path field is assigned before sceneObjects is built below, because the row
      // initializers read them in textual order.
      String[] pathArray = new String[]{"/obj_arbol1"};
      arbolPath = pathArray;
      neumaticosPath = "/obj_neumaticos";
      molinoPath = "/obj_molino";
      piedraPath = "/obj_piedra1";
      pathArray = new String[]{"/obj_hyundai_panel1"};
      panelPath = pathArray;
      plantasPath = "/obj_plantas";
      pathArray = new String[]{"/esc_bosque2"};
      bosquePath = pathArray;
      pathArray = new String[]{"/esc_ciudad_dia2"};
      ciudadDiaPath = pathArray;
      pathArray = new String[]{"/esc_llanuras"};
      llanurasPath = pathArray;
      pathArray = new String[]{"/esc_nieve"};
      nievePath = pathArray;
      pathArray = new String[]{"/esc_mountain2"};
      mountainPath = pathArray;
      pathArray = new String[]{"/esc_arabe1"};
      arabePath = pathArray;
      pathArray = new String[]{"/esc_desierto2"};
      desiertoPath = pathArray;
      sceneObjects = new String[][]{
    		  {arbolPath[0], piedraPath, arbolPath[0], neumaticosPath, panelPath[0], plantasPath, bosquePath[0]}, 
    		  {piedraPath, molinoPath, neumaticosPath, arbolPath[0], panelPath[0], plantasPath, ciudadDiaPath[0]}, 
              {piedraPath, arbolPath[0], neumaticosPath, molinoPath, panelPath[0], plantasPath, llanurasPath[0]}, 
              {neumaticosPath, piedraPath, molinoPath, arbolPath[0], panelPath[0], plantasPath, nievePath[0]}, 
              {piedraPath, arbolPath[0], piedraPath, piedraPath, panelPath[0], plantasPath, ciudadDiaPath[0]}, 
              {arbolPath[0], molinoPath, piedraPath, neumaticosPath, panelPath[0], plantasPath, bosquePath[0]}, 
              {piedraPath, neumaticosPath, arbolPath[0], piedraPath, panelPath[0], plantasPath, ciudadDiaPath[0]}, 
              {molinoPath, piedraPath, arbolPath[0], neumaticosPath, panelPath[0], plantasPath, mountainPath[0]}, 
              {neumaticosPath, molinoPath, piedraPath, arbolPath[0], panelPath[0], plantasPath, arabePath[0]}, 
              {arbolPath[0], piedraPath, arbolPath[0], neumaticosPath, panelPath[0], plantasPath, bosquePath[0]}, 
              {arbolPath[0], piedraPath, molinoPath, neumaticosPath, panelPath[0], plantasPath, ciudadDiaPath[0]}, 
              {molinoPath, neumaticosPath, piedraPath, arbolPath[0], panelPath[0], plantasPath, desiertoPath[0]}, 
              {molinoPath, piedraPath, neumaticosPath, arbolPath[0], panelPath[0], plantasPath, llanurasPath[0]}, 
              {molinoPath, arbolPath[0], piedraPath, neumaticosPath, panelPath[0], plantasPath, mountainPath[0]}, 
              {arbolPath[0], neumaticosPath, piedraPath, molinoPath, panelPath[0], plantasPath, desiertoPath[0]}, 
              {molinoPath, piedraPath, arbolPath[0], neumaticosPath, panelPath[0], plantasPath, nievePath[0]}, 
              {molinoPath, piedraPath, arbolPath[0], neumaticosPath, panelPath[0], plantasPath, bosquePath[0]}, 
              {neumaticosPath, arbolPath[0], molinoPath, piedraPath, panelPath[0], plantasPath, ciudadDiaPath[0]}
              };
      // Row count (11) differs from the 18 rows of the scene and color tables, so these rows are
      // indexed separately from them.
      roadSegments = new int[][][]{
    		  {{500, -20, 200}, {800, 20, 200}, {2500, -7, 600}, {3500, -5, 400}, {4500, 15, 300}, {5500, -14, 200}, {6000, -8, 600}, {7000, 12, 120}, {7500, -7, 200}, {8000, 14, 500}, {9200, -6, 100}},
    		  {{200, -18, 100}, {500, 9, 300}, {1200, -10, 600}, {3500, -10, 500}, {4800, 4, 200}, {5500, -20, 400}, {7100, -4, 200}, {7800, 10, 300}, {8200, -5, 300}, {8600, 20, 500}, {9400, -7, 100}}, 
    		  {{200, -8, 240}, {500, 20, 320}, {900, -7, 400}, {1400, -15, 300}, {2000, 20, 200}, {2500, -20, 200}, {2800, -8, 300}, {3150, 7, 200}, {3600, -15, 200}, {4100, 6, 260}, {4400, -6, 400}, {4900, 9, 100}, {5100, -8, 200}, {5400, -18, 200}, {5700, 6, 300}, {6100, 20, 350}, {6400, -10, 600}, {8000, -8, 300}},
              {{400, -18, 500}, {1000, 9, 800}, {3500, -6, 600}, {5000, -5, 450}, {8000, 10, 50}, {8200, -20, 100}, {8400, -8, 80}, {8600, 20, 200}, {9000, -16, 300}},
              {{2000, -16, 300}, {2600, 9, 400}, {4000, -8, 400}, {4600, -5, 200}, {5000, 7, 100}, {5200, -10, 100}, {5400, -20, 100}, {5600, 7, 110}, {5800, -20, 200}, {6200, 10, 200}, {6500, -6, 300}, {6900, 19, 300}, {7500, -6, 400}, {8100, -6, 500}, {8700, 20, 300}, {9400, 15, 100}},
              {{600, 8, 500}, {1200, 20, 400}, {1800, 9, 100}, {2000, 7, 100}, {2200, -6, 100}, {2400, -10, 100}, {2600, -8, 100}, {2800, 20, 50}, {3300, 6, 200}, {4000, 15, 100}, {4200, -8, 150}, {4500, -16, 800}, {8000, -8, 300}, {8500, -20, 300}, {9000, 8, 100}, {9400, -8, 100}},
              {{500, -20, 400}, {1000, 6, 200}, {1500, -7, 300}, {2000, -12, 900}, {5000, 20, 300}, {5500, -8, 200}, {6000, -9, 250}, {6500, 20, 200}, {7000, -10, 800}, {9000, 10, 300}},
              {{200, -6, 100}, {400, 20, 100}, {600, 8, 100}, {800, 9, 100}, {1000, -9, 100}, {1200, -6, 100}, {1400, 7, 200}, {2000, -7, 300}, {3000, 7, 800}, {5000, 20, 200}, {5600, 10, 100}, {5800, 20, 100}, {6000, -6, 100}, {6200, 10, 100}, {6400, 16, 100}, {6600, 9, 300}, {8000, -20, 100}, {8200, -10, 200}, {8600, 8, 200}, {9000, 10, 100}, {9200, -20, 100}, {9400, 20, 100}},
              {{500, 20, 400}, {1000, -6, 200}, {1500, 7, 300}, {2000, 12, 900}, {5000, -20, 300}, {5500, 8, 200}, {6000, 9, 250}, {6500, -20, 200}, {7000, 10, 800}, {9000, -10, 300}},
              {{200, 6, 100}, {400, -20, 100}, {600, -8, 100}, {800, -9, 100}, {1000, 9, 100}, {1200, 6, 100}, {1400, -7, 200}, {2000, 7, 300}, {3000, -7, 800}, {5000, -20, 200}, {5600, -10, 100}, {5800, -20, 100}, {6000, 6, 100}, {6200, -10, 100}, {6400, -20, 100}, {6600, -9, 300}, {8000, 20, 100}, {8200, 10, 200}, {8600, -8, 200}, {9000, -10, 100}, {9200, 19, 100}, {9400, -20, 50}},
              {{1000, 20, 100}, {1200, -7, 40}, {1400, -8, 100}, {1600, -9, 200}, {2000, 9, 100}, {2200, 6, 100}, {2400, -7, 100}, {2600, 20, 100}, {2800, -7, 100}, {3000, -8, 100}, {3200, -10, 50}, {3300, -20, 400}, {4000, 6, 100}, {4200, -10, 100}, {4400, -16, 100}, {4600, -9, 800}, {7000, 20, 200}, {8000, 10, 200}, {8400, -20, 300}, {8800, -10, 100}, {9100, 19, 100}, {9400, -20, 50}}
    		  };
      // Same three-int layout as roadSegments, again with the first value rising within each row.
      hillSegments = new int[][][]{
    		  {{400, 7, 100}, {500, -3, 100}, {1900, -6, 50}, {2050, 4, 80}, {3700, 6, 50}, {3760, -2, 50}, {5700, 4, 100}, {5850, -3, 90}, {8000, 6, 100}, {8200, -2, 400}},
              {{600, 7, 400}, {1200, -1, 300}, {2400, -4, 200}, {2900, 3, 300}, {3400, -5, 300}, {3900, -6, 400}, {4600, 2, 100}, {5200, -4, 100}, {6000, 4, 300}, {6500, 4, 400}, {7200, 6, 200}, {8000, 5, 200}},
              {{600, -2, 400}, {1200, 2, 300}, {2400, 4, 200}, {2900, -2, 300}, {3400, 4, 300}, {3900, 5, 400}, {4600, -4, 100}, {5300, 4, 300}, {6000, -4, 300}, {6500, -5, 300}, {7000, -2, 200}, {8000, -4, 200}}
    		  };
      // In every bridge, tunnel and overpass entry the third value is -1 or 1, and the fourth and
      // fifth are 10 and 1.
      bridgeSpawns = new int[][][]{{{1800, 2300, -1, 10, 1}, {3300, 3800, -1, 10, 1}, {5100, 5600, 1, 10, 1}, {8100, 8500, 1, 10, 1}}
      };
      tunnelSpawns = new int[][][]{{{800, 1100, -1, 10, 1}, {3500, 4000, 1, 10, 1}, {5900, 6300, 1, 10, 1}}
      };
      overpassSpawns = new int[][][]{{{900, 1300, 1, 10, 1}, {4300, 4800, 1, 10, 1}, {6300, 6800, -1, 10, 1}}
      };
      // Train entries repeat the same value in their first two slots, and start zones keep 0 in
      // the third.
      trainSpawns = new int[][][]{{{1600, 1600, 1, 10, 1, 1}, {4100, 4100, -1, 10, 1, 1}, {5500, 5500, -1, 10, 1, 1}, {8300, 8300, -1, 10, 1, 1}}
      };
      startZones = new int[][][]{{{100, 600, 0, 30, 0, 1}, {9000, 9500, 0, 30, 0, 1}}
      };
      // Finish zones have a third value of -1, 0 or 1, and 35 as the fourth.
      finishZones = new int[][][]{{{2600, 3000, 0, 35, 0}, {4800, 5200, -1, 35, 0}, {7100, 7300, 1, 35, 0}, {7400, 7800, 0, 35, 0}}
      };
      skyColors = new int[][]{{60, 100, 60, 0, 0, 1, 85, 120, 60}, {175, 155, 100, 0, 0, 0, 100, 100, 70}, {175, 115, 70, 0, 0, 0, 95, 40, 20}, {200, 210, 210, 0, 0, 0, 160, 170, 170}, {51, 51, 51, 0, 0, 0, 0, 0, 0}, {60, 100, 60, 0, 0, 1, 85, 120, 60}, {175, 155, 100, 0, 0, 0, 100, 100, 70}, {90, 80, 30, 0, 0, 0, 130, 120, 40}, {51, 51, 51, 0, 0, 0, 0, 0, 0}, {60, 100, 60, 0, 0, 1, 85, 120, 60}, {0, 0, 0, 0, 0, 0, 51, 51, 51}, {160, 120, 90, 0, 0, 1, 230, 170, 130}, {175, 115, 70, 0, 0, 0, 95, 40, 20}, {90, 80, 30, 0, 0, 0, 130, 120, 40}, {160, 120, 90, 0, 0, 1, 230, 170, 130}, {200, 210, 210, 0, 0, 0, 160, 170, 170}, {60, 100, 60, 0, 0, 1, 85, 120, 60}, {51, 51, 51, 0, 0, 0, 0, 0, 0}
      };
      // Same nine-int row shape as skyColors, again with zeros in the middle three.
      roadColors = new int[][]{{90, 90, 90, 0, 0, 0, 110, 110, 110}, {80, 80, 80, 0, 0, 0, 110, 110, 110}, {80, 80, 80, 0, 0, 0, 110, 110, 110}, {155, 160, 160, 0, 0, 0, 190, 195, 195}, {100, 100, 100, 0, 0, 0, 20, 20, 20}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {155, 160, 160, 0, 0, 0, 190, 195, 195}, {110, 110, 110, 0, 0, 0, 80, 80, 80}, {110, 110, 110, 0, 0, 0, 80, 80, 80}
      };
      // Six ints per row. The second three repeat the first three in every row except the two rows
      // that start with 220, where they are 255.
      fogColors = new int[][]{{200, 200, 200, 200, 200, 200}, {200, 200, 200, 200, 200, 200}, {225, 200, 75, 225, 200, 75}, {220, 220, 220, 255, 255, 255}, {177, 183, 210, 177, 183, 210}, {200, 200, 200, 200, 200, 200}, {200, 200, 200, 200, 200, 200}, {200, 200, 200, 200, 200, 200}, {177, 183, 210, 177, 183, 210}, {200, 200, 200, 200, 200, 200}, {177, 183, 210, 177, 183, 210}, {225, 200, 75, 225, 200, 75}, {225, 200, 75, 225, 200, 75}, {200, 200, 200, 200, 200, 200}, {225, 200, 75, 225, 200, 75}, {220, 220, 220, 255, 255, 255}, {200, 200, 200, 200, 200, 200}, {177, 183, 210, 177, 183, 210}
      };
      // Seeding from the clock gives a different sequence on each run that starts at a different
      // millisecond.
      random = new Random(System.currentTimeMillis());

   }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the player and the racers of one race. It builds scaled, mirrored copies of the opponents'
 * image and ranks all cars by distance on each update.
 */
public final class RaceScreen
{
  //Atributos de la pantalla
  private byte racerCount;            //Cantidad de contrincantes
  private Racer[] racers;            //Contrincantes
  public RaceCar player;   //Jugador
  private RaceController raceData;            //Datos de la carrera para competir
  private Sprite2[] entries;           //Sprites del jugador y de los contrincantes
  //Imagenes y texto del menu de seleccion
  public static String[][] menuImageNames = {{"/car_select_menu_ace"}, {"/car_select_menu_elegant"}, {"/car_select_menu_cruiser"}, {"/car_select_menu_sport"}};
  public static String[][] names          = new String[1][Resources.carNames.length];
  public static String[][] descriptions   = new String[Resources.carNames.length][1];
  public static final int[] prices        = {0, 96, 280, 428};
  public static final byte[] percents     = {30, 15, 0};
  //Variables de ordenamiento quick sort
  private long[][] rankings;
  private byte[][] rankTable;
  public byte playerRank;
  //Variables de imagenes Mirror
  private Image[] images;          //Imagenes para generar mirrorImages
  private String[] imageNames;        //Nombres de las imagenes cargadas
  public Image[] mirrorImages;   //Imagenes de los contrincantes
  public Sprite[] mirrorSprites; //Sprites de los contrincantes

  /**
   * Only stores the race and the racer count; reset builds the arrays.
   */
  public RaceScreen(RaceController raceGame, byte opponentCount)
  {
    racerCount = 0;
    racers = null;
    player = null;
    raceData = null;
    entries = null;
    rankings = null;
    rankTable = null;
    playerRank = -1;
    images = null;
    imageNames = null;
    int[][] offsetStates =
    {
      {0, 4, 8, 14, 18},
      {0, 4, 8, 9, 14},
      {0, 4, 8, 9, 13},
      {0, 4, 9, 11, 17},
      {0, 4, 8, 9, 13}
    };
    mirrorImages = null;
    mirrorSprites = null;
    raceData = raceGame;
    racerCount = opponentCount;
  }

  public static void updateLabels(byte currentLevel)
  {
    // i is also the car index into prices, so carNames must have at most four entries.
    for(byte i = 0; i < Resources.carNames.length; i++)
    {
      names[0][i] = Resources.carNames[i];
      // The word order depends on GameCanvas.language; the parameter only chooses the
      // percentage.
      if(GameCanvas.language == 4)
        descriptions[i][0] = new StringBuffer().append(Resources.priceWord).append(" ").append(Resources.levelWord).append(": ").append(getPrice(currentLevel, i)).toString();
      else
        descriptions[i][0] = new StringBuffer().append(Resources.levelWord).append(" ").append(Resources.priceWord).append(": ").append(getPrice(currentLevel, i)).toString();
    }
  }

  public static int getPrice(byte level, byte car)
  {
    // Shrinks the car's price by the level's percentage, using integer division. Level 0, car 1
    // gives 96 - 30 * 96 / 100 = 96 - 28 = 68, and level 2 keeps the price unchanged. Level must
    // be 0-2 and car 0-3.
    int percent = (percents[level] * prices[car]) / 100;
    return prices[car] - percent;
  }

//Libera los recursos usados por la clase
  public final void release()
  {
    //Libera la memoria usada por las autos
    for(byte i = 0; i < racers.length; i++)
      racers[i].release();
    //Libera la memoria usada por el auto del jugador
    player.release();
    //Libera la memoria usada por la clase
    releaseImages();
  }

  /**
   * Index 0 gets 10, indices 1 and 3 get 35, and index 2 gets 55. Index 10 gets 0, and any other
   * index gets 10.
   */
  private static int getDelayFor(byte racer)
  {
    if(racer == 10)
      return 0;
    
    if(racer == 1)
      return 35;
    else if(racer == 2)
      return 55;
    else if(racer == 3)
      return 35;

    return 10;
  }

//Setea un estilo de manejo a cada uno de los coches que compiten
  public final void initPositions()
  {
    //Configura las posiciones iniciales de los autos del jugador y de los contrincantes
    int initialOffset = 300;

    byte currentLevel;
    // Levels 0-1, 2 and 3-4 each set the start offset, speed cap and lane count. Any other level
    // keeps offset 300 and leaves both static values as the previous race set them.
    if((currentLevel = raceData.getLevel()) >= 0 && currentLevel < 2)
    {
      initialOffset = 285;
      RaceCar.STEP_SPEEDS = 12;
      RoadRenderer.slopePerStep = 4;
    }
    else if(currentLevel == 2)
    {
      initialOffset = 290;
      RaceCar.STEP_SPEEDS = 13;
      RoadRenderer.slopePerStep = 3;
    }
    else if(currentLevel >= 3 && currentLevel < 5)
    {
      initialOffset = 295;
      RaceCar.STEP_SPEEDS = 14;
      RoadRenderer.slopePerStep = 2;
    }

    player.setup(GameCanvas.centerX, RoadRenderer.horizonY - 5, 0, 0, initialOffset, (byte)0, (byte)RaceCar.DRIVE_STEP_TABLE[0].length);
    int cumulative = 0;
    // Racer r's clock starts at the base plus 1600 * r: 150, 1750, 3350 in mode 0, and 1600, 3200,
    // 4800 otherwise. GameCanvas.iconSpacing must not be zero.
    int totalSpacing = 1600;
    if(raceData.gameMode == 0)
      totalSpacing = 150;

    for(byte r = 0; r < racerCount; r++)
    {
      int delay = getDelayFor(r);
      racers[r].setup(delay, 0, totalSpacing / GameCanvas.iconSpacing, 0, 300, (byte)2, (byte)0, true, (byte)1);
      racers[r].setSpeed(0);
      racers[r].setClock((long)totalSpacing);
      racers[r].showEffect = true;
      totalSpacing += 1600;

      // With a single racer the style follows level minus game mode. A difference of 0, or a game
      // mode above 5, leaves the style unchanged.
      if(racerCount > 1)
        layoutRow(r);
      else
      {
        byte speedDelta = (byte)(raceData.getLevel() - raceData.getDifficulty());

        if(speedDelta == 1)
        {
          if(raceData.getDifficulty() <= 1)
            racers[r].setStyle((byte)0, (byte)3, (byte)1);
          else if(raceData.getDifficulty() > 1 && raceData.getDifficulty() <= 3)
            racers[r].setStyle((byte)1, (byte)4, (byte)2);
          else if(raceData.getDifficulty() > 3 && raceData.getDifficulty() <= 5)
            racers[r].setStyle((byte)2, (byte)5, (byte)4);
        }
        else if(speedDelta >= 2)
        {
          if(raceData.getDifficulty() <= 1)
            racers[r].setStyle((byte)1, (byte)4, (byte)2);
          else if(raceData.getDifficulty() > 1 && raceData.getDifficulty() <= 3)
            racers[r].setStyle((byte)2, (byte)5, (byte)4);
          else if(raceData.getDifficulty() > 3 && raceData.getDifficulty() <= 5)
            racers[r].setStyle((byte)2, (byte)5, (byte)4);
        }
        else if(speedDelta == -1)
        {
          if(raceData.getDifficulty() <= 1)
            racers[r].setStyle((byte)0, (byte)3, (byte)1);
          else if(raceData.getDifficulty() > 1 && raceData.getDifficulty() <= 3)
            racers[r].setStyle((byte)1, (byte)4, (byte)2);
          else if(raceData.getDifficulty() > 3 && raceData.getDifficulty() <= 5)
            racers[r].setStyle((byte)1, (byte)4, (byte)2);
        }
        else if(speedDelta <= -2)
        {
          if(raceData.getDifficulty() <= 1)
            racers[r].setStyle((byte)0, (byte)3, (byte)1);
          else if(raceData.getDifficulty() > 1 && raceData.getDifficulty() <= 3)
            racers[r].setStyle((byte)0, (byte)3, (byte)1);
          else if(raceData.getDifficulty() > 3 && raceData.getDifficulty() <= 5)
            racers[r].setStyle((byte)1, (byte)4, (byte)2);
        }
      }
    }
    // Holds one row per car, including the player. sortRanks, updateRankTable and paint all index
    // these rows, so initPositions must run before them.
    rankings = new long[racerCount + 1][2];
    rankTable = new byte[racerCount + 1][2];
  }

  /**
   * Picks the style table from getSpeed(). Speeds 0, 1 and 2 give three, four and five columns,
   * one per racer, so racerIndex must stay below that width. Any other speed leaves currentLayout
   * null and the loop below throws.
   */
  private void layoutRow(byte racerIndex)
  {
    byte[][] layouts =
    {
      {0, 0, 0},
      {1, 0, 0},
      {1, 1, 0},
      {1, 1, 1},
      {2, 1, 1},
      {2, 2, 1},
      {2, 2, 2}
    };

    byte[][] layouts2 =
    {
      {0, 0, 0, 0},
      {1, 0, 0, 0},
      {1, 1, 0, 0},
      {1, 1, 1, 0},
      {1, 1, 1, 1},
      {2, 1, 1, 1},
      {2, 2, 2, 1}
    };

    byte[][] layouts3 =
    {
      {0, 0, 0, 0, 0},
      {1, 0, 0, 0, 0},
      {1, 1, 1, 0, 0},
      {2, 1, 1, 1, 1},
      {2, 2, 1, 1, 0},
      {2, 2, 2, 2, 1},
      {2, 2, 2, 2, 2}
    };
    byte[][] currentLayout = null;

    if(raceData.getSpeed() == 0)
      currentLayout = layouts;
    else if(raceData.getSpeed() == 1)
      currentLayout = layouts2;
    else if(raceData.getSpeed() == 2)
      currentLayout = layouts3;

    byte position = 0;

    // Each row covers a range of car indices. Row 0 takes 0-1, each middle row takes the next
    // three, and the last row takes only the value reached. With seven rows that is 0-1, 2-4, 5-7,
    // 8-10, 11-13, 14-16, then 17 alone. The ranges never overlap, so at most one row applies, and
    // a car index past 17 sets no style.
    for(byte rowIndex = 0; rowIndex < currentLayout.length; rowIndex++)
    {
      if(rowIndex == 0)
      {
        applyIfInRange(position, (byte)(position + 1), racerIndex, currentLayout[rowIndex]);
        position += 2;
      }
      else if(rowIndex == currentLayout.length - 1)
        applyIfInRange(position, position, racerIndex, currentLayout[rowIndex]);
      else
      {
        applyIfInRange(position, (byte)(position + 2), racerIndex, currentLayout[rowIndex]);
        position += 3;
      }
    }
  }

  /**
   * Applies the row only when raceData.getCarIndex() lies within minPos..maxPos inclusive.
   */
  private void applyIfInRange(byte minPos, byte maxPos, byte racerIndex, byte[] layout)
  {
    if(raceData.getCarIndex() < minPos || raceData.getCarIndex() > maxPos)
      return;

    applyRowStyle(layout, racerIndex);
  }

  /**
   * Values 0, 1 and 2 map to the same three style triples used for a single racer. Any other value
   * leaves the style unchanged.
   */
  private void applyRowStyle(byte[] layout, byte racerIndex)
  {
    if(layout[racerIndex] == 0)
    {
      racers[racerIndex].setStyle((byte)0, (byte)3, (byte)1);
      return;
    }

    if(layout[racerIndex] == 1)
    {
      racers[racerIndex].setStyle((byte)1, (byte)4, (byte)2);
      return;
    }

    if(layout[racerIndex] == 2)
      racers[racerIndex].setStyle((byte)2, (byte)5, (byte)4);
  }

  public final void addCar(String name, byte columns, byte rows)
  {
    Sprite2 sprite = null;
    sprite = new Sprite2(name, columns, rows);
    // The player's slot is entries[0], because init sets player.kind to 0.
    entries[player.kind] = sprite;
  }

  public final void addOpponent(byte index, String name, byte columns, byte rows)
  {
    Sprite2 sprite = null;
    // An unknown name yields index 0, so the first loaded image is used.
    byte imgIdx = indexOfImage(name);
    sprite = new Sprite2(images[imgIdx], columns, rows);
    entries[racers[index].kind] = sprite;
  }

  public final void loadSprites(String[] imageNames)
  {
    Image image = null;
    byte i = 0;
    try
    {
      // A failed load stops the loop and leaves that slot and all later ones null in both arrays.
      // Names are given without the ".png" extension.
      images = new Image[imageNames.length];
      this.imageNames = new String[imageNames.length];
      for(i = 0; i < imageNames.length; i++)
      {
        image = Image.createImage(new StringBuffer().append(imageNames[i]).append(".png").toString());
        images[i] = image;
        this.imageNames[i] = imageNames[i];
        System.out.println(new StringBuffer().append("Sprite ").append(imageNames[i]).append(" cargada").toString());
      }
    }
    catch(IOException err)
    {
      System.out.println(new StringBuffer().append("Sprite ").append(imageNames[i]).append(" no cargada").toString());
    }
  }

  private byte indexOfImage(String imgName)
  {
    byte searchResult = 0;
    for(byte i = 0; i < this.imageNames.length; i++)
      if(this.imageNames[i].compareTo(imgName) == 0)
      {
        searchResult = i;
        break;
      }

    return searchResult;
  }

  /**
   * Needs reset, loadSprites and the sprites in entries first. It makes Racer.defaultWeight scaled
   * copies of the first racer's image, losing 10 pixels of width each step and 1 of height for the
   * first three steps, 2 after that. A 100x40 image gives 100x40, 90x39, 80x38, 70x37, 60x35. All
   * racers share these arrays, and racer i gets entries[i + 1], the slot of its kind.
   */
  public final void initCars()
  {
    Sprite2 playerSprite = null;
    Sprite2 racerSprite = null;
    //Asigna la imagen del coche del jugador
    playerSprite = entries[0];
    player.setBody(playerSprite);
    int width = 0, height = 0;
    try
    {
      try
      {
        //Asigna la imagen de los coches de los contrincantes
        racerSprite = entries[racers[0].kind];
        mirrorImages = new Image[Racer.defaultWeight];
        //Construir las imagenes de los autos a partir del sprite cargado
        width = racerSprite.image.getWidth();
        height = racerSprite.image.getHeight();
        int[] pixels = new int[width * height];
        racerSprite.image.getRGB(pixels, 0, width, 0, 0, width, height);

        for(byte i = 0; i < Racer.defaultWeight; i++)
        {
          // Each copy is scaled from the full-size pixels read once above, not from the previous
          // copy.
          int[] buffer = Sprite2.scalePixels(pixels, racerSprite.image.getWidth(), racerSprite.image.getHeight(), width, height);
          mirrorImages[i] = Image.createRGBImage(buffer, width, height, true);
          int heightDiff;
          if(i < 3)
            heightDiff = 1;
          else
            heightDiff = 2;
          width -= 10;
          height -= heightDiff;
        }
      }
      catch(Exception err)
      {
        // Logs the size reached when a copy fails; the remaining mirrorImages slots stay null.
        System.out.println(new StringBuffer().append(" newW: ").append(width).append(" newH: ").append(height).toString());
        err.printStackTrace();
      }

      //Construir los Sprites de los autos a partir de las imagenes generadas
      mirrorSprites = new Sprite[mirrorImages.length];
      racerSprite = entries[racers[0].kind];

      for(byte i = 0; i < mirrorSprites.length; i++)
      {
        // Frames lie side by side in one row: the cell width is the image width over columns, and
        // the sequence runs from 0 to columns - 1.
        int cellWidth = mirrorImages[i].getWidth() / racerSprite.columns;
        mirrorSprites[i] = new Sprite(mirrorImages[i], cellWidth, mirrorImages[i].getHeight());
        int[] arrCells = new int[racerSprite.columns];
        for(byte j = 0; j < arrCells.length; j++)
          arrCells[j] = j;
        mirrorSprites[i].setFrameSequence(arrCells);
        // 2 is Sprite.TRANS_MIRROR, which flips each frame horizontally.
        mirrorSprites[i].setTransform(2);
      }
    }
    catch(Exception err)
    {
      System.out.println("ERROR EN CARGA MIRROR");
      err.printStackTrace();
    }

    //Movilidad
    for(int i = 0; i < racerCount; i++)
      racers[i].attachView(entries[i + 1], mirrorImages, mirrorSprites);
  }

  /**
   * Frees this class's images; release() frees the racers and player first. Afterwards entries
   * is null, so reset must run again before sprites are added.
   */
  private void releaseImages()
  {
    int size = 0;
    for(byte i = 0; i < entries.length; i++)
      if(entries[i] != null)
      {
        entries[i].unloadImage();
        entries[i] = null;
      }
    entries = null;

    if(mirrorImages != null)
    {
      for(byte i = 0; i < mirrorImages.length; i++)
        mirrorImages[i] = null;
    }
    mirrorImages = null;

    if(mirrorSprites != null)
    {
      for(byte i = 0; i < mirrorSprites.length; i++)
        mirrorSprites[i] = null;
    }
    mirrorSprites = null;

    if(images != null)
    {
      for(byte i = 0; i < images.length; i++)
        images[i] = null;
    }
    images = null;

    System.gc();
  }

  /**
   * Must run before initPositions, the sprite loaders and initCars. The player takes kind 0 and
   * racer i takes kind i + 1. Entries, rankings and markers use kind as the slot, and kind - 1
   * gives back the racer index.
   */
  public final void reset()
  {
    racers = new Racer[racerCount];
    entries = new Sprite2[racerCount + 1];
    player = new RaceCar(raceData);

    player.kind = 0;

    for(int i = 0; i < racerCount; i++)
    {
      racers[i] = new Racer(raceData);
      racers[i].kind = (byte)(i + 1);
    }
  }

  public final int getTrackLength()
  {
    return player.lastY;
  }

  public final int getSpeed()
  {
    return player.speed;
  }

  public final long getElapsedTime()
  {
    return player.startTime;
  }

  public final byte getRank()
  {
    return player.verticalOffset;
  }

  public final int getLapCount(byte racerIndex)
  {
    return racers[racerIndex].getSpan();
  }

  public final long getLapTime(byte racerIndex)
  {
    return racers[racerIndex].startTime;
  }

  public final int getRacerLane(byte racerIndex)
  {
    return racers[racerIndex].posX;
  }

  public final int getRacerSpeed(byte racerIndex)
  {
    return racers[racerIndex].posY;
  }

  public final Racer getCar(byte racerIndex)
  {
    return racers[racerIndex];
  }

  public final void onPress(int dx, int dy)
  {
    player.onKeyPressed(dx, dy);
  }

  public final void onRelease(int dx, int dy)
  {
    player.onKeyReleased(dx, dy);
  }

  public final void pauseRace()
  {
    player.pause();
    for(byte i = 0; i < racerCount; i++)
      racers[i].pause();
  }

  public final void resumeRace()
  {
    player.resume();
    for(byte i = 0; i < racerCount; i++)
      racers[i].resume();
  }

  private void sortRanks()
  {
    // Row i pairs with racers[i - 1] except for the player's row, so this relies on player.kind
    // being 0, as init sets it.
    for(int i = 0; i < racerCount + 1; i++) //Asigna posiciones al auto del jugador
      if(i == player.kind)
      {
        rankings[i][0] = (long)player.kind;
        rankings[i][1] = player.startTime;
      }
      else //Asigna posiciones a los autos de los contrincantes
      {
        rankings[i][0] = (long)racers[i - 1].kind;
        rankings[i][1] = racers[i - 1].startTime;
      }
    //Ordena mediante QuickSort por distancia recorrida por cada auto, en orden ascendente
    quickSort(rankings, 0, rankings.length - 1);
  }

//Implementacion de quickSort para ordenar por posicion de los autos en la pista
  private static void quickSort(long[][] n, int lo, int hi)
  {
    // Both columns are swapped together, so each kind stays with its distance.
    int i = lo, j = hi;
    long h = 0, k = 0;

    long pivot = n[(lo + hi) / 2][1];
    //Divide
    while(true)
    {
      while(n[i][1] < pivot)
        i++;
      while(n[j][1] > pivot)
        j--;
      if(i <= j)
      {
        h = n[i][1];
        k = n[i][0];
        n[i][1] = n[j][1];
        n[i][0] = n[j][0];
        n[j][1] = h;
        n[j][0] = k;
        i++;
        j--;
      }
      if(i >= j)
        break;
    }
    //Conquista
    if(lo < j)
      quickSort(n, lo, j);
    if(i < hi)
      quickSort(n, i, hi);
  }

  /**
   * Sorts n[lo..hi] in ascending order, the one-column form of quickSort.
   */
  public static void sortRange(long[] n, int lo, int hi)
  {
    int i = lo, j = hi;
    long h = 0;

    long pivot = n[(lo + hi) / 2];
    //Divide
    while(true)
    {
      while(n[i] < pivot)
        i++;
      while(n[j] > pivot)
        j--;
      if(i <= j)
      {
        h = n[i];
        n[i] = n[j];
        n[j] = h;
        i++;
        j--;
      }
      if(i >= j)
        break;
    }
    //Conquista
    if(lo < j)
      sortRange(n, lo, j);
    if(i < hi)
      sortRange(n, i, hi);
  }

  public final void update()
  {
    byte collider = -1;
    byte contestant = -1;

    long distDiff = 0;
    //Actualiza los autos de los contrincantes
    byte i = 0;
    for(i = 0; i < racerCount; i++)
    {
      // kind - 1 equals i as long as kinds stay as init assigned them.
      byte id = (byte)(racers[i].kind - 1); //El id del auto del contrincante se verifica y se ajusta por id

      racers[id].setLane(raceData.getCarLap(id));
      racers[id].setPosition(raceData.getCarPosition(id));

      // Distances are compared within one lap, so a racer from 5 behind to 50 ahead of the player
      // counts. The first racer findTarget accepts ends the loop, which also skips the lane and
      // position update for the racers after it in this call.
      distDiff = racers[id].startTime % RaceController.initialLimit - player.startTime % RaceController.initialLimit;
      if(distDiff <= 50L && distDiff >= -5L && player.getStatus() != 17 && player.getStatus() != 16 && player.getStatus() != 20 && player.getStatus() != 19 && player.getStatus() != 21)
      {
        if((collider = player.rankAgainst(racers[id])) != -1)
        {
          contestant = id;
          player.targetY = player.speed;
          racers[contestant].targetY = racers[contestant].speed;
          racers[id].lastRoad = collider;
          break; //Se queda con el primer auto que influye sobre el auto del jugador
        }
        else
          racers[id].lastRoad = -1;
      }
      else
      {
        racers[id].lastRoad = -1;
        player.lastRoad = -1;
      }
    }

    //Auto contra auto
    byte[] activeCars =
    {
      -1, -1, -1
    };
    byte[] secondaryActive =
    {
      -1, -1, -1
    };
    for(byte secondIndex = 0; secondIndex < racerCount; secondIndex++)
    {
      boolean stas;
      // Racers not near the player are reset on every call. A near racer already registered in
      // activeCars is not compared again.
      if(stas = isNearPlayer(secondIndex))
      {
        //Verifica si el auto ya esta configurado, en ese caso no lo reconfigura
        for(byte j = 0; j < activeCars.length; j++)
          if(secondIndex == activeCars[j])
          {
            stas = false;
            break;
          }
      }
      else
        racers[secondIndex].setConfig((byte)-1, 300, -80, 120);

      if(stas)
      {
        //Compara este auto con los demas
        for(byte firstIndex = 0; firstIndex < racerCount; firstIndex++)
        {
          boolean stasOther;
          if(stasOther = isNearPlayer(firstIndex))
          {
            //Verifica si el auto ya esta configurado, en ese caso no lo reconfigura
            for(byte j = 0; j < secondaryActive.length; j++)
              if(firstIndex == secondaryActive[j])
              {
                stasOther = false;
                break;
              }
          }
          else
            racers[firstIndex].setConfig((byte)-1, 300, -80, 120);

          if(firstIndex != secondIndex && stasOther)
          {
            long dist1 = racers[secondIndex].startTime;
            long dist2 = racers[firstIndex].startTime;
            int rev1 = raceData.getCarDistance(secondIndex);
            int rev2 = raceData.getCarDistance(firstIndex);

            // A pair within 20 in distance and within 30 in getCarDistance is configured against
            // each other. Each car gets the other's state and both distances with its own first. A
            // car already in phase 2 is left as it is.
            if(Math.abs(dist1 - dist2) < 20 && Math.abs(rev1 - rev2) < 30)
            {
              if(racers[secondIndex].phase != 2)
              {
                racers[secondIndex].setConfig((byte)2, racers[firstIndex].speed, rev1, rev2);
                //Registra el auto para no volver a configurarlo
                for(byte k = 0; k < activeCars.length; k++)
                  if(activeCars[k] == -1) //Registro libre
                  {
                    activeCars[k] = secondIndex;
                    break;
                  }
              }

              if(racers[firstIndex].phase != 2)
              {
                racers[firstIndex].setConfig((byte)2, racers[secondIndex].speed, rev2, rev1);
                //Registra el auto para no volver a configurarlo
                for(byte k = 0; k < secondaryActive.length; k++)
                  if(secondaryActive[k] == -1)
                  {
                    secondaryActive[k] = firstIndex;
                    break;
                  }
              }
            }
          }
        }
      }
    }

    //Movilidad de los coches
    for(i = 0; i < racerCount; i++)
    {
      byte id = (byte)(racers[i].kind - 1); //El id del auto del contrincante se verifica y se ajusta por id
      racers[id].updateOffset();
      racers[id].showEffect = raceData.isCarFinished(i);
    }

    //Movilidad del jugador
    player.lastRoad = collider;
    if(contestant != -1)
      player.targetCarIndex = contestant;

    byte lastRoad = 0;
    if((player.getStatus() != 17) && (player.getStatus() != 16) && (player.getStatus() != 20) && (player.getStatus() != 19) && (player.getStatus() != 21))
      if((lastRoad = raceData.laps) != -1)
        player.lastRoad = lastRoad;
    player.update();
    sortRanks();
  }

  private boolean isNearPlayer(byte i)
  {
    // Both distances are reduced modulo the lap length before subtracting, so the gap jumps across
    // the finish line. With trackLength 1000, a racer at 1010 and the player at 995 give 10 - 995
    // = -985, which is not near.
    long distDiff = racers[i].startTime % RaceController.initialLimit - player.startTime % RaceController.initialLimit;
    if(distDiff <= RoadRenderer.segLenB && distDiff >= 0)
      return true;
    return false;
  }

  /**
   * Call after sortRanks. It walks from the leader in the last row downward, and column 1 gets 0
   * for the leader, 1 for the next, and so on. playerRank is 1-based: with three racers, the
   * player in row 2 is ranked 3 - 2 + 1 = 2.
   */
  public final void updateRankTable()
  {
    int i = 0;
    for(int j = racerCount; j >= 0; j--, i++)
    {
      byte id = 0;

      if((id = (byte)rankings[j][0]) == player.kind)
      {
        rankTable[j][0] = id;
        playerRank = (byte)(racerCount - j + 1);
      }
      else
        rankTable[j][0] = (byte)(id - 1);

      rankTable[j][1] = (byte)(i);
    }
  }

  public final void updateIdle()
  {
    //Actualiza los autos de los contrincantes
    for(byte i = 0; i < racerCount; i++)
    {
      byte id = (byte)(racers[i].kind - 1); //El id del auto del contrincante se verifica y se ajusta por id
      racers[id].setLane(raceData.getCarLap(id));
      racers[id].setPosition(raceData.getCarPosition(id));
    }
  }

  public final void paint(Graphics g)
  {
    int h = 0;
    int maxH = 0;

    if(racerCount > 0)
    {
      // Cars are drawn from the leader down to the last-placed car, so cars behind are painted
      // over those ahead. Markers are drawn in the reverse order. Nothing, not even the player, is
      // drawn when there are no racers.
      for(int i = this.racerCount; i >= 0; i--)
      {
        byte id = 0;
        if((id = (byte)rankings[i][0]) == player.kind)
          player.render(g);
        else
          racers[id - 1].paint(g);

        if((id = (byte)rankings[this.racerCount - i][0]) == player.kind)
          drawMarker(g, player.startTime, id);
        else
          drawMarker(g, racers[id - 1].startTime, id);
      }
    }
  }

//Dibuja el marcador de un auto en la barra de progreso de la pista
  private void drawMarker(Graphics g, long pos, byte rank)
  {
    long numOffset = 0;
    int h = 0;
    long max = 0;
    int maxH = 0;
    numOffset = RaceController.initialLimit;
    maxH = RaceController.sliderEnd - RaceController.sliderX;
    h = 0;
    max = numOffset;
    // Gives the share of the current lap in percent, 0 to 99 for non-negative positions. With
    // sliderX 10, sliderEnd 210 and a car halfway round, h is 50 and x is 10 + 200 * 50 / 100 = 110.
    h = (byte)(((pos % numOffset) * 100L) / max);
    int x = RaceController.sliderX + ((maxH * h) / 100);
    // Stacks five lines of width 2i + 1 into a small triangle. A black copy one pixel lower and to
    // the right is drawn first as a shadow.
    for(byte i = 4; i >= 0; i--)
    {
      g.setColor(0);
      g.drawLine(x - i + 1, RaceController.sliderY - i + 1, x + i + 1, RaceController.sliderY - i + 1);
      // The player's marker runs from red 230 on the widest line to 190 at the tip. For other cars
      // the blue part 20 + kind * 30 stays within 255 only for kinds up to 7; above that setColor
      // throws.
      if(rank == player.kind)
        g.setColor(190 + i * 10, 0, 0);
      else
        g.setColor(255, 255, 20 + rank * 30);

      g.drawLine(x - i, RaceController.sliderY - i, x + i, RaceController.sliderY - i);
    }
  }
}

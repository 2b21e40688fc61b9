/**
 * Aproxima puntos de ida y vuelta del Segmento de la Ruta
 */
public final class LineRasterizer
{
  private int   currentX1 = -1; //Posific actual del primer punto en X
  private int   currentY1 = -1; //Posicion actual del primer punto en Y
  private int   finalX1   = -1; //Posicion final de llegada del primer punto en X
  private int   finalY1   = -1; //Posicion final de llegada del primer punto en Y
  private int   currentX2 = -1; //Posici?n actual del segundo punto en X
  private int   currentY2 = -1; //Posicion actual del segundo punto en Y
  private int   finalX2   = -1; //Posici?n final de llegada del segundo punto en X
  private int   finalY2   = -1; //Posici?n final de llegada del segundo punto en Y
  private int   AcutOld   = 0;
  private int   BincOld   = 0;
  private int   BdecNew   = 0;
  private int   A_y_over_x_or_x_over_y = 0;
  private int   YdirFirst = 0;
  private int   XdirFirst = 0;
  private int   AcutOld2  = 0;
  private int   BincOld2  = 0;
  private int   BdecNew2  = 0;
  private int   A_y_over_x_or_x_over_y2 = 0;
  private int   YdirSecond= 0;
  private int   XdirSecond= 0;
  public  int   count1 = 0;
  public  int   count2= 0;
  private void reset()
  {
    currentX1 = -1;
    currentY1 = -1;
    finalX1   = -1;
    finalY1   = -1;
    AcutOld = 0;
    BincOld = 0;
    BdecNew = 0;
    A_y_over_x_or_x_over_y = 0;
    YdirFirst = 0;
    XdirFirst = 0;
    currentX2 = -1;
    currentY2 = -1;
    finalX2   = -1;
    finalY2   = -1;
    AcutOld2 = 0;
    BincOld2 = 0;
    BdecNew2 = 0;
    A_y_over_x_or_x_over_y2 = 0;
    YdirSecond = 0;
    XdirSecond = 0;
  }
  /**
   * Aproxima puntos de la ruta para que encajen en el mappeado de la pista
   * @param source int[][] Puntos de origen
   * @param target int[][] Puntos donde nos acomodaremos
   * @param copies byte Cantidad de puntos a acomodar
   * @param outcome int[][] Puntos de la recta aproximada
   */
  public static void alignPoints(int[][] source, int[][] target, byte copies,
                                 int[][] outcome)
  {
    // For each of the first copies source rows, this takes x from the first target row at or after
    // trip whose y is not smaller, and keeps the source y. target must hold such a row for every
    // source row, or the search runs past its end. Source y 10 against target rows at y 5 and 12
    // gives target row 1's x with y 10.
    int trip = 0;
    for (int row = 0; row < copies; row++)
    {
      for (; target[trip][1] < source[row][1]; ++trip) {}
      outcome[row][0] = target[trip][0];
      outcome[row][1] = source[row][1];
      // The search restarts one row after the current source row, not where the match was found.
      trip = row + 1;
    }
  }


/**
 * Crea una interpolaci?n de los puntos de dos l?neas en una aproximada
 * @param source1 int[][]
 * @param source2 int[][]
 * @param outcome1 int[][]
 * @param outcome2 int[][]
 */
  public final void interpolate(int source1[][], int source2[][], int outcome1[][],
                                int outcome2[][])
  {
    // Walks both polylines segment by segment in step and writes every intermediate point to
    // outcome1 and outcome2, but not the start point. count1 and count2 give how many points were
    // written. source2 must be at least as long as source1, and both outcome arrays must have room
    // for every step.
    boolean firstCellReached = false;
    boolean secondCellReached = false;
    boolean firstCellReached2 = false;
    boolean secondCellReached2 = false;

    this.count1 = 0;
    this.count2 = 0;
    int segment = 1;
    boolean lineStartExists = false;
    boolean lineStartExists2 = false;

    currentX1 = source1[0][0];
    currentY1 = source1[0][1];
    currentX2 = source2[0][0];
    currentY2 = source2[0][1];

    while (segment< source1.length)
    {
      // A segment is skipped for both lines when either line's next point equals its current
      // position.
      if ((source1[segment][0] == currentX1 && source1[segment][1] == currentY1)
         ||
          (source2[segment][0] == currentX2 && source2[segment][1] == currentY2))
      {
        ++segment;
        continue;
      }
      initFirst(currentX1, currentY1, source1[segment][0], source1[segment][1]);
      initSecond(currentX2, currentY2, source2[segment][0], source2[segment][1]);

      // A line stops emitting once it reaches its endpoint, while the other line keeps stepping.
      while (!lineStartExists || !lineStartExists2)
      {
        if (!lineStartExists)
        {
          if (A_y_over_x_or_x_over_y == 0)
          {
            currentX1 += XdirFirst;
            if (AcutOld <= 0)
            {
              AcutOld += BincOld;
            }
            else
            {
              currentY1 += YdirFirst;
              AcutOld += BdecNew;
            }
          }
          else
          {
            currentY1 += YdirFirst;
            if (AcutOld <= 0)
            {
              AcutOld += BincOld;
            }
            else
            {
              currentX1 += XdirFirst;
              AcutOld += BdecNew;
            }
          }
          outcome1[this.count1][0] = currentX1;
          outcome1[this.count1][1] = currentY1;
          ++this.count1;
          // The reached flags latch, so a line ends once both coordinates have matched, not
          // necessarily on the same step.
          if (currentY1 == finalY1) firstCellReached = true;
          if (currentX1 == finalX1) secondCellReached = true;
          if (firstCellReached && secondCellReached) lineStartExists = true;
        }
        if (!lineStartExists2)
        {
          if (A_y_over_x_or_x_over_y2 == 0)
          {
            currentX2 += XdirSecond;
            if (AcutOld2 <= 0)
            {
              AcutOld2 += BincOld2;
            }
            else
            {
              currentY2 += YdirSecond;
              AcutOld2 += BdecNew2;
            }
          }
          else
          {
            currentY2 += YdirSecond;
            if (AcutOld2 <= 0)
            {
              AcutOld2 += BincOld2;
            }
            else
            {
              currentX2 += XdirSecond;
              AcutOld2 += BdecNew2;
            }
          }
          outcome2[this.count2][0] = currentX2;
          outcome2[this.count2][1] = currentY2;
          ++this.count2;
          if (currentY2 == finalY2) firstCellReached2 = true;
          if (currentX2 == this.finalX2) secondCellReached2 = true;
          if (firstCellReached2 && secondCellReached2) lineStartExists2 = true;
        }
      }
      lineStartExists = false;
      firstCellReached = false;
      secondCellReached = false;
      // Directions are cleared so that initFirst and initSecond recompute them for the next
      // segment.
      YdirFirst = 0;
      XdirFirst = 0;
      lineStartExists2 = false;
      firstCellReached2 = false;
      secondCellReached2 = false;
      YdirSecond = 0;
      XdirSecond = 0;
      ++segment;
    }
    // Restores the -1 sentinels; count1 and count2 are kept for the caller.
    reset();

  }
  private void initFirst(int x1, int y1, int x2, int y2)
  {
    currentX1 = x1;
    currentY1 = y1;
    finalX1 = x2;
    finalY1 = y2;

    // deltaY holds the horizontal span and deltaX the vertical one; the larger span decides which
    // axis advances on every step. From (0,0) to (4,2) the spans are 4 and 2, so AcutOld is 0,
    // BincOld 4 and BdecNew -4. The points produced are (1,0), (2,1), (3,1), (4,2).
    int deltaY = Math.abs(x2 - x1);
    int deltaX = Math.abs(y2 - y1);

    if (deltaY >= deltaX)
    {
      A_y_over_x_or_x_over_y = 0;
      AcutOld = 2*deltaX - deltaY;
      BincOld = 2*deltaX;
      BdecNew = 2*(deltaX - deltaY);

      // A direction that is already set is kept; interpolate clears both directions before each
      // segment.
      if (YdirFirst == 0)
      {
        if (y1 > y2) YdirFirst = -1;
        else YdirFirst = 1;
      }
      if (XdirFirst == 0)
      {
        if (x1 > x2) XdirFirst = -1;
        else XdirFirst = 1;
      }
    }
    else
    {
      A_y_over_x_or_x_over_y = 1;
      AcutOld = 2*deltaY - deltaX;
      BincOld = 2*deltaY;
      BdecNew = 2*(deltaY - deltaX);

      if (YdirFirst == 0)
      {
        if (y1 > y2) YdirFirst = -1;
        else YdirFirst = 1;
      }
      if (XdirFirst == 0)
      {
        if (x1 > x2) XdirFirst = -1;
        else XdirFirst = 1;
      }
    }
  }

  /**
   * Same setup as initFirst, for the second line.
   */
  private void initSecond(int x1, int y1, int x2, int y2)
  {
    currentX2 = x1;
    currentY2 = y1;
    finalX2 = x2;
    finalY2 = y2;

    int deltaY = Math.abs(x2 - x1);
    int deltaX = Math.abs(y2 - y1);

    if (deltaY >= deltaX)
    {
      A_y_over_x_or_x_over_y2 = 0;
      AcutOld2 = 2*deltaX - deltaY;
      BincOld2 = 2*deltaX;
      BdecNew2 = 2*(deltaX - deltaY);

      if (YdirSecond == 0)
      {
        if (y1 > y2) YdirSecond = -1;
        else YdirSecond = 1;
      }
      if (XdirSecond == 0)
      {
        if (x1 > x2) XdirSecond = -1;
        else XdirSecond = 1;
      }
    }
    else
    {
      A_y_over_x_or_x_over_y2 = 1;
      AcutOld2 = 2*deltaY - deltaX;
      BincOld2 = 2*deltaY;
      BdecNew2 = 2*(deltaY - deltaX);

      if (YdirSecond == 0)
      {
        if (y1 > y2) YdirSecond = -1;
        else YdirSecond = 1;
      }
      if (XdirSecond == 0)
      {
        if (x1 > x2) XdirSecond = -1;
        else XdirSecond = 1;
      }
    }
  }

  /**
   * Reordena la ubicaci?n de los coches en la pista
   * @param source El lugar de la ubicacion inicial y donde se desdoblaran
   * @return byte[]
   */
  public static byte[] computeOrder(int[][] source)
  {
    // Each car first counts the other cars whose second column is at least its own, so the largest
    // value gets 0. Ties are then separated by lowering the later duplicates. For values 5, 9, 9
    // the counts 2, 1, 1 become 2, 1, 0. The result starts at the car with count 0 and runs
    // circularly through the indices, giving 2, 0, 1. source must be non-empty and hold fewer than
    // 128 rows, because the counters are bytes.
    int rank = 0;
    int rival = 0;
    byte startCar = 0;
    byte index = 0;
    byte multiply = 0;

    byte j = 0;
    byte[] carOrder = new byte[source.length];

    for (byte index1 = 0; index1 < source.length; ++index1)
    {
    for (byte index2 = 0; index2 < source.length; ++index2)
      {
      if (index2 != index1)
        {
        rank = source[index1][1];
        rival = source[index2][1];
        if (rank <= rival) ++multiply;
        }
        if (index2 == source.length - 1)
      {
        carOrder[index1] = multiply;
        }
      }
    multiply = 0;
    }

    rank = 0;
    for (byte i = 0; i < source.length; ++i)
    {
      rank = carOrder[i];
      rival = 0;
      for (j = 0; j < source.length; ++j)
      {
        if (i != j) if (rank == carOrder[j])
        {
        ++rival;
        carOrder[j] -= rival;
        }
    }
    }

    byte[] sortedCars = new byte[source.length];
    int indexInArray = 0;
    byte nextIndex = 0;
    j = 0;

    index = 0;
    while (carOrder[index] != 0)
    {
      ++index;
    }
    nextIndex = index;
    sortedCars[indexInArray] = nextIndex;
    index = 0;

    if (nextIndex == source.length - 1)
    {
      startCar = 0;
    }
    else
    {
      startCar = (byte)(nextIndex + 1);
    }
    // Recorre circularmente desde el siguiente coche hasta volver al primero
    for (index = startCar; index < source.length && index != nextIndex; ++index)
    {
      if (index == source.length - 1)
      {
        ++indexInArray;
        sortedCars[indexInArray] = index;
    // Setting index to -1 wraps the scan back to car 0 after the increment.
    index = -1;
      }
      else
      {
        ++indexInArray;
        sortedCars[indexInArray] = index;
      }
    }
    return sortedCars;
  }
}

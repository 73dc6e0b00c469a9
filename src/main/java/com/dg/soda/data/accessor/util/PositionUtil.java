/*
 * Computes int sort positions: getPosition derives one from a row and a column, and
 * getNextPositionUpward picks a value below pos2 by a step that grows more slowly than the gap to
 * pos1.
 */
package com.dg.soda.data.accessor.util;

public class PositionUtil
{

  public static int getPosition(int row, int column)
  {
    int pos = Integer.MAX_VALUE / 2;

    // Row 0, column 1 gives an offset of 1073741823 and a position of 2147483646; row 1 gives
    // 1610612734.
    int offset = pos / (row + 1) * column;

    return pos + offset;
  }

  public static int getNextPositionUpward(int pos1, int pos2)
  {
    // move down from pos2 by diff^0.62
    int increment = getIncrement(pos1, pos2);
    // Example: pos1 0 and pos2 1000 give a step of 1000^0.62, about 72, so the result is 928.
    int result = pos2 - increment;

    return result;
  }

  private static int getIncrement(int pos1, int pos2)
  {
    long diff = getDiff(pos1, pos2);

    double exponent = 0.62;
    long increment = (long) Math.pow(diff, exponent);

    return (int) increment;
  }

  private static long getDiff(int pos1, int pos2)
  {
    // The gap is computed in long, so pos1 -10 and pos2 20 give 30 without int overflow.
    long diff = pos1 < 0 ? Math.abs((long) (pos1 == Integer.MIN_VALUE ? pos1 + 1 : pos1)) + pos2 : pos2 - pos1;

    return diff;
  }

}

/*
 * Converts between numeric, string and boolean forms: the selectionArgs overloads give one decimal
 * String per element, selectionInArgs joins ids with commas, and the list and array helpers box or
 * unbox ints and longs. All methods are static and keep no state.
 */
package com.dg.soda.data.accessor.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Converter
{

  /**
   * Copies the varargs into a new array, and a null element stays null.
   */
  public static String[] selectionArgs(String... args)
  {
    List<String> argList = new ArrayList<>(args.length);
    for (String s : args)
    {
      argList.add(s);
    }
    return argList.toArray(new String[0]);
  }

  public static String[] selectionArgs(int[] args)
  {
    List<String> argList = new ArrayList<>(args.length);
    for (int i : args)
    {
      argList.add(Integer.valueOf(i).toString());
    }
    return argList.toArray(new String[0]);
  }

  /**
   * Each element is unboxed to int, so a null element throws NullPointerException; the Long
   * overloads below behave the same.
   */
  public static String[] selectionArgs(Integer... args)
  {
    List<String> argList = new ArrayList<>(args.length);
    for (int i : args)
    {
      argList.add(Integer.valueOf(i).toString());
    }
    return argList.toArray(new String[0]);
  }

  public static String[] selectionArgs(long[] longArrays)
  {
    List<String> argList = new ArrayList<>(longArrays.length);
    for (long l : longArrays)
    {
      argList.add(Long.valueOf(l).toString());
    }
    return argList.toArray(new String[0]);
  }

  public static String[] selectionArgs(Long... longs)
  {
    List<String> argList = new ArrayList<>(longs.length);
    for (long l : longs)
    {
      argList.add(Long.valueOf(l).toString());
    }
    return argList.toArray(new String[0]);
  }

  /**
   * A comma goes before every id except the first: {3, 7, 42} gives "3,7,42", and an empty array
   * gives an empty string.
   */
  public static String selectionInArgs(long[] ids)
  {
    StringBuilder inClause = new StringBuilder();
    for (long id : ids)
    {
      if (inClause.length() > 0)
        inClause.append(",");

      inClause.append(Long.valueOf(id).toString());
    }

    return inClause.toString();
  }

  public static String selectionInArgs(Long[] ids)
  {
    StringBuilder inClause = new StringBuilder();
    for (long id : ids)
    {
      if (inClause.length() > 0)
        inClause.append(",");

      inClause.append(Long.valueOf(id).toString());
    }

    return inClause.toString();
  }

  /**
   * Pads with zeros through a DecimalFormat pattern made of targetLength zeros: leadingZeroes(7,
   * 3) gives "007", and longer numbers are not cut, so 12345 gives "12345".
   */
  public static String leadingZeroes(int number, int targetLength)
  {
    char[] zeroes = new char[targetLength];
    Arrays.fill(zeroes, '0');

    return new DecimalFormat(String.valueOf(zeroes)).format(number);
  }

  /**
   * A null array gives an empty list, unlike toIntArray and toLongArray, which return null for
   * null.
   */
  public static List<Long> toObjectList(long[] primitiveLongArray)
  {
    List<Long> objectArray = new ArrayList<>();

    if (primitiveLongArray != null)
      for (long e : primitiveLongArray)
        objectArray.add(e);

    return objectArray;
  }

  /**
   * A null element in the list throws NullPointerException on unboxing.
   */
  public static int[] toIntArray(List<Integer> list)
  {
    if (list == null)
      return null;

    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = list.get(i);
    }

    return result;
  }

  public static long[] toLongArray(List<Long> list)
  {
    if (list == null)
      return null;

    long[] result = new long[list.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = list.get(i);
    }

    return result;
  }

  public static int booleanToInt(boolean b)
  {
    return b ? 1 : 0;
  }

  /**
   * Any non-zero value, negatives included, is true; this is the reverse of booleanToInt's 1 and
   * 0.
   */
  public static boolean intToBoolean(int b)
  {
    return b != 0;
  }
}

/*
 * Clamps a value into a range given by two ends in either order; the int and long overloads follow
 * the same steps.
 */
package com.talvalor.ldc.util;

/**
 * Utility methods to do more complex calculations on numbers.
 *
 */
public final class NumberUtils
{
  public static final int clamp( int number, int end1, int end2 )
  {
    int adjusted = number;
    int min = 0;
    int max = 0;

    // Equal ends take the else branch and set both bounds to that value, so any input returns it.
    // Example: clamp(15, 10, 0) gives min 0 and max 10, and returns 10.
    if ( end1 < end2 )
    {
      min = end1;
      max = end2;
    }
    else
    {
      min = end2;
      max = end1;
    }
    
    if ( number < min )
    {
      adjusted = min;
    }
    else if ( number > max )
    {
      adjusted = max;
    }

    return adjusted;
  }


  public static final long clamp( long number, long end1, long end2 )
  {
    long adjusted = number;
    long min = 0;
    long max = 0;

    if ( end1 < end2 )
    {
      min = end1;
      max = end2;
    }
    else
    {
      min = end2;
      max = end1;
    }
    
    if ( number < min )
    {
      adjusted = min;
    }
    else if ( number > max )
    {
      adjusted = max;
    }

    return adjusted;
  }

}

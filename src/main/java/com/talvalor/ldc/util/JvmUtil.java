/*
 * Builds readable text about the running JVM from the platform MXBeans: the heap limit, current
 * memory use with the collection count, and the startup arguments. Byte counts are divided by 1024
 * twice and printed as megabytes through one shared number format.
 */
package com.talvalor.ldc.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Utility class to access Java VM statics.
 *
 */
public class JvmUtil
{ 
  /**
   * Shows grouping and exactly one decimal place, so 2048.0 prints as "2,048.0" and 0.04 prints as
   * "0.0".
   */
  private static NumberFormat megaBytesFormat = new DecimalFormat( "###,##0.0" );


  /**
   * 
   * @return The maximum allocatable memory allowed by the JVM configuration.
   */
  public static String getMaxMemoryFootprintMessage()
  {
    String maxMemoryMessage = "" ;
    final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    final long max = memoryBean.getHeapMemoryUsage().getMax();
    // The MXBean reports -1 when no heap limit is set, and zero is also treated as undefined here.
    // For example, a max of 268435456 bytes divides to 256.0 and prints as "Maximum memory
    // configured : 256.0 MB".
    if (max > 0)
    {
      final double maxMemory = max / ( 1024.0 * 1024.0 );
      maxMemoryMessage = "Maximum memory configured : " + JvmUtil.megaBytesFormat.format( maxMemory ) + " MB";
    }
    else
    {
      maxMemoryMessage = "The maximum memory is undefined";
    } 
    return maxMemoryMessage;
  }


  /**
   * 
   * @return The reserved memory message.
   */
  public static String getCurrentMemoryFootprintMessage()
  {
    final long memoryUsed = getUsedMemory();
    // Used and total each add heap and non-heap figures, so they can exceed the heap-only maximum
    // reported above.
    final double memory = memoryUsed / ( 1024.0 * 1024.0 );
    final double totalMemory = getTotalMemory() / ( 1024.0 * 1024.0 );
    return "footprint memory :: used : " + JvmUtil.megaBytesFormat.format( memory ) + " MB, total : " + JvmUtil.megaBytesFormat.format( totalMemory ) + " MB , gc count: " + getGcCount();
  }

  /**
   * 
   * @return The JVM input arguments.
   */
  public static String getVMArguments()
  {
    final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    return org.apache.commons.lang3.StringUtils.join( runtimeMXBean.getInputArguments(), ';' );
  }

  // ----------------------------------
  // -- PRIVATE
  //

  /**
   * 
   * @return The currently allocated memory.
   */
  private static long getUsedMemory()
  {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
  }


  /**
   * 
   * @return The total reserved memory.
   */
  private static long getTotalMemory()
  {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted() + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted();
  }


  /**
   * 
   * @return The current GC count.
   */
  private static long getGcCount()
  {
    long sum = 0;
    for ( GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans() )
    {
      final long count = b.getCollectionCount();
      // A collector that cannot report its count returns -1, and that value is skipped so it does
      // not lower the sum.
      if ( count != -1 )
      {
        sum += count;
      }
    }
    return sum;
  }
}

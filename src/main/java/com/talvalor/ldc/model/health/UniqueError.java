/*
 * Holds one error message with its category and an occurrence count; the count starts at 1 because
 * creating the object records the first occurrence, and setCount lets package code replace it.
 */
package com.talvalor.ldc.model.health;

import java.io.Serializable;

public class UniqueError implements Serializable
{
  private static final long serialVersionUID = 134824475068173894L;

  private String category;
  private int    count;
  private String message;

  public UniqueError(final String category, final String message)
  {
    this.category = category;
    this.count = 1;
    this.message = message;
  }

  String getCategory()
  {
    return category;
  }

  public int getCount()
  {
    return count;
  }

  void setCount(final int count)
  {
    this.count = count;
  }

  public String getMessage()
  {
    return message;
  }
}

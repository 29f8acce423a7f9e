/*
 * Immutable description of one synced field: its name, and whether it is outbound, required and a
 * correlation field.
 */
package com.talvalor.ldc.config;

public final class FieldConfig {

  private final String fieldName;
  
  private final boolean outbound;
  
  private final boolean required;
  
  private final boolean correlationField;
  
  public FieldConfig(String fieldName, boolean outbound, boolean required, boolean correlationField) {
    this.fieldName = fieldName;
    this.outbound = outbound;
    this.required = required;
    this.correlationField = correlationField;
  }
  
  /**
   * Short form for a field that is neither required nor a correlation field.
   */
  public FieldConfig(String fieldName, boolean outbound) {
    this(fieldName, outbound, false, false);
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isOutbound() {
    return outbound;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isCorrelationField() {
    return correlationField;
  }
  
  /**
   * Each entry starts on a new tab-indented line, so a printed list of these shows one field per
   * line.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("\n\t field Name=");
    builder.append(fieldName);
    builder.append(",  outbound=");
    builder.append(outbound);
    builder.append(",  required=");
    builder.append(required);
    builder.append(",  correlationField=");
    builder.append(correlationField);
    return builder.toString();
  }
  

  
}

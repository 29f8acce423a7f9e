package com.talvalor.ldc.config;

import com.talvalor.ldc.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable representation of a set of field mappings, each with a field name and its data flow direction.
 *
 * @see FieldConfig
 */
public final class FieldsConfiguration {

    private final List<FieldConfig> fieldConfigList;
    private final Map<String, FieldConfig> fieldConfigMap;
    private final List<String> fieldNameList;
    private final List<FieldConfig> inboundFieldConfigList;
    private final List<FieldConfig> outboundFieldConfigList;
    private final List<FieldConfig> requiredFieldConfigList;
    private final List<FieldConfig> correlationFieldConfigList;

    private int hashCode;

    /**
     * Builds the derived lists in one pass over fieldConfigList, keeping the order in which fields
     * were added. Each is wrapped unmodifiable, so the getters can return it directly without
     * copying.
     */
    private FieldsConfiguration(List<FieldConfig> fieldConfigList, Map<String, FieldConfig> fieldConfigMap) {
        this.fieldConfigList = fieldConfigList;
        this.fieldConfigMap = fieldConfigMap;
        this.hashCode = 0;

        List<String> nameList = new ArrayList<String>(0);
        List<FieldConfig> inFieldConfigList = new ArrayList<FieldConfig>(0);
        List<FieldConfig> outFieldConfigList = new ArrayList<FieldConfig>(0);

        List<FieldConfig> reqFieldConfigList = new ArrayList<FieldConfig>(0);
        List<FieldConfig> corrFieldConfigList = new ArrayList<FieldConfig>(0);

        // A null or empty list leaves every derived list empty, so allFieldsAreInbound and
        // allFieldsAreOutbound both return true.
        if (null != fieldConfigList && fieldConfigList.size() > 0) {
            for (FieldConfig fieldConfig : fieldConfigList) {
                // General
                nameList.add(fieldConfig.getFieldName());
                // Outbound
                if (fieldConfig.isOutbound()) {
                    outFieldConfigList.add(fieldConfig);
                } else {
                    inFieldConfigList.add(fieldConfig);
                }
                // Required
                if (fieldConfig.isRequired()) {
                    reqFieldConfigList.add(fieldConfig);
                }
                // Correlation Field
                if (fieldConfig.isCorrelationField()) {
                    corrFieldConfigList.add(fieldConfig);
                }
            }
        }

        fieldNameList = Collections.unmodifiableList(nameList);
        inboundFieldConfigList = Collections.unmodifiableList(inFieldConfigList);
        outboundFieldConfigList = Collections.unmodifiableList(outFieldConfigList);
        requiredFieldConfigList = Collections.unmodifiableList(reqFieldConfigList);
        correlationFieldConfigList = Collections.unmodifiableList(corrFieldConfigList);
    }

    /**
     * Null and empty names are answered before the map lookup. Matching is exact and
     * case-sensitive on the stored name.
     */
    public boolean isDefined(String fieldName) {
        if (null == fieldName || "".equals(fieldName)) {
            return false;
        }
        return fieldConfigMap.containsKey(fieldName);
    }

    public FieldConfig getFieldConfig(String fieldName) {
        if (null == fieldName || "".equals(fieldName)) {
            return null;
        }
        return fieldConfigMap.get(fieldName);
    }

    public List<FieldConfig> getFieldConfigList() {
        return fieldConfigList;
    }

    public List<FieldConfig> getInboundFieldConfigList() {
        return inboundFieldConfigList;
    }

    /**
     * Names come back in the order the fields were added, and each call returns a fresh array.
     */
    public String[] getInboundFieldNames() {
        String[] nameArray = new String[inboundFieldConfigList.size()];
        for (int i = 0; i < inboundFieldConfigList.size(); i++) {
            nameArray[i] = inboundFieldConfigList.get(i).getFieldName();
        }
        return nameArray;
    }

    /**
     * Also true when no fields are configured at all.
     */
    public boolean allFieldsAreInbound() {
        return (outboundFieldConfigList.size() == 0);
    }

    public List<FieldConfig> getOutboundFieldConfigList() {
        return outboundFieldConfigList;
    }

    public String[] getOutboundFieldNames() {
        String[] nameArray = new String[outboundFieldConfigList.size()];
        for (int i = 0; i < outboundFieldConfigList.size(); i++) {
            nameArray[i] = outboundFieldConfigList.get(i).getFieldName();
        }
        return nameArray;
    }

    public boolean allFieldsAreOutbound() {
        return (inboundFieldConfigList.size() == 0);
    }

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    /**
     * The returned array is a new one, so callers may change it without affecting fieldNameList.
     */
    public String[] getFieldNameArray() {
        return fieldNameList.toArray(StringUtils.EMPTY_STRING_ARRAY);
    }

    public List<FieldConfig> getRequiredFieldConfigList() {
        return requiredFieldConfigList;
    }

    /**
     * @return the field configurations marked as correlation fields.
     */
    public List<FieldConfig> getCorrelationFieldConfigList() {
        return correlationFieldConfigList;
    }

    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof FieldsConfiguration)) {
            return false;
        }

        FieldsConfiguration fc = (FieldsConfiguration) other;
        // Two configurations are judged equal when they hold the same names with the same three
        // flags, in list order. Differing hash codes rule out equality early.
        if (hashCode() != fc.hashCode() || fieldConfigList.size() != fc.fieldConfigList.size()) {
            return false;
        }
        for (int i = 0; i < fieldConfigList.size(); i++) {
            FieldConfig a = fieldConfigList.get(i);
            FieldConfig b = fc.fieldConfigList.get(i);
            if (!a.getFieldName().equals(b.getFieldName()) || a.isOutbound() != b.isOutbound()
                    || a.isRequired() != b.isRequired() || a.isCorrelationField() != b.isCorrelationField()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computed on first use and cached, since the field lists cannot change after construction. A
     * result of 0 cannot be told apart from "not yet computed", so it is recomputed on each call.
     * Example: a single field "a" (String hash 97) that is outbound, not required and not a
     * correlation field gives 1*31+97=128, then 128*31+1=3969, then 3969*31+0=123039, then
     * 123039*31+0=3814209.
     */
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int h = 1;
            // Order matters, so the same fields added in a different order give a different hash.
            for (int i = 0; i < fieldConfigList.size(); i++) {
                FieldConfig fieldConfig = fieldConfigList.get(i);
                h = h * 31 + fieldConfig.getFieldName().hashCode();
                h = h * 31 + (fieldConfig.isOutbound() ? 1 : 0);
                h = h * 31 + (fieldConfig.isRequired() ? 1 : 0);
                h = h * 31 + (fieldConfig.isCorrelationField() ? 1 : 0);
            }
            hashCode = h;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldConfigList.toArray());
    }

    /**
     * Collects field configurations and builds an immutable {@link FieldsConfiguration}.
     */
    public static final class Builder {

        private List<FieldConfig> fieldConfigList;
        private Map<String, FieldConfig> fieldConfigMap;

        public Builder() {
            this.fieldConfigList = new ArrayList<FieldConfig>();
            this.fieldConfigMap = new HashMap<String, FieldConfig>();
        }

        /**
         * Add a new field configuration to the collection of User Fields.
         *
         * @param fieldName the name of the user field
         * @param outbound  true if this field is outbound, false if it is inbound.
         * @return the builder object with the new field
         * @throws InvalidFieldConfigurationException when the fieldName value is not valid
         */
        public Builder addField(String fieldName, boolean outbound) throws InvalidFieldConfigurationException {
            if (null == fieldName) {
                throw new InvalidFieldConfigurationException("Invald null field name");
            }
            if (StringUtils.isEmpty(fieldName)) {
                throw new InvalidFieldConfigurationException("Invald empty field name");
            }
            // Names are matched exactly, so "Mail" and "mail" are both accepted. Rejecting
            // duplicates keeps the list and the map at one entry per name.
            if (fieldConfigMap.containsKey(fieldName)) {
                throw new InvalidFieldConfigurationException("Duplicate field name: " + fieldName);
            }
            FieldConfig fieldConfig = new FieldConfig(fieldName, outbound);
            fieldConfigList.add(fieldConfig);
            fieldConfigMap.put(fieldConfig.getFieldName(), fieldConfig);
            return this;
        }

        /**
         * Add a new field configuration to the collection of User Fields.
         *
         * @param fieldName       the name of the user field
         * @param outbound        true if this field is outbound, false if it is inbound.
         * @param required        true if this field should be mandatory.
         * @param correlationField true if this field is a correlation field.
         * @return the builder object with the new field
         * @throws InvalidFieldConfigurationException when the fieldName value is not valid
         */
        public Builder addField(String fieldName, boolean outbound, boolean required, boolean correlationField) throws InvalidFieldConfigurationException {
            if (null == fieldName) {
                throw new InvalidFieldConfigurationException("Invald null field name");
            }
            if (StringUtils.isEmpty(fieldName)) {
                throw new InvalidFieldConfigurationException("Invald empty field name");
            }
            if (fieldConfigMap.containsKey(fieldName)) {
                throw new InvalidFieldConfigurationException("Duplicate field name: " + fieldName);
            }
            FieldConfig fieldConfig = new FieldConfig(fieldName, outbound, required, correlationField);
            fieldConfigList.add(fieldConfig);
            fieldConfigMap.put(fieldConfig.getFieldName(), fieldConfig);
            return this;
        }

        /**
         * The list and map are wrapped, not copied. Further addField calls on this builder would
         * show through getFieldConfigList, isDefined and getFieldConfig of an already built
         * result, while its derived lists stay as they were.
         */
        public FieldsConfiguration build() {
            return new FieldsConfiguration(
                    Collections.unmodifiableList(fieldConfigList),
                    Collections.unmodifiableMap(fieldConfigMap)
            );
        }
    }
}

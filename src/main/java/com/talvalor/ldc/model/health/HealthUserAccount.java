package com.talvalor.ldc.model.health;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable record of one user named in a health error or warning: DN, external id and missing
 * attribute names.
 */
public class HealthUserAccount implements Serializable {


    private static final long serialVersionUID = -5575771799779505524L;
    private String distinguishedName;
    private String externalId;
    private ArrayList<String> missingAttributes;

    /**
     * Empty constructor initializes empty collection for missingAttributes to avoid NPE.
     */
    public HealthUserAccount() {
        this.setMissingAttributes(new ArrayList<String>());
    }

    /**
     * Instantiate an object with the given distinguished name
     */
    public HealthUserAccount(String distinguishedName) {
        this();
        this.setDistinguishedName(distinguishedName);
    }

    /**
     * Instantiate an object with all fields populated
     */
    public HealthUserAccount(String distinguishedName, String externalId, ArrayList<String> missingAttrs) {
        this(distinguishedName);
        this.setExternalId(externalId);
        if (missingAttrs != null && !missingAttrs.isEmpty()) {
            this.getMissingAttributes().addAll(missingAttrs);
        }
    }

    /**
     * @return the distinguishedName
     */
    public final String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * @param distinguishedName the distinguishedName to set
     */
    public final void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * @return the externalId
     */
    public final String getExternalId() {
        return externalId;
    }

    /**
     * @param externalId the externalId to set
     */
    public final void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * @return the missingAttributes
     */
    public final ArrayList<String> getMissingAttributes() {
        // Returns the live list, so changes by callers alter this account.
        return missingAttributes;
    }

    /**
     * @param missingAttributes the missingAttributes to set
     */
    public final void setMissingAttributes(ArrayList<String> missingAttributes) {
        this.missingAttributes = missingAttributes;
    }


}

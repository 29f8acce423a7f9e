package com.talvalor.ldc.connector;

/**
 *  LDAP connector Profile, the status is either active or passive.
 */
public enum LdapConnectorProfile {
    ACTIVE("Active"),
    PASSIVE("Passive");
    
    private String profile;
    
    /**
     * Create the enum.
     * 
     * @param profile display name of the profile
     */
    private LdapConnectorProfile(String profile) {
        this.profile = profile;
    }
    
    public boolean isActive() {
        return this.equals(ACTIVE); 
    }
    
    /**
     * Returns the display name "Active" or "Passive", not the constant name. Use name() for
     * valueOf lookups.
     */
    @Override
    public String toString() {
        return this.profile;
    }
}

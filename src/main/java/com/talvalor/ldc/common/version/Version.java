package com.talvalor.ldc.common.version;

public interface Version {

    /**
     * Current connector version name
     * @return the name of the application
     */
    public String getName();

    /**
     * Short description of the current application
     * @return the description of this app
     */
    public String getDescription();
    /**
     * @return the major version number for this connector
     */
    public int getMajorVersion();
    /**
     * @return the minor version number for this connector
     */
    public int getMinorVersion();
    
    /**
     * Third version component, after major and minor. This interface does not tie getVersion's
     * string to these numbers.
     */
    public int getPatchNumber();

    /**
     * @return type/flavor of the version 
     */
    public String getType();
    
    /**
     * @return the date the version has been built
     */
    public String getBuildDate();
    
    /**
     * @return the code version
     */
    public String getVersion();
}

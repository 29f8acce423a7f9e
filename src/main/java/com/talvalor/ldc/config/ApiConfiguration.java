package com.talvalor.ldc.config;

import com.talvalor.ldc.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration object about the provisioning API.
 *
 */
public class ApiConfiguration {

    /**
     * API key to authenticate against the Directory Platform.
     */
    private final String apiKey;

    /**
     * Directory ID, which is Directory Platform instance identifier.
     */
    private final String directoryId;

    /**
     * API version.
     */
    private final String version;


    /**
     * Once completeness has been checked, avoid checking it again and again.
     */
    private boolean completenessChecked = false;

    /**
     * Result of the completeness test.
     */
    private boolean complete = false;

    /**
     * Contains the list of missing parameters.
     */
    private List<String> incompleteList;

    /**
     * Create an API configuration object.
     * This constructor is private, use a Builder, see {@link com.talvalor.ldc.config.ApiConfiguration.Builder}.
     * @param apiKey the API key.
     * @param directoryId the directory id of the Directory Platform instance.
     * @param version the API version
     */
    private ApiConfiguration(String apiKey, String directoryId, String version) {
        this.apiKey = apiKey;
        this.directoryId = directoryId;
        this.version = version;
    }

    /**
     * Check if the current API seems complete.
     * @return true is complete, false otherwise.
     */
    public boolean isComplete() {
        // The checked fields are final, so the first result stays valid and later calls return it
        // without checking again.
        if (completenessChecked) {
            return complete;
        }
        // Results are kept in locals and stored in the fields only after all three checks have
        // run.
        boolean localComplete = true;
        final List<String> localList = new ArrayList<>();

        // Each missing value adds its own message, so every gap is reported at once instead of
        // stopping at the first.
        if (StringUtils.isEmpty(apiKey)) {
            localComplete = false;
            localList.add("API key is missing");
        }

        if (StringUtils.isEmpty(directoryId)) {
            localComplete = false;
            localList.add("Directory ID is missing");
        }

        if (StringUtils.isEmpty(version)) {
            localComplete = false;
            localList.add("Version is missing");
        }

        completenessChecked = true;
        complete = localComplete;
        // A read-only view, so callers of getIncompleteList cannot change the cached result. It is
        // empty when the configuration is complete.
        incompleteList = Collections.unmodifiableList(localList);
        return complete;
    }

    public List<String> getIncompleteList() {
        // Runs the check first, so the list is filled even if isComplete was never called.
        isComplete();
        return incompleteList;
    }

    /**
     * @return the apiKey
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * @return the directoryId
     */
    public String getDirectoryId() {
        return directoryId;
    }

    /**
     * @return the API version
     */
    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((apiKey == null) ? 0 : apiKey.hashCode());
        result = prime * result + ((directoryId == null) ? 0 : directoryId.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ApiConfiguration)) {
            return false;
        }
        final ApiConfiguration other = (ApiConfiguration) obj;
        if (apiKey == null) {
            if (other.apiKey != null) {
                return false;
            }
        } else if (!apiKey.equals(other.apiKey)) {
            return false;
        }
        if (directoryId == null) {
            if (other.directoryId != null) {
                return false;
            }
        } else if (!directoryId.equals(other.directoryId)) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("\n apiKey=");
        // The key goes through StringUtils.mask and is not printed as is. The id and version are
        // printed unchanged.
        builder.append(StringUtils.mask(apiKey));
        builder.append("\n directoryId=");
        builder.append(directoryId);
        builder.append("\n version=");
        builder.append(version);
        return builder.toString();
    }

    /**
     * Values left unset stay null. build does no validation, so use isComplete to find what is
     * missing.
     */
    public static final class Builder {
        private String apiKey = null;
        private String directoryId = null;
        private String version = null;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDirectoryId(String directoryId) {
            this.directoryId = directoryId;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(apiKey, directoryId, version);
        }
    }
}

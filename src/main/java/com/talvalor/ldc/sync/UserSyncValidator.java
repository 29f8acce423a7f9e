/*
 * Decides whether a user may be synced by checking which configured fields it carries, under rules
 * that depend on advanced mode and the directory role. A rejected user gets a logged warning and a
 * health-report warning naming the missing fields.
 */
package com.talvalor.ldc.sync;

import com.talvalor.ldc.config.Configuration;
import com.talvalor.ldc.config.DirectoryRole;
import com.talvalor.ldc.config.FieldConfig;
import com.talvalor.ldc.model.User;
import com.talvalor.ldc.model.health.HealthReport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSyncValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserSyncValidator.class);
	/**
	 * In advanced mode a user is valid when at least one correlation field is present and, for a
	 * multi-master directory role only, all required fields are present; otherwise all required
	 * fields must be present. A field counts as present when user.get returns non-null, so an
	 * empty string passes.
	 */
	public static boolean validateUser(User user, Configuration configuration) {
		boolean validUser = true;
        if (configuration.isAdvancedMode()) {// advanced user sync is
        									 // turned on. Checking the
												// correlation and required field config.
        	List<FieldConfig> correlationFields = configuration.getSyncConfiguration().getFieldsConfiguration()
        													   .getCorrelationFieldConfigList();
        	// With an empty correlation list this stays false, so every user fails in advanced
        	// mode.
        	boolean hasCorrelationField = false;
            boolean hasAllRequiredFields = true;
            StringBuffer errors = new StringBuffer();
            errors.append("Correlation fields : {");
            
        	for (FieldConfig field : correlationFields) {
        		if (user.get(field.getFieldName()) == null) {
        			errors.append(field.getFieldName() + " ");
        		}else {
        			hasCorrelationField = true;
        		}
        	}
        	errors.append(" } are not present. ");
        	
        	// Once any correlation field is found the correlation text is dropped, so the warning
        	// lists only missing required fields. For correlation fields mail and uid with only
        	// mail set, the buffer is cleared; with neither set it holds "Correlation fields :
        	// {mail uid  } are not present. ".
        	if (hasCorrelationField) {
        		errors = new StringBuffer();
        	}
        	// Outside multi-master, required fields go unchecked here and hasAllRequiredFields
        	// stays true.
        	if (DirectoryRole.MULTI_MASTER.equals(configuration.getDirectoryRole())) {
        		List<FieldConfig> requiredFields = configuration.getSyncConfiguration().getFieldsConfiguration().getRequiredFieldConfigList();
        		errors.append("Required fields : {");
        		for (FieldConfig field : requiredFields) {
        			if (user.get(field.getFieldName()) == null) {
        				hasAllRequiredFields = false;
        				errors.append(field.getFieldName() + " ");
        			}
        		}
        		errors.append("} are not present. ");
        	}
        	validUser = hasAllRequiredFields & hasCorrelationField;
            if (!validUser) {
                LOGGER.warn("UserSyncValidator: validateUserAdvancedMode, " +errors.toString() + " for user dn " + user.get(User.StaticField.DN));
                HealthReport.getInstance().getSyncUserHealth().reportWarning("User invalid: " +errors.toString(), user);
            }
        	
        }else {
    		LOGGER.debug("UserSyncValidator: validateUserAdvancedMode, advanded mode is not enabled.");
           	List<FieldConfig> requiredFields = configuration.getSyncConfiguration().getFieldsConfiguration().getRequiredFieldConfigList();
           	StringBuffer errors = new StringBuffer("Required fields : {");
            boolean hasAllRequiredFields = true;
            for (FieldConfig field : requiredFields) {
            	if (user.get(field.getFieldName()) == null) {
            		hasAllRequiredFields = false;
            		errors.append(field.getFieldName() + " ");
            	}
            }
            errors.append("} are not present. ");
            if (!hasAllRequiredFields) {
                LOGGER.warn("UserSyncValidator: validateUserAdvancedMode, " +errors.toString() + " for user dn " + user.get(User.StaticField.DN));
                HealthReport.getInstance().getSyncUserHealth().reportWarning("User invalid: " +errors.toString(), user);
                validUser = false;
            }
        }
        return validUser;
	}

}

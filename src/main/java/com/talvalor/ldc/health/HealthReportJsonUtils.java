/*
 * Serializes a HealthReport into a fixed nested JSON document of the form
 * {"healthReport":{…,"entries":{"DirectoryHealth":{…,"SyncStatus":{…},"ErrorMessages":[…]}}}}. The
 * public write wraps a Writer in a Jackson generator that escapes non-ASCII characters, then hands
 * off to the package-level overload. That overload emits every field in a fixed order and flushes.
 * Most values, including booleans and counts, are written as JSON strings; only failureCount and
 * each error's count are JSON numbers. Timestamps use TIMESTAMP_PATTERN to millisecond precision,
 * and absent times become empty strings.
 */
package com.talvalor.ldc.health;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.talvalor.ldc.model.health.HealthReport;
import com.talvalor.ldc.model.health.UniqueError;

import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthReportJsonUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(HealthReportJsonUtils.class);
	public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Built once from TIMESTAMP_PATTERN and shared by every call; DateTimeFormatter is immutable,
	 * so concurrent writes can reuse it.
	 */
	public static final DateTimeFormatter LDT_FOMATTER = DateTimeFormatter.ofPattern(TIMESTAMP_PATTERN);

    /**
     * Write the HealthReport as JSON to a character stream Writer
     */
    static public void write(HealthReport healthReport, Writer writer) throws IOException {
    	if(healthReport == null) {
    		throw new IOException("JSON write failed: null healthReport");
    	}
    	if(writer == null) {
    		throw new IOException("JSON write failed: null Writer");
    	}
    	JsonFactory f = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();
    	JsonGenerator g = f.createGenerator(writer);
    	write(healthReport, g);
    }
    
    /**
     * Write the HealthReport as JSON to a JsonGenerator
     */
    static void write(HealthReport healthReport, JsonGenerator g) throws IOException {
    	if(healthReport == null) {
    		throw new IOException("JSON write failed: null healthReport");
    	}
    	if(g == null) {
    		throw new IOException("JSON write failed: null JsonGenerator");
    	}
    	
    	g.writeStartObject();
    	// root name of the json
    	g.writeFieldName("healthReport");
    	
    	g.writeStartObject();
    	
    	g.writeStringField("machineName", healthReport.getMachineName());
    	// currentTime is the moment of serialization, not a value stored in the report.
    	g.writeStringField("currentTime", LocalDateTime.now().format(LDT_FOMATTER));

    	g.writeStringField("profile", healthReport.getProfile());
    	g.writeStringField("connectorId", healthReport.getConnectorId());

    	// A null lastUserSync is written as an empty string rather than causing a format call on
    	// null.
    	g.writeStringField("lastUserSync", (healthReport.getLastUserSync() == null ? "" : healthReport.getLastUserSync().format(LDT_FOMATTER)));
    	// String.valueOf turns a true flag into the string "true" and a count of 3 into "3", not
    	// into JSON literals.
    	g.writeStringField("currentlySyncing", String.valueOf(healthReport.isCurrentlySyncing()));
    	g.writeStringField("userQueueCount", String.valueOf(healthReport.getUserQueueCount()));

    	g.writeFieldName("entries");
      	g.writeStartObject();
      	g.writeFieldName("DirectoryHealth"); 
    	g.writeStartObject();  
    	
    	g.writeStringField("OUCount",  String.valueOf(healthReport.getOUCount())); 
    	g.writeStringField("canReachDC",  String.valueOf(healthReport.getCanReachLDAP())); 
    	g.writeStringField("name",  healthReport.getDirectoryName());

    	g.writeFieldName("SyncStatus"); 
    	g.writeStartObject(); 

    	g.writeStringField("potentialUserCount",  String.valueOf(healthReport.getDirectoryHealth().getPotentialUserCount())); 
    	g.writeStringField("success",  String.valueOf(healthReport.getDirectoryHealth().getSyncSuccess())); 

    	// LocalDateTime.MIN is written as an empty string
    	g.writeStringField("lastSuccess",  LocalDateTime.MIN.equals(healthReport.getDirectoryHealth().getLastSuccess()) ? "" : healthReport.getDirectoryHealth().getLastSuccess().format(LDT_FOMATTER)); 
    	g.writeStringField("firstFailure",  LocalDateTime.MIN.equals(healthReport.getDirectoryHealth().getFirstFailure()) ? "" : healthReport.getDirectoryHealth().getFirstFailure().format(LDT_FOMATTER)); 

    	g.writeNumberField("failureCount",  healthReport.getDirectoryHealth().getFailureCount()); 
    	g.writeEndObject();

    	// Each UniqueError becomes {"count":n,"message":"..."}; an empty list yields
    	// "ErrorMessages":[].
    	g.writeArrayFieldStart("ErrorMessages");

    	for (UniqueError uniqueError: healthReport.getDirectoryHealth().getErrorMessages()) {
    		g.writeStartObject();
    		g.writeNumberField("count",  uniqueError.getCount()); 
    		g.writeStringField("message",  uniqueError.getMessage()); 
    		g.writeEndObject();
    	}
    	g.writeEndArray();
     
   		g.writeEndObject();   // DirectoryHealth
    	g.writeEndObject();   // entries

    	// Closes the healthReport object and then the root object, balancing the two opened at the
    	// top.
    	g.writeEndObject(); 
    	g.writeEndObject(); 
    	
    	// Pushes the generator's buffered output into the target, so a caller can read a
    	// StringWriter straight after return.
    	g.flush();
    	
    	// getOutputTarget returns the Writer given to the generator; for a StringWriter, as
    	// sendHealthReport passes, this logs the full JSON text.
    	LOGGER.debug("Health Report JSON: " + g.getOutputTarget());
    }
}

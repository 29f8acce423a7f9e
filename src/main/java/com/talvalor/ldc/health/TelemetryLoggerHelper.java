package com.talvalor.ldc.health;

import com.talvalor.ldc.model.health.HealthReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * TelemetryLoggerHelper provide a convenience method
 * to append a HealthReport onto a StringBuilder and log/write the HealthReport to a specific log file
 */
public class TelemetryLoggerHelper {

	/**
	 * A named logger rather than the class name, so logging configuration can route these lines
	 * separately.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("telemetry");

	public static void logTelemetry(String healthReport) {
		// Each entry starts with HealthReport.SEPARATOR_ASTERISK, followed by the report text.
		StringBuilder healthBuilder = new StringBuilder(HealthReport.SEPARATOR_ASTERISK);
		healthBuilder.append(healthReport);

		LOGGER.info(healthBuilder.toString());
	}
}

package com.talvalor.ldc.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);
	
	/**
	 * Checks if JVM has Unlimited JCE Policy files installed.<br><br>
	 * AES supports a maximum of 128 bit key size only. <br>
	 * When Unlimited JCE Policy files are installed, the maximum key length is 2147483647.
	 * @return true: JCE installed, false: not installed 
	 */
	public static final boolean isJCEInstalled() {
		boolean jceInstalled;
		int maxKeyLen;
		try {
			maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			// The limited policy reports 128 and the unlimited one Integer.MAX_VALUE, so any cap
			// up to 128000, such as 256, still yields false.
			if (maxKeyLen > 128000) {
				jceInstalled = true;
			}
			else {
				jceInstalled = false;
			}
		} catch (NoSuchAlgorithmException e) {
			// A JVM without AES is reported as not installed rather than failing the caller.
			LOGGER.error("FATAL: AES Algorithm is not supported by JVM");
			jceInstalled = false;
		}
		return jceInstalled;
	}
	
}

/*
 * Names the accepted password encodings and pairs each with a DigestAlgorithm and a prefix, empty
 * for CLEARTEXT and UNICODEPWD; SHA and SSHA share DigestAlgorithm.SHA and differ only in prefix.
 */
package com.talvalor.ldc.auth;

import com.talvalor.ldc.model.DigestAlgorithm;
import com.talvalor.ldc.util.StringUtils;

public enum LdapPasswordEncoding {
	CLEARTEXT("CLEARTEXT", DigestAlgorithm.PLAINTEXT, ""), SHA("SHA", DigestAlgorithm.SHA, "{sha}"), SSHA("SSHA", DigestAlgorithm.SHA,
			"{ssha}"), UNICODEPWD("UNICODEPWD", DigestAlgorithm.UNICODEPWD, "");

	private String name;
	private DigestAlgorithm digestAlgorithm;
	private String prefix;

	private LdapPasswordEncoding(String name, DigestAlgorithm digestAlgorithm, String prefix) {
		this.name = name;
		this.digestAlgorithm = digestAlgorithm;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public String getAlgorithm() {
		return digestAlgorithm.getAlg();
	}

	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Matches name case-insensitively, so "ssha" gives SSHA; an empty value defaults to CLEARTEXT,
	 * but an unmatched one returns null.
	 */
	public static LdapPasswordEncoding getAlgorithm(String algorithm) {
		if (StringUtils.isEmpty(algorithm))
			return CLEARTEXT;
		else if (CLEARTEXT.name.equalsIgnoreCase(algorithm))
			return CLEARTEXT;
		else if (SHA.name.equalsIgnoreCase(algorithm))
			return SHA;
		else if (SSHA.name.equalsIgnoreCase(algorithm))
			return SSHA;
		else if (UNICODEPWD.name.equalsIgnoreCase(algorithm))
			return UNICODEPWD;

		return null;
	}

	/**
	 * Joins the names in declaration order: CLEARTEXT,SHA,SSHA,UNICODEPWD.
	 */
	public static String getAllNames() {
		StringBuffer sb = new StringBuffer();
		for (LdapPasswordEncoding e : LdapPasswordEncoding.values()) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(e.name);
		}
		return sb.toString();
	}
}

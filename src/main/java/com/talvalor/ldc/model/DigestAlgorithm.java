package com.talvalor.ldc.model;

/**
 * Enum class for various digest algorithms that can be used for hashing
 * passwords.
 *
 */
public enum DigestAlgorithm {

	SHA("SHA"),
	SHA256("SHA256"),
	SHA384("SHA384"),
	SHA512("SHA512"),
	SSHA("SSHA"),
	SSHA256("SSHA256"),
	SSHA384("SSHA384"),
	SSHA512("SSHA512"),
	MD5("MD5"),
	SMD5("SMD5"),
	PKCS5S2("PKCS5S2"),
	CRYPT("CRYPT"),
	/**
	 * This is the only name string that differs from its constant name, so getAlg() returns
	 * "Plaintext".
	 */
	PLAINTEXT("Plaintext"),
	UNICODEPWD("UNICODEPWD");

	private final String alg;
	
	private DigestAlgorithm(String alg) {
		this.alg = alg;
	}
	
	public String getAlg(){
		return alg;
	}
}

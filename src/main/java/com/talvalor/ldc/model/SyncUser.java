/*
 * Holds an immutable request to synchronize one account, and Jackson builds it from the JSON keys
 * external_id, dn, onelogin_id and digest. The JSON constructor passes isValid true, so it needs a
 * positive id. The five-argument form with false is what lets INVALID_USER carry -1. Every string
 * must be non-null and non-empty, and each is interned. equals and hashCode both use all four
 * fields.
 */
package com.talvalor.ldc.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents an object used to request account synchronizations
 *
 */
public class SyncUser {
	/**
	 * A sentinel with id -1, which can only be built because isValid is false here.
	 */
	public static final SyncUser INVALID_USER = new SyncUser("fail", "fail", -1, "fail", false);
	private final String externalId;
	private final String distinguishedName;
	private final int oneloginId;
	private final String digest;
	
	@JsonCreator
	public SyncUser(@JsonProperty("external_id") String externalId,
			@JsonProperty("dn") String distinguishedName,
			@JsonProperty("onelogin_id") int oneloginId,
			@JsonProperty("digest") String digest) {
		this(externalId, distinguishedName, oneloginId, digest, true);
	}

	public SyncUser(String externalId, String distinguishedName, int oneloginId,
					String digest, boolean isValid) {
		if (externalId == null || externalId.isEmpty()) {
			throw new IllegalArgumentException("Invalid argument: externalId='" + externalId +
					"'. Params: " + getParamsMsg(externalId, distinguishedName, oneloginId, digest));
		}

		if (distinguishedName == null || distinguishedName.isEmpty()) {
			throw new IllegalArgumentException("Invalid argument: distinguishedName='" +
					distinguishedName + "'. Params: " +
					getParamsMsg(externalId, distinguishedName, oneloginId, digest));
		}

		// isValid relaxes only this check: id 0 throws when isValid is true and is accepted when
		// it is false.
		if (isValid && oneloginId < 1) {
			throw new IllegalArgumentException("Invalid argument: oneloginId=" +
					oneloginId + ": must be greater than zero. Params: " +
					getParamsMsg(externalId, distinguishedName, oneloginId, digest));
		}

		if (digest == null || digest.isEmpty()) {
			throw new IllegalArgumentException("Invalid argument: digest='" +
					digest + "'. Params: " +
					getParamsMsg(externalId, distinguishedName, oneloginId, digest));
		}

		// Nulls were rejected above, so intern cannot fail here and equals can compare the strings
		// without null checks.
		this.externalId = externalId.intern();
		this.distinguishedName = distinguishedName.intern();
		this.oneloginId = oneloginId;
		this.digest = digest.intern();
	}

	public String getExternalId() {
		return externalId;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public int getOneLoginId() {
		return oneloginId;
	}

	public String getDigest() {
		return digest;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash mixes the same four fields that equals compares, so equal objects get equal
		// hashes.
		result = prime * result + ((digest == null) ? 0 : digest.hashCode());
		result = prime * result + ((distinguishedName == null) ? 0 : distinguishedName.hashCode());
		result = prime * result + ((externalId == null) ? 0 : externalId.hashCode());
		result = prime * result + oneloginId;
		return result;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that == null) {
			return false;
		}
		if (!(that instanceof SyncUser)) {
			return false;
		}

		SyncUser other = (SyncUser) that;
		return oneloginId == other.oneloginId && externalId.equals(other.externalId)
				&& distinguishedName.equals(other.distinguishedName) && digest.equals(other.digest);
	}

	@Override
	public String toString() {
		return getParamsMsg(externalId, distinguishedName, oneloginId, digest);
	}

	private String getParamsMsg(String externalId, String distinguishedName, int oneloginId, String digest) {
		// The id is printed in quotes, as in "onelogin_id":"5", and the same text appears in every
		// exception message.
		return String.format("{\"external_id\":\"%s\", \"dn\":\"%s\", \"onelogin_id\":\"%d\", \"digest\":\"%s\"}",
				externalId, distinguishedName, oneloginId, digest);
	}
}

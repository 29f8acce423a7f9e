/*
 * Maps each account state to an integer code; getStatus scans the constants in order and returns
 * null for an unknown code, so getStatus(9) gives null.
 */
package com.talvalor.ldc.model;

public enum AccountStatus {
	UNACTIVATED (0),
	ACTIVE (1),
	SUSPENDED (2),
	LOCKED (3),
	PASSWORD_EXPIRED (4),
	AWAITING_PASSWORD_RESET (5),
	PENDING (6),
	PENDING_PASSWORD (7),
	SECURITY_QUESTIONS_REQUIRED (8);
	
	int statusCode;
	
	private AccountStatus(int statusCode){
		this.statusCode = statusCode;
	}

	public int getStatusCode(){
		return statusCode;
	}
	
	public static AccountStatus getStatus(int statusCode){
		for (AccountStatus s : AccountStatus.values()) {
			if (s.statusCode == statusCode){
				return s;
			}
		}
		return null;
	}
}

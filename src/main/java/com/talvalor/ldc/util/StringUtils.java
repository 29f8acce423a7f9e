package com.talvalor.ldc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public final class StringUtils {

	//------------------------------------------------------------------------------------------------------
	// Class fields
	//------------------------------------------------------------------------------------------------------
	
	/**
	 * An empty string such as <b>""</b>
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * An empty {@code String} array
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * An empty {@code Integer} array
	 */
	public static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];
	
	//------------------------------------------------------------------------------------------------------
	// Class methods
	//------------------------------------------------------------------------------------------------------
	
	/**
	 * Null-safe string compare.<br>
	 * <ul>
	 *  <li>Do treat null == null</li>
	 *  <li>Do not treat null and empty as equivalent</li>
	 *  <li>Do not treat space and empty as equivalent</li>
	 *  <li>Compare case is important</li>
	 * </ul>
	 * @param s1 a string to compare (case IS important)
	 * @param s2 another string to compare (case IS important)
	 * @return {@code true} only if the string contents are the same, except for a
	 * 			special case that both are null versus "equals" method. 
	 */
	public static final boolean equals(String s1, String s2){
		if (s1 == null && s2 == null) {
			return true;
		}
		if (s1 == null) {
			return false;
		}		
		if (s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	/**
	 * Checks if the values in the string {@code String} array contains the
	 * specified string value. Supports null check of {@code String} array.
	 * @param stringArray the {@code String} array
	 * @param value the {@code String} value to search
	 * @param ignoreCase if {@code true}, then {@code String} comparison ignores case
	 * @return {@code true} if the {@code value} is found.
	 */
	public static final boolean containsString(String[] stringArray, String value, boolean ignoreCase) {
		if (stringArray == null || stringArray.length == 0) {
			return false;
		}
		// A null value matches only a null element, and ignoreCase has no effect on that case.
		if (value == null) {
			for (String s: stringArray) {
				if (s == null) {
					return true;
				}
			}
		}
		else {
			if (ignoreCase) {
				for (String s: stringArray) {
					// equalsIgnoreCase returns false for a null argument, so null elements never
					// match a non-null value.
					if (value.equalsIgnoreCase(s)) {
						return true;
					}
				}
			}
			else {
				for (String s: stringArray) {
					if (value.equals(s)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks if a string is whitespace, empty ("") or null.
	 * @param str the string to check, may be null
	 * @return {@code true} if the string is null, or length == 0 or whitespace
	 */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        // trim strips every char up to U+0020, so " " and "\t\n" count as empty, unlike
        // String.isEmpty.
        return str.trim().length() == 0;
    }

    /**
     * Checks if a string is not empty (""), not null and not whitespace only.
     * @param str the string to check, may be null
     * @return {@code true} if the string is not empty and not null and not whitespace only
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Returns either the passed in string, or if the string is {@code null}, an empty string ("").
     * @param str the string to check, may be null
     * @return the passed in string, or the empty string if it was {@code null}
     */
    public static String defaultString(String str) {
    	if (str != null) {
    		return str;
    	}
    	return EMPTY_STRING;
    }

    /**
     * Returns either the passed in string, or if the string is {@code null}, the value of {@code defaultStr}.
     * @param str the string to check, may be null
     * @param defaultStr the default string to return if the input is null, may be null
     * @return the passed in string, or the default if it was null
     */
    public static String defaultString(String str, String defaultStr) {
    	if (str != null) {
    		return str;
    	}
    	return defaultStr;
    }

    /**
     * Convert a {@code Set<String>} to a String array object.<br><br>
     * Note: If the input is {@code null} or size==0, then return an empty array.
     * @param strSet
     * @return {@code String[]} array of string values 
     */
    public static String[] toStringArray(Set<String> strSet) {
    	// The shared zero-length constant is returned; it cannot be modified, so sharing it is
    	// harmless.
    	if (strSet == null || strSet.size() == 0) {
    		return EMPTY_STRING_ARRAY;
    	}
    	// Passing a zero-length array makes toArray allocate one of the set's size; element order
    	// follows the set's iteration order.
    	return strSet.toArray(EMPTY_STRING_ARRAY);
    }
    
    /**
     * Split a string into a string array.
     * @param str the string to convert, may be null
     * @param delim the regular-expression delimiting pattern
     * @return {@code String[]} of the split element items 
     */
    public static String[] toStringArray(String str, String delim) {
    	// Only null and "" short-circuit, so a blank string is still split. delim is a regex, so
    	// "." or "|" must be escaped. Trailing empties are dropped: "a,,b," gives ["a","","b"].
    	if (str == null || str.isEmpty()) {
    		return EMPTY_STRING_ARRAY;
    	}
    	return str.split(delim);
    }

    /**
     * Convert and split a string into an {@code Integer} array.
     * @param str the string to convert, may be null
     * @param delim the delimiter string
     * @return {@code Integer[]} of the split element items
     */
    public static Integer[] toIntegerArray(String str, String delim) {
    	if (str == null || str.isEmpty()) {
    		return EMPTY_INTEGER_ARRAY;
    	}
    	// Here delim is a set of single characters, not a regex, and adjacent delimiters yield no
    	// empty token: "1, 2,,3" gives [1,2,3].
    	StringTokenizer tokenizer = new StringTokenizer(str, delim);
    	ArrayList<Integer> intList = new ArrayList<Integer>();
    	while (tokenizer.hasMoreElements()) {
    		try {
    			intList.add(Integer.parseInt(tokenizer.nextToken().trim()));
    		}
    		catch (NumberFormatException nfe) {
    			// One bad token discards everything parsed so far: "1,x,3" gives an empty array,
    			// not [1,3].
    			return EMPTY_INTEGER_ARRAY;
    		}
    	}
    	return intList.toArray(new Integer[intList.size()]);
    }
    
    /**
     * Case insensitive check if a {@code String} ends with a specified suffix.<br>
     * <p>
     * <code>null</code>s are handled without exceptions. Two {@code null}
     * references are considered to be equal. The comparison is case insensitive.
     * </p>
     * @param str the {@code String} to check, may be null
     * @param suffix the suffix to find, may be null
     * @return {@code true} if the {@code String} ends with the suffix, case insensitive, or
     *  both {@code null}
     * @see java.lang.String#endsWith(String)
     */
    public static boolean endsWithIgnoreCase(final String str, final String suffix) {
    	if (str == null || suffix == null) {
	        // With a null on either side, the result is true when the other side is null or blank:
	        // (null," ") is true and (null,"a") is false.
	        return isEmpty(str) == isEmpty(suffix);
    	}
    	// toLowerCase uses the default locale, so results can vary with the JVM's locale.
    	final String lowerSuffix = suffix.toLowerCase();
    	final String lowerStr = str.toLowerCase();
    	return lowerStr.endsWith(lowerSuffix);
    }

    /**
     * Get a masked string leaving 4 leading and 4 trailing characters unmasked.
     * @param str the string to be masked
     * @return a {@code String} turned into asterisk (*) characters, ex:
     * <code><pre><b>
     *  For str: null, returns null
     *  str: 0123456789, returns 0123**6789
     *  str: 012345678, returns 0123*5678
     *  str: 0123, returns 0123
     * </pre></code>
     */
    public static String mask(String str) {
    	// the default settings
    	int maskStart=4, maskEnd=4;
    	
    	return mask(str, maskStart, maskEnd);
    }

    /**
     * Get a masked string leaving {@code maskStart} leading and {@code maskEnd} trailing characters unmasked.
     * @param str the string to be masked
     * @param maskStart the number of leading characters left unmasked
     * @param maskEnd the number of trailing characters left unmasked
     * @return a {@code String} turned into asterisk (*) characters, ex:
     * <code><pre><b>
     *  For maskStart=4, maskEnd=4, and str: null, returns null
     *  str: 0123456789, returns 0123**6789
     *  str: 012345678, returns 0123*5678
     *  str: 0123, returns 0123
     * </pre></code>
     */
    public static String mask(String str, int maskStart, int maskEnd) {
    	// Strings no longer than maskStart+maskEnd are returned fully visible, so with the
    	// defaults an 8-char value is not masked at all.
    	if (str == null) {
    		return null;
    	}
    	else if (str.length() <= (maskStart + maskEnd)) {
    		// no mask is needed
    		return str;
    	}
    	// <maskStart> leading and <maskEnd> trailing values were unmasked.
    	//  Note: <masklen> are changed to "*"s.
    	int masklen = str.length() - (maskStart + maskEnd);
    	StringBuilder maskedbuf = new StringBuilder(str.substring(0, maskStart));

    	for (int i = 0; i < masklen; i++) {
    		maskedbuf.append('*');
    	}
    	// maskStart+masklen equals length-maskEnd, so exactly maskEnd chars remain: "0123456789"
    	// with 4/4 gives masklen 2 and "0123**6789".
    	maskedbuf.append(str.substring(maskStart + masklen, str.length()));
    	
    	return maskedbuf.toString();
    }

    /**
     * Check if token is in a message and mask it with asterisk output.
     * @param message string to be checked
     * @return masked token
     */
    public static String maskTokenInMessage(String message) {
    	// message must not be null. Only the first word containing "token", in any case, triggers
    	// masking.
    	if(message.toLowerCase().contains("token")) {
    		// Splitting on a single space keeps empty words for repeated spaces, so the join below
    		// restores the original spacing.
    		String[] splittedMessage = message.split(" ");
    		for (int i=0; i<splittedMessage.length; i++) {
    			if(org.apache.commons.lang3.StringUtils.containsIgnoreCase(splittedMessage[i], "token")) {
    				// Following words of 41 or more chars are skipped, and the next shorter word
    				// is masked: "bad token abc123456789" becomes "bad token abc1****6789".
    				do {
    					i++;
    				} while (i < splittedMessage.length && splittedMessage[i].length() >= 41);
    				if (i < splittedMessage.length) {
    					splittedMessage[i] = mask(splittedMessage[i]);
    				}
    				// Later occurrences of "token" are left unmasked.
    				break;
    			}
    		}
    		return String.join(" ", splittedMessage);
    	} else {
    		return message;
    	}
    }
    
    /**
     * Check if token is in a JSON message or object and mask with asterisks output.
     * @param message string to be checked
     * @return masked token
     */
    @SuppressWarnings("unchecked")
	public static String maskTokenInJson(String message) {
    	ObjectMapper mapper = new ObjectMapper();
    	String maskedMessage = message;
    	boolean masked = false;
    	try {
			// Input that is not a JSON object, such as an array or invalid JSON, lands in a catch
			// and is returned unchanged.
			Map<String,Object> messageParsed = mapper.readValue(message, new TypeReference<Map<String,Object>>(){});
			Set<String> keys = messageParsed.keySet();
			for (String key : keys) {
				// The key match is a case-sensitive substring, so "access_token" matches and
				// "Token" does not. Non-string values are masked as their toString text.
				if (key.contains("token")) {
					String token = messageParsed.get(key).toString();
					// Replacing the value of an existing key is not a structural change, so this
					// does not break the keySet iteration.
					messageParsed.put(key, mask(token));
					masked = true;
				} else if (key.contains("payload")) {
					Object payload = messageParsed.get(key);
					if (payload instanceof Map<?,?>) {
						Map<String, Object> payloadMap = (Map<String, Object>) payload;
						// Only the nested key named exactly "token" is masked inside a payload
						// object.
						Object tokenValue = payloadMap.get("token");
						if (tokenValue != null) {
							payloadMap.put("token", mask(tokenValue.toString()));
							masked = true;
						}
					} 
				} 
			}
			// Re-serialising only when something was masked keeps unmasked messages byte-identical
			// to the input.
			if (masked) {
				maskedMessage = mapper.writeValueAsString(messageParsed);
			}
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return maskedMessage;
    }
    
    /**
     * Return "yes" or "no" as a string depending on boolean value
     * @param value the boolean value to convert to a string
     * @return string value
     */
    public static String toStringYesNo(boolean value) {
    	return (value ? "yes" : "no");
    }
    
}

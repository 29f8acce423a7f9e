package com.talvalor.ldc.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class User {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(User.class);
	
	public static final String LDAP_PASSWORD_FIELD_NAME = "userPassword";
	public static final String UNICODEPWD_FIELD_NAME = "unicodePwd";

	/**
	 * Enum for well known fields. Apart from these fields, custom fields can be
	 * added as well.
	 *
	 */
	public enum StaticField {
		
		GIVENNAME("givenname", "firstname"),
		SN("sn", "lastname"),
		EXTERNAL_ID("external_id", "external_id"),
		MEMBEROF("memberof", "member_of"),
		MAIL("mail", "email"),
		ONELOGIN_ID("onelogin_id", "id"),
		PASSWORD_ALGORITHM("password_algorithm", "password_algorithm"),
		UID("uid", "ldap_uid"),
		DN("dn", "distinguished_name");
		
		private String ldapFieldName;
    private String ldapNormalizedFieldName;
		private String olFieldName;

		/**
		 * Keys are lower-cased LDAP names, so getByFieldName, which also lower-cases its input,
		 * matches regardless of case.
		 */
		private static Map<String, StaticField> fieldNameToStaticFieldMap = new HashMap<String, StaticField>(StaticField.values().length);
		static {
			for(StaticField field : StaticField.values()) {
				User.StaticField.fieldNameToStaticFieldMap.put(field.ldapNormalizedFieldName,  field);
			}
		}
		
		private StaticField(String ldapFieldName, String olFieldName){
			this.ldapFieldName = ldapFieldName;
      // The lower-cased name is used only as the lookup key. ldapFieldName keeps the given case
      // and is the key for stored values.
      this.ldapNormalizedFieldName = ldapFieldName.toLowerCase();
			this.olFieldName = olFieldName;
		}
		
		/**
		 * Returns the corresponding field name in LDAP format
		 * @return LDAP format field name
		 */
		public String getFieldName(){
			return this.ldapFieldName;
		}
		
		/**
		 * Returns the corresponding field name in One Login format
		 * @return One Login field name
		 */
		public String getOneLoginFieldName(){
			return this.olFieldName;
		}
		
		/**
		 * Returns an instance of StaticField matching a fieldName (in LDAP
		 * format). Result is null if the fieldName is not a static field.
		 * @param fieldName field name in LDAP format
		 * @return static field
		 */
		public static StaticField getByFieldName(String fieldName) {
      if (fieldName == null) {
        return null;
      }
      // For example, "memberOf" and "MEMBEROF" both resolve to MEMBEROF.
      String normalized = fieldName.toLowerCase();
			return fieldNameToStaticFieldMap.get(normalized);
		}
	}

	private Map<String, String> staticFieldMap;
	private Map<String, String> customFieldMap;
	private int hashCode;
	private Integer status;

	/**
	 * Constructor
	 */
	private User(Map<String, String> staticFieldMap, Map<String, String> customFieldMap) {
		this.staticFieldMap = staticFieldMap;
		this.customFieldMap = customFieldMap;

    // New users start with the code of AccountStatus.ACTIVE. removeStatus() sets it to null.
    status = AccountStatus.ACTIVE.getStatusCode();
	}

  /**
   * Returns the value of a static field.
   * 
   * @param staticField static field descriptor
   * @return value
   */
  public String get(StaticField staticField) {
    if (staticField == null) {
      return null;
    }
    // Static values are stored under the enum's LDAP name, for example "givenname".
    return staticFieldMap.get(staticField.getFieldName());
  }

	/**
	 * Returns the value of a field. 
	 * 
	 * @param fieldName field name in ldap format
	 * @return value for field. Null if field does not exists.
	 */
	public String get(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		// Static names are checked first, so a custom field cannot shadow one. Custom names are
		// matched with exact case.
		StaticField fieldEnum = StaticField.getByFieldName(fieldName);
		if (fieldEnum != null) {
			return this.staticFieldMap.get(fieldEnum.getFieldName());
		} 
		return this.customFieldMap.get(fieldName);
	}

	/**
	 * @return the static field map
	 */
	public Map<String, String> getStaticFieldMap() {
		// The map is unmodifiable, so any put on it throws UnsupportedOperationException.
		return staticFieldMap;
	}

	/**
	 * @return the custom field map
	 */
	public Map<String, String> getCustomFieldMap() {
		return customFieldMap;
	}

	/**
	 * Returns the status of the account of the user
	 * 
	 * @return account status
	 */
	public Integer getStatus() {
		return this.status;
	}

	/**
	 * Removes the status instance attribute
	 */
	public void removeStatus() {
		this.status = null;
	}

	@Override
	public int hashCode() {
		// The hash is computed once and cached. Status is not part of it, so users that differ
		// only in status hash alike.
		if (this.hashCode == 0) {
			int h = 17;
			h = 31 * h + staticFieldMap.hashCode();
			h = 31 * h + customFieldMap.hashCode();
			this.hashCode = h;
		}
		return this.hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (!(o instanceof User)) {
			return false;
		}
		User otherUser = (User) o;
		return this.staticFieldMap.equals(otherUser.staticFieldMap)
				&& this.customFieldMap.equals(otherUser.customFieldMap);
	}

	@Override
	public String toString() {
		String l1 = "   ";
		String l2 = "      ";
		// The platform line separator is used, so the output differs between systems.
		String nl = System.getProperty("line.separator");

		StringBuilder b = new StringBuilder();
		b.append("{" + nl);

		b.append(l1 + "static fields:" + nl);
		b.append(l1 + "{" + nl);
		for (String name : this.staticFieldMap.keySet()) {
			b.append(l2 + name);
			b.append('=');
			b.append(this.staticFieldMap.get(name));
			b.append(nl);
		}
		b.append(l1 + "}" + nl);

    b.append(l1 + "custom fields:" + nl);
    b.append(l1 + "{" + nl);
    for (String name : this.customFieldMap.keySet()) {
      b.append(l2 + name);
      b.append('=');
      b.append(this.customFieldMap.get(name));
      b.append(nl);
    }
    b.append(l1 + "}" + nl);

		b.append(l1 + "status=" + this.status + nl);
		b.append(l1 + "hashCode=" + hashCode() + nl);
		b.append("}" + nl);

		return b.toString();
	}
	
	/**
	 * Builder class for the immutable {@link User} class
	 */
	public static final class Builder {
		
		private Map<String, String> staticFieldMap;
		private Map<String, String> customFieldMap;

		/**
		 * Constructs an empty builder
		 */
		public Builder(){
			this.staticFieldMap = new HashMap<String, String>();
			this.customFieldMap = new HashMap<String, String>();
		}

		/**
		 * Constructs an instance of the builder from an existing immutable
		 * {@link User} object
		 */
		public Builder(User user){
			// Both maps are copied, so setField on this builder leaves the source user unchanged.
			this();
			if (user != null){
				this.staticFieldMap.putAll(user.getStaticFieldMap());
        this.customFieldMap.putAll(user.getCustomFieldMap());
			}
		}

		/**
		 * Sets the value of a static field. Null value is stored as empty string.
		 * 
		 * @return modified builder
		 */
		public Builder setField(StaticField field, String value) {
			if (field == null) {
				LOGGER.warn("Ignoring setField: StaticField is null");
				return this;
			}

			// Null is stored as "", so a field set without a value still appears in the map.
			String v = value != null ? value : "";
			v = v.intern();

			this.staticFieldMap.put(field.getFieldName(), v);
			return this;
		}

		/**
		 * Sets the value of a field. Null value is stored as empty string.
		 * 
		 * @return modified builder
		 */
		public Builder setField(String name, String value) {
			if (name == null || "".equals(name)) {
				LOGGER.warn("Ignoring setField: field name is null or empty");
				return this;
			}
			// Names that match a static field in any case go to the static map. All other names go
			// to the custom map.
			StaticField field = StaticField.getByFieldName(name);

			if (field != null) {
				String v = value != null ? value : "";
				v = v.intern();

				this.staticFieldMap.put(field.getFieldName(), v);
			} else {
        String v = value != null ? value : "";
        v = v.intern();
        this.customFieldMap.put(name, v);
      }

			return this;
		}

		/**
		 * Builds an immutable {@link User} object
		 * 
		 * @return immutable user object
		 */
		public User build(){
			// The user wraps copies of this builder's maps.
			return new User(Collections.unmodifiableMap(new HashMap<String, String>(this.staticFieldMap)),
          Collections.unmodifiableMap(new HashMap<String, String>(this.customFieldMap)));
		}
	}
}

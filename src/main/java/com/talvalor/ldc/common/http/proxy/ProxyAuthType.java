/*
 * Lists the proxy authentication types, each with a lowercase name. A static name-to-constant map
 * lets getByName look up a type case-insensitively; null or unknown names return null. getNames
 * joins the map keys with ", " in the HashMap's unspecified order.
 */
package com.talvalor.ldc.common.http.proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Supported Authentication Types
 *
 */
public enum ProxyAuthType {
    NONE("none"),
    BASIC("basic"),
    NTLM("ntlm");

    /**
     * Filled in the static block below, which runs after the constants exist, so values() already
     * holds all three.
     */
    private static Map<String, ProxyAuthType> proxyAuthTypeMap = new HashMap<String,ProxyAuthType>();
    static {
        ProxyAuthType[] array = ProxyAuthType.values();
        for (ProxyAuthType authType : array) {
            proxyAuthTypeMap.put(authType.name.toLowerCase(), authType);
        }
    }

    private String name;

    ProxyAuthType(String name) {
        this.name = name;
    }

    public static ProxyAuthType getByName(String name) {
        if (name == null) {
            return null;
        }

        return proxyAuthTypeMap.get(name.toLowerCase());
    }

    public static String getNames() {
        StringBuffer names = new StringBuffer();
        for (String s : proxyAuthTypeMap.keySet()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(s);
        }

        return names.toString();
    }
}

/*
 * Renders a payload as a string with its top-level "token" value masked.
 */
package com.talvalor.ldc.connector.event.smux;

import com.talvalor.ldc.util.StringUtils;

import org.json.JSONObject;

public class PayloadJsonUtils {

  public static String getPayloadTokenMasked(JSONObject payload) {

    String key = "token";

    if(payload.has(key)){
      // The put below changes only this copy, so the caller's payload keeps its token.
      JSONObject payloadMasked = new JSONObject(payload, JSONObject.getNames(payload));
      String token = payload.getString(key);
      payloadMasked.put(key, StringUtils.mask(token));
      return payloadMasked.toString();
    }

    return payload.toString();
  }
}

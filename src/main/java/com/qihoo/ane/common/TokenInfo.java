/*
 * Reads the data object of a login answer into a single access token and reports whether that
 * token is present.
 */
package com.qihoo.ane.common;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token part of a login result: the "data" object of the SDK's answer.
 */
public class TokenInfo {

	private String accessToken;

	/**
	 * Null where the text is not a JSON object.
	 */
	public static TokenInfo parseJson(String json) {
		try {
			JSONObject data = new JSONObject(json);
			TokenInfo tokenInfo = new TokenInfo();
			// A missing key gives an empty token rather than an error, which isValid then rejects.
			tokenInfo.accessToken = data.optString("access_token");
			return tokenInfo;
		} catch (JSONException e) {
			return null;
		}
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(accessToken);
	}

	public String getAccessToken() {
		return accessToken;
	}
}

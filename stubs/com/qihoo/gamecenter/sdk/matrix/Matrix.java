// Plain stand-in for the game-center SDK's entry point (a sign-in and billing service with its own
// screens and servers, which can't be had here). It logs every call under TAG, starts the intents
// it is given and answers at once: signed in for login and account switching, unpaid for payment.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeSet;
import java.util.UUID;

public class Matrix {

	public static final String TAG = "Matrix";
	private static boolean initialized;
	private static String nextAnswer;

	public static void init(Activity activity) {
		initialized = true;
		Log.i(TAG, "init");
	}

	public static void destroy(Context context) {
		initialized = false;
		Log.i(TAG, "destroy");
	}

	public static int getAppId(Context context) {
		return Integer.parseInt(metaData(context, "QHOPENSDK_APPID"));
	}

	public static String getAppKey(Context context) {
		return metaData(context, "QHOPENSDK_APPKEY");
	}

	public static String getPrivateKey(Context context) {
		return metaData(context, "QHOPENSDK_PRIVATEKEY");
	}

	public static String getChannel(Context context) {
		return metaData(context, "QHOPENSDK_CHANNEL");
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the screen of the intent's function_code and answers the callback, if any.
	 */
	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		log("invokeActivity", intent);
		context.startActivity(intent);
		if (callback != null) {
			callback.onFinished(answer(intent));
		}
	}

	/**
	 * Answers at once, with no screen.
	 */
	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		log("execute", intent);
		callback.onFinished(answer(intent));
	}

	/**
	 * For tests only: the answer to the next call, in place of the stand-in's own.
	 */
	public static synchronized void setNextAnswer(String json) {
		nextAnswer = json;
	}

	private static synchronized String answer(Intent intent) {
		if (nextAnswer != null) {
			String given = nextAnswer;
			nextAnswer = null;
			return given;
		}
		try {
			JSONObject answer = new JSONObject().put("error_code", 0);
			switch (intent.getIntExtra("function_code", 0)) {
			case 257:
			case 258:
				String token = UUID.randomUUID().toString().replace("-", "");
				answer.put("data", new JSONObject().put("access_token", token));
				break;
			case 1025:
				answer.put("error_code", 1).put("error_msg", "unpaid: this stand-in takes no payment");
				break;
			case 2052:
				// The stand-in keeps no real-name records, so every user is unregistered (status 0).
				answer.put("data", new JSONObject()
						.put("qihoo_user_id", intent.getStringExtra("qihoo_user_id")).put("status", 0));
				break;
			}
			return answer.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String call, Intent intent) {
		Bundle extras = intent.getExtras();
		StringBuilder line = new StringBuilder(call).append(" initialized=").append(initialized);
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				line.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		Log.i(TAG, line.toString());
	}

	private static String metaData(Context context, String name) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return String.valueOf(meta.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

// Stand-in for the game-center SDK's callback type (sign-in and billing service).
package com.qihoo.gamecenter.sdk.common;

/**
 * Receives the SDK's result of one call as a JSON string.
 */
public interface IDispatcherCallback {

	void onFinished(String data);
}

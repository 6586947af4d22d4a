/*
 * Runs an anti-addiction query for a signed-in user. It reads the user id and access token and
 * packs them with function code 2052 into an intent for ContainerActivity. That intent goes to
 * Matrix.execute on a background thread, and the SDK's answer returns as a
 * QHAntiAddictionQueryFunction_Callback status event.
 */
package com.qihoo.ane.functions;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class AntiAddictionQueryFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			// The call event fires before the arguments are read, so a missing argument still
			// produces it and then ends in the outer catch.
			ct.dispatchStatusEventAsync("QHAntiAddictionQueryFunction", "call");
			final String qihooUserId = args[0].getAsString();
			final String accessToken = args[1].getAsString();
			// Arguments are read on the caller's thread, and only the SDK request runs on the new
			// thread. A failure there is just printed, and no event reports it.
			new Thread(new Runnable() {
				public void run() {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("access_token", accessToken);
						bundle.putString("qihoo_user_id", qihooUserId);
						bundle.putInt("function_code", 2052);
						Intent intent = new Intent(ct.getActivity(),
								ContainerActivity.class);
						intent.putExtras(bundle);
						Matrix.execute(ct.getActivity(), intent,
								new IDispatcherCallback() {
									@Override
									public void onFinished(String result) {
										ct.dispatchStatusEventAsync(
												"QHAntiAddictionQueryFunction_Callback",
												result);
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

/*
 * Starts the SDK container screen with function code 2051 and the orientation flag. It dispatches
 * its call event first, then later forwards the SDK's result string through the callback.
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

/**
 * Opens the SDK's settings screen and passes its result string on QHSettingsFunction_Callback.
 */
public class SettingsFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// A final copy, so that the anonymous callback can dispatch on the same context.
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("QHSettingsFunction", "call");
			// args[0] selects landscape.
			Boolean isLandScape = args[0].getAsBool();

			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", isLandScape);
			bundle.putInt("function_code", 2051);
			Intent intent = new Intent(ct.getActivity(),
					ContainerActivity.class);
			intent.putExtras(bundle);
			Matrix.invokeActivity(ct.getActivity(), intent,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String result) {
							ct.dispatchStatusEventAsync(
									"QHSettingsFunction_Callback", result);
						}
					});
		} catch (Exception e) {
			// With an empty args array the call event has already been sent before args[0] throws;
			// the exception is only printed and the function still returns null.
			e.printStackTrace();
		}
		return null;
	}

}

/*
 * Opens the SDK's quit screen with function code 2050, in the orientation given by the first
 * argument. The SDK's result string is passed on as a QHQuitFunction_Callback event.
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

public class QuitFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("QHQuitFunction", "call");
			// If the first argument is missing, the call event has already gone out. The catch
			// then prints the exception, and no screen opens.
			Boolean isLandScape = args[0].getAsBool();

			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", isLandScape);
			bundle.putInt("function_code", 2050);
			Intent intent = new Intent(ct.getActivity(),
					ContainerActivity.class);
			intent.putExtras(bundle);
			Matrix.invokeActivity(ct.getActivity(), intent,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String result) {
							ct.dispatchStatusEventAsync(
									"QHQuitFunction_Callback", result);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}

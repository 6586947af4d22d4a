/*
 * Opens the SDK's phone-number binding screen with function code 2054, in the orientation given by
 * the first argument.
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

public class BindPhoneNumFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("QHBindPhoneNumFunction", "call");
			Boolean isLandScape = args[0].getAsBool();

			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", isLandScape);
			bundle.putInt("function_code", 2054);
			Intent intent = new Intent(ct.getActivity(),
					ContainerActivity.class);
			intent.putExtras(bundle);
			Matrix.invokeActivity(ct.getActivity(), intent,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String result) {
							// The SDK's result string is not passed on. ActionScript only learns
							// that the screen finished, through the fixed value end.
							ct.dispatchStatusEventAsync(
									"QHBindPhoneNumFunction_Callback", "end");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}

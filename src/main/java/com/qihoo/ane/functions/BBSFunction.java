/*
 * Opens the SDK's forum screen with function code 2049, in the orientation given by the first
 * argument.
 */
package com.qihoo.ane.functions;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class BBSFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("QHBBSFunction", "call");
			Boolean isLandScape = args[0].getAsBool();

			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", isLandScape);
			bundle.putInt("function_code", 2049);
			Intent intent = new Intent(ct.getActivity(),
					ContainerActivity.class);
			intent.putExtras(bundle);
			// Because the callback is null, no completion event reaches ActionScript; the only
			// event sent is the earlier call event.
			Matrix.invokeActivity(ct.getActivity(), intent, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}

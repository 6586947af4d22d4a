/*
 * Returns the SDK's app id, app key, private key, channel and version name as one string, joined
 * by commas in that order.
 */
package com.qihoo.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class GetInfoFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject ret = null;
		try {
			String appId = String.valueOf(Matrix.getAppId(context.getActivity()));
			String appKey = Matrix.getAppKey(context.getActivity());
			String privateKey = Matrix.getPrivateKey(context.getActivity());
			String channel = Matrix.getChannel(context.getActivity());
			String versionName = Matrix.getVersionName(context.getActivity());
			// Five values give four commas, so a value that itself contains a comma would shift
			// the fields for a caller that splits on commas.
			ret = FREObject.newObject(appId + "," + appKey + "," + privateKey
					+ "," + channel + "," + versionName);
		} catch (Exception e) {
			// If any lookup or the FREObject creation throws, ret stays null and ActionScript
			// receives null.
			e.printStackTrace();
		}
		return ret;
	}

}

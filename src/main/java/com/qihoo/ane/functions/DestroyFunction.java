/*
 * Calls Matrix.destroy for the current activity; with no try block here, any exception goes up to
 * the runtime.
 */
package com.qihoo.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class DestroyFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Matrix.destroy(context.getActivity());
		return null;
	}

}

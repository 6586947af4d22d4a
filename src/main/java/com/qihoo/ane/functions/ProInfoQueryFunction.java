/*
 * Only sends a status event named ProInfoQueryFunction with value call and returns null; its
 * arguments are not read.
 */
package com.qihoo.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ProInfoQueryFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("ProInfoQueryFunction", "call");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

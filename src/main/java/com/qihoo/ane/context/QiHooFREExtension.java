/*
 * Entry point of the native extension, which hands out contexts to the runtime.
 */
package com.qihoo.ane.context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class QiHooFREExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String context) {
		// The requested context type is ignored, and every request gets a new QiHooFREContext.
		return new QiHooFREContext();
	}

	@Override
	public void dispose() {
	}

}
